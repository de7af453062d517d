package tech.zenvirex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Incremented only after each response is closed, so a count of n means n exchanges have
     * finished, whether answered or 404.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    /** The two config servers stand in on loopback: this JVM's https to them goes to a local server. */
    @Before
    public void standInConfigServers() throws IOException {
        // Port 0 lets the system pick a free port, which is published through the
        // config.servers.port property for the stream handler.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String answer = answers.get(exchange.getRequestURI().getPath());
            byte[] body = answer == null ? new byte[0] : answer.getBytes();
            // A length of -1 sends the 404 with no body; a 200 carries the exact byte length.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            requests.incrementAndGet();
        });
        server.start();
        System.setProperty("config.servers.port", "" + server.getAddress().getPort());
        try {
            // The factory can be set only once per JVM and later calls throw an Error, hence the
            // catch. Returning null for other protocols leaves them with their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Hosts outside .example fail as unknown hosts, so no request leaves the
                    // machine.
                    if (!url.getHost().endsWith(".example")) {
                        throw new UnknownHostException(url.getHost());
                    }
                    int port = Integer.getInteger("config.servers.port");
                    return new URL("http", "127.0.0.1", port, "/" + url.getHost() + url.getPath()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // One factory serves the whole run; it reads the current port each time.
        }
    }

    @After
    public void stopServer() {
        // Cleared so that no later test reads the port of a stopped server.
        System.clearProperty("config.servers.port");
        server.stop(0);
    }

    @Test
    public void aFreshInstallUsesTheBundledConfig() {
        ConfigManager config = new ConfigManager(context);
        assertEquals("placeholder-key-exchange-public-key", config.getKeyExchangePublicKey());
        assertEquals("vpn.server.example", config.getServerAddress());
        assertEquals(9444, config.getKeyExchangePort());
        assertEquals(9110, config.getConnectPort());
        // The bundled config has no anti-block URL for any tested country and no route exclusions.
        assertNull(config.getAntiBlockURLForCountry("IR"));
        assertNull(config.getRouteExclusionList());
        assertTrue(config.isAppForegroundEnabled());
        assertNull(config.getAppForegroundApps());
        assertEquals(0, config.getAppForegroundTimeout());
        assertEquals(0, config.getAppForegroundRefresh());
        assertEquals("", config.getQuantHtml());
        assertEquals("https://report.example", config.getGprUrl());
        String backup = config.getGprUrlBackup();
        // The backup URL may use either of two hosts, so the test accepts both.
        assertTrue(backup, backup.matches("https://report-backup[12]\\.example/api/report/betternet_general/"));
    }

    @Test
    public void aSavedDownloadWinsOnTheNextConfigManager() {
        // The saved JSON sets every field the getters read, each to a value that differs from the
        // bundled one.
        prefs.edit().putString("config-pref-key", "{\"Key\":\"k2\",\"Server\":\"s2.example\",\"Port\":1,\"ConnectPort2\":2,"
                + "\"AntiBlockMode\":[\"IR\",\"CN\"],\"AntiBlockURL\":\"http://list.example/hosts\","
                + "\"RouteExclusionList\":[\"10.0.0.0/8\",\"2001:db8::1\"],"
                + "\"ads\":{\"app_foreground\":{\"enabled\":false,\"apps\":[\"a\",\"b\"],\"timeout\":30,\"refresh\":60}},"
                + "\"quant_html\":\"<p>\",\"gpr_url\":\"https://gpr.example\",\"gpr_url_backup\":[]}").commit();
        ConfigManager config = new ConfigManager(context);
        assertEquals("k2", config.getKeyExchangePublicKey());
        assertEquals("s2.example", config.getServerAddress());
        assertEquals(1, config.getKeyExchangePort());
        assertEquals(2, config.getConnectPort());
        // CN is listed in AntiBlockMode and gets the URL; US is not listed and gets null.
        assertEquals("http://list.example/hosts", config.getAntiBlockURLForCountry("CN"));
        assertNull(config.getAntiBlockURLForCountry("US"));
        assertEquals(Arrays.asList("10.0.0.0/8", "2001:db8::1"), config.getRouteExclusionList());
        assertFalse(config.isAppForegroundEnabled());
        assertArrayEquals(new String[]{"a", "b"}, config.getAppForegroundApps());
        assertEquals(30, config.getAppForegroundTimeout());
        assertEquals(60, config.getAppForegroundRefresh());
        assertEquals("<p>", config.getQuantHtml());
        assertEquals("https://gpr.example", config.getGprUrl());

        // unblock(true) swaps the server for "d1.server.example", and unblock(false) restores the
        // saved "s2.example".
        config.unblock(true);
        assertEquals("d1.server.example", config.getServerAddress());
        config.unblock(false);
        assertEquals("s2.example", config.getServerAddress());
    }

    @Test
    public void theRefreshSavesTheFirstAnswerThatParses() throws Exception {
        List<String> paths = Arrays.asList("/configs.example/hexatech-android", "/configs-backup.example/hexatech-android");
        answers.put(paths.get(0), "{\"Server\":\"first\"}");
        answers.put(paths.get(1), "{\"Server\":\"backup\"}");
        // With both servers answering, only the primary is fetched: one request.
        assertEquals("first", refreshedServer(1));

        answers.remove(paths.get(0));
        // The primary now returns 404, so the refresh falls back to the backup: two requests.
        assertEquals("backup", refreshedServer(2));

        answers.put(paths.get(0), "not json");
        answers.put(paths.get(1), "{\"Server\":");
        // Neither body parses, so both servers are tried and nothing is saved.
        assertNull(refreshedServer(2));
    }

    /** Runs one refresh from a clean install and gives the saved config's server, if any. */
    private String refreshedServer(int expectedRequests) throws Exception {
        // Clearing the preferences makes the new ConfigManager act as on a fresh install, which
        // starts the refresh.
        prefs.edit().clear().commit();
        requests.set(0);
        new ConfigManager(context);
        // Polls for up to about 5 s for the expected count. It then waits another 100 ms, so that
        // an extra request or a late save can appear before the assertions.
        for (int i = 0; i < 500 && requests.get() < expectedRequests; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        assertEquals(expectedRequests, requests.get());
        String saved = prefs.getString("config-pref-key", null);
        // Null when the refresh saved nothing.
        return saved == null ? null : new JSONObject(saved).getString("Server");
    }
}
