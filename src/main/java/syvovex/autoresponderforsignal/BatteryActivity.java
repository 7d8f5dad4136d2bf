/*
 * Guides the user to exempt the app from battery optimisation. The first button opens the system
 * battery optimisation list and falls back to a device-specific intent from
 * AppUtils.getBatteryIntent. The second opens this app's details page, and the third opens that
 * device-specific intent directly. Each button shows a toast when nothing can be opened.
 * updateBatteryStatus tints two cards red and hides the finish button while the app is still
 * optimised, and shows both in the accent color once it is exempt. onStart runs that check
 * whenever the screen returns.
 */
package syvovex.autoresponderforsignal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.selterix.AppUtils;

public class BatteryActivity extends AppCompatActivity {
    /**
     * Finish button, visible only once the exemption is granted; see updateBatteryStatus.
     */
    FloatingActionButton fab;

    /**
     * Reads PowerManager.isIgnoringBatteryOptimizations for this package and restyles the screen
     * to match. It needs fab and the layout from onCreate, so it must not run before that.
     */
    private void updateBatteryStatus() {
        Context context = getApplicationContext();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        if (!pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
            fab.setVisibility(View.GONE);
            View battery_settings_card = findViewById(R.id.battery_settings_card);
            View battery_settings_card2 = findViewById(R.id.battery_settings_card2);
            battery_settings_card.setBackgroundTintList(AppCompatResources.getColorStateList(this, R.color.red_off));
            battery_settings_card2.setBackgroundTintList(AppCompatResources.getColorStateList(this, R.color.red_off));
        } else {
            fab.setVisibility(View.VISIBLE);
            View battery_settings_card = findViewById(R.id.battery_settings_card);
            View battery_settings_card2 = findViewById(R.id.battery_settings_card2);
            battery_settings_card.setBackgroundTintList(AppCompatResources.getColorStateList(this, R.color.colorAccent));
            battery_settings_card2.setBackgroundTintList(AppCompatResources.getColorStateList(this, R.color.colorAccent));
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery);
        if (getSupportActionBar() != null) {
            Drawable d = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
            getSupportActionBar().setHomeAsUpIndicator(d);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
        }
        // Same bar handling as the other screens: dark icons outside night mode, and a navigation
        // bar matching the window background when that resolves to a color.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                case Configuration.UI_MODE_NIGHT_NO:
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    break;
            }
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            if(typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
                getWindow().setNavigationBarColor(typedValue.data);
        }

        fab = findViewById(R.id.fab);
        Button batterySettings = findViewById(R.id.battery_settings);
        Button batterySettings2 = findViewById(R.id.battery_settings2);
        Button batterySettings3 = findViewById(R.id.battery_settings3);
        final Intent batteryIntent = AppUtils.getBatteryIntent(getApplicationContext());
        // When no device-specific battery screen is known, the third card and its plus sign are
        // hidden so that option is not offered.
        if (batteryIntent == null) {
            findViewById(R.id.battery_settings_card3).setVisibility(View.GONE);
            findViewById(R.id.plus3).setVisibility(View.GONE);
        }
        batterySettings3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(batteryIntent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.could_not_find_setting), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Tries the system list of apps exempt from battery optimisation first. If that throws, it
        // tries the device-specific intent, and shows the toast only if both fail.
        batterySettings.setOnClickListener(new View.OnClickListener() {
            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (Exception e) {
                    try {
                        startActivity(batteryIntent);
                    } catch (Exception e2) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.could_not_find_setting), Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });
        batterySettings2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens this app's system details page, addressed by a package: URI built from
                    // the app's own package name.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.could_not_find_setting), Toast.LENGTH_SHORT).show();

                }
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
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

    /**
     * Runs on every return to the screen, for example after visiting a settings page. It checks at
     * once and again after 1000 ms, using a Handler on the main thread.
     */
    @Override
    protected void onStart() {
        super.onStart();
        updateBatteryStatus();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateBatteryStatus();
            }
        }, 1000);
    }
}
