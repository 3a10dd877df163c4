/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, rewind, share and delete it. In onStart the activity binds to AudioService for
 * playback and to AudioCacheService for download status and saved positions, and registers three
 * local broadcast receivers; onStop undoes all of these. The receivers act only on broadcasts
 * about the shown item, matched by its URI or by the service's current track, and then refresh the
 * status text, seek bar, play/pause buttons and menu items. showTrack does the main render: it
 * sets trackIndex, fills the text views and brings the controls in line with the service state.
 * Playback and downloads start by sending action intents to the services.
 */
package com.mivorio.dev453956.app849486;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for one playlist item; trackIndex picks the item, and most helpers read the shown
 * file through getCurrentFile, so they follow whatever showTrack last accepted.
 */
public class Podcast35608_Episode extends MivorioActivity
{
	/**
	 * Position of the parent podcast class inside R.array.activity_000_classes, found once in
	 * onCreate; it stays -1 when no entry matches.
	 */
	int parentClassIndex = -1;
	/**
	 * Index of the shown item in playlist, or -1 before showTrack has accepted one; it is saved
	 * under "Track" and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * Can be swapped for the service's own playlist object when the two match, so later calls to
	 * getCurrentIndex on it read the service's state.
	 */
	private Playlist playlist;
	/**
	 * When false, onCreateOptionsMenu removes the share entry instead of pinning it to the
	 * toolbar.
	 */
	private boolean showShareAction = true;

	/**
	 * Static, so its value is shared by every instance of this activity; it gates the download
	 * entries in both the context menu and the options menu.
	 */
	private static boolean allowDownloadActions = true;	
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container around the buttons; updateControls swaps its click listener between play and pause
	 * to match the player state.
	 */
	private View buttonsView;		
	private SeekBar seekBar;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Looked up lazily the first time it is needed; shown only while a download with a known total
	 * size is incomplete.
	 */
	private ProgressBar downloadProgress;
	
	/**
	 * These four references are filled in onCreateOptionsMenu and stay null until the menu exists,
	 * which is why every visibility update checks them for null first.
	 */
	private MenuItem downloadItem;
	private MenuItem goToCurrentTrackItem;	
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Read again from preferences on every onStart; until then the play button streams.
	 */
	private PlayMode defaultPlayMode = PlayMode.STREAM;
	private int toolbarColor;
	
	/**
	 * Created when the activity is constructed, so posted runnables run on that thread; used to
	 * restore the status text after a delete.
	 */
	private final Handler handler = new Handler();	

	/**
	 * Static, so all instances share one reachability helper, which isParentReachable consults.
	 */
	private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();
	
