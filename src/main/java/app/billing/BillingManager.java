/*
 * Wraps a Play BillingClient for one owner. The constructor builds the client, registers this
 * object as its purchase listener, and starts connecting at once. Every client callback is
 * reposted to the main thread through mainHandler, where responseCode and destroyed are read and
 * written, before it reaches the PurchaseState.PurchaseListener. A successful setup triggers
 * queryPurchases, whose result is acknowledged and then forwarded. A finished purchase flow
 * triggers the same query again. After destroy(), results that arrive later are dropped and
 * queryPurchases does nothing.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

/**
 * Play Billing client of one screen or service. Connects on creation; the results go to the
 * PurchaseState listener on the main thread.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /**
     * Kept for launchBillingFlow, which can only open the flow when this is an Activity. A Service
     * owner can query but not buy.
     */
    private final Context context;
    private final PurchaseState.PurchaseListener listener;
    private final BillingClient billingClient;
    /**
     * The billing library may call back on other threads, so every result is reposted to the main
     * looper before it touches state or the listener.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Response code of the setup (0 = OK), -1 before setup or after a disconnect. */
    private int responseCode = -1;
    /**
     * Set by destroy(). Each posted runnable checks it, so no callback reaches an owner that has
     * already torn down.
     */
    private boolean destroyed = false;

    public BillingManager(Context context, PurchaseState.PurchaseListener listener) {
        this.context = context;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // The connection starts in the constructor, so any queryPurchases call before setup
        // succeeds returns early until responseCode becomes OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult result) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        responseCode = result.getResponseCode();
                        Log.d(TAG, "Setup finished: " + responseCode);
                        // On OK the owner is told first, then the held subscriptions are queried,
                        // so its state fills in without a further call.
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            BillingManager.this.listener.onSetupFinished();
                            queryPurchases();
                        } else {
                            BillingManager.this.listener.onSetupFailed(responseCode);
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Back to -1, so queryPurchases stops sending queries over the dropped
                        // connection. Nothing in this class reconnects.
                        responseCode = -1;
                    }
                });
            }
        });
    }

    /** The setup's BillingResponseCode: 0 when billing is ready. */
    public int getResponseCode() {
        return responseCode;
    }

    /** Queries the held subscriptions; the result reaches the owner's onPurchasesChanged. */
    public void queryPurchases() {
        // Needs a completed OK setup. Before setup, after a disconnect or after destroy, the call
        // returns without notifying anyone.
        if (destroyed || responseCode != BillingClient.BillingResponseCode.OK) {
            return;
        }
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (result, purchases) -> mainHandler.post(() -> {
                    if (destroyed) {
                        return;
                    }
                    // Purchased but unacknowledged items are acknowledged on every query. The raw
                    // result, even a failed one, then goes to the listener, which decides what to
                    // keep.
                    acknowledge(purchases);
                    listener.onPurchasesQueried(result, purchases);
                }));
    }

    /** Queries the details of the given products; the result is delivered on the main thread. */
    public void queryProductDetails(List<QueryProductDetailsParams.Product> products, final ProductDetailsResponseListener l) {
        // Unlike queryPurchases, this does not check the setup result; a failure comes back in the
        // BillingResult passed to l.
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, details) -> mainHandler.post(() -> {
                    if (!destroyed) {
                        l.onProductDetailsResponse(result, details);
                    }
                }));
    }

    /** Opens Play's purchase flow; the context must be an Activity. */
    public void launchBillingFlow(BillingFlowParams params) {
        // With a non-Activity context the flow is not opened and the caller gets no signal.
        if (context instanceof Activity) {
            billingClient.launchBillingFlow((Activity) context, params);
        }
    }

    /** Ends the connection. */
    public void destroy() {
        // The flag is set before ending the connection, so any callback still queued on
        // mainHandler is ignored.
        destroyed = true;
        billingClient.endConnection();
    }

    /** Result of a purchase flow: the held purchases are queried again. */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Only OK triggers a refresh; a cancelled or failed flow leaves the state as the last
        // query reported it. The passed list is not read, because the fresh query supplies both
        // the state and the acknowledgements.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            mainHandler.post(this::queryPurchases);
        }
    }

    private void acknowledge(List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }
        for (Purchase p : purchases) {
            // Pending purchases are skipped until a later query sees them PURCHASED. Each
            // acknowledgement result is only logged, so an item still unacknowledged is tried
            // again on the next query.
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged()) {
                billingClient.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                        r -> Log.d(TAG, "Acknowledged: " + r.getResponseCode()));
            }
        }
    }
}
