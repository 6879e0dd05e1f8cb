/*
 * Gates and builds biometric prompts. authenticate applies a lockout kept in static fields shared
 * by every caller, then walks the availability map, either building a prompt through buildPrompt
 * or reporting a code through ErrorCallback. getSupportedTypes maps the first availability value
 * to a list of BiometricType codes. Within this class, failureCount is only reset by authenticate
 * or set through setFailureCount.
 */
package app.fingerprint;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import biometric.AuthenticationCallback;
import biometric.BiometricPrompt;
import biometric.PromptListener;

import prompt.PromptStyle;

import kotlin.collections.CollectionsKt;

public final class FingerprintAuthenticator {
    public static int failureCount;
    public static final FingerprintAuthenticator INSTANCE = new FingerprintAuthenticator();
    public static long lastAttemptTime;

    public interface ErrorCallback {
        void onError(int errorCode);
    }

    public enum BiometricType {
        FACE(1),
        FINGERPRINT(2);

        public final int code;

        BiometricType(int code) {
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }
    }

    /**
     * Returns null when locked out, when the map is empty, or when no entry had a true key with
     * fingerprints enrolled; if several entries qualify, the last prompt built is the one
     * returned. Example: with failureCount 4 and the last attempt 60 s ago, both tests fail and
     * the result is null; after 121 s the time test passes.
     */
    public final BiometricPrompt authenticate(Context context, boolean dialogFlag, AuthenticationCallback fingerprintCallback, String title, String cancelText, String failTitle, String failContent, boolean promptFlag, ErrorCallback errorCallback) {
        // Blocked while 4 or more failures were counted within 2 minutes of the last attempt
        if (System.currentTimeMillis() - lastAttemptTime > 120000 || failureCount < 4) {
            // Passing the gate stamps the attempt time and clears the counter, so the lockout
            // window restarts from this call.
            lastAttemptTime = System.currentTimeMillis();
            failureCount = 0;
            BiometricPrompt prompt = null;
            Map<Boolean, Integer> availability = BiometricPrompt.Companion.checkAvailability(context);
            for (Map.Entry<Boolean, Integer> entry : availability.entrySet()) {
                // Enrollment is checked again for every entry, so with no fingerprints enrolled,
                // onError(11) fires once per entry; a device with no fingerprint service gets
                // onError(12), hardware not present.
                FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
                if (fingerprintManager == null) {
                    errorCallback.onError(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
                } else if (fingerprintManager.hasEnrolledFingerprints()) {
                    // The key tells whether biometric authentication can be used
                    if (entry.getKey()) {
                        prompt = buildPrompt(context, dialogFlag, fingerprintCallback, title, cancelText, failTitle, promptFlag, failContent);
                    } else {
                        errorCallback.onError(-100);
                    }
                } else {
                    errorCallback.onError(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
                }
            }
            return prompt;
        }
        return null;
    }

    /**
     * Any exception, including one from checkAvailability, yields the empty list, and so does an
     * empty map.
     */
    public final List getSupportedTypes(Context context) {
        List emptyResult = new ArrayList();
        try {
            Map<Boolean, Integer> availability = BiometricPrompt.Companion.checkAvailability(context);
            Iterator<Map.Entry<Boolean, Integer>> it = availability.entrySet().iterator();
            if (it.hasNext()) {
                int code = it.next().getValue();
                // Only the first entry counts: value 12 gives an empty list, and any other value
                // gives a mutable list of FINGERPRINT's code 2.
                if (code == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                    return new ArrayList();
                }
                return CollectionsKt.mutableListOf(BiometricType.FINGERPRINT.getCode());
            }
            return emptyResult;
        } catch (Exception e) {
            return emptyResult;
        }
    }

    public final int getFailureCount() {
        return failureCount;
    }

    public final long getLastAttemptTime() {
        return lastAttemptTime;
    }

    public final void setFailureCount(int count) {
        failureCount = count;
    }

    public final void setLastAttemptTime(long time) {
        lastAttemptTime = time;
    }

    /**
     * The parameter order differs from authenticate, with promptFlag before failContent, so
     * callers must pass arguments in this order; every prompt gets PromptStyle.DEFAULT and a fresh
     * PromptListener.
     */
    public final BiometricPrompt buildPrompt(Context context, boolean dialogFlag, AuthenticationCallback fingerprintCallback, String title, String cancelText, String failTitle, boolean promptFlag, String failContent) {
        return new BiometricPrompt.Builder(context).setDialogFlag(dialogFlag).setCallback(fingerprintCallback).setTitle(title).setCancelText(cancelText).setStyle(PromptStyle.DEFAULT).setFailTitle(failTitle).setFailContent(failContent).setPromptFlag(promptFlag).setListener(new PromptListener()).build();
    }
}
