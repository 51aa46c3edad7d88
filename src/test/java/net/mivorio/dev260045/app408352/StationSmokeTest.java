/*
 * Walks every activity the app's manifest declares and, for each one in turn, prepares the device,
 * builds the activity, checks its title and rows, presses play and checks that AudioService plays,
 * then opens the first row's context menu and picks track info to check that the dialog appears.
 * Each activity is torn down before the next is built, and Device.release() runs once after the
 * loop.
 */
package net.mivorio.dev260045.app408352;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens every station screen the manifest declares: its title and rows show,
 * its first track (a bundled file) plays, and its track info opens on that row.
 */
@RunWith(RobolectricTestRunner.class)
public class StationSmokeTest {

    @Test
    public void everyStationOpensPlaysAndShowsTrackInfo() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<String> opened = new ArrayList<>();
        // Every declared activity is treated as a station, so each one needs a title string, the
        // recycler and the play button.
        for (ActivityInfo info : pm.getPackageInfo("net.mivorio.dev260045.app408352", PackageManager.GET_ACTIVITIES).activities) {
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            Device.prepare();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            Device.settle(1000);
            Activity activity = controller.get();
            String station = type.getSimpleName();
            // The resource name comes from the simple class name: Radio78969 looks up
            // Radio78969_activity_title. When no such string exists, getIdentifier gives 0 and
            // getString throws Resources.NotFoundException.
            assertEquals(station, activity.getString(activity.getResources().getIdentifier(
                    station + "_activity_title", "string", activity.getPackageName())), activity.getTitle().toString());
            RecyclerView rows = activity.findViewById(R.id.recycler);
            assertTrue(station + " shows its rows", rows.getChildCount() > 0);

            // Clicks the real play view, so the test goes through the screen's own listener to
            // AudioService.
            activity.findViewById(R.id.play).performClick();
            Device.settle(1000);
            assertTrue(station + " plays", Device.service(AudioService.class).isPlaying());

            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            // The first attached row fills the menu through its own context-menu listener, the
            // same way a long press would.
            rows.getChildAt(0).createContextMenu(menu);
            String trackInfo = activity.getString(R.string.audio_context_menu_track_info);
            // Items are matched by their localized title, not by id. Every match is selected; if
            // there is none, no new dialog opens and the check below fails.
            for (int i = 0; i < menu.size(); i++) {
                if (trackInfo.equals(menu.getItem(i).getTitle().toString())) {
                    activity.onContextItemSelected(menu.getItem(i));
                }
            }
            Device.settle(1000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(station + " shows track info", dialog != null && dialog.isShowing()
                    && dialog.findViewById(R.id.title_text) != null);
            // getLatestDialog is not reset between stations within one test, so dismissing here
            // stops this dialog from passing the next station's check.
            dialog.dismiss();
            // Ends this activity's lifecycle before the next station is built.
            controller.pause().stop().destroy();
            opened.add(station);
        }
        Device.release();
        System.out.println("Stations opened: " + opened.size() + " " + opened);
    }
}
