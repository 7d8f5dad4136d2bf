/*
 * Shows whether this app has notification-listener access and offers a button that opens the
 * system page where the user grants it. onCreateView inflates the layout, keeps the status
 * TextView and wires the button. onResume then fills that view, so it depends on onCreateView
 * having run first.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import syvovex.autoresponderforsignal.R;

/**
 * First troubleshooting page: whether notification access is granted, and a button that opens its
 * system settings.
 */
public class PermissionsFragment extends Fragment {
    /**
     * Set in onCreateView and written in onResume; it is null before the view exists.
     */
    private TextView accessState;

    public static PermissionsFragment newInstance() {
        return new PermissionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_not_working_1, container, false);
        accessState = fragmentView.findViewById(R.id.notification_access_state);
        fragmentView.findViewById(R.id.notification_access_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // If no activity handles this action, startActivity throws, and the
                            // catch shows a short toast instead of letting the fragment crash.
                            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                        } catch (Exception e) {
                            Toast.makeText(getContext(), getResources().getString(R.string.could_not_find_setting), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from the settings shows the new state.
        boolean granted = NotificationManagerCompat.getEnabledListenerPackages(requireContext())
                .contains(requireContext().getPackageName());
        // Granted means this package is among those with an enabled notification listener; the
        // text and the color both follow that one flag.
        accessState.setText(granted ? R.string.notification_access_granted : R.string.notification_access_missing);
        accessState.setTextColor(requireContext().getColor(granted ? R.color.colorAccent : R.color.red_off));
    }
}
