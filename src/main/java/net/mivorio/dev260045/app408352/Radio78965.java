/*
 * Runs a radio-style playlist screen. It shows the playlist in a RecyclerView and sends play,
 * pause, stop, previous and next requests to a bound AudioService as started intents. It then
 * mirrors that service's state back into the controls from local broadcasts. The playlist is built
 * directly from resource arrays, unless those arrays mark it expandable; in that case
 * Radio78965_PlaylistManager loads, expands and saves it, and its broadcasts replace the shared
 * playlist field and hand the new list to the service. onStart binds the service and registers
 * three receivers, and onStop undoes both. Track info dialogs, ringtone permission flows and the
 * shuffle and repeat preferences all read and change the same playlist and pending-state fields.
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
 * Implements the adapter's click and context-menu callbacks. The PlaylistAdapter created in
 * refreshPlaylistView can then send row taps to onItemClick and long presses to
 * onCreateItemContextMenu on this activity.
 */
public class Radio78965 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Each key must be
     * spelled the same in both places, or the restored value silently falls back to the Bundle
     * default: false, null, or the 0 passed for the scroll offset.
     */
    final private static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    final private static String BAD7_HTML_KEY = "LastBad7Html";
    final private static String GETTING_INFO_ITEM_KEY = "GettingTrackInfo";
    final private static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    final private static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    final private static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    final private static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    final private static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    final private static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    final private static String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    final private static String STATUS_TEXT_KEY = "StatusText";
    final private static String REFRESH_PROGRESS_KEY = "StartProgressWhenActionReady";
    final private static String REQUEST_REFRESH_KEY = "NeedRefreshAction";
    final private static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with the tag "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Filled in by playerConnection.onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous and the activity runs before it completes, so every use checks for null first.
     */
    private AudioService audioService;
    /**
     * serviceBindRequested stops onStart and playTrackAt from binding twice while a bind is in
     * flight. serviceBound turns true only when the connection callback runs, and onStop resets
     * both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance, and the playlist manager broadcasts may replace it with a newly loaded one, so
     * code should not keep a separate reference to it across those events.
     */
    private Playlist playlist;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo only while it still holds -1.
     */
    int themeColor = -1;
    private String statusText;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    private int lastColor = -536870913;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    private int toolbarColor;
    /**
     * Derived from lastColor by ThemeUtils.getTintColor when the toolbar theme attribute resolves;
     * otherwise applyToolbarColors leaves it equal to lastColor.
     */
    private int themedColor = -536870913;

    /**
     * Whether the refresh menu action is kept. It is set whenever the playlist is expandable, and
     * it is saved and restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start the spinner once the item is inflated.
     */
    private boolean showRefreshProgress;
    private boolean playlistExpandable;

    /**
     * Null whenever the current menu has no refresh action; the start and stop spinner methods
     * check it before expanding or collapsing the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Overwritten on every onStart from PodcastPreferences, so the initial STREAM value only holds
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Asks for track 0 to be played once the playlist and the service are both present;
     * refreshPlaylistView and onServiceConnected use the request and reset it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Kept and reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queuing a second toast.
     */
    private Toast toast = null;


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rebuilt each time the menu is invalidated. The share item is forced into the action bar or
     * removed, depending on shareMenuShown. The refresh item is kept only when needRefreshAction
     * is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareMenuShown)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if(null != shareItem)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here so later spinner calls can reach it. A
        // showRefreshProgress request recorded before the menu existed is replayed now.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(showRefreshProgress)
            {
                startRefreshIndicator();
            }
        }
        else
        {
            // Cleared so the spinner methods do not act on an item that is no longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    /**
     * Each case records in handled whether it used the item, and anything not used falls through
     * to the superclass in the return statement.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final boolean handled;
        final int id = item.getItemId();
        switch(id)
        {
            // This option always shows the no_current_track toast and counts as handled.
            case R.id.goto_current_track:
            {
                Toast.makeText(Radio78965.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            // The three repeat options count as handled only when a playlist exists; with no
            // playlist the item is passed on to the superclass unchanged.
            case R.id.repeat_mode_single:
                if(null != this.playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if(null != this.playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if(null != this.playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            // The shuffle mode is stored even when there is no playlist, and because handled stays
            // false the item is also offered to the superclass afterwards.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // The stop intent is built from the service's own action string and class, so it can
            // only be sent once binding has produced audioService. Without the service nothing is
            // sent, but the item still counts as handled.
            case R.id.stop:
                if (null != audioService)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The share text is chosen in three tiers. The first is the service's now-playing text
            // plus the current item's URL. The second is the local playlist's current item. The
            // last is a generic message that names the app.
            case R.id.share:
            {
                String shareMessage = "";
                if(null != audioService && audioService.hasCurrentTrack())
                {
                    final String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so the shared text never quotes it as
                    // if it were a song title.
                    if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                    {
                        shareMessage = getString(R.string.listening_to, currentTitle);
                    }

                    // Example: a title "Song A" and URL u give the listening_to text for "Song A",
                    // a space, then u. With no usable title the message is just u.
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if(null != currentItem && currentItem.hasUrl())
                    {
                        if(shareMessage.length() > 0)
                        {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.url;
                    }
                }
                else if(null != this.playlist && this.playlist.getIndex() != -1)
                {
                    shareMessage = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // An empty message after both tiers falls back to listening_to with the app name,
                // so the share intent never carries empty text.
                if(shareMessage.length() == 0)
                {
                    shareMessage = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // Saves the scroll position first, then asks the playlist manager to rebuild the list.
            // The PLAYLIST_EXPANDED broadcast later swaps in the new playlist and stops the
            // spinner that expandPlaylist starts.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Runs every time a managed dialog is about to be shown. For the track info dialog it copies
     * the stored trackInfo fields into the inflated view. For the progress dialog it starts the
     * background task that fetches those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // trackInfoView is created in onCreateDialog, so it is null until the track info
                // dialog has been built at least once.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    // Artist, album, year, shoutcast and description all follow the same pattern.
                    // The heading, separator and text are shown together when the value is
                    // non-empty and are all hidden otherwise, so the dialog never shows an empty
                    // heading.
                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistSeparatorView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistSeparatorView != null) {
                            artistSeparatorView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistSeparatorView != null) {
                            artistSeparatorView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumSeparatorView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumSeparatorView != null) {
                            albumSeparatorView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumSeparatorView != null) {
                            albumSeparatorView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearSeparatorView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearSeparatorView != null) {
                            yearSeparatorView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearSeparatorView != null) {
                            yearSeparatorView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastSeparatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSeparatorView != null) {
                            shoutcastSeparatorView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastSeparatorView != null) {
                            shoutcastSeparatorView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionSeparatorView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionSeparatorView != null) {
                            descriptionSeparatorView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted instead of applied directly, so it runs after
                            // the new description text has been laid out and the content is tall
                            // enough to reach trackInfoScrollY.
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionSeparatorView != null) {
                            descriptionSeparatorView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // pendingTrackItem is set by the context menu's track info choice before showDialog is
            // called, or restored from the Bundle after recreation. A null item posts the error
            // runnable instead of starting a task.
            case DIALOG_GETTING_INFO: {
                final AudioItem item = pendingTrackItem;
                if(item != null) {
                    // A live stream is queried with StreamInfoTask2 only when its URL differs from
                    // lastBadHtml. Otherwise an empty result is shown at once, with no request.
                    if (item.source.isLive()) {
                        if (isNewBadHtml(item.url)) {
                            pendingTrackItem = item;
                            final StreamInfoTask2.ResultCallback listener = new Radio78965ResultListener(this, item);
                            final StreamInfoTask2 task = new StreamInfoTask2(listener);
                            // The task is kept in pendingTask so the progress dialog's cancel
                            // listener and onDestroy can cancel it.
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final TrackInfoListener listener2 = new Radio78965TrackInfoListener(this, item);
                        // Bundled asset files are opened through the AssetManager. The path is
                        // prefixed with the playlist folder when there is one: folder "radio" and
                        // url "a.mp3" give "radio/a.mp3", and with no folder the url alone is
                        // used.
                        if (item.isAsset()) {
                            final AssetInfoTask task2 = new AssetInfoTask(listener2);
                            pendingTask = task2;
                            try {
                                final String assetName = item.url;
                                final String folder = null != playlist ? playlist.folder : null;
                                final String path;
                                if (null != folder && !"".equals(folder)) {
                                    path = folder + "/" + assetName;
                                } else {
                                    path = assetName;
                                }

                                final AssetFileDescriptor fd = getAssets().openFd(path);
                                task2.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    final Runnable runnable2 = new Radio78965ResetTrackInfo(this, item);
                                    handler.post(runnable2);
                                }
                            }
                        } else {
                            // Any other non-live item, such as a remote file, is read with
                            // StreamInfoTask, using the same listener as the asset branch.
                            final StreamInfoTask task3 = new StreamInfoTask(listener2);
                            pendingTask = task3;
                            task3.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    final Runnable runnable3 = new Radio78965ErrorRunnable(this);
                    handler.post(runnable3);
                }
                break;
            }
        }
    }



    /**
     * Called with a fetch result. It clears the pending state at once and posts the UI work
     * through handler, so the dialog changes run on the main thread. The posted work closes the
     * progress dialog, fills the trackInfo fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingTrackItem = null;
        if(handler != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog rather than just hiding it, so the
                    // next request builds it afresh in onCreateDialog.
                    removeDialog(DIALOG_GETTING_INFO);

                    String text;
                    // TrackInfo2.empty() is compared by identity, so only that shared instance
                    // counts as having no data; any other instance is formatted.
                    if(info != null && info != TrackInfo2.empty()) {
                        final String eol = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the item title, a blank
                            // line, then the song title. For example "Station" and "Song" give
                            // "Station", an empty line, "Song".
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status is reported as online. The listener, peak, max and
                        // bitrate lines are joined with the platform line separator, with no
                        // separator after the bitrate line.
                        text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        text = text + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;
                        text = text + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
                        text = text + getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
                        text = text + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        text = "";
                    }

                    trackInfoShoutcast = text;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows; only
                    // the shoutcast text and the item's description are shown for these results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top; only a recreated dialog restores an
                    // earlier scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.url);
                }
            };

            handler.post(runnable);
        }
    }

    /**
     * Formats an item for sharing. The title comes first, then in parentheses whichever of album,
     * artist and year are non-empty, joined by ", ", then the URL. Example: title "T", empty
     * album, artist "A", year "1999" and URL u give "T (A, 1999) u". The whole text is wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean notEmpty;
                final boolean notEmpty2;
                final boolean notEmpty3;

                if (album != null && album.length() > 0) {
                    notEmpty = true;
                } else {
                    notEmpty = false;
                }
                if (artist != null && artist.length() > 0) {
                    notEmpty2 = true;
                } else {
                    notEmpty2 = false;
                }
                if (year != null && year.length() > 0) {
                    notEmpty3 = true;
                } else {
                    notEmpty3 = false;
                }

                if (notEmpty || notEmpty2 || notEmpty3) {
                    text += " (";
                    if (notEmpty) {
                        text += album;
                        if (notEmpty2) {
                            text = text + ", " + artist;
                        }
                        if (notEmpty3) {
                            text = text + ", " + year;
                        }
                    } else {
                        if (notEmpty2) {
                            text += artist;
                            if (notEmpty3) {
                                text = text + ", " + year;
                            }
                        } else {
                            if (notEmpty3) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                // An untitled item is described by its URL alone; a null item, or one with neither
                // title nor URL, gives listening_to around an empty string.
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }


    /**
     * Stores the request in the pending pair before anything else, because the permission
     * callbacks receive only a request code and must read the position back from these fields.
     * ringtoneType is also used as the permission request code, which onRequestPermissionsResult
     * switches on.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = position;

        // Without the storage permission the method returns early. The sound is set later from
        // onRequestPermissionsResult, and only if the user grants the permission.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, a confirm dialog asks first. OK requests the
            // permission with the stored type as its code. Cancel, any other button, or dismissing
            // the dialog resets the pending pair to -1.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Radio78965.this, permissions, pendingPermissionType);
                                return;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                return;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };

                final String confirmTitle = getString(R.string.file_save_permission_request);
                showConfirmDialog(confirmTitle, onClick, onCancel);
                return;
            }
            else
            {
                // With no rationale needed, the request goes straight to the system; the pending
                // pair set above stays in place until the result callback clears it.
                final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
                return;
            }
        }

        // Ringtone request types 1, 2 and 3 map to sound types 1, 2 and 4.
        switch(ringtoneType)
        {
            case 1:
                this.setAsSound(position, 1);
                break;
            case 2:
                this.setAsSound(position, 2);
                break;
            case 3:
                this.setAsSound(position, 4);
                break;
        }
        // Cleared after an immediate set, so a later permission result cannot reuse this position.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks Radio78965_PlaylistManager to load the saved JSON playlist, with maxAge given in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * handled by PlaylistManagerReceiver.
     */
    @SuppressWarnings("WeakerAccess")
    private void loadPlaylist(long maxAge)
    {
        final Intent loadIntent = new Intent("net.mivorio.dev260045.app408352.Radio78965.PlaylistManager.action.LOAD", null,this, Radio78965_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78965_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The same click listener serves both buttons, so it must tell them apart by the which
     * argument. Dismissing with back or an outside touch calls onCancel instead.
     */
    @SuppressWarnings("WeakerAccess")
    private void showConfirmDialog(final String confirmText, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(confirmText).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The view is looked up on first use and cached. If the layout has no such view, the text is
     * dropped without error.
     */
    private void setCurrentTimeText(String text)
    {
        if(null == currentTimeView)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(null != currentTimeView)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise the request is
     * remembered in showRefreshProgress and replayed by onCreateOptionsMenu once the menu is
     * built.
     */
    private void startRefreshIndicator()
    {
        if(null != refreshMenuItem)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            this.showRefreshProgress = false;
        }
        else
        {
            this.showRefreshProgress = true;
        }

        return;
    }

    /**
     * Collapses the action view when there is one, and always clears the remembered request so a
     * later menu rebuild does not restart the spinner.
     */
    private void stopRefreshIndicator()
    {
        if(null != refreshMenuItem)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        this.showRefreshProgress = false;
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed to requestPermissions. They map to sound
     * types 1, 2 and 4, the same mapping setRingtoneWithPermission uses.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // An empty grantResults array counts as a denial, so nothing is set and only the
                // pending pair is cleared below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingPermissionItem, 1);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingPermissionItem, 2);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingPermissionItem, 4);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending pair is cleared for every request code, including codes handed to the
        // superclass.
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml; a null URL is never new. It
     * only reads lastBadHtml and does not change it.
     */
    private boolean isNewBadHtml(final String url)
    {
        final boolean isNew = url != null && !url.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Null or empty text is ignored, so callers can pass an optional message straight through.
     */
    private void showToast(String text)
    {
        if(null != text && text.length() > 0)
        {
            if(null == toast)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(null != toast)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * From API 23 (M) onward, writing system settings needs access the user grants explicitly.
     * Earlier versions report true here without a check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final boolean writable = Settings.System.canWrite(this);
            return writable;
        }

        return true;
    }

    /**
     * Saves the pending pair, then asks for confirmation before opening the system write-settings
     * screen for this package. That screen is started for result with request code 50, and
     * onActivityResult continues from the saved pair if access was granted.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int position)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = position;

        final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final Uri packageUri = Uri.parse("package:net.mivorio.dev260045.app408352");
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(packageUri);
                        startActivityForResult(intent, 50);
                        return;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        return;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                }
            }
        };

        final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };

        final String confirmTitle = getString(R.string.write_settings_permission_request);
        showConfirmDialog(confirmTitle, onClick, onCancel);
    }

    /**
     * Applies the mode to both the screen's playlist and the service's playlist, which can be
     * different objects. It then stores the mode's name under PLAYLIST_MODE so getPlaylistMode
     * returns it later.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(null != this.playlist)
        {
            this.playlist.shuffleMode = mode;
        }

        Playlist playlist = null;
        if (null != this.audioService)
        {
            playlist = this.audioService.getPlaylist();
        }

        if (null != playlist)
        {
            playlist.shuffleMode = mode;
        }

        // commit writes the preference synchronously on the calling thread before returning.
        final SharedPreferences preferences = getAppPreferences();
        SharedPreferences.Editor editor = null;
        if(null != preferences)
        {
            editor = preferences.edit();
            if(null != editor)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(null != message && message.length() > 0)
        {
            showToast(message);
        }
    }


    /**
     * The repeat mode is set through the service's setter rather than its playlist field, then on
     * the local playlist, and is finally stored as REPEAT_MODE in the shared preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(null != audioService)
        {
            audioService.setRepeatMode(mode);
        }

        if(null != playlist)
        {
            this.playlist.repeatMode = mode;
        }

        final SharedPreferences preferences = getAppPreferences();
        SharedPreferences.Editor editor = null;
        if(null != preferences)
        {
            editor = preferences.edit();
            if(null != editor)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(null != message && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Re-reads the player type and binds the audio service once per start; the flags stop a second
     * bind while one is pending. It registers the three local receivers that onStop removed, then
     * refreshes the controls from any service state already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBindRequested)
        {
            serviceBindRequested = true;
            final Intent startIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the value this screen writes wherever it hands its playlist or a
            // play request to the service.
            startIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(null == this.audioServiceReceiver)
        {
            // AudioServiceReceiver checks for exactly these five actions. The receivers are
            // registered with LocalBroadcastManager, so only broadcasts sent inside this app reach
            // them.
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if(null != this.audioServiceReceiver)
            {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if(null == this.setRingtoneReceiver)
        {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(null != this.setRingtoneReceiver)
            {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if(null == this.playlistManagerReceiver)
        {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78965.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(null != this.playlistManagerReceiver)
            {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // refreshPlaybackUi does nothing until the service is bound and holds this list, so on a
        // first start the real refresh comes from onServiceConnected.
        refreshPlaybackUi();
        return;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Saves the scroll position and playlist state on every pause, so they survive if the process
     * is killed while the screen is in the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainingConfig = false;
        return;
    }

    /**
     * Applies only to expandable playlists. On returning from stopped, an EXPANDED status runs
     * expansion again, and a SAVED status reloads the saved file if it is under a day old
     * (86,400,000 ms).
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(this.playlistExpandable)
        {
            AdManager.resume();

            final PlaylistStatus playlistStatus = Radio78965_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(86400000L);
            }
        }
        return;
    }


    /**
     * Undoes what onStart and playback set up. It stops the pause blinker and the progress ticks,
     * saves an expandable playlist, cancels the cache task, unbinds the audio service and
     * unregisters the receivers, so no callback touches this screen while it is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The time view is made visible again because the blinker may have stopped while it was
        // invisible.
        if(null != titleBlinker && null != currentTimeView) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if(null != currentTimeView)
        {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // The list is saved only when it is expandable and the manager is not saving or expanding.
        if(this.playlistExpandable && !Radio78965_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // cancel(true) lets CacheSyncTask's loop notice isCancelled and stop between items.
        if(null != this.cacheTask)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // serviceBindRequested is reset together with serviceBound so the next onStart requests a
        // fresh binding.
        if (this.serviceBound)
        {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            serviceBindRequested = false;
        }

        if(null != this.audioServiceReceiver)
        {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(null != this.setRingtoneReceiver)
        {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(null != this.playlistManagerReceiver)
        {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // These views are dropped so setTrackTitle and the Stopped broadcast branch look them up
        // again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshIndicator();

        return;
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps the latest
     * title and the audio receiver can compare new text against it.
     */
    private void setTrackTitle(final String text)
    {
        statusText = text;

        if (null == this.trackTitleView)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Cancels any info fetch still running and drops the pending item and service reference, so a
     * late result finds no pending state to act on.
     */
    @Override
    protected void onDestroy()
    {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        this.audioService = null;

        super.onDestroy();
    }


    /**
     * Inflates the radio controls, wires up the buttons and list, restores the dialog and refresh
     * state from the Bundle, then either starts a manager load or builds the playlist from
     * resources. The restore must run before the playlist branch, because showingTrackInfo and
     * handledOrientation choose the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio78965_activity_title);

        // The controls stub is replaced by the radio layout. View.NO_ID keeps the id declared
        // in that layout.
        final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(null != stub)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            final View inflated = stub.inflate();
            if(inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and gets this activity as its click
        // listener, so onClick dispatches on the view id.
        if(null == playButton)
            playButton = (ImageButton)findViewById(R.id.play);
        if(null != playButton)
            playButton.setOnClickListener(this);

        if(null == pauseButton)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(null != pauseButton)
            pauseButton.setOnClickListener(this);

        if(null == stopButton)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(null != stopButton)
            stopButton.setOnClickListener(this);

        // The list's size does not depend on its adapter contents, which setHasFixedSize tells
        // RecyclerView so item changes skip a full relayout.
        this.playlistView = (RecyclerView)findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(layoutManager);

        if(themeColor == -1)
        {
            themeColor = AppInfo.getThemeColor(this);
        }

        boolean handledOrientation = false;
        if(savedInstanceState != null)
        {
            // handledOrientation becomes true when the track info dialog was open, or an info
            // fetch was pending, at the moment of recreation.
            handledOrientation = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            // Restoring lastBadHtml keeps isNewBadHtml's comparison the same across a rotation.
            lastBadHtml = savedInstanceState.getString(BAD7_HTML_KEY);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_INFO_ITEM_KEY);
            if(null != pendingTrackItem)
                handledOrientation = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (null != statusText) {
                this.setTrackTitle(statusText);
            }
            this.showRefreshProgress = savedInstanceState.getBoolean(REFRESH_PROGRESS_KEY);
            this.needRefreshAction = savedInstanceState.getBoolean(REQUEST_REFRESH_KEY);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        final Intent currentIntent = getIntent();
        if(null != currentIntent)
        {
            // AutoPlayTrack in the launching intent selects a track to start once the service and
            // list are ready; -1, the default, means no track.
            this.pendingAutoPlayTrack = currentIntent.getIntExtra("AutoPlayTrack", -1);
            currentIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Unless the manager is loading or expanding, an expandable list is loaded through it;
        // otherwise the list is built here from the resource arrays.
        if(!Radio78965_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio78965_track_types,
                R.array.Radio78965_track_files);
            if(playlistExpandable)
            {
                this.needRefreshAction = true;
                final long maxAge;
                // A fresh start accepts a saved list up to a day old (86,400,000 ms). A recreation
                // with the dialog open or a fetch pending passes 0 instead.
                if(!showingTrackInfo && !handledOrientation)
                {
                    maxAge = 86400000L;
                }
                else
                {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // The list is built synchronously from four parallel resource arrays. Shuffle
                // comes from the stored preference, repeat starts at OFF, and the class name is
                // stored as the playlist id.
                final Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(this);
                source.name = "Radio78965/radio_playlist_408352_260045_78965";
                final Playlist.PlaylistExpander expander = source.withResources(this, R.array.Radio78965_track_files,
                            R.array.Radio78965_track_titles,
                            R.array.Radio78965_track_descriptions,
                            R.array.Radio78965_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();

                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        }
        else
        {
            // Without a Bundle the flags are recomputed from the resources; with one they were
            // already restored above.
            if(savedInstanceState == null)
            {
                playlistExpandable = this.needRefreshAction = Playlist.isExpandable(
                    this,
                    R.array.Radio78965_track_types,
                    R.array.Radio78965_track_files);
            }

            // An expand still running from before recreation shows the spinner again.
            if(Radio78965_PlaylistManager.isExpanding(this))
            {
                startRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        // The current display rotation is recorded in the rotation field.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(null != display) {
            rotation = display.getRotation();
        }

        applyToolbarColors(-1);
        return;
    }


    /**
     * A baseColor of -1 means take the toolbar theme's text color; any other value is used as
     * given. If the theme attribute does not resolve, lastColor keeps its previous value. The
     * icons are tinted with SRC_IN, which keeps each icon's shape and replaces its color.
     */
    private void applyToolbarColors(int baseColor)
    {
        if(baseColor == -1)
        {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeAttr != 0)
            {
                lastColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        }
        else
        {
            lastColor = baseColor;
        }

        // themedColor starts equal to lastColor and is replaced by the theme's tint only when the
        // attribute resolves.
        themedColor = lastColor;
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(themeAttr != 0)
        {
            themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeAttr), lastColor);
        }

        // The play, pause and stop views are found by id each time instead of through the cached
        // fields, so tinting works even when those fields are null.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(null != playImage) {
            playImage.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(null != pauseImage) {
            pauseImage.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if(null != titleTextView)
        {
            titleTextView.setTextColor(lastColor);
        }

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if(null != currentView)
        {
            currentView.setTextColor(lastColor);
        }

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if(null != stopImage)
        {
            stopImage.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * A toolbarColor of -1 leaves the controls' background alone. textColor is always passed on,
     * so a -1 text color falls back to the theme's color in applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if(toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(null != controlsLayout)
            {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }


    /**
     * Negative positions are ignored; anything else goes to playTrackAt, which itself checks that
     * the adapter has an item there.
     */
    @Override
    public final void onItemClick(int position)
    {
        if(position < 0) return;
        this.playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }


    /**
     * Dispatches on the view id, and each branch returns so only one action runs per click.
     */
    @Override
    public void onClick(View view)
    {
        if(null != view)
        {
            final int btnId = view.getId();
            if(btnId == R.id.play)
            {
                // Play hands the local playlist to the service before sending the play intent, so
                // the service plays this screen's list from its current index, or from 0 when
                // there is no playlist.
                if(null != audioService)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", (null != playlist ? playlist.getIndex() : 0));
                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                return;
            }

            if(btnId == R.id.pause)
            {
                if (null != audioService)
                {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            }

            if(btnId == R.id.stop)
            {
                if (null != audioService)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return;
            }

            // When the service already holds this list, previous and next are sent to the service.
            // Otherwise only the local index moves and the list redraws, without starting
            // playback.
            if(btnId == R.id.prev)
            {
                if(isPlaylistPlaying())
                {
                    final Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else if(null != playlist)
                {
                    playlist.previous();
                    RecyclerView.Adapter viewAdapter = playlistView.getAdapter();
                    if(null != viewAdapter)
                    {
                        viewAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            if(btnId == R.id.next)
            {
                if(isPlaylistPlaying())
                {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if(null != playlist)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter viewAdapter = playlistView.getAdapter();
                    if(null != viewAdapter)
                    {
                        viewAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            // The toggle is based on the stored preference rather than the playlist field, and a
            // toast reports the new state.
            if(btnId == R.id.indicator_shuffle)
            {
                final String message;
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else
                {
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
                return;
            }

            // Repeat cycles through OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A
            // missing playlist or repeat mode counts as OFF, so the first tap then selects
            // ONE_TRACK.
            if(btnId == R.id.indicator_repeat)
            {
                final String message;
                Playlist.RepeatMode mode = (null != playlist && null != playlist.repeatMode) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode)
                {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, message);
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, message);
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Each menu item stores the row position as its item id and the action as its group id: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
     * Invalid positions produce no items at all.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        if(null != playlist && this.playlist.isValidIndex(position))
        {
            final AudioItem audioItem = this.playlist.getItem(position);
            if(null != audioItem)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so it is omitted on devices that report
            // PHONE_TYPE_NONE.
            if (ringtoneEnabled && this.hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

        return;
    }

    /**
     * Reads the position back from the item id and dispatches on the group id set in
     * onCreateItemContextMenu. An id of -1, and any unknown group, is passed to the superclass;
     * every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        final int position = menuItem.getItemId();
        if(position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        final int groupId = menuItem.getGroupId();
        switch(groupId)
        {
            // Write-settings access is checked first. Without it the user is sent to the system
            // screen, and the storage permission check comes afterwards in
            // setRingtoneWithPermission.
            case 1:
                if(this.ringtoneEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setRingtoneWithPermission(1, position);
                    }
                    else
                    {
                        this.requestWriteSettingsThenSet(1, position);
                    }
                }
                break;

            case 2:
                if (this.notificationEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setRingtoneWithPermission(2, position);
                    }
                    else
                    {
                        this.requestWriteSettingsThenSet(2, position);
                    }
                }
                break;

            case 3:
                if (this.alarmEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setRingtoneWithPermission(3, position);
                    }
                    else
                    {
                        this.requestWriteSettingsThenSet(3, position);
                    }
                }
                break;

            // Shares the selected row's text built by buildNowPlayingText. A missing playlist or
            // item shows an error toast and starts no activity.
            case 4:
            {
                if (this.shareEnabled)
                {
                    Intent sharingIntent = null;
                    if (null != this.playlist)
                    {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if(null != audioItem)
                        {
                            String message = buildNowPlayingText(audioItem);

                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(null != sharingIntent)
                    {
                        startActivity(sharingIntent);
                    }
                }
                break;
            }

            // Stores the item as pendingTrackItem before showing the progress dialog, because
            // onPrepareDialog reads the item from that field to start the fetch.
            case 6:
            {
                if(null != playlist) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if(null != audioItem) {
                        audioItem.source.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }

            // Queues a download of a cacheable, non-live item, with a PendingIntent that replays a
            // play intent for this position when it finishes. The play intent also carries a
            // PendingIntent for reloading the saved playlist.
            case 11:
            {
                if (null != this.playlist)
                {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (null != audioItem && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        // Separate IdGenerator values keep the two PendingIntent request codes
                        // apart. PendingIntents that differ only in their extras would otherwise
                        // resolve to the same PendingIntent.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        if (null != currentPlaylist)
                        {
                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio78965_PlaylistManager.getPrefix());
                        if (null != title && !title.isEmpty())
                        {
                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio78965_PlaylistManager.createLoadIntent(this, "Radio78965_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (null != autoplayIntent)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent that starts AudioCacheService.
                            if (null != audioCacheService)
                            {
                                audioCacheService.queueDownload(audioItem.url, false, true, autoplayIntent);
                            }
                            else
                            {
                                final Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Downloads without autoplay, again calling the service directly when bound and
            // starting it with an intent when not.
            case 12:
            {
                if (null != this.playlist)
                {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (null != audioItem && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        if (null != audioCacheService)
                        {
                            audioCacheService.downloadFile(audioItem.url);
                        }
                        else
                        {
                            final Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; there is no intent fallback, so the choice
            // does nothing while it is unbound.
            case 13:
            {
                if (null != this.playlist && null != audioCacheService)
                {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (null != audioItem)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }

            // Both group ids play the selected row, the same as a tap on it.
            case 14:
            case 15:
            {
                this.playTrackAt(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause, stop and reset act only when the service holds this same list and the
            // position is its current index, so a menu opened on another row cannot pause or stop
            // the track actually playing.
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isValidTrack = isPlaylistMatch && playlist.isCurrentIndex(position);
                    if (isValidTrack)
                    {
                        audioService.playerType = 3;
                        this.audioService.setAutoStart(false);

                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isValidTrack = isPlaylistMatch && playlist.isCurrentIndex(position);
                    if (isValidTrack)
                    {
                        audioService.playerType = 3;
                        this.audioService.setAutoStart(false);

                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            // Resetting writes a cache progress of 0 for the row. The service position is reset
            // only for the current track, and the list redraws whenever a progress value was
            // written.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isValidTrack = isPlaylistMatch && playlist.isCurrentIndex(position);
                    boolean progress2Set = false;
                    if (isValidTrack)
                    {
                        audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPosition();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        progress2Set = true;
                    }
                    else if (null != audioCacheService)
                    {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        progress2Set = true;
                    }

                    if (progress2Set)
                    {
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached download for the row, directly when the cache service is bound
            // and through a DELETE intent otherwise.
            case 19:
            {
                if (null != this.playlist)
                {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (null != audioItem)
                    {
                        if (null != audioCacheService)
                        {
                            audioCacheService.deleteDownload(audioItem.url);
                        }
                        else
                        {
                            final Intent deleteIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * The answer comes from the shared static parentChecker, asked with the tag "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        final boolean isDetail = false;
        return isDetail;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio78965_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. Access
     * is re-checked with canWriteSettings rather than trusting resultCode. If it is granted, the
     * flow continues to the storage permission step with the saved pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(this.canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingPermissionItem != -1)
                {
                    this.setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            }
            else
            {
                this.pendingPermissionType = -1;
                this.pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The ad view is attached again to the same content layout once the superclass has finished
     * its delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Builds each managed dialog once; onPrepareDialog then fills it with fresh data each time it
     * is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;
        switch(id)
        {
            case DIALOG_GETTING_INFO:
            {
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog so it is
                // rebuilt next time. If no task is pending, nothing is cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        final TrackInfoTask task = pendingTask;
                        if(task != null) {
                            task.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not treat the dialog as still open.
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
                dialog = dialogBuilder.create();

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Saves the dialog and refresh state that onCreate restores. The scroll offset is read from
     * the live scroll view only while the info dialog is showing. Otherwise the key is left out
     * and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingTrackItem != null) {
            outState.putParcelable(GETTING_INFO_ITEM_KEY, pendingTrackItem);
        }

        outState.putString(BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(REFRESH_PROGRESS_KEY, showRefreshProgress);
        outState.putBoolean(REQUEST_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    /**
     * Moves the local index first. Playback starts only when the adapter has an item at that
     * position and the service is known. If the service has been unbound since, the play intent is
     * reused to bind it, and the UI refresh is left to the connection callback.
     */
    private void playTrackAt(int position)
    {
        if(null != playlist)
        {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        // The adapter check keeps an out-of-range position from being sent to the service,
        // although the local index has already been moved.
        if((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && null != audioService)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached title view makes refreshPlaybackUi write the new now-playing
            // text, because it sets the title only when that field is null.
            trackTitleView = null;
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the playlist into it, then scrolls
     * to the position saved by saveListState. Pending autoplay is handled last, and only when both
     * the playlist and the service are present.
     */
    private void refreshPlaylistView()
    {
        if(null == playlistView)
        {
            return;
        }

        if(null == playlistView.getAdapter())
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78965));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if(null != adapter)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is per-activity storage, separate from the app-wide file used for the
        // shuffle and repeat modes.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(null != preferences)
        {
            final int listIndex = preferences.getInt("listIndex", 0);
            if(null != layoutManager)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(null != playlist && null != audioService)
        {
            // pendingAutoPlayTrack is used up, set back to -1, whether or not playback actually
            // starts.
            if(pendingAutoPlayTrack >= 0)
            {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts when the service is stopped, or when it is paused on a different
                // playlist, since && binds before ||.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else
            {
                if(!pendingAutoPlay)
                {
                    return;
                }

                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, so every screen using the same name shares
     * them.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sources are tried in order: the stored PLAYLIST_MODE preference, the local playlist, the
     * service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences preferences = getAppPreferences();
        final String storedMode = null != preferences ? preferences.getString("PLAYLIST_MODE", null) : null;
        if(null != storedMode)
        {
            // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if(null == mode)
        {
            if(null != playlist)
            {
                return playlist.shuffleMode;
            }
            if(null != audioService)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the player state and the current index in the
     * per-activity preferences. NO_POSITION, for example in an empty list, is stored as 0.
     */
    private void saveListState()
    {
        if(null != layoutManager)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(null != preferences)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if(null != editor)
                {
                    editor.putInt("listIndex", firstVisible);
                    if(null != playlist)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same list as this screen's. It compares playlists
     * only and does not look at whether anything is playing.
     */
    private boolean isPlaylistPlaying()
    {
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Does nothing unless the service is bound and holds this list. With a current track it shows
     * the position through TimeFormatter, or 0:00 for -1. While playing, it removes any queued
     * tick before posting a new one, so two progress loops do not run together.
     */
    private void refreshPlaybackUi()
    {
        if(null != audioService && isPlaylistPlaying())
        {
            if(audioService.hasCurrentTrack())
            {
                if(null == trackTitleView)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if(audioService.isPlaying() && null != currentTimeView)
                {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Play and pause are shown opposite each other: pause only when playing is true and the
     * service holds this list, and play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        final boolean showPause = playing && isPlaylistPlaying();

        if(null == playButton)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(null != playButton)
        {
            if(showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(null == pauseButton)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(null != pauseButton)
        {
            if(showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The playlist object is passed through the manager's static setPending before the intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        final Intent saveIntent = new Intent("net.mivorio.dev260045.app408352.Radio78965.PlaylistManager.action.SAVE", null, this, Radio78965_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78965_playlist.json");
        Radio78965_PlaylistManager.setPending(playlist);
        startService(saveIntent);
    }

    /**
     * Builds an expander with the same name, id and modes as the resource path in onCreate, and
     * passes it through setPending. The resource array ids travel in the intent, for the manager
     * to fill the list.
     */
    private void expandPlaylist()
    {
        final Intent expandIntent = new Intent("net.mivorio.dev260045.app408352.Radio78965.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio78965_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio78965/radio_playlist_408352_260045_78965";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio78965_PlaylistManager.setPending(expander.build());
        // SAVE_AFTER_EXPANDING asks the manager to write the JSON file afterwards. The spinner
        // started at the end is stopped by the EXPANDED broadcast or an ERROR_EXPANDING status.
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78965_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78965_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78965_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78965_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78965_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshIndicator();
    }

    // Keeps the service's current track and state when the loaded playlist replaces the one being played.
    private void bindPlaylistState(Playlist newPlaylist)
    {
        if(null != audioService && null != newPlaylist)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if(null != servicePlaylist)
            {
                // When the service already holds this screen's current list object, the index
                // search is skipped and only the state is copied.
                if(!servicePlaylist.equals(this.playlist))
                {
                    // A service list unrelated to the new one is left alone; the method returns
                    // before copying state or handing over the playlist.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getIndex();
                    // If the service's index no longer points at the item it is playing, the item
                    // is searched for in the new list, first as an item and then by URL. An item
                    // found at position 4 makes 4 the new current index.
                    if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if(null != currentItem)
                        {
                            index = newPlaylist.indexOfItem(currentItem);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that stays -1, or is out of range, leaves the new list's own
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the list redraws with the service's real playing,
                // paused or stopped state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid position, not a live
     * stream, and telephony for ringtones (type 1). Each failure shows a toast and stops. The
     * actual write is done by SetRingtoneService, started with the item, folder and sound type.
     */
    private void setAsSound(int position, int soundType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(null != playlist)
            {
                final AudioItem item;
                if(playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                else
                {
                    item = null;
                }

                if(null != item)
                {
                    if(item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!hasTelephony() && soundType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only 1, 2 and 4 are accepted and anything else throws, so callers must pass an already
     * mapped sound type, not a ringtone request type such as 3.
     */
    private String getSoundTypeName(int soundType)
    {
        final int nameId;
        switch(soundType)
        {
            case 4:
                nameId = R.string.alarm_sound;
                break;
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * that the file at the service's cache path exists.
     */
    private boolean hasCachedFile(String file)
    {
        return null != audioCacheService && null != file && file.length() > 0 && new File(audioCacheService.getCachePath(file)).exists();
    }


    /**
     * Set while a track info fetch is running, and read by the progress dialog's cancel listener
     * and by onDestroy to cancel it.
     */
    TrackInfoTask pendingTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Updates the time text, and the seek bar when one is cached, then posts itself again after
     * 1000 ms while the service reports playing. The loop ends by not posting once playback stops.
     * A position of -1 sets the seek bar to -1 and shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(null != audioService)
            {
                if(null != seekBar)
                {
                    final int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    final int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    boolean showingTrackInfo;
    /**
     * Saved in the Bundle under BAD7_HTML_KEY and compared against by isNewBadHtml.
     */
    volatile String lastBadHtml;
    AudioItem pendingTrackItem;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Each flag decides both whether its context menu item is added and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * -1 means no permission flow is pending. The type and position are always set together and
     * cleared together.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private boolean titleVisible = false;
    /**
     * A track index from the launching intent, waiting until the service and playlist are ready;
     * -1 means none.
     */
    private int pendingAutoPlayTrack = -1;
    private int rotation = -1;
    /**
     * Created along with the activity, so runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();

    // Toggles the elapsed time view while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // titleVisible flips on every tick, so the view alternates between visible and
            // invisible. Anything that stops the blinker must also force the view visible, as
            // onStop and the Playing, Stopped and Preparing branches do.
            if(null != currentTimeView)
            {
                if(titleVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * On connect it takes the service from the binder, refreshes the controls and starts the
     * blinker if this list is paused. It then reconciles playlists: an empty service gets this
     * list, and a service already holding the same list replaces this screen's copy so both share
     * one object.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            serviceBound = true;

            refreshPlaybackUi();
            if(null != audioService && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(null != titleBlinker)
                    titleBlinker.start();
            }

            if(null != playlist && null != audioService)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this screen's list without
                // autostart, so binding alone does not begin playback.
                if (null == servicePlaylist || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Taking the service's instance keeps its current index and state, which this
                    // screen's own copy may not have.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Playlist hasn't changed, so refresh view.
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if(null != adapter)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An AutoPlayTrack from the intent starts when the service is stopped or paused on
                // another list; failing that, a plain pendingAutoPlay request plays track 0. Both
                // requests are used up here.
                if(pendingAutoPlayTrack >= 0)
                {
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if(pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            return;
        }

        // Only serviceBound is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
            return;
        }
    };

    /**
     * Once the cache service connects, it selects the current cache file and then loads this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Radio78965_cache.dat");
            return;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            serviceHolder = null;
            return;
        }
    };

    private CacheLoader serviceHolder;


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results to this screen. A loaded or expanded list replaces the
     * playlist, keeping the current repeat mode and the stored shuffle mode. A failed load falls
     * back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("net.mivorio.dev260045.app408352.Radio78965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playbackMatch is computed before the playlist field is replaced, so it compares
                // against the old list. It is true when the service has no list or holds the same
                // one.
                boolean playbackMatch = false;
                if(Radio78965.this.audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playbackMatch = true;
                }

                // A loaded list keeps the current list's repeat mode. Shuffle comes from
                // getPlaylistMode().
                Playlist.RepeatMode repeat = null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // takeLoaded can return null, in which case the current playlist and the service
                // are left as they are.
                Playlist newPlaylist = Radio78965_PlaylistManager.takeLoaded();
                if(null != newPlaylist)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    Radio78965.this.bindPlaylistState(playlist);

                    refreshPlaylistView();

                    // A freshly loaded list is saved again straight away; the expanded branch does
                    // not save, because expandPlaylist already requested SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if(playbackMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if(null != audioService && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(null != titleBlinker)
                            titleBlinker.start();
                    }
                }

                return;
            }

            // No usable saved list leads to expansion, which starts the spinner and ends in a
            // PLAYLIST_EXPANDED or error broadcast.
            if("net.mivorio.dev260045.app408352.Radio78965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Handled like a load, except that it does not save and it always stops the spinner,
            // even when takeLoaded returns null.
            if("net.mivorio.dev260045.app408352.Radio78965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playbackMatch = false;
                if(Radio78965.this.audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playbackMatch = true;
                }

                Playlist.RepeatMode repeat = null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio78965.this.getPlaylistMode();
                Playlist newPlaylist = Radio78965_PlaylistManager.takeLoaded();
                if(null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    Radio78965.this.bindPlaylistState(playlist);

                    refreshPlaylistView();

                    if(playbackMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshIndicator();
                return;
            }

            if("net.mivorio.dev260045.app408352.Radio78965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            if("net.mivorio.dev260045.app408352.Radio78965.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (null != statusName)
                {
                    // valueOf throws for a status name that matches no PlaylistStatus constant.
                    // Only ERROR_EXPANDING changes anything, by stopping the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;

                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's list, so playback of another
     * list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // The check is made per broadcast, so it follows playlist changes made after
            // registration.
            if(!Radio78965.this.isPlaylistPlaying()) {
                return;
            }

            if("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateValue = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter adapter;
                // STATE must carry a PlaybackState constant name; a missing or unknown name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateValue))
                {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if(null != titleBlinker && null != currentTimeView) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pausing shows the play button and starts the blinker on the elapsed time
                    // view.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(null != titleBlinker) {
                            titleBlinker.start();
                        }
                        break;

                    // Stopping resets the seek bar and time to zero and stops the blinker with the
                    // time view forced visible.
                    case Stopped:
                        if(null == seekBar) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(null != titleBlinker && null != currentTimeView) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping clears the title unless it already reads the no_track text.
                        if(null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the pause button is shown and the counters reset, so the
                    // controls look like playback before the first Playing broadcast.
                    case Preparing:
                        if(null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(null != titleBlinker && null != currentTimeView) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                adapter = playlistView.getAdapter();
                if(null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The seek bar is updated only if it was cached; the time text is updated either way,
            // formatted by TimeFormatter.
            if("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action))
            {
                if(null != seekBar)
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String positionText = TimeFormatter.format(position);
                    setCurrentTimeText(positionText);
                }
                else
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    String positionText = TimeFormatter.format(position);
                    setCurrentTimeText(positionText);
                }

                return;
            }

            if("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing or empty text shows no_track.
                String newTitle = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                if(null == newTitle || newTitle.length() == 0)
                {
                    newTitle = getString(R.string.no_track);
                }
                else
                {
                    // Text arriving while the service is stopped becomes an empty title, unless
                    // the current title already reads no_track.
                    if(audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))
                    ) {
                        newTitle = "";
                    }
                }

                Radio78965.this.setTrackTitle(newTitle);
                return;
            }

            if("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            // A broadcast error message is shown in the title view; an error without a message
            // leaves the title as it was.
            if("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action))
            {
                final String error = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if(error != null)
                {
                    Radio78965.this.setTrackTitle(error);
                }
                return;
            }

        }
    }

    /**
     * Walks every playlist item in the background and reconciles the cache service's records with
     * the files on disk and with what the audio service is playing. The Boolean result tells
     * onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio78965 activity;

        @Override
        protected final Object doInBackground(final Object[] pathItems) {
            boolean dataChanged = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                final boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    final boolean onPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem playingItem;
                    if(onPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    final int trackCount = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the walk early.
                    for(int index = 0; index < trackCount && !isCancelled(); ++index) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if(item != null) {
                            final String url = item.url;
                            final boolean match = item.matches(playingItem);
                            if(activity.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached flag with no file on disk, or with caching disabled, is
                                // cleared. A DOWNLOADED record is flagged when the file exists and
                                // reset to NONE when it does not.
                                if(cacheItem.cached) {
                                    if(!(isCacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        dataChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(isCacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on. A
                                // PLAYING or STREAMING record for anything other than the item now
                                // playing from this list is set to STOPPED.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!onPlaylist || !match)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The item now playing from this list gets PAUSED, STREAMING or
                            // PLAYING to match the service. When the service is neither playing
                            // nor paused, the item is skipped.
                            if(onPlaylist && match) {
                                AudioCacheService cacheSvc;
                                CacheItem.CacheState state;
                                if(!activity.audioService.isPlaying()) {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    cacheSvc = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                } else if(activity.audioService.isStreaming()) {
                                    cacheSvc = activity.audioCacheService;
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheSvc = activity.audioCacheService;
                                    state = CacheItem.CacheState.PLAYING;
                                }

                                cacheSvc.setItemStatus(url, state);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file check runs: stale cached flags are
                    // cleared, and DOWNLOADED records are flagged or reset to NONE.
                    final int trackCount = activity.playlist.size();
                    for(int index = 0; index < trackCount && !isCancelled(); ++index) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if(item != null) {
                            final String url = item.url;
                            if(activity.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if(cacheItem.cached) {
                                    if(isCacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(isCacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and at least one record changed.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean needsUpdate = (Boolean)o;
            if(!isCancelled() && needsUpdate && activity.playlistView != null) {
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

}
