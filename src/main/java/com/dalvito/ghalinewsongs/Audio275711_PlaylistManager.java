/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a LocalBroadcast. The current status is kept in a
 * field for broadcasts and is also written to SharedPreferences, so that other components can read
 * it through the static query methods without binding to the service. A loaded or expanded
 * playlist is held in a static field that outlives the service instance, and expanding works on
 * whatever that field holds. Cancel requests are handled in onStartCommand on the main thread,
 * because the worker thread processes queued intents only one after another, so a queued cancel
 * would not reach a running job. onStartCommand and onDestroy reach the running loader or builder
 * through volatile fields.
 */
package com.dalvito.ghalinewsongs;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and expands playlists, asynchronously in background. LocalBroadcasts are sent out after
 * loading, expanding or saving a playlist, or if there was any error during the loading, expanding or
 * saving.
 */
public class Audio275711_PlaylistManager extends IntentService
{
	/**
	 * Shared prefix for every action and broadcast name below; the extra keys use their own fixed
	 * prefix instead.
	 */
	public static String
		getActionPrefix() { return "com.dalvito.ghalinewsongs.Audio275711.PlaylistManager."; }
	static final String
		PREF_NAME                        = "com.dalvito.ghalinewsongs.Audio275711.PlaylistManager",
		ACTION_LOAD                      = getActionPrefix() + "action.LOAD",
		ACTION_EXPAND                    = getActionPrefix() + "action.EXPAND",
		ACTION_SAVE                      = getActionPrefix() + "action.SAVE",
		ACTION_CANCEL                    = getActionPrefix() + "action.CANCEL",
		
		BROADCAST_ERROR                  = getActionPrefix() + "broadcast.ERROR",
		BROADCAST_PLAYLIST_LOADED        = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED    = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED      = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED         = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
		EXTRA_STATUS                     = "com.dalvito.ghalinewsongs.PlaylistManager.extra.STATUS",
		EXTRA_TITLES_RES_ID              = "com.dalvito.ghalinewsongs.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID        = "com.dalvito.ghalinewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_FILES_RES_ID               = "com.dalvito.ghalinewsongs.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID         = "com.dalvito.ghalinewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_FILENAME                   = "com.dalvito.ghalinewsongs.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID                = "com.dalvito.ghalinewsongs.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS          = "com.dalvito.ghalinewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING       = "com.dalvito.ghalinewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		PREF_STATUS                      = "STATUS";
	
	/**
	 * Set in onCreate; each send method relies on it being set before any intent is handled.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it survives the service stopping between requests and is what ACTION_EXPAND and
	 * ACTION_SAVE operate on.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio275711_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	/**
	 * Mirrors the value last written by updateStatus; broadcastError and the NOT_LOADED broadcast
	 * read it, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Also holds the saver created by savePlaylist, so onDestroy can tell from the status whether
	 * the active loader is saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	
	
	public Audio275711_PlaylistManager() { super("Audio275711_PlaylistManager"); }
	
	/**
	 * Update the status and store it in a {@link SharedPreferences}.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		// The field is set first so that a broadcast sent right after this call carries the new
		// status even if the preferences cannot be written.
		this.status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so a static getStatus call made after this returns
				// already sees the new value.
				sharedPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * @return The PlaylistManager's status, as stored in a {@link SharedPreferences};
	 * {@link PlaylistStatus#UNKNOWN} if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// The stored string is always written from newStatus.name(), so valueOf maps it back to
		// the same constant.
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if ((sharedPrefs != null) && (sharedPrefs.contains(PREF_STATUS)))
			stat = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return stat;
	}
	
	/**
	 * @return A Boolean value indicating whether the PlaylistManager is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return A Boolean value indicating whether the PlaylistManager is currently loading or expanding a playlist.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may end in
		// a save.
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return A Boolean value indicating whether the PlaylistManager is currently saving (or expanding)
	 * a playlist. Uses the PlaylistManager's status, stored in a {@link SharedPreferences}.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return The currently loaded playlist (static).
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Loads a playlist from the given file.
	 * 
	 * @return A new playlist instance, or null if the file is stale, missing or couldn't be read.
	 */
	private Playlist loadPlaylist(String fname, long maxAgeMillisecs)
	{
		Playlist p = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				this.loader.load(this, fname);
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
				{
					// Example: now = 100,000,000 and lastModified = 90,000,000 gives 10,000,000
					// ms. That is within the one-day default of 86,400,000, so the playlist is
					// FRESH. A lastModified later than now gives a negative age, which counts as
					// STALE unless the max age is zero or less.
					long lastModifiedMillisecs = now - this.loader.lastModified;
					// A max age of zero or less turns the age check off; createLoadIntent relies
					// on this by passing 0.
					if ((maxAgeMillisecs <= 0) || ((lastModifiedMillisecs >= 0) && (lastModifiedMillisecs <= maxAgeMillisecs)))
					{
						p = this.loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is handed the playlist before onHandleIntent stores it in
						// the static field and broadcasts it.
						AudioService.onPlaylistLoaded(p);
					}
					else updateStatus(PlaylistStatus.STALE);
				}
				else if (this.loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) { updateStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) { e.printStackTrace(); updateStatus(PlaylistStatus.ERROR_LOADING); }
		// Null means the load did not succeed; the status explains why (STALE, NOT_FOUND or
		// ERROR_LOADING). If the loader was cancelled, the status stays LOADING.
		return p;
	}
	
