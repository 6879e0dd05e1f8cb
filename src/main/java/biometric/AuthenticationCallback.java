/*
 * What a biometric prompt reports: success (onSucceeded28 through the platform BiometricPrompt,
 * onSucceeded23 through FingerprintManager), a rejected finger, a cancel by the user and any other
 * error with its text.
 */
package biometric;

import biometriccompat.BiometricCompat;
import fingerprintcompat.FingerprintCompat;

public interface AuthenticationCallback {
    void onCancel();

    void onError(CharSequence errString);

    void onFailed();

    void onSucceeded23(FingerprintCompat.AuthResult result);

    void onSucceeded28(BiometricCompat.AuthResult result);
}
