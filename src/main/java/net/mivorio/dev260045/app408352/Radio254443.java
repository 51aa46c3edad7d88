/*
 * Runs a radio playlist screen. It shows the stations in a RecyclerView, drives a bound
 * AudioService by starting it with play, pause and stop action intents, and mirrors the service's
 * local broadcasts in the title, time and button views. The playlist is either built directly from
 * resource arrays or comes from Radio254443_PlaylistManager, which loads, expands and saves it in
 * the background; the manager hands it back through a static shared slot plus a broadcast. Context
 * menu entries fetch track info behind a progress dialog, set ringtones after a chain of
 * permission checks, share text and queue cache downloads. onStart binds the service and registers
 * the receivers, and onStop undoes both.
 */
package net.mivorio.dev260045.app408352;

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
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as the click listener for every control button, wired in onCreate. It also
 * serves as both adapter listener types, passed to the PlaylistAdapter in refreshAdapter, so row
 * clicks and row context menus arrive in onItemClick and onCreateItemContextMenu.
 */
public class Radio254443 extends MivorioActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   // Dialog ids
   private static final int TrackInfoDialog = 2;
   /**
    * Ids for the managed dialogs. showDialog(GettingTrackInfoDialog) starts the metadata fetch
    * inside onPrepareDialog. showTrackInfo later removes that dialog and opens TrackInfoDialog
    * with the results.
    */
   private static final int GettingTrackInfoDialog = 3;

   // Permission request codes
   private static final int RingtoneRequest = 1;
   /**
    * RingtoneRequest, NotificationRequest and AlarmRequest serve both as storage permission
    * request codes and as the selector that setRingtoneWithPermission and
    * onRequestPermissionsResult map to a RingtoneManager type.
    */
   private static final int NotificationRequest = 2;
   private static final int AlarmRequest = 3;
   /**
    * Request code for the system write-settings screen, checked in onActivityResult. It is kept
    * apart from the 1 to 3 range that the storage permission requests use.
    */
   private static final int Write_Settings_Permission_Request_Code = 50;

   // Context menu groups
   private static final class ContextMenuGroup {
      /**
       * Each value is used as a menu group id. The item id of every entry is the playlist index,
       * so onContextItemSelected switches on the group and reads the track from the item id.
       */
      static final int Ringtone = 1;
      static final int NotificationSound = 2;
      static final int AlarmSound = 3;
      static final int Share = 4;
      static final int TrackInfo = 6;
      static final int DownloadNowToCache = 11;
      static final int DownloadToCache = 12;
      static final int CancelDownloadQueue = 13;
      static final int GoTo = 14;
      static final int Play = 15;
      static final int Pause = 16;
      static final int Stop = 17;
      static final int ReDownloadFromCache = 18;
      static final int ClearPartial = 19;
   }

   private static boolean initialized = true;

   /**
    * -1 means not yet resolved. onCreate fills it from AppInfo, and it is passed to
    * AppInfo.getName when the share text falls back to the app name.
    */
   int themeColor = -1;

   /**
    * These fields hold the text of the track info dialog. showTrackInfo fills them and they are
    * saved and restored with the instance state. In onPrepareDialog a null or empty value hides
    * that section; the title instead shows a placeholder.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * -1 means no ringtone request is waiting. It is set before asking for write-settings or
    * storage permission, so the request can resume in onActivityResult or
    * onRequestPermissionsResult. It is reset to -1 once the request finishes or is refused.
    */
   private int pendingRequestCode = -1;
   /**
    * Holds the playlist position of the chosen track, passed as the position argument of
    * setRingtone. The RingtoneManager type is derived separately from pendingRequestCode.
    */
   private int pendingRingtoneType = -1;

   /**
    * Set true when the activity hands over a non-configuration instance, and cleared again in
    * onPause.
    */
   private boolean retainingInstance;
   /**
    * autoPlayTrack comes from the AutoPlayTrack intent extra, and -1 means none. It is consumed by
    * whichever of refreshAdapter or onServiceConnected first runs with both a playlist and a bound
    * service; that code resets it to -1.
    */
   private boolean autoPlayPending;
   private int autoPlayTrack = -1;
   /**
    * Scroll offset of the info dialog. onSaveInstanceState saves it and onPrepareDialog reapplies
    * it through a posted scroll, so a recreated dialog keeps its place. showTrackInfo resets it to
    * 0 for new info.
    */
   int trackInfoScrollY;

   /**
    * When set, onStop cancels it with interruption and drops it, so a cache sync does not outlive
    * the visible screen.
    */
   private CacheSyncTask metadataTask;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Re-read from PodcastPreferences in every onStart.
    */
   private PlayerType streamType = PlayerType.STREAM;
   /**
    * The track whose info is being fetched. While it is non-null the progress dialog is meant to
    * be up. It is saved as a parcelable, so onCreate can treat the info as pending after
    * recreation.
    */
   AudioItem pendingTrackItem;
   /**
    * The running info task, kept so that the progress dialog's cancel listener and onDestroy can
    * cancel it.
    */
   TrackInfoTask pendingTask;
   /**
    * True while TrackInfoDialog is meant to be open. The OK and cancel handlers clear it, and
    * onPrepareDialog fills the views only while it is true.
    */
   boolean showingTrackInfo;
   /**
    * Saved and restored with the instance state. A live stream whose uri equals it skips the
    * network info task in onPrepareDialog and gets empty info instead. Being volatile, a write
    * from any thread is visible to the main thread.
    */
   volatile String lastBadHtml;

   /**
    * Last swatch color from onToolbarSwatchReady, used as the background of the controls bar.
    */
   private int toolbarColor;

   /**
    * Local broadcast manager used to register the receivers in onStart and unregister them in
    * onStop.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * These views are looked up lazily. onStop nulls trackTitleView and seekBar, so the next use
    * finds them again in the current layout.
    */
   private TextView trackTitleView;
   private TextView timeCurrentView;
   private SeekBar seekBar;

   // These images need to be accessed in different methods
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   // Saved track metadata to show in dialog
   private View trackInfoView;

   // Indicates that an expand or refresh is currently in progress
   private boolean refreshInProgress;
   /**
    * True when the playlist is expandable. onCreateOptionsMenu then keeps the refresh item;
    * otherwise it removes it.
    */
   private boolean needRefreshAction;
   /**
    * Null until onCreateOptionsMenu runs, or when there is no refresh action. While it is null,
    * startRefreshProgress only records the request in refreshInProgress.
    */
   private MenuItem refreshMenuItem;

   /**
    * Whether the resource arrays describe a playlist that has to go through the PlaylistManager.
    * It decides the initial load in onCreate, the reload in onRestart and the save in onStop.
    */
   private boolean playlistExpandable;
   /**
    * Set in onServiceConnected and cleared in onDestroy. Every command path checks it for null
    * first, so taps before binding do nothing.
    */
   private AudioService audioService;
   /**
    * Set only by cacheConnection. Every use checks it for null and, where it can, falls back to
    * starting AudioCacheService with an intent.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheConnected;

   /**
    * One helper shared by all instances, used by isParentReachable.
    */
   private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

   /**
    * One Toast reused by showToast, so quickly repeated mode changes replace its text instead of
    * queueing new toasts.
    */
   private Toast toast = null;
   private int color = 0xdfffffff;
   private int tintColor = 0xdfffffff;
   /**
    * Last text written to the title view. It is saved with the instance state and compared with
    * the no_track string when deciding whether to clear the title.
    */
   private String statusText;
   /**
    * The activity's playlist. It is null until one of these runs: the direct build in onCreate, a
    * PlaylistManager load or expand broadcast, or onServiceConnected adopting the service's
    * equivalent instance.
    */
   private Playlist playlist;
   /**
    * serviceBound follows the connection callbacks. serviceStarted marks that a bind was already
    * requested, so onStart does not bind twice before the connection arrives. onStop resets both
    * after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceStarted = false;
   private CacheLoader cacheLoader;
   /**
    * Feature switches for the menus. Each entry is added only when its flag is true, and each
    * handler checks the flag again.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationSoundEnabled = false;
   private boolean alarmSoundEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuVisible = true;

   /**
    * Created and registered in onStart, then unregistered and nulled in onStop. The null checks in
    * onStart keep each one registered at most once.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /** Blinks the play time while the audio is paused. */
   private boolean blinkVisible = false;
   /**
    * Each tick of the timer toggles the time view. The first tick hides it, because blinkVisible
    * starts false; the next tick shows it, and so on. stopBlinking forces the view visible again
    * when playback resumes or stops.
    */
   private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (timeCurrentView != null) {
            if (blinkVisible) {
               timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
               timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Created while the activity is constructed on the main thread. Runnables posted to it, such as
    * the one in showTrackInfo, can therefore touch views and dialogs.
    */
   private final Handler handler = new Handler();

   /**
    * Display rotation captured in onCreate; -1 until then.
    */
   private int rotation = -1;

   @Override
   public String[] getParentClassNamesArray() {
      // The parent class names come from a string array resource, not from code.
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   @Override protected boolean isDetailActivity() {
      return false;
   }
   @Override protected boolean isToolbarEnabled() {
      return true;
   }
   @Override protected boolean isParentReachable() {
      // Delegates to the shared ParentChecker with a fixed style key.
      return activityHelper.isReachable(this, "material");
   }
   @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
   @Override protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
   @Override protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio254443_activity_title);
   }
   @Override protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * With -1 the foreground color is taken from the text color of the toolbar theme attribute, and
    * the previous color is kept if that attribute is missing. Any other value is used as given.
    * tintColor is derived from the same theme for that color. The color is then applied as an
    * SRC_IN filter to the play, pause and stop images and as the text color of the title and time.
    * Views missing from the layout are skipped.
    */
   private void applyToolbarTheme(int swatchColor) {

      if (swatchColor == -1) {

         // Choose a contrasting color from the toolbar theme
         int toolbarTheme = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
         }
      }
      else {
         color = swatchColor;
      }

      tintColor = color;
      int toolbarTheme = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         tintColor = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, toolbarTheme), color);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(color);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(color);
      }

      imageView = (ImageView) findViewById(R.id.stop);
      if (imageView != null) {
         imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private static String getEventName() {
      // Lower-cases the prefix, so the result is radio_event.
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * A swatch of -1 leaves the controls background unchanged. textColor is passed on as is, so a
    * -1 there falls back to the theme color in applyToolbarTheme.
    */
   @Override protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      if (swatchColor != -1) {

         toolbarColor = swatchColor;

         LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (linearLayout != null) {
            linearLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarTheme(textColor);
   }

   /**
    * Builds the controls and restores the dialog and refresh state. It then starts a background
    * load, builds the playlist from resources, or waits for a running PlaylistManager job whose
    * broadcast will deliver the playlist.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio254443_activity_title);

      // Configure and inflate the radio controls
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {

         // The stub swaps itself for the radio controls layout. NO_ID lets the inflated root keep
         // its own id, so the music_controls lookup in onToolbarSwatchReady still finds the bar.
         stub.setLayoutResource(R.layout.radio_controls);

         stub.setInflatedId(ViewStub.NO_ID);

         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Buttons are looked up only if not cached yet. updateControls shares these fields and uses
      // the same lazy lookup.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) {
         stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Row content changes never resize the RecyclerView itself, which lets it skip a full layout
      // pass on adapter updates.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved only once; the -1 sentinel means not yet set.
      if (themeColor == -1)
         themeColor = AppInfo.getThemeColor(this);

      // Set when the track info dialog was showing or being prepared
      boolean trackInfoPending;
      if (savedInstanceState != null) {
         // These keys match the ones written in onSaveInstanceState. A saved pendingTrackItem also
         // marks the info as pending, which sets the load below to a zero maximum age.
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null) {
            trackInfoPending = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

         // Defaults to the top when no offset was saved.
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            // Goes through setTrackTitle, so statusText and the title view agree after recreation.
            setTrackTitle(statusText);
         }

         // A refresh animation that was waiting for the menu item is requested again once
         // onCreateOptionsMenu builds it.
         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         trackInfoPending = false;
      }

      // This will be used to automatically play a track specified in the intent
      Intent intent = getIntent();
      if (intent != null) {
         // -1 means no track to start automatically. Any index is checked later by playTrack
         // through the adapter.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // If the PlaylistManager is not loading or expanding, it should be safe to load the collection or start an expand.
      if (!Radio254443_PlaylistManager.isLoadingOrExpanding(this)) {

         // Expandable playlists are loaded in the background. The PLAYLIST_LOADED or
         // PLAYLIST_NOT_LOADED broadcast then fills playlist, so it stays null here.
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio254443_track_types, R.array.Radio254443_track_files);
         if (playlistExpandable) {

            needRefreshAction = true;

            // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms, used for normal starts. When the
            // info dialog was showing or pending, 0 is passed as the maximum age instead.
            long maxAgeMilliseconds = (!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0);

            loadPlaylist(maxAgeMilliseconds);
         }
         else {
            // A non-expandable playlist is built at once from the four resource arrays. It gets
            // the saved shuffle mode, repeat off, and the class name as its playlist id.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Radio254443/radio_playlist_408352_260045_254443";
            Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Radio254443_track_files, R.array.Radio254443_track_titles, R.array.Radio254443_track_descriptions, R.array.Radio254443_track_types);
            tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            tracksExpander.shuffleMode = getShuffleMode();
            tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
            tracksExpander.playlistId = getClass().getName();
            playlist = tracksExpander.build();
            // Installs the adapter right away and handles any autoplay request if the service is
            // already bound.
            refreshAdapter();
         }
      }
      else {

         // Initialize the needRefreshAction var only when there is no saved state
         if (savedInstanceState == null) {
            // While the manager is busy only the flag is computed, and a restored flag is kept.
            // The manager's broadcast later delivers the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio254443_track_types, R.array.Radio254443_track_files);
            needRefreshAction = playlistExpandable;
         }

         // Start the progress indicator on the refresh menu item, if an expand is in progress
         if (Radio254443_PlaylistManager.isExpanding(this)) {
            startRefreshProgress();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Save the display rotation
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
      applyToolbarTheme(-1);
   }

   /**
    * Runs once per id until removeDialog is called; onPrepareDialog then runs on every showDialog.
    * The info dialog keeps its inflated view in trackInfoView, so onPrepareDialog and
    * onSaveInstanceState can reach its children.
    */
   @Override
   protected Dialog onCreateDialog(int id) {

      switch (id) {
         case TrackInfoDialog: {

            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // Both ways of dismissing clear the flag, so onSaveInstanceState does not
                     // record the dialog as open.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
         }

         case GettingTrackInfoDialog: {

            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Back-cancelling with a task running cancels it with interruption, drops the pending
            // item and removes the dialog, so the next request builds a fresh one that runs
            // onPrepareDialog again.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingTrackItem = null;
                     removeDialog(GettingTrackInfoDialog);
                  }
               }
            });

            return progressDialog;
         }

         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {

         case TrackInfoDialog: {

            // Fills nothing unless showTrackInfo or a restore set the flag.
            if (!showingTrackInfo) {
               return;
            }

            if (trackInfoView != null) {

               TextView textView;

               textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  // An empty or missing title still shows a placeholder string instead of hiding
                  // the section.
                  if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                     textView.setText(getString(R.string.track_has_no_title));
                  else
                     textView.setText(trackInfoTitle);
               }

               // Every optional field follows one pattern. A null or empty value hides its
               // heading, divider line and text. Otherwise all three are shown and the text is
               // filled. Missing views are skipped.
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                  // hide artist header, line and text
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               else {
                  // show artist header, line and text
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                  // hide album header, line and text
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               else {
                  // show album header, line and text
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }

               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear == null || trackInfoYear.length() == 0) {
                  // hide year header, line and text
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               else {
                  // show year header, line and text
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }

               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                  // hide shoutcast header, line and text
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               else {
                  // show shoutcast header, line and text
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }

                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }

               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                  // hide description header, line and text
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               else {
                  // show description header, line and text
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     // The scroll is posted so it runs after layout. ScrollView clamps scrollTo to
                     // its child's size, so an earlier call would stay at the top.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
            }

            break;
         }

         case GettingTrackInfoDialog: {

            // This runs every time showDialog(GettingTrackInfoDialog) is called, and it is where
            // the metadata fetch starts. With no pending item, for example after the fetch was
            // cancelled, the dialog is closed with a toast.
            if (pendingTrackItem != null) {
               // Copied to a final local so that the callbacks and the error path keep the track
               // after the field is cleared.
               final AudioItem pendingTrackItem = this.pendingTrackItem;
               // For live streams, a uri different from lastBadHtml starts a StreamInfoTask2
               // fetch. A uri equal to it, or a null uri, gets empty info at once, which
               // showTrackInfo shows as title and description only.
               if (pendingTrackItem.stream.isLive()) {
                  if (hasNewHtml(pendingTrackItem.uri)) {
                     this.pendingTrackItem = pendingTrackItem;
                     StreamInfoTask2.ResultCallback callback = new Radio254443TrackInfoResultCallback(this, pendingTrackItem);
                     StreamInfoTask2 shoutcastInfoTask = new StreamInfoTask2(callback);
                     pendingTask = shoutcastInfoTask;
                     shoutcastInfoTask.execute(new String[]{pendingTrackItem.uri});
                     return;
                  }
                  showTrackInfo(pendingTrackItem, TrackInfo2.empty());
                  return;
               }

               this.pendingTrackItem = pendingTrackItem;
               // Non-live items share one listener type. Assets are read through a file
               // descriptor; anything else goes through StreamInfoTask on the uri.
               TrackInfoListener callback = new Radio254443TrackInfoLoadedListener(this, pendingTrackItem);

               if (pendingTrackItem.isAsset()) {

                  AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                  pendingTask = assetInfoTask;
                  try {
                     String fileName = pendingTrackItem.uri;
                     String folder = playlist.audioFolder;
                     // With folder music and file a.mp3 the path is music/a.mp3. A null or empty
                     // folder leaves just a.mp3.
                     String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                     // openFd throws IOException when the asset is missing or is stored compressed
                     // in the package.
                     assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                  }
                  catch (IOException e) {
                     // openFd failed, so no task runs. The pending state is cleared and the
                     // info dialog shows only the title and description.
                     e.printStackTrace();
                     pendingTask = null;
                     this.pendingTrackItem = null;
                     if (handler != null) {
                        // Uses the final local, so the runnable still receives the track after the
                        // field was cleared just above.
                        handler.post(new EmptyTrackInfoRunnable(this, pendingTrackItem));
                     }
                  }
                  return;
               }

               StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
               pendingTask = streamInfoTask;
               // The task's listener takes over from here; the progress dialog stays up until the
               // result or a cancel.
               streamInfoTask.execute(new String[]{pendingTrackItem.uri});
            }
            else {
               if (handler != null) {
                  handler.post(new TrackInfoFailedRunnable(this));
               }
            }

            break;
         }
      }
   }

   /**
    * Only the return from the write-settings screen is handled here; other codes go straight to
    * the superclass. If permission is now granted and a request is still pending, the ringtone
    * flow resumes with its saved code and position. Otherwise the pending pair is cleared.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      // Check for return from setting write-settings permission
      if (requestCode == Write_Settings_Permission_Request_Code) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
               setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            }
         }
         else {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands the service this playlist before starting it, so playback begins at the activity's
    * current index, or 0 with no playlist. Previous and next go through the service only when it
    * is already playing this playlist. Otherwise they move the local cursor and redraw the list.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);

               audioService.playerType = 3;

               Intent intent = new Intent(audioService.getPlayAction(), null, Radio254443.this, audioService.getClass());
               // The same player type is sent in the intent and set on the service field just
               // above.
               intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, Radio254443.this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, Radio254443.this, audioService.getClass()));
            }
         }
         else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getPreviousAction(), null, Radio254443.this, audioService.getClass()));
            }
            else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null, Radio254443.this, audioService.getClass()));
            }
            else if (playlist != null) {
               playlist.next(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {

            // Toggles between sequential and shuffle using the effective mode from getShuffleMode,
            // then saves it and shows a short toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist or no mode
            // set the cycle starts from OFF, so the first tap turns on single-track repeat.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {

               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }
         }
      }
   }

   @Override
   public final void onItemClick(final int index) {
      // Negative positions are ignored. Any other index goes to playTrack, which checks the
      // adapter for an item.
      if (index < 0)
         return;

      playTrack(index);

      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {

      // Only a valid index gets entries, and each one carries that index as its item id. The info
      // entry needs an item. The ringtone entry also needs a phone-capable device as judged by
      // isPhoneDevice.
      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem audioItem = playlist.getItem(index);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(ContextMenuGroup.TrackInfo, index, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(ContextMenuGroup.Ringtone, index, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationSoundEnabled) {
            menu.add(ContextMenuGroup.NotificationSound, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmSoundEnabled) {
            menu.add(ContextMenuGroup.AlarmSound, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled) {
            menu.add(ContextMenuGroup.Share, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {

      int id = item.getItemId();
      // The item id is the playlist index, and -1 marks an item this activity did not create. A
      // known group whose flag or precondition fails breaks out of the switch and still returns
      // true. Only unknown groups and -1 reach the superclass.
      if (id == -1) {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId()) {

         case ContextMenuGroup.Ringtone: {
            if (ringtoneEnabled) {
               // From API 23 the write-settings permission is needed. Without it the request is
               // parked and the user is sent to the system screen, where onActivityResult picks it
               // up again.
               if (canWriteSettings()) {
                  setRingtoneWithPermission(RingtoneRequest, id);
               }
               else {
                  requestWriteSettings(RingtoneRequest, id);
               }

               // Returning true stops any other handlers from being called
               return true;
            }
            break;
         }

         case ContextMenuGroup.NotificationSound: {
            if (notificationSoundEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(NotificationRequest, id);
               }
               else {
                  requestWriteSettings(NotificationRequest, id);
               }

               // Returning true stops any other handlers from being called
               return true;
            }
            break;
         }

         case ContextMenuGroup.AlarmSound: {
            if (alarmSoundEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(AlarmRequest, id);
               }
               else {
                  requestWriteSettings(AlarmRequest, id);
               }

               // Returning true stops any other handlers from being called
               return true;
            }
            break;
         }

         // Shares the formatted description of the selected track as plain text. Without a
         // playlist or item a toast explains why nothing was sent.
         case ContextMenuGroup.Share: {
            if (shareEnabled) {
               String trackInfo = "";
               AudioItem audioItem = null;
               Intent intent = null;

               int messageId = 0;
               if (playlist != null) {
                  audioItem = playlist.getItem(id);
                  if (audioItem != null) {
                     trackInfo = describeItem(audioItem);
                     if (trackInfo.length() == 0) {
                        trackInfo = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                  }
                  else {
                     messageId = R.string.error_could_not_get_selected_item;
                  }
               }
               else {
                  messageId = R.string.error_no_playlist;
               }

               if (messageId != 0) {
                  Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  startActivity(intent);

                  // Returning true stops any other handlers from being called
                  return true;
               }
            }
            break;
         }

         case ContextMenuGroup.TrackInfo: {
            AudioItem audioItem = null;
            if (playlist != null) {
               audioItem = playlist.getItem(id);
               if (audioItem != null) {

                  // Save the track and then show the progress dialog
                  audioItem.stream.isLive();
                  // Must be stored before showDialog, because onPrepareDialog reads
                  // pendingTrackItem to choose and start the fetch task.
                  pendingTrackItem = audioItem;
                  showDialog(GettingTrackInfoDialog);
               }
            }
            break;
         }

         case ContextMenuGroup.DownloadNowToCache: {
            AudioItem audioItem;
            if (playlist != null) {
               audioItem = playlist.getItem(id);
               // Only downloadable items that are not live streams can be cached. Other items fall
               // through and return true without action.
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {

                  // Set up a pending intent for later use by the service
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;
                  // This PLAY intent for the chosen index, wrapped in a PendingIntent, is handed
                  // to the cache service as the autoplay action. It carries the playlist id, the
                  // manager prefix, an optional title and a PlaylistManager load of the saved
                  // playlist file.
                  Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", id);
                  intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null) {
                     intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                  }
                  intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio254443_PlaylistManager.getPrefix());

                  if (title != null && !title.isEmpty()) {
                     intent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                  }

                  // Use a pending service to pass back the playlist
                  Intent loadIntent = Radio254443_PlaylistManager.buildLoadIntent(this, "Radio254443_playlist.json");
                  intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                  PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                  if (pendingIntent != null) {
                     // Uses the bound cache service when connected. Otherwise it starts
                     // AudioCacheService with the same data as a DOWNLOAD intent with autoplay on.
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                     }
                     else {
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }

                  // Returning true stops any other handlers from being called
                  return true;
               }
            }
            break;
         }

         case ContextMenuGroup.DownloadToCache: {
            AudioItem audioItem;
            if (playlist != null) {
               audioItem = playlist.getItem(id);
               if (audioItem != null) {

                  // Same eligibility as the play-after-download entry, but queues the file without
                  // autoplay.
                  boolean downloadRequested = (audioItem.isDownloadable() && !audioItem.stream.isLive());
                  if (downloadRequested) {
                     if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                     }
                     else {
                        Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                        startService(intent);
                     }

                     // Returning true stops any other handlers from being called
                     return true;
                  }
               }
            }
            break;
         }

         case ContextMenuGroup.CancelDownloadQueue: {
            AudioItem audioItem;
            // Cancelling needs the bound cache service; there is no intent fallback for it.
            if (playlist != null && audioCacheService != null) {
               audioItem = playlist.getItem(id);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);

                  // Returning true stops any other handlers from being called
                  return true;
               }
            }
            break;
         }

         case ContextMenuGroup.ClearPartial: {
            AudioItem audioItem;
            if (playlist != null) {
               audioItem = playlist.getItem(id);
               if (audioItem != null) {
                  // Deletes the partial download through the bound service, or through a DELETE
                  // intent when not bound.
                  if (audioCacheService != null) {
                     audioCacheService.deleteDownload(audioItem.uri);
                  }
                  else {
                     Intent intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }

                  // Returning true stops any other handlers from being called
                  return true;
               }
            }
            break;
         }

         case ContextMenuGroup.GoTo:
         case ContextMenuGroup.Play: {

            // Both groups start playback of the chosen index through playTrack.
            playTrack(id);

            getEventName();
            getActivityTitleForAnalytics();

            return true;
         }

         case ContextMenuGroup.Pause: {

            boolean pauseRequested = false;
            if (audioService != null && playlist != null) {
               // Acts only when the service is on this playlist and the chosen index is its
               // current track, so the service never pauses a different track than the one
               // clicked.
               pauseRequested = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(id);
            }
            if (pauseRequested) {
               audioService.playerType = 3;
               audioService.setResumePending(false);
               Intent intent = new Intent(audioService.getPauseAction(), null, Radio254443.this, audioService.getClass());
               startService(intent);

               // Returning true stops any other handlers from being called
               return true;
            }
            break;
         }

         case ContextMenuGroup.Stop: {

            boolean stopRequested = false;
            if (audioService != null && playlist != null) {
               stopRequested = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(id);
            }
            if (stopRequested) {
               audioService.playerType = 3;
               audioService.setResumePending(false);
               Intent intent = new Intent(audioService.getStopAction(), null, Radio254443.this, audioService.getClass());
               startService(intent);

               // Returning true stops any other handlers from being called
               return true;
            }
            break;
         }

         case ContextMenuGroup.ReDownloadFromCache: {

            // For the service's current track the playback position is reset as well. For other
            // tracks only the cache progress is cleared, which needs the bound cache service. The
            // list is redrawn so rows show the reset progress.
            if (audioService != null && playlist != null) {
               boolean redownloadRequested = false;
               if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                  audioService.playerType = 3;
                  audioService.setResumePending(false);
                  audioService.resetPosition();
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getEntry(id), 0);
                  }
                  redownloadRequested = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getEntry(id), 0);
                  redownloadRequested = true;
               }
               if (redownloadRequested) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();

                     // Returning true stops any other handlers from being called
                     return true;
                  }
               }
            }
            break;
         }

         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // The share item is shown as a toolbar icon when sharing is on, and removed from the menu
      // otherwise.
      if (shareMenuVisible) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // A refresh animation requested before this item existed, recorded in refreshInProgress, is
      // started now.
      if (needRefreshAction) {

         refreshMenuItem = menu.findItem(R.id.refresh);

         // Enable the progress animation for the refresh item, if an expand is in progress
         if (refreshInProgress) {
            startRefreshProgress();
         }
      }
      else {
         refreshMenuItem = null;

         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The repeat entries count as handled only with a playlist. The shuffle entries always
      // update the mode but leave handled false, so the superclass also sees them.
      boolean handled = false;

      switch (item.getItemId()) {
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.goto_current_track: {
            // This screen has no current-track jump, so the entry only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }

         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, Radio254443.this, audioService.getClass()));
            }
            handled = true;
            break;

         case R.id.share: {

            // With active playback the share text is listening_to with the now-playing text,
            // unless that text is the no_track string; a link item's uri is appended after a
            // space. Without active playback the local current item is described, and an empty
            // result falls back to the app name.
            String trackInfo = "";
            if (audioService != null && audioService.isActive()) {

               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  trackInfo = getString(R.string.listening_to, title);
               }

               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.isLink()) {
                  if (trackInfo.length() > 0) {
                     trackInfo += " ";
                  }
                  trackInfo += audioItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               trackInfo = describeItem(playlist.getCurrentItem());
            }
            if (trackInfo.length() == 0) {
               trackInfo = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
            startActivity(intent);

            handled = true;
            break;
         }

         case R.id.refresh:

            // The scroll position is stored before the expand, so refreshAdapter can return to it
            // when the expanded list arrives.
            savePlaylistState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
      }

      if (!handled) {
         if (!super.onOptionsItemSelected(item)) {
            return false;
         }
      }

      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         case RingtoneRequest: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case NotificationRequest: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case AlarmRequest: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }

      pendingRequestCode = -1;
      pendingRingtoneType = -1;
   }

   @Override
   protected void onPause() {
      // Stores the list scroll position, current track and player state each time the screen loses
      // focus.
      super.onPause();

      savePlaylistState();

      retainingInstance = false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      // Tries the banner again once ads are ready.
      AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onStop() {
      // Undoes everything onStart set up: saves an expandable playlist, cancels the cache sync,
      // unbinds the service, unregisters all three receivers and stops the progress and refresh
      // animations.
      super.onStop();

      // No save is sent while the manager is already saving or expanding. Expands started here ask
      // the manager to save afterwards.
      if (playlistExpandable && !Radio254443_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (metadataTask != null) {
         metadataTask.cancel(true);
         metadataTask = null;
      }

      if (serviceBound) {
         unbindService(playerConnection);
         // serviceStarted is reset too, so the next onStart binds again.
         serviceBound = false;
         serviceStarted = false;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      if (timeCurrentView != null) {
         // Stops the once-per-second progressUpdater chain posted on the time view.
         timeCurrentView.removeCallbacks(progressUpdater);
      }

      // Dropped so they are looked up again when the screen returns.
      trackTitleView = null;
      seekBar = null;

      // Also clears refreshInProgress, so a stale animation is not restarted by the next
      // onCreateOptionsMenu.
      stopRefreshProgress();
   }

   @Override
   protected void onDestroy() {
      // Stops the blink timer, cancels any info fetch and drops the service reference before the
      // activity goes away.
      blinkHelper.stop();

      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingTrackItem = null;

      audioService = null;

      super.onDestroy();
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
   protected void onRestart() {
      // Back from the background, an expandable playlist is refreshed based on the manager's last
      // status. EXPANDED starts another expand, SAVED a load with a one-day maximum age, and any
      // other status does nothing.
      super.onRestart();

      if (playlistExpandable) {

         AdManager.reset();

         // See if the PlaylistManager has finished its job
         PlaylistStatus status = Radio254443_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {

            // Request PlaylistManager to do an expand on the playlist in the background
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {

            // Request PlaylistManager to load the playlist with a maximum age of one day
            loadPlaylist(24 * 60 * 60 * 1000);
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // The keys mirror those read in onCreate. The dialog scroll is read from the live view only
      // while the info dialog is showing; otherwise the last stored offset is not written.
      super.onSaveInstanceState(outState);

      if (pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Only marks that an instance was retained; the superclass supplies the object.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onStart() {
      // Binds with a START intent and player type 3. BIND_AUTO_CREATE creates the service if
      // needed, and playerConnection receives it. After that the three local receivers are
      // registered and the playback views are refreshed.
      super.onStart();

      // Get the selected stream type
      streamType = PodcastPreferences.getPlayerType(this);

      // If the service has not been bound to or started yet, do it now
      if (!serviceBound && !serviceStarted) {

         serviceStarted = true;
         Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, Radio254443.this, AudioService.class);
         intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Create our local receivers if they have not been created already
      if (audioServiceReceiver == null) {

         // Service broadcasts for state, now-playing text, position, track changes and errors all
         // go to AudioServiceReceiver.
         IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
         filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
         filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
         filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {

         // Results from SetRingtoneService, success or error.
         IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
         filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {

         // Load, not-loaded, save, expand and error replies from this screen's PlaylistManager.
         IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio254443.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("net.mivorio.dev260045.app408352.Radio254443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("net.mivorio.dev260045.app408352.Radio254443.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("net.mivorio.dev260045.app408352.Radio254443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("net.mivorio.dev260045.app408352.Radio254443.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Does nothing until the service is bound; onServiceConnected calls it again then.
      refreshPlaybackUi();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Below API 23 no special permission is needed to write system settings, so true is returned.
    */
   private boolean canWriteSettings() {

      boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }

      return canWrite;
   }

   /**
    * True when the telephony service is missing, since the device type cannot be told, and when it
    * reports any phone type other than NONE. False only for a confirmed no-phone device such as a
    * Wi-Fi tablet.
    */
   private boolean isPhoneDevice() {
      boolean phoneDevice = false;

      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
         // If we can't determine the device type, default to allow
         phoneDevice = true;
      }

      return phoneDevice;
   }

   /**
    * Parks the request and explains why write-settings access is needed. OK opens the system
    * settings screen for this package and expects a result under
    * Write_Settings_Permission_Request_Code. Cancel, back or any other button clears the pending
    * pair.
    */
   private void requestWriteSettings(int requestCode, int ringtoneType) {
      pendingRequestCode = requestCode;
      pendingRingtoneType = ringtoneType;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                  startActivityForResult(intent, Write_Settings_Permission_Request_Code);
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(final DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
         }
      });
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Parks the request, then checks the storage permission needed to write the sound file. Without
    * it the permission is requested, after an explanation dialog if the platform says one is due,
    * and onRequestPermissionsResult finishes the job. With it the sound is set at once and the
    * pending pair cleared.
    */
   private void setRingtoneWithPermission(final int requestCode, final int position) {

      pendingRequestCode = requestCode;
      pendingRingtoneType = position;

      // Writing the ringtone file needs the external storage permission
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // Explain the request first, then ask for the permission if the user agrees
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {

                     case DialogInterface.BUTTON_POSITIVE:
                        // Uses the parked code, so onRequestPermissionsResult can map the answer
                        // back to ringtone, notification or alarm.
                        ActivityCompat.requestPermissions(Radio254443.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
               }
            });
         }
         else {

            // No explanation needed, request the permission now
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }

         // The pending pair stays set, because onRequestPermissionsResult reads the position from
         // it.
         return;
      }

      switch (requestCode) {

         case RingtoneRequest:
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;

         case NotificationRequest:
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case AlarmRequest:
            setRingtone(position, RingtoneManager.TYPE_ALARM);
            break;

         default:
            break;
      }

      pendingRequestCode = -1;
      pendingRingtoneType = -1;
   }

   // Builds the "listening to" text for a track: title with artist, album and year, plus the uri for links.
   private String describeItem(AudioItem audioItem) {

      // Title Song with artist A and year 1999 gives Song (A, 1999). Song with album B and year
      // 1999 gives Song (B, 1999). A title alone gives Song. A link then gets a space and its uri
      // appended. Without a title the uri alone is used. The text always passes through the
      // listening_to string.
      String info = "";
      if (audioItem != null) {
         String title = audioItem.title;
         if (title != null && title.length() > 0) {
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;

            String artist;
            String album;
            String year;

            artist = audioItem.artist;
            if (artist != null && artist.length() > 0) {
               hasArtist = true;
            }

            album = audioItem.album;
            if (album != null && album.length() > 0) {
               hasAlbum = true;
            }

            year = audioItem.year;
            if (year != null && year.length() > 0) {
               hasYear = true;
            }

            if (hasArtist || hasAlbum || hasYear) {
               info = title + " (";
               if (hasArtist) {
                  info += artist;
                  if (hasAlbum) {
                     info += ", " + album;
                  }
                  if (hasYear) {
                     info += ", " + year;
                  }
               }
               else {
                  if (hasAlbum) {
                     info += album;
                     if (hasYear) {
                        info += ", " + year;
                     }
                  }
                  else if (hasYear) {
                     info += year;
                  }
               }
               info += ")";
            }
            else {
               info = title;
            }

            if (audioItem.isLink()) {
               if (info.length() > 0) {
                  info += " ";
               }
               info += audioItem.uri;
            }
         }
         else {
            String itemUri = audioItem.uri;
            if (itemUri != null && itemUri.length() > 0) {
               info = audioItem.uri;
            }
         }
      }

      info = getString(R.string.listening_to, info);

      return info;
   }

   private boolean isPlayingThisPlaylist() {
      // True only when the service is bound and its playlist represents the same collection as
      // this one.
      return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
   }

   private boolean hasNewHtml(String uri) {
      // A null uri counts as not new, so live streams without a uri skip the network fetch.
      return uri != null && !uri.equals(lastBadHtml);
   }

   private boolean hasCachedFile(String path) {
      // Called from CacheSyncTask's background thread. It resolves the cache path through the
      // service and checks the file on disk; a null or empty name counts as not cached.
      return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
   }

   private void expandPlaylist() {
      // Puts an expander-built playlist with the current shuffle mode into the manager's shared
      // slot. It then sends the resource array ids and asks for a save after expanding.
      // PlaylistManagerReceiver handles the EXPANDED or ERROR reply, and the refresh animation
      // runs until then.
      Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio254443.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio254443_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Radio254443/radio_playlist_408352_260045_254443";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.playlistId = getClass().getName();
      Radio254443_PlaylistManager.setSharedPlaylist(expander.build());
      intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254443_track_files);
      intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254443_track_titles);
      intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254443_track_descriptions);
      intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254443_track_types);
      intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio254443_playlist.json");
      intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      startRefreshProgress();
   }

   /**
    * Starts the action-view animation on the refresh item if it exists. Otherwise it records the
    * request, so onCreateOptionsMenu starts it when the item is built.
    */
   private void startRefreshProgress() {

      // If the action item has not been added yet, we'll do it in onCreateOptionsMenu()
      refreshInProgress = false;
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      }
      else {
         refreshInProgress = true;
      }
   }

   private void stopRefreshProgress() {
      // Collapses the action view and clears the deferred flag, so the animation is not restarted
      // later.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshInProgress = false;
   }

   private void startBlinking() {
      if (blinkHelper != null) {
         blinkHelper.start();
      }
   }

   private void stopBlinking() {
      // Stops the timer only when the time view exists, then leaves the time visible.
      if (blinkHelper != null && timeCurrentView != null) {
         blinkHelper.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   private void resetProgress() {
      // Clears both the seek bar and the time text; used when playback stops.
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * Creates the adapter on the first call and swaps the playlist on later calls. It then scrolls
    * to the saved first-visible row and handles a pending autoplay, which needs both a playlist
    * and a bound service; otherwise onServiceConnected handles it.
    */
   private void refreshAdapter() {

      if (recyclerView == null) return;

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio254443));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
         int index = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }

      if (playlist != null && audioService != null) {
         boolean interruptPlayback = false;
         // An autoplay plays only if the service is stopped, or paused on a different playlist.
         // Example: with autoPlayTrack 2 and the service paused on this playlist, nothing starts
         // and the paused track is kept. autoPlayTrack still resets to -1.
         if (autoPlayTrack >= 0) {
            interruptPlayback = playlist.isSame(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !interruptPlayback)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (autoPlayPending) {
            interruptPlayback = playlist.isSame(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !interruptPlayback)) {
               playTrack(0);
            }
         }
         else {
            return;
         }
         autoPlayPending = false;
      }
   }

   // Hands a newly loaded playlist to the audio service, keeping the service's current track where possible.
   private void syncServicePlaylist(Playlist loadedPlaylist) {
      // The loaded playlist is handed over when the service has no playlist, when the service
      // holds this activity's playlist object, or when it holds an equivalent collection. In the
      // last two cases the loaded playlist first takes the service's player state, and in the last
      // case its current track too. Any other playlist in the service is left alone.
      if (audioService != null && loadedPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            if (!servicePlaylist.equals(playlist)) {

               if (!servicePlaylist.isSame(loadedPlaylist)) {
                  return;
               }

               // Find current service track and use it to set loaded playlist track index.
               int currentTrackIndex = servicePlaylist.getCurrentIndex();
               if (currentTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                  AudioItem serviceItem = audioService.getCurrentItem();
                  if (serviceItem != null) {
                     currentTrackIndex = loadedPlaylist.indexOf(serviceItem);
                     if (currentTrackIndex == -1) {
                        currentTrackIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                     }
                  }
                  else {
                     currentTrackIndex = -1;
                  }
               }
               if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                  loadedPlaylist.setCurrentIndex(currentTrackIndex);
               }
            }
            // The loaded playlist takes the service's player state, so the rows reflect what is
            // actually playing.
            loadedPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(loadedPlaylist);
         audioService.playerType = 3;
      }
   }

   /** Receives broadcasts from the playlist manager. */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      /**
       * Handles the PlaylistManager replies. Loaded or expanded playlists replace the local one,
       * and a failed load falls back to an expand. Expand errors stop the refresh animation.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("net.mivorio.dev260045.app408352.Radio254443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Whether the service has no playlist or is using this collection's playlist
            boolean playingCollectionPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

            // Repeat mode carries over from the previous playlist and shuffle mode from
            // preferences, replacing whatever the loaded data held.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Radio254443_PlaylistManager.getSharedPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshAdapter();

               // Writes the loaded playlist back through the manager with the carried-over modes.
               savePlaylist();

               // Match audio service with the newly loaded playlist
               if (playingCollectionPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               refreshPlaybackUi();

               // A paused session on this playlist makes the time blink, just as in
               // onServiceConnected.
               if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         }
         else if ("net.mivorio.dev260045.app408352.Radio254443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            // A load that produced no playlist starts a full expand from the resource arrays
            // instead.
            expandPlaylist();
         }
         else if ("net.mivorio.dev260045.app408352.Radio254443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Whether the service has no playlist or is using this collection's playlist
            boolean playingCollectionPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Radio254443_PlaylistManager.getSharedPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshAdapter();

               // Match audio service with the newly loaded playlist
               if (playingCollectionPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            stopRefreshProgress();
         }
         else if ("net.mivorio.dev260045.app408352.Radio254443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

         }
         else if ("net.mivorio.dev260045.app408352.Radio254443.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // The status string names a PlaylistStatus constant; valueOf throws
               // IllegalArgumentException for any other name.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_LOADING:
                     break;

                  case ERROR_EXPANDING:
                     stopRefreshProgress();
                     break;

                  case ERROR_SAVING:
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   /** Receives broadcasts from the audio cache service. */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Receives broadcasts from the audio service.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      /**
       * Broadcasts are dropped unless the service is on this playlist, so playback from another
       * screen does not change these controls.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist()) {
            return;
         }

         if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {

            String stateString = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
            intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
            // The state extra names a PlaybackState constant; valueOf throws for any other name,
            // including null.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
            switch (playbackState) {

               case Stopped:

                  // Stopping resets the seek bar and time, shows the play button and stops
                  // blinking. The title is cleared unless it already reads no_track.
                  resetProgress();
                  updateControls(false);
                  stopBlinking();

                  // Get rid of any previous title, except "No track"
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Preparing:

                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updateControls(true);
                  stopBlinking();

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  break;

               case Playing: {
                  refreshPlaybackUi();

                  updateControls(true);
                  stopBlinking();
                  break;
               }

               case Paused:

                  updateControls(false);
                  // Pausing shows the play button and makes the time blink until playback resumes
                  // or stops.
                  startBlinking();
                  break;

               default:
                  break;
            }

            // Force the adapter to update if it exists
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {

            if (seekBar != null) {
               // The seek position is written both as seek bar progress and as formatted time;
               // without a cached seek bar only the time text changes.
               int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormatter.format(seekPosition));
            }
            else {
               int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
               setCurrentTime(TimeFormatter.format(seekPosition));
            }
         }
         else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");

            // Empty text becomes the no_track string. While the service is stopped, other text is
            // blanked unless the title already reads no_track.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            }
            else {

               // Clear the text while stopped, unless the current status is "No track"
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     nowPlayingText = "";
                  }
               }
            }

            setTrackTitle(nowPlayingText);
         }
         else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {

         }
         else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {

            String message = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
            // Service error messages replace the title text.
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   /** Receives broadcasts from the set ringtone service. */
   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Keeps statusText in step with the view, so the title survives recreation through the instance
    * state.
    */
   private void setTrackTitle(String title) {

      // Update saved title
      statusText = title;

      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }
   private void setCurrentTime(String text) {

      if (timeCurrentView == null) {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(text);
      }
   }
   /**
    * The pause button shows only when playing is true and the service is on this playlist; the
    * play button shows in every other case. Example: the service playing another screen's playlist
    * still leaves play visible here.
    */
   private void updateControls(boolean playing) {

      boolean visibility = playing && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (visibility) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (visibility) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Does nothing unless the service is bound and on this playlist. The title is fetched from the
    * service only when trackTitleView is null, which happens after onStop, after playTrack clears
    * it, or before first use. A position of -1 shows 0:00. While playing it restarts
    * progressUpdater, removing any queued copy first so only one chain runs.
    */
   private void refreshPlaybackUi() {
      if (audioService != null && isPlayingThisPlaylist()) {
         if (audioService.isActive()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int currentTime = audioService.getPosition();
            setCurrentTime(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null) {
               timeCurrentView.removeCallbacks(progressUpdater);
               timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
         }
         else {
            setCurrentTime("0:00");
         }
         updateControls(audioService.isPlaying());
      }
   }

   /**
    * Reschedules itself every 1000 ms while the service plays, posting to whichever of seekBar or
    * timeCurrentView is in use. When playback stops the chain ends, until refreshPlaybackUi starts
    * it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {

         if (audioService != null) {
            if (seekBar != null) {
               int currentTime = audioService.getPosition();
               if (currentTime != -1) {
                  seekBar.setProgress(currentTime);
                  setCurrentTime(TimeFormatter.format(currentTime));
               }
               else {
                  seekBar.setProgress(currentTime);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else {
               int currentTime = audioService.getPosition();
               if (currentTime != -1) {
                  setCurrentTime(TimeFormatter.format(currentTime));
               }
               else {
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  timeCurrentView.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Clears the pending fetch state at once, then posts the dialog work to the main-thread handler
    * so it runs there whichever thread calls in.
    */
   void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
      pendingTask = null;
      pendingTrackItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(GettingTrackInfoDialog);

               String shoutcast;

               // Null or the empty sentinel, compared by identity, shows only the item title and
               // description. Otherwise the fetched title is added after a blank line, for example
               // Station, a blank line, then Song. The shoutcast text lists online status, current
               // and unique listeners, peak, maximum and bitrate, one per line.
               if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty()) {
                  trackInfoTitle = audioItem.title;
                  shoutcast = "";
               }
               else {
                  String newline = System.getProperty("line.separator");

                  trackInfoTitle = audioItem.title;
                  String trackTitle = trackInfo2.getTitle();
                  if (trackTitle.length() > 0) {
                     trackInfoTitle += newline + newline + trackInfo2.getTitle();
                  }

                  // Format shoutcast info
                  shoutcast = getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  shoutcast += newline + getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners);
                  shoutcast += newline + getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners);
                  shoutcast += newline + getString(R.string.metadata_max_listeners, trackInfo2.maxListeners);
                  shoutcast += newline + getString(R.string.metadata_bitrate, trackInfo2.bitrate);
               }

               trackInfoShoutcast = shoutcast;
               // Radio info has no artist, album or year, so those sections are always hidden.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TrackInfoDialog);

               hasNewHtml(audioItem.uri);
            }
         });
      }
   }

   /**
    * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
    * PlaylistManagerReceiver handles.
    */
   private void loadPlaylist(long maxAgeMilliseconds) {

      // Request PlaylistManager to do a load in the background
      Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio254443.PlaylistManager.action.LOAD", null, this, Radio254443_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio254443_playlist.json");
      intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(intent);
   }

   /**
    * The playlist travels through the manager's static shared slot, so the slot is filled before
    * the SAVE intent goes out.
    */
   private void savePlaylist() {

      Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio254443.PlaylistManager.action.SAVE", null, this, Radio254443_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio254443_playlist.json");
      Radio254443_PlaylistManager.setSharedPlaylist(this.playlist);
      startService(intent);
   }

   /**
    * The order is the saved PLAYLIST_MODE preference, then the playlist's mode, then the
    * service's, then SEQUENTIAL. setPlaylistMode writes the preference with name(), so valueOf
    * reads back the same constant.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences preferences = getAppPreferences();
      String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
      Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

      if (shuffleMode == null) {

         // Try to get the shuffle mode from the playlist if it exists
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   private SharedPreferences getAppPreferences() {
      // Preferences shared by name, separate from the activity-private ones used for list
      // position.
      return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Maps the three RingtoneManager types to display names for the error toasts. Any other type
    * throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {

      int id = 0;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return getString(id);
   }

   private void showToast(String format) {
      // Null or empty text shows nothing. Otherwise the single cached toast is updated and shown.
      if (format != null) {
         if (format.length() > 0) {

            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(format);
               toast.show();
            }
         }
      }
   }

   /**
    * Moves the playlist cursor, then starts the service on that index only if the adapter has an
    * item there and the service is bound. The title view is dropped, so refreshPlaybackUi reads
    * the new title. A bind is started here when none is active yet.
    */
   private void playTrack(final int trackIndex) {

      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      AudioItem audioItem = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
         audioItem = (AudioItem) adapter.getItem(trackIndex);
      }
      if (audioItem != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Radio254443.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
               serviceStarted = true;
               bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
               refreshPlaybackUi();
            }
         }
      }
   }

   private void savePlaylistState() {
      if (layoutManager != null) {

         // Get the first completely visible item using the layout manager
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION, for example with an empty list, is stored as 0.
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }

         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the values are on disk before onPause returns.
               editor.commit();
            }
         }
      }
   }

   /**
    * Applies the mode to the service and the playlist when present, saves it under REPEAT_MODE and
    * shows the optional toast text.
    */
   private void setRepeatMode(final Playlist.RepeatMode repeatMode, String format) {

      // Update the audio service if it exists
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      // Update the repeat mode if the playlist exists
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      // Save the repeat mode in the preferences
      SharedPreferences preferences = getAppPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (format != null && format.length() > 0) {
         showToast(format);
      }
   }

   /**
    * Sets the mode on both the local and the service playlist, since they may be different
    * objects. It then saves it under PLAYLIST_MODE, which getShuffleMode reads first.
    */
   private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, String format) {

      // Update this playlist and the service playlist if they exist
      Playlist servicePlaylist = null;
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
      }

      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
      }

      // Save the shuffle mode in the preferences
      SharedPreferences preferences = getAppPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (format != null && format.length() > 0) {
         showToast(format);
      }
   }

   /**
    * Refuses without mounted external storage, without a valid item, for live streams, and for a
    * ringtone on a device without a phone, each time with a toast. Otherwise it hands the item,
    * the audio folder and the type to SetRingtoneService.
    */
   private void setRingtone(int position, int ringtoneType) {

      if (!"mounted".equals(Environment.getExternalStorageState())) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist != null) {

         AudioItem audioItem = null;
         if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
         }

         if (audioItem != null) {

            if (audioItem.stream.isLive()) {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               return;
            }

            // A ringtone is only offered on devices with a phone
            if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }

            // The ringtone is set by a service
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
         }
         else {
            Toast.makeText(Radio254443.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(Radio254443.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Connects to the audio service.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {

      // Adopts the service's playlist when it holds an equivalent non-empty collection, so both
      // share one instance. If the service has no playlist or an empty one, it is given the
      // activity's playlist. A non-empty foreign playlist is left alone. A pending autoplay is
      // handled afterwards.
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

         // We've bound to the service, cast the IBinder and get the audio service instance.
         ServiceBinder binder = (ServiceBinder) iBinder;
         audioService = (AudioService) binder.service.get();

         serviceBound = true;

         refreshPlaybackUi();

         if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         // Match the audio service to our playlist if possible.
         if (playlist != null && audioService != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSame(servicePlaylist)) {

                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setResumePending(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {

               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setResumePending(false);
            }

            if (autoPlayTrack >= 0) {
               // The same stopped or paused-elsewhere rule as in refreshAdapter. autoPlayTrack and
               // autoPlayPending are cleared either way.
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (Radio254443.this.autoPlayPending) {
               Radio254443.this.playTrack(0);
               Radio254443.this.autoPlayPending = false;
            }
         }
      }

      // Only serviceBound is cleared here; serviceStarted stays true until onStop resets it.
      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         serviceBound = false;
      }
   };

   /**
    * Fills audioCacheService when connected and loads this screen's cache file. Every user of that
    * field checks it for null.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

         // We've bound to the service, cast the IBinder and get the audio cache service instance.
         ServiceBinder binder = (ServiceBinder) iBinder;
         audioCacheService = (AudioCacheService) binder.service.get();

         cacheConnected = true;

         // Bind to the proper cache file
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadFile("Radio254443_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         cacheConnected = false;
         cacheLoader = null;
      }
   };

   /**
    * Reconciles each playlist item's cache record with the files on disk and the service's
    * playback, off the main thread, and redraws the list afterwards if anything changed. The
    * activity field must be set before execute, because doInBackground reads playlist and both
    * services through it.
    */
   final class CacheSyncTask extends AsyncTask {

      Radio254443 activity;

      @Override
      protected final void onPostExecute(Object result) {

         Boolean changed = (Boolean) result;
         // changed is the Boolean from doInBackground; a cancelled task skips the redraw.
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         // Loops stop early once the task is cancelled. Without a bound cache service nothing is
         // checked and false is returned.
         Playlist playlist = activity.playlist;
         boolean changed = false;
         if (playlist != null && activity.audioCacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean stillPlayingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
               // When the service plays another playlist, the current item is a none sentinel, so
               // no row counts as the playing one.
               AudioItem playingItem = stillPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String filename = audioItem.uri;
                     boolean sameItem = audioItem.matches(playingItem);
                     if (activity.audioCacheService.hasItem(filename)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                        // A pinned entry whose file is gone, or with caching turned off, is
                        // unpinned.
                        if (cacheItem.cached) {
                           if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                              activity.audioCacheService.setPinned(filename, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                              activity.audioCacheService.setPinned(filename, true);
                           }
                           else {
                              activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, queued items that are still eligible are sent to
                        // the cache service. Rows marked playing or streaming that are no longer
                        // the service's current track become STOPPED.
                        if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                           if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                              activity.audioCacheService.downloadFile(audioItem.uri);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!stillPlayingThisPlaylist || !sameItem)) {
                           activity.audioCacheService.setState(filename, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The service's current track gets STREAMING, PLAYING or PAUSED from the live
                     // player. A current track that is neither playing nor paused is skipped and
                     // keeps its state.
                     if (stillPlayingThisPlaylist && sameItem) {
                        CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           }
                           else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else {
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setState(filename, newState);
                        changed = true;
                     }
                  }
               }
            }
            else {
               // With no bound audio service only the pin and download checks run, and each
               // touched item marks the list as changed.
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String filename = audioItem.uri;
                     if (activity.audioCacheService.hasItem(filename)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                        if (cacheItem.cached) {
                           if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setPinned(filename, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                              activity.audioCacheService.setPinned(filename, true);
                           }
                           else {
                              activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService audioCacheService = activity.audioCacheService;
         }
         return changed;
      }
   }

}
