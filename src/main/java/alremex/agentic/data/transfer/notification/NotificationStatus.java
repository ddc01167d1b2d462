package alremex.agentic.data.transfer.notification;

/**
 * Outcome reported by a post-execution notification.
 */
public enum NotificationStatus {
    OK,
    FAILED
}
