/*
 * Forwards every chat behavior call unchanged to one of two services. Conversation state
 * (messages, per-component status, reply-to, step and suffixed values) goes to the conversation
 * service, and prompt calls go to the chat client service. It holds no state beyond these two
 * references and adds no checks of its own, so nulls, unknown keys and failures are handled, or
 * passed on, by those services, and their results come back as they are.
 */
package alremex.agentic.core.behavior;

import java.util.List;

import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.message.Conversation;
import alremex.agentic.message.ConversationService;
import alremex.agentic.message.ConversationStatus;
import alremex.chat.client.ChatClientService;
import alremex.chat.llm.Provider;

import org.springframework.ai.tool.ToolCallback;

/**
 * Default implementation of {@link AgenticChatBehavior}, responsible for managing
 * conversation state and interacting with the underlying {@link ChatClientService}
 * to invoke AI models.
 */
public class AgenticChatBehaviorImpl implements AgenticChatBehavior {

    /**
     * Protected, so subclasses can use the conversation store directly as well as through the
     * methods below.
     */
    protected final ConversationService conversationService;

    protected final ChatClientService chatClientService;

    public AgenticChatBehaviorImpl(
            ConversationService conversationService,
            ChatClientService chatClientService) {

        this.conversationService = conversationService;
        this.chatClientService = chatClientService;
    }

    @Override
    public void addMessage(Message message) {
        conversationService.addMessage(message);
    }

    @Override
    public Conversation conversation(String key) {
        return conversationService.conversation(key);
    }

    @Override
    public ConversationStatus conversationStatus(String key, String name) {
        // Status, reply-to and step are all read and written by the same key and name pair, so an
        // update is only seen by a read that uses the identical pair.
        return conversationService.getComponentConversationStatus(key, name);
    }

    @Override
    public void updateConversationStatus(String key, String name, ConversationStatus status) {
        conversationService.updateComponentConversationStatus(key, name, status);
    }

    @Override
    public String getConversationReplyTo(String key, String name) {
        return conversationService.getComponentConversationReplyTo(key, name);
    }

    @Override
    public void updateConversationReplyTo(String key, String name, String replyTo) {
        conversationService.updateComponentConversationReplyTo(key, name, replyTo);
    }

    @Override
    public Long getConversationStep(String key, String name) {
        return conversationService.getComponentConversationStep(key, name);
    }

    @Override
    public void updateConversationStep(String key, String name, Long step) {
        conversationService.updateComponentConversationStep(key, name, step);
    }

    @Override
    public void setValue(String key, String name, String suffix, Object value) {
        // Values are addressed by key, name and suffix together; getValue must use the same three
        // parts to read back what was stored here.
        conversationService.setValue(key, name, suffix, value);
    }

    @Override
    public <T> T getValue(String key, String name, String suffix, Class<T> clazz) {
        // The class argument tells the conversation service which type to return; any conversion,
        // or a mismatch with what was stored, is handled there.
        return conversationService.getValue(key, name, suffix, clazz);
    }

    @Override
    public String promptCallContent(String prompt, Provider provider) {
        // Sends the prompt with no conversation id and no tools; the other overloads add those.
        return chatClientService.promptCallContent(prompt, provider);
    }

    /**
     * conversationId is passed through unchecked; how it is interpreted is up to the chat client
     * service.
     */
    @Override
    public String promptCallContent(String conversationId, String prompt, Provider provider) {
        return chatClientService.promptCallContent(conversationId, prompt, provider);
    }

    @Override
    public String promptCallContent(String conversationId, String prompt, Provider provider, List<ToolCallback> tools) {
        return chatClientService.promptCallContent(conversationId, prompt, provider, tools);
    }

    @Override
    public <T> T promptCallEntity(String prompt, Provider provider, Class<T> responseClass) {
        // Asks the chat client service to map the model's reply onto responseClass instead of
        // returning raw text.
        return chatClientService.promptCallEntity(prompt, provider, responseClass);
    }
}
