/*
 * Shows three upgrade offers: a one-time forever purchase and two subscriptions. Tapping an offer
 * starts its billing flow, and ownership is recorded in the private CONFIG_APP preferences.
 * onCreate builds the BillingProcessor with the activity as its handler. Once billing is
 * initialized, the handler fills in store prices and then replaces any owned offer's text with
 * "Purchased !". Each product ID also serves as the preferences key for its boolean ownership
 * flag, which is set on a validated purchase and rewritten from the store's state on every
 * initialization. Screen views and button taps go to the analytics tracker, and results of the
 * purchase flow reach the processor first.
 */
package tech.zenvirex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UpgradeActivity extends Activity implements BillingProcessor.IBillingHandler {
    /**
     * Each ID is sent to the store and is also the SharedPreferences key holding that product's
     * ownership flag.
     */
    public static String PRODUCT_ID_FOREVER = "forever";
    public static String PRODUCT_ID_6_MONTH = "six_month";
    public static String PRODUCT_ID_1_YEAR = "one_year";
    BillingProcessor bp;
    TextView forever;
    TextView six_month;
    TextView one_year;
    SharedPreferences sharedpreferences;
    Tracker mTracker;

    @Override
    protected void onResume() {
        super.onResume();
        // mTracker is assigned in onCreate, which the platform always runs before onResume.
        mTracker.setScreenName("Upgrade_Activity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        sharedpreferences = getSharedPreferences("CONFIG_APP", Context.MODE_PRIVATE);
        // The activity is both the context and the handler, so the IBillingHandler callbacks below
        // receive this processor's events.
        bp = new BillingProcessor(this, MyApplication.LINCENSE_KEY, this);

        forever = (TextView) findViewById(R.id.forever);
        six_month = (TextView) findViewById(R.id.six_month);
        one_year = (TextView) findViewById(R.id.one_year);
    }

    public void six_month_click(View v) {
        // The six-month and one-year plans go through subscribe, while the forever offer uses
        // purchase instead.
        bp.subscribe(this, PRODUCT_ID_6_MONTH);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Upgraded")
                .setAction("Click_6_month")
                .build());

    }

    public void one_year_click(View v) {
        bp.subscribe(this, PRODUCT_ID_1_YEAR);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Upgraded")
                .setAction("Click_1_year")
                .build());

    }

    public void forever_click(View v) {
        bp.purchase(this, PRODUCT_ID_FOREVER);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Upgraded")
                .setAction("Click_Forever")
                .build());

    }

    public void upgradeClose(View v) {
        finish();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only a transaction that passes the processor's validity check sets the flag; an invalid
        // one leads to no write, no event and no toast.
        boolean isValid = bp.isValidTransactionDetails(details);
        if (isValid) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean(productId, true);
            // commit writes synchronously, so the flag is stored before the toast appears.
            editor.commit();

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Upgraded")
                    .setAction("Purchased " + productId)
                    .build());

            Toast.makeText(this, "Purchase successfully " + productId, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {
        // Listing details are null when they could not be fetched
        SkuDetails detail_forever = bp.getPurchaseListingDetails(PRODUCT_ID_FOREVER);
        // Prices are set first so the ownership checks below can overwrite them with "Purchased
        // !"; reversing the order would hide the owned state behind the price.
        if (detail_forever != null) {
            forever.setText(detail_forever.priceText);
        }
        SkuDetails detail_six_month = bp.getSubscriptionListingDetails(PRODUCT_ID_6_MONTH);
        if (detail_six_month != null) {
            six_month.setText(detail_six_month.priceText);
        }
        SkuDetails detail_one_year = bp.getSubscriptionListingDetails(PRODUCT_ID_1_YEAR);
        if (detail_one_year != null) {
            one_year.setText(detail_one_year.priceText);
        }

        boolean isPurchasedForever = bp.isPurchased(PRODUCT_ID_FOREVER);
        // The flag is written whether true or false, so a product no longer reported as purchased
        // or subscribed has any earlier true flag reset to false.
        sharedpreferences.edit().putBoolean(PRODUCT_ID_FOREVER, isPurchasedForever).commit();
        if (isPurchasedForever) {
            forever.setText("Purchased !");
        }
        boolean isPurchasedSixMonth = bp.isSubscribed(PRODUCT_ID_6_MONTH);
        sharedpreferences.edit().putBoolean(PRODUCT_ID_6_MONTH, isPurchasedSixMonth).commit();
        if (isPurchasedSixMonth) {
            six_month.setText("Purchased !");
        }
        boolean isPurchasedOneYear = bp.isSubscribed(PRODUCT_ID_1_YEAR);
        sharedpreferences.edit().putBoolean(PRODUCT_ID_1_YEAR, isPurchasedOneYear).commit();
        if (isPurchasedOneYear) {
            one_year.setText("Purchased !");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that handleActivityResult reports as not handled fall through to the
        // default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The null check keeps onDestroy from failing if the processor was never created.
        if (bp != null)
            bp.release();

        super.onDestroy();
    }
}
