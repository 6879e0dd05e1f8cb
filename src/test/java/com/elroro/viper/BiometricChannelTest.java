/*
 * Tests MainActivity's "authenticate" channel method, which answers a list of success flag and
 * code. Depending on the case, the code is 0 for success, -1, 1, 2, 3 or 4. The constructor resets
 * the static failure count and enrolls one fingerprint before the activity starts, so each test
 * begins unlocked. ShadowBiometricPrompt drives the prompt's result, and AppHost.pass or an idle
 * main looper lets the callback reach the reply.
 */
package com.elroro.viper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowContextImpl;

import app.fingerprint.FingerprintAuthenticator;
import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class BiometricChannelTest {
    /**
     * Arguments sent to "authenticate": a leading true, four prompt texts and a trailing false.
     */
    private static final List<Object> PROMPT = List.of(true, "Unlock", "Cancel", "Failed", "Try again", false);

    private final AppHost host = new AppHost();
    private final MainActivity activity;

    public BiometricChannelTest() {
        FingerprintAuthenticator.failureCount = 0;
        host.enrollFingerprints(1);
        activity = host.start();
    }

    private AppHost.Reply authenticate() {
        return host.call("authenticate", PROMPT);
    }

    @Test
    public void aSuccessfulFingerAnswersTrue() {
        AppHost.Reply reply = authenticate();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        AppHost.pass(20);
        // A single failed try keeps the prompt open, so the reply is not yet answered.
        assertFalse(reply.done);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppHost.pass(20);
        assertEquals(List.of(true, 0), reply.value);
    }

    private static void userCancels() {
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "canceled");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aUserCancelAnswersByHowSoonItCame() {
        AppHost.Reply early = authenticate();
        userCancels();
        assertEquals(List.of(false, -1), early.value);
        AppHost.Reply late = authenticate();
        // Moving the last attempt 150 ms into the past turns the same cancel from code -1 into
        // code 1.
        FingerprintAuthenticator.lastAttemptTime -= 150;
        userCancels();
        assertEquals(List.of(false, 1), late.value);
    }

    @Test
    public void withoutAFingerprintOrAPromptItAnswersFalse() {
        host.enrollFingerprints(0);
        // With no enrolled fingerprint the answer is code 2, with biometrics unavailable it is -1,
        // and without the fingerprint system service it is 3.
        assertEquals(List.of(false, 2), authenticate().value);
        host.enrollFingerprints(1);
        host.biometricsAvailable(false);
        assertEquals(List.of(false, -1), authenticate().value);
        host.biometricsAvailable(true);
        ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
        context.removeSystemService(Context.FINGERPRINT_SERVICE);
        assertEquals(List.of(false, 3), authenticate().value);
    }

    @Test
    public void onePromptAtATimeAndCloseBiometricsEndsIt() {
        AppHost.Reply first = authenticate();
        // A second request while a prompt is open is refused at once with code 1.
        assertEquals(List.of(false, 1), authenticate().value);
        assertFalse(first.done);
        // closeBiometrics answers true and ends the open request with code 3.
        assertEquals(true, host.call("closeBiometrics", null).value);
        assertEquals(List.of(false, 3), first.value);
        AppHost.pass(20);
        AppHost.Reply next = authenticate();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppHost.pass(20);
        assertEquals(List.of(true, 0), next.value);
    }

    @Test
    public void fourFailuresWithinTwoMinutesLockItOut() {
        FingerprintAuthenticator.INSTANCE.setFailureCount(4);
        FingerprintAuthenticator.INSTANCE.setLastAttemptTime(System.currentTimeMillis() - 119_000);
        // Four failures with the last one 119 s ago lock authentication out; at 121 s the prompt
        // opens again and the failure count goes back to 0.
        assertEquals(List.of(false, -1), authenticate().value);
        FingerprintAuthenticator.INSTANCE.setLastAttemptTime(System.currentTimeMillis() - 121_000);
        AppHost.Reply reply = authenticate();
        assertFalse(reply.done);
        assertEquals(0, FingerprintAuthenticator.failureCount);
    }

    @Test
    public void errorCodesMapToFallbacks() {
        // Pairs of onError code and expected answer code: -100 gives -1, 1 gives 3, 11 gives 2, 12
        // gives 3 and 7 gives 4.
        int[][] fallbacks = {{-100, -1}, {1, 3}, {11, 2}, {12, 3}, {7, 4}};
        for (int[] codes : fallbacks) {
            AppHost.Reply reply = authenticate();
            activity.onError(codes[0]);
            assertEquals(List.of(false, codes[1]), reply.value);
        }
    }

    @Test
    public void getAvailableBiometricsFollowsThePlatform() {
        // With biometrics available the list holds the single type 2; otherwise it is empty.
        assertEquals(List.of(2), host.call("getAvailableBiometrics", null).value);
        host.biometricsAvailable(false);
        assertEquals(List.of(), host.call("getAvailableBiometrics", null).value);
    }
}
