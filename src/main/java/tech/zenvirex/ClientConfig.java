/*
 * Supplies a per-install client identifier, cached in a static field and saved in private
 * SharedPreferences so later calls and launches reuse it.
 */
package tech.zenvirex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;

public class ClientConfig {

    private static final String PREF_KEY_HASH = "LAST_DEVICE_HASH";

    private static String sDeviceHash;

    ClientConfig() {
    }

    /**
     * Checks memory first, then the stored preference, then generates and saves a new value; an
     * empty string counts as missing at each step.
     */
    static String getClientHash(Context context) {
        if (Utils.isEmptyString(sDeviceHash)) {
            SharedPreferences sp = context.getSharedPreferences("com.vpnmaster.proxy", Context.MODE_PRIVATE);
            sDeviceHash = sp.getString(PREF_KEY_HASH, "");
            if (Utils.isEmptyString(sDeviceHash)) {
                sDeviceHash = createClientHash();
                sp.edit().putString(PREF_KEY_HASH, sDeviceHash).apply();
            }
        }

        return sDeviceHash;
    }

    @NonNull
    private static String createClientHash() {
        String md5 = Utils.md5(Build.SERIAL);
        // When the MD5 of the serial is empty, Utils.generateRandomHashWithPrefix('D') is used;
        // otherwise the digest gets a 'D' prefix.
        return Utils.isEmptyString(md5) ? Utils.generateRandomHashWithPrefix('D') : 'D' + md5;
    }
}
