/*
 * Drives MainActivity through AppHost taps and checks what the screen shows. A granted consent
 * starts HexatechVpnService with the bundled ConfigManager values and turns the screen to
 * Connected and Disconnect, and a second tap stops it. A refused consent starts nothing, and a
 * service started with too few extras reports permission denied back to the screen.
 */
package tech.zenvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppHost host = new AppHost();

    @Test
    public void connectButtonAsksConsentStartsTheServiceWithTheConfigAndDisconnects() throws Exception {
        host.start();
        assertEquals("Disconnected", host.text(R.id.status));
        host.tap("connect");
        // AppHost answered the consent dialog and built this service from the intent that
        // MainActivity started.
        HexatechVpnService service = host.service.get();
        assertEquals("placeholder-key-exchange-public-key", ReflectionHelpers.getField(service, "keyExchangePublicKey"));
        assertEquals("vpn.server.example", ReflectionHelpers.getField(service, "serverAddress"));
        assertEquals(9444, (int) ReflectionHelpers.getField(service, "keyExchangePort"));
        assertEquals(9110, (int) ReflectionHelpers.getField(service, "connectPort"));
        assertEquals("Connected", host.text(R.id.status));
        assertEquals("Disconnect", host.text(R.id.connect));

        host.tap("connect");
        assertNull(HexatechVpnService.instance);
        assertEquals("Disconnected", host.text(R.id.status));
        assertEquals("Connect", host.text(R.id.connect));
    }

    @Test
    public void refusedConsentStartsNothingAndSaysSo() throws Exception {
        host.start();
        // AppHost answers the consent dialog with RESULT_CANCELED and leaves prepare still
        // returning an intent.
        host.consentAnswer = Activity.RESULT_CANCELED;
        host.tap("connect");
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals("VPN consent refused", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceWithoutATunReportsPermissionDenied() throws Exception {
        host.start();
        // Consent is still not given after start(), and only two extras are passed. The service
        // broadcasts a permission denial, which MainActivity shows as a toast.
        host.service = Robolectric.buildService(HexatechVpnService.class,
                new Intent(host.app, HexatechVpnService.class)
                        .putExtra(HexatechVpnService.KEY_EXCHANGE_PUBLIC_KEY, "vpn-key")
                        .putExtra(HexatechVpnService.SERVER_ADDRESS, "vpn.server.example")).create().startCommand(0, 1);
        host.settle();
        assertNull(HexatechVpnService.instance);
        assertEquals("VPN permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals("Disconnected", host.text(R.id.status));
    }
}
