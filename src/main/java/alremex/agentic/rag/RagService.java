package alremex.agentic.rag;

import java.util.List;
import java.util.Map;

import alremex.agentic.data.transfer.messaging.Message;

/**
 * Both methods return context text retrieved for a prompt. In RagServiceImpl, an empty filter map
 * behaves the same as calling without a filter.
 */
public interface RagService {

    /**
     * Augment the given prompt with context from the provided conversation.
     * This method uses the prompt and conversation to build a retrieval-augmented generation query.
     *
     * @param prompt       the prompt to augment
     * @param conversation the conversation context to include in the augmentation
     * @return the retrieved context as a string
     */
    String augment(String prompt, List<Message> conversation);

    /**
     * Augment the given prompt with context from the provided conversation and filter expressions.
     * This method allows for additional filtering of the context based on key-value pairs.
     *
     * @param prompt       the prompt to augment
     * @param conversation the conversation context to include in the augmentation
     * @param filter       a map of key-value pairs to filter the context
     * @return the retrieved context as a string with the specified filters applied
     */
    String augment(String prompt, List<Message> conversation, Map<String, Object> filter);

}
