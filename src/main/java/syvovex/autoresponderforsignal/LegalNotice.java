/*
 * Shows a legal notice whose text comes from the remote config key "legal_notice", with defaults
 * from an XML resource. onCreate sets up the toolbar, logs an analytics event, sets a 900-second
 * minimum fetch interval and starts fetchAndActivate. When that completes, successful or not, the
 * text is shown with each # turned into a line break. The floating button opens the notice web
 * page, and the underlined licenses label opens the open-source licenses list.
 */
package syvovex.autoresponderforsignal;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.selterix.AppUtils;

public class LegalNotice extends AppCompatActivity {
    private FirebaseRemoteConfig remoteConfig;
    private FirebaseAnalytics analytics;
    /**
     * Sets the title the licenses activity will show, then starts it.
     */
    private void openLicenses(View v) {
        OssLicensesMenuActivity.setActivityTitle(getString(R.string.licenses));
        startActivity(new Intent(this, OssLicensesMenuActivity.class));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_notice);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
        }
        // Only the light navigation bar flag is set here, so the status bar icons keep the theme
        // default. The navigation bar takes the window background when that resolves to a color.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                case Configuration.UI_MODE_NIGHT_NO:
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    break;
            }
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            if(typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
                getWindow().setNavigationBarColor(typedValue.data);
        }
        analytics = FirebaseAnalytics.getInstance(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults are registered before the fetch, so getString has a value even if the fetch
        // fails. Within 900 seconds of a fetch, cached values are used instead of a new request.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(900)
                .build());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "legal_notice");
        analytics.logEvent("legal_notice", bundle);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the notice web page in a custom tab with the page title shown. If that
                // throws, AppUtils.openUrl opens it instead, and the tap is logged either way.
                try {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setShowTitle(true);
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(LegalNotice.this, Uri.parse("https://www.vendor.example/legal"));
                } catch (Exception e) {
                    AppUtils.openUrl(LegalNotice.this, "https://www.vendor.example/legal");
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "legal_notice_website");
                analytics.logEvent("legal_notice_website", bundle);
            }
        });
        TextView licenses = findViewById(R.id.licenses);
        licenses.setPaintFlags(licenses.getPaintFlags () | Paint.UNDERLINE_TEXT_FLAG);
        licenses.setOnClickListener(v -> openLicenses(v));
        // Bound to this activity, so the listener is removed when the activity stops.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                if (task.isSuccessful())
                    Log.d("LegalNotice", "Fetch RemoteConfig succeeded");
                // Runs whether or not the fetch succeeded; on failure the last activated or
                // default value is shown. # marks a line break, so "a#b" appears as two lines.
                TextView content = findViewById(R.id.content);
                content.setText(remoteConfig.getString("legal_notice").replace("#", "\n"));
            }
        });
    }

    /**
     * Returns true without inflating anything, so the toolbar shows only the up button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
