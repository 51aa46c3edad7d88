package net.mivorio.dev260045.app408352;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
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
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final List<String> errors = new ArrayList<>();

    private TrackInfo2 fetch(String url) throws Exception {
        TrackInfo2[] result = new TrackInfo2[1];
        new StreamInfoTask2(new StreamInfoTask2.ResultCallback() {
            @Override
            public void onResult(TrackInfo2 info) {
                result[0] = info;
            }

            @Override
            public void onError(String failedUrl, int code) {
                errors.add(failedUrl + " " + code);
            }
        }).execute(url).get(20, SECONDS);
        shadowOf(getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void sevenHtmlGivesStatusOrErrorCodeThenEmpty() throws Exception {
        TrackInfo2 p = TrackInfo2.parse("<html><body>5,1,12,100,4,128,Artist - Song, with comma</body></html>");
        assertEquals("5 1 12 100 4 128 Artist - Song, with comma", p.currentListeners + " " + p.streamStatus + " "
                + p.peakListeners + " " + p.maxListeners + " " + p.uniqueListeners + " " + p.bitrate + " " + p.songTitle);

        StatusServer server = new StatusServer();
        server.start(0);
        MockWebServer other = new MockWebServer();
        other.enqueue(new MockResponse().setBody("<html>Not a shoutcast server</html>"));
        other.start();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            TrackInfo2 info = fetch("http://localhost:" + server.getPort() + "/stream");
            assertEquals("Stand-in Artist - Stand-in Song, with comma", info.getSongTitle());
            assertEquals(128, info.bitrate);
            String otherKind = "http://localhost:" + other.getPort() + "/;stream.mp3";
            String closed = "http://localhost:" + closedPort + "/stream";
            assertSame(TrackInfo2.empty(), fetch(otherKind));
            assertSame(TrackInfo2.empty(), fetch(closed));
            assertEquals(Arrays.asList(otherKind + " -3", closed + " -1"), errors);
            RecordedRequest request = other.takeRequest();
            assertEquals("/7.html", request.getPath());
            assertTrue(request.getHeader("User-Agent").contains("Mozilla"));
        } finally {
            server.stop();
            other.shutdown();
        }
    }

    private TrackInfo readTags(AssetFileDescriptor afd) throws Exception {
        TrackInfo[] result = {new TrackInfo("unread", null, null, null)};
        new AssetInfoTask(info -> result[0] = info).execute(afd).get(20, SECONDS);
        shadowOf(getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void assetTagsAreReadOrNull() throws Exception {
        File file = new File(StatusServer.FOLDER, "track.mp3");
        AssetFileDescriptor good = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource source = DataSource.toDataSource(good.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DATE, "20240101T000000.000Z");
        TrackInfo info = readTags(good);
        assertEquals("Song|Artist|Album|2024", info.title + "|" + info.artist + "|" + info.album + "|" + info.year);

        AssetFileDescriptor bad = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad.getFileDescriptor(), 0, file.length()),
                new IllegalArgumentException());
        assertNull(readTags(bad));
    }
}
