/*
 * Drives SetRingtoneService by calling onHandleIntent directly and records each local broadcast it
 * sends back: the error-message extra when one is present, otherwise the bare action name. setUp
 * builds the service, registers for RINGTONE_SET and ERROR, and marks external storage as mounted.
 * setAs sends one request and then drains the main looper, so every broadcast has arrived before
 * the assertions run.
 */
package net.mivorio.dev260045.app408352;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; the receiver's filter and the request
     * extras are all built from it.
     */
    private static final String P = "net.mivorio.dev260045.app408352.SetRingtoneService.";

    private SetRingtoneService service;
    /**
     * Broadcasts in arrival order; the tests compare the whole list, so an extra or a missing
     * broadcast fails them.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                // Error broadcasts carry their text, so success shows up as the RINGTONE_SET
                // action and a failure as its localized message.
                answers.add(message != null ? message : intent.getAction());
            }
        }, filter);
        // Mounted by default, so only a test that changes the state afterwards meets the
        // no-storage error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void setAs(String uri, AudioItem.AudioType type, int ringtoneType) {
        // onHandleIntent runs on the test thread, so the service's work finishes before this
        // returns; LocalBroadcastManager delivers through a main-looper handler, which is why the
        // looper is idled next.
        service.onHandleIntent(new Intent()
                .putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", type, null, null, null))
                .putExtra(P + "RINGTONE_TYPE", ringtoneType));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesTheFileAndMakesItTheDefaultSound() throws Exception {
        byte[] audio = {1, 2, 3, 4};
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new okio.Buffer().write(audio)));
            // The request stays inside the try, so the mock server shuts down only after the
            // service has fetched the four bytes.
            setAs(server.url("/tone.mp3").toString(), AudioItem.AudioType.FILE, RingtoneManager.TYPE_ALARM);
        }
        assertEquals(List.of(P + "RINGTONE_SET"), answers);
        // Reading back through the new default alarm URI checks the copied content, not just that
        // a default was set.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = service.getContentResolver().openInputStream(alarm)) {
            assertArrayEquals(audio, copy.readAllBytes());
        }
    }

    @Test
    public void refusesLiveStreamsAndMissingStorage() {
        setAs("http://localhost/live", AudioItem.AudioType.STREAM, RingtoneManager.TYPE_RINGTONE);
        // Storage is removed only after the stream request, so the first answer must be the
        // live-stream refusal and the second the storage refusal for an ASSET item.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setAs("tone.mp3", AudioItem.AudioType.ASSET, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of(
                service.getString(R.string.unable_to_set_live_stream, service.getString(R.string.ringtone)),
                service.getString(R.string.unable_to_set_no_external_storage,
                        service.getString(R.string.notification_sound))), answers);
        // The ringtone default stays null, so the refused stream changed no setting.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE));
    }
}
