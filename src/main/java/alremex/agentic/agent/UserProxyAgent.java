package alremex.agentic.agent;

import alremex.agentic.core.behavior.AgenticChatBehavior;
import alremex.agentic.core.behavior.AgenticMcpBehavior;
import alremex.agentic.core.behavior.AgenticMessagingBehavior;
import alremex.agentic.core.behavior.AgenticRagBehavior;
import alremex.agentic.core.behavior.AgenticStructuredPostExecutionNotifierBehavior;
import alremex.agentic.core.behavior.AgenticTracingBehavior;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageHeader;
import alremex.agentic.data.transfer.modal.ModalType;
import alremex.util.common.base.Preconditions;
import alremex.util.common.uuid.GeneratorPrefix;
import alremex.util.common.uuid.UUIDGenerator;
import alremex.util.date.DateTime;

/**
 * The human-facing entry point of the agent flow.
 *
 * <p>{@code UserProxyAgent} does not perform any processing itself. Instead, a human (or external
 * system) uses it to fabricate a {@link Message} and {@link #send(Message) send} it onto the topic
 * of the downstream flow, kicking off the processing performed by the other agents.
 *
 * <p>The {@code doExecute} method is intentionally a no-op: executing a user proxy is never
 * meaningful. Request messages are validated via {@link #validateMessage(Message)} before being
 * stored in the chat and dispatched.
 */
public class UserProxyAgent extends AbstractAgent {

    /** The registered name of the user proxy agent. */
    public static final String NAME = "user-proxy";

    /**
     * Constructs a new {@code UserProxyAgent} wired with all the collaborators required by the
     * agentic flow.
     *
     * <p>The default input/output modalities are both {@link ModalType#TEXT} — used to describe the
     * supported modality via the agent card.
     *
     * @param chat                           chat behavior used to store messages
     * @param tracing                        tracing behavior used to trace consumed messages and
     *                                       outgoing payloads
     * @param messaging                      messaging behavior used to send messages to topics
     * @param mcp                            MCP (Model Context Protocol) behavior
     * @param rag                            RAG (Retrieval-Augmented Generation) behavior
     * @param structuredPostExecutionNotifier post-execution notifier used to publish execution
     *                                       results
     */
    public UserProxyAgent(AgenticChatBehavior chat,
                          AgenticTracingBehavior tracing,
                          AgenticMessagingBehavior messaging,
                          AgenticMcpBehavior mcp,
                          AgenticRagBehavior rag,
                          AgenticStructuredPostExecutionNotifierBehavior structuredPostExecutionNotifier) {
        // Both modalities are TEXT, and the output mode is what sendMessage passes to the
        // messaging behavior with every request this proxy sends.
        super(chat, tracing, messaging, ModalType.TEXT, ModalType.TEXT, mcp, rag, structuredPostExecutionNotifier);
    }

    /**
     * {@inheritDoc}
     *
     * <p><b>Returns</b> always {@code null}, because the user proxy never processes inputs.
     */
    @Override
    public Message doExecute(Message input) {
        // If a record ever reaches this agent's own topic, the listener sees this null result and
        // only acknowledges it, so nothing is stored or routed.
        return null;
    }

    /**
     * Sends a human-authored request message into the agent flow.
     *
     * <p>The message is validated, persisted to the chat history, and finally dispatched onto the
     * kafka topic of its {@link Message#getTo() destination} agent. Messages missing the
     * destination, sender, content or role are rejected.
     *
     * @param message the request message to send
     * @see AgenticChatBehavior#addMessage(Message)
     */
    public void send(Message message) {
        // Validation runs first because it also fills in the conversation id and timestamp. The
        // stored copy and the sent copy both carry them, and a rejected message is neither
        // persisted nor sent.
        validateMessage(message);
        storeAndSend(message);
    }

    /**
     * Validates that a human-authored message is complete and well-formed enough to enter the flow.
     *
     * <p>The following invariants are enforced:
     *
     * <ul>
     *   <li>The message must not be {@code null}.</li>
     *   <li>The destination ({@link Message#getTo()}), sender ({@link Message#getFrom()}), content
     *       and role must all be non-{@code null}.</li>
     *   <li>A {@link MessageHeader#CONVERSATION_ID conversation id} is generated if one has not
     *       already been supplied.</li>
     *   <li>The timestamp is stamped with the current UTC time, both for future values and for
     *       messages whose timestamp has not yet been set (i.e. {@code <= 0}).</li>
     * </ul>
     *
     * @param message the request message whose invariants are being checked
     */
    private static void validateMessage(Message message) {
        Preconditions.checkNotNull(message);
        Preconditions.checkNotNull(message.getTo());
        Preconditions.checkNotNull(message.getFrom());
        // Content is checked through its string form, so the message must be able to render its
        // content as a string.
        Preconditions.checkNotNull(message.getContentAsString());
        Preconditions.checkNotNull(message.getRole());
        // A supplied conversation id is kept as is, so a caller can continue an existing
        // conversation by setting it.
        if (message.retrieveHeader(MessageHeader.CONVERSATION_ID) == null) {
            String convId = UUIDGenerator.generate(GeneratorPrefix.CONVERSATION);
            message.addHeader(MessageHeader.CONVERSATION_ID, convId);
        }
        // Clamp the timestamp into (0, now]. For example, with now = 1000, a value of 2000 or 0
        // becomes 1000, while 500 is kept.
        long now = DateTime.nowUTCInMillis();
        if (message.getTimeStamp() > now || message.getTimeStamp() <= 0) {
            message.setTimeStamp(now);
        }
    }

    /**
     * Persists the validated message to the chat history and then dispatches it onto the kafka
     * topic of its destination agent.
     *
     * @param message the validated request message
     */
    private void storeAndSend(Message message) {
        // The chat is written before the record is published. If addMessage throws, nothing is
        // sent.
        chat.addMessage(message);
        sendMessage(message);
    }
}
