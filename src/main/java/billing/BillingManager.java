/*
 * Connects the billing client once on construction; after a successful setup it queries prices and
 * ownership for in-app products and subscriptions. Every client callback is moved onto the main
 * thread through post, which drops it once dispose has run. Prices collect in the details map,
 * which startPurchase and getPayload read. Ownership in preferences is rewritten from the
 * owned-purchase queries and from purchase updates, and each completed purchase is acknowledged as
 * it is stored.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play purchases of the products a subclass names. Owned products are remembered in the
 * "billing" preferences, so isPurchased answers without a connection; only what the store reports
 * is ever stored as owned. Every listener call comes on the main thread.
 */
public abstract class BillingManager {
    /**
     * Preference file keyed by product id, with true meaning owned; isPurchased reads it
     * statically, without an instance.
     */
    private static final String PREFS = "billing";

    private final BillingListener listener;
    private final BillingClient client;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written only by the price query callback; it stays empty until the store answers, so
     * startPurchase refuses until then.
     */
    private final Map<String, SkuDetails> details = new HashMap<>();
    /**
     * Set by dispose and checked inside each posted action, so callbacks already queued at that
     * moment are dropped.
     */
    private boolean disposed;

    public BillingManager(Activity activity, BillingListener listener) {
        this.listener = listener;
        // The application context outlives the activity, so the client and the later preference
        // writes stay valid after the screen closes.
        final Context context = activity.getApplicationContext();
        client = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener((result, purchases) -> post(() -> onPurchasesUpdated(context, result, purchases)))
                .build();
        // The connection is started only here and a disconnect is not answered, so nothing
        // reconnects within this instance.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                post(() -> onSetupFinished(context, result));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    protected abstract List<String> getProductIds();

    protected abstract List<String> getSubscriptionIds();

    public static boolean isPurchased(Context context, String sku) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(sku, false);
    }

    public void startPurchase(Activity activity, String sku) {
        SkuDetails skuDetails = details.get(sku);
        // Both checks are needed because details arrive only after setup succeeds and the price
        // query has returned.
        if (!client.isReady() || skuDetails == null) {
            listener.onErrorMessage("Покупка сейчас недоступна: нет связи с Google Play");
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingResult result = client.launchBillingFlow(activity, params);
        // Only a failure to open the purchase flow is reported here; the outcome of the purchase
        // itself arrives through onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            listener.onErrorMessage("Не удалось начать покупку: " + result.getDebugMessage());
    }

    /**
     * The product's price in whole currency units, e.g. 299 for 299.00 RUB; null until the store
     * has given it.
     */
    public Integer getPayload(String sku) {
        SkuDetails skuDetails = details.get(sku);
        // Integer division drops the fraction, e.g. 299,990,000 micros gives 299.
        return skuDetails == null ? null : (int) (skuDetails.getPriceAmountMicros() / 1_000_000);
    }

    /**
     * Purchases arrive through the billing client, so an intent only asks the screen to check the
     * stored state again.
     */
    public void handleIntent(Intent intent) {
        listener.onActivationChecked();
    }

    public void dispose() {
        // The flag is set first so that any callback posted meanwhile is ignored; nothing
        // reconnects the client afterwards.
        disposed = true;
        client.endConnection();
    }

    private void post(Runnable action) {
        handler.post(() -> {
            if (!disposed)
                action.run();
        });
    }

    /**
     * On failure no query is made, so no prices arrive and startPurchase keeps refusing.
     */
    private void onSetupFinished(Context context, BillingResult result) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onErrorMessage("Google Play недоступен, покупки сейчас невозможны");
            return;
        }
        // Both types are queried; a type with no ids is skipped inside query.
        query(context, BillingClient.SkuType.INAPP, getProductIds());
        query(context, BillingClient.SkuType.SUBS, getSubscriptionIds());
    }

    /**
     * Asks for the prices of the given products and for which of them the user owns.
     */
    private void query(Context context, String type, List<String> skus) {
        // An empty list makes no request, so neither prices nor stored ownership of that type are
        // touched.
        if (skus.isEmpty())
            return;
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
        client.querySkuDetailsAsync(params, (result, list) -> post(() -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null)
                return;
            for (SkuDetails skuDetails : list) {
                // Keyed by the sku the store reports, replacing any earlier details for it.
                details.put(skuDetails.getSku(), skuDetails);
                listener.onPriceReceived(skuDetails.getSku(), skuDetails.getPrice(), skuDetails.getPriceCurrencyCode());
            }
        }));
        client.queryPurchasesAsync(type, (result, purchases) -> post(() -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
                return;
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            // Every id of this type is cleared first and the owned ones are set again, so a
            // product no longer reported owned turns locked. Keys of the other type are untouched,
            // and removals and puts are applied together in storeOwned.
            for (String sku : skus)
                editor.remove(sku);
            storeOwned(editor, purchases);
            // The listener is told only after the new state has been applied, so isPurchased
            // already answers with it.
            listener.onRefresh();
            listener.onActivationChecked();
        }));
    }

    private void onPurchasesUpdated(Context context, BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Stored before the listener hears of it, as the listener reads isPurchased.
            storeOwned(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit(), purchases);
            for (Purchase purchase : purchases) {
                // Pending purchases were not stored and are not announced either.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;
                for (String sku : purchase.getSkus())
                    listener.onPurchaseUpdated(sku, purchase.getOriginalJson(), purchase.getSignature());
            }
            listener.onActivationChecked();
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Only the in-app ids are queried again; that callback rewrites their stored ownership
            // and calls onRefresh and onActivationChecked.
            query(context, BillingClient.SkuType.INAPP, getProductIds());
        } else if (code != BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onErrorMessage("Покупка не выполнена: " + result.getDebugMessage());
        }
    }

    /**
     * Marks the products of completed purchases as owned and writes the editor; pending ones stay
     * locked until the store reports them paid.
     */
    private void storeOwned(SharedPreferences.Editor editor, List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            // Acknowledging runs asynchronously and does not delay marking the product owned.
            acknowledge(purchase);
            for (String sku : purchase.getSkus())
                editor.putBoolean(sku, true);
        }
        // apply updates the in-memory preferences at once and writes to disk later, so isPurchased
        // sees the change immediately.
        editor.apply();
    }

    /**
     * A purchase left unacknowledged is refunded by Google Play after three days.
     */
    private void acknowledge(Purchase purchase) {
        if (purchase.isAcknowledged())
            return;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        // The result is ignored; a purchase left unacknowledged is tried again the next time it
        // passes through storeOwned, since isAcknowledged is still false.
        client.acknowledgePurchase(params, result -> { });
    }

    /**
     * What a screen hears from billing; it overrides only what it needs.
     */
    public interface BillingListener {
        default void onPriceReceived(String id, String price, String currency) {
        }

        default void onErrorMessage(String message) {
        }

        default void onActivationChecked() {
        }

        default void onPurchaseUpdated(String sku, String signedData, String signature) {
        }

        default void onDialogDismissed(String key) {
        }

        default void onRefresh() {
        }

        /**
         * By default a payment success is treated as an activation check, so a listener overriding
         * only onActivationChecked handles both.
         */
        default void onPaymentSuccess() {
            onActivationChecked();
        }

        /**
         * By default a payment error goes to onErrorMessage.
         */
        default void onPaymentError(String message) {
            onErrorMessage(message);
        }
    }
}
