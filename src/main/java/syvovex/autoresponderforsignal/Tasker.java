/*
 * Shows the Tasker integration screen, with a button to get Tasker from the store and a button to
 * the Pro screen; each logs an analytics event when pressed. A PurchaseState, together with a
 * BillingManager built from its purchase listener, tracks the subscription. onPurchasesChanged
 * hides the Pro button when a subscription is active and shows it otherwise, and a billing error
 * shows it. onResume queries purchases again through ensureBridge, and onDestroy releases the
 * BillingManager.
 */
package syvovex.autoresponderforsignal;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.billing.BillingListener;
import app.billing.BillingManager;
import app.billing.PurchaseState;
import app.selterix.AppUtils;

public class Tasker extends AppCompatActivity implements BillingListener {

    private Button proButton;
    private Button taskerButton;
    private FirebaseAnalytics analytics;
    private BillingManager taskerBridge;
    private PurchaseState proState;

    private void showProButton() {
        proButton.setVisibility(View.VISIBLE);
    }

    private void hideProButton() {
        proButton.setVisibility(View.GONE);
    }

    @Override
    public void onBillingError(int statusCode) {
        // On any billing error the Pro offer is shown.
        showProButton();
    }

    @Override
    public void onBillingConnected() {

    }

    @Override
    public void onPurchasesChanged() {
        // Relies on proState, which onCreate creates, so this must not run before onCreate.
        if (isPro()) {
            hideProButton();
        } else {
            showProButton();
        }


    }

    public void disconnectBridge() {
        if (taskerBridge != null) {
            taskerBridge.destroy();
        }
    }

    public boolean isPro() {

        // Reads the active-subscription flag kept by proState.
        return proState.hasActiveSubscription();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasker);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            int nightModeFlags = getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            if(nightModeFlags == Configuration.UI_MODE_NIGHT_NO || nightModeFlags == Configuration.UI_MODE_NIGHT_UNDEFINED) {
                // Unlike the settings screen, only the navigation bar gets dark icons here.
                getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                getWindow().setNavigationBarColor(typedValue.data);
            }
        }

        proButton = findViewById(R.id.premium);
        taskerButton = findViewById(R.id.tasker_automation);


		// set layout requestFocus to override automatic focus
		LinearLayout mainLayout = findViewById(R.id.mainLayout);
		// Giving the layout focus keeps the first button from taking focus when the screen opens.
		mainLayout.requestFocus();


        analytics = FirebaseAnalytics.getInstance(this);
        proState = new PurchaseState(this);
        // The billing manager reports purchases to proState's listener, which feeds isPro.
        taskerBridge = new BillingManager(this, proState.getPurchaseListener());

        taskerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String packageName = "net.dinglisch.android.taskerm";
                // If AppUtils.openAppInStore reports failure, a toast shows a fallback message;
                // the event is logged either way.
                if (!AppUtils.openAppInStore(Tasker.this,packageName)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.trial_in_description), Toast.LENGTH_LONG).show();
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tasker_get");
                analytics.logEvent("tasker_get", bundle);
            }
        });

        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Pro.class);
                startActivity(intent);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tasker_info_get_pro");
                analytics.logEvent("tasker_info_get_pro", bundle);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; returning true still lets the menu be created.
        return true;
    }

    @Override
    protected void onDestroy() {
        // The billing manager is destroyed before the activity's own teardown.
        disconnectBridge();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ensureBridge();
    }

    /**
     * Queries purchases only when the manager exists and its getResponseCode returns 0. Any other
     * code skips the query, so the Pro button keeps its current state until a later resume.
     */
    public void ensureBridge() {
        if (taskerBridge != null) {
            int code = taskerBridge.getResponseCode();
            if (code == 0) {
                taskerBridge.queryPurchases();
            }
        }
    }

}
