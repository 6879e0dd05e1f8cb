/*
 * Wraps FingerprintManager's result (below API 28).
 */
package fingerprintcompat;

import android.hardware.fingerprint.FingerprintManager;

public final class FingerprintCompat {
    /**
     * Holds FingerprintManager's result as given so onSucceeded23 can carry it; the field is
     * public and final, with no accessor.
     */
    public static final class AuthResult {
        public final FingerprintManager.AuthenticationResult result;

        public AuthResult(FingerprintManager.AuthenticationResult result) {
            this.result = result;
        }
    }
}
