/*
 * Owns a single MediaPlayer and moves it between Stopped, Preparing, Playing and Paused in
 * response to start intents, direct calls from bound screens and the player's prepared, completion
 * and error callbacks. Every state move goes through setState, which mirrors the state onto the
 * playlist and the cache entry, starts or stops the position updater and the foreground
 * notification, and broadcasts STATE_CHANGED. startTrack always releases the old player before
 * building a new one, and callbacks from any player but the current one are ignored. A play
 * request without a playlist is parked until the static playlist-manager callbacks, posted to the
 * main thread, deliver one.
 */
package com.mivorio.dev453956.app849486;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the playlist it is handed with one android.media.MediaPlayer. It is started by the play,
 * pause, stop, previous and next intents and bound by the screens, which read its state directly
 * through LocalBinder. Every change goes out as a local broadcast (category DEFAULT): STATE_CHANGED,
 * POSITION_CHANGED (once a second while playing, and on pause and stop so the screens can keep the
 * position), TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
 * <p>
 * While preparing or playing it runs in the foreground, so playback goes on after the screens
 * unbind. At the end of a track it moves on by the playlist's repeat mode.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Every action, extra and broadcast name below is built on this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev453956.app849486";

    public static final String ACTION_START = PREFIX + ".audio.action.START";
    public static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
    /**
     * Start position in ms for PLAY; handlePlay reads an absent extra as -1, meaning no seek.
     */
    public static final String EXTRA_SEEK_TO = PREFIX + ".extra.SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
    /**
     * Prefix of the playlist manager's broadcast actions; waitForPlaylist appends
     * "broadcast.PLAYLIST_NOT_LOADED" and "broadcast.ERROR" directly, with no separator added.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + ".extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + ".extra.TITLE";
    /**
     * A PendingIntent that handlePlay sends when it has no playlist, so that the playlist manager
     * loads one.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + ".extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + ".extra.STATE";
    /**
     * Extras of the outgoing broadcasts: the state name, the current AudioItem as a Parcelable,
     * and a file uri with its position in ms.
     */
    public static final String EXTRA_CURRENT_ITEM = PREFIX + ".extra.CURRENT_ITEM";
    public static final String EXTRA_FILE = PREFIX + ".extra.FILE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * Channel of the playback notification, created in onCreate. The cache service has its own.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";

    /**
     * Interval of the POSITION_CHANGED broadcasts while playing, in milliseconds.
     */
    private static final long POSITION_INTERVAL = 1000;

    /**
     * State of the player as the screens see it. The names travel in the STATE extra and are read
     * back with valueOf.
     */
    public enum PlayerState {
        Playing,
        Paused,
        Stopped,
        Preparing
    }

    /**
     * The running instance, for the static playlist-manager callbacks. Weak, so it never keeps a
     * destroyed service.
     */
    private static WeakReference<AudioService> runningService;

    /**
     * The static callbacks come on the manager's worker thread; the work is moved here.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Player type the screens set; it is sent back in every STATE_CHANGED. The podcast screens use 2.
     */
    public int playerType;

    /**
     * Index in the playlist of the track the player is on, -1 for none.
     */
    public int currentTrackIndex = -1;

    /**
     * Returned to every binding screen; it wraps this instance so that the screens call the public
     * getters and setters directly.
     */
    private final LocalBinder<AudioService> binder = new LocalBinder<>(this);

    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    private Playlist playlist;
    /**
     * Starts as Stopped; afterwards only setState assigns it.
     */
    private PlayerState state = PlayerState.Stopped;

    private MediaPlayer player;
    /**
     * The item loaded into the player, null when the player is released.
     */
    private AudioItem loadedItem;
    /**
     * Set by onPrepared for the current player and cleared by releasePlayer; position, duration
     * and seek calls are guarded by it because MediaPlayer only allows them once prepared.
     */
    private boolean prepared;
    /**
     * Whether the player starts as soon as it is prepared. A play request sets it; a pause during
     * preparing, or next and previous while paused, clear it so the new track waits paused.
     */
    private boolean playOnPrepared = true;
    /**
     * Position to seek to once prepared, in ms; 0 starts at the beginning.
     */
    private int seekOnPrepared;
    /**
     * Both are set only by setDataSource: streaming when a web item plays from the network,
     * playingFromCache when it plays from its cached file.
     */
    private boolean streaming;
    private boolean playingFromCache;
    /**
     * Whether startForeground is in effect, so stopForeground runs once and the notification is
     * refreshed only while shown.
     */
    private boolean foreground;

    private String nowPlayingText;

    /**
     * True while the service is bound to AudioCacheService; see setActive.
     */
    private boolean cacheBindRequested;
    /**
     * Set by cacheConnection once the bind completes and null until then, so tracks started before
     * the connection arrives never use the cache.
     */
    private AudioCacheService audioCacheService;

    /**
     * A play request that arrived with no playlist (from the download-and-play PendingIntent). It
     * waits, -1 for none, until the playlist manager reports the playlist it was asked to load.
     */
    private int pendingTrackIndex = -1;
    /**
     * Never negative: waitForPlaylist clamps it to 0.
     */
    private int pendingSeekTo;
    /**
     * Null accepts any reported playlist; otherwise only the playlist with this id is played.
     */
    private String pendingPlaylistId;
    /**
     * Registered only while a request waits and a manager prefix was given; clearPendingPlay
     * unregisters it.
     */
    private BroadcastReceiver managerReceiver;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a LocalBinder whose referenced service is an AudioCacheService is accepted;
            // anything else leaves the link null, and playback then ignores the cache.
            if (service instanceof LocalBinder) {
                Object cache = ((LocalBinder<?>) service).serviceRef.get();
                if (cache instanceof AudioCacheService) {
                    audioCacheService = (AudioCacheService) cache;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After the connection is lost, web tracks stream from the network until it comes
            // back.
            audioCacheService = null;
        }
    };

    /**
     * Sends the position of the playing track once a second.
     */
    private final RepeatingRunner positionUpdater = new RepeatingRunner(new Runnable() {
        @Override
        public void run() {
            // setState starts this repetition on Playing and cancels it in every other state;
            // onDestroy cancels it as well.
            broadcastPosition();
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nowPlayingText = getString(R.string.no_track);
        // Set here, before any setState, because the first post in setState uses this interval.
        positionUpdater.interval = POSITION_INTERVAL;

        // Notification channels exist only from Android O on; older versions ignore the channel id
        // passed to NotificationCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Registered last, so the static callbacks only ever reach an instance that is fully set
        // up.
        runningService = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A binding intent may carry PLAYER_TYPE too, so a screen can set the type without
        // starting the service.
        readPlayerType(intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Read before dispatch, so the STATE_CHANGED broadcasts this action triggers already
            // carry the new type.
            readPlayerType(intent);

            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            }
            else if (ACTION_PAUSE.equals(action)) {
                pause();
            }
            else if (ACTION_STOP.equals(action)) {
                stop();
            }
            else if (ACTION_PREVIOUS.equals(action)) {
                // With no playlist, previous and next do nothing; otherwise the playlist picks the
                // new index and moveToCurrentIndex follows it according to the state.
                if (playlist != null) {
                    playlist.previous();
                    moveToCurrentIndex();
                }
            }
            else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    moveToCurrentIndex();
                }
            }
        }

        // Not restarted after being killed: a restart has no playlist to play.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelled first, so no position broadcast runs against the player being released.
        positionUpdater.handler.removeCallbacks(positionUpdater.repeatRunnable);
        positionUpdater.running = false;
        releasePlayer();
        clearPendingPlay();
        // Drops the cache link if one was made.
        setActive(false);
        // Cleared only while it still points here, so a newer instance registered in the meantime
        // keeps its reference.
        if (runningService != null && runningService.get() == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the playlist manager (on its worker thread) after it loaded a playlist. A play
     * request waiting for a playlist plays its track from this one.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Called by the playlist manager after expanding; it passes the expanded playlist, which a
     * waiting play request then plays from, like onPlaylistLoaded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // Posted to the main looper so playPending runs on the main thread like the service's
        // lifecycle callbacks; the service is looked up only when the post runs, because it may
        // have been destroyed in between.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no running service the reported playlist is dropped.
                AudioService service = runningService != null ? runningService.get() : null;
                if (service != null) {
                    service.playPending(playlist);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list the screens show. While a track is loaded, the current track becomes the
     * list's current index, which the screens align with the playing item before handing a
     * reloaded list over; a service with no track loaded claims none. The list also gets the
     * player state, so its rows show it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (loadedItem != null) {
            // A null playlist sets the index to -1.
            currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
        }
        if (playlist != null) {
            playlist.playerState = state;
            // Handing over a list also links the cache, so later web tracks can play from cached
            // files.
            setActive(true);
        }
    }

    /**
     * Links the service to AudioCacheService (true) or drops the link (false). While linked, a web
     * episode whose file is in the cache plays from that file instead of the network. The screens
     * activate it whenever they hand over their list or start playback.
     */
    public void setActive(boolean active) {
        if (active && !cacheBindRequested) {
            // bindService returns false when the bind fails; the flag then stays false, so a later
            // call tries again and unbindService is never called for a failed bind.
            cacheBindRequested = bindService(new Intent(AudioCacheService.ACTION_START, null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        else if (!active && cacheBindRequested) {
            // The reference is cleared here because an explicit unbind does not deliver
            // onServiceDisconnected.
            unbindService(cacheConnection);
            cacheBindRequested = false;
            audioCacheService = null;
        }
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True when the player holds a prepared track, playing or paused.
     */
    public boolean isPrepared() {
        return player != null && prepared;
    }

    /**
     * True when the loaded track comes from the network.
     */
    public boolean isStreaming() {
        return loadedItem != null && streaming;
    }

    /**
     * True when the loaded web track plays from its cached file.
     */
    public boolean isPlayingFromCache() {
        return loadedItem != null && playingFromCache;
    }

    /**
     * Position in the loaded track in ms, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        if (isPrepared()) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Length of the loaded track in ms, or 0 when no track is prepared.
     */
    public int getDuration() {
        if (isPrepared()) {
            // MediaPlayer reports -1 when the length is unknown, as for a live stream; Math.max
            // turns that into 0.
            return Math.max(player.getDuration(), 0);
        }
        return 0;
    }

    /**
     * Seeks the loaded track. While it is still preparing, the position is applied once prepared.
     */
    public void setProgress(int milliseconds) {
        // Without a prepared player and outside Preparing, the seek is dropped.
        if (isPrepared()) {
            player.seekTo(milliseconds);
        }
        else if (state == PlayerState.Preparing) {
            // Applied in onPrepared, which seeks only for values above 0.
            seekOnPrepared = milliseconds;
        }
    }

    /**
     * The track at currentTrackIndex, never null: the empty item when there is none.
     */
    public AudioItem getCurrentItem() {
        // No playlist, or a null from getItem, gives the empty item.
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    /**
     * True while a track is loaded or a requested track is waiting for its playlist.
     */
    public boolean hasNowPlaying() {
        return loadedItem != null || pendingTrackIndex != -1;
    }

    /**
     * The title of the loaded track, or R.string.no_track when idle.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setPlayOnPrepared(boolean playOnPrepared) {
        this.playOnPrepared = playOnPrepared;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist or no mode set, SEQUENTIAL is reported.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode
                : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Sets the repeat mode of the service's playlist, which decides what follows the end of a
     * track.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, not kept for a later one.
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private void readPlayerType(Intent intent) {
        // An intent without the extra leaves the previous player type in place.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
    }

    /**
     * PLAY: the track at TRACK_INDEX (default: the current index), from SEEK_TO when given. The
     * prepared current track is resumed rather than reloaded. Without a playlist the request waits
     * while PLAYLIST_LOAD_INTENT has the manager load one.
     */
    private void handlePlay(Intent intent) {
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // Every play request resets the flag, undoing an earlier pause during preparation.
        playOnPrepared = true;

        // No playlist or an empty one: the request is parked only if a load intent came with it;
        // the index defaults to 0 because there is no current index to fall back on.
        if (playlist == null || playlist.size() == 0) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                waitForPlaylist(intent, loadIntent, index, seekTo);
            }
            else {
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }

        // E.g. PLAY with no TRACK_INDEX while track 3 is prepared and paused: index is 3, the
        // checks below hold, and the player simply resumes.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        AudioItem item = playlist.getItem(index);

        // Resumes only while the same index still holds the same item; after a reload that put
        // another item at that index, startTrack loads the new one.
        if (item != null && isPrepared() && index == currentTrackIndex && item.isSameItem(loadedItem)) {
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            // An already playing player is not started again, so no extra STATE_CHANGED goes out.
            if (state != PlayerState.Playing) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }

        // A negative seek (none requested) becomes 0, i.e. play from the start.
        startTrack(index, Math.max(seekTo, 0));
    }

    /**
     * Loads the track at index into a new player and prepares it. TRACK_CHANGED goes out when the
     * index changes. Playback starts once prepared when playOnPrepared is set. A loaded track that
     * another one replaces is recorded in the cache as stopped.
     */
    private void startTrack(int index, int seekTo) {
        // An index with no item reports an error and leaves the current player untouched.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.no_current_track));
            return;
        }

        // Restarting the same uri, as ONE_TRACK repeat does, skips this because the same entry is
        // about to play again.
        if (loadedItem != null && !ObjectUtils.areEqual(loadedItem.uri, item.uri)) {
            recordStatus(loadedItem.uri, PlayerState.Stopped);
        }
        // Released before the new player is made, so only one MediaPlayer holds resources and the
        // old one's listeners are already cleared.
        releasePlayer();

        // Compared below, so restarting the same index sends no TRACK_CHANGED.
        int previousIndex = currentTrackIndex;
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        loadedItem = item;
        seekOnPrepared = seekTo;

        player = new MediaPlayer();
        // The player holds a partial wake lock while playing, keeping the CPU running with the
        // screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        if (previousIndex != index) {
            broadcastTrackChanged();
        }
        // Falls back to the uri when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

        // A failing data source ends playback with an error naming the track; e.g. a missing asset
        // makes openFd throw IOException.
        try {
            setDataSource(item);
        }
        catch (IOException | RuntimeException e) {
            fail(item);
            return;
        }

        // Preparing is set before prepareAsync, so the foreground notification is up while loading
        // runs; onPrepared then moves to Playing or Paused.
        setState(PlayerState.Preparing);
        player.prepareAsync();
    }

    /**
     * Points the player at the item: assets through a file descriptor under the playlist folder,
     * raw resources by name, content and local files by URI or path, and web files from the cache
     * when the linked cache service holds them, otherwise from the network.
     */
    private void setDataSource(AudioItem item) throws IOException {
        // Reset first; only the web branch below sets one of them.
        streaming = false;
        playingFromCache = false;

        if (item.isAsset()) {
            String folder = playlist.folder;
            // E.g. folder "show" and uri "ep1.mp3" open "show/ep1.mp3"; a null or empty folder
            // uses the uri as it is.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            // Closed right after setDataSource returns, since MediaPlayer no longer needs the
            // descriptor after that call.
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            finally {
                afd.close();
            }
        }
        else if (item.isRawResource()) {
            player.setDataSource(this, rawResourceUri(item.uri));
        }
        else if (item.isContentUri()) {
            player.setDataSource(this, Uri.parse(item.uri));
        }
        else if (item.isLocalFile()) {
            player.setDataSource(item.uri);
        }
        else {
            // Live streams never use the cache; other web items play from a cached file when one
            // exists.
            String cachedPath = !item.isStreamOnly() ? getCachedPath(item.uri) : null;
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
                playingFromCache = true;
            }
            else {
                player.setDataSource(item.uri);
                streaming = true;
            }
        }
    }

    /**
     * A raw resource given as an android.resource URI, or as a name in res/raw (an extension is
     * ignored, e.g. "intro.mp3" is R.raw.intro).
     */
    private Uri rawResourceUri(String name) {
        if (name.startsWith("android.resource:")) {
            return Uri.parse(name);
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole, e.g. ".intro" is looked up
        // unchanged.
        String resourceName = dot > 0 ? name.substring(0, dot) : name;
        int id = getResources().getIdentifier(resourceName, "raw", getPackageName());
        return Uri.parse("android.resource://" + getPackageName() + "/" + id);
    }

    /**
     * The path of the cached file of uri, or null when the cache service is not linked, has no
     * file for it or the file is gone.
     */
    private String getCachedPath(String uri) {
        if (audioCacheService == null || !audioCacheService.isFileCached(uri)) {
            return null;
        }
        String path = audioCacheService.getFilePath(uri);
        // A cache record whose file was deleted falls back to the network.
        if (path == null || path.length() == 0 || !new File(path).exists()) {
            return null;
        }
        return path;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that has already been replaced is ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // Only positive positions seek; the value is then cleared so that no later prepare reuses
        // it.
        if (seekOnPrepared > 0) {
            player.seekTo(seekOnPrepared);
        }
        seekOnPrepared = 0;

        // E.g. next while paused clears the flag, so the new track ends up Paused at its start.
        if (playOnPrepared) {
            player.start();
            setState(PlayerState.Playing);
        }
        else {
            setState(PlayerState.Paused);
        }
    }

    /**
     * End of a track: ONE_TRACK plays it again, ALL_TRACKS moves on and wraps from the last track
     * to the first, OFF moves on and stops after the last track. The finished track's position is
     * sent as 0, so it starts over when played again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (loadedItem != null) {
            // Sent before the next track starts, because startTrack releases the player and clears
            // loadedItem.
            broadcastPosition(loadedItem.uri, 0);
        }

        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : null;
        // Set so that an automatic move always plays, even if an earlier pause during preparation
        // cleared the flag.
        playOnPrepared = true;

        // E.g. five tracks with OFF: finishing index 3 moves to 4, finishing index 4 ends
        // playback. With no playlist the mode is null and playback ends.
        if (mode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(currentTrackIndex, 0);
        }
        else if (playlist != null && (mode == Playlist.RepeatMode.ALL_TRACKS
                || currentTrackIndex < playlist.size() - 1)) {
            // The same reason as a next request, so the playlist advances the same way; the new
            // index is then read back from it.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            startTrack(playlist.getCurrentIndex(), 0);
        }
        else {
            endPlayback();
        }
    }

    /**
     * A player error ends playback and is reported as ERROR with a message naming the track.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(loadedItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        // The title, else the uri, else an empty name when no item is loaded.
        String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Ended before broadcasting, so screens receiving ERROR already see the Stopped state.
        endPlayback();
        broadcastError(getString(R.string.audio_player_error, name));
    }

    private void pause() {
        // In Stopped or Paused a pause does nothing.
        if (state == PlayerState.Playing && isPrepared()) {
            player.pause();
            setState(PlayerState.Paused);
            broadcastPosition();
        }
        else if (state == PlayerState.Preparing) {
            // The track still finishes preparing but then waits Paused.
            playOnPrepared = false;
        }
    }

    /**
     * Stops and releases the player. The last position goes out first, so it can be kept.
     */
    private void stop() {
        // A position exists only for a prepared track; a stop during preparation sends none.
        if (isPrepared()) {
            broadcastPosition();
        }
        endPlayback();
    }

    /**
     * Releases the player and goes to Stopped. The service then stops itself; it lives on only
     * while a screen is still bound.
     */
    private void endPlayback() {
        releasePlayer();
        // A parked request keeps its title shown.
        if (pendingTrackIndex == -1) {
            setNowPlayingText(getString(R.string.no_track));
        }
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        // Runs even when already Stopped; a bound service survives until its screens unbind.
        stopSelf();
    }

    /**
     * After previous or next moved the playlist: a playing track is followed by the new one, a
     * paused one is replaced by the new track waiting paused, and when stopped only the index
     * moves.
     */
    private void moveToCurrentIndex() {
        int index = playlist.getCurrentIndex();
        // Preparing counts as playing: the new track starts once it is prepared.
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            playOnPrepared = true;
            startTrack(index, 0);
        }
        else if (state == PlayerState.Paused) {
            playOnPrepared = false;
            startTrack(index, 0);
        }
        else if (index != currentTrackIndex) {
            currentTrackIndex = index;
            broadcastTrackChanged();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Listeners are cleared before release, so no callback from this player reaches the
            // service afterwards.
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.release();
            player = null;
        }
        // Reset even without a player, so these flags always describe a released player.
        prepared = false;
        loadedItem = null;
        streaming = false;
        playingFromCache = false;
    }

    /**
     * Records the state on the service and its playlist, and, while linked to the cache, the
     * status of the current track there (the screens read it on STATE_CHANGED). Runs the position
     * updater and the foreground notification while playing or preparing, and broadcasts
     * STATE_CHANGED.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }

        // The uri comes from getCurrentItem; with no current track it is null and nothing is
        // recorded.
        recordStatus(getCurrentItem().uri, newState);

        if (newState == PlayerState.Playing) {
            // The guard keeps repeated Playing transitions from posting a second chain of updates;
            // the first position goes out one interval after playback starts.
            if (!positionUpdater.running) {
                positionUpdater.handler.postDelayed(positionUpdater.repeatRunnable, positionUpdater.interval);
                positionUpdater.running = true;
            }
        }
        else {
            positionUpdater.handler.removeCallbacks(positionUpdater.repeatRunnable);
            positionUpdater.running = false;
        }

        if (newState == PlayerState.Playing || newState == PlayerState.Preparing) {
            // Called on every Playing or Preparing transition, which also refreshes the
            // notification with the current text.
            startForeground(R.id.audio_player_notification, buildNotification());
            foreground = true;
        }
        else if (foreground) {
            // true removes the notification together with the foreground state.
            stopForeground(true);
            foreground = false;
        }

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The empty item is sent when there is no current track.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * While linked to the cache, records there the status of the track at uri in the given state.
     * Preparing records nothing.
     */
    private void recordStatus(String uri, PlayerState newState) {
        // Preparing is skipped because the track has no settled status yet.
        if (audioCacheService != null && uri != null && newState != PlayerState.Preparing) {
            // E.g. Playing a web item from the network records STREAMING, from a file PLAYING;
            // Stopped records DOWNLOADED when the file is cached, otherwise STOPPED.
            audioCacheService.setItemStatus(uri, newState == PlayerState.Playing
                    ? (isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING)
                    : newState == PlayerState.Paused ? CacheItem.CacheStatus.PAUSED
                    : audioCacheService.isFileCached(uri) ? CacheItem.CacheStatus.DOWNLOADED
                    : CacheItem.CacheStatus.STOPPED);
        }
    }

    /**
     * The ongoing notification of the foreground service; it opens the episode list.
     */
    private Notification buildNotification() {
        Intent open = new Intent(this, Podcast35608.class);
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists from Android M on; newer versions require an explicit mutability
        // flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // built here.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, flags);

        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void setNowPlayingText(String text) {
        // Null or unchanged text sends nothing, so repeats cause no extra broadcast.
        if (text == null || text.equals(nowPlayingText)) {
            return;
        }
        nowPlayingText = text;
        if (foreground) {
            notificationManager.notify(R.id.audio_player_notification, buildNotification());
        }
        localBroadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    /**
     * Keeps a play request that has no playlist yet and has the manager load one through the
     * PendingIntent. The request is dropped when the manager reports that nothing was loaded.
     */
    private void waitForPlaylist(Intent intent, PendingIntent loadIntent, int index, int seekTo) {
        // A new request replaces any earlier waiting one together with its receiver.
        clearPendingPlay();
        pendingTrackIndex = index;
        // -1, meaning no seek, becomes 0.
        pendingSeekTo = Math.max(seekTo, 0);
        pendingPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null && title.length() > 0) {
            setNowPlayingText(title);
        }

        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix, a failed load cannot be heard, and the request waits until a playlist
        // arrives or another request replaces it.
        if (managerPrefix != null && managerPrefix.length() > 0) {
            // E.g. prefix "com.x.manager." gives "com.x.manager.broadcast.PLAYLIST_NOT_LOADED" and
            // "com.x.manager.broadcast.ERROR".
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent received) {
                    // Any failure report from the manager drops the waiting request, whichever
                    // playlist it concerned.
                    clearPendingPlay();
                    broadcastError(getString(R.string.error_no_playlist));
                }
            };
            localBroadcastManager.registerReceiver(managerReceiver, filter);
        }

        try {
            // The result comes back later through onPlaylistLoaded or onPlaylistExpanded.
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can never load anything, so the request is dropped at
            // once.
            clearPendingPlay();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * Plays the waiting request from a playlist the manager reported. A playlist with another id
     * than the request named is ignored.
     */
    private void playPending(Playlist loaded) {
        if (pendingTrackIndex == -1) {
            return;
        }
        // E.g. a request for id "a" ignores a report for "b" and keeps waiting.
        if (pendingPlaylistId != null && !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        int index = pendingTrackIndex;
        int seekTo = pendingSeekTo;
        // Cleared before startTrack, so a failure there resets the now-playing text and a later
        // report does not play the request again.
        clearPendingPlay();

        // Also links the cache, but onServiceConnected is delivered later on the main thread, so
        // this first track streams unless the link already existed.
        setPlaylist(loaded);
        playOnPrepared = true;
        startTrack(index, seekTo);
    }

    private void clearPendingPlay() {
        pendingTrackIndex = -1;
        pendingSeekTo = 0;
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            localBroadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every outgoing broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastPosition() {
        // Nothing is sent without a prepared player, e.g. while preparing.
        if (isPrepared() && loadedItem != null) {
            broadcastPosition(loadedItem.uri, player.getCurrentPosition());
        }
    }

    /** Sends the position of file and, while linked to the cache, stores it there. */
    private void broadcastPosition(String file, int position) {
        if (audioCacheService != null) {
            // Stored with every send, so the cache keeps the latest position even between screen
            // updates.
            audioCacheService.setProgress(file, position);
        }
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_FILE, file);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }
}
