package alremex.agentic.data.transfer.notification;

/**
 * Headers of a notification envelope, each stored under its key.
 */
public enum NotificationHeader {
    CONVERSATION_ID("conversationId"),
    NOTIFICATION_ID("notificationId");

    private final String key;

    NotificationHeader(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
