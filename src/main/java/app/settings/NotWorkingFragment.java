/*
 * Displays a static help page. onCreateView only inflates its layout against the container without
 * attaching it, and newInstance returns a new instance with no arguments.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import syvovex.autoresponderforsignal.R;

public class NotWorkingFragment extends Fragment {

    public static NotWorkingFragment newInstance() {
        return new NotWorkingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_not_working_4, container, false);
    }
}
