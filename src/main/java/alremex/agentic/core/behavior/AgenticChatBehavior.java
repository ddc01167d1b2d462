package alremex.agentic.core.behavior;

import java.util.List;

import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.message.Conversation;
import alremex.agentic.message.ConversationStatus;
import alremex.chat.llm.Provider;

import org.springframework.ai.tool.ToolCallback;

/**
 * Defines the chat-related behaviors for an agent, including conversation state,
 * message handling, and AI prompt interactions.
 * This interface abstracts the logic for managing conversations and invoking LLMs.
 */
public interface AgenticChatBehavior {

    void addMessage(Message message);

    /**
     * The accessors below address state by conversation key plus component name; the default
     * implementation passes both unchanged to the conversation service.
     */
    Conversation conversation(String key);

    ConversationStatus conversationStatus(String key, String name);

    void updateConversationStatus(String key, String name, ConversationStatus status);

    String getConversationReplyTo(String key, String name);

    void updateConversationReplyTo(String key, String name, String replyTo);

    Long getConversationStep(String key, String name);

    void updateConversationStep(String key, String name, Long step);

    void setValue(String key, String name, String suffix, Object value);

    <T> T getValue(String key, String name, String suffix, Class<T> clazz);

    /**
     * The overloads differ only in what else they pass on: a conversation id, then also tool
     * callbacks.
     */
    String promptCallContent(String prompt, Provider provider);

    String promptCallContent(String conversationId, String prompt, Provider provider);

    String promptCallContent(String conversationId, String prompt, Provider provider, List<ToolCallback> tools);

    <T> T promptCallEntity(String prompt, Provider provider, Class<T> responseClass);
}
