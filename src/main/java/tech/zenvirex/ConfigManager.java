/*
 * Holds a JSON configuration read from default SharedPreferences, or from a bundled string
 * resource when nothing is stored, and exposes typed getters over it. Construction also starts a
 * background thread that tries each remote URL in order, stores the first response that parses as
 * JSON, and stops. The download only reaches preferences and never replaces the in-memory object,
 * so getters see it once a later ConfigManager is built. Each getter turns parse or missing-key
 * errors into a fixed fallback, null, or a resource default. A separate boolean preference
 * overrides the server address.
 */
package tech.zenvirex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {

    public static final String CONFIG_ADS = "https://files.example/Config.txt?dl=1";

    private static final String TAG = ConfigManager.class.getSimpleName();
    private static final String[] URLS = {"https://configs.example/hexatech-android", "https://configs-backup.example/hexatech-android"};
    private static final String configKey = "config-pref-key";
    private final Context mContext;
    /**
     * Parsed once in the constructor; the download thread never reassigns it.
     */
    private JSONObject config;
    private SharedPreferences prefs;

    /**
     * Preference key for the flag written by unblock() and read by getServerAddress().
     */
    private static final String unblockMeKey = "sldkjgklsdfjbgkljsdfbg";

    ConfigManager(Context mContext) {
        this.mContext = mContext;
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        try {
            // A previously downloaded config takes precedence over R.string.defaultConfig.
            config = new JSONObject(prefs.getString(configKey, mContext.getResources().getString(R.string.defaultConfig)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // On any failure, continue moves to the next URL; the first success reaches the
                // break below.
                for (String url : URLS) {
                    HttpURLConnection connection = null;
                    try {
                        URL configUrl = new URL(url);
                        connection = (HttpURLConnection) configUrl.openConnection();
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder text = new StringBuilder();

                        for (String line = in.readLine(); line != null; line = in.readLine()) {
                            text.append(line).append('\n');
                        }
                        // only store the downloaded text if it parses as JSON
                        new JSONObject(text.toString());
                        // The raw text is kept rather than the parsed object, and apply() writes
                        // it asynchronously.
                        prefs.edit().putString(configKey, text.toString()).apply();
                        Log.d("configuration update", "downloaded successfully");
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    } finally {
                        // Closes the stream and the socket after each attempt.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    // Reached only when the try block completed, so the remaining backup URLs are
                    // skipped.
                    break;
                }
            }
        }).start();
    }

    String getKeyExchangePublicKey() {
        try {
            return config.getString("Key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    String getServerAddress() {
        // When the flag is set, the fixed host replaces the configured Server value.
        if(prefs.getBoolean(unblockMeKey, false)) {
            return "d1.server.example";
        } else {
            try {
                return config.getString("Server");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    int getKeyExchangePort() {
        try {
            return config.getInt("Port");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Used when Port is missing or is not an integer.
        return 9444;
    }

    int getConnectPort() {
        try {
            return config.getInt("ConnectPort2");
        } catch (JSONException e) {
        }
        // ConnectPort2 errors are not logged; this value is returned silently.
        return 9110;
    }

    /**
     * Returns AntiBlockURL only when countryCode exactly matches an entry in AntiBlockMode. For
     * example, AntiBlockMode ["IR","CN"] with "CN" gives the URL, while "cn" or null gives null.
     */
    String getAntiBlockURLForCountry(String countryCode) {
        try {
            if (config.has("AntiBlockMode")) {
                JSONArray ctAntiBlockMode = config.getJSONArray("AntiBlockMode");
                for (int i = 0; i < ctAntiBlockMode.length(); ++i) {
                    if (ctAntiBlockMode.getString(i).equals(countryCode)) {
                        return config.getString("AntiBlockURL");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null means the key is absent or unreadable, while an empty list means the array exists but
     * has no entries.
     */
    ArrayList<String> getRouteExclusionList() {
        try {
            if (!config.has("RouteExclusionList"))
                return null;

            JSONArray arr = config.getJSONArray("RouteExclusionList");
            ArrayList<String> ret = new ArrayList<String>();
            for (int i = 0; i < arr.length(); ++i) {
                ret.add(arr.getString(i));
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static final String JSON_KEY_ADS = "ads";
    private static final String JSON_KEY_APP_FOREGROUND = "app_foreground";
    private static final String JSON_KEY_AF_ENABLED = "enabled";
    private static final String JSON_KEY_AF_APPS = "apps";
    private static final String JSON_KEY_AF_TIMEOUT = "timeout";
    private static final String JSON_KEY_AF_REFRESH = "refresh";

    /**
     * Defaults to true when ads.app_foreground.enabled cannot be read.
     */
    boolean isAppForegroundEnabled() {
        try {
            return config.getJSONObject(JSON_KEY_ADS).getJSONObject(JSON_KEY_APP_FOREGROUND).getBoolean(JSON_KEY_AF_ENABLED);
        } catch (Throwable ignore) {
        }
        return true;
    }

    /**
     * Returns null rather than an empty array when the list is missing or empty.
     */
    String[] getAppForegroundApps() {
        try {
            JSONArray a = config.getJSONObject(JSON_KEY_ADS).getJSONObject(JSON_KEY_APP_FOREGROUND).getJSONArray(JSON_KEY_AF_APPS);
            String[] ret = null;
            if (a != null && a.length() > 0) {
                ret = new String[a.length()];
                for (int i = 0; i < ret.length; ++i) {
                    ret[i] = a.getString(i);
                }
            }
            return ret;
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Zero stands for a missing or unreadable timeout; getAppForegroundRefresh uses the same
     * convention.
     */
    int getAppForegroundTimeout() {
        try {
            return config.getJSONObject(JSON_KEY_ADS).getJSONObject(JSON_KEY_APP_FOREGROUND).getInt(JSON_KEY_AF_TIMEOUT);
        } catch (Throwable ignore) {
        }
        return 0;
    }

    int getAppForegroundRefresh() {
        try {
            return config.getJSONObject(JSON_KEY_ADS).getJSONObject(JSON_KEY_APP_FOREGROUND).getInt(JSON_KEY_AF_REFRESH);
        } catch (Throwable ignore) {
        }
        return 0;
    }

    private static final String JSON_KEY_AF_QUANT_HTML = "quant_html";

    /**
     * Returns an empty string, not null, when quant_html is absent.
     */
    String getQuantHtml() {
        try {
            return config.getString(JSON_KEY_AF_QUANT_HTML);
        } catch (Throwable ignore) {
        }
        return "";
    }


    private static final String JSON_KEY_AF_GPR_URL = "gpr_url";

    String getGprUrl() {
        try {
            return config.getString(JSON_KEY_AF_GPR_URL);
        } catch (Throwable ignore) {
        }
        return mContext.getString(R.string.default_gpr_url);
    }

    private static final String JSON_KEY_AF_GPR_URL_BACKUP = "gpr_url_backup";

    /**
     * Builds a pool of resource defaults plus configured backups, picks one uniformly at random
     * and appends the report path. With two defaults and one configured URL the size is 3, so
     * Math.random()*3 truncates to index 0, 1 or 2.
     */
    String getGprUrlBackup() {
        ArrayList<String> urls = new ArrayList<>();
        Collections.addAll(urls, mContext.getResources().getStringArray(R.array.default_backup_gpr_urls));
        try {
            JSONArray a = config.getJSONArray(JSON_KEY_AF_GPR_URL_BACKUP);
            for (int i = 0; i < a.length(); ++i) {
                // Inserting at index i puts configured entries ahead of the defaults while keeping
                // their own order.
                urls.add(i, a.getString(i));
            }
        } catch (JSONException ignore) {
        }
        try {
        // An empty pool makes get() throw; that is caught below and null is returned.
        String ret = urls.get((int) (Math.random() * urls.size())).concat("/api/report/betternet_general/");
        Log.d(TAG, "ret = " + ret);
        return ret;
        } catch (Throwable ignore) {

        }
        return null;
    }

    void unblock(boolean unblock)
    {
        // The flag is persisted, so it survives restarts and is read on every getServerAddress()
        // call.
        prefs.edit().putBoolean(unblockMeKey, unblock).apply();
    }
}
