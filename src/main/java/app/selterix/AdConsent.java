package app.selterix;

import android.content.Context;

import utils.ConsentState;

/**
 * Whether ads may be requested: the one consent flag, {@link ConsentState#obtained}, which the main
 * screen and About write too.
 */
public final class AdConsent {

    private AdConsent() {
    }

    /** Consent was obtained or is not required in this process. */
    public static boolean isGranted(Context context) {
        return ConsentState.obtained;
    }

    public static void setGranted(boolean granted) {
        ConsentState.obtained = granted;
    }
}
