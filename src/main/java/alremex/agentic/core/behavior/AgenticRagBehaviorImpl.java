package alremex.agentic.core.behavior;

import alremex.agentic.message.Conversation;
import alremex.agentic.message.ConversationService;
import alremex.agentic.rag.RagService;
import alremex.util.common.base.Preconditions;

/**
 * Default implementation of {@link AgenticRagBehavior} that integrates with a
 * {@link ConversationService} and a {@link RagService}.
 *
 * <p>The implementation performs the following steps when augmenting a prompt:</p>
 * <ol>
 *   <li>Resolve the current {@link Conversation} using the provided {@code conversationId}.</li>
 *   <li>Delegate to {@link RagService} to merge the prompt with context retrieved
 *       from the conversation messages.</li>
 * </ol>
 *
 * <p>
 * This bean is <strong>agnostic</strong> of the underlying retrieval mechanism.
 * It depends only on the behavior defined by {@link RagService}.
 * </p>
 */
public class AgenticRagBehaviorImpl implements AgenticRagBehavior {

    /**
     * Provides access to conversation history.
     */
    private final ConversationService conversationService;

    /**
     * RAG service returning the augmented prompt.
     */
    private final RagService ragService;

    /**
     * Constructs the behavior implementation using the supplied services.
     *
     * @param conversationService service for retrieving conversation context
     * @param ragService          service providing prompt augmentation
     */
    public AgenticRagBehaviorImpl(ConversationService conversationService, RagService ragService) {
        this.conversationService = conversationService;
        this.ragService = ragService;
    }

    /**
     * Augments the given prompt using retrieved context associated with the provided
     * conversation identifier.
     *
     * @param conversationId the identifier of the conversation to base context retrieval upon
     * @param prompt the user query to augment with retrieved knowledge
     *
     * @return augmented prompt
     */
    @Override
    public String augmentContext(final String conversationId, final String prompt) {
        // Only the prompt is checked. conversationId goes to the conversation service as given,
        // and a null conversation returned from it would throw on getMessages.
        Preconditions.checkNotEmpty(prompt);
        final Conversation conversation = conversationService.conversation(conversationId);
        // The whole message list of the conversation is passed; choosing the relevant parts is
        // left to the RAG service.
        return ragService.augment(prompt, conversation.getMessages());
    }
}
