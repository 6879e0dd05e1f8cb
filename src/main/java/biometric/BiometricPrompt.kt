/*
 * A biometric prompt that is already authenticating once built: through the platform
 * BiometricPrompt on API 28 and up, through FingerprintManager below it, reporting to the
 * AuthenticationCallback it was built with. checkAvailability tells whether biometrics can be used,
 * with the platform's code.
 */
package biometric

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import biometriccompat.BiometricCompat
import fingerprintcompat.FingerprintCompat
import prompt.PromptStyle
import android.hardware.biometrics.BiometricPrompt as PlatformPrompt

class BiometricPrompt private constructor(builder: Builder) {
    /**
     * One signal is handed to whichever API runs, so cancel() and destroy() stop either path the
     * same way.
     */
    private val cancellationSignal = CancellationSignal()
    /**
     * Copied from the builder once and read through ?. at every report, so after destroy() sets it
     * to null, later reports from either API are dropped.
     */
    private var callback: AuthenticationCallback? = builder.callback

    init {
        val context = builder.context
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The negative button and every authentication callback run on the main thread through
            // this executor.
            val executor = context.mainExecutor
            // The built platform prompt is not kept; after authenticate, only the cancellation
            // signal reaches it.
            PlatformPrompt.Builder(context)
                .setTitle(builder.title)
                .setNegativeButton(builder.cancelText, executor) { _, _ -> callback?.onCancel() }
                .build()
                .authenticate(cancellationSignal, executor, object : PlatformPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: PlatformPrompt.AuthenticationResult) {
                        callback?.onSucceeded28(BiometricCompat.AuthResult(result))
                    }

                    override fun onAuthenticationFailed() {
                        callback?.onFailed()
                    }

                    // Only BIOMETRIC_ERROR_USER_CANCELED becomes onCancel; every other code,
                    // including the one the platform sends after cancel(), goes to onError with
                    // its text.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        reportError(errorCode == PlatformPrompt.BIOMETRIC_ERROR_USER_CANCELED, errString)
                    }
                })
        } else {
            // Below API 28: no crypto object, flags 0 and no handler; the !! throws if the system
            // has no fingerprint service.
            @Suppress("DEPRECATION")
            context.getSystemService(FingerprintManager::class.java)!!.authenticate(
                null, cancellationSignal, 0, object : FingerprintManager.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
                        callback?.onSucceeded23(FingerprintCompat.AuthResult(result))
                    }

                    override fun onAuthenticationFailed() {
                        callback?.onFailed()
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        reportError(errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED, errString)
                    }
                }, null
            )
        }
    }

    private fun reportError(userCanceled: Boolean, errString: CharSequence) {
        if (userCanceled) callback?.onCancel() else callback?.onError(errString)
    }

    /** Stops the authentication; the platform then reports its cancel error. */
    fun cancel() {
        cancellationSignal.cancel()
    }

    /** Stops the authentication and drops the callback, so nothing more is reported. */
    fun destroy() {
        cancel()
        callback = null
    }

    /**
     * Setters return the builder through apply, so calls chain; set the callback before build(),
     * because building starts authentication and takes the callback then.
     */
    class Builder(internal val context: Context) {
        internal var callback: AuthenticationCallback? = null
        /**
         * Title and cancel text default to empty strings and go straight to the platform prompt;
         * the FingerprintManager path uses neither.
         */
        internal var title: String = ""
        internal var cancelText: String = ""
        // Kept as given: the platform prompt has no place for these.
        internal var dialogFlag = false
        internal var style = PromptStyle.DEFAULT
        internal var failTitle: String = ""
        internal var failContent: String = ""
        internal var promptFlag = false
        internal var listener: PromptListener? = null

        fun setDialogFlag(dialogFlag: Boolean) = apply { this.dialogFlag = dialogFlag }
        fun setCallback(callback: AuthenticationCallback) = apply { this.callback = callback }
        fun setTitle(title: String) = apply { this.title = title }
        fun setCancelText(cancelText: String) = apply { this.cancelText = cancelText }
        fun setStyle(style: PromptStyle) = apply { this.style = style }
        fun setFailTitle(failTitle: String) = apply { this.failTitle = failTitle }
        fun setFailContent(failContent: String) = apply { this.failContent = failContent }
        fun setPromptFlag(promptFlag: Boolean) = apply { this.promptFlag = promptFlag }
        fun setListener(listener: PromptListener) = apply { this.listener = listener }

        fun build() = BiometricPrompt(this)
    }

    companion object {
        /** One entry: whether biometrics can be used, and the platform's code (0, 1, 11 or 12). */
        fun checkAvailability(context: Context): Map<Boolean, Int> {
            // API 29 and up ask BiometricManager directly; below that the answer comes from
            // FingerprintManager, given in BiometricManager's codes.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                context.getSystemService(BiometricManager::class.java)!!.canAuthenticate()
            } else {
                // Null when the system offers no fingerprint service, which counts as no hardware.
                val manager = context.getSystemService(FingerprintManager::class.java)
                when {
                    // Checked in order: no hardware gives 12 before enrollment is looked at, none
                    // enrolled gives 11, else 0; so on API 28 a phone with a sensor but no
                    // enrolled finger yields 11.
                    manager == null || !manager.isHardwareDetected -> BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                    !manager.hasEnrolledFingerprints() -> BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
                    else -> BiometricManager.BIOMETRIC_SUCCESS
                }
            }
            // The outcome is the key: code 0 gives {true=0}, code 11 gives {false=11}.
            return mapOf((code == BiometricManager.BIOMETRIC_SUCCESS) to code)
        }
    }
}
