package alremex.agentic.data.transfer.messaging;

/**
 * Headers a message may carry, stored by their constant name.
 */
public enum MessageHeader {
    /**
     * The conversation the message belongs to; the key of its stored state.
     */
    CONVERSATION_ID,
    /**
     * The component the answer to this message goes to.
     */
    REPLY_TO,
    /**
     * The identifier given to the message when it is created.
     */
    MESSAGE_ID
}
