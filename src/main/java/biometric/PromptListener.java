/*
 * The listener a prompt is built with; the app's prompts give it no work.
 */
package biometric;

public class PromptListener {
}
