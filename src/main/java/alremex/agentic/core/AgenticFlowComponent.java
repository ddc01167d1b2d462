package alremex.agentic.core;

import alremex.agentic.core.behavior.AgenticChatBehavior;
import alremex.agentic.core.behavior.AgenticMessagingBehavior;
import alremex.agentic.core.behavior.AgenticTracingBehavior;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageConverter;
import alremex.agentic.data.transfer.messaging.MessageHeader;
import alremex.agentic.data.transfer.modal.ModalType;
import alremex.agentic.message.ConversationStatus;
import alremex.util.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.support.Acknowledgment;

/**
 * Base class for any agentic flow component, providing the shared messaging machinery.
 *
 * <p>An agentic flow component is a listener on its own kafka topic (named after the component itself) and reacts
 * to incoming messages by delegating to {@link #execute(Message)} and then routing the produced result either to the
 * explicit destination carried on the message ({@link Message#getTo()}), to the next component in the flow
 * ({@link #getNext()}), or finally terminating the flow if neither exists.</p>
 *
 * <h2>Key responsibilities</h2>
 * <ul>
 *   <li>Starts its kafka listener through the injected {@link AgenticMessagingBehavior}</li>
 *   <li>Traces every consumed message and outgoing payload via {@link AgenticTracingBehavior}</li>
 *   <li>Persists execution results through {@link AgenticChatBehavior}</li>
 *   <li>Carries agent card metadata (name, description, default input/output modalities) and exposes helpers
 *       over the declared {@link AgentSkill} collection</li>
 * </ul>
 */
public abstract class AgenticFlowComponent extends AbstractAgentCard implements AgenticExecutionLifecycle {

    /**
     * Logger used by this agentic flow component for lifecycle, routing and error traces.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AgenticFlowComponent.class);

    /**
     * Listener that turns the kafka record into a deserialized {@link Message} and drives
     * the component lifecycle.
     */
    private final AgenticFlowComponentListener listener;

    /**
     * Chat behavior used to persist messages to conversations.
     */
    protected final AgenticChatBehavior chat;

    /**
     * Trace behavior used to record consumed messages and outgoing payloads.
     */
    protected final AgenticTracingBehavior tracing;

    /**
     * The ID of the instantiated listener, assigned once the underlying topic listener starts.
     */
    private String messagingId;

    /**
     * Behavior responsible for sending messages to downstream kafka topics.
     */
    private final AgenticMessagingBehavior messaging;

