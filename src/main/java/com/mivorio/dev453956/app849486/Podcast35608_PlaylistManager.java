/*
 * Runs playlist load, expand, save and cancel requests on a background queue and reports each
 * outcome through local broadcasts. onStartCommand handles a cancel at once by setting volatile
 * flags and cancelling the active loader or expander, then queues the intent. onHandleIntent later
 * dispatches each queued action to loadPlaylist, the expand steps, or savePlaylist. Progress is
 * kept as a PlaylistStatus both in the status field and in private shared preferences, so the
 * static is* and getStatus helpers can read it from any ContextWrapper. The latest loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save take as their
 * input.
 */
package com.mivorio.dev453956.app849486;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev453956.app849486.Playlist.Builder;
import com.mivorio.dev453956.app849486.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast35608_PlaylistManager extends IntentService
{
	/**
	 * With its trailing dot removed, this prefix is also the name of the shared preferences file
	 * that holds the status.
	 */
	public static final String PACKAGE_PREFIX_PLAYLIST_MANAGER = getPackagePrefix();

	public static final String ACTION_LOAD = PACKAGE_PREFIX_PLAYLIST_MANAGER + "action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_PREFIX_PLAYLIST_MANAGER + "action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX_PLAYLIST_MANAGER + "action.CANCEL";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX_PLAYLIST_MANAGER + "action.EXPAND";

	/**
	 * Extra keys use a literal prefix that differs from PACKAGE_PREFIX_PLAYLIST_MANAGER, so
	 * receivers must use these constants rather than build keys from the prefix.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app849486.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev453956.app849486.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app849486.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app849486.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app849486.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app849486.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app849486.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app849486.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev453956.app849486.PlaylistManager.extra.STATUS";
	
	/**
	 * Every broadcast goes through the LocalBroadcastManager with CATEGORY_DEFAULT added, so only
	 * receivers registered with it in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX_PLAYLIST_MANAGER + "broadcast.ERROR";

	/**
	 * Holds the status last written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with the static getter and
	 * setter; ACTION_EXPAND and ACTION_SAVE both work on it.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * which is why it is volatile, like expander and cancelled.
	 */
	private volatile PlaylistLoader loader;
	private volatile Builder expander;
	/**
	 * Set only by onStartCommand on ACTION_CANCEL; the load path checks it after loading and the
	 * expand path checks it before building.
	 */
	private volatile boolean cancelled;
	
	public Podcast35608_PlaylistManager() {
		super("Podcast35608_PlaylistManager");
		
	}
	
	/**
	 * Builds an explicit ACTION_LOAD intent addressed to this service class, carrying the name of
	 * the file that loadPlaylist will read.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(
				Podcast35608_PlaylistManager.ACTION_LOAD, 
				null, 
				context,
				Podcast35608_PlaylistManager.class);
		
		loadIntent.putExtra(Podcast35608_PlaylistManager.EXTRA_FILENAME, filename);
		
		// A max age of 0 disables the staleness check when loading.
		loadIntent.putExtra(Podcast35608_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);
		
		return loadIntent;
	}
	
	/**
	 * Serialises the playlist through a PlaylistLoader into an app-private file, replacing any
	 * earlier contents, then broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename,
	 * or any IOException ends in ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((null == playlist) || (null == filename) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Assigned to the field rather than a local so that onStartCommand and onDestroy can mark
		// an in-progress save through its state.
		loader = new PlaylistLoader(playlist); 
		if (null == loader)
			return;
		
		try
		{
			loader.state = PlaylistLoader.LoadState.SAVING;
						
			DataOutputStream outputStream = null;
			
			try
			{
				// Buffered so the loader's many small writes reach the file in larger blocks.
				outputStream = new DataOutputStream(new BufferedOutputStream(
						openFileOutput(filename, Context.MODE_PRIVATE)));
				
				loader.write(outputStream);
				
				loader.state = PlaylistLoader.LoadState.SAVED;
			}
			catch(IOException ex)
			{
				loader.state = PlaylistLoader.LoadState.FAILED;
				
				// Rethrown after marking FAILED so the outer catch reports ERROR_SAVING; the
				// finally below still closes the stream first.
				throw ex;
			}
			finally
			{
				if (null != outputStream)
				{
					// Close sits in an inner finally so the file is released even when flush
					// throws; an IOException from either one still reaches the outer catch.
					try
					{
						outputStream.flush();
					}
					finally
					{
						outputStream.close();
					}
				}
			}

			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}

		// Reached only after an IOException was caught, because the success path returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * These helpers read the persisted status rather than a live instance, so they work from any
	 * component; isLoading also counts EXPANDING as loading.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (PlaylistStatus.EXPANDING == status);
	}
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return((PlaylistStatus.SAVING == status) ||
				PlaylistStatus.EXPANDING == status);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The file name drops the last character, so
		// "com.mivorio.dev453956.app849486.Podcast35608.PlaylistManager." becomes the same text
		// without its trailing dot, matching setStatus.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				Podcast35608_PlaylistManager.PACKAGE_PREFIX_PLAYLIST_MANAGER.substring(
						0, 
						Podcast35608_PlaylistManager.PACKAGE_PREFIX_PLAYLIST_MANAGER.length() - 1), 
				Context.MODE_PRIVATE);
		
		if((null != sharedPreferences) && (sharedPreferences.contains("STATUS")))
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
				
		return status;
	}
	
	/**
	 * Updates the field first so broadcasts on this thread see the new value, then persists it
	 * with commit, which blocks until the write is done.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Status is saved in shared preferences. This makes the status useful for more than just
		// this handler. 
		
		SharedPreferences sharedPreferences = getSharedPreferences(
				Podcast35608_PlaylistManager.PACKAGE_PREFIX_PLAYLIST_MANAGER.substring(
						0, 
						Podcast35608_PlaylistManager.PACKAGE_PREFIX_PLAYLIST_MANAGER.length() - 1), 
				Context.MODE_PRIVATE);
		if(null != sharedPreferences)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if(null != sharedPreferencesEditor)
			{
				sharedPreferencesEditor.putString("STATUS", status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	public static String getPackagePrefix()
	{
		return "com.mivorio.dev453956.app849486.Podcast35608.PlaylistManager.";
	}

	/**
	 * Carries the current status name, so the failing status must be set before this call;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(null != playlistId)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Podcast35608_PlaylistManager.currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist()
	{
		return Podcast35608_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Runs on the main thread before the intent joins the worker queue, which lets a cancel take
	 * effect while a long load or expansion is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(null != intent)
		{
			String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(null != loader)
				{
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if(null != expander)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		// here we eventually call onHandleIntent
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the IntentService worker thread one intent at a time in arrival order, so a queued
	 * save starts only after an earlier load or expand has finished.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// Playlist loading actually starts here:
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000L applies only when the extra is missing;
				// createLoadIntent always supplies 0.
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				
				if ((null == filename) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(
						filename,
						maxAgeMilliseconds);
				
				// Cancellation is checked after loading, so a cancel that arrived mid-load wins
				// even over a playlist that finished loading.
				if(cancelled || 
					(null != loader && loader.isCancelled()) ||
					(null != expander && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// status here is whatever loadPlaylist left behind: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING when the loader reported FAILED without an
				// exception.
				if(null == playlist)
				{
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
					
					return;
				}
				
				if(null != playlist)
				{
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Stored before broadcasting so receivers that call getCurrentPlaylist get
					// this playlist.
					currentPlaylist = playlist;
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} 
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion rebuilds the current playlist, so a load must have set one first; with
				// none, it fails with ERROR_EXPANDING.
				Playlist originalPlaylist = currentPlaylist;
				if(null == originalPlaylist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = originalPlaylist.id;
				
				// The entries of the expanded playlist come from the string array
				// resources named in the intent extras.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// Each of these ids must name a string-array resource; getStringArray throws
				// Resources.NotFoundException for the default 0 or any other missing id.
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename turns saving off even when the flag is set; a null filename
				// does not, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(filename)) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				
				// A cancel that arrived before this point ends the expansion before any resources
				// are read.
				if(cancelled)
				{
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				else if(null != originalPlaylist)
				{
					Resources resources = getResources();
					
					if(null != resources)
					{
						// Stored in the field so a cancel can reach it while setEntries or build
						// runs; it keeps the original id and name and copies folder, author,
						// description and artwork.
						expander = new Builder(originalPlaylist.id, originalPlaylist.name);
						if(null != expander)
						{
							String [] files = resources.getStringArray(filesResourceId);
							String [] titles = resources.getStringArray(titlesResourceId);
							String [] descriptions = resources.getStringArray(descriptionsResourceId);
							String [] trackTypes = resources.getStringArray(trackTypesResourceId);
							
							expander.folder = originalPlaylist.folder;
							expander.author = originalPlaylist.author;
							expander.description = originalPlaylist.description;
							expander.artwork = originalPlaylist.artwork;
							
							playlist = expander.setEntries(
									files, 
									titles, 
									descriptions, 
									trackTypes).build();
						}
					}
				}
				
				// Checked before the result so that a cancel during building throws away the
				// playlist even if build returned one.
				if((null != expander) && expander.isCancelled())
				{
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (null != playlist)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out and before any save.
					AudioService.onPlaylistExpanded(playlist);

					if(null != playlist)
					{
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs synchronously on this worker thread, moves status from
					// EXPANDED to SAVING, and reports through its own SAVED or error broadcast.
					if(saveAfterExpanding)
					{
						savePlaylist(
							playlist, 
							filename);
					}
					
					return;
				}
				else
				{
					// Expanding the playlist failed, so give up on it.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and itself checks that currentPlaylist and the
				// filename are present.
				setStatus(PlaylistStatus.SAVING);

				// Saves the current playlist under the filename from the intent.
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
				
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Loads the file through a new PlaylistLoader and wraps it in a Playlist. Returns null on
	 * cancellation, FAILED state, staleness or I/O errors; only a fresh result reaches
	 * AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) 
	{
		loader = new PlaylistLoader();

		if(null == loader)
		{
			return null;
		}
		
		Playlist playlist = null;
		try 
		{
			// The time is taken before loading, so the load's own duration does not count toward
			// the age.
			long currentTimeStamp = System.currentTimeMillis();
			
			loader.load(this, filename);

			if(loader.isCancelled() || (PlaylistLoader.LoadState.FAILED == loader.state))
			{
				return playlist;
			}
			
			// With a max age of 3000, now at 10000 and a stored timestamp of 6000, the age is 4000
			// and the result is STALE. A timestamp later than now gives a negative age and is also
			// STALE, while a max age of 0 or less skips the check.
			long age = currentTimeStamp - loader.timestamp;
			if((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds)))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = new Playlist(
					loader,
					this);
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
			
			return playlist;
		} 
		catch (FileNotFoundException ex) 
		{
			// A missing file is reported as NOT_FOUND, apart from other I/O failures; this catch
			// must stay before IOException, its superclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so broadcasting depends on onCreate having
		// run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone; otherwise a loader still LOADING or
		// SAVING is marked CANCELLED.
		if((status != PlaylistStatus.SAVING) &&
				(null != loader) && 
				((PlaylistLoader.LoadState.LOADING == loader.state) ||
				(PlaylistLoader.LoadState.SAVING == loader.state)))
		{
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		// Only an expander that is STARTED or RUNNING is cancelled; one that has finished is left
		// untouched.
		if((null != expander) && 
				((Builder.ExpandState.RUNNING == expander.expandState) ||
				(Builder.ExpandState.STARTED == expander.expandState)))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
}