	/**
	 * Starts playback of the shown track in the preferred mode; the same instance is reused by
	 * updateControls for the container view.
	 */
	private final class PlayClickListener implements View.OnClickListener	
	{
		@Override
		public void onClick(View v) 
		{			
			playWith(defaultPlayMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the service is on the shown track, because pausePlayback checks that
	 * itself.
	 */
	private final class PauseClickListener implements View.OnClickListener	
	{
		@Override
		public void onClick(View v) 
		{			
			pausePlayback();
		}
	}
	
	/**
	 * Returns the seek bar's progress, or 0 when the seek bar view cannot be found, in which case
	 * playback is requested from the start.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;	
	}
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * serviceBindPending is set as soon as bindService is called, so onStart does not bind a
	 * second time before the connection callback arrives; onStop clears both flags.
	 */
	private boolean serviceBound;
	private boolean serviceBindPending;
	private AudioService audioService;
	
	/**
	 * Same pairing for the cache service: cacheBindRequested guards against repeated binding,
	 * cacheServiceBound is set by the connection callback.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	
	/**
	 * Each receiver is created and registered in onStart and unregistered and set to null in
	 * onStop, so a null field means it is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Handles playback broadcasts from AudioService through LocalBroadcastManager: state changes,
	 * position ticks, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{		
		    @Override
		    public void onReceive(Context context, Intent intent) 
		    {		    	
		        String intentAction = intent.getAction();
		        if ("com.mivorio.dev453956.app849486.broadcast.STATE_CHANGED".equals(intentAction))
		        {
		        	String newStateName = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.STATE");
		        	int playerType = intent.getIntExtra("com.mivorio.dev453956.app849486.extra.PLAYER_TYPE", 0);
		        	AudioItem item = intent.getParcelableExtra("com.mivorio.dev453956.app849486.extra.CURRENT_ITEM");
		        	
		        	// State is applied only when the broadcast carries player type 2, the
		        	// playlist's current index equals the shown track, and the broadcast item
		        	// equals the playlist's current item. For example, if the service plays track
		        	// 3 while track 5 is shown, the else branch resets the time to 0:00 and shows
		        	// the play button.
		        	if (playerType == 2 && 
		        		playlist != null && 
		        		item != null &&
		        		playlist.getCurrentIndex() == trackIndex &&
		        		item.isSameItem(playlist.getCurrentItem()))	        			
		        	{
			        	// Enum.valueOf throws if the state extra is null or names no PlayerState
			        	// value, so the service has to send a valid constant name.
			        	AudioService.PlayerState newState = AudioService.PlayerState.valueOf(newStateName);		        	
			        	updateControls(newState == AudioService.PlayerState.Playing);
			        	if (newState == AudioService.PlayerState.Playing)
			        	{
			        		updateSeekBar();
			        		stopBlinking();
			        		// Playing shows the cache status when the cache knows the file, for
			        		// example DOWNLOADED, and falls back to PLAYING only when the cache
			        		// reports NONE or is not bound.
			        		CacheItem.CacheStatus status = getCacheStatusOr(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
			        		setStatus(status);
			        	}
			        	else if  (newState == AudioService.PlayerState.Paused)
			        	{			        		
			        		// A paused track makes the current time blink until a later state
			        		// stops it.
			        		startBlinking();
			        		setStatus(CacheItem.CacheStatus.PAUSED);
			        	}
		        		else if  (newState == AudioService.PlayerState.Stopped)
			        	{
		        			// Stopped moves the bar and the time back to the start before showing
		        			// the cached status or STOPPED.
		        			resetProgress();
		        			stopBlinking();
		        			CacheItem.CacheStatus status = getCacheStatusOr(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
			        		setStatus(status);
			        	}
			        	else if (newState == AudioService.PlayerState.Preparing)
			        	{
			        		stopBlinking();
			        		AudioItem shownItem = playlist.getItem(trackIndex);
							// The buffering text appears only for web items that are not cached,
							// or when the cache service is not bound and caching cannot be
							// checked.
							if (shownItem != null && shownItem.isWebResource() &&
									((audioCacheService == null) || (!audioCacheService.isFileCached(shownItem.uri))))
			        			setStatusText(getString(R.string.buffering));                        			
			        	}
			        	
			        	// Only update go to current track visibility if we are playing
			        	if (AudioService.PlayerState.valueOf(newStateName) == AudioService.PlayerState.Playing)
			        		updateGoToCurrentVisibility();			        		
		        	}
		        	else
		        	{
		        		// Any broadcast about another track or another player resets this screen
		        		// to idle, since it no longer shows what is playing.
		        		resetProgress();
		        		updateControls(false);
		        		stopBlinking();		        		
		        	}
		        }
		        else if ("com.mivorio.dev453956.app849486.broadcast.POSITION_CHANGED".equals(intentAction))
		        {
		        	String filename = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.FILE");
		        	// Position ticks for other files are ignored, so a background track never
		        	// moves this seek bar.
		        	if (isCurrentFile(filename))
					{
			        	int position = intent.getIntExtra("com.mivorio.dev453956.app849486.extra.SEEK_POSITION", 0);
			        	if (getSeekBar() != null)
			        	{
			        		seekBar.setProgress(position);
			        		setCurrentTime(TimeFormat.formatShortTime(position));
			        	}			        
			        	// Each tick is also saved in the cache, which lets restoreProgress put the
			        	// position back when the item is shown later.
			        	if (audioCacheService != null)
			        		audioCacheService.setProgress(filename, position);
					}
		        }
		        else if ("com.mivorio.dev453956.app849486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
		        {
		        
		        }
		        else if ("com.mivorio.dev453956.app849486.broadcast.TRACK_CHANGED".equals(intentAction))
		        {
		        	// A missing extra gives -1; showTrack ignores indices that have no item, so
		        	// such a broadcast changes nothing.
		        	int newCurrentTrack = intent.getIntExtra("com.mivorio.dev453956.app849486.extra.TRACK_INDEX", -1);	        	
		        	
		        	// Re-render only when the service moved to a different track of this playlist
		        	// than the one shown.
		        	if (newCurrentTrack != trackIndex && isPlaylistActive())
		        		showTrack(newCurrentTrack);
		        }
		        else if ("com.mivorio.dev453956.app849486.broadcast.ERROR".equals(intentAction))
		        {
		        	// The error status is shown only while the audio service is bound.
		        	if (audioService != null)  
		        		setStatus(CacheItem.CacheStatus.ERROR);
		        }
		    }
	}
	
	/**
	 * Follows the raw file downloader for the shown file: progress, cancel and error broadcasts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{		
		    @Override
		    public void onReceive(Context context, Intent intent) 
		    {		    	
		        String intentAction = intent.getAction();		        		        
		        if ("com.mivorio.dev453956.app849486.FileDownloader.broadcast.PROGRESS".equals(intentAction))
		        {		        	
		        	String fileName = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.FROM_URI");
		        	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
		        	{
		        		long downloaded = intent.getLongExtra("com.mivorio.dev453956.app849486.extra.PROGRESS_BYTES", 0L);
		        		long total = intent.getLongExtra("com.mivorio.dev453956.app849486.extra.TOTAL_BYTES", 0L);
		        		
		        		// A known total gives "x of y" text and a progress bar; an unknown or zero
		        		// total gives only the downloaded amount and leaves the bar as it is.
		        		if (total > 0)
		        		{
		        			setStatusText(TimeFormat.formatByteSize(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));
		        			
		        			// ProgressBar takes int values, so both byte counts are turned into
		        			// kilobytes through the same helper before they are compared.
		        			int progress = TimeFormat.toKilobytes(downloaded);
		        			int max = TimeFormat.toKilobytes(total);
		        			
		        			if (downloadProgress == null)
		        				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		        			if (downloadProgress != null)
		        			{
		        				downloadProgress.setMax(max);
		        				downloadProgress.setProgress(progress);
		        				// The bar hides itself once progress reaches max, for example 2048
		        				// of 2048, and stays visible at 2047 of 2048.
		        				downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		        			}
		        		}
		        		else
		        		{
		        			setStatusText(TimeFormat.formatByteSize(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
		        		}
		        		
		        		// Refreshes download, cancel and delete visibility, which depends on the
		        		// cache status that changes during a download.
		        		updateMenuItems();
		        	}
		        }		        		         
		        else if ("com.mivorio.dev453956.app849486.FileDownloader.broadcast.CANCELLED".equals(intentAction))
		        {
		        	String fileName = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.FROM_URI");
		        	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
		        	{
		        		setStatus(CacheItem.CacheStatus.CANCELLED);
		        		hideDownloadProgress();
		        		updateMenuItems();
		        	}
		        }
		        else if ("com.mivorio.dev453956.app849486.FileDownloader.broadcast.ERROR".equals(intentAction))
		        {
		        	String fileName = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.FROM_URI");
		        	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
		        	{
		        		// A non-empty message is wrapped in the error_message format; an empty or
		        		// missing one falls back to the generic ERROR status text.
		        		String errorMsg = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.ERROR_MESSAGE");
		        		if (errorMsg != null && errorMsg.length() > 0)
		        		{
		        			errorMsg = context.getString(R.string.error_message, errorMsg);
		        			setStatusText(errorMsg);
		        		}
		        		else
		        			setStatus(CacheItem.CacheStatus.ERROR);
		        		
		        		hideDownloadProgress();
		        		updateMenuItems();
		        	}
		        }		           		        
		    }
	}
		
	/**
	 * Follows AudioCacheService for the shown file: load, download, delete, cancel, error and
	 * status-change broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		    @Override
		    public void onReceive(Context context, Intent intent) 
		    {		    	
		        String intentAction = intent.getAction();		        		
		        if ("com.mivorio.dev453956.app849486.AudioCache.broadcast.LOADED".equals(intentAction))
		        {
		        	String filename = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.FILENAME");
		        	if (filename != null)
		        	{
		        		// LOADED matters only for the two cache files this activity selects; once
		        		// either is loaded the menu visibility can be worked out again.
		        		if (filename.equals("audio_cache.dat") ||
		        			filename.equals("Podcast35608_cache.dat"))
		        			updateMenuItems();
		        	}
		        }
		        else if ("com.mivorio.dev453956.app849486.AudioCache.broadcast.DOWNLOADING".equals(intentAction))
		        {		        	
		        	String fileName = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.FROM_URI");
		        	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
		        		updateMenuItems();
		        }
		        else if ("com.mivorio.dev453956.app849486.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
		        		"com.mivorio.dev453956.app849486.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction))
		        {
		        	String fileName = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.FROM_URI");
		        	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
		        	{
		        		// The order here hides the bar, refreshes the menu, shows DOWNLOADED, and
		        		// then writes the status into the cache.
		        		hideDownloadProgress();
		        		updateMenuItems();
		        		setStatus(CacheItem.CacheStatus.DOWNLOADED);
		        		
		        		if (fileName != null && audioCacheService != null && playlist != null)
		        		{
		        			// With the audio service bound, the live position is stored with the
		        			// DOWNLOADED status; unbound gives -1 and only the status is stored.
		        			int seekPosition = audioService != null ? audioService.getCurrentPosition() : -1;
		        			if (seekPosition != -1)
		        				audioCacheService.setItemProgress(fileName, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
		        			else
		        				audioCacheService.setItemStatus(fileName, CacheItem.CacheStatus.DOWNLOADED);
		        		}
		        	}
		        }		        
		        else if ("com.mivorio.dev453956.app849486.AudioCache.broadcast.DELETED".equals(intentAction))
		        {		        	
		        	String fileName = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.FROM_URI");
		        	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
		        	{
		        		setStatusText(context.getString(R.string.status_deleted));
		        		if (handler != null)
		        		{
		        			// "Deleted" stays on screen for 4.5 seconds and is then replaced by
		        			// the live state: playing or paused from the service, otherwise the
		        			// cache's status for the file that is shown at that moment.
		        			handler.postDelayed(new Runnable() 
		        			{		        				
								@Override
								public void run() 
								{									
									if (audioService != null) {
										if (audioService.isPlaying())
											setStatus(CacheItem.CacheStatus.PLAYING);
										else if (audioService.isPaused())
											setStatus(CacheItem.CacheStatus.PAUSED);
										else if (audioCacheService != null)
											setStatus(audioCacheService.getItemStatus(getCurrentFile()));
									} else if (audioCacheService != null)
										setStatus(audioCacheService.getItemStatus(getCurrentFile()));
									updateMenuItems();
								}
							}, 4500);
		        		}
		        		// The toast confirms the delete even when the delayed status restore
		        		// cannot run.
		        		Toast.makeText(Podcast35608_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
		        	}		        	
		        }
		        else if ("com.mivorio.dev453956.app849486.AudioCache.broadcast.CANCELLED".equals(intentAction))
		        {		        	
		        	String fileName = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.FROM_URI");
		        	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
		        	{
		        		setStatus(CacheItem.CacheStatus.CANCELLED);
		        		updateMenuItems();
		        	}
		        }
		        
		        else if ("com.mivorio.dev453956.app849486.AudioCache.broadcast.ERROR".equals(intentAction))
		        {		        	
		        	String fileName = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.FROM_URI");
		        	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
		        	{
		        		String errorMsg = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.ERROR_MESSAGE");
		        		if (errorMsg != null && errorMsg.length() > 0)
		        		{
		        			errorMsg = context.getString(R.string.error_message, errorMsg);
		        			setStatusText(errorMsg);
		        		}
		        		else
		        			setStatus(CacheItem.CacheStatus.ERROR);
		        		
		        		updateMenuItems();
		        	}		        	
		        }
		        else if ("com.mivorio.dev453956.app849486.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction))
		        {			        	
		        	String fileName = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.FILE");
		        	if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
		        	{
		        		String newStatusName = intent.getStringExtra("com.mivorio.dev453956.app849486.extra.STATUS");
		        		if (newStatusName != null)
		        		{
		        			// valueOf throws for a status name that is not a CacheStatus constant.
		        			CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(newStatusName);
		        			setStatus(newStatus);
		        			updateMenuItems();
		        		}
		        	}
		        }		        
		    }
	}		
	
	/**
	 * Ties the screen to the playback service once binding finishes and decides which playlist the
	 * service and the screen share.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() 
	{		
		@Override
	    public void onServiceConnected(ComponentName cn, IBinder service) 
	    {
			// Save current service, start update to SeekBar
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			// If the binder's reference gives no service, serviceBound stays false and nothing
			// else runs.
			if (audioService == null)
				return;
			serviceBound = true;
			updateSeekBar();
			
			if (playlist != null)
			{
				// If player is visible, start player with the current playlist and get currently playing item
				Playlist serviceList = audioService.getPlaylist();
				// There are three cases. An empty service gets this playlist. A matching service
				// list replaces ours, so shared state such as the current index is read from one
				// object. A different list is replaced only when it is not preparing, playing or
				// paused, so active playback of another list keeps going.
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.matches(serviceList))	
				{
					playlist = serviceList;	
				}
				else
				{
					if (!(
						serviceList.playerState == AudioService.PlayerState.Preparing ||
						serviceList.playerState == AudioService.PlayerState.Playing ||
						serviceList.playerState == AudioService.PlayerState.Paused
						))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Rebuilds the options menu so onPrepareOptionsMenu can use the newly bound
				// service for go to current track.
				supportInvalidateOptionsMenu();
				
				// If we are at the currently playing pause position, check if this is the current item and
				// allow start blinking				
				if (audioService != null)
				{
					// Blinking starts again after a rebind only if the service is paused on the
					// shown track and its item matches the playlist's current item.
					if (playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlayerState.Paused)
					{
						AudioItem currentAudioItem = playlist.getCurrentItem();
						if (currentAudioItem != null && currentAudioItem.isSameItem(audioService.getCurrentItem()))
							startBlinking();
					}
				}				
			}
			else
			{		
				// If current activity is not a player, and the player is running a Podcast list, reconnect
				Playlist serviceList = audioService.getPlaylist();
				// With no playlist yet, the screen adopts the service's list when the service runs
				// player type 2 and the list names this class exactly or through its alias, then
				// shows its current track.
				if (serviceList != null && serviceList.size() > 0)
				{
					if (audioService.playerType == 2)
					{
						String className = Podcast35608_Episode.this.getClass().getName();
						if (className.equals(serviceList.episodeClassName) ||	className.contains(serviceList.alias))
						{
							playlist = serviceList;					
							showTrack(playlist.getCurrentIndex());
						}
					}
				}					
			}
	    }

		@Override
	    public void onServiceDisconnected(ComponentName name) 
	    {
			// Only the system calls this, when the service dies; onStop clears the same fields
			// itself when it unbinds.
			serviceBound = false;
			audioService = null;
	    }
	};
	
	/**
	 * Connects the cache service, which answers status, saved-position and download questions for
	 * the shown file.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() 
	{		
		@Override
	    public void onServiceConnected(ComponentName cn, IBinder service) 
	    {
			audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheServiceBound = true;			
			if (audioCacheService != null)
			{
				// Selects the shared cache file and merges the podcast-specific file into it;
				// onStart repeats this when the service is already bound.
				audioCacheService.setCacheFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast35608_cache.dat");
			
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// Update cache status
						updateCacheStatus(item.uri);				
						// If audioService is not running this file, update status here
						boolean isPlayingCurrentFile = audioService != null && playlist.matches(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex;						
												
						if (!isPlayingCurrentFile)
							// Restore progress of visible item (if any)
							restoreProgress(item.uri);
					}
					// Runs even when the shown index has no item, so stale download entries are
					// hidden.
					updateMenuItems();
				}
			} 
	    }

		@Override
	    public void onServiceDisconnected(ComponentName name) 
	    {
			cacheServiceBound = false;
			audioCacheService = null;
	    }
	};
	
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast35608_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	/**
	 * startService keeps the service running after this activity unbinds in onStop; binding
	 * happens only when no connection exists, otherwise the bar is refreshed at once.
	 */
	private void startPlayback(final Intent intent)
	{						
		startService(intent);
		if (!serviceBound)
		{
			serviceBindPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();		
	}

	/**
	 * Returns the cache status of the file, or fallback when the cache is unbound or reports NONE.
	 * For example, a DOWNLOADED file with fallback PLAYING returns DOWNLOADED, and an unknown file
	 * returns PLAYING.
	 */
	private CacheItem.CacheStatus getCacheStatusOr(String fileName, CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getItemStatus(fileName) : CacheItem.CacheStatus.NONE;
		if (status != CacheItem.CacheStatus.NONE)
			return status;
		return fallback;
	}
	
	/**
	 * True only for a non-null, non-empty name equal to the shown item's URI.
	 */
	private boolean isCurrentFile(String filename)
	{
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
	}
	
	/**
	 * True when the service's playlist matches ours, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Like isPlaylistActive, and also requires the service's current track to be the shown one.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * False when the cache is unbound; decides if cancel download is offered.
	 */
	private boolean isQueuedOrDownloading(String fileName)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getItemStatus(fileName);
		return (status == CacheItem.CacheStatus.QUEUED || 
				status == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	/**
	 * A download can start only when the cache is bound and the file is not queued, downloading,
	 * downloaded or playing; other statuses such as NONE, CANCELLED or ERROR allow it.
	 */
	private boolean canStartDownload(String fileName)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getItemStatus(fileName);
		return (status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING &&	
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING);
	}
	
	private void hideDownloadProgress()
	{
		// The view is looked up on first use, because the progress bar may not have been found
		// before.
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or no item at
	 * trackIndex; receivers compare broadcast names with this value.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";		
	}
	
	/**
	 * Only a saved position above zero is applied; a zero or missing position leaves the bar and
	 * time as they are.
	 */
	private void restoreProgress(String fileName)
	{
		if (audioCacheService != null)
		{
			int position = audioCacheService.getSavedPosition(fileName);
			if (position > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.formatShortTime(position));
				}
			}
		}
	}

	/**
	 * Flipped on every blink tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Each run of the timer toggles the current-time text; startBlinking and stopBlinking post and
	 * remove its runnable on the runner's handler.
	 */
	private RepeatingRunner blinkTimer = new RepeatingRunner(new Runnable() 
	{
		@Override
		public void run() 
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			// The running flag makes repeated Paused broadcasts post the runnable only once.
			if (!blinkTimer.running)
			{
				blinkTimer.handler.postDelayed(blinkTimer.repeatRunnable, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}
	
	private void stopBlinking()
	{
		// Does nothing until the current-time view has been looked up; otherwise it cancels
		// pending ticks and leaves the text visible.
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.handler.removeCallbacks(blinkTimer.repeatRunnable);
			blinkTimer.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Skips ids that are already in the menu, so an entry added from two branches appears only
	 * once.
	 */
	private static void addMenuItem(ContextMenu menu, final int id, final int nameId)
	{		
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, nameId);		
	}
	
	private void pausePlayback()
	{
		// Pauses only when the service plays this playlist on the shown track; otherwise the call
		// returns without sending anything.
		if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist()) ||
			audioService.currentTrackIndex != trackIndex)
			return;
		// PAUSED is written to the cache before the PAUSE intent is sent, so the cache entry shows
		// the pause even before the service replies.
		if (audioCacheService != null)
			audioCacheService.setItemStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
		startService(new Intent("com.mivorio.dev453956.app849486.audio.action.PAUSE", null, 
				   getApplicationContext(), AudioService.class));
	}
	
	/**
	 * Chooses how to play the shown track. Local and raw files play directly; content URIs and
	 * non-web items do nothing; cached web files play from the cache; STREAM mode streams;
	 * otherwise the file is downloaded and a pending intent plays it when done.
	 */
	private void playWith(PlayMode playMode)
	{
		// setCurrentIndex returning false means the playlist rejected trackIndex, so nothing is started.
		if (playlist == null || !playlist.setCurrentIndex(trackIndex))
			return;
		
		if (audioService != null)
		{
			// The service gets this playlist before the PLAY intent is sent, so the TRACK_INDEX
			// extra points into the right list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayOnPrepared(true);
		}
	
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;		
		
		if (item.isLocalFile() || item.isRawResource())
		{
			// Local files are played directly
			Intent intent = new Intent("com.mivorio.dev453956.app849486.audio.action.PLAY", null, 
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app849486.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev453956.app849486.extra.PLAYER_TYPE", 2);
			// The start position comes from the seek bar and is also saved in the cache, so a user
			// who dragged before pressing play starts there.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev453956.app849486.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null)
				audioCacheService.setProgress(item.uri, seekPosition);
			setStatus(CacheItem.CacheStatus.PLAYING);
			startPlayback(intent);
			return;
		}
		
		if (item.isContentUri() || !item.isWebResource())
			return;
		
		if (audioCacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (audioCacheService.isFileCached(item.uri))
		{
			// Already downloaded, play the cached file
			Intent intent = new Intent("com.mivorio.dev453956.app849486.audio.action.PLAY", null, 
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app849486.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev453956.app849486.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev453956.app849486.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(item.uri, seekPosition);
			// A cached file shows STREAMING only if the service is already streaming this same
			// file, otherwise PLAYING.
			setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
					CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
			startPlayback(intent);
			return;
		}
		
		if (playMode == PlayMode.STREAM)
		{
			Intent intent = new Intent("com.mivorio.dev453956.app849486.audio.action.PLAY", null, 
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app849486.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev453956.app849486.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev453956.app849486.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(item.uri, seekPosition);
			// The reverse test: streaming shows PLAYING only if the service already plays this
			// file from the cache.
			setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ?
					CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
			startPlayback(intent);
			return;
		}
		
		// Otherwise download the file and play it when done
		if (canStartDownload(item.uri))
		{
			String filename = item.uri;
			if (filename != null && filename.length() > 0)
			{
				if (StorageUtils.isExternalStorageAvailable())
				{
					audioCacheService.setProgress(item.uri, getSeekPosition());
					// A fresh request code gives each autoplay PendingIntent its own identity, so
					// the system does not merge it with an earlier one for another track.
					if (!audioCacheService.startDownload(filename, false, true, Podcast35608.createPlayPendingIntent(this, playlist, trackIndex, item.title, UniqueIdGenerator.nextId())))
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					return;
				}
				// Reached only when external storage is unavailable; a failed start has already
				// returned after its own toast.
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Sets up the control bar, click and context-menu targets, the parent class index and the
	 * first shown track; binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set UI page and title
		setToolbarTitle(R.string.Podcast35608_activity_title);
		// View.NO_ID: the inflated root keeps the id given in its layout.
		ViewStub controlBar = (ViewStub)this.findViewById(R.id.music_controls);
		if (controlBar != null)
		{
			// Inflates the episode controls into the stub; if inflation gives no view, the stub is
			// hidden.
			controlBar.setLayoutResource(R.layout.episode_controls);
			controlBar.setInflatedId(View.NO_ID);
			View control = controlBar.inflate();
			if (control == null)
				controlBar.setVisibility(View.GONE);
		}		
		
		if (playButton == null)
			playButton = (ImageButton)this.findViewById(R.id.play);
    	if (playButton != null)
    	{
    		playButton.setOnClickListener(playClickListener);
    		// Long-press on play, pause or their container opens the context menu built in
    		// onCreateContextMenu.
    		registerForContextMenu(playButton);
    	}
		if (pauseButton == null)
			pauseButton = (ImageButton)this.findViewById(R.id.pause);		
		if (pauseButton != null)
		{
    		pauseButton.setOnClickListener(pauseClickListener);
    		registerForContextMenu(pauseButton);
		}		
		if (buttonsView == null)
			buttonsView = this.findViewById(R.id.buttons);		
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		
		// Find the index of the parent podcast activity in the class name list
		if (parentClassIndex == -1)
		{
			// Looks for the full parent class name in the class list; j becomes parentClassIndex,
			// and the outer loop stops at the first array that matches.
			int[] arrayResIds = { R.array.activity_000_classes };
    		for (int i = 0; i < arrayResIds.length; i++)
    		{		    		
    			final String[] classNames = getResources().getStringArray(arrayResIds[i]);
    			final String applicationPackage = getPackageName() + ".";
    			boolean found = false;
    			int j = 0;
    			while (!found && j < classNames.length)
    			{
    				final String className = applicationPackage + classNames[j];
    				if ("com.mivorio.dev453956.app849486.Podcast35608".equals(className))
    				{
    					parentClassIndex = j;
    					found = true;
    				}
    				j++;
    			}
    			if (found)				
   					break;
    		}		    		
		}
		// A restored index is shown here only if a playlist is already set; otherwise onStart
		// shows it once the playlist is loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		 }
		 // With no restored index, the track comes from the launching intent's TRACK_INDEX extra.
		 if (playlist != null && trackIndex == -1)
		 {
			 Intent intent = getIntent();
			 if (intent != null)
			 {
				 int index = intent.getIntExtra("TRACK_INDEX", -1);
				 playlist = Podcast35608_PlaylistManager.getCurrentPlaylist();				 
				 showTrack(index);
			 }
		 }  
		 
		 // Load content ad on the page
		 AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);		 
		 // Volume keys control the music stream while this screen is in front.
		 setVolumeControlStream(AudioManager.STREAM_MUSIC);
		 // -1 makes applyThemeColor derive the text colour from the toolbar theme.
		 applyThemeColor(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	/**
	 * Builds the entries again from the current state each time it opens; ids 11 to 19 are handled
	 * in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// Web items that are not cached get download, cancel and stream choices; everything
			// else gets play, pause and stop.
			boolean isUncachedWebItem = (item != null && item.isWebResource() && !audioCacheService.isFileCached(getCurrentFile()));
			if (isUncachedWebItem)
			{
				if (allowDownloadActions && canStartDownload(getCurrentFile()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);					
			
				CacheItem.CacheStatus status = getCacheStatusOr(getCurrentFile(), CacheItem.CacheStatus.NONE);
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream =  audioCacheService != null &&
					status != CacheItem.CacheStatus.STREAMING &&	
					status != CacheItem.CacheStatus.DOWNLOADING &&	
					status != CacheItem.CacheStatus.DOWNLOADED &&
					status != CacheItem.CacheStatus.PLAYING &&
					status != CacheItem.CacheStatus.PAUSED;					
				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))		
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);				
			}				
			else
			{
				if (audioService == null)
				{
					if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))		
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears once progress is above zero; delete appears whenever the file is
			// cached.
			if (seekBar != null && seekBar.getProgress() > 0)		
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			if (audioCacheService.isFileCached(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}		
	}	
	
	/**
	 * Cases that return true skip the trailing analytics call; only stream, play and
	 * download-and-play with an item break out to it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		Intent intent;
		switch (item.getItemId()) 
		{
			// The download runs through the bound cache service, or through a DOWNLOAD intent with
			// autoplay extras when it is not bound.
			case 11: // Download and play
				if (playlist != null)
				{
					AudioItem itemToDownload = playlist.getItem(trackIndex);
					if (itemToDownload != null)
					{
						// A fresh request code keeps this autoplay PendingIntent separate from
						// earlier ones.
						int requestCode = UniqueIdGenerator.nextId();
						PendingIntent pendingIntent = Podcast35608.createPlayPendingIntent(this, playlist, trackIndex, itemToDownload.title, requestCode);
						if (audioCacheService != null)
							audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
						else
						{
							intent = new Intent("com.mivorio.dev453956.app849486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev453956.app849486.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev453956.app849486.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev453956.app849486.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
				
			// Downloads without autoplay, through the bound service or else through a DOWNLOAD
			// intent.
			case 12: // Download
				if (audioCacheService != null)
					audioCacheService.downloadFile(getCurrentFile(), false);
				else
				{
					intent = new Intent("com.mivorio.dev453956.app849486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app849486.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev453956.app849486.extra.AUTOPLAY", false);
					startService(intent);				
				}
				return true;
				
			// Cancel needs the bound cache service; when it is unbound nothing is sent.
			case 13: // Cancel download
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;
				
			case 14: // Stream
				playWith(PlayMode.STREAM);
				break;
					
			case 15: // Play
				playWith(defaultPlayMode);
				break;				
				
			case 16: // Pause
				if (isPlayingCurrentTrack())
					pausePlayback();				
				return true;				
				
			case 17: // Stop
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev453956.app849486.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
				
			case 18: // Rewind
				if (isPlaylistActive())
				{
					// Rewind moves the service to 0, clears the saved position of the playlist's
					// current item, and resets the bar only if the shown track is the playing one.
					audioService.setProgress(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack())	
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
				
			// Deletes the cached copy; the DELETED broadcast then updates the status and shows the
			// toast.
			case 19: // Delete
				if (audioCacheService != null)
					audioCacheService.deleteCacheFile(getCurrentFile());
				else
				{
					intent = new Intent("com.mivorio.dev453956.app849486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app849486.extra.FROM_URI", getCurrentFile());									
					startService(intent);				
				}
				return true;				
				
			default:				
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Reuses this activity for a new request: it takes the manager's current playlist if there is
	 * one and shows the track named by the new intent.
	 */
	@Override
    protected void onNewIntent (Intent intent) 
	{
    	if (intent != null)
    	{
    		setIntent(intent);
    				
    		// If the player is still running the current playlist, we can just update the visible track
    		Playlist refreshedList = Podcast35608_PlaylistManager.getCurrentPlaylist();
    		if (refreshedList != null)
    			playlist = refreshedList;    		
    		int newIntentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);			 
    		if (newIntentTrackIndex != -1)
    			showTrack(newIntentTrackIndex);
		 }
    }
	
	/**
	 * Saves only the shown index; the playlist is reloaded from the playlist manager in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);			
		savedInstanceState.putInt("Track", trackIndex);
	}	
	
	/**
	 * Keeps references to the entries whose visibility later changes and pins share to the toolbar
	 * when it is enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);	
		downloadItem = menu.findItem(R.id.download);	
		cancelDownloadItem = menu.findItem(R.id.cancel_download);	
		deleteItem = menu.findItem(R.id.delete);	
		if (showShareAction)
		{	
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{		
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else		
			menu.removeItem(R.id.share);
    	return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		if (id == R.id.preferences)
		{
	        Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
	        startActivity(preferencesIntent);
	        return true;
		}	
		else if (id == R.id.goto_current_track)
		{
			// Jumps to the playlist's current track, or shows a toast when there is no playlist or
			// no current track.
			int textId;
  		  	if (playlist != null)
  		  	{
  		  		int currentTrack = playlist.getCurrentIndex();
  		  		if (currentTrack != -1)
  		  		{
  		  			showTrack(currentTrack);
  		  			return true;
  		  		}
  		  		else
  		  			textId = R.string.no_current_track;
  		  	}
  		  	else
  		  		textId = R.string.error_no_playlist;
  		  	Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
  		  	return true;
		}
		else if (id == R.id.download)
		{
			// Downloads without autoplay, the same way as context menu entry 12.
			Intent intent;
			if (audioCacheService != null)
				audioCacheService.downloadFile(getCurrentFile(), false);
			else
			{
				intent = new Intent("com.mivorio.dev453956.app849486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev453956.app849486.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev453956.app849486.extra.AUTOPLAY", false);
				startService(intent);				
			}
			return true;
		}
		else if (id == R.id.cancel_download)
		{
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFile());
			return true;
		}
		else if (id == R.id.delete)
		{
			Intent intent;
			if (audioCacheService != null)
				audioCacheService.deleteCacheFile(getCurrentFile());
			else
			{
				intent = new Intent("com.mivorio.dev453956.app849486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev453956.app849486.extra.FROM_URI", getCurrentFile());									
				startService(intent);				
			}			
			return true;
		}
		else if (id == R.id.stop)
		{
			Intent intent;
			// Stop is sent only when the service plays this playlist, so another podcast's
			// playback is not stopped from here.
			if (isPlaylistActive())											
			{			
				intent = new Intent("com.mivorio.dev453956.app849486.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;			
		}
		else if (id == R.id.rewind)
		{
			// Same steps as context menu entry 18.
			if (isPlaylistActive())
			{
				audioService.setProgress(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack())	
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");					
				}
			}
			return true;						
		}
		else if (id == R.id.share)
		{
			// Builds share text as title, an optional bracket of artist, album and formatted date,
			// then the URI. For example, title T with artist A and album B gives "T (A, B) "
			// followed by the URI.
			String text = "";
	    	String subject = getTitle().toString();
	    	
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null)
				{
					String title = currentItem.title;
					String artist = currentItem.artist;
					String album = currentItem.album;
					String date = currentItem.date;
					
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					
	        		if (hasArtist || hasAlbum || hasDate)
	        		{
	        			title += " (";
	        			if (hasArtist)
	        			{
	        				title += artist;
	        				if (hasAlbum)
	        					title += ", " + album;
	        				if (hasDate)
	        				{		        					
	        					// A date that does not parse as RFC 822 is left out of the
	        					// bracket.
	        					Date pubDate = DateParser.parseRfc822Date(date);
	        					if (pubDate != null)		        						
	        						title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), 
	        									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        				}
	        			}
	        			else if (hasAlbum)
	        			{
	        				title += album;
	        				if (hasDate)
	        				{
	        					Date pubDate = DateParser.parseRfc822Date(date);
	        					if (pubDate != null)		        						
	        						title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), 
	        									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        				}
	        			}
	        			else if (hasDate) { 
    					Date pubDate = DateParser.parseRfc822Date(date);
    					if (pubDate != null)		        						
    						title += DateUtils.formatDateTime(this, pubDate.getTime(), 
        									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        			}
	        			title += ")";
	        		}
	        		
	        		title += " ";
					title += currentItem.uri;
					text = title;
				}
				// When a playlist exists, the subject becomes the composed text instead of the
				// window title.
				subject = text;
			}
			
			// Create the text message with a string
	        Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
	        // The composed subject is placed in the listening_to format and sent as plain text to
	        // any app that can receive it.
	        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
	        startActivity(sendIntent);
			return true;			
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Go to current track shows only when the service plays this playlist on another track.
		// For example, current 2 and shown 4 shows it; current 4 and shown 4 hides it.
		if (goToCurrentTrackItem != null) 
		{
			if (playlist == null || audioService == null)
				goToCurrentTrackItem.setVisible(false);
			else
			{
				boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();				
				goToCurrentTrackItem.setVisible(isServicePlaylist && currentTrack != -1 && currentTrack != trackIndex);
			}			
		}
		// Without the download permission flag, the cache service or a playlist, all three
		// download entries are hidden.
		if (!allowDownloadActions || audioCacheService == null || playlist == null)
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		else
		{						
			String fileName = getCurrentFile();
			boolean isUncachedWebItem = false;
			AudioItem item = playlist.getItem(trackIndex);
			// This flag is true only for web items not yet cached, so cached or local items never
			// show download or cancel entries; delete shows for cached web items.
			if (item != null && item.isWebResource() && !audioCacheService.isFileCached(fileName))
				isUncachedWebItem = true;														
			
			// Download shows only for uncached web items that can start a download; cancel shows
			// when such an item is queued or downloading.
			if (downloadItem != null)
				downloadItem.setVisible(isUncachedWebItem ? canStartDownload(fileName) : false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isUncachedWebItem ? isQueuedOrDownloading(fileName) : false);
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isWebResource() && audioCacheService.isFileCached(getCurrentFile()));
		}			
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Paints the control bar and header with the toolbar swatch; a swatch of -1 leaves their
	 * backgrounds unchanged but still applies the text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(textColor);
	}
	
	/**
	 * Applies one colour to the play and pause icons and the time, status, track and date texts.
	 */
	private void applyThemeColor(int textColor)
	{
		// -1 means: derive the color from the toolbar theme
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			// Without a resolvable toolbar theme, themeColor keeps its previous value.
			if (toolbarTheme != 0)
			{
				int themeFromToolbar = ThemeUtils.getThemeColor(this, toolbarTheme);
				themeColor = ThemeUtils.getContrastColor(themeFromToolbar);
			}
		}
		else
			themeColor = textColor;

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)		
			textView.setTextColor(themeColor);
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)		
			textView.setTextColor(themeColor);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)		
			textView.setTextColor(themeColor);
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)		
			textView.setTextColor(themeColor);
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)		
			textView.setTextColor(themeColor);
	}

	/**
	 * Default colour used until applyThemeColor sets one.
	 */
	private int themeColor = -536870913;
	
	@Override	
	protected boolean getHandleCustomWindowColor() { return false; }
	
	/**
	 * Shows the track, reads the play mode, binds both services, registers the receivers and
	 * refreshes the seek bar, in that order, each time the screen becomes visible.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		if (playlist == null)
			playlist = Podcast35608_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			// A kept or restored index wins over the launching intent's TRACK_INDEX.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			} 
			else 
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						showTrack(index);
				}
			}
		}		
		// Always read last used play mode. Use a changeable variable here making sure the PlayClickListeners
		// are immutable
		defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// If the service is not bound yet, bind to it
		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			// The playback service is only bound here, not started, so nothing plays until a PLAY
			// intent arrives through startPlayback.
			bindService(new Intent("com.mivorio.dev453956.app849486.audio.action.START", null, 
				   getApplicationContext(), AudioService.class).
				   putExtra("com.mivorio.dev453956.app849486.extra.PLAYER_TYPE", 2), 
				   audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev453956.app849486.AudioCache.action.START", null, 
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);

		}
		else if (cacheServiceBound && audioCacheService != null)
		{
			// When the binding already exists, the cache file is selected again because another
			// screen may have switched it.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast35608_cache.dat");
		}
		
		// Set up receiver
		if (audioServiceReceiver == null)
		{
		    // A null field means the receiver is not registered; onStop sets it back to null so
		    // the next onStart registers a new one.
		    IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev453956.app849486.broadcast.STATE_CHANGED");					
		    audioIntentFilter.addAction("com.mivorio.dev453956.app849486.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    audioIntentFilter.addAction("com.mivorio.dev453956.app849486.broadcast.POSITION_CHANGED");
		    audioIntentFilter.addAction("com.mivorio.dev453956.app849486.broadcast.TRACK_CHANGED");
		    audioIntentFilter.addAction("com.mivorio.dev453956.app849486.broadcast.ERROR");
		    audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null)
		    	localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
		}
		
		if (fileDownloaderReceiver == null)
		{
		    IntentFilter downloadIntentFilter = new IntentFilter("com.mivorio.dev453956.app849486.FileDownloader.broadcast.DOWNLOADED");		    
		    downloadIntentFilter.addAction("com.mivorio.dev453956.app849486.FileDownloader.broadcast.PROGRESS");
		    downloadIntentFilter.addAction("com.mivorio.dev453956.app849486.FileDownloader.broadcast.CANCELLED");
		    downloadIntentFilter.addAction("com.mivorio.dev453956.app849486.FileDownloader.broadcast.ERROR");
		    downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    fileDownloaderReceiver = new FileDownloaderReceiver();	
		    if (fileDownloaderReceiver != null)
		    	localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadIntentFilter);
		}
		
		if (audioCacheServiceReceiver == null)
		{
		    IntentFilter downloadIntentFilter = new IntentFilter("com.mivorio.dev453956.app849486.AudioCache.broadcast.DOWNLOADED");		    
		    downloadIntentFilter.addAction("com.mivorio.dev453956.app849486.AudioCache.broadcast.STATUS_CHANGE");
		    downloadIntentFilter.addAction("com.mivorio.dev453956.app849486.AudioCache.broadcast.ALREADY_IN_CACHE");
		    downloadIntentFilter.addAction("com.mivorio.dev453956.app849486.AudioCache.broadcast.DELETED");
		    downloadIntentFilter.addAction("com.mivorio.dev453956.app849486.AudioCache.broadcast.CANCELLED");
		    downloadIntentFilter.addAction("com.mivorio.dev453956.app849486.AudioCache.broadcast.ERROR");
		    downloadIntentFilter.addAction("com.mivorio.dev453956.app849486.AudioCache.broadcast.LOADED");
		    downloadIntentFilter.addAction("com.mivorio.dev453956.app849486.AudioCache.broadcast.DOWNLOADING");
		    downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioCacheServiceReceiver = new AudioCacheServiceReceiver();	
		    if (audioCacheServiceReceiver != null)
		    	localBroadcastManager.registerReceiver(audioCacheServiceReceiver, downloadIntentFilter);
		}
		   
		// Picks up the live position if the service is already bound.
		updateSeekBar();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();		
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		// The cache is saved first, while audioCacheService still points at the bound service.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// A pending bind is also unbound, because bindService has already registered the
		// connection.
		if (serviceBound || serviceBindPending)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
			audioService = null;
		}
		
		if (cacheServiceBound || cacheBindRequested)
		{
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
			
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
			
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
			
		// The cached views are dropped so they are looked up again; progressUpdater stops once
		// seekBar is null.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() 
	{
		// Cancels blink ticks before the views go away.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		// Finishes this activity before the default back handling runs.
		finish();
	    super.onBackPressed();
	}
	
	@Override
	protected boolean isDetailActivity() { return true; }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	/**
	 * Checked through the shared static helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() { return parentReachability.isReachable(this, "material"); }

	/**
	 * Renders the item at index; an index with no item is ignored and trackIndex stays as it was.
	 */
	private void showTrack(int index)
	{
		if (playlist == null)
			return;
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		
		trackIndex = index;
		
		String item_name = item.title;
	    String item_desc = item.description;
	    String item_date = "";
	    if (item.date != null && item.date.length() > 0) {
	    	// A parsable date is shown relative to now in minute steps; an unparsable one is shown
	    	// as raw text.
	    	Date date = DateParser.parseRfc822Date(item.date);
	    	Date today = new Date();
	    	if (date != null)
	    		item_date = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), 
	    			DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	    	else
	    		item_date = item.date;
	    }
		  		  
		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(item_name);
		
		textView = (TextView)this.findViewById(R.id.track_text);		
		if (trackIndex != -1 && playlist != null)
		{
			// The header is 1-based: index 0 in a list of 10 shows as 1 of 10.
			String header = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
	    	if (textView != null)
	    	{
	    		textView.setText(header);			
	    		textView.setVisibility(View.VISIBLE);
	    	}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		
		// Compose date header
		textView = (TextView)this.findViewById(R.id.date_text);
		if (item_date != null && item_date.length() > 0)
		{					
	    	if (textView != null)
	    	{
	    		textView.setText(item_date);
	    		textView.setVisibility(View.VISIBLE);
	    	}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}		
		
		// Compose Description
		textView = (TextView)this.findViewById(R.id.description_text);
		if (textView != null)
		{
			CharSequence text;
			// A missing description shows the no_description text.
			if (item_desc != null)
				text = item_desc;
			else
				text = getString(R.string.no_description);
			textView.setText(text);
		}		
		
		TextView artistLabel = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		
		CharSequence artist = "";
		if (artist.length() > 0)
		{
			if (artistLabel != null)
				artistLabel.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistLabel != null)
				artistLabel.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		
		// The status comes from the cache first; the download bar stays visible only while the
		// file is DOWNLOADING.
		updateCacheStatus(item.uri);
		// While downloading, keep the download progress visible
		CacheItem.CacheStatus status = getCacheStatusOr(getCurrentFile(), CacheItem.CacheStatus.NONE);		
		boolean isDownloading = (status == CacheItem.CacheStatus.DOWNLOADING);
		if (!isDownloading)		
			// Otherwise hide progress
			hideDownloadProgress();		

		// Restore progress of visible item, if any
		restoreProgress(item.uri);
		
		// The bar's max is the duration times 1000; for example, a duration of 90 gives max 90000.
		// A duration of zero or less leaves the max and total time unchanged.
		if (item.duration > 0)
		{
			setTotalTime(TimeFormat.formatDuration(item.duration));		
			// Update progress
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		updateGoToCurrentVisibility();
		updateMenuItems();
		
		// Brings the buttons, blinking and status in line with the service state, using the same
		// rules as AudioServiceReceiver.
		if (audioService != null)
		{
			updateControls(audioService.isPlaying());
			
			// Set state and start progress bar updater if we are playing
			AudioService.PlayerState state = audioService.getState();
			if (state == AudioService.PlayerState.Playing)
			{
				updateSeekBar();
				stopBlinking();
				status = getCacheStatusOr(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
				setStatus(status);
			}
			// When paused, start blinking
			else if (state == AudioService.PlayerState.Paused)                       	
			{                    		
				startBlinking();
				setStatus(CacheItem.CacheStatus.PAUSED);
			}
			// Reset progress if we are stopped
			else  if (state == AudioService.PlayerState.Stopped)
			{
    			resetProgress();
    			stopBlinking();
				status = getCacheStatusOr(getCurrentFile(), CacheItem.CacheStatus.STOPPED);    						
				setStatus(status);
			}
			else if (state == AudioService.PlayerState.Preparing)
			{
    			stopBlinking();
    			// If we need to buffer, warn
    			if (playlist != null)
    			{
					AudioItem shownItem = playlist.getItem(trackIndex);
					if (shownItem != null && shownItem.isWebResource() &&
							((audioCacheService == null) || (!audioCacheService.isFileCached(shownItem.uri))))
						setStatusText(getString(R.string.buffering));    	
    			}
			}
		}
		
		getActivityTitleForAnalytics();
		String parentActivityName = "Podcast (" + AdConfigLoader.getFilenameAndActivityName(this, parentClassIndex) + ")";
	}
	
	/**
	 * Looks the seek bar up again after onStop cleared it.
	 */
	private SeekBar getSeekBar()
	{	
		if (seekBar == null)
			seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Sets download, cancel and delete visibility and rebuilds the menu only when one of them
	 * changed, so frequent download broadcasts do not redraw the toolbar each time.
	 */
	private void updateMenuItems()
	{
		if (audioCacheService == null || playlist == null)
		{
			boolean needInvalidate = false;
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				needInvalidate = true;
			}				
			if (needInvalidate)
				supportInvalidateOptionsMenu();
		}					
		else
		{
			boolean needInvalidate = false;
			String fileName = getCurrentFile();
			boolean isUncachedWebItem = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isWebResource() && !audioCacheService.isFileCached(fileName))
				isUncachedWebItem = true;

			if (downloadItem != null)
			{
				boolean downloadVisible = downloadItem.isVisible();
				boolean newVisible = isUncachedWebItem ? canStartDownload(fileName) : false;
				if (downloadVisible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean cancelVisible = cancelDownloadItem.isVisible();
				boolean newVisible = isUncachedWebItem ? 
					audioCacheService.getItemStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING : false;					
				if (cancelVisible != newVisible)									
				{
					cancelDownloadItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
			if (deleteItem != null)
			{
				boolean deleteVisible = deleteItem.isVisible();
				boolean newVisible = isUncachedWebItem ? audioCacheService.isFileCached(getCurrentFile()) : false;
				if (deleteVisible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}				
			if (needInvalidate)
				supportInvalidateOptionsMenu();
		}		
	}
	
	/**
	 * Puts the bar at zero and the current time at 0:00.
	 */
	private void resetProgress()
	{
		// Reset progress
		if (getSeekBar() == null)
			seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar != null)									
			seekBar.setProgress(0);
    	setCurrentTime("0:00");
	}
	
	/**
	 * Updates the bar from the service once a second while it plays the shown track; it stops
	 * posting itself when playback pauses, the service unbinds or seekBar is cleared.
	 */
	private Runnable progressUpdater = new Runnable() 
	{
	    @Override
	    public void run()
	    {
	    	if (seekBar == null || audioService == null)
	    		return;
	    			    	
	    	if (audioService.isPlaying() || audioService.isPaused())
	    	{
	    		// If this activity has not started the playing activity, do not update the progress bar
				boolean isServiceOnShownTrack = false;
				if (playlist != null && playlist.matches(audioService.getPlaylist()))
				{
					int serviceTrackIndex = audioService.currentTrackIndex;
					// Display progress when playing or paused
					isServiceOnShownTrack = serviceTrackIndex == trackIndex;
				}
				
				if (isServiceOnShownTrack)
				{
					int currentProgress = audioService.getCurrentPosition();				
					// A position of zero or less shows as 0:00.
					if (currentProgress > 0)
					{									
						seekBar.setProgress(currentProgress);
						setCurrentTime(TimeFormat.formatShortTime(currentProgress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Update again after 1 second while playing
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
	    }
	};    
	
	/**
	 * Looks the seek bar up again, then shows either the saved position from the cache or the live
	 * position and duration from the service, attaches the drag listener and updates the buttons.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isServiceOnShownTrack = false;
			if (playlist != null && playlist.matches(audioService.getPlaylist()))			
			{
				int serviceTrackIndex = audioService.currentTrackIndex;
				// Display progress when playing or paused
				isServiceOnShownTrack = serviceTrackIndex == trackIndex;
			}
			
			// An unprepared service, or one on another track, means the bar shows the cached
			// position of the shown item instead.
			if (!audioService.isPrepared() || !isServiceOnShownTrack)
			{
				// Restore the cached progress of the visible item
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null)
				{
					int position = audioCacheService.getSavedPosition(item.uri);					
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatShortTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}
			else
			{
				// Get initial progress from audio service
				seekBar.setMax(audioService.getDuration());	
				int currentProgress = audioService.getCurrentPosition();				
				if (currentProgress > 0)
				{					
					seekBar.setProgress(currentProgress);
					setCurrentTime(TimeFormat.formatShortTime(currentProgress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int total = audioService.getDuration();
				// A duration of zero or less shows 0:00 as the total time.
				setTotalTime(total > 0 ? TimeFormat.formatShortTime(total) : "0:00");
				
				if (audioService.isPlaying())
	    			seekBar.postDelayed(progressUpdater, 1000); // Start the progress updater again
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) 
				{
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) 
				{
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromTouch) 
				{
					// Only user drags count: the service seeks only if it is on the shown track,
					// while the cache always stores the dragged position so the next play starts
					// there.
					if (fromTouch)
					{
						if (audioService != null)
						{
							if (playlist != null && playlist.matches(audioService.getPlaylist()) && 
								audioService.currentTrackIndex == trackIndex)
								audioService.setProgress(progress);
							setCurrentTime(TimeFormat.formatShortTime(progress));
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}					
				}
			});
			
			// The pause button shows only while the service plays the shown track.
			updateControls(audioService.isPlaying() && isServiceOnShownTrack);
		}		
	}
	
	private void setTotalTime(String text)
	{
		if (totalTimeText == null)	
			totalTimeText = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(text);		
	}
	
	private void setCurrentTime(String text)
	{
		if (currentTimeText == null)	
			currentTimeText = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);		
	}
	
	/**
	 * STOPPED and READY clear the status text; every other status shows its own text.
	 */
	private void setStatus(CacheItem.CacheStatus status)
	{
		if (statusText == null)			
			statusText = (TextView)this.findViewById(R.id.status_text);
		if (statusText != null)
		{
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getTextId(this));
		}
	}
	
	/**
	 * Shows free text such as download progress, buffering or an error message in place of a
	 * status name.
	 */
	private void setStatusText(String text)
	{
		if (statusText == null)			
			statusText = (TextView)this.findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}
	
	private void updateGoToCurrentVisibility()
	{
		// Go to current track shows when the service plays this playlist and its current index is
		// not the shown one; the menu is rebuilt only when visibility changes.
		if (goToCurrentTrackItem != null)
		{
			boolean visible = goToCurrentTrackItem.isVisible();
			boolean visibleNow = audioService != null &&
				trackIndex != -1 && isPlaylistActive() && 
				!(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (visible != visibleNow)
			{
				goToCurrentTrackItem.setVisible(visibleNow);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Shows pause while playing and play otherwise, and points the container's click at the
	 * matching action.
	 */
	private void updateControls(boolean playing)
	{
    	if (playButton == null)
    		playButton = (ImageButton)this.findViewById(R.id.play);
    	if (pauseButton == null)
    		pauseButton = (ImageButton)this.findViewById(R.id.pause);    	
    	if (buttonsView == null)
			buttonsView = this.findViewById(R.id.buttons);		    
    	
    	if (buttonsView != null)
    		buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    	if (playButton != null)
   			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    	if (pauseButton != null)
    		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);    	
	}
	
	/**
	 * Does nothing when the cache service is unbound, so the status text keeps its last value.
	 */
	private void updateCacheStatus(String fileName)
	{		
		if (audioCacheService != null)
			setStatus(audioCacheService.getItemStatus(fileName));
	}
}
