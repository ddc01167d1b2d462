/*
 * Per-component conversation states; NOT_STARTED doubles as the default.
 */
package alremex.agentic.message;

public enum ConversationStatus {
    NOT_STARTED,
    RUNNING,
    PENDING_USER,
    ON_HOLD,
    FINISHED
}
