/*
 * Runs after consent information is refreshed. When the status is OBTAINED or NOT_REQUIRED, it
 * sets the shared ConsentState flag and asks MainActivity to start ads. Separately, whenever a
 * consent form is available, it asks MainActivity to request consent.
 */
package syvovex.autoresponderforsignal;

import android.util.Log;

import com.google.android.ump.ConsentInformation;

import utils.ConsentState;

class ConsentStatusListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {
    final MainActivity mainActivity;

    ConsentStatusListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        if(mainActivity.consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED || mainActivity.consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            ConsentState.obtained = true;
            Log.d("consentStatus", "obtained2");
            mainActivity.initAds();
        }
        // Not an else: both steps can run in the same callback, when consent already counts as
        // obtained and a form is still available.
        if(mainActivity.consentInfo.isConsentFormAvailable()) {
            mainActivity.requestConsent();
        }
    }
}
