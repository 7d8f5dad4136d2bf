/*
 * Shows a help page with three buttons that open system settings screens for battery use and for
 * this app's details. The intent from AppUtils.getBatteryIntent serves the third battery card and
 * is the fallback for the first button. When that intent is null, its card and the plus3 view are
 * hidden. A launch that throws on any button ends in a short toast saying the setting could not be
 * found.
 */
package app.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.selterix.AppUtils;

import syvovex.autoresponderforsignal.R;

public class BatteryOptimizationFragment extends Fragment {
    public static BatteryOptimizationFragment newInstance() {
        return new BatteryOptimizationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_not_working_2, container, false);

        // Computed once when the view is created and captured by the listeners below.
        Intent batterySettingsIntent = AppUtils.getBatteryIntent(getContext());
        if (batterySettingsIntent == null) {
            fragmentView.findViewById(R.id.battery_settings_card3).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.plus3).setVisibility(View.GONE);
        }

        fragmentView.findViewById(R.id.battery_settings3).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Any exception from the launch is caught, so a failure shows the
                            // toast instead of crashing the fragment.
                            startActivity(batterySettingsIntent);
                        } catch (Exception e) {
                            Toast.makeText(getContext(), getResources().getString(R.string.could_not_find_setting), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        fragmentView.findViewById(R.id.battery_settings).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tries the system battery-optimization list first. If that launch throws,
                        // the AppUtils intent is tried, and the toast appears only when both fail.
                        Intent intent = new Intent()
                                .setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            try {
                                startActivity(batterySettingsIntent);
                            } catch (Exception ex) {
                                Toast.makeText(getContext(), getResources().getString(R.string.could_not_find_setting), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
        );
        fragmentView.findViewById(R.id.battery_settings2).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package URI aims the details screen at this app, as in
                            // package:<this app's package name>.
                            intent.setData(Uri.fromParts("package", fragmentView.getContext().getPackageName(), null));
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getContext(), getResources().getString(R.string.could_not_find_setting), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        return fragmentView;
    }
}
