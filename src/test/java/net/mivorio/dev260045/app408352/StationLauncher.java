/*
 * Runs one station screen outside the test suite: main stores the station name and a Robolectric
 * setting as system properties, starts Device.serveStatus(), runs start() through JUnitCore, stops
 * the server and exits with the run's outcome. start() loads the activity class from the package
 * by name, builds it through its lifecycle, prints its title and the text of each row, then draws
 * the decor view into a bitmap and saves it as a PNG.
 */
package net.mivorio.dev260045.app408352;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.mivorio.dev260045.app408352.stub.StatusServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The program's start here: opens one station screen, named on the command line, as the device
 * would, writes a PNG of it to target/screens/ and prints the rows it shows.
 * Not a test (its name does not match Surefire's patterns); run it with main().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StationLauncher {

    @Test
    public void start() throws IOException {
        // Radio78969 is used when start() runs without main having set the property.
        String name = System.getProperty("station", "Radio78969");
        Class<? extends Activity> type;
        try {
            // The class must be an Activity; if it is not, asSubclass throws ClassCastException
            // and the run fails instead of taking the not-built branch.
            type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("STATION " + name + " is not built yet");
            // Returning here lets the test pass, so a missing class still ends with exit code 0.
            return;
        }
        Device.prepare();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        Device.settle(3000);
        System.out.println("STATION " + name + ": " + activity.getTitle());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Stops at once when the layout has no R.id.recycler. Only row views the RecyclerView has
        // attached are counted, not every adapter item.
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            System.out.println("ROW " + i + ": " + texts(rows.getChildAt(i)));
        }
        View decor = activity.getWindow().getDecorView();
        // Native graphics mode makes this drawing produce real pixels. The size comes from the
        // 360x640dp xhdpi configuration, which is 720x1280 pixels at xhdpi's 2x density.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first run; the relative path resolves against the working
        // directory.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first. A TextView returns its own text, even an empty one. A group
     * joins the non-empty texts of its children with " | ", so a row holding "Song", an empty view
     * and "3:20" gives "Song | 3:20".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String t = texts(group.getChildAt(i));
                if (!t.isEmpty()) {
                    s.append(s.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return s.toString();
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("station", args.length > 0 ? args[0] : "Radio78969");
        // Set before JUnitCore starts the Robolectric runner, which reads these properties.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // May be null, hence the check before stop().
        StatusServer server = Device.serveStatus();
        Result result = new JUnitCore().run(StationLauncher.class);
        if (server != null) {
            server.stop();
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 1 if any failure was printed above; System.exit also ends the JVM even if
        // threads are still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
