// Stand-in for the User Messaging Platform (com.google.android.ump, not served here): only the members the app calls; consent is answered without a server as NOT_REQUIRED, and no form is available.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {

    private static final ConsentInformation INFO = new ConsentInformation() {
        private int status = ConsentStatus.UNKNOWN;

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            status = ConsentStatus.NOT_REQUIRED;
            onSuccess.onConsentInfoUpdateSuccess();
        }

        @Override
        public int getConsentStatus() {
            return status;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return false;
        }
    };

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return INFO;
    }

    /** No form exists here: the failure listener is called. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        onFailure.onConsentFormLoadFailure(new FormError(0, "No consent form available"));
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
