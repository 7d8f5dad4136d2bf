// Stand-in for the User Messaging Platform (com.google.android.ump, not served here): only the members the app calls; consent is answered without a server: it is required until the form has been shown, which records it as obtained (no UI); callbacks arrive on the main thread, as the library's do.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The consent status, kept in the app's private storage as the library keeps it. */
    private static final class Info implements ConsentInformation {
        private final SharedPreferences store;

        Info(Context context) {
            store = context.getApplicationContext().getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE);
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            if (getConsentStatus() == ConsentStatus.UNKNOWN) {
                store.edit().putInt("status", ConsentStatus.REQUIRED).apply();
            }
            MAIN.post(onSuccess::onConsentInfoUpdateSuccess);
        }

        @Override
        public int getConsentStatus() {
            return store.getInt("status", ConsentStatus.UNKNOWN);
        }

        @Override
        public boolean isConsentFormAvailable() {
            return true;
        }
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new Info(context);
    }

    /** The form shows nothing; showing it records the consent and reports its dismissal. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        final Info info = new Info(context);
        MAIN.post(() -> onSuccess.onConsentFormLoadSuccess((activity, listener) -> {
            info.store.edit().putInt("status", ConsentInformation.ConsentStatus.OBTAINED).apply();
            MAIN.post(() -> listener.onConsentFormDismissed(null));
        }));
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
