/*
 * Serves as the base for components that coordinate child agents. execute wraps each run in a
 * CHAIN tracing span and passes the input to the subclass's doExecute; with no children it answers
 * with an empty assistant message instead. The helpers format the list of children for prompts and
 * read or write this component's conversation state (values, status, reply-to and step) through
 * chat. Every state call is keyed by this component's name, so subclasses pass only the
 * conversation id.
 */
package alremex.agentic.pattern;

import com.arize.semconv.trace.SemanticConventions;

import io.opentelemetry.api.trace.Span;

import java.util.ArrayList;
import java.util.List;

import alremex.agentic.core.AgenticFlowComponent;
import alremex.agentic.core.behavior.AgenticChatBehavior;
import alremex.agentic.core.behavior.AgenticMessagingBehavior;
import alremex.agentic.core.behavior.AgenticTracingBehavior;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageFactory;
import alremex.agentic.data.transfer.messaging.MessageRole;
import alremex.agentic.data.transfer.messaging.MessageUtil;
import alremex.agentic.data.transfer.modal.ModalType;
import alremex.agentic.message.ConversationStatus;
import alremex.util.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAgenticPattern
        extends AgenticFlowComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAgenticPattern.class);

    public AbstractAgenticPattern(AgenticChatBehavior chat, AgenticTracingBehavior tracing, AgenticMessagingBehavior messaging, ModalType defaultInputMode, ModalType defaultOutputMode) {
        super(chat, tracing, messaging, defaultInputMode, defaultOutputMode);
    }

    @Override
    public Message execute(Message input){
        Preconditions.checkNotNull(input);
        LOGGER.trace("[{}] Executing input from: {}....", this.getName(), input.getFrom());
        Message output = null;
        // The span is opened before the try so the finally block can always record it with the
        // output, which is still null if doExecute throws.
        Span span = tracing.prepareExecutionSpan(SemanticConventions.OpenInferenceSpanKind.CHAIN, getName(), input);

        try {

            if (this.getChildren().isEmpty()) {
                LOGGER.warn("[{}] No children evaluators found. Ignoring...", this.getName());
                // The empty reply keeps the input's conversation id and names this component as
                // sender, so the caller still gets a message for the same conversation.
                var conversationId = MessageUtil.conversationId(input);
                output = MessageFactory.createEmpty(conversationId, this.getName(), MessageRole.ASSISTANT);
            } else {
                output = this.doExecute(input);
            }
        } finally {
            tracing.traceMessageExecution(output, span);
        }

        return output;
    }

    public List<String> listAvailableAgents() {
        return listAvailableAgents(false);
    }

    public List<String> listAvailableAgentsWithDescription() {
        return listAvailableAgents(true);
    }

    /**
     * Children are numbered from 1 in the iteration order of getChildren().values(); for example,
     * one child "search" with description "web" gives "1. Agent name: search. Agent description:
     * web.\n", or "1. Agent name: search\n" without descriptions.
     */
    private List<String> listAvailableAgents(boolean withDescription) {
        List<String> availableAgents = new ArrayList<>();
        StringBuilder stringBuilder = null;
        int i = 0;
        for (AgenticFlowComponent agent : getChildren().values()) {
            i++;
            // Each entry gets a fresh builder, so no entry carries text from the one before.
            stringBuilder = new StringBuilder();
            stringBuilder.append(i).append(". Agent name: ").append(agent.getName());
            if (withDescription)
                stringBuilder.append(". Agent description: ").append(agent.getDescription()).append(".");
            stringBuilder.append("\n");
            availableAgents.add(stringBuilder.toString());

        }
        return availableAgents;
    }

    /**
     * The recipient is overridden only when a reply-to was stored for this component; otherwise
     * the message keeps its existing recipient.
     */
    protected void assignRespondentInFinalMessage(String conversationId, Message message) {
        String replyTo = getConversationReplyTo(conversationId);
        if (replyTo != null) {
            message.setTo(replyTo);
        }
    }

    /**
     * These wrappers pass getName() as the component name, so two components in one conversation
     * keep separate state.
     */
    protected void setValue(String conversationId, String key, Object value) {
        this.chat.setValue(conversationId, getName(), key, value);
    }

    protected <T> T getValue(String conversationId, String key, Class<T> clazz) {
        return this.chat.getValue(conversationId, getName(), key, clazz);
    }

    protected ConversationStatus getConversationStatus(String conversationId) {
        return this.chat.conversationStatus(conversationId, getName());
    }

    protected void updateConversationStatus(String conversationId, ConversationStatus status) {
        this.chat.updateConversationStatus(conversationId, getName(), status);
    }

    protected String getConversationReplyTo(String conversationId) {
        return this.chat.getConversationReplyTo(conversationId, getName());
    }

    protected void updateConversationReplyTo(String conversationId, String replyTo) {
        this.chat.updateConversationReplyTo(conversationId, getName(), replyTo);

    }

    protected Long getConversationStep(String conversationId) {
        return this.chat.getConversationStep(conversationId, getName());
    }

    protected void updateConversationStep(String conversationId, Long step) {
        this.chat.updateConversationStep(conversationId, getName(), step);
    }

}
