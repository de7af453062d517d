package tech.zenvirex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import tech.zenvirex.stubs.StoreBillingService;

/**
 * The start: Robolectric is the Android host here, and this does the host's part. It starts the
 * app as the system does, registers the store's billing stand-in, then performs the taps given in
 * -Dtaps (view id names, comma separated), answering the VPN consent dialog and starting the
 * service that the app asks for, and after each tap prints what the screen and notification show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final String VPN_CONSENT = "android.net.vpn.CONSENT";

    final Application app = RuntimeEnvironment.getApplication();
    final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    ServiceController<HexatechVpnService> service;
    int consentAnswer = Activity.RESULT_OK;

    @Test
    public void run() throws Exception {
        StoreBillingService store = start();
        store.addProduct("inapp", UpgradeActivity.PRODUCT_ID_FOREVER, "$19.99")
                .addProduct("subs", UpgradeActivity.PRODUCT_ID_6_MONTH, "$9.99")
                .addProduct("subs", UpgradeActivity.PRODUCT_ID_1_YEAR, "$14.99");
        print("start");
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.isEmpty()) {
                tap(tap);
                print(tap);
            }
        }
    }

    /** Starts the launcher activity from the manifest, with no VPN consent given yet. */
    StoreBillingService start() throws Exception {
        StoreBillingService store = StoreBillingService.register(app);
        // Background tasks run as they are posted, so that each tap settles in turn.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowVpnService.setPrepareResult(new Intent(VPN_CONSENT));
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return store;
    }

    Activity screen() {
        return screens.peek().get();
    }

    void tap(String idName) throws Exception {
        screen().findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName())).performClick();
        settle();
    }

    /** Does what the system would after a tap, then runs the main looper until the status settles. */
    void settle() throws Exception {
        int quiet = 0;
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(screen()).getNextStartedActivityForResult();
            if (next != null && VPN_CONSENT.equals(next.intent.getAction())) {
                if (consentAnswer == Activity.RESULT_OK) {
                    ShadowVpnService.setPrepareResult(null);
                }
                shadowOf(screen()).receiveResult(next.intent, consentAnswer, null);
            } else if (next != null) {
                open(next.intent);
            }
            // Binding to the store's billing service is recorded here too: only a started service counts.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent() == null) {
                started = null;
            } else if (started != null) {
                service = Robolectric.buildService(HexatechVpnService.class, started).create().startCommand(0, 1);
            }
            if (screen().isFinishing() && screens.size() > 1) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().resume();
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            // Settled once nothing new has happened for a few rounds, with no service or a connected one.
            boolean settled = next == null && started == null && (service == null || "VPN is connected".equals(notificationText()));
            quiet = settled ? quiet + 1 : 0;
            if (quiet == 3) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the status did not settle");
    }

    private void open(Intent intent) throws Exception {
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(activity, intent).setup());
    }

    /** The text of the view with this id on the current screen. */
    String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    /** The messages logged under this tag. */
    static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The notification's text, or null when none shows. */
    String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return null;
    }

    private void print(String step) {
        StringBuilder texts = new StringBuilder();
        collectTexts(screen().getWindow().getDecorView(), texts);
        System.out.println("after " + step + ": " + screen().getClass().getSimpleName() + texts
                + " | notification: " + notificationText() + " | message: " + ShadowToast.getTextOfLatestToast());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
