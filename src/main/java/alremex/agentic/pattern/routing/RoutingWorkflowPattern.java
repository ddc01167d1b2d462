/*
 * Routes a request to one child agent over two calls, tracked by conversation status. On the first
 * call (NOT_STARTED), a chat prompt asks the model to name the best child; if it names one, the
 * request is forwarded to that child with this pattern as reply-to, and the status becomes
 * RUNNING. On the next call (RUNNING), the incoming content, which is the child's reply, is
 * returned as this pattern's assistant answer and the status becomes FINISHED. Any other status
 * yields an empty message.
 */
package alremex.agentic.pattern.routing;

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
import alremex.agentic.pattern.AbstractAgenticPattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutingWorkflowPattern extends AbstractAgenticPattern {

    private static final Logger LOGGER = LoggerFactory.getLogger(RoutingWorkflowPattern.class);
    /**
     * Upper bound on selector chat calls per request; after this many unmatched replies, no agent
     * is chosen.
     */
    private static final int MAX_ITERATIONS = 5;

    public RoutingWorkflowPattern(final AgenticChatBehavior chat, final AgenticTracingBehavior tracing, final AgenticMessagingBehavior messaging) {
        super(chat, tracing, messaging, ModalType.TEXT, ModalType.TEXT);
    }

    @Override
    public Message doExecute(final Message input) {
        final var conversationStatus = getConversationStatus(MessageUtil.conversationId(input));
        // Default reply, which stays empty when no agent is found or when the status is neither
        // NOT_STARTED nor RUNNING.
        var message = MessageFactory.createEmpty(MessageUtil.conversationId(input), getName(), MessageRole.ASSISTANT);

        switch (conversationStatus) {
            case NOT_STARTED:
                final AgenticFlowComponent agentFound = determineAgent(input.getContentAsString());
                if (agentFound == null) {
                    LOGGER.error("[{}] NO proper agent found for attending the request", getName());
                    // Marking the conversation FINISHED stops further routing, and the empty
                    // message is returned.
                    updateConversationStatus(MessageUtil.conversationId(input), ConversationStatus.FINISHED);
                } else {
                    LOGGER.debug("[{}] Most suitable agent: {}", getName(), agentFound.getName());
                    // The original request content goes out with the chosen agent's name. The agent
                    // replies to this pattern, whose RUNNING call takes that reply as the answer.
                    message = MessageFactory.createAssistant(MessageUtil.conversationId(input), getName(), input.getContentAsString(), agentFound.getName());
                    MessageUtil.addReplyTo(message, getName());
                    updateConversationStatus(MessageUtil.conversationId(input), ConversationStatus.RUNNING);
                }
                break;

            case RUNNING:
                // Unlike the forwarding call, no target agent name is passed; the content is the
                // child's reply, wrapped as this pattern's answer.
                message = MessageFactory.createAssistant(MessageUtil.conversationId(input), getName(), input.getContentAsString());
                updateConversationStatus(MessageUtil.conversationId(input), ConversationStatus.FINISHED);
                break;

            default:
                // don't do anything for other conversation statuses
                break;
        }

        return message;
    }

    private AgenticFlowComponent determineAgent(final String input) {
        final List<String> availableAgents = listAvailableAgentsWithDescription();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("[{}] Available agents: {}", getName(), availableAgents);
        } else {
            LOGGER.debug("[{}] Available agents: {}", getName(), availableAgents.size());
        }

        AgenticFlowComponent agentFound = null;
        // The system prompt is inserted as guidance, and the agent list is rendered with
        // List.toString, so its entries appear bracketed and comma separated.
        final String selectorPrompt = """
                - Request:
                %s
                
                - Guidance on request:
                %s
                
                - Call to action:
                Select the most appropriate agent for this request with given guidance.
                These are the available agents listed:
                %s
                
                Return ONLY the agent name
                """.formatted(input, systemPrompt(), availableAgents);

        int iterations = 0;
        while (agentFound == null && iterations < MAX_ITERATIONS) {
            final String agentName = chat.promptCallContent(selectorPrompt, getProvider());
            // The reply must equal a child's key exactly, with no trimming, so e.g. "Writer\n"
            // does not match "Writer"; a miss just triggers another identical prompt.
            if (getChildren().containsKey(agentName)) {
                agentFound = getChildren().get(agentName);
            }
            iterations++;
        }

        return agentFound;
    }

}
