/*
 * Shows a podcast episode list and runs playback, downloads and ringtone setting for it through
 * two bound services. The activity owns a Playlist, which it either builds in place from four
 * string-array resources or receives from Podcast35608_PlaylistManager through local broadcasts.
 * It shares that Playlist object with the EpisodeAdapter and, when the two match, with the
 * AudioService. onStart binds the AudioService and AudioCacheService and registers four local
 * receivers, and onStop saves state, cancels the background CacheSyncTask, unbinds and
 * unregisters, so code that needs a service must wait for its ServiceConnection callback. User
 * actions arrive as clicks, options items and context-menu items, and many of them become Intents
 * started on one of the services.
 */
package com.mivorio.dev453956.app849486;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity registers itself as the click handler for the transport buttons and as both
 * EpisodeAdapter callbacks, so refreshEpisodeList passes this three times when it constructs the
 * adapter.
 */
public class Podcast35608 extends MivorioActivity implements View.OnClickListener,
        EpisodeAdapter.OnEpisodeSelectListener, EpisodeAdapter.OnEpisodeMenuListener {

    /**
     * Gates the two download entries in the episode context menu. Being static, it is shared by
     * every instance of this activity in the process.
     */
    private static boolean allowDownloadMenu = true;

    /**
     * Static helper queried by isParentReachable with the key "material". One instance serves
     * every instance of the activity.
     */
    private static MivorioActivity.ParentReachability navigationHelper = new MivorioActivity.ParentReachability();

    /**
     * Set only when audioConnection connects and cleared in onDestroy. Binding is asynchronous, so
     * each method that uses it checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and cacheStartRequested together keep onStart from starting and binding the cache
     * service twice. onStop unbinds when either flag is set and then resets both.
     */
    private boolean cacheBound;
    private boolean cacheStartRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the most recently started CacheSyncTask. A new one is created each time a service
     * connects or the cache reports LOADED, and onStop cancels whichever one is stored here.
     */
    private CacheSyncTask syncTask;
    /**
     * Root view of the track-info dialog (id 2). onPrepareDialog fills its rows from the trackInfo
     * fields, and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows. showTrackInfo fills them,
     * onPrepareDialog copies them into the view, and they are saved and restored with the instance
     * state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while the progress dialog (id 3) is up. A non-null
     * value is saved under "GettingTrackInfo", and onCreate treats it as a fetch in progress when
     * deciding the playlist max age.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops the reference once a result is being shown.
     */
    LoadTask infoLoadTask;
    /**
     * Written from the load listeners' onLoadCanceled and read by isNewBadHtml. A live item whose
     * uri equals this stored message is not fetched again; an empty info dialog is shown for it
     * instead.
     */
    volatile String lastBadHtml;
    /**
     * Chooses between two ways of getting the list. When true, the PlaylistManager service loads
     * and expands it; when false, onCreate builds it from resources. It also controls the refresh
     * in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When no explicit autoPlayTrack is set, a true value here makes the list start from track 0
     * once both the list and the service exist. onCreate sets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView episodeList;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu does not exist yet or was built without
     * refresh. showRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a progress spinner was requested before the menu existed. onCreateOptionsMenu
     * replays that request, and the value is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog (id 2) is meant to be visible. Both of the dialog's exits clear
     * it, and it is saved so the dialog can be reshown after recreation.
     */
    boolean showingTrackInfo;
    /**
     * List shown by this screen. The same object may also be held by the adapter, by the audio
     * service, and by the PlaylistManager through setCurrentPlaylist.
     */
    private Playlist playlist;
    private CacheIndex cacheIndex;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    private String statusText;

    /**
     * The value -1 marks the theme color as not loaded yet. onCreate fetches it from
     * AdConfigLoader only in that case.
     */
    int themeColor = -1;
    /**
     * pendingPermissionType and pendingPermissionTrack describe a ringtone request waiting on a
     * permission; -1 means none is waiting. The type codes are 1 for ringtone, 2 for notification
     * and 3 for alarm, and each outcome of the permission flow resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayMode defaultPlayMode = PlayMode.STREAM;

    /**
     * One Toast is reused so that repeated repeat-mode taps replace the text shown instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private int lastSeekPosition = 0xdfffffff;
    private int lastDuration = 0xdfffffff;
    /**
     * audioServiceBound becomes true in onServiceConnected, and audioServiceStarting becomes true
     * as soon as bindService is issued. Checking both keeps onStart and playTrackAt from binding
     * twice, and onStop unbinds when either is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    /**
     * These three flags start false, so the context groups 1 to 3 (ringtone, notification, alarm)
     * return true without acting unless a flag is changed.
     */
    private boolean allowRingtoneSet = false;
    private boolean allowNotificationSet = false;
    private boolean allowAlarmSet = false;
    /**
     * shareEnabled gates the Share context entry and its handler. showShareAction decides whether
     * the options menu keeps the share item.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every run of titleBlinker. Because it starts false, the first run hides the time
     * label.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so its posts run on the thread that created the
     * activity. showTrackInfo and the load listeners use it to get back to that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate. It stays -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is consumed once, by whichever runs first: the service connection or refreshEpisodeList.
     */
    private int autoPlayTrack = -1;

    /**
     * When the audio service connects, the activity either adopts the service's list, if that list
     * matches its own, or hands its own list to a service whose list is null or empty. If the
     * service holds a different non-empty list, nothing is exchanged and the service keeps playing
     * its own list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a LocalBinder. The service comes from its serviceRef, and the
            // null check below covers a reference that yields null.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();

            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's object lets the activity and the adapter see the
                        // service's current index and state directly, instead of a separate copy.
                        playlist = servicePlaylist;
                        // The value 2 is also sent as the PLAYER_TYPE extra in
                        // createPlayPendingIntent and onStart, so every place that sets it must
                        // use the same value.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // Refresh the adapter
                        EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Each connection starts a fresh reconciliation pass, because the service's
                // playback state may now change the cache statuses.
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }

                // An explicit track from the intent takes precedence over the pending
                // start-from-top flag. Both are cleared so auto-play happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The visibility of goto_current_track depends on the service, so the menu is rebuilt
            // once the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * When the cache service connects, it is pointed at its cache file, given the adapter as a
     * source of cache status, and followed by a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();

            cacheBound = true;

            // The same two calls are repeated in onStart when the service is already bound, so the
            // cache file choice is reapplied on every start.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast35608_cache.dat");

            // The list comparison here calls matches on the service's playlist, which may be null.
            // It only runs when both the service and the list exist.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Refresh the adapter
            EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex(audioCacheService);
            }

            syncTask = new CacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter is detached from the cache so it stops asking a service that has gone
            // away. audioCacheService itself is cleared later, in onStop.
            cacheBound = false;
            cacheIndex = null;

            // Remove the cache from the adapter
            EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();

            if (adapter != null) {
                adapter.setCacheIndex(null);
            }
        }
    };

    /**
     * Each run toggles the current-time label between visible and invisible, which makes it blink.
     * How often it runs is decided by RepeatingRunner.
     */
    private RepeatingRunner titleBlinker = new RepeatingRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position, writes it to the seek bar and time label, and reposts itself
     * every 1000 ms on the seek bar while the service reports playing. Once playback stops, the
     * loop ends until something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                // A position of -1 is treated as no position. The bar receives -1, which
                // ProgressBar clamps to its minimum, and the label reads "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);

                    // The label is looked up lazily because the reference may still be null at
                    // this point.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.formatShortTime(position));
                    }
                }
                else {// position == -1
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds a service PendingIntent that starts AudioService with the PLAY action, the track
     * index, the player type, the playlist id, the manager prefix and an optional title. A nested
     * PendingIntent is added that asks the PlaylistManager to load "Podcast35608_playlist.json",
     * so whoever fires the outer intent can also restore the list. Callers pass a fresh request
     * code: with flags 0, a PendingIntent matching an existing one reuses that one's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int index, String title, int requestCode) {

        Intent playIntent = new Intent("com.mivorio.dev453956.app849486" + ".audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev453956.app849486.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev453956.app849486.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev453956.app849486.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("com.mivorio.dev453956.app849486.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast35608_PlaylistManager.getPackagePrefix());

        // A null or empty title is left out, not sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev453956.app849486.extra.TITLE", title);
        }

        Intent loadPlaylistIntent = Podcast35608_PlaylistManager.createLoadIntent(context, "Podcast35608_playlist.json");

        // The nested intent takes its own id from UniqueIdGenerator, so separate calls do not
        // collapse onto one cached PendingIntent.
        PendingIntent pendingLoadPlaylist = PendingIntent.getService(context,
                UniqueIdGenerator.nextId(), loadPlaylistIntent, 0);

        playIntent.putExtra("com.mivorio.dev453956.app849486.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylist);

        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds share text of the form "title (artist, album, date) uri" and wraps it in
     * R.string.listening_to. For example, title "Ep 1", artist "Host", no album, no date and uri
     * "ep1.mp3" give "Ep 1 (Host) ep1.mp3". Without a title only the uri is used, and with
     * neither, or with a null item, the empty string is formatted.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String dateText = item.date;

                boolean usingArtist = artist != null && artist.length() > 0;
                boolean usingAlbum = album != null && album.length() > 0;
                boolean usingDate = dateText != null && dateText.length() > 0;

                // The parentheses appear only when at least one of artist, album or date is
                // present. Inside them, a comma goes between two parts only when both are present.
                if (usingArtist || usingAlbum || usingDate) {
                    text += " (";

                    if (usingArtist) {
                        text += artist;
                        if (usingAlbum) {
                            text += ", ";
                            text += album;
                        }
                        if (usingDate) {
                            // The date is parsed as RFC 822 and rendered as an abbreviated date in
                            // the device's locale.
                            Date date = DateParser.parseRfc822Date(dateText);
                            text += ", ";
                            text += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {// not usingArtist
                        if (usingAlbum) {
                            text += album;
                            if (usingDate) {
                                Date date = DateParser.parseRfc822Date(dateText);
                                text += ", ";
                                text += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else {// not usingAlbum
                            if (usingDate) {
                                Date date = DateParser.parseRfc822Date(dateText);
                                text += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }

                    text += ")";
                }

                // The title is non-empty on this branch, so a space is always placed before the
                // uri.
                if (text.length() > 0) {
                    text += " ";
                }

                text += item.uri;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the pending type and track first, because both the permission dialog and
     * onRequestPermissionsResult finish the job later from those fields. With storage permission
     * granted, the ringtone is set at once and the pending fields are cleared. Otherwise a
     * rationale dialog or a direct request follows, with ringtoneType used as the request code.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // Request write access to external storage, then create and set the ringtone.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Type codes map to RingtoneManager constants as follows: 1 to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other code does nothing, but the pending
        // fields are still cleared.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // We have permission, do the thing

            switch (ringtoneType) {
                default:
                    break;

                case 1: {
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
        else {// Don't have permission
            // Check for a rationale and show it to the user if we should

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously...

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // The request code is read from pendingPermissionType at
                                    // click time, which still holds ringtoneType.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // User has acknowledged the rationale.
                                        // Get permission.

                                        ActivityCompat.requestPermissions(
                                                Podcast35608.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }

                                    // Cancel, neutral and unknown buttons all discard the pending
                                    // request, so a later permission result has no track to act
                                    // on.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                    default:
                                    case DialogInterface.BUTTON_NEUTRAL: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else {// !ActivityCompat.shouldShowRequestPermissionRationale()
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON list, passing the maximum age along.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev453956.app849486.Podcast35608.PlaylistManager.action.LOAD",
                null, this, Podcast35608_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev453956.app849486.PlaylistManager.extra.FILENAME",
                "Podcast35608_playlist.json");

        loadPlaylistIntent.putExtra("com.mivorio.dev453956.app849486.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadPlaylistIntent);
    }

    /**
     * Load listeners may call this method, so the UI work is posted to uiHandler. The task and
     * pending item are cleared at once, so a recreation after this point does not restart the
     * fetch.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        infoLoadTask = null;
        this.pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a new one.
                    removeDialog(3);

                    // The comparison is by identity against the object empty() returns. Any other
                    // object is read as real stream data.
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        String separator = System.getProperty("line.separator");

                        // When the stream reports a song title, it is placed under the item title
                        // after two line separators. For example, "Radio" and "Song" give "Radio",
                        // a blank line, then "Song".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + separator + separator + info.getSongTitle()
                                : item.title;

                        // A serverStatus of 0 selects the offline text, and any other value
                        // selects the online text. The listener, peak, max and bitrate lines
                        // follow, each on its own line.
                        trackInfoShoutcast = getString(info.serverStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        trackInfoShoutcast += separator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those rows. The scroll offset is reset so the description starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog builds dialog 2 on first use, and onPrepareDialog then copies the
                    // fields set above into its view.
                    showDialog(2);
                    boolean bNewBadHtml = isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     * Dismissing with back goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Returns false when no cache service is bound or the path is null or empty. Otherwise it
     * checks that the file the cache service maps the path to exists. CacheSyncTask calls it from
     * its worker thread.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Returns false for a null uri. Otherwise it is true when the uri differs from the last stored
     * cancellation message.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The WRITE_SETTINGS permission cannot be requested through the runtime dialog. After the
     * rationale, the system settings screen for this package opens with request code 50, and
     * onActivityResult resumes from the pending fields.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // User has acknowledged the rationale.
                                // Get permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev453956.app849486"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEUTRAL: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // Brings a newly loaded playlist in line with the one the audio service is playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // The lists are compared field by field. When they differ and the service's list matches
        // the new one, the playing item's position is carried over: first from the service's own
        // index if it still holds the same item, otherwise by searching the new list with
        // isSameItem and then by uri. The player state is then copied, and the new list is handed
        // to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                Playlist currentList = playlist;
                boolean unchanged = true;

                // When both references are the same object, the list counts as unchanged and the
                // index search is skipped.
                if (currentList != servicePlaylist) {
                    // The instanceof test is also false for a null current list, which is
                    // therefore treated as changed.
                    if (currentList instanceof Playlist) {
                        if (!ObjectUtils.areEqual(servicePlaylist.episodeClassName, currentList.episodeClassName)
                                || !ObjectUtils.areEqual(servicePlaylist.id, currentList.id)
                                || !ObjectUtils.areEqual(servicePlaylist.source, currentList.source)
                                || !ObjectUtils.areEqual(servicePlaylist.folder, currentList.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, currentList.shuffleMode)
                                || !ObjectUtils.areEqual(servicePlaylist.expandState, currentList.expandState)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, currentList.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.lastAdvance, currentList.lastAdvance)
                                || !ObjectUtils.areEqual(servicePlaylist.items, currentList.items)
                                || !ObjectUtils.areEqual(servicePlaylist.fileName, currentList.fileName)) {
                            unchanged = false;
                        }
                    }
                    else {
                        unchanged = false;
                    }
                }

                if (!unchanged) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service list that does not match the new one is left in place, and the
                        // method returns without handing the new list over.
                        return;
                    }

                    int newIndex = servicePlaylist.getCurrentIndex();

                    // Check if the same track is still the current one
                    if (newIndex == -1 || !servicePlaylist.getItem(newIndex).isSameItem(
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        // Find the current track in the list
                        if (currentItem != null) {
                            // For example, the service plays item X at index 3 and the reloaded
                            // list holds X at index 5, so newIndex becomes 5. If neither
                            // isSameItem nor the uri finds X, newIndex stays -1.
                            newIndex = -1;
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.isSameItem(newPlaylist.items.get(i))) {
                                        newIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    // An invalid index, such as -1 after a failed search, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The service's state is copied even when the lists were unchanged, so the adapter
                // can show playing or paused from the list alone.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is also stored in statusText, so onSaveInstanceState can save it and onCreate can
     * reapply it. The view is looked up lazily because playTrackAt and onStop clear the reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Moves the list's index, looks up the item through the adapter's playlist, hands the list to
     * the service and starts it with the PLAY action and the track index. Nothing is started
     * without an adapter item and a connected service.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev453956.app849486.extra.TRACK_INDEX", position);

            if (audioCacheService != null) {
                // A saved position of 0 or more from the cache service is sent as SEEK_TO, so a
                // partly heard episode resumes where it stopped.
                int progress = audioCacheService.getSavedPosition(item.uri);

                if (progress >= 0) {
                    service.putExtra("com.mivorio.dev453956.app849486.extra.SEEK_TO", progress);
                }
            }

            // The service is started before it is bound, so it keeps running after the activity
            // unbinds in onStop.
            startService(service);

            // The title view reference is dropped so the next setTrackTitle looks the view up
            // again.
            this.titleView = null;

            // When no connection exists yet, one is bound here, and audioConnection finishes the
            // hand-over once it connects.
            if (!audioServiceBound) {
                audioServiceStarting = true;

                bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a list exists, that the index holds
     * an item and that the item is not live. Each failed check gives a toast. SetRingtoneService
     * then receives the item, the list folder and the RingtoneManager type.
     */
    private void setAudioAsRingtone(final int trackIndex, final int ringtoneType) {
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // The flag is true when no TelephonyManager is returned or when the device
                        // reports a phone type other than NONE. The ringtone type is refused only
                        // when it is false.
                        boolean isOnMobile = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                        if (isOnMobile || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev453956.app849486.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev453956.app849486.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev453956.app849486.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                        else {// Trying to set ringtone on WiFi, must use a cellular connection
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {// item == null
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {// playlist == null
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {// !externalStorageAvailable
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expects RingtoneManager type constants, not the menu codes 1 to 3. TYPE_ALARM is 4, so
     * passing the code 3 would reach the default branch and throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
        }

        return name;
    }

    private static String buildAnalyticsEvent() {
        // Returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a template playlist (file name, manual source, playback order, repeat off, episode
     * class) to the PlaylistManager, then sends EXPAND with the ids of the four resource arrays.
     * The service builds the items and saves them to the JSON file, and the PLAYLIST_EXPANDED
     * broadcast carries the result back. The spinner stays on until that broadcast or an
     * ERROR_EXPANDING status arrives.
     */
    private void reloadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev453956.app849486.Podcast35608.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast35608_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);

        builder.fileName = "Podcast35608/podcast_playlist_849486_453956_35608";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "com.mivorio.dev453956.app849486.Podcast35608_Episode";
        // The template is published before the service is started, so it is in place when the
        // EXPAND intent is handled.
        Podcast35608_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev453956.app849486.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast35608_track_files);
        intent.putExtra("com.mivorio.dev453956.app849486.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast35608_track_titles);
        intent.putExtra("com.mivorio.dev453956.app849486.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast35608_track_descriptions);
        intent.putExtra("com.mivorio.dev453956.app849486.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast35608_track_types);

        intent.putExtra("com.mivorio.dev453956.app849486.PlaylistManager.extra.FILENAME", "Podcast35608_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app849486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time; after that it only swaps in the current list and cache.
     * It scrolls to the "listIndex" saved by savePlaylistPosition and then handles a pending
     * auto-play.
     */
    private void refreshEpisodeList() {
        if (episodeList != null) {
            if (episodeList.getAdapter() == null) {
                episodeList.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService));
            }
            else {
                EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheIndex(audioCacheService);
                    }
                }
            }

            // Restore the last saved list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (playlist != null && audioService != null) {
                // Auto-play runs only when the service is stopped, or is paused on a different
                // list. For example, a service paused on this same list is left paused, and the
                // request is still cleared so it does not fire later.
                if (autoPlayTrack >= 0) {
                    boolean usingOurPlaylist = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped()
                            || (audioService.isPaused() && !usingOurPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else if (autoPlayPending) {
                    boolean usingOurPlaylist = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped()
                            || (audioService.isPaused() && !usingOurPlaylist)) {
                        playTrackAt(0);
                    }
                }
                else {
                    // With no auto-play pending there is nothing left to clear, so the method
                    // returns here.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, with NO_POSITION (for example an empty list) stored as 0.
     * It also saves the list's player state and current index. commit writes synchronously, so the
     * values are on disk before onPause returns.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the list exist and the list matches the service's list.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing system settings, so the method
        // reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * With the menu present, the refresh item's view is replaced by the progress layout. Without
     * it, the request is remembered in refreshInProgress for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            this.refreshInProgress = false;
        }
        else {
            this.refreshInProgress = true;
        }
    }

    /**
     * Clears the spinner and any remembered request, whether or not the menu exists.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.refreshInProgress = false;
    }

    /**
     * The PlaylistManager saves whatever list was last given to setCurrentPlaylist, so the current
     * list is published before SAVE is started.
     */
    private void savePlaylistFile() {
        Intent service = new Intent("com.mivorio.dev453956.app849486.Podcast35608.PlaylistManager.action.SAVE",
                null, this, Podcast35608_PlaylistManager.class);

        service.putExtra("com.mivorio.dev453956.app849486.PlaylistManager.extra.FILENAME",
                "Podcast35608_playlist.json");

        Podcast35608_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Applies the mode to the service and the list, and stores its name under "REPEAT_MODE" in the
     * "SoundBoardActivity" preferences file. A toast follows only for a non-empty message; the
     * options-menu paths pass null and show none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app849486.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(toastMessage);
                    this.toast.show();
                }
            }
        }
    }

    @Override
    public final void onEpisodeSelected(int position) {
        // Negative positions are ignored. The episode screen reads the list from the
        // PlaylistManager's static holder, which is why the list is published first.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast35608_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast35608_PlaylistManager.setCurrentPlaylist(playlist);
            // The launch goes through AdLoader, so an interstitial may be shown before
            // ActivityStarter opens the episode screen.
            AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
        }
    }

    /**
     * The group id of each entry names the action and its item id carries the row position;
     * onContextItemSelected decodes both. Without a cache service, only Share can be added.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                // This branch covers remote items that can be downloaded and are not yet cached.
                // The else branch covers local, stream-only and already cached items.
                if (item != null && item.isRemote() && !item.isStreamOnly()
                        && !audioCacheService.isFileCached(item.uri)) {
                    if (allowDownloadMenu) {
                        CacheItem.CacheStatus status;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. While it is streaming, only plain Download appears, not
                        // Download and play.
                        boolean mayDownload = audioCacheService != null
                                && (status = audioCacheService.getItemStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;

                        if (mayDownload) {
                            if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloading = audioCacheService != null
                            && audioCacheService.getItemStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;

                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean mayStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getItemStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;

                    if (mayStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is current when the service is playing this list and the row is at the
                    // list's current index.
                    boolean current = audioService != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(position);

                    if (current && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for a current row that is playing or paused. Rewind appears
                    // when there is a position to go back from: the live position for the current
                    // row, otherwise a saved cache position greater than 0.
                    if (current && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        // Is the current track
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getSavedPosition(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {// local, live or already cached item
                    boolean current = audioService != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    // This branch takes the state from the list's stored playerState instead of
                    // asking the service.
                    AudioService.PlayerState playerState = playlist.playerState;

                    // Play is offered unless this row is current and Playing.
                    if (!current || playerState != AudioService.PlayerState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (current) {
                        if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        // Is the current track
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getSavedPosition(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only when the cache service reports the file as cached.
                    if (item != null && audioCacheService.isFileCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35608_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. The result code is ignored and
     * the permission is checked again; when it is now granted, the ringtone flow resumes with the
     * pending type and track.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        // Now we have the needed permission
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, result, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator. Play sends PLAY with the list's
     * current index, or 0 without a list. Previous and next go through the service only while it
     * plays this list; otherwise they just move the local index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev453956.app849486.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev453956.app849486.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    else {
                        if (id == R.id.prev) {
                            if (isPlayingOurPlaylist()) {
                                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            else {
                                if (playlist != null) {
                                    playlist.previous();

                                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                        else {
                            if (id == R.id.next) {
                                if (isPlayingOurPlaylist()) {
                                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                                else {
                                    if (playlist != null) {
                                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            }
                            else {
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode mode = getPlaybackOrder();
                                    String message = "";

                                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        mode = Playlist.ShuffleMode.SHUFFLE;
                                        message = getString(R.string.audio_shuffle_is_on);
                                    }
                                    else {// mode != SEQUENTIAL
                                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                                        message = getString(R.string.audio_shuffle_is_off);
                                    }
                                }
                                else {
                                    if (id == R.id.indicator_repeat) {
                                        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
                                        // OFF. For example, with no list the mode reads as OFF, so
                                        // the next tap selects ONE_TRACK.
                                        Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                                        switch (mode) {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                        getString(R.string.repeating_current_song));
                                                break;

                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                        getString(R.string.repeating_all_songs));
                                                break;

                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF,
                                                        getString(R.string.repeat_is_off));
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action, as built in
     * onCreateEpisodeContextMenu. A position of -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                default:
                    return super.onContextItemSelected(item);

                // Ringtone actions first need WRITE_SETTINGS and then external storage permission.
                // Each request records the pending type and track so the flow can continue after
                // the system UI returns.
                case 1: // Set as ringtone
                    if (allowRingtoneSet) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;

                case 2: // Set as notification sound
                    if (allowNotificationSet) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        }
                        else {// !canWriteSettings()
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;

                case 3: // Set as alarm sound
                    if (allowAlarmSet) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        }
                        else {// !canWriteSettings()
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;

                case 4: // Share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                // The text comes from buildNowPlayingText. The app-name fallback
                                // applies only when that result is empty.
                                String message = buildNowPlayingText(audioItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AdConfigLoader.getAppName(this, themeColor));
                                }

                                // Share the action text
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {// audioItem == null
                                intent = null;

                                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {// playlist == null
                            intent = null;

                            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;

                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }

                // Downloads a remote, non-live item and asks the cache service to fire a play
                // PendingIntent when it is done. Without a bound cache service, the same request
                // goes out as a DOWNLOAD intent with AUTOPLAY set.
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                            // A fresh request code keeps this PendingIntent from being merged with
                            // one made for another track.
                            int requestCode = UniqueIdGenerator.nextId();
                            PendingIntent pendingIntent = createPlayPendingIntent(this,
                                    playlist, position, audioItem.title, requestCode);

                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent service = new Intent("com.mivorio.dev453956.app849486.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);

                                    service.putExtra("com.mivorio.dev453956.app849486.extra.FROM_URI", audioItem.uri);
                                    service.putExtra("com.mivorio.dev453956.app849486.extra.AUTOPLAY", true);
                                    service.putExtra("com.mivorio.dev453956.app849486.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(service);
                                }
                            }
                            else {// Could not create the pending play intent
                                Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
                                return true;
                            }

                            buildAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }

                // Same path as Download and play, but with autoplay off and no play intent.
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            }
                            else {
                                Intent service = new Intent("com.mivorio.dev453956.app849486.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                service.putExtra("com.mivorio.dev453956.app849486.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.mivorio.dev453956.app849486.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    return true;
                }

                case 13: { // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }

                case 14: // Stream
                // Stream and Play both go through playTrackAt.
                case 15: { // Play
                    playTrackAt(position);

                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case 16: { // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and Stop act only on the row that is current in the list the
                        // service is playing; otherwise the item is consumed with no effect.
                        boolean ok = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(position);

                        if (ok) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }

                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        boolean ok = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(position);

                        if (ok) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }

                // For the current row, both the live position and the cached saved position are
                // reset to 0. For another row, only the saved position is reset. Without a cache
                // service and with no current row, the method returns before redrawing.
                case 18: { // Rewind
                    if (audioService != null && playlist != null) {
                        boolean ok = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(position);

                        if (ok) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.setProgress(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        else {
                            return true;
                        }

                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }

                // Deletes the cached file directly when the cache service is bound, otherwise by
                // starting it with a DELETE intent.
                case 19: { // Delete downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            }
                            else {
                                Intent service = new Intent("com.mivorio.dev453956.app849486.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                service.putExtra("com.mivorio.dev453956.app849486.extra.FROM_URI", audioItem.uri);
                                startService(service);
                            }
                        }
                    }
                    return true;
                }
            }
        }
        else {// position == -1
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the auto-play extra, and then
     * gets the playlist. If the PlaylistManager is idle, an expandable list is loaded through it
     * and any other list is built here from resources. While the PlaylistManager is loading, the
     * list arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Override the default activity title
        setToolbarTitle(R.string.Podcast35608_activity_title);

        episodeList = (RecyclerView) findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AdConfigLoader.getThemeColor(this);
        }

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // gettingTrackInfo is true when the info dialog was showing or a metadata fetch was
            // pending. Either case keeps the reload below from forcing a fresh load.
            gettingTrackInfo = showingTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // See if we need to (re)create the playlist

        if (!Podcast35608_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);

            // A saved list younger than the max age is reused as it is.
            if (playlistExpandable) {
                this.needRefreshAction = true;

                // Don't force a reload if we're just coming back to the track info dialog.
                long maxAgeMillisecs = !showingTrackInfo && !gettingTrackInfo
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L;

                // The max age is 24 hours, or 0 while the track info dialog is being restored.
                loadPlaylistWithMaxAge(maxAgeMillisecs);
            }
            else {// Not an expandable playlist
                // Get the list of items from app resources

                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.fileName = "Podcast35608/podcast_playlist_849486_453956_35608";
                playlistBuilder.expandState = Playlist.Builder.ExpandState.EXPANDING;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Podcast35608_track_files);
                String[] titles = res.getStringArray(R.array.Podcast35608_track_titles);
                String[] descriptions = res.getStringArray(R.array.Podcast35608_track_descriptions);
                String[] types = res.getStringArray(R.array.Podcast35608_track_types);
                playlistBuilder.items = null;
                playlistBuilder.expandState = Playlist.Builder.ExpandState.EXPANDING;

                // The four arrays must be non-null and the same length. For example, 5 files but 4
                // titles leaves items null and the list empty.
                expand:
                {
                    boolean ok = files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length;

                    if (ok) {
                        playlistBuilder.items = new ArrayList<>(files.length);
                        for (int trackNumber = 0; trackNumber < files.length; trackNumber++) {
                            if (playlistBuilder.expandState == Playlist.Builder.ExpandState.CANCELLED) {
                                // We were cancelled...
                                break expand;
                            }

                            String file = files[trackNumber];
                            // Enum valueOf throws IllegalArgumentException for a type string that
                            // matches no ItemType name.
                            AudioItem.ItemType type = AudioItem.ItemType.valueOf(types[trackNumber]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[trackNumber];
                            itemBuilder.description = descriptions[trackNumber];
                            itemBuilder.type = type;
                            playlistBuilder.items.add(itemBuilder.build());
                        }
                    }

                    // These two lines are skipped only when the loop breaks out on CANCELLED.
                    // After a length mismatch they still run.
                    playlistBuilder.loadedAt = System.currentTimeMillis();
                    playlistBuilder.expandState = Playlist.Builder.ExpandState.EXPANDED;
                }

                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.shuffleMode = getPlaybackOrder();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.episodeClassName = "com.mivorio.dev453956.app849486.Podcast35608_Episode";

                this.playlist = playlistBuilder.build();

                refreshEpisodeList();
            }
        }
        else {// The playlist is currently loading in the PlaylistManager service.
            // We'll get it from there later.

            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }

            // If the PlaylistManager is already expanding, the spinner is requested at once. It is
            // shown as soon as the menu exists.
            if (Podcast35608_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

        // Get the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // The rotation stays -1 when no display is returned.
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and then re-prepared by onPrepareDialog on each
     * showDialog. removeDialog discards one so the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and clears the pending item, so
                // onSaveInstanceState and onCreate no longer treat a fetch as running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the request.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);

                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
        }

        return dialog;
    }

    /**
     * Keeps the share item pinned as an action, and keeps the refresh item only when the playlist
     * is expandable. A spinner that was requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the metadata task keeps its listener from posting dialogs to a destroyed
        // activity.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Unhandled items, including both shuffle items, fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        boolean handled = true;

        int itemId = item.getItemId();

        switch (itemId) {
            // Opens the episode screen at the current index only when the service is playing this
            // list. Otherwise a toast reports that there is no current track.
            case R.id.goto_current_track: {
                int track = -1;

                if (playlist != null && audioService != null) {
                    boolean playingList = playlist.matches(audioService.getPlaylist());
                    track = playlist.getCurrentIndex();

                    if (playingList && track != -1) {
                        Intent intent = new Intent(this, Podcast35608_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", track);

                        Podcast35608_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }

                message = getString(R.string.no_current_track);

                Toast.makeText(this, message, Toast.LENGTH_LONG)
                        .show();
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;
            }

            case R.id.refresh: {
                // The list position is saved first, so refreshEpisodeList can scroll back to it
                // once the expanded list arrives.
                savePlaylistPosition();

                reloadPlaylistFromResources();

                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                message = "";

                // The service's now-playing text is used unless it equals the no_track string,
                // with the current item's uri appended. Without a service track, text is built
                // from the list's current item. If all of these are empty, the app name is used.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AdConfigLoader.getAppName(this, themeColor));
                }

                // Share the action text
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
            else {
                handled = false;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here records the scroll position and player state before the activity can be
        // stopped.
        savePlaylistPosition();

        this.retainingConfig = false;
    }

    /**
     * For dialog 2, each row (artist, album, year, Shoutcast, description) is shown only when its
     * text is non-empty, and the description scroll offset is restored. For dialog 3, the metadata
     * fetch is started, chosen by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        text.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {// No artist
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {// No album
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {// No year
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {// Not a shoutcast stream
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // The scroll is posted because the ScrollView has not laid out its
                                // new text yet, and scrolling earlier would be clamped.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {// No description
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // A null pending item means the fetch was cancelled or already finished, so the
            // progress dialog is removed below instead of starting a task.
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    // A live stream is queried for Shoutcast data unless its uri equals the last
                    // stored cancellation message. In that case an empty info dialog is shown at
                    // once.
                    if (isNewBadHtml(audioItem.uri)) {
                        // Create the task that will download the shoutcast metadata

                        pendingTrackItem = audioItem;

                        // onLoadError posts back to uiHandler before touching dialogs, while
                        // onLoadCompleted relies on showTrackInfo to post its own work.
                        LoadTask.LoadListener<ShoutcastMetadata> listener = new LoadTask.LoadListener<ShoutcastMetadata>() {
                            @Override
                            public void onLoadCanceled(CancellationReason reason, String message) {
                                if (reason != CancellationReason.NONE && message != null && message.length() > 0) {
                                    lastBadHtml = message;
                                }
                            }

                            @Override
                            public void onLoadError(String message, Throwable throwable) {
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            pendingTrackItem = null;

                                            removeDialog(3);

                                            // Build a track info dialog for the unknown content
                                            showTrackInfo(audioItem, ShoutcastMetadata.empty());
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onLoadCompleted(ShoutcastMetadata info) {
                                showTrackInfo(audioItem, info);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.infoLoadTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }

                    // Build a track info dialog for the unknown content
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }

                pendingTrackItem = audioItem;

                LoadTask.LoadListener<ShoutcastMetadata> listener = new LoadTask.LoadListener<ShoutcastMetadata>() {
                    @Override
                    public void onLoadCanceled(CancellationReason reason, String message) {
                        if (reason != CancellationReason.NONE && message != null && message.length() > 0) {
                            lastBadHtml = message;
                        }
                    }

                    @Override
                    public void onLoadError(String message, Throwable throwable) {
                        if (uiHandler != null) {
                            infoLoadTask = null;
                            pendingTrackItem = null;

                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    // Build a track info dialog for the unknown content
                                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoadCompleted(ShoutcastMetadata info) {
                        showTrackInfo(audioItem, info);
                    }
                };

                // Assets are read through an AssetFileDescriptor; remote files go to
                // RemoteFileInfoTask.
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.infoLoadTask = task;

                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist.folder;
                        // For example, folder "audio" and file "ep1.mp3" give "audio/ep1.mp3",
                        // while a null or empty folder leaves "ep1.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException for a missing asset, and for one stored
                        // compressed in the package. Both cases end in the empty info dialog.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoLoadTask = null;
                        pendingTrackItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    // Build a track info dialog for the unknown content
                                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteFileInfoTask task = new RemoteFileInfoTask(listener);
                this.infoLoadTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // The user must have cancelled the operation.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service is playing this list and
        // the list has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            int track = -1;

            if (this.playlist != null && this.audioService != null) {
                boolean playingList = playlist.matches(audioService.getPlaylist());
                track = playlist.getCurrentIndex();

                if (playingList && track != -1) {
                    visible = true;
                }
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the ringtone type code that setRingtoneWithPermission passed in. It
        // maps 1, 2 and 3 to RingtoneManager types. An empty result array means the request was
        // cancelled and nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending fields are cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If this is an expandable playlist we may need to refresh it.

        if (this.playlistExpandable) {
            AdLoader.resumeAds();
            PlaylistStatus status = Podcast35608_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load only if the old playlist is at least 24 hours old.
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a fetch is running, so onCreate reads null
        // otherwise.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll position is captured only while the dialog is showing. Otherwise the key is
        // left out, and onCreate defaults it to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service and starts then binds the cache service, unless they are already
     * bound or a bind is in progress, and registers the four local receivers. Every step here has
     * a matching undo in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound but not started here. playTrackAt starts it when playback
        // begins, and until then unbinding in onStop can end it.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;

            // Bind the audio service

            Intent intent = new Intent("com.mivorio.dev453956.app849486.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app849486.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it stays alive after onStop unbinds.
        // When it is already bound, its cache file is simply reapplied.
        if (!cacheBound && !cacheStartRequested) {
            // Start and bind the cache service

            cacheStartRequested = true;

            Intent service = new Intent("com.mivorio.dev453956.app849486.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            startService(service);

            bindService(service, cacheConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        }
        else {
            if (this.cacheBound && this.audioCacheService != null) {
                audioCacheService.setCacheFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast35608_cache.dat");
            }
        }

        // Each receiver field doubles as an "already registered" flag, so repeated onStart calls
        // do not register twice.
        if (cacheReceiver == null) {
            // Register local receivers

            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev453956.app849486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app849486.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app849486.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app849486.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app849486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app849486.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app849486.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev453956.app849486.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app849486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app849486.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app849486.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app849486.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev453956.app849486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev453956.app849486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev453956.app849486.Podcast35608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev453956.app849486.Podcast35608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev453956.app849486.Podcast35608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev453956.app849486.Podcast35608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev453956.app849486.Podcast35608.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable list unless the PlaylistManager is busy saving or expanding it, stops
     * the sync pass, unbinds both services, and unregisters the receivers. The cache is detached
     * from the adapter before it is saved and unbound, so the rows stop reading it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Podcast35608_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Stops the background reconciliation; a pass already running keeps the references it
        // read.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // unbindService also covers a bind that has not connected yet, which is why the starting
        // flag is checked alongside the bound flag.
        if (this.audioServiceBound || this.audioServiceStarting) {
            unbindService(audioConnection);
            this.audioServiceBound = false;
            this.audioServiceStarting = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
        if (adapter != null) {
            adapter.setCacheIndex(null);
        }

        // The service reference, which may be null, is passed before unbinding clears it.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);

        if (this.cacheBound || cacheStartRequested) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        int defaultWindowColor = -1;

        // A swatch color of -1 is treated as no color, and the previous toolbar color is kept.
        if (swatchColor != defaultWindowColor) {
            this.toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Home or recent button was pushed
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app849486.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev453956.app849486.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies lists that the PlaylistManager loaded or expanded. A list that was not loaded
     * triggers a rebuild from resources, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;

            if ("com.mivorio.dev453956.app849486.Podcast35608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the old list with the
                // service. It is true when the service has no list and false when there is no
                // service.
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                loadedPlaylist = Podcast35608_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded list takes over with repeat reset to OFF and the current playback
                    // order. syncWithServicePlaylist then carries over the playing track before
                    // the rows are redrawn.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshEpisodeList();

                    // Save the loaded playlist
                    savePlaylistFile();

                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev453956.app849486.Podcast35608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylistFromResources();
            }
            else if ("com.mivorio.dev453956.app849486.Podcast35608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, except that the list is not saved again here,
                // since the expand request already asked the service to save it.
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                loadedPlaylist = Podcast35608_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshEpisodeList();

                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev453956.app849486.Podcast35608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {// no action required
            }
            else if ("com.mivorio.dev453956.app849486.Podcast35608.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev453956.app849486.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name that matches
                    // no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        default:
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Hide the update progress
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts. A status change redraws the rows, a deletion of a listed file
     * shows a toast, a reload of either cache file starts a new sync pass, and an error shows its
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app849486.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev453956.app849486.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app849486.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOf(uri);
                }
            }
            else if ("com.mivorio.dev453956.app849486.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOf(uri);

                    if (index != -1) {
                        Toast.makeText(Podcast35608.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev453956.app849486.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.FILENAME");

                if (filename != null) {
                    // Only the shared cache file and the activity-specific one trigger a pass;
                    // loads of other files are ignored.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast35608_cache.dat")) {
                        syncTask = new CacheSyncTask();
                        if (syncTask != null) {
                            syncTask.execute();
                        }

                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev453956.app849486.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Do nothing
            }

            else if ("com.mivorio.dev453956.app849486.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast35608.this, message, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service is playing this list. A state change
     * redraws the rows, a position change moves the seek bar and label, and an error message
     * replaces the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingOurPlaylist()) {
                return;
            }
            else if ("com.mivorio.dev453956.app849486.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app849486.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev453956.app849486.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing.
                    int position = intent.getIntExtra("com.mivorio.dev453956.app849486.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.formatShortTime(position));
                    }
                }
            }
            else if ("com.mivorio.dev453956.app849486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev453956.app849486.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev453956.app849486.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback state. It returns true when anything changed, so the list is redrawn only then. It
     * reads the activity's service fields once, on the worker thread, and keeps them for the pass,
     * since onStop may clear them while it runs.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after a cancel, so a cancelled pass
         * leaves the list unredrawn.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * For each list item that the cache knows, the file flags are checked against the disk.
         * With a service, queued downloads resume when online, stale play or stream statuses
         * become STOPPED, and the current track's status is refreshed from the service. Without a
         * service, only the file checks run.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            final AudioCacheService audioCacheService = Podcast35608.this.audioCacheService;
            final AudioService audioService = Podcast35608.this.audioService;
            boolean onlineState;
            boolean playingOurList;
            boolean isCurrentTrack;
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts as mounted, because the pass only checks whether
                // files exist.
                boolean media_mounted = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                onlineState = ConnectivityCheck.isAvailable();

                if (audioService != null) {
                    playingOurList = playlist.matches(audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is used as the
                    // current item for the isSameItem comparisons.
                    AudioItem currentItem = playingOurList
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            isCurrentTrack = item.isSameItem(currentItem);

                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                // A record that claims a file loses that claim when storage is
                                // unmounted or the file is missing.
                                if (cacheItem.hasFile) {
                                    // File deleted by user, maybe
                                    if (!(media_mounted && isCachedFilePresent(cacheItem.path))) {
                                        // File deleted. Clear flag in item.
                                        audioCacheService.setItemHasFile(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // For a record marked DOWNLOADED without the file flag, a
                                    // present file sets the flag and a missing one resets the
                                    // status to NONE. Either way the rows need redrawing.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (media_mounted && isCachedFilePresent(cacheItem.path)) {
                                            // Record it
                                            audioCacheService.setItemHasFile(uri, true);
                                        }
                                        else {
                                            // File gone. Reset status of the item.
                                            audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // This status comes from the CacheItem fetched at the top of this
                                // iteration.
                                CacheItem.CacheStatus status = cacheItem.status;

                                // For example, a QUEUED remote episode restarts its download once
                                // connectivity returns. While offline, it stays queued.
                                if (onlineState && status == CacheItem.CacheStatus.QUEUED) {
                                    // Connected, resume queued downloads
                                    if (item.isRemote() && !item.type.isLive()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else {
                                    // Stop any old downloads and streams
                                    if ((status == CacheItem.CacheStatus.PLAYING
                                            || status == CacheItem.CacheStatus.STREAMING)
                                            && (!playingOurList || !isCurrentTrack)) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Refresh current status from AudioService
                            if (playingOurList && isCurrentTrack) {
                                // The current track's status follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED while it is paused.
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheStatus status = audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING;
                                    audioCacheService.setItemStatus(uri, status);
                                }
                                else {// !isPlaying
                                    if (audioService.isPaused()) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    }
                                    else {// not paused
                                        // A current track that is neither playing nor paused is
                                        // skipped without marking a change.
                                        continue;
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else {// audioService == null
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                if (cacheItem.hasFile) {
                                    if (!(media_mounted && isCachedFilePresent(cacheItem.path))) {
                                        // File deleted. Clear flag in item.
                                        audioCacheService.setItemHasFile(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (media_mounted && isCachedFilePresent(cacheItem.path)) {
                                        // Record it
                                        audioCacheService.setItemHasFile(uri, true);
                                    }
                                    else {
                                        // File gone. Reset status of the item.
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean updateList) {
            // This runs on the UI thread and redraws only when the pass changed something.
            if (!isCancelled()) {
                if (updateList && episodeList != null) {
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
