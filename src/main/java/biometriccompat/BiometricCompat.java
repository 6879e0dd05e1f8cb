/*
 * Wraps the platform BiometricPrompt's result (API 28 and up).
 */
package biometriccompat;

import android.hardware.biometrics.BiometricPrompt;

public final class BiometricCompat {
    public static final class AuthResult {
        public final BiometricPrompt.AuthenticationResult result;

        public AuthResult(BiometricPrompt.AuthenticationResult result) {
            this.result = result;
        }
    }
}
