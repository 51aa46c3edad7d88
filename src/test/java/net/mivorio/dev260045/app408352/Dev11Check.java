package net.mivorio.dev260045.app408352;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Temporary station check (a developer's scratch run, removed when done). */
@RunWith(RobolectricTestRunner.class)
public class Dev11Check {
    Activity radio;

    @Test
    public void check() throws Exception {
        String name = System.getProperty("station");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Device.prepare();
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type).setup();
        Device.settle(1500);
        radio = c.get();
        RecyclerView rows = radio.findViewById(R.id.recycler);
        System.out.println("CHK rows=" + rows.getChildCount());
        AudioService audio = Device.service(AudioService.class);
        rows.getChildAt(0).performClick();
        Device.settle(800);
        System.out.println("CHK playing=" + audio.isPlaying() + " title=" + ((TextView) radio.findViewById(R.id.track_title)).getText());
        radio.findViewById(R.id.pause).performClick();
        Device.settle(1200);
        System.out.println("CHK paused=" + audio.isPaused() + " timeVis=" + radio.findViewById(R.id.time_current).getVisibility());
        radio.findViewById(R.id.stop).performClick();
        Device.settle(500);
        System.out.println("CHK stopped=" + audio.isStopped());
        for (int row = 0; row < rows.getChildCount(); row++) {
            ContextMenuBuilder menu = new ContextMenuBuilder(radio);
            rows.getChildAt(row).createContextMenu(menu);
            StringBuilder g = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                g.append(menu.getItem(i).getGroupId()).append(',');
            }
            System.out.println("CHK row " + row + " groups=" + g);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == 6) {
                    ShadowDialog.reset();
                    radio.onContextItemSelected(menu.getItem(i));
                    for (int w = 0; w < 20 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); w++) {
                        Device.settle(300);
                        Thread.sleep(100);
                    }
                    Dialog d = ShadowDialog.getLatestDialog();
                    System.out.println("CHK dbg " + menu.getItem(i).getItemId() + " " + dump("trackInfoTitle") + " " + dump("showingTrackInfo") + " " + dump("pendingTrackItem") + " " + dump("lastBadHtml") + " d=" + System.identityHashCode(d) + " " + dumpView());
                    System.out.println("CHK info " + row + " showing=" + d.isShowing() + " title=" + f(d, R.id.title_text)
                            + " artist=" + f(d, R.id.artist_text) + " sc=" + f(d, R.id.shoutcast_text)
                            + " desc=" + f(d, R.id.description_text) + " toast=" + ShadowToast.getTextOfLatestToast());
                    if (d instanceof android.support.v7.app.AlertDialog) {
                        ((android.support.v7.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                    } else {
                        d.dismiss();
                    }
                    Device.settle(200);
                    radio.removeDialog(2); // Robolectric's showDialog prepares a dialog only when it creates it
                }
            }
        }
        c.pause().stop().destroy();
    }

    String dumpView() {
        try {
            java.lang.reflect.Field fl = radio.getClass().getDeclaredField("trackInfoView");
            fl.setAccessible(true);
            View v = (View) fl.get(radio);
            return "view=" + System.identityHashCode(v) + " t=" + ((TextView) v.findViewById(R.id.title_text)).getText();
        } catch (ReflectiveOperationException e) {
            return "view?";
        }
    }

    String dump(String field) {
        try {
            java.lang.reflect.Field fl = radio.getClass().getDeclaredField(field);
            fl.setAccessible(true);
            return field + "=" + fl.get(radio);
        } catch (ReflectiveOperationException e) {
            return field + "?";
        }
    }

    static String f(Dialog d, int id) {
        TextView v = d.findViewById(id);
        return v == null ? "<none>" : v.getVisibility() == View.VISIBLE ? v.getText().toString().replace('\n', '/') : null;
    }

    public static void main(String[] args) {
        System.setProperty("station", args[0]);
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Dev11Check.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
