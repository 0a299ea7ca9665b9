/*
 * Runs playlist loading, expanding and saving as queued intents on an IntentService worker thread,
 * reporting each outcome through LocalBroadcastManager broadcasts. A load reads a file through
 * Playlist.PlaylistStore and may reject it as stale by age. An expand adds tracks from resource
 * string arrays to the playlist held in the static loadedPlaylist and can chain into a save. Every
 * step records a PlaylistStatus both in a field and in SharedPreferences, so static helpers can
 * read progress from other contexts. A cancel intent is handled in onStartCommand on the calling
 * thread and sets flags that the worker checks after each long step.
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

 public class AudioplayerActivity_PlaylistManager extends IntentService
{
  static final String ACTION_EXPAND = "com.exampledev.Audioplayer_1609950937_a69c537fd4.PlaylistManager.action.EXPAND";
  public static final String ACTION_LOAD = "com.exampledev.Audioplayer_1609950937_a69c537fd4.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.exampledev.Audioplayer_1609950937_a69c537fd4.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL = "com.exampledev.Audioplayer_1609950937_a69c537fd4.PlaylistManager.action.CANCEL";
  static final String BROADCAST_PLAYLIST_LOADED = "com.exampledev.Audioplayer_1609950937_a69c537fd4.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampledev.Audioplayer_1609950937_a69c537fd4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampledev.Audioplayer_1609950937_a69c537fd4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = "com.exampledev.Audioplayer_1609950937_a69c537fd4.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = "com.exampledev.Audioplayer_1609950937_a69c537fd4.PlaylistManager.broadcast.ERROR";
  public static final String EXTRA_FILES_RES_ID = "com.exampledev.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.exampledev.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILENAME = "com.exampledev.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS = "com.exampledev.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.exampledev.PlaylistManager.extra.PLAYLIST_ID";
  private static final String KEY_STATUS = "STATUS";
  private static final String PREFS_NAME = "com.exampledev.Audioplayer_1609950937_a69c537fd4.PlaylistManager";
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1день
  /**
   * Shared by every instance and by static callers; a successful load or expand replaces it, and a
   * save reads it.
   */
  private static Playlist loadedPlaylist = null;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set in onStartCommand on the main thread and read by the worker thread in onHandleIntent,
   * hence volatile; the same holds for store and expander.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistStore store;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The name passed to IntentService labels its worker thread.
   */
  public AudioplayerActivity_PlaylistManager() {
    super("Audioplayer_1609950937_a69c537fd4_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, since that check runs only when
   * the max age is above 0.
   */
  static Intent createLoadIntent(Context context, String playlistFilename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        AudioplayerActivity_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the store is cancelled, errors, is stale or is missing. Store cancel leaves
   * the status unchanged; a store error sets ERROR_LOADING. Example: max age 86400000 and a
   * timestamp 25 hours old gives an age of 90000000, which is STALE.
   */
  private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
  {
    Playlist localPlaylist = null;
    this.store = new Playlist.PlaylistStore();
    if (this.store != null)
    {
      try
      {
        // The clock is read before load, so the age is measured from when loading began.
        long currentMillis = System.currentTimeMillis();
        this.store.load(this, playlistFilename);
        if (this.store.hasError())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.store.isCancelled()) || (this.store.hasError()))
          return localPlaylist;
        // A timestamp in the future gives a negative age, which the next check also treats as
        // STALE.
        long playlistAge = currentMillis - this.store.timestampMillis;
        if ((maxAgeMillis > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return localPlaylist;
        }
        localPlaylist = this.store.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist);
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    // Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
    // the stored name matches no constant.
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(KEY_STATUS))
      {
        String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        playlistStatus = PlaylistStatus.valueOf(statusName);
      }
    }

    return playlistStatus;
  }

  /**
   * Returns PREFS_NAME followed by a dot, e.g. "<PREFS_NAME>.".
   */
  public static String getKeyPrefix()
  {
    return PREFS_NAME + '.';
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
   * broadcast, without touching the store.
   */
  private void savePlaylist(Playlist playlist, String playlistFilename)
  {
    if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);

    this.store = new Playlist.PlaylistStore(playlist);
    try
    {
      this.store.save(this, playlistFilename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(playlistFilename);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
    }
  }

  /**
   * The field feeds broadcastError and onDestroy on this instance, while the preference written by
   * saveStatus is what readStatus and the isXxx helpers see from other components.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus(KEY_STATUS, status);
  }

  private void broadcastSaved(String playlistFilename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
       if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call right after setStatus sees the new
        // value.
        editor.commit();
      } 
    }
  }

  /**
   * Sends the current status name, so callers must call setStatus before this to report the right
   * reason.
   */
  private void broadcastError(String playlistFilename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());

    if (playlistFilename != null)
      intent.putExtra(EXTRA_FILENAME, playlistFilename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }


  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A store that is loading or saving is cancelled unless the status is SAVING, which lets a
    // save in progress run to the end.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isLoading()) || (this.store.isSaving())))
    {

      this.store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;

    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService can deliver a null intent when the service is restarted, so there is nothing
    // to handle.
    if (intent == null) {
      return;
    }

    String playlistFilename = null;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
      // An absent extra falls back to one day; createLoadIntent always supplies 0, which skips the
      // age check.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

      if ((playlistFilename == null) || ("".equals(playlistFilename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(playlistFilename, null);
        return;
      }

      Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);

      // Cancellation is checked after loading, so even a playlist that did load is discarded and
      // reported as CANCELLED_LOADING.
      if ((this.cancelled) || (((this.store != null) && (this.store.isCancelled()))) || (((this.expander != null) && (this.expander.isCancelled()))))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(playlistFilename, null);
        return;
      }

      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // The playlist is stored before the broadcast so receivers calling getLoadedPlaylist
          // already get it.
          setLoadedPlaylist(playlist);

          broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;
      }

      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      // Status here carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
      // ERROR_LOADING.
      broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
      broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
      this.broadcastManager.sendBroadcast(broadcastIntent);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);

      String loadedPlaylistId = null;
      // Expansion works only on a playlist left in the static field by an earlier load or expand.
      Playlist playlistToExpand = getLoadedPlaylist();
      Playlist expandedPlaylist = null;

      boolean saveAfterExpanding = false;
      if (playlistToExpand == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      loadedPlaylistId = playlistToExpand.id;

      // Each resource id falls back to 0 when its extra is absent.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes the empty check, so a save request with no filename still sets
      // saveAfterExpanding and then ends in ERROR_SAVING inside savePlaylist.
      if ((!"".equals(playlistFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
      {
        saveAfterExpanding = true;
      }

      // A cancelled expansion is reported once and goes no further.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);
        return;
      }
      else if (playlistToExpand != null)
      {
        Resources resources = getResources();

        if (resources != null)
        {
          // The expander gets the source id and title, and the next lines copy description,
          // category, author and language, so the expanded playlist keeps the source metadata.
          this.expander = new Playlist.PlaylistExpander(playlistToExpand.id,
              playlistToExpand.title);

          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);

            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.description = playlistToExpand.description;
            this.expander.category = playlistToExpand.category;
            this.expander.author = playlistToExpand.author;
            this.expander.language = playlistToExpand.language;

            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      // A cancel that arrives while tracks are being added is caught here, after build, and
      // replaces the expanded result with a CANCELLED_EXPANDING error.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, loadedPlaylistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);

        AudioService.onPlaylistExpanded(expandedPlaylist);

        if (expandedPlaylist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // As with a load, the expanded playlist replaces the stored one before the broadcast
          // goes out.
          setLoadedPlaylist(expandedPlaylist);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }

        if (!saveAfterExpanding) {
          return;
        }
        // The save runs on the same worker thread right after the expand, moving the status from
        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
        savePlaylist(expandedPlaylist, playlistFilename);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, loadedPlaylistId);
      return;
    }
    if (ACTION_SAVE.equals(action))
    {
      // savePlaylist sets SAVING again on success, or ERROR_SAVING when no playlist is loaded or
      // the filename is missing.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
    }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread while onHandleIntent may be busy, so the flags set here reach the
    // worker through volatile fields.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.store != null)
      {
        this.store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;

      }
      if (this.expander != null)
      {
        this.expander.cancel();
      }
      // stopSelf leads to onDestroy, which also cancels a store or expander that is still active.
      stopSelf();
    }
    // The cancel intent is still passed to super and queued, but onHandleIntent has no branch for
    // ACTION_CANCEL and does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
