/*
 * Receives failures of the consent information update and does nothing with them: the FormError is
 * dropped and the stored MainActivity goes unused.
 */
package syvovex.autoresponderforsignal;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

class ConsentErrorListener implements ConsentInformation.OnConsentInfoUpdateFailureListener {
    final MainActivity mainActivity;

    ConsentErrorListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError formError) {

    }
}
