package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Purchase state of the subscriptions, as the last purchases query from Play reported it (kept in
 * memory only), and the bridge that forwards BillingManager's events to the owning screen or service.
 */
public class PurchaseState {

    private final BillingListener owner;
    private final PurchaseListener purchaseListener = new PurchaseListener();
    private List<Purchase> purchases = Collections.emptyList();

    public PurchaseState(BillingListener owner) {
        this.owner = owner;
    }

    /**
     * What BillingManager calls: each event updates the state, then the owner's callback.
     */
    public class PurchaseListener {

        public void onSetupFinished() {
            owner.onBillingConnected();
        }

        public void onSetupFailed(int responseCode) {
            owner.onBillingError(responseCode);
        }

        /** Result of a purchases query; only an OK result replaces the state and notifies the owner. */
        public void onPurchasesQueried(BillingResult result, List<Purchase> list) {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                return;
            }
            purchases = list != null ? new ArrayList<>(list) : Collections.<Purchase>emptyList();
            owner.onPurchasesChanged();
        }
    }

    public PurchaseListener getPurchaseListener() {
        return purchaseListener;
    }

    /** True while a purchased (not pending) pro_monthly or pro_yearly subscription is held. */
    public boolean hasActiveSubscription() {
        return findActive(BillingProducts.PRO_MONTHLY) != null || findActive(BillingProducts.PRO_YEARLY) != null;
    }

    /** Token of the active yearly subscription that a monthly purchase would replace, or null. */
    public String getMonthlyUpdateToken() {
        Purchase p = findActive(BillingProducts.PRO_YEARLY);
        return p != null ? p.getPurchaseToken() : null;
    }

    /** Token of the active monthly subscription that a yearly purchase would replace, or null. */
    public String getYearlyUpdateToken() {
        Purchase p = findActive(BillingProducts.PRO_MONTHLY);
        return p != null ? p.getPurchaseToken() : null;
    }

    /** Product ids of active subscriptions that no longer renew (cancelled), comma separated. */
    public String getActiveSkus() {
        StringBuilder sb = new StringBuilder();
        for (Purchase p : purchases) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAutoRenewing()) {
                for (String id : p.getProducts()) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(id);
                }
            }
        }
        return sb.toString();
    }

    /** A monthly subscription is active, so it can be upgraded to yearly. */
    public boolean isUpgradeAvailable() {
        return findActive(BillingProducts.PRO_MONTHLY) != null;
    }

    /** No subscription is held at all. */
    public boolean isTrialEligible() {
        return purchases.isEmpty();
    }

    private Purchase findActive(String productId) {
        for (Purchase p : purchases) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.getProducts().contains(productId)) {
                return p;
            }
        }
        return null;
    }
}
