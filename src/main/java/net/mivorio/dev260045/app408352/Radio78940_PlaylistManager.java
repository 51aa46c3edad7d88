/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist, expanding the
 * current playlist with tracks from string-array resources, and saving it. Every status change is
 * written to shared preferences, so the static helpers can read progress without a service
 * instance. Results go out as local broadcasts. The loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE read, so they depend on an earlier LOAD or setCurrentPlaylist.
 * CANCEL is acted on in onStartCommand on the main thread, which flags the loader or expander the
 * worker is using.
 */
package net.mivorio.dev260045.app408352;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio78940_PlaylistManager extends IntentService {
  /**
   * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
   * volatile; it mirrors the persisted STATUS value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by a CANCEL intent and checked by the worker between steps of LOAD and
   * EXPAND.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives any one service instance; LOAD, EXPAND and setCurrentPlaylist write it,
   * and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Assigned on the worker and marked cancelled from the main thread in onStartCommand or
   * onDestroy, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  public Radio78940_PlaylistManager() {
    super("Radio78940_PlaylistManager");
  }

  /**
   * A maximum age of 0 makes loadPlaylist accept a saved file of any age, whereas an intent
   * without this extra gets a one-day limit (86400000 ms).
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        "net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.action.LOAD", null, context, Radio78940_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Matches the start of the action and broadcast names, but not the extra keys, which lack the
   * Radio78940 segment.
   */
  public static String getPrefix() {
    return "net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.";
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
   * loader sets no status here, so the status stays LOADING and the caller must check for
   * cancellation.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    // Stored in the field before load runs, so a CANCEL arriving mid-load can mark this loader
    // cancelled.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // Taken before loading, so age is measured from the start of the load; for example,
        // timestamp 1000 and now 5000 give age 4000, which a limit of 3600000 accepts.
        long now = System.currentTimeMillis();

        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = now - loader.timestamp;

          // A non-positive maximum age accepts a saved playlist of any age
          if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
            playlist = loader.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService gets the playlist before onHandleIntent stores it and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the status persisted by setStatus, so it reflects the last step of any instance; it
   * returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager", Context.MODE_PRIVATE);

    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        status = PlaylistStatus.valueOf(preferences.getString("STATUS",
            PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  /**
   * The broadcast carries the current status name as the reason, and the filename and playlist id
   * only when they are non-null.
   */
  private void sendError(String filename, String playlistId) {
    Intent intent = new Intent();

    intent.setAction("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Radio78940_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast; otherwise
   * the playlist is wrapped in a loader held in the field so it stays reachable during the save.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);

      return;
    }

    setStatus(PlaylistStatus.SAVING);

    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);

      Intent intent = new Intent();

      intent.setAction("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);
    }
  }

  /**
   * Updates the field and the stored value together; commit writes synchronously, so readStatus
   * sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences preferences = getSharedPreferences("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager", Context.MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return Radio78940_PlaylistManager.currentPlaylist;
  }

  /**
   * Like the two helpers below, it goes through readStatus rather than the field, so callers need
   * no service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is not marked cancelled while status is SAVING, which leaves a save that is in
    // progress to finish.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.action.LOAD".equals(action)) {
        Playlist playlist;

        // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports work
        // as soon as the intent is taken.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
        final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendError(filename, null);

          return;
        }

        playlist = loadPlaylist(filename, maxAgeMillisecs);

        // Cancellation is checked after loading because loadPlaylist returns null without setting
        // a status when cancelled, leaving LOADING in place.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendError(filename, null);

          return;
        }

        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // Stored before the broadcast is sent, so receivers calling getCurrentPlaylist get the
            // new playlist.
            Radio78940_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          Intent broadcastIntent = new Intent();

          broadcastIntent.setAction("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          // STATUS is STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if ("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        // With no current playlist the branch falls through to ERROR_EXPANDING with neither
        // filename nor id in the error broadcast.
        Playlist playlistToExpand = Radio78940_PlaylistManager.currentPlaylist;

        if (playlistToExpand != null) {
          String playlistId = playlistToExpand.id;
          int filesResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;

          // A missing filename extra is null, not empty, so the flag is still read; savePlaylist
          // then rejects the null name with ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, playlistToExpand.id);
            return;
          }
          else if (playlistToExpand != null) {
            Resources resources = getResources();

            if (resources != null) {
              // Held in the field so onStartCommand and onDestroy can cancel it while addTracks
              // and build run.
              expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
              if (expander != null) {
                String[] audioFiles = resources.getStringArray(filesResId);
                String[] trackTitles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);


                playlist = expander.addTracks(audioFiles, trackTitles, descriptions, trackTypes).build();
              }
            }
          }

          // Checked after build so a cancel during expansion is reported as CANCELLED_EXPANDING,
          // carrying the id of the playlist that was being expanded.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, playlistId);

            return;
          }

          if (playlist != null) {
            // Order here is status, AudioService, broadcast, then an optional save, which moves
            // the status on to SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {
              Intent broadcastIntent = new Intent();

              broadcastIntent.setAction("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              Radio78940_PlaylistManager.currentPlaylist = playlist;
              broadcastIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, playlistId);
          }

          return;
        }

        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, null);

        return;
      }
      else if ("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again, or ERROR_SAVING if no playlist is current or the
        // filename is null or empty.
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME");

        savePlaylist(Radio78940_PlaylistManager.currentPlaylist, filename);
      }
      else if ("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the worker
   * is still busy with an earlier intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();

      if ("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing when it
    // reaches it.
    return super.onStartCommand(intent, flags, startId);
  }
}
