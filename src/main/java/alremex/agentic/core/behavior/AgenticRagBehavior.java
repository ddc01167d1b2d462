package alremex.agentic.core.behavior;

/**
 * Defines the behavior for augmenting a prompt with context from a Retrieval-Augmented Generation (RAG) system.
 * This abstraction allows agents to decouple themselves from the specifics of how relevant
 * information is retrieved and integrated into a prompt.
 */
public interface AgenticRagBehavior {
    /**
     * conversationId identifies the conversation whose messages supply the context for prompt.
     */
    String augmentContext(String conversationId, String prompt);
}
