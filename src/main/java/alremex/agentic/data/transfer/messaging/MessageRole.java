package alremex.agentic.data.transfer.messaging;

/**
 * Role of the author of a message, mapped to the model's assistant and user messages.
 */
public enum MessageRole {
    ASSISTANT,
    USER
}
