/*
 * Shows the subscription purchase screen: it connects to Play Billing through BillingManager,
 * loads the monthly and yearly subscription products, fills in the price, trial and discount texts
 * from their offers, and starts a purchase once the user confirms a plan. The flow runs in this
 * order: onCreate wires the views and listeners, onBillingConnected requests product details and
 * registers a connectivity receiver, and the query callback stores the offer tokens and prices
 * that launchPurchaseFlow later reads. selectedPlanMonths (1 or 12) is the shared selection that
 * the plan rows, the query callback and the purchase launch all read. onPurchasesChanged closes
 * the screen once an active subscription fits the current mode, and a long-trial countdown also
 * closes it when it runs out.
 */
package syvovex.autoresponderforsignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.billing.BillingListener;
import app.billing.BillingManager;
import app.billing.BillingProducts;
import app.billing.PurchaseState;
import db.PriceFormatter;
import app.selterix.AppUtils;
import app.selterix.AutoResponderUtils;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Subscription screen
 *
 */
public class Pro
        extends AppCompatActivity
        implements BillingListener
{

    /**
     * Holds the last non-empty product list from a successful query. Because it is static, it
     * outlives this activity instance, so a later instance can still find products in it when its
     * own query fails. It is a raw List, and findSkuDetails casts its elements to ProductDetails.
     */
    public static List productDetailsList;
    private final static String TAG = "ProActivity";

    /**
     * Created in onCreate with PurchaseState's purchase listener and destroyed in onDestroy
     * through disconnectBilling.
     */
    private BillingManager billingClient;
    private PurchaseState billingHelper;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private FirebaseAnalytics analytics;

    /**
     * Set from the launch extras. In upgrade mode the monthly row is struck through and ignored,
     * and purchases carry the old purchase token as a subscription replacement.
     */
    private boolean upgradeMode = false;
    /**
     * Set from the launch extras. Like upgradeMode it makes purchases replace the old
     * subscription, and it keeps the screen open while getActiveSkus is non-empty.
     */
    private boolean reactivateMode = false;
    /**
     * Result of AutoResponderUtils.updateDiscountState at creation. When true, the yearly offer
     * tagged trial-long is preferred over the one tagged trial-short.
     */
    private boolean longTrialEnabled = false;
    /**
     * Becomes true only when a trial-long offer was actually chosen, and it gates the countdown
     * display.
     */
    private boolean longTrialSelected = false;
    /**
     * Keeps a second CountDownTimer from starting when the product query runs again. It is set on
     * the first tick and cleared on finish.
     */
    private boolean countdownRunning = false;
    /**
     * Stays false until the pre-draw listener has matched the price column widths. The query
     * callback resets it so the widths are recomputed after the prices change.
     */
    private boolean layoutAdjusted = false;

    private FirebaseRemoteConfig remoteConfig;
    private LinearLayout featuresLayout;
    private LinearLayout monthlyPriceLayout;
    private LinearLayout yearlyPriceLayout;
    /**
     * Cancel notes for each plan. yearlyCancelText switches to the in-trial wording when the
     * chosen yearly offer starts free.
     */
    private String monthlyCancelText;
    private String yearlyCancelText;
    private ConstraintLayout monthlyLayout;
    private ConstraintLayout yearlyLayout;
    /**
     * Button label for the yearly plan. It equals continueText until a free first phase turns it
     * into the start-trial label with the day count.
     */
    private String yearlyTrialButtonText;
    private String continueText;
    private Button subscribeButton;
    private TextView trialInfoText;
    private TextView priceInfoText;
    /**
     * Price lines shown under the plans. They are empty until the product query fills them, so
     * tapping a plan before then shows an empty line.
     */
    private String monthlyPriceLabel;
    private String yearlyPriceLabel;
    private TextView cancelText;
    /**
     * Free trial length in days. It stays zero until a yearly offer with a free first phase is
     * found.
     */
    private int trialDays;
    private ImageButton closeButton;
    private TextView faqButton;
    private ImageView monthlyCheckbox;
    private ImageView yearlyCheckbox;
    private TextView yearlyDiscountText;
    private TextView monthlyPriceView;
    private TextView monthlyTextView;
    private ProductDetails monthlySkuDetails;
    private ProductDetails yearlySkuDetails;
    /**
     * Offer tokens chosen in the query callback. launchPurchaseFlow needs both the details and the
     * token of the selected plan; otherwise it shows the no-connection toast.
     */
    private String monthlyOfferToken;
    private String yearlyOfferToken;
    private TextView yearlyPriceView;
    private TextView countdownView;
    private TextView countdownView2;
    /**
     * Remaining discount time as HH:MM:SS, filled in by the countdown ticks. It is empty until the
     * first tick, so the extended trial text shows no time before that.
     */
    private String countdownText = "";
    /**
     * Mark placed in the extended trial text: a check while the yearly plan is selected and a
     * cross for monthly, since trial-tagged offers are picked only for the yearly product.
     */
    private String checkMarkSymbol = "✓";
    /**
     * Selected plan length in months, only ever 1 or 12. Yearly is preselected, so the first tap
     * on the yearly row launches the purchase at once.
     */
    private int selectedPlanMonths = 12;
    /**
     * Both flags are reset and recomputed in onPurchasesChanged. At onCreate they are still false
     * when passed to updateDiscountState.
     */
    private boolean upgradeAvailable = false;
    private boolean trialAvailable = false;
    /**
     * Set when a product query returns an error. The network receiver retries only while it is
     * true, and queryProductDetails clears it at the start of every call.
     */
    private boolean pendingReconnect = false;


    /**
     * Activity lifecycle start
     *
     * @param savedInstanceState Standard activity lifecycle savedInstanceState
     */
    @Override
    protected void onCreate(
            Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro);

        // Low profile system bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // Light/dark navbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Masks the night bits out of uiMode. The light navigation bar flag is added only when
            // night mode is off or undefined, and the second setSystemUiVisibility call repeats
            // LOW_PROFILE because it replaces the flags set just before.
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO ||
                    nightModeFlags == Configuration.UI_MODE_NIGHT_UNDEFINED) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }

            // Fix navbar transparency if it shouldn't be transparent
            TypedValue navigationColor = new TypedValue();
            // Resolves the theme's windowBackground. Only a plain color value is copied to the
            // navigation bar, so a theme whose background is a drawable keeps the default bar
            // color.
            this.getTheme().resolveAttribute(android.R.attr.windowBackground, navigationColor, true);
            if (navigationColor.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
                    navigationColor.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                getWindow().setNavigationBarColor(navigationColor.data);
            }
        }

        Bundle bundle = getIntent().getExtras();
        // reactivateMode wins. upgradeMode is read only when the reactivateMode key is absent, so
        // the extras never set both modes.
        if (bundle != null && bundle.containsKey("reactivateMode")) {
            reactivateMode = bundle.getBoolean("reactivateMode");
        }
        else if (bundle != null && bundle.containsKey("upgradeMode")) {
            upgradeMode = bundle.getBoolean("upgradeMode");
        }

        // PurchaseState supplies the purchase listener that BillingManager is built with. It later
        // answers the token and subscription checks this screen makes, so it must exist before the
        // billing manager.
        billingHelper = new PurchaseState(this);
        billingClient = new BillingManager(this, billingHelper.getPurchaseListener());

        analytics = FirebaseAnalytics.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // Change activity design based on remote configuration
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // When the remote flag pro_screen_advantages is false, the older layout variant is shown
        // instead of the new one.
        if (!remoteConfig.getBoolean("pro_screen_advantages")) {
            findViewById(R.id.new_pro_view).setVisibility(View.GONE);
            findViewById(R.id.old_pro_view).setVisibility(View.VISIBLE);
        }

        monthlyPriceLayout = findViewById(R.id.one_month_price_layout);
        yearlyPriceLayout = findViewById(R.id.twelve_months_price_layout);
        featuresLayout = findViewById(R.id.features_linearLayout);

        // Defaults for the non-trial case. The query callback overwrites them only when the chosen
        // yearly offer starts with a free phase.
        yearlyTrialButtonText = getString(R.string.continue_pro);
        continueText = getString(R.string.continue_pro);
        trialDays = 0;
        monthlyPriceLabel = "";
        yearlyPriceLabel = "";
        monthlyCancelText = getString(R.string.cancel_sub_anytime);
        yearlyCancelText = getString(R.string.cancel_sub_anytime);
        countdownView = findViewById(R.id.textView_countdown);
        countdownView2 = findViewById(R.id.textView_countdown2);

        // Long trial discount state
        longTrialEnabled = AutoResponderUtils.updateDiscountState(prefs, prefsEditor, remoteConfig, upgradeAvailable, trialAvailable);

        // Ensure both price sections are equal width
        yearlyPriceLayout.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Runs before every draw but acts once per layoutAdjusted cycle: the
                        // narrower price column gets the wider one's width as its minimum. For
                        // example, widths of 240 for yearly and 200 for monthly set the monthly
                        // minimum to 240. Returning true lets the draw go ahead.
                        if (!layoutAdjusted) {
                            final int monthLayoutWidth = monthlyPriceLayout.getMeasuredWidth();
                            final int yearLayoutWidth = yearlyPriceLayout.getMeasuredWidth();

                            if (yearLayoutWidth > monthLayoutWidth) {
                                monthlyPriceLayout.setMinimumWidth(yearLayoutWidth);
                            } else {
                                yearlyPriceLayout.setMinimumWidth(monthLayoutWidth);
                            }

                            // Limit countdown width
                            int featuresLayoutWidth = featuresLayout.getMeasuredWidth();
                            // Keeps the countdown text from growing wider than the features list.
                            countdownView.setMaxWidth(featuresLayoutWidth);

                            layoutAdjusted = true;
                        }
                        return true;
                    }
                });

        // Subscribe button
        subscribeButton = findViewById(R.id.subscribe_continue);
        // Confirm button. It buys whichever plan selectedPlanMonths currently names.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchPurchaseFlow();
            }
        });

        // Cancel button
        closeButton = findViewById(R.id.close_x);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // End purchase flow
                finish();
            }
        });

        // FAQ button
        faqButton = findViewById(R.id.faq);
        faqButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Open Pro FAQs
             *
             *
             * @param view FAQ button
             */
            @Override
            public void onClick(View view) {
                // Opens the FAQ page in a custom tab. If that throws, the same page is opened
                // through AppUtils.openUrl instead.
                try {
                    CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();

                    // Show page title
                    intentBuilder.setShowTitle(true);

                    CustomTabsIntent customTabsIntent = intentBuilder.build();
                    customTabsIntent.launchUrl(Pro.this, Uri.parse("https://help.example/faq"));
                } catch (Exception e) {
                    AppUtils.openUrl(Pro.this, "https://help.example/faq");
                }

                // Firebase analytics
                Bundle bundle = new Bundle();
                // Logs a pro_faq analytics event after either way of opening the page.
                bundle.putString("content_type", "pro_faq");
                analytics.logEvent("pro_faq", bundle);
            }
        });

        // Views
        monthlyCheckbox = findViewById(R.id.checkbox_monthly);
        yearlyCheckbox = findViewById(R.id.checkbox_yearly);
        yearlyDiscountText = findViewById(R.id.twelve_months_discount);
        trialInfoText = findViewById(R.id.trial_info);
        priceInfoText = findViewById(R.id.textView_price_info);
        cancelText = findViewById(R.id.textView_cancel);
        monthlyPriceView = findViewById(R.id.one_month_price);
        monthlyTextView = findViewById(R.id.one_month_text);
        yearlyPriceView = findViewById(R.id.twelve_months_price);

        // Activate upgrade mode
        if (upgradeMode) {
            // In upgrade mode the monthly option stays visible but crossed out, with its checkbox
            // hidden, and its click listener returns early.
            monthlyCheckbox.setVisibility(View.INVISIBLE);

            // Strike-through in upgrade mode
            monthlyPriceView.setPaintFlags(monthlyPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            monthlyTextView.setPaintFlags(monthlyTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Element listeners
        monthlyLayout = findViewById(R.id.subscription_monthly_layout);
        monthlyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Monthly cannot be chosen in upgrade mode, so the tap does nothing.
                if (upgradeMode) {
                    return;
                }
                // A tap on the plan that is already selected buys it. The restyling below still
                // runs and leaves the same state.
                if (selectedPlanMonths == 1) {
                    // Second click - launch purchase flow
                    launchPurchaseFlow();
                }

                selectedPlanMonths = 1;

                // Clears the yearly highlight and dims its discount and trial texts before
                // highlighting the monthly row.
                yearlyLayout.setBackground(null);

                yearlyCheckbox.setImageResource(R.drawable.circle_outline);
                yearlyDiscountText.setTextColor(getResources().getColor(R.color.pro_discount_light));
                trialInfoText.setTextColor(getResources().getColor(R.color.pro_discount_light));

                monthlyLayout.setBackgroundResource(R.drawable.gradient_pro_radio);
                monthlyCheckbox.setImageResource(R.drawable.ic_checkbox_marked_circle);

                // Monthly never uses the trial label. continueText holds the without-trial wording
                // once a yearly trial has been found.
                subscribeButton.setText(continueText);
                priceInfoText.setText(monthlyPriceLabel);
                cancelText.setText(monthlyCancelText);
                countdownView.setTextColor(getResources().getColor(R.color.discount_inactive));
                countdownView2.setTextColor(getResources().getColor(R.color.discount_inactive));

                // The cross marks the extended trial as not part of the monthly plan, and both
                // countdown views get the same text.
                checkMarkSymbol = "✗";
                countdownView.setText(
                        getString(R.string.extended_free_trial, checkMarkSymbol, countdownText)
                );
                countdownView2.setText(
                        getString(R.string.extended_free_trial, checkMarkSymbol, countdownText)
                );
            }
        });

        yearlyLayout = findViewById(R.id.subscription_yearly_layout);
        yearlyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same second-tap rule as the monthly row. Since 12 is the default, the first tap
                // on yearly already launches the purchase.
                if (selectedPlanMonths == 12) {
                    // Second click - launch purchase flow
                    launchPurchaseFlow();
                }

                selectedPlanMonths = 12;

                monthlyLayout.setBackground(null);

                monthlyCheckbox.setImageResource(R.drawable.circle_outline);
                yearlyLayout.setBackgroundResource(R.drawable.gradient_pro_radio);
                yearlyCheckbox.setImageResource(R.drawable.ic_checkbox_marked_circle);
                yearlyDiscountText.setTextColor(getResources().getColor(R.color.pro_discount));
                trialInfoText.setTextColor(getResources().getColor(R.color.pro_discount));

                // Restores the yearly texts computed by the query callback, so they match the
                // offer chosen there.
                subscribeButton.setText(yearlyTrialButtonText);
                priceInfoText.setText(yearlyPriceLabel);
                cancelText.setText(yearlyCancelText);
                countdownView.setTextColor(getResources().getColor(R.color.discount));
                countdownView2.setTextColor(getResources().getColor(R.color.discount));

                checkMarkSymbol = "✓";
                countdownView.setText(
                        getString(R.string.extended_free_trial, checkMarkSymbol, countdownText)
                );
                countdownView2.setText(
                        getString(R.string.extended_free_trial, checkMarkSymbol, countdownText)
                );
            }
        });
    }


    /**
     * Start purchase flow based on selected plan
     *
     */
    private void launchPurchaseFlow()
    {
        Bundle bundle;
        String firebaseAnalyticsContentType;

        // Buys only when the selected plan has both product details and an offer token, which the
        // query callback sets together. Otherwise control falls to the retry branch.
        if (selectedPlanMonths == 1 &&
                monthlySkuDetails != null &&
                monthlyOfferToken != null) {
            ImmutableList<BillingFlowParams.ProductDetailsParams> products = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(monthlySkuDetails)
                            .setOfferToken(monthlyOfferToken)
                            .build()
            );

            BillingFlowParams.Builder billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setProductDetailsParamsList(products);

            // Upgrade flag
            if (upgradeMode || reactivateMode) {
                // In upgrade or reactivate mode the monthly purchase replaces the subscription
                // named by the stored monthly token, without proration. If no token is stored, a
                // plain purchase is launched.
                if (billingHelper.getMonthlyUpdateToken() != null) {
                    billingFlowParams.setSubscriptionUpdateParams(BillingFlowParams
                            .SubscriptionUpdateParams
                            .newBuilder()
                            .setOldPurchaseToken(billingHelper.getMonthlyUpdateToken())
                            .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION)
                            .build());
                }
            }

            // launchBillingFlow only opens the Play purchase dialog. The outcome arrives through
            // the purchase listener that PurchaseState supplied.
            billingClient.launchBillingFlow(billingFlowParams.build());

            bundle = new Bundle();
            firebaseAnalyticsContentType = "purchase_continue_monthly";
        }
        else if (selectedPlanMonths == 12 &&
                yearlySkuDetails != null &&
                yearlyOfferToken != null) {
            ImmutableList<BillingFlowParams.ProductDetailsParams> products = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(yearlySkuDetails)
                            .setOfferToken(yearlyOfferToken)
                            .build()
            );

            BillingFlowParams.Builder billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setProductDetailsParamsList(products);

            // Upgrade flag
            if (upgradeMode || reactivateMode) {
                // Same replacement rule for yearly, using the yearly update token.
                if (billingHelper.getYearlyUpdateToken() != null) {

                    billingFlowParams.setSubscriptionUpdateParams(
                            BillingFlowParams
                                    .SubscriptionUpdateParams
                                    .newBuilder()
                                    .setOldPurchaseToken(billingHelper.getYearlyUpdateToken())
                                    .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION)
                                    .build()
                    );
                }
            }

            billingClient.launchBillingFlow(billingFlowParams.build());

            bundle = new Bundle();
            firebaseAnalyticsContentType = "purchase_continue_yearly";
        }
        else {
            // No SKU details available, wait for result...
            firebaseAnalyticsContentType = "skuDetailsError";
            // With details missing, it shows the no-connection toast and queries again. The user
            // has to tap the button or a plan row again once the details arrive.
            bundle = new Bundle();
            Toast.makeText(this, getString(R.string.no_connection_try_again), Toast.LENGTH_LONG).show();
            queryProductDetails();
        }

        // Every path logs one analytics event whose name equals its content type: the monthly,
        // yearly or skuDetailsError value set above.
        bundle.putString("content_type", firebaseAnalyticsContentType);
        analytics.logEvent(firebaseAnalyticsContentType, bundle);
    }


    /**
     * Simply finish this activity
     *
     */
    private void closeActivity()
    {
        finish();
    }


    /**
     * Activity lifecycle end
     *
     */
    @Override
    protected void onDestroy()
    {
        // Releases the billing connection before the receiver is removed.
        disconnectBilling();
        try {
            // The receiver is registered only in onBillingConnected, and unregistering a receiver
            // that was never registered throws IllegalArgumentException, so the call is wrapped in
            // a catch.
            unregisterReceiver(networkReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    /**
     * Reconnect on resume
     *
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Every resume asks for purchases again through reconnectBilling, which does nothing until
        // billing reports OK.
        reconnectBilling();
    }


    /**
     * Broadcast Receiver for network availability
     *
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        /**
         * Query product details if network becomes available after failure
         *
         *
         * @param context Broadcast context
         * @param intent Broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTIVITY_ACTION broadcasts arrive on any network change, so this checks whether
            // Wi-Fi or mobile is connected at this moment.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // WIFI or mobile network is connected
            if ((wifi != null && wifi.isConnected()) ||
                    (mobile != null && mobile.isConnected())
            ) {
                Log.d(TAG, "Network available again");

                // If product details missing, retry query
                if (monthlySkuDetails == null || yearlySkuDetails == null) {
                    if (pendingReconnect) {
                        queryProductDetails();
                    }
                }
            }
        }
    };


    /**
     * The app has connected to billing service
     *
     */
    @Override
    public void onBillingConnected()
    {
        // Product details are first requested here, once the billing connection is ready.
        queryProductDetails();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, a receiver registered at runtime must declare whether it is
            // exported, and RECEIVER_NOT_EXPORTED keeps other apps from sending it broadcasts.
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }


    /**
     * Billing error
     *
     * @param responseCode Response code
     */
    @Override
    public void onBillingError(int responseCode)
    {
        // No implementation for this screen
    }


    /**
     * Purchases have changed, finish if already subscribed
     *
     */
    @Override
    public void onPurchasesChanged()
    {
        // The flags are reset first, so they hold true only for the latest purchase state.
        upgradeAvailable = false;
        trialAvailable = false;

        // Closes when a subscription is active, except in upgrade mode with no monthly update
        // token, or in reactivate mode while getActiveSkus still returns a non-empty string. For
        // example, upgrade mode with an active subscription but a null monthly token keeps the
        // screen open.
        if (isSubscriptionActive() &&
                (!upgradeMode || billingHelper.getMonthlyUpdateToken() != null) &&
                (!reactivateMode || getActiveSkus().isEmpty())
        ) {
            // Subscribed - finish this activity
            closeActivity();
        }
        else {
            // When the screen stays open, the upgrade and trial flags take PurchaseState's
            // answers.
            if (isUpgradeAvailable()) {
                upgradeAvailable = true;
            }

            if (isTrialEligible()) {
                trialAvailable = true;
            }
        }
    }


    /**
     * Disconnect billing
     *
     */
    public void disconnectBilling()
    {
        // The null check allows a call before onCreate has built the manager.
        if (billingClient != null) {
            billingClient.destroy();
        }
    }


    /**
     * Get active SKUs string
     *
     */
    public String getActiveSkus()
    {
        return billingHelper.getActiveSkus();
    }


    /**
     * Find product details by product id
     *
     * @param skuName SKU to find
     */
    public ProductDetails findSkuDetails(String skuName)
    {
        // Returns null when the list is unset or empty, or when no entry's product id equals skuName.
        // Callers treat null as "not loaded yet".
        if (productDetailsList != null && productDetailsList.size() > 0) {
            // Scans in list order, so the first entry with a matching product id wins if ids
            // repeat.
            for (ProductDetails sku : (Iterable<ProductDetails>) productDetailsList) {
                Log.i(TAG, "Searching in sku: " + sku);
                if (sku.getProductId().equals(skuName)) {
                    return sku;
                }
            }
        }

        return null;
    }


    /**
     * See if trial subscription is eligible
     *
     */
    public boolean isTrialEligible()
    {
        return billingHelper.isTrialEligible();
    }


    /**
     * See if upgrade subscription is available
     *
     */
    public boolean isUpgradeAvailable()
    {
        return billingHelper.isUpgradeAvailable();
    }


    /**
     * See if active subscription found
     *
     */
    public boolean isSubscriptionActive()
    {
        return billingHelper.hasActiveSubscription();
    }


    /**
     * Get SkuDetails from Google Play
     *
     */
    public void queryProductDetails()
    {
        // Cleared before querying, so only a failure reported by this call sets it again.
        pendingReconnect = false;

        // Nothing is queried unless BillingManager reports an OK response code; no retry is
        // scheduled from here in that case.
        if (billingClient != null && billingClient.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            // Query SKU details
            billingClient.queryProductDetails(BillingProducts.getProductList(BillingClient.ProductType.SUBS), new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) {
                    Bundle bundle;
                    String firebaseAnalyticsContentType;

                    // Response code 0 is BillingResponseCode.OK. A successful but empty result
                    // leaves productDetailsList unchanged and only logs an event.
                    if (billingResult.getResponseCode() == 0) {
                        if (productDetails.size() > 0) {
                            productDetailsList = productDetails;
                        } else {
                            // Firebase analytics
                            Log.d(TAG, "productDetailsList empty");
                            firebaseAnalyticsContentType = "skuDetailsError_empty";
                            bundle = new Bundle();
                            bundle.putString("content_type", firebaseAnalyticsContentType);
                            analytics.logEvent(firebaseAnalyticsContentType, bundle);
                        }

                    } else {
                        Log.w(TAG, "Unsuccessful query for type: subs. Error code: " + billingResult.getResponseCode());
                        // Marks the failure so the network receiver retries when connectivity
                        // returns.
                        pendingReconnect = true;

                        // Firebase analytics
                        firebaseAnalyticsContentType = "skuQueryError";
                        bundle = new Bundle();
                        bundle.putString("content_type", "err" + billingResult.getResponseCode());
                        analytics.logEvent(firebaseAnalyticsContentType, bundle);
                    }

                    // Runs after success and failure alike, so after an error the static list from
                    // an earlier query can still fill the screen.
                    monthlySkuDetails = findSkuDetails("pro_monthly");
                    yearlySkuDetails = findSkuDetails("pro_yearly");

                    ProductDetails.PricingPhase monthlyPricing = null;
                    ProductDetails.PricingPhase yearlyPricing = null;

                    if (monthlySkuDetails != null && monthlySkuDetails.getSubscriptionOfferDetails() != null
                            && monthlySkuDetails.getSubscriptionOfferDetails().size() > 0
                    ) {

                        // Monthly always uses its first offer. The last pricing phase is the
                        // recurring price shown, so phases of a free trial followed by 2.99 show
                        // 2.99.
                        ProductDetails.SubscriptionOfferDetails monthlyOffer = monthlySkuDetails.getSubscriptionOfferDetails().get(0);
                        monthlyOfferToken = monthlyOffer.getOfferToken();

                        List<ProductDetails.PricingPhase> pricingPhases = monthlyOffer.getPricingPhases().getPricingPhaseList();
                        monthlyPricing = pricingPhases.get(pricingPhases.size() - 1);
                        monthlyPriceView.setText(monthlyPricing.getFormattedPrice());
                        monthlyPriceLabel = getString(
                                R.string.price_per,
                                monthlyPricing.getFormattedPrice(),
                                getString(R.string.month)
                        );
                    }

                    // The yearly offer is chosen in three passes: the first offer, then the first
                    // untagged offer, then in long-trial mode the last offer tagged trial-long,
                    // otherwise the last one tagged trial-short. For example, offers A tagged
                    // trial-short, B untagged and C tagged trial-long give C with longTrialEnabled
                    // and A without it. If no tagged offer matches, the untagged or first offer
                    // stays.
                    if (yearlySkuDetails != null && yearlySkuDetails.getSubscriptionOfferDetails() != null
                            && yearlySkuDetails.getSubscriptionOfferDetails().size() > 0
                    ) {
                        // Default offer when no free trial tag selected
                        ProductDetails.SubscriptionOfferDetails yearlyOffer = yearlySkuDetails.getSubscriptionOfferDetails().get(0);

                        // Prefer an offer without tags
                        for (ProductDetails.SubscriptionOfferDetails offer : yearlySkuDetails.getSubscriptionOfferDetails()) {
                            if (offer.getOfferTags().size() == 0) {
                                yearlyOffer = offer;
                                break;
                            }
                        }

                        // Select long or short trial
                        if (longTrialEnabled) {
                            for (ProductDetails.SubscriptionOfferDetails offer : yearlySkuDetails.getSubscriptionOfferDetails()) {
                                // There is no break, so with several trial-long offers the last
                                // one wins, and longTrialSelected records that one was found.
                                if (offer.getOfferTags().contains("trial-long")) {
                                    longTrialSelected = true;
                                    yearlyOffer = offer;
                                }
                            }
                        }
                        else {
                            for (ProductDetails.SubscriptionOfferDetails offer : yearlySkuDetails.getSubscriptionOfferDetails()) {
                                if (offer.getOfferTags().contains("trial-short")) {
                                    yearlyOffer = offer;
                                }
                            }
                        }

                        // This offer's token is the one launchPurchaseFlow sends for the yearly
                        // plan.
                        yearlyOfferToken = yearlyOffer.getOfferToken();
                        List<ProductDetails.PricingPhase> pricingPhases = yearlyOffer.getPricingPhases().getPricingPhaseList();
                        // As for monthly, the last phase gives the recurring yearly price shown in
                        // the row and the label.
                        yearlyPricing = pricingPhases.get(pricingPhases.size() - 1);
                        yearlyPriceView.setText(yearlyPricing.getFormattedPrice());

                        yearlyPriceLabel = getString(
                                R.string.price_per,
                                yearlyPricing.getFormattedPrice(),
                                getString(R.string.year)
                        );

                        // A zero price in the first phase of the chosen yearly offer switches the
                        // yearly plan to trial wording. An empty period leaves the non-trial texts
                        // set in onCreate.
                        if (pricingPhases.get(0).getPriceAmountMicros() == 0) {
                            String period = pricingPhases.get(0).getBillingPeriod();
                            if (!period.isEmpty()) {
                                // trialDays is the day count PriceFormatter gives for the billing
                                // period, which Play Billing expresses as an ISO 8601 duration
                                // such as P7D. The same count fills the start-trial button and the
                                // trial info text.
                                trialDays = PriceFormatter.parse(period).getDays();
                                yearlyTrialButtonText = getString(R.string.start_trial, trialDays);
                                continueText = getString(R.string.continue_pro_wo_trial);
                                yearlyCancelText = getString(R.string.cancel_in_trial);
                                yearlyPriceLabel = getString(
                                        R.string.then_price_per,
                                        yearlyPricing.getFormattedPrice(),
                                        getString(R.string.year)
                                );

                                trialInfoText.setText(getString(R.string.trial_info, trialDays));
                                trialInfoText.setVisibility(View.VISIBLE);

                                // Applies the new texts at once to whichever plan is selected,
                                // since the click listeners apply them only on the next tap.
                                if (selectedPlanMonths == 12) {
                                    subscribeButton.setText(yearlyTrialButtonText);
                                    cancelText.setText(yearlyCancelText);
                                    countdownView.setTextColor(getResources().getColor(R.color.discount));
                                    countdownView2.setTextColor(getResources().getColor(R.color.discount));
                                    checkMarkSymbol = "✓";
                                    countdownView.setText(getString(R.string.extended_free_trial, checkMarkSymbol, countdownText));
                                    countdownView2.setText(getString(R.string.extended_free_trial, checkMarkSymbol, countdownText));
                                }
                                else if (selectedPlanMonths == 1) {
                                    subscribeButton.setText(continueText);
                                    cancelText.setText(monthlyCancelText);
                                    countdownView.setTextColor(getResources().getColor(R.color.discount_inactive));
                                    countdownView2.setTextColor(getResources().getColor(R.color.discount_inactive));
                                    checkMarkSymbol = "✗";
                                    countdownView.setText(getString(R.string.extended_free_trial, checkMarkSymbol, countdownText));
                                    countdownView2.setText(getString(R.string.extended_free_trial, checkMarkSymbol, countdownText));
                                }

                                // The countdown is shown only when a trial-long offer was chosen.
                                if (longTrialSelected) {
                                    // Countdown
                                    countdownView.setVisibility(View.VISIBLE);
                                    countdownView2.setVisibility(View.VISIBLE);
                                    // Time left is the stored discount_end_time minus the current
                                    // time. A missing key reads as 0 and gives a negative value,
                                    // so no timer starts.
                                    long timeLeft = prefs.getLong("discount_end_time", 0) - System.currentTimeMillis();
                                    if (timeLeft > 0 && !countdownRunning) {
                                        // Display countdown timer based on the saved discount end time
                                        new CountDownTimer(timeLeft, 1000) {
                                            /**
                                             * End discount screen if active
                                             *
                                             */
                                            @Override
                                            public void onFinish() {
                                                // When the timer runs out, the screen closes whether
                                                // or not a purchase happened.
                                                countdownRunning = false;
                                                if (isFinishing()) {
                                                    cancel();
                                                }

                                                // End purchase flow
                                                closeActivity();
                                            }

                                            /**
                                             * Update view
                                             *
                                             * @param millisUntilFinished Time left
                                             */
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                // Cancels further ticks once the activity is
                                                // finishing. The views are still updated on that
                                                // tick.
                                                if (isFinishing()) {
                                                    cancel();
                                                }

                                                // Formats the total hours, then the minutes within
                                                // the hour and the seconds within the minute. For
                                                // example, 3,725,000 ms gives 01:02:05. A hundred
                                                // hours or more print three hour digits, because
                                                // %02d sets only a minimum width.
                                                countdownText = String.format(Locale.US, "%02d:%02d:%02d",
                                                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1), // The modulo operation is used here to exclude hours
                                                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1)); // The modulo operation is used here to exclude minutes
                                                countdownView.setText(getString(R.string.extended_free_trial, checkMarkSymbol, countdownText));
                                                countdownView2.setText(getString(R.string.extended_free_trial, checkMarkSymbol, countdownText));
                                                // Set on the first tick, so a repeat query after
                                                // that point sees a running timer and does not start
                                                // another.
                                                countdownRunning = true;
                                            }
                                        }.start();
                                    }
                                }
                            }
                        }
                    }

                    // The per-month and percentage texts need both recurring prices. For example,
                    // yearly 23,990,000 micros and monthly 2,990,000 micros give 23.99 / 12 =
                    // 1.999, shown as 2.00. The ratio 23,990,000 / 35,880,000 = 0.6686 becomes
                    // 66.86, rounded up to 67, so the text shows 33 percent off.
                    if (monthlyPricing != null && yearlyPricing != null) {
                        final NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
                        // Rounds the per-month amount to at most two decimals.
                        priceFormat.setMaximumFractionDigits(2);
                        // Currency.getInstance throws IllegalArgumentException unless the currency code is
                        // a valid ISO 4217 code. The default locale decides symbol placement and
                        // separators.
                        priceFormat.setCurrency(Currency.getInstance(yearlyPricing.getPriceCurrencyCode()));
                        yearlyDiscountText.setText(getString(
                                R.string.per_month_off,
                                priceFormat.format(yearlyPricing.getPriceAmountMicros() / 12.0 / 1E06),
                                100 - (int) Math.ceil((float) yearlyPricing.getPriceAmountMicros() / (monthlyPricing.getPriceAmountMicros() * 12L) * 100.0F)
                        ));

                        yearlyDiscountText.setVisibility(View.VISIBLE);
                    }

                    // The price line becomes visible after every response, even when no prices
                    // were found and its label is still empty.
                    priceInfoText.setVisibility(View.VISIBLE);

                    // Shows the label for the current plan, so a free-start yearly offer shows the
                    // then-price wording.
                    if (selectedPlanMonths == 12) {
                        priceInfoText.setText(yearlyPriceLabel);
                    }
                    else if (selectedPlanMonths == 1) {
                        priceInfoText.setText(monthlyPriceLabel);
                    }

                    // Lets the pre-draw listener match the price columns again now that their
                    // texts have changed.
                    layoutAdjusted = false;
                }
            });
        }
    }


    /**
     * Reconnect purchase client
     *
     */
    public void reconnectBilling()
    {
        // Purchases are queried only over an OK connection. While the connection is not OK,
        // nothing is done here.
        if (billingClient != null && billingClient.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingClient.queryPurchases();
        }
    }
}
