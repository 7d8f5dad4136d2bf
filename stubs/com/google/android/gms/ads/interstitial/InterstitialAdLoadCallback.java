// Stand-in for Google Mobile Ads (play-services-ads, not served here): only the members the app calls; ads load at once, show as blank and reward when shown.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
