package net.mivorio.dev260045.app408352;

import android.app.PendingIntent;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZzScratchTest {
    @Test
    public void t() {
        System.out.println("DBG " + RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion);
        System.out.println("DBG " + PendingIntent.getService(RuntimeEnvironment.getApplication(), 1, new Intent(RuntimeEnvironment.getApplication(), AudioService.class), 0));
    }
}
