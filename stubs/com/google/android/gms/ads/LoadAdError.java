// Stand-in for Google Mobile Ads (play-services-ads, not served here): only the members the app calls; ads load at once, show as blank and reward when shown.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
