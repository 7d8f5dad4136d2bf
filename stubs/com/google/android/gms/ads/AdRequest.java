// Stand-in for Google Mobile Ads (play-services-ads, not served here): only the members the app calls; ads load at once, show as blank and reward when shown.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
