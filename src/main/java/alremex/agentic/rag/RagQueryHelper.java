/*
 * Builds a retrieval query from a prompt and prior conversation: the prompt becomes the query
 * text, and each user or assistant message becomes a history entry in the conversation's order.
 */
package alremex.agentic.rag;

import java.util.ArrayList;
import java.util.List;

import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.rag.Query;

/**
 * Helper class for building RAG queries from a prompt and a conversation history.
 * The conversation history is converted into a list of messages that can be used for RAG.
 */
final class RagQueryHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(RagQueryHelper.class);

    private RagQueryHelper() {
    }

    static Query buildQuery(final String prompt, final List<Message> conversation) {
        final var history = composeHistoryMessages(conversation);
        return Query.builder()
                .text(prompt)
                .history(history)
                .build();
    }

    /**
     * The Spring AI message type is written out in full because the project's Message is imported
     * under the same simple name. A null or empty conversation gives an empty history.
     */
    private static List<org.springframework.ai.chat.messages.Message> composeHistoryMessages(final List<Message> conversation) {
        final var history = new ArrayList<org.springframework.ai.chat.messages.Message>();
        if (conversation != null && !conversation.isEmpty()) {
            for (final Message message : conversation) {
                addMessageToHistory(message, history);
            }
        }
        return history;
    }

    private static void addMessageToHistory(final Message message, final List<org.springframework.ai.chat.messages.Message> history) {
        // Only ASSISTANT and USER roles are mapped; any other role is logged with the message id
        // and dropped, so the history can be shorter than the conversation.
        switch (message.getRole()) {
            case ASSISTANT:
                history.add(new AssistantMessage(message.getContentAsString()));
                break;
            case USER:
                history.add(new UserMessage(message.getContentAsString()));
                break;
            default:
                LOGGER.error("[{}] Unknown role: {}", MessageUtil.messageId(message), message.getRole());
                break;
        }
    }

}
