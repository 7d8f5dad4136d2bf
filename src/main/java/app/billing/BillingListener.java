package app.billing;

/**
 * Callbacks that {@link PurchaseState} forwards to its owner (an Activity or a Service).
 */
public interface BillingListener {

    /** The connection to Play Billing is set up (response code OK). */
    void onBillingConnected();

    /** Setting up billing failed; {@code responseCode} is Play's BillingResponseCode. */
    void onBillingError(int responseCode);

    /** A purchases query has finished; read PurchaseState for the new state. */
    void onPurchasesChanged();
}
