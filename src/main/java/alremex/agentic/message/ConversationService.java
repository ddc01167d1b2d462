package alremex.agentic.message;

import alremex.agentic.data.transfer.messaging.Message;

/**
 * Per-component conversation state, keyed by conversation id plus component name. Status, step and
 * reply-to are each stored as a separate value.
 */
public interface ConversationService {

    void updateComponentConversationStep(String conversationId, String name, Long currentStep);

    Long getComponentConversationStep(String conversationId, String name);

    void updateComponentConversationReplyTo(String conversationId, String name, String replyTo);

    String getComponentConversationReplyTo(String conversationId, String name);

    void updateComponentConversationStatus(String conversationId, String name, ConversationStatus status);

    ConversationStatus getComponentConversationStatus(String conversationId, String name);

    /**
     * The implementation returns an empty conversation, not null, when nothing is stored yet.
     */
    Conversation conversation(String conversationId);

    void addMessage(Message message);

    /**
     * Store a value for a given conversation, agent and key
     */
    void setValue(String conversationId, String name, String key, Object value);

    /**
     * Retrieve a typed value for a given conversation, agent and key
     */
    <T> T getValue(String conversationId, String name, String key, Class<T> clazz);
}
