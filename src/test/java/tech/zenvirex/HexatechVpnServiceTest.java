/*
 * Exercises HexatechVpnService under Robolectric through an AppHost helper. Each test starts the
 * app with VPN consent already granted and starts the service with the same extras MainActivity
 * sends. AppHost.settle then runs the main looper until the notification reads connected, and a
 * disconnect is a tap on the connect button. The tests cover the routes logged under "Route: ",
 * the byte counters on the tun descriptor, the key-exchange values kept in default preferences,
 * and the anti-block search against a loopback host list. The release latch keeps requests under
 * /hang open until teardown, so a search can be caught while it is still connecting.
 */
package tech.zenvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class HexatechVpnServiceTest {
    /**
     * AppHost is used here as a plain helper object, not run as a test.
     */
    private final AppHost host = new AppHost();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void startAppWithConsent() throws Exception {
        host.start();
        // A null prepare result means consent is already given, so VpnService.prepare in the app
        // returns null.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopServer() {
        // Frees any request still blocked under /hang, so the server can stop.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the service with the extras that MainActivity gives it. */
    private HexatechVpnService start(String antiBlockUrl, String... exclusions) {
        Intent intent = new Intent(host.app, HexatechVpnService.class)
                .putExtra(HexatechVpnService.KEY_EXCHANGE_PUBLIC_KEY, "vpn-key")
                .putExtra(HexatechVpnService.KEY_EXCHANGE_PORT, 9444)
                .putExtra(HexatechVpnService.CONNECT_PORT, 9110)
                .putExtra(HexatechVpnService.SERVER_ADDRESS, "vpn.server.example")
                .putExtra(HexatechVpnService.ANTI_BLOCK_URL, antiBlockUrl)
                .putStringArrayListExtra(HexatechVpnService.ROUTE_EXCLUSION_LIST, new ArrayList<>(Arrays.asList(exclusions)));
        // Stored in host.service, so that settle tracks this service and destroys it once it stops
        // itself.
        host.service = Robolectric.buildService(HexatechVpnService.class, intent).create().startCommand(0, 1);
        return host.service.get();
    }

    private HexatechVpnService connect(String antiBlockUrl, String... exclusions) throws Exception {
        HexatechVpnService service = start(antiBlockUrl, exclusions);
        host.settle();
        return service;
    }

    private void disconnect() throws Exception {
        host.tap("connect");
        // Relies on the tap reaching disconnect() and on settle destroying the stopped service,
        // which leaves no instance.
        assertNull(HexatechVpnService.instance);
    }

    /** An anti-block host list on loopback; SELF stands for this server, whose pings under /hang wait. */
    private String serveHostList(String hosts) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String self = "127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Pings whose path starts with /hang block on the latch, which keeps the search in
            // progress.
            if (path.startsWith("/hang")) {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = (path.equals("/list") ? "{\"host\":" + hosts.replace("SELF", self) + "}" : "{\"answer\":\"pong\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool keeps a hung ping from blocking the /list request or other pings.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://" + self + "/list";
    }

    @Test
    public void connectRoutesAroundExclusionsAndDisconnectStopsTheService() throws Exception {
        // The unparsable entry must not stop the connection.
        HexatechVpnService service = connect(null, "10.0.0.0/8", "2001:db8::1", "not an address!");
        assertEquals(HexatechVpnService.STATUS_CONNECTED, service.status());
        assertEquals("VPN is connected", host.notificationText());
        List<String> routes = AppHost.logged("Route: ");
        assertTrue(routes.containsAll(Arrays.asList("/0.0.0.0/5", "/8.0.0.0/7", "/11.0.0.0/8", "/12.0.0.0/6", "/128.0.0.0/1")));
        assertFalse(routes.contains("/10.0.0.0/8"));
        assertFalse(routes.contains("/0.0.0.0/0"));
        // The IPv6 host is cut out of ::/0 by one route per bit, the last beside it.
        assertEquals(8 + 128, routes.size());
        // The last of the 128 routes differs from 2001:db8::1 only in its final bit.
        assertTrue(routes.contains("/2001:db8:0:0:0:0:0:0/128"));

        disconnect();
        assertEquals(HexatechVpnService.STATUS_DISCONNECTED, service.status());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void trafficIsCountedAndTheScreenAndNetworkPauseTheEngine() throws Exception {
        HexatechVpnService service = connect(null);
        // Bytes written to the tun descriptor through /proc/self/fd reach the service; after
        // "hello" (5 bytes), both counters must read 5.
        try (FileOutputStream device = new FileOutputStream("/proc/self/fd/" + service.tunFd(), true)) {
            device.write("hello".getBytes());
            waitFor(() -> service.totalReceivedBytes() == 5);
            assertEquals(5, service.totalSentBytes());

            // Screen off pauses the engine, so "abc" is not sent and the sent count stays at 5.
            host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            device.write("abc".getBytes());
            Thread.sleep(200);
            assertEquals(5, service.totalSentBytes());

            host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
            // Screen on resumes the engine, and the held "abc" is sent: 5 + 3 = 8.
            waitFor(() -> service.totalSentBytes() == 8);

            // A connectivity change with the network up keeps the engine awake.
            host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            device.write("de".getBytes());
            // "de" adds 2 bytes: 8 + 2 = 10.
            waitFor(() -> service.totalSentBytes() == 10);
        }
        disconnect();
    }

    @Test
    public void keyExchangeResultsAreSavedOnceAndReusedUntilTheyExpire() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        connect(null);
        disconnect();
        // The first connect stores the secret key, the public key from the extra and an expiration
        // in seconds that lies in the future.
        String secretKey = prefs.getString("Secret Key", null);
        assertEquals("vpn-key", prefs.getString("VPN Public Key", null));
        assertTrue(prefs.getInt("Key Exchange Expiration Time", 0) > System.currentTimeMillis() / 1000);

        connect(null);
        disconnect();
        // A second connect before expiry reuses the stored secret key.
        assertEquals(secretKey, prefs.getString("Secret Key", null));

        // An expiration of 1 second after the epoch has passed, which forces a new key exchange.
        prefs.edit().putInt("Key Exchange Expiration Time", 1).commit();
        connect(null);
        disconnect();
        assertNotEquals(secretKey, prefs.getString("Secret Key", null));
    }

    @Test
    public void antiBlockSearchConnectsToTheHostThatAnswersPong() throws Exception {
        String list = serveHostList("[\"127.0.0.1:1\", \"SELF\"]");
        HexatechVpnService service = connect(list);
        assertEquals(HexatechVpnService.STATUS_CONNECTED, service.status());
        assertEquals(list.replace("http://", "").replace("/list", ""), ReflectionHelpers.getField(service, "serverAddress"));
        disconnect();
    }

    @Test
    public void disconnectAbortsTheAntiBlockSearch() throws Exception {
        HexatechVpnService service = start(serveHostList("[\"SELF/hang\"]"));
        // The hung ping keeps the status at connecting.
        waitFor(() -> service.status() == HexatechVpnService.STATUS_CONNECTING);
        disconnect();
        assertEquals("Disconnected", host.text(R.id.status));
        // No routes are logged, so the tun was never built.
        assertTrue(AppHost.logged("Route: ").isEmpty());
    }

    @Test
    public void routesWithBitsCoversAllButTheExcludedPrefixes() {
        HexatechVpnService service = new HexatechVpnService();
        // With no exclusions the result is one empty prefix, covering the whole space; an empty
        // exclusion covers everything and leaves no routes.
        assertEquals("[[]]", Arrays.deepToString(routesWithBits(service, 3, new byte[][]{})));
        assertEquals(0, routesWithBits(service, 3, new byte[][]{{}, {1}}).length);
        // A full-length exclusion keeps the route beside it.
        assertEquals("[[0, 0], [1]]", Arrays.deepToString(routesWithBits(service, 2, new byte[][]{{0, 1}})));
        // Excluding 00 and 11 from a two-bit space leaves 01 and 10.
        assertEquals("[[0, 1], [1, 0]]", Arrays.deepToString(routesWithBits(service, 2, new byte[][]{{0, 0}, {1, 1}})));
    }

    private static byte[][] routesWithBits(HexatechVpnService service, int n, byte[][] bits) {
        // routesWithBits is private, so it is called by reflection.
        return ReflectionHelpers.callInstanceMethod(service, "routesWithBits",
                ClassParameter.from(int.class, n), ClassParameter.from(byte[][].class, bits));
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Polls for up to about 5 s, then asserts once more so that a timeout fails the test.
     */
    private static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.holds());
    }
}
