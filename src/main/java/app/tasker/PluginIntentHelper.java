package app.tasker;

import android.content.Intent;
import android.os.Bundle;

/**
 * Guards against plug-in extras that cannot be read (for example a private Serializable class
 * planted by another app): such extras are cleared before anything reads them.
 */
public final class PluginIntentHelper {

    private PluginIntentHelper() {
    }

    /** True if the intent's extras could not be read and were replaced by an empty bundle. */
    public static boolean scrubIntent(Intent intent) {
        if (intent == null) return false;
        if (scrubBundle(intent.getExtras())) {
            intent.replaceExtras(new Bundle());
            return true;
        }
        return false;
    }

    /** True if the bundle could not be unparcelled and was cleared. */
    public static boolean scrubBundle(Bundle bundle) {
        if (bundle == null) return false;
        try {
            // forces the bundle to unparcel all its values
            bundle.containsKey(null);
            return false;
        } catch (Exception e) {
            bundle.clear();
            return true;
        }
    }
}
