/*
 * Covers two ways of fetching track info. TrackInfo2.parse splits a 7.html status body into
 * fields. StreamInfoTask2, pointed at a server that is not SHOUTcast, must report one error and
 * deliver TrackInfo2.empty(). AssetInfoTask must deliver null when the metadata retriever rejects
 * the asset. Each task is awaited with get(), and then the main looper is idled so its callback
 * has run before the assertions.
 */
package net.mivorio.dev260045.app408352;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import net.mivorio.dev260045.app408352.stub.StatusServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    @Test
    public void sevenHtmlGivesStatusOrErrorCodeThenEmpty() throws Exception {
        // Only the first six commas split the fields, so "Artist - Song, with comma" stays whole
        // as the song title.
        TrackInfo2 p = TrackInfo2.parse("<html><body>5,1,12,100,4,128,Artist - Song, with comma</body></html>");
        assertEquals("5 1 12 100 4 128 Artist - Song, with comma", p.currentListeners + " " + p.streamStatus + " "
                + p.peakListeners + " " + p.maxListeners + " " + p.uniqueListeners + " " + p.bitrate + " " + p.songTitle);

        MockWebServer other = new MockWebServer();
        other.enqueue(new MockResponse().setBody("<html>Not a shoutcast server</html>"));
        other.start();
        try {
            // The URL ends in ";stream.mp3", yet the request the server records must have the path
            // /7.html.
            String otherKind = "http://localhost:" + other.getPort() + "/;stream.mp3";
            TrackInfo2[] result = new TrackInfo2[1];
            List<String> errors = new ArrayList<>();
            new StreamInfoTask2(new StreamInfoTask2.ResultCallback() {
                @Override
                public void onResult(TrackInfo2 info) {
                    result[0] = info;
                }

                @Override
                public void onError(String failedUrl, int code) {
                    errors.add(failedUrl + " " + code);
                }
            }).execute(otherKind).get(20, SECONDS);
            shadowOf(getMainLooper()).idle();
            // assertSame requires empty() to return one shared instance, not merely an equal one.
            assertSame(TrackInfo2.empty(), result[0]);
            // Exactly one error, reported with the URL exactly as given.
            assertEquals(Arrays.asList(otherKind + " -3"), errors);
            RecordedRequest request = other.takeRequest();
            assertEquals("/7.html", request.getPath());
            // The status request must identify itself with a browser-like User-Agent containing
            // "Mozilla".
            assertTrue(request.getHeader("User-Agent").contains("Mozilla"));
        } finally {
            other.shutdown();
        }
    }

    @Test
    public void unreadableAssetTagsGiveNull() throws Exception {
        // FOLDER is a relative path, so the test must run from the project root.
        File file = new File(StatusServer.FOLDER, "track.mp3");
        AssetFileDescriptor bad = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow retriever throws only for a data source equal to this key, so the descriptor,
        // offset 0 and the length must match what the task sets.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad.getFileDescriptor(), 0, file.length()),
                new IllegalArgumentException());
        // A non-null starting value, so assertNull shows that the callback actually ran and passed
        // null.
        TrackInfo[] result = {new TrackInfo("unread", null, null, null)};
        new AssetInfoTask(info -> result[0] = info).execute(bad).get(20, SECONDS);
        shadowOf(getMainLooper()).idle();
        assertNull(result[0]);
    }
}
