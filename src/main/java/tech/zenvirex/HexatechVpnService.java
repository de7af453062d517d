/*
 * Runs an Android VPN whose tunnel work is done by the native library loaded below, with this
 * class supplying the platform side. onStartCommand reads server, port and route-exclusion extras
 * plus stored key values, then startVPN runs on its own thread: if an anti-block URL was given,
 * findServer pings candidate hosts on several threads, and unless disconnect aborts that search,
 * native initVPN runs. The builder methods form a sequence: preUp creates mBuilder, the setNetwork
 * and setDNS methods fill it, and postUp establishes the tun that tunFd and destroy read. A
 * receiver tracks network and screen state and tells native code to sleep whenever the network is
 * gone or the screen is off.
 */
package tech.zenvirex;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HexatechVpnService extends VpnService {
    private int keyExchangePort;
    private String keyExchangePublicKey;
    private String publicKey;
    private String secretKey;
    private String certificate;
    private int connectPort;
    /**
     * Read from the default SharedPreferences on each start; 0 when nothing is stored.
     */
    private int keyExchangeExpirationTime;
    /**
     * Broadcast by stateChanged with no extras, so receivers have to call status() to learn the
     * new state.
     */
    public static final String STATUS_CHANGED_ACTION = "Status Changed Action";
    /**
     * Broadcast when anything on the VPN thread throws, including failures inside initVPN.
     */
    public static final String PERMISSION_DENIED_ACTION = "Permission Denied Action";
    private ParcelFileDescriptor mInterface;
    /**
     * Status codes 0 to 4, returned by status() and mapped to notification text in
     * getNotification.
     */
    public static final int STATUS_CONNECTING = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_RECONNECTING = 2;
    public static final int STATUS_DISCONNECTING = 3;
    public static final int STATUS_DISCONNECTED = 4;
    private VpnService.Builder mBuilder;
    /**
     * Each stateChanged passes this same ID to startForeground, so every status replaces the
     * single foreground notification.
     */
    private static final int NOTIFICATION_ID = 5421;
    private boolean screenIsOn;
    private boolean connected;
    /**
     * The number of ping threads findServer starts, and the finishedThreads count its waiter
     * treats as done.
     */
    private static final int NUMBER_OF_THREADS = 4;
    /**
     * Incremented by each ping thread as it ends, and jumped to NUMBER_OF_THREADS by the first
     * successful ping. It can therefore rise above NUMBER_OF_THREADS, which is harmless because
     * every check uses < or >=.
     */
    private int finishedThreads;
    /**
     * Both are created anew on each start, but only when an anti-block URL is given; disconnect
     * touches them only while isAntiBlocking is true.
     */
    Condition antiBlockCondition;
    ReentrantLock antiBlockLock;

    /**
     * SharedPreferences keys: saveKeyExchangeResults writes all five, and onStartCommand reads
     * four of them back.
     */
    private static final String VPNPublicKeyKey = "VPN Public Key";
    private static final String KeyExchangeExpirationTimeKey = "Key Exchange Expiration Time";
    private static final String OurPublicKeyKey = "Public Key";
    private static final String OurSecretKeyKey = "Secret Key";
    private static final String CertificateKey = "Certificate";
    /**
     * Intent extra keys that the starter of this service uses to pass its configuration.
     */
    public static final String KEY_EXCHANGE_PUBLIC_KEY = "Key Exchange Public Key";
    public static final String KEY_EXCHANGE_PORT = "Key Exchange Port";
    public static final String CONNECT_PORT = "Connect Port";
    public static final String SERVER_ADDRESS = "Server Address";
    public static final String ANTI_BLOCK_URL = "Anti Block URL";
    public static final String ROUTE_EXCLUSION_LIST = "Route Exclusion List";

    /**
     * Pairs of address and prefix length, taken from the start intent; setNetwork and setNetworkv6
     * keep routes away from them.
     */
    private ArrayList<Pair<InetAddress, Integer>> routeExclusionList;
    private String antiBlockURL = null;

    /**
     * Set on each start and cleared in onDestroy, so it is null whenever the service is not
     * running.
     */
    public static HexatechVpnService instance;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Both flags are read before the receiver is registered, so the first broadcast is
        // compared against the current state.
        connected = isConnected();
        screenIsOn = ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive();
        // Registered on the application context; onDestroy unregisters it there.
        getApplicationContext().registerReceiver(networkAndScreenReceiver, intentFilter);
        instance = this;

        log("<<<<<<<<<<<<<<<<<<<<     Service Started     >>>>>>>>>>>>>>>>>>>>");

        keyExchangePublicKey = intent.getStringExtra(KEY_EXCHANGE_PUBLIC_KEY);
        // Both ports default to 0 when the extra is missing.
        keyExchangePort = intent.getIntExtra(KEY_EXCHANGE_PORT,0);
        connectPort = intent.getIntExtra(CONNECT_PORT,0);
        serverAddress = intent.getStringExtra(SERVER_ADDRESS);
        antiBlockURL = intent.getStringExtra(ANTI_BLOCK_URL);
        routeExclusionList = new ArrayList<>();
        ArrayList<String> exclusionListStrings = intent.getStringArrayListExtra(ROUTE_EXCLUSION_LIST);
        if (exclusionListStrings != null) {
            for (String str : exclusionListStrings) {
                try {
                    int index = str.indexOf('/');
                    InetAddress address;
                    Integer length;
                    if (index == -1) {
                        address = InetAddress.getByName(str);
                        length = address.getAddress().length * 8;
                    } else {
                        address = InetAddress.getByName(str.substring(0, index));
                        length = Integer.parseInt(str.substring(index + 1));
                    }
                    routeExclusionList.add(new Pair<>(address, length));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        keyExchangeExpirationTime = sharedPref.getInt(KeyExchangeExpirationTimeKey,0);
        publicKey = sharedPref.getString(VPNPublicKeyKey,null);
        secretKey = sharedPref.getString(OurSecretKeyKey,null);
        certificate = sharedPref.getString(CertificateKey,null);
        // Returns at once; connecting happens on the thread that startVPN starts.
        startVPN();
        log("Service went to foreground");
        // Tells the system not to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    static {
        // Loads the library behind every native method below; calling any of them before this load
        // throws UnsatisfiedLinkError.
        System.loadLibrary("Hexatech");
    }

    public void startVPN() {
        Thread vpnThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Deletes the previous run's log so each start begins with an empty log file
                    // in the cache directory.
                    logFilePath = getApplicationContext().getCacheDir().getAbsolutePath() + "/log.log";
                    File logFile = new File(logFilePath);
                    if (logFile.exists()) {
                        logFile.delete();
                    }
                    // Cleared before the search, so an abort left over from an earlier run cannot
                    // cancel this one.
                    shouldAbortAntiBlock = false;
                    if (antiBlockURL != null) {
                        antiBlockLock = new ReentrantLock();
                        antiBlockCondition = antiBlockLock.newCondition();
                        // While this is true, disconnect and status take the Java path instead of
                        // calling native code.
                        isAntiBlocking = true;
                        stateChanged(STATUS_CONNECTING);
                        findServer();
                        isAntiBlocking = false;
                    }
                    // An abort during the search goes straight to disconnected; initVPN never
                    // runs.
                    if (shouldAbortAntiBlock) {
                        stateChanged(STATUS_DISCONNECTED);
                    } else {
                        initVPN();
                    }
                    // Runs once initVPN returns, ending the service after the session.
                    stopSelf();
                    log("Vpn finished (disconnected)");
                } catch (Exception ex) {
                    Log.e("com.vpnmaster.proxy", "Permission denied");
                    stateChanged(STATUS_DISCONNECTED);
                    stopSelf();
                    sendBroadcast(new Intent(PERMISSION_DENIED_ACTION));
                }
            }
        });
        vpnThread.start();
        log("Vpn thread started");
    }

    @Override
    public void onRevoke() {
        log("Service is revoked");
        disconnect();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        log("Service is going to be destroyed");
        stopForeground(true);
        try {
            getApplicationContext().unregisterReceiver(networkAndScreenReceiver);
        } catch (Throwable e) {}
        super.onDestroy();
        instance = null;
    }

    public void create() {
    }

    /**
     * Closes the tun from postUp. Any exception, including a null mInterface before postUp has
     * run, is printed rather than thrown.
     */
    public void destroy() {
        try {
            log("Closing Tun");
            mInterface.close();
            log("Tun Closed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has to run before the set methods and postUp, which all use this builder; a fresh builder
     * discards earlier settings.
     */
    public void preUp() {
        mBuilder = new VpnService.Builder();
        mBuilder.setSession("Hexatech");
    }

    public void setNetwork(int ip, byte mask, int gatewayip) {
        // ip holds the address as a big-endian int, so 0x0A080005 is 10.8.0.5.
        byte[] ipBytes = intToBytes(ip);
        byte[] gatewayBytes = intToBytes(gatewayip);
        byte[] subnetBytes = intToBytes((ip & -((1 << (32 - mask)))));
        try {
            log("Setting network info :");
            log("   Address : " + InetAddress.getByAddress(ipBytes).toString());
            log("   Netmask : " + mask);
            log("   Gateway : " + InetAddress.getByAddress(gatewayBytes).toString());
            log("   MTU     : " + 1400);
            // The MTU is fixed at 1400, and the gateway is only logged.
            mBuilder.addAddress(InetAddress.getByAddress(ipBytes), mask).setMtu(1400)
                    .addRoute(InetAddress.getByAddress(subnetBytes), mask);
            ArrayList<Pair<InetAddress, Integer>> v4Addresses = new ArrayList<>();
            for (Pair<InetAddress, Integer> exclusion : routeExclusionList) {
                // The exact class splits IPv4 exclusions from IPv6 ones; the 4 passed below is the
                // address length in bytes.
                if (exclusion.first.getClass() == Inet4Address.class) {
                    v4Addresses.add(exclusion);
                }
            }
            addRoutesWithExclusionList(v4Addresses, 4);
        } catch (Exception ex) {
        }
    }

    /**
     * Each int becomes a big-endian IPv4 address. An exception stops the loop, so later servers
     * are skipped.
     */
    public void setDNS(int[] dnsAddresses) {
        log("Setting DNSes:");
        try {
            for (int dns : dnsAddresses) {
                mBuilder.addDnsServer(InetAddress.getByAddress(intToBytes(dns)));
                log("   DNS : " + InetAddress.getByAddress(intToBytes(dns)).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNetworkv6(byte[] ip, byte mask, byte[] gateway) {
        // Keeps the first mask bits of ip and zeroes the rest. With mask 60, bytes 0–6 are copied
        // and byte 7 is ANDed with -(1<<4) = 0xF0. With mask 64, byte 8 is ANDed with -256, which
        // leaves 0.
        byte[] subnet = new byte[16];
        for (int i = 0; i < 16; i++) {
            if (i < (mask / 8)) {
                subnet[i] = ip[i];
            } else if (i == (mask / 8)) {
                subnet[i] = (byte) (ip[i] & -((1 << (8 - (mask % 8)))));
            } else {
                subnet[i] = 0;
            }
        }
        try {
            log("Setting network v6 info :");
            log("   Address : " + Inet6Address.getByAddress(ip).toString());
            log("   Netmask : " + mask);
            log("   Gateway : " + Inet6Address.getByAddress(gateway).toString());
            mBuilder.addAddress(Inet6Address.getByAddress(ip), mask)
                    .addRoute(InetAddress.getByAddress(subnet), mask);
            ArrayList<Pair<InetAddress, Integer>> v6Addresses = new ArrayList<>();
            for (Pair<InetAddress, Integer> exclusion : routeExclusionList) {
                if (exclusion.first.getClass() == Inet6Address.class) {
                    v6Addresses.add(exclusion);
                }
            }
            // 16 is the IPv6 address length in bytes, so the exclusion algorithm works over 128
            // bits.
            addRoutesWithExclusionList(v6Addresses, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDNSv6(byte[] dns) {
        try {
            mBuilder.addDnsServer(Inet6Address.getByAddress(dns));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * VpnService.protect keeps this socket's traffic outside the VPN, so the tunnel's own packets
     * do not loop back into the tun. The boolean it returns is ignored.
     */
    public void fdProtect(int fd) {
        log("protecting fd " + fd);
        protect(fd);
    }

    public void postUp() {
        try {
            log("trying to establish a tun...");
            // The new interface is established before the old one is closed, so a repeat call
            // replaces the tun.
            ParcelFileDescriptor pfd = mBuilder.establish();
            if (mInterface != null) {
                mInterface.close();
            }
            mInterface = pfd;
            log("Tun established, File descriptor : " + mInterface.getFileDescriptor());

        } catch (NullPointerException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the raw descriptor number; postUp has to have succeeded first.
     */
    public int tunFd() {
        return mInterface.getFd();
    }

    /**
     * Any state outside the five codes gets only the title, color and tap action. Tapping the
     * notification opens MainActivity.
     */
    public Notification getNotification(int state) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Hexatech");
        switch (state) {
            case STATUS_CONNECTED:
                mBuilder.setContentText("VPN is connected");
                mBuilder.setTicker("Connected");
                mBuilder.setSmallIcon(R.drawable.inotif);
                break;

            case STATUS_CONNECTING:
                mBuilder.setContentText("VPN is connecting");
                mBuilder.setTicker("Connecting");
                mBuilder.setSmallIcon(R.drawable.inotif_retry);
                break;

            case STATUS_RECONNECTING:
                mBuilder.setContentText("VPN is reconnecting");
                mBuilder.setTicker("reconnecting");
                mBuilder.setSmallIcon(R.drawable.inotif_retry);
                break;

            case STATUS_DISCONNECTING:
                mBuilder.setContentText("VPN is disconnecting");
                mBuilder.setTicker("Disconnecting");
                mBuilder.setSmallIcon(R.drawable.inotif_retry);
                break;

            case STATUS_DISCONNECTED:
                mBuilder.setContentText("VPN is disconnected");
                mBuilder.setTicker("Disconnected");
                mBuilder.setSmallIcon(R.drawable.inotif);
                break;
        }
        mBuilder.setColor(0xFFB366);
        mBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 3121,
                new Intent(getApplicationContext(), MainActivity.class), 0));
        return mBuilder.build();
    }

    /**
     * Big-endian: 0x0A080005 becomes {10, 8, 0, 5}.
     */
    private byte[] intToBytes(int i) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(i);
        return b.array();
    }

    private void log(String str) {
        Log.d(getClass().getName(), str);
    }

    private BroadcastReceiver networkAndScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                // The default case shares the connectivity branch, so any other action is treated
                // as a network change.
                default:
                    networkChanged(isConnected());
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    screenStateChanged(false);
                    break;
                case Intent.ACTION_SCREEN_ON:
                    screenStateChanged(true);
                    break;
            }
        }
    };

    /**
     * Combined with screenStateChanged, this calls sleep(true) when the network drops while the
     * screen is on, or when the screen turns off while connected. It calls sleep(false) when
     * either change restores both. Changes made while the other condition already holds are only
     * recorded.
     */
    public void networkChanged(boolean isConnected) {
        log("network state changed");
        connected = isConnected;
        // screenIsOn is read at start and then changes on the screen broadcasts.
        if (screenIsOn) {
            sleep(!isConnected);
        }
    }
    /**
     * Ignored for sleep while there is no network, since the native side was already told to sleep
     * when it dropped.
     */
    public void screenStateChanged(boolean isScreenOn) {
        log("screen state changed");
        screenIsOn = isScreenOn;
        if (connected) {
            sleep(!screenIsOn);
        }
    }
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
    /**
     * Calling startForeground again with the same ID both keeps the service in the foreground and
     * updates the notification.
     */
    public void stateChanged(int status) {
        startForeground(NOTIFICATION_ID, getNotification(status));
        sendBroadcast(new Intent(STATUS_CHANGED_ACTION));
    }
    private void saveKeyExchangeResults(int expirationTime, String publicKey, String secretKey, String VPNPublicKey, String certificate) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // apply writes in the background, so a read right after this may still see the old values.
        sharedPref.edit()
                .putInt(KeyExchangeExpirationTimeKey,expirationTime)
                .putString(OurPublicKeyKey,publicKey)
                .putString(OurSecretKeyKey,secretKey)
                .putString(VPNPublicKeyKey,VPNPublicKey)
                .putString(CertificateKey,certificate)
                .apply();
    }
    /**
     * Only logs the domain, code and message; no state changes.
     */
    private void keyExchangeFailed(int domain,int code,String message) {
        Log.e("HexatechVpnService","key exchange failed "+domain+":"+code+": "+message);
    }


    /**
     * Volatile because status and disconnect read it from threads other than the VPN thread.
     */
    private volatile boolean isAntiBlocking = false;
    private String logFilePath = null;
    /**
     * Replaced by the intent's value on start, and again by findServer when a host answers.
     */
    private String serverAddress = "";
    // Pings the hosts from the anti-block list on several threads and keeps the first that answers.
    private void findServer() {
        try {
            // Expects JSON with a "host" array of host names; if fetching or parsing fails, the
            // catch below leaves serverAddress unchanged.
            JSONObject res = new JSONObject(Utils.stringFromURL(new URL(antiBlockURL)));
            JSONArray hosts = res.getJSONArray("host");
            ArrayList<String> hostsList = scramble(convert(hosts));
            finishedThreads = 0;
            for (int i = 0; i < NUMBER_OF_THREADS; i++) {
                // Splits the shuffled list into near-equal slices: 10 hosts give [0,2), [2,5),
                // [5,7) and [7,10). With fewer hosts than threads, some slices are empty and those
                // threads end at once.
                final List<String> sub = hostsList.subList(hostsList.size() * i / NUMBER_OF_THREADS, (i + 1) * hostsList.size() / NUMBER_OF_THREADS);
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        outer :
                        for (int i2 = 0; i2 < sub.size(); i2++) {
                            try {
                                String host = sub.get(i2);
                                // A host counts as reachable when GET /ping returns JSON whose
                                // "answer" is "pong".
                                URL url = new URL("http://" + host + "/ping");
                                String resp = Utils.stringFromURL(url);
                                if (resp != null && new JSONObject(resp).getString("answer").equals("pong")) {
                                    // Under the lock, so only the first answer sets the server.
                                    antiBlockLock.lock();
                                    if (finishedThreads < NUMBER_OF_THREADS) {
                                        Log.d("antiblockmode", "server found " + host);
                                        serverAddress = host;
                                        // Marks the search done, so other threads stop after their
                                        // current request and the waiter below can leave.
                                        finishedThreads = NUMBER_OF_THREADS;
                                    }
                                    antiBlockLock.unlock();
                                    break outer;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (finishedThreads >= NUMBER_OF_THREADS) {
                                break outer;
                            }
                            if (shouldAbortAntiBlock) {
                                break outer;
                            }
                        }
                        // Every thread, successful or not, counts itself and wakes the waiter so
                        // it checks its loop condition again.
                        antiBlockLock.lock();
                        finishedThreads++;
                        antiBlockCondition.signal();
                        antiBlockLock.unlock();
                    }
                });
                th.start();
            }
            antiBlockLock.lock();
            // Ends when all threads have finished, when a server was found, or when disconnect
            // sets the abort flag. If no host answers, serverAddress keeps the intent's value.
            while (finishedThreads < NUMBER_OF_THREADS && !shouldAbortAntiBlock) {
                antiBlockCondition.await();
            }
            antiBlockLock.unlock();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private ArrayList<String> convert(JSONArray array) throws JSONException {
        ArrayList<String> output = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            output.add(array.getString(i));
        }
        return output;
    }
    /**
     * Random order spreads load across hosts. The input list is emptied as elements are moved out.
     */
    private ArrayList<String> scramble(ArrayList<String> array) {
        ArrayList<String> output = new ArrayList<>();
        Random rand = new Random();
        while (array.size() > 0) {
            int i = rand.nextInt(array.size());
            output.add(array.get(i));
            array.remove(i);
        }
        return output;
    }


    public native void initVPN();
    public native void sleep(boolean isSleeping);
    /**
     * Set by disconnect under antiBlockLock; ping threads check it after each host, and the waiter
     * checks it after each signal.
     */
    private boolean shouldAbortAntiBlock = false;
    /**
     * During the search, this only flags the abort and wakes the waiter; the VPN thread then
     * reports disconnected and stops the service.
     */
    public void disconnect() {
        if (isAntiBlocking) {
            stateChanged(STATUS_DISCONNECTING);
            antiBlockLock.lock();
            shouldAbortAntiBlock = true;
            antiBlockCondition.signal();
            antiBlockLock.unlock();
        } else {
            nativeDisconnect();
        }
    }
    private native void nativeDisconnect();
    public int status() {
        // During the search, this reports connecting, or disconnecting once an abort is flagged;
        // otherwise the native code decides.
        return isAntiBlocking ? (shouldAbortAntiBlock ? STATUS_DISCONNECTING : STATUS_CONNECTING) : nativeStatus();
    }
    private native int nativeStatus();
    public native long totalSentBytes();
    public native long totalReceivedBytes();
    private void addRoutesWithExclusionList(ArrayList<Pair<InetAddress, Integer>> exclusionList, int ipLength) throws UnknownHostException {
        byte[][] bitSequences = new byte[exclusionList.size()][];
        for (int i = 0; i < exclusionList.size(); i++) {
            bitSequences[i] = new byte[exclusionList.get(i).second];
            for (int j = 0; j < exclusionList.get(i).second; j++) {
                bitSequences[i][j] = (byte) ((exclusionList.get(i).first.getAddress()[j / 8] >> (7 - j % 8)) & 1);
            }
        }
        byte[][] addressesBitSequences = routesWithBits(ipLength * 8, bitSequences);
        for (byte[] arr : addressesBitSequences) {
            byte[] address = new byte[ipLength];
            for (int i = 0; i < arr.length; i++) {
                address[i / 8] |= arr[i] << (7 - i % 8);
            }
            Log.d("Route: ", InetAddress.getByAddress(address).toString() + "/" + arr.length);
            mBuilder.addRoute(InetAddress.getByAddress(address), arr.length);
        }
    }
    // Returns the bit prefixes that cover an n-bit address space except the given prefixes.
    private byte[][] routesWithBits(int n, byte[][] bits) {
        byte[][] r;
        // With nothing left to exclude, the whole subtree is one route, shown by the empty prefix.
        if (bits.length == 0) {
            r = new byte[][]{new byte[]{}};
        } else if (n == 0) {
            r = new byte[][]{};
        } else {
            for (byte[] bitSet : bits) {
                // An empty prefix excludes this whole subtree, which also covers any longer,
                // overlapping exclusion in it.
                if (bitSet.length == 0) {
                    return new byte[][]{};
                }
            }
            int zlen = 0;
            int olen = 0;
            // Splits the exclusions by their first bit, strips that bit, and recurses into each
            // half. For n=2 and exclusion {1,0}, the zero half gives {0} and the one half gives
            // {1,1}, so the routes are {0} and {1,1}.
            for (byte[] bitSet : bits) {
                if (bitSet[0] == 0) {
                    zlen++;
                } else {
                    olen++;
                }
            }
            byte[][] zeros = new byte[zlen][];
            byte[][] ones = new byte[olen][];
            int z = 0;
            int o = 0;
            for (byte[] bitSet : bits) {
                if (bitSet[0] == 0) {
                    zeros[z] = new byte[bitSet.length - 1];
                    for (int i = 1; i < bitSet.length; i++) {
                        zeros[z][i - 1] = bitSet[i];
                    }
                    z++;
                } else {
                    ones[o] = new byte[bitSet.length - 1];
                    for (int i = 1; i < bitSet.length; i++) {
                        ones[o][i - 1] = bitSet[i];
                    }
                    o++;
                }
            }
            byte[][] rz = routesWithBits(n - 1, zeros);
            byte[][] ro = routesWithBits(n - 1, ones);
            r = new byte[rz.length + ro.length][];
            // Zero-half results come before one-half results, so routes stay in ascending address
            // order.
            for (int i = 0; i < rz.length; i++) {
                r[i] = new byte[rz[i].length + 1];
                r[i][0] = 0;
                for (int j = 0; j < rz[i].length; j++) {
                    r[i][j + 1] = rz[i][j];
                }
            }
            for (int i = 0; i < ro.length; i++) {
                r[rz.length + i] = new byte[ro[i].length + 1];
                r[rz.length + i][0] = 1;
                for (int j = 0; j < ro[i].length; j++) {
                    r[rz.length + i][j + 1] = ro[i][j];
                }
            }
        }
        return r;
    }
}
