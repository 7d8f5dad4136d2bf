/*
 * Reacts to the outcome of a biometric prompt for MainActivity. Any error except a user cancel is
 * shown as a short toast. Any error except "no device credential" closes the activity. Failed and
 * successful attempts are only passed on to the base callback.
 */
package syvovex.autoresponderforsignal;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    final MainActivity mainActivity;

    BiometricAuthCallback(MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }

    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        if (errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
            Toast.makeText(mainActivity.getApplicationContext(), errString, Toast.LENGTH_SHORT).show();
        }

        // A device with no screen lock or credential set up keeps the activity open instead of
        // being shut out.
        if (errorCode != BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL) {
            mainActivity.finish();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
    }
}