    /**
     * Constructs the base agentic flow component, wiring the collaborators it delegates to and
     * creating the topic listener backed by this component instance.
     *
     * @param chat               chat behavior used to persist messages
     * @param tracing            trace behavior used for consumption and send tracing
     * @param messaging          messaging behavior used to start listeners and publish messages
     * @param defaultInputMode   default input modality for this component, used to describe the modality of this agent via the agent card
     * @param defaultOutputMode  default output modality for this component, used to describe the modality of this agent via the agent card
     */
    public AgenticFlowComponent(AgenticChatBehavior chat,
                                AgenticTracingBehavior tracing,
                                AgenticMessagingBehavior messaging,
                                ModalType defaultInputMode,
                                ModalType defaultOutputMode) {
        super(defaultInputMode, defaultOutputMode);
        this.chat = chat;
        this.tracing = tracing;
        this.messaging = messaging;
        // The listener is built with this instance before any name is set, so its constructor log
        // shows a null name. The topic is started later, in setName.
        this.listener = new AgenticFlowComponentListenerImpl(messaging, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preExecute(Message message) {
        LOGGER.debug("[{}] Received message from: {}", getName(), message.getFrom());
        tracing.traceConsumedMessage(getName(), message);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Message execute(Message input) {
        Preconditions.checkNotNull(input);
        LOGGER.debug("[{}] Executing input from: {}....", getName(), input.getFrom());
        // A null input is rejected here, so doExecute implementations never receive null.
        return doExecute(input);
    }

    /**
     * {@inheritDoc}
     *
     * @return {@code null}, as the base implementation has nothing to provide
     */
    @Override
    public Message doExecute(Message input) {
        LOGGER.info("Nothing to execute yet");
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void storeExecutionResult(Message result) {
        LOGGER.trace("[{}] Result for {}: {}", getName(), result.getTo(), result.getContentAsString());
        // The result is persisted before postExecute acknowledges and routes it.
        chat.addMessage(result);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Also acknowledges the kafka record so the offset is committed, and routes the
     * result to its next destination.</p>
     */
    @Override
    public void postExecute(Message request, Message result, Acknowledgment ack) {
        LOGGER.debug("[{}] Post execute for {}: {}", getName(), result.getTo(), getNext());
        // Order matters: the status is reset and the record acknowledged before routing. A failure
        // while notifying or sending leaves the record already committed.
        resetConversationStatusIfNeeded(result);
        ack.acknowledge();
        postExecuteNotification(request, result);
        routeResult(result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postExecuteNotification(Message request, Message result) {
        Preconditions.checkNotNull(request);
        Preconditions.checkNotNull(result);

        LOGGER.trace("[{}] Completed execution. Routing  '{}' -> '{}'", getName(), result.getTo(), getNext());
    }

    /**
     * Sets the name (id) of this component and immediately boots its topic listener.
     *
     * @param name the unique name of this component
     */
    @Override
    public void setName(String name) {
        super.setName(name);
        // super.setName must run first because the listener subscribes to the topic named by
        // getName(). Every call starts the topic again.
        this.messagingId = this.listener.startTopic();
        LOGGER.debug("Messaging started with ID '{}'", messagingId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNext() {
        // The next agent is taken from the skill's name, not its description.
        String nextAgentName = null;
        AgentSkill nextAgent = getPredefinedAgentSkill(AgentSkillPredefined.NEXT_AGENT_IN_FLOW);
        if (nextAgent != null) {
            nextAgentName = nextAgent.getName();
        }
        return nextAgentName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFirstInFlow() {
        AgentSkill skill = getPredefinedAgentSkill(AgentSkillPredefined.FLOW_STARTER);
        // Declaring the skill is enough; its name and description are ignored.
        return skill != null;
    }

    /**
     * Sends the given message to a downstream kafka topic ({@link Message#getTo()}), after
     * tracing the trip.
     *
     * @param message the response message to publish
     */
    protected void sendMessage(Message message) {
        String jsonMessage = MessageConverter.toJson(message);
        LOGGER.debug("[{}] Sending message to '{}' ({})", getName(), message.getTo(), messagingId);
        tracing.traceMessageSending(message.getTo(), jsonMessage);
        // Every send is tagged with this component's default output mode, whatever the message
        // itself carries.
        messaging.send(message.getTo(), getDefaultOutputMode(), jsonMessage);
    }

    /**
     * Decides where {@code result} should go and publishes it accordingly: to the explicit
     * destination, to the next component in the flow, or - when neither is defined - terminates the
     * flow logging the conversation.
     *
     * @param result the response message to route
     */
    private void routeResult(Message result) {
        // An explicit destination always wins. getNext() is used only when the result has no
        // destination.
        if (result.getTo() != null) {
            LOGGER.debug("[{}] Sending result to '{}'", getName(), result.getTo());
            sendMessage(result);
        } else if (getNext() != null) {
            LOGGER.debug("[{}] next: {}", getName(), getNext());
            // The destination is set on the result so sendMessage has a topic to publish to.
            result.setTo(getNext());
            sendMessage(result);
        } else {
            // Nothing is sent here; the record was already acknowledged in postExecute.
            LOGGER.warn("[{}] Message last mile. It ends here.", getName());
            LOGGER.debug("[{}] Conversation: {}", getName(), chat.conversation(result.retrieveHeader(MessageHeader.CONVERSATION_ID)));
        }
    }

    /**
     * Resets the conversation status to {@link ConversationStatus#NOT_STARTED}, and the step to 0,
     * when it had previously been marked as {@link ConversationStatus#FINISHED}, so it can be re-used.
     *
     * @param result the response message whose conversation id is being inspected
     */
    private void resetConversationStatusIfNeeded(Message result) {
        // The status and step are tracked per conversation id and per component name. A FINISHED
        // conversation is moved back to NOT_STARTED at step 0 so this component can run it again.
        ConversationStatus conversationStatus = chat.conversationStatus(result.retrieveHeader(MessageHeader.CONVERSATION_ID), getName());
        if (conversationStatus.equals(ConversationStatus.FINISHED)) {
            chat.updateConversationStatus(result.retrieveHeader(MessageHeader.CONVERSATION_ID),
                    getName(),
                    ConversationStatus.NOT_STARTED);
            chat.updateConversationStep(result.retrieveHeader(MessageHeader.CONVERSATION_ID), getName(), 0L);
        }
    }
}
