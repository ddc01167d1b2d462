/*
 * Static helpers that read and write a message's headers through the MessageHeader constants; each
 * reader returns null when the header is absent.
 */
package alremex.agentic.data.transfer.messaging;

/**
 * Shortcuts to the headers of a message.
 */
public final class MessageUtil {

    private MessageUtil() {
    }

    public static String conversationId(Message message) {
        return message.retrieveHeader(MessageHeader.CONVERSATION_ID);
    }

    public static String replyTo(Message message) {
        return message.retrieveHeader(MessageHeader.REPLY_TO);
    }

    public static void addReplyTo(Message message, String replyTo) {
        // Replaces any REPLY_TO value the message already had.
        message.addHeader(MessageHeader.REPLY_TO, replyTo);
    }

    public static String messageId(Message message) {
        return message.retrieveHeader(MessageHeader.MESSAGE_ID);
    }
}
