/*
 * Builds outgoing messages through one private fill step. That step sets the conversation header,
 * a freshly generated MESSAGE_ID, the sender, the recipient, the role, the content and the current
 * UTC time in milliseconds. The public methods differ only in role, content and the type built:
 * assistant replies with or without a recipient, empty messages of a given role, and
 * EvaluationMessage instances that also carry a verdict.
 */
package alremex.agentic.data.transfer.messaging;

import alremex.util.common.uuid.GeneratorPrefix;
import alremex.util.common.uuid.UUIDGenerator;
import alremex.util.date.DateTime;

/**
 * Creates the messages components answer with, stamped with an id and the current time.
 */
public final class MessageFactory {

    private MessageFactory() {
    }

    public static Message createAssistant(String conversationId, String from, String content) {
        // Without a recipient, to is left null.
        return createAssistant(conversationId, from, content, null);
    }

    public static Message createAssistant(String conversationId, String from, String content, String to) {
        return fill(new Message(), conversationId, from, MessageRole.ASSISTANT, content, to);
    }

    public static Message createEmpty(String conversationId, String from, MessageRole role) {
        // The content is the empty string, not null, and the recipient is null.
        return fill(new Message(), conversationId, from, role, "", null);
    }

    public static EvaluationMessage createAssistantEvaluationMessage(String conversationId, String from, String feedback,
                                                                     Evaluation evaluation, String to) {
        EvaluationMessage message = fill(new EvaluationMessage(), conversationId, from, MessageRole.ASSISTANT, feedback, to);
        message.setEvaluation(evaluation);
        return message;
    }

    /**
     * Generic over the message type, so EvaluationMessage comes back as its own type and
     * setEvaluation needs no cast.
     */
    private static <M extends Message> M fill(M message, String conversationId, String from, MessageRole role,
                                              String content, String to) {
        message.addHeader(MessageHeader.CONVERSATION_ID, conversationId);
        message.addHeader(MessageHeader.MESSAGE_ID, UUIDGenerator.generate(GeneratorPrefix.MESSAGE));
        message.setFrom(from);
        message.setTo(to);
        message.setRole(role);
        message.setContentAsString(content);
        // This timestamp is what Message.compareTo sorts on.
        message.setTimeStamp(DateTime.nowUTCInMillis());
        return message;
    }
}