	/**
	 * Saves the given playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		// A null or empty playlist or filename skips the save and falls through to the error
		// broadcast at the end.
		if ((p != null) && (filename != null) && (!"".equals(filename)))
		{
			updateStatus(PlaylistStatus.SAVING);
			// Stored in the loader field while the status is SAVING, which makes onDestroy leave
			// this save running.
			this.loader = new Playlist.PlaylistLoader(p);
			if (this.loader == null)
				return;
			try
			{
				this.loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				this.localBroadcastManager.sendBroadcast(resultIntent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// The status is updated before broadcastError so that its EXTRA_STATUS reports
		// ERROR_SAVING.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Create an {@link Intent} with {@link #EXTRA_FILENAME} set to the specified filename.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		// The explicit component targets this service, so startService queues the request for
		// onHandleIntent.
		Intent resultIntent = new Intent(ACTION_LOAD,
				null,ctx, Audio275711_PlaylistManager.class);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is, overriding the
		// one-day default.
		resultIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return resultIntent; 
	}
	
	/**
	 * Sends a {@link #BROADCAST_ERROR} LocalBroadcast with the PlaylistManager's current status
	 * and, if given, the file name and the playlist ID concerned.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null)
			resultIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.localBroadcastManager.sendBroadcast(resultIntent);
	}
	
	/**
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. A running or pending load is marked cancelled
		// directly through its state.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
			this.expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so it can stop a job already
		// running on the worker thread. The intent is still passed to super below, and it then
		// reaches onHandleIntent, which ignores it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			// stopSelf takes effect when the IntentService's queue is done; the cancel flags make
			// the running job end early.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				final String fname = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if ((fname != null) && (!"".equals(fname)))
				{
					Playlist newPlaylist = loadPlaylist(fname, maxAgeMillisecs);
					// Cancellation is checked after the load returns. This covers the service
					// flag, the loader's own state, and an expander left cancelled by an earlier
					// request.
					if ((cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fname, null);
					}
					else 
					{
						if (newPlaylist != null)
						{
							//overwrite current playlist instance
							if (newPlaylist != null)
							{
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is replaced before sending, so receivers that
								// call getCurrentPlaylist see the new playlist.
								currentPlaylist = newPlaylist;
								resultIntent.putExtra(EXTRA_FILENAME, fname);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								this.localBroadcastManager.sendBroadcast(resultIntent);
							}
						}
						else
						{
							Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status tells receivers why nothing was loaded, for example
								// STALE or NOT_FOUND.
								resultIntent.putExtra(EXTRA_STATUS, status.name());
								resultIntent.putExtra(EXTRA_FILENAME, fname);
								this.localBroadcastManager.sendBroadcast(resultIntent);
						}
					}
				}
				else
				{
					// error loading: no filename specified
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fname, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				// This local copy keeps the playlist from before expanding. The static field is
				// replaced below.
				Playlist currentPlaylist = Audio275711_PlaylistManager.currentPlaylist;
				// Kept apart so that the error broadcasts after expanding can still name the
				// playlist that was being expanded.
				String currentPlaylistId = null;
				if (currentPlaylist != null)
				{
					currentPlaylistId = currentPlaylist.id; 
					// All four IDs default to 0 and are passed to getStringArray unchecked, so
					// callers must set each one to a string array resource.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fname = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING. An empty one disables the save.
					final boolean saveAfterExpanding = ((!"".equals(fname)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else 
					{
						if (currentPlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// The new builder keeps the current playlist's id and name, and
								// the lines below copy its title, author, description and category
								// before the tracks from the four arrays are added.
								this.expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
								if (this.expander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descrResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									Playlist.Builder builder = this.expander;
									builder.title = currentPlaylist.title;
									builder.author = currentPlaylist.author;
									builder.description = currentPlaylist.description;
									builder.category = currentPlaylist.category;
									expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// The builder can be cancelled from onStartCommand or onDestroy while
					// addTracks or build is running, and that takes priority over any result.
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						// Order: the status is set first, then AudioService gets the expanded
						// playlist, then the static playlist is replaced and broadcast, and only
						// then is it saved. A save therefore never comes before the EXPANDED
						// broadcast.
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio275711_PlaylistManager.currentPlaylist = expandedPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.localBroadcastManager.sendBroadcast(resultIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fname);
					}
					else
					{
						// Reached when no playlist was built, for example when getResources
						// returned null.
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}   
				else
				{
					// Nothing can be expanded without a loaded or previously expanded playlist, so
					// no playlist ID is available for the broadcast.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}	
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only when its arguments are valid. With no
				// current playlist or no filename it goes straight to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
			
		}
	}

}
