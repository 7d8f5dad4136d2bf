package app.selterix;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

/**
 * Whether the ads SDK has been started; AdManager loads ads only while it is.
 */
public final class AdConfig {

    public static volatile boolean adsEnabled = false;

    private AdConfig() {
    }

    /** Starts the ads SDK once consent allows it, and lets ads load from then on. */
    public static void initAds(Context context) {
        if (!adsEnabled) {
            MobileAds.initialize(context.getApplicationContext());
            adsEnabled = true;
        }
    }
}
