/*
 * Background service that loads, expands and saves playlists one request at a time, driven by
 * intents carrying the ACTION_ constants and answering through local broadcasts named by the
 * BROADCAST_ constants. onHandleIntent sends LOAD to loadPlaylist, builds EXPAND results with a
 * Playlist.PlaylistExpander fed from string-array resources, and sends SAVE to savePlaylist.
 * onStartCommand catches CANCEL as it arrives, so the cancel can reach a job that is already
 * running. Every status change goes through setStatus, which also writes the status to shared
 * preferences, and the static is... queries read that stored value. The static currentPlaylist is
 * where expansion and saving start, and it is replaced whenever a load or an expansion is
 * broadcast.
 */
package com.quatelor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609951139_350d5f1627_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcast names share this prefix, while extra keys use the shorter
	 * EXTRA_PREFIX, so the two prefixes are not interchangeable.
	 */
	private static final String ACTION_PREFIX = "com.example.Audioplayer_1609951139_350d5f1627.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.example.PlaylistManager.";
	/**
	 * Name of the private shared-preferences file that holds the persisted status under
	 * KEY_STATUS.
	 */
	private static final String PREFERENCES = "com.example.Audioplayer_1609951139_350d5f1627.PlaylistManager";
	static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * One day (24 × 60 × 60 × 1000 ms), used as the age limit only when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS; createLoadIntent always sets 0, which means no limit.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; only
	 * the cancel path assigns it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives one service instance and is reachable through the static accessors;
	 * loads and expansions overwrite it just before they broadcast.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The store and expander in use are kept in fields so that onStartCommand and onDestroy, which
	 * run on the main thread, can cancel them.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status, used for the EXTRA_STATUS value of broadcasts, while the
	 * static queries read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1609951139_350d5f1627_PlaylistManager() {
		super("Audioplayer_1609951139_350d5f1627_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist accept the
	 * cached file however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context,
				Audioplayer_1609951139_350d5f1627_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a cached playlist file.
	 *
	 * @param name
	 *            file name of the playlist
	 * @param maxAgeMillis
	 *            max age of the cached playlist file in milliseconds, 0 or
	 *            less for no limit
	 * @return The playlist, or null if the playlist could not be loaded or is
	 *         too old
	 */
	private Playlist loadPlaylist(String name, long maxAgeMillis) {
		Playlist p = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before loading, so the time the load itself takes does not
				// count toward the file's age.
				long now = System.currentTimeMillis();
				store.load(this, name);
				// If the store is cancelled, no status is set here; a store that failed without
				// throwing gives ERROR_LOADING.
				if (!store.isCancelled() && !store.hasError()) {
					long age = now - store.timestampMillis;
					// Example: with maxAgeMillis 86400000 and a file written 90000000 ms before
					// now, the age exceeds the limit, so the status becomes STALE and p stays
					// null; a negative age, meaning a timestamp ahead of the clock, is also STALE
					// unless the limit is 0 or less.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis)
					{
						p = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before this method returns, ahead of the
						// loaded broadcast that onHandleIntent sends afterwards.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads the persisted status, so any component with a context can query it without binding to
	 * the service; a missing key gives UNKNOWN, and the stored text must be a PlaylistStatus
	 * constant name for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			String s = settings.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1609951139_350d5f1627_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * An invalid argument ends in ERROR_SAVING and an error broadcast without touching storage; a
	 * null file name is left out of that broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistStore(playlist);
		if (store != null) {
			try {
				store.save(this, fileName);
				// SAVED is persisted before the broadcast, so receivers that call readStatus see
				// the final state.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Both copies are updated together; commit blocks until the value is written, so a component
	 * that reads the status right after sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String playlistSavedFilename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, playlistSavedFilename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void persistStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so every caller calls setStatus with the
	 * failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These queries, like isExpanding above, compare only the persisted status, which is why they
	 * work from outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onHandleIntent and every broadcast helper run after onCreate and send
		// through it; local broadcasts stay within this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the store is not told to cancel, so destroying the service
		// does not cut off a save; an expander that is running or pending is cancelled in any
		// case.
		if (status != PlaylistStatus.SAVING) {
			if (store != null
					&& (store.isLoading() || store.isSaving())) {
				store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
			// request, including the early error return.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after the load and overrides its outcome: even a loaded
			// playlist is then reported as CANCELLED_LOADING, after loadPlaylist has already set
			// FRESH and told the audio service.
			if (cancelled || (store != null && store.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				// Covers the STALE, NOT_FOUND and ERROR_LOADING outcomes; the status extra tells
				// receivers which one occurred.
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the static currentPlaylist, so a load or setCurrentPlaylist
			// must come before an EXPAND request.
			Playlist source = currentPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = source.id;
			// All four array ids must be supplied: the default 0 is not a valid resource id, and
			// getStringArray needs an existing array.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			Playlist playlist = null;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving afterwards needs both the boolean extra and a file name other than the empty
			// string; savePlaylist still rejects a null name with ERROR_SAVING.
			boolean save = !"".equals(fileName)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// A cancel that arrived before this point stops the expansion before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(
							source.id,
							source.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						// copy the playlist properties to the expanded playlist
						expander.description = source.description;
						expander.author = source.author;
						expander.category = source.category;
						expander.coverArt = source.coverArt;
						playlist = expander.addTracks(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			// A cancelled expander takes priority over a built playlist, just as a cancelled store
			// does on the load path.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service is told first; the broadcast then makes the expanded playlist
				// current, and the save is given that same expanded playlist directly.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
				if (save) {
					savePlaylist(playlist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set here and again inside savePlaylist once its arguments pass; the save
			// uses whatever currentPlaylist holds at this moment.
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = currentPlaylist;
			savePlaylist(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handled here so that a running load or expansion is interrupted
		// instead of waiting in the work queue
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before IntentService queues the intent; the CANCEL
			// intent is still queued afterwards and reaches the empty branch in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which finds the store and expander
				// already told to cancel.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		// currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist
		// get the expanded playlist.
		currentPlaylist = playlist;
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistNotLoaded(String playlistFilename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// As with expansion, the loaded playlist becomes current before any receiver hears of
			// it.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

}
