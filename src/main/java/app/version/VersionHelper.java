/*
 * Reads this app's versionCode from the package manager, using whichever call the running Android
 * release offers.
 */
package app.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class VersionHelper {

    private VersionHelper() {
    }

    /** This app's versionCode, or 0 if the package cannot be read. */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // On Android P and later the long code is cast to int, which keeps only its low 32
            // bits.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
