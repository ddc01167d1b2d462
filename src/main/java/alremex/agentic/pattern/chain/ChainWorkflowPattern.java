package alremex.agentic.pattern.chain;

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

/**
 * Chain Workflow Pattern.
 *
 * This class implements a workflow pattern where the output of one step is used as the input for the next.
 * It manages conversation status, step tracking, and message flow within a chain of steps in an agentic workflow.
 *
 * <p>Example:
 * <pre>{@code
 * ChainWorkflowPattern chainPattern = new ChainWorkflowPattern(chatBehavior, tracingBehavior, messagingBehavior);
 * Message output = chainPattern.doExecute(inputMessage);
 * }</pre>
 */
public class ChainWorkflowPattern extends AbstractAgenticPattern {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChainWorkflowPattern.class);

    /**
     * Both the input and output modalities are text, so each child receives and returns plain
     * strings.
     */
    public ChainWorkflowPattern(AgenticChatBehavior chat, AgenticTracingBehavior tracing, AgenticMessagingBehavior messaging) {
        super(chat, tracing, messaging, ModalType.TEXT, ModalType.TEXT);
    }

    /**
     * Executes the chain workflow logic.
     *
     * @param input the input message
     * @return the output message for the current step or the final result
     */
    @Override
    public Message doExecute(Message input) {
        ConversationStatus conversationStatus = getConversationStatus(MessageUtil.conversationId(input));
        Message response = MessageFactory.createEmpty(MessageUtil.conversationId(input), getName(), MessageRole.ASSISTANT);
        // The stored step is the index of the child to call next. It advances by one on every
        // call, whichever branch runs, including the do-nothing default branch.
        Long step = getConversationStep(MessageUtil.conversationId(input));

        switch (conversationStatus) {
            case NOT_STARTED -> {
                // The first call forwards the input to the child at the stored step. The caller's
                // replyTo is kept so that it survives the replies that come back from the
                // children.
                response = doStep(input, step);
                updateConversationReplyTo(MessageUtil.conversationId(input), MessageUtil.replyTo(input));
                updateConversationStatus(MessageUtil.conversationId(input), ConversationStatus.RUNNING);
            }
            case RUNNING -> {
                // Each incoming reply is the previous child's output. With 3 children, once the
                // stored step reaches 3 every child has been called, and this content from the
                // last child becomes the final answer.
                if (step >= getChildren().size()) {
                    response = MessageFactory.createAssistant(MessageUtil.conversationId(input), getName(), input.getContentAsString());
                    updateConversationStatus(MessageUtil.conversationId(input), ConversationStatus.FINISHED);
                    assignRespondentInFinalMessage(MessageUtil.conversationId(input), response);
                } else {
                    response = doStep(input, step);
                }
            }
            // Any other status leaves the empty response, but the step below still advances.
            default -> {
            }
        }
        step = step + 1;
        updateConversationStep(MessageUtil.conversationId(input), step);
        return response;
    }

    /**
     * Executes a single step of the chain workflow.
     *
     * @param input the input message
     * @param step  the current step index
     * @return the resulting message for the next step
     */
    private Message doStep(Message input, Long step) {
        // A missing system prompt becomes an empty mandate rather than the text "null".
        String mandate = systemPrompt() == null ? "" : systemPrompt();
        String composedInput = """
                Mandate: %s.
                The step %s of %s output is: %s
                """.formatted(mandate, step, getChildren().size(), input.getContentAsString());
        LOGGER.trace("[{}] Composed input: {}", getName(), composedInput);
        // step must be a valid child index. The caller checks it against the child count only in
        // the RUNNING branch.
        AgenticFlowComponent agent = getChildAt(step);
        Message message = MessageFactory.createAssistant(MessageUtil.conversationId(input), getName(), composedInput, agent.getName());
        // The child replies to this pattern, whose next call picks up the output and moves the
        // chain forward.
        MessageUtil.addReplyTo(message, getName());
        return message;
    }
}
