/*
 * Drives the upgrade screen under Robolectric against the billing store stub and checks the labels
 * shown, the tracker's logged hits and the ownership flags in the CONFIG_APP preferences. Before
 * each test the host app starts and the stub gets one one-time product and two subscriptions with
 * fixed prices. Tests that need ownership mark it on the stub before tapping upgrade, and a
 * purchase result is handed to onActivityResult directly.
 */
package tech.zenvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tech.zenvirex.stubs.StoreBillingService;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    private final AppHost host = new AppHost();
    private StoreBillingService store;

    @Before
    public void startApp() throws Exception {
        // These prices are what the screen must show, and each type must match the type queried,
        // since the stub lists details only for a matching type.
        store = host.start()
                .addProduct("inapp", UpgradeActivity.PRODUCT_ID_FOREVER, "$19.99")
                .addProduct("subs", UpgradeActivity.PRODUCT_ID_6_MONTH, "$9.99")
                .addProduct("subs", UpgradeActivity.PRODUCT_ID_1_YEAR, "$14.99");
    }

    private UpgradeActivity openUpgrade() throws Exception {
        host.tap("upgrade");
        return (UpgradeActivity) host.screen();
    }

    /**
     * Holds the ownership flags the activity keeps under the product names forever, six_month and
     * one_year.
     */
    private SharedPreferences owned() {
        return host.app.getSharedPreferences("CONFIG_APP", Context.MODE_PRIVATE);
    }

    @Test
    public void opensWithTheStorePricesAndNothingOwned() throws Exception {
        openUpgrade();
        assertTrue(AppHost.logged("Tracker").contains("UA-HEXATECH {hit=screenview, screen=Upgrade_Activity}"));
        assertEquals("$19.99", host.text(R.id.forever));
        assertEquals("$9.99", host.text(R.id.six_month));
        assertEquals("$14.99", host.text(R.id.one_year));
        for (String product : new String[]{"forever", "six_month", "one_year"}) {
            // Passing a default of true makes this pass only if the activity wrote false for the
            // product, not if it left the key unset.
            assertFalse(owned().getBoolean(product, true));
        }
    }

    @Test
    public void anOwnedProductShowsPurchased() throws Exception {
        // Marked before the screen opens so the stub already lists this subscription among its
        // purchases.
        store.markOwned(UpgradeActivity.PRODUCT_ID_1_YEAR);
        openUpgrade();
        assertEquals("Purchased !", host.text(R.id.one_year));
        assertEquals("$19.99", host.text(R.id.forever));
        assertTrue(owned().getBoolean("one_year", false));
        assertFalse(owned().getBoolean("forever", true));
    }

    @Test
    public void buyClicksSendTheirEventsAndCloseFinishes() throws Exception {
        UpgradeActivity upgrade = openUpgrade();
        host.tap("forever");
        host.tap("six_month");
        host.tap("one_year");
        List<String> hits = AppHost.logged("Tracker");
        assertTrue(hits.contains("UA-HEXATECH {action=Click_Forever, category=Upgraded, hit=event, screen=Upgrade_Activity}"));
        assertTrue(hits.contains("UA-HEXATECH {action=Click_6_month, category=Upgraded, hit=event, screen=Upgrade_Activity}"));
        assertTrue(hits.contains("UA-HEXATECH {action=Click_1_year, category=Upgraded, hit=event, screen=Upgrade_Activity}"));
        // The store stub answers every buy request with an error, so the taps log events but
        // record no purchase.
        assertFalse(owned().getBoolean("forever", true));

        host.tap("close");
        assertTrue(upgrade.isFinishing());
        assertTrue(host.screen() instanceof MainActivity);
    }

    @Test
    public void aPurchaseWhoseSignatureMatchesNoKeyRecordsNothing() throws Exception {
        UpgradeActivity upgrade = openUpgrade();
        // Feeds a result with response code 0 straight to the activity, bypassing the store stub,
        // whose purchases never go through.
        upgrade.onActivityResult(32459, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"forever\",\"purchaseToken\":\"token\",\"purchaseState\":0}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        assertFalse(owned().getBoolean("forever", true));
        // No toast and an unchanged price label show that the purchase was dropped.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("$19.99", host.text(R.id.forever));
    }
}
