/*
 * Shows a help page with one button that opens the system's application settings list. If that
 * launch throws, a short toast says the setting could not be found.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import syvovex.autoresponderforsignal.R;

public class NotificationSettingsFragment extends Fragment {
    public static NotificationSettingsFragment newInstance() {
        return new NotificationSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_not_working_3, container, false);

        // The listener is attached to a view inside this inflated layout before the layout is
        // returned.
        fragmentView.findViewById(R.id.notification_settings).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The catch covers any exception, so a device without this screen gets
                            // the toast rather than a crash.
                            startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                        } catch (Exception e) {
                            Toast.makeText(getContext(), getResources().getString(R.string.could_not_find_setting), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        return fragmentView;
    }
}
