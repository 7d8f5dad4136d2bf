// Stand-in for Google Mobile Ads (play-services-ads, not served here): only the members the app calls; ads load at once, show as blank and reward when shown.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
