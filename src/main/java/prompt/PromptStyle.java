/*
 * The look of a biometric prompt; the platform's own dialog is the default.
 */
package prompt;

public enum PromptStyle {
    DEFAULT
}
