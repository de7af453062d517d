/*
 * Stand-in for the device's tun, which Robolectric (the Android host here) has none of: a shadow
 * of VpnService.Builder.establish() that, as a device does, gives null while the app has no VPN
 * consent, and otherwise a descriptor on a fresh file that stands for the tun.
 */
package tech.zenvirex.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowTun {

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
