/*
 * Checks that ClientConfig derives the client hash once per install: with Robolectric's "unknown"
 * serial it yields a fixed value, stores it under LAST_DEVICE_HASH and returns that stored value
 * on later calls.
 */
package tech.zenvirex;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientConfigTest {

    @Test
    public void oneHashOfTheSerialIsMadePerInstallAndReused() {
        Context context = RuntimeEnvironment.getApplication();
        String hash = ClientConfig.getClientHash(context);
        // Pins the serial, because the expected hash depends on it.
        assertEquals("unknown", Build.SERIAL);
        assertEquals("Dad921d60486366258809553a3db49a4a", hash);
        assertEquals(hash, context.getSharedPreferences("com.vpnmaster.proxy", Context.MODE_PRIVATE).getString("LAST_DEVICE_HASH", null));
        assertEquals(hash, ClientConfig.getClientHash(context));
    }
}
