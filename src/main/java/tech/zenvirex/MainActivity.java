/*
 * Lets the user start and stop the VPN service and mirrors its state on screen. A tap on the
 * connect button either asks a running service to disconnect, or obtains VPN consent and then
 * starts HexatechVpnService with the values read from ConfigManager. A broadcast receiver
 * registered in onCreate and removed in onDestroy redraws the status text and button label
 * whenever the service broadcasts a status change or a denied permission. The shown state is read
 * from the static HexatechVpnService.instance, and a missing instance reads as disconnected.
 */
package tech.zenvirex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * Ties the consent dialog's result back to onActivityResult; results under any other request
     * code go to the superclass.
     */
    private static final int VPN_CONSENT_REQUEST = 1;
    // Indexed by the HexatechVpnService.STATUS_* values.
    private static final String[] STATUS_WORDS = {"Connecting", "Connected", "Reconnecting", "Disconnecting", "Disconnected"};

    private TextView status;
    private Button connect;

    /**
     * Listens for both status-changed and permission-denied broadcasts: either one redraws the
     * screen, and a denial shows a toast first.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (HexatechVpnService.PERMISSION_DENIED_ACTION.equals(intent.getAction())) {
                Toast.makeText(MainActivity.this, "VPN permission denied", Toast.LENGTH_LONG).show();
            }
            showStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = (TextView) findViewById(R.id.status);
        connect = (Button) findViewById(R.id.connect);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A live instance means the service is running in some state, so the tap stops it
                // instead of connecting again.
                if (HexatechVpnService.instance != null) {
                    HexatechVpnService.instance.disconnect();
                    return;
                }
                // A null intent means the consent was already given.
                Intent consent = VpnService.prepare(MainActivity.this);
                if (consent != null) {
                    startActivityForResult(consent, VPN_CONSENT_REQUEST);
                } else {
                    // Calls the result handler directly with RESULT_OK, so the already-consented
                    // path starts the service exactly as a granted dialog would.
                    onActivityResult(VPN_CONSENT_REQUEST, RESULT_OK, null);
                }
            }
        });
        findViewById(R.id.upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, UpgradeActivity.class));
            }
        });
        IntentFilter filter = new IntentFilter(HexatechVpnService.STATUS_CHANGED_ACTION);
        filter.addAction(HexatechVpnService.PERMISSION_DENIED_ACTION);
        registerReceiver(receiver, filter);
        showStatus();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != VPN_CONSENT_REQUEST) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode != RESULT_OK) {
            Toast.makeText(this, "VPN consent refused", Toast.LENGTH_LONG).show();
        } else {
            ConfigManager config = new ConfigManager(this);
            // Each config value travels to the service as an intent extra; the anti-block URL is
            // looked up by the device locale's country code and may be null.
            startService(new Intent(this, HexatechVpnService.class)
                    .putExtra(HexatechVpnService.KEY_EXCHANGE_PUBLIC_KEY, config.getKeyExchangePublicKey())
                    .putExtra(HexatechVpnService.KEY_EXCHANGE_PORT, config.getKeyExchangePort())
                    .putExtra(HexatechVpnService.CONNECT_PORT, config.getConnectPort())
                    .putExtra(HexatechVpnService.SERVER_ADDRESS, config.getServerAddress())
                    .putExtra(HexatechVpnService.ANTI_BLOCK_URL, config.getAntiBlockURLForCountry(Locale.getDefault().getCountry()))
                    .putStringArrayListExtra(HexatechVpnService.ROUTE_EXCLUSION_LIST, config.getRouteExclusionList()));
        }
    }

    private void showStatus() {
        HexatechVpnService service = HexatechVpnService.instance;
        int state = service == null ? HexatechVpnService.STATUS_DISCONNECTED : service.status();
        // The state is used as an index into STATUS_WORDS, so every status value must be a valid
        // index into that array.
        status.setText(STATUS_WORDS[state]);
        // Only the disconnected state offers Connect; every other state, including Connecting and
        // Reconnecting, offers Disconnect.
        connect.setText(state == HexatechVpnService.STATUS_DISCONNECTED ? "Connect" : "Disconnect");
    }
}
