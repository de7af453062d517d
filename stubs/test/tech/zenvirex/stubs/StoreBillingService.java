/*
 * Stand-in for the store's in-app billing service on the device, which can't be had here. It
 * answers unpaid: billing is supported, details are listed only for the products that its
 * registrant adds, nothing is owned unless a test marks it so, and no purchase goes through.
 */
package tech.zenvirex.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

public class StoreBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 6;

    private final Map<String, JSONObject> products = new HashMap<>();
    private final Set<String> owned = new HashSet<>();

    /** Lets the app's billing library bind to this service as it binds to the store's. */
    public static StoreBillingService register(Application application) {
        StoreBillingService service = new StoreBillingService();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), service);
        return service;
    }

    public StoreBillingService addProduct(String type, String productId, String price) throws JSONException {
        products.put(productId, new JSONObject().put("productId", productId).put("type", type)
                .put("title", productId).put("price", price));
        return this;
    }

    /** Only a test's own call marks a product owned. */
    public void markOwned(String productId) {
        owned.add(productId);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Reports support for any API version and type, where the real store can refuse some.
        return RESULT_OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(productId);
            if (product != null && product.optString("type").equals(type)) {
                details.add(product.toString());
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String productId : owned) {
            JSONObject product = products.get(productId);
            if (product != null && product.optString("type").equals(type)) {
                ids.add(productId);
                data.add("{\"productId\":\"" + productId + "\",\"packageName\":\"" + packageName + "\",\"purchaseState\":0}");
                // Signatures are empty strings here, where the real store signs each purchase's
                // data.
                signatures.add("");
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        // Gives the currently owned purchases rather than a history, and ignores the continuation
        // token.
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Every buy request fails with code 6, the billing API's general error, where the real
        // store returns a buy intent.
        return response(RESULT_ERROR);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(RESULT_ERROR);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(RESULT_ERROR);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Consuming always fails here, unlike the store, which consumes an owned purchase.
        return RESULT_ERROR;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_ERROR;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
