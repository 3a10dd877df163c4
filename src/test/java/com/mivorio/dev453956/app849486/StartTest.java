/*
 * Starts the launcher activity with a MAIN/LAUNCHER intent and checks that its list shows the
 * three episodes, then draws the screen into a bitmap. AppHost.runServices runs after setup and
 * before the list is read, so what the services do is already in place when the adapter is
 * counted.
 */
package com.mivorio.dev453956.app849486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start of the app: the host's part. It starts the launcher activity that the manifest names
 * (resolved through MAIN/LAUNCHER), and saves a picture of its screen to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startsToTheEpisodeList() throws Exception {
        AppHost host = new AppHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; if the manifest names no launcher activity, the list is
        // empty and get(0) throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
        host.runServices();
        Activity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 720 by 1280, the bitmap's size, so
        // the recycler has bounds and binds rows.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);

        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter must hold three items, and at least one row must have been laid out inside
        // the 1280-pixel height.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(list.getChildCount() > 0);
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode, set on the class, is what makes draw put real pixels into the
        // bitmap.
        screen.draw(new Canvas(picture));
        File folder = new File("target/screens");
        // The folder is relative to the working directory; the result of mkdirs is ignored, so a
        // folder that already exists is fine.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "start.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
