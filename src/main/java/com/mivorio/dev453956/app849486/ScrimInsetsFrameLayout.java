/*
 * FrameLayout that paints a drawable over the system-window inset strips, on top of its normal
 * content. The drawable comes from the insetForeground attribute at construction. fitSystemWindows
 * stores a copy of the insets, turns drawing on only when a drawable exists, and schedules a
 * redraw; draw then paints the top, bottom, left and right strips. Attaching makes the view the
 * drawable's callback and detaching clears it, so the drawable can ask for redraws only while
 * attached.
 */
package com.mivorio.dev453956.app849486;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout 
{
	private Drawable scrimDrawable;
	private Rect insets;
	private Rect bounds = new Rect();
	private FrameInsetsCallback insetsCallback;   
	
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}
	
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr)
	{
	    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
	    if(null == attributes)
    	{
    		return;
    	}

	    // The first attribute is the scrim drawable.
	    scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
	    attributes.recycle();

	    // Drawing stays off until fitSystemWindows runs, so no scrim is painted before insets are
	    // known.
	    setWillNotDraw(true);
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		// NOTE: super.draw() invokes onDraw()...
		super.draw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		
		if((null != insets) && (null != scrimDrawable))
		{
			int saved = canvas.save();
			
			// Shifting by the scroll offset keeps the strips on the visible edges when the content
			// is scrolled.
			canvas.translate(getScrollX(), getScrollY());
			
			// Top
			bounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);
			
			// Bottom
			bounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);
			
			// Left
			bounds.set(0, insets.top, insets.left, height - insets.bottom);
			// The side strips span only between the top and bottom strips, so corners are not
			// painted twice; with height 1920, top 63 and bottom 126 they run from y 63 to 1794.
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);
			
			// Right
			bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);
			
			canvas.restoreToCount(saved);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// Copied so that later changes to the passed Rect cannot alter the stored insets;
		// returning true reports the insets as consumed.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if(null != scrimDrawable)
		{
			scrimDrawable.setCallback(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if(null != scrimDrawable)
		{
			scrimDrawable.setCallback(null);
		}
	}
	
	public interface FrameInsetsCallback
	{
	}
	
	public void setOnInsetsCallback(FrameInsetsCallback callback)
	{
		insetsCallback = callback;
	}
}
