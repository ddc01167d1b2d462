package alremex.agentic.pattern.evaluator;

import alremex.agentic.agent.EvaluatorAgent;
import alremex.agentic.core.AgenticFlowComponent;
import alremex.agentic.core.behavior.AgenticChatBehavior;
import alremex.agentic.core.behavior.AgenticMessagingBehavior;
import alremex.agentic.core.behavior.AgenticTracingBehavior;
import alremex.agentic.data.transfer.messaging.Evaluation;
import alremex.agentic.data.transfer.messaging.EvaluationMessage;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageFactory;
import alremex.agentic.data.transfer.messaging.MessageRole;
import alremex.agentic.data.transfer.messaging.MessageUtil;
import alremex.agentic.data.transfer.modal.ModalType;
import alremex.agentic.message.ConversationStatus;
import alremex.agentic.pattern.AbstractAgenticPattern;
import alremex.util.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Evaluator optimizer pattern.
 *
 * This class implements the Evaluator-Optimizer Pattern, where a response is iteratively
 * optimized based on feedback from evaluator agents.
 *
 * <p>Example:
 * <pre>{@code
 * EvaluatorOptimizerPattern pattern = new EvaluatorOptimizerPattern(chatBehavior, tracingBehavior, messagingBehavior);
 * pattern.add(new EvaluatorAgent(...));
 * Message result = pattern.doExecute(inputMessage);
 * }</pre>
 */
public class EvaluatorOptimizerPattern extends AbstractAgenticPattern {

    private static final Logger LOGGER = LoggerFactory.getLogger(EvaluatorOptimizerPattern.class);
    /**
     * Caps how often each evaluator is consulted. The step budget is MAX_ITERATIONS times the
     * number of evaluators.
     */
    private static final long MAX_ITERATIONS = 3L;

    /**
     * Per-conversation keys for the original request and for the current draft answer.
     */
    private static final String INPUT_SUFFIX = "evaluator-optimizer-input";
    private static final String VALUATION_RESPONSE_SUFFIX = "evaluator-optimizer-valuation-response";

    public EvaluatorOptimizerPattern(AgenticChatBehavior chat, AgenticTracingBehavior tracing, AgenticMessagingBehavior messaging) {
        super(chat, tracing, messaging, ModalType.TEXT, ModalType.TEXT);
    }

    /**
     * Adds a child to this component if it's an evaluator agent.
     *
     * @param child the child to add
     */
    @Override
    public void add(AgenticFlowComponent child) {
        // Only evaluators are kept, which lets getEvaluatorChild cast children without checking.
        // Anything else is logged and dropped.
        if (child instanceof EvaluatorAgent) {
            super.add(child);
        } else {
            LOGGER.warn("Child '{}' is not an evaluator agent. Ignoring...", child.getName());
        }
    }

    /**
     * Executes the evaluation-optimization loop.
     *
     * @param input the input message
     * @return the optimized result message
     */
    @Override
    public Message doExecute(Message input) {
        ConversationStatus conversationStatus = getConversationStatus(MessageUtil.conversationId(input));
        Message response = MessageFactory.createEmpty(MessageUtil.conversationId(input), getName(), MessageRole.ASSISTANT);
        // Example: 2 evaluators give 3 * 2 = 6 steps before the loop ends, whatever the feedback
        // says.
        Long totalSteps = MAX_ITERATIONS * getChildren().size();
        Long step = getConversationStep(MessageUtil.conversationId(input));

        switch (conversationStatus) {
            case NOT_STARTED -> {
                // Order matters here. The request is stored and a first draft is produced before
                // askToOptimize reads both stored values.
                setValue(MessageUtil.conversationId(input), INPUT_SUFFIX, input.getContentAsString());
                updateConversationReplyTo(MessageUtil.conversationId(input), MessageUtil.replyTo(input));
                updateConversationStatus(MessageUtil.conversationId(input), ConversationStatus.RUNNING);
                prepareIterations(input);
                response = askToOptimize(MessageUtil.conversationId(input), step);
            }
            case RUNNING -> {
                // The budget is used up, so the latest draft is returned as is. The feedback
                // carried by this input is not applied.
                if (step >= totalSteps) {
                    response = prepareResponseMessage(MessageUtil.conversationId(input));
                    updateConversationStatus(MessageUtil.conversationId(input), ConversationStatus.FINISHED);
                    assignRespondentInFinalMessage(MessageUtil.conversationId(input), response);
                    break;
                }
                if (input instanceof EvaluationMessage) {
                    // The first PASS from any evaluator ends the loop with the current draft.
                    if (isOptimized((EvaluationMessage) input)) {
                        response = prepareResponseMessage(MessageUtil.conversationId(input));
                        updateConversationStatus(MessageUtil.conversationId(input), ConversationStatus.FINISHED);
                        assignRespondentInFinalMessage(MessageUtil.conversationId(input), response);
                        break;
                    }
                    // The draft is revised with this feedback first, so the next evaluator sees
                    // the improved answer.
                    doIteration((EvaluationMessage) input);
                    response = askToOptimize(MessageUtil.conversationId(input), step);
                } else {
                    // The response stays empty, yet the step below still advances and uses up
                    // budget.
                    LOGGER.warn("[{}] Received an unexpected message of type '{}' while conducting evaluation", getName(), input.getClass());
                }
            }
            default -> {
            }
        }
        step = step + 1;
        updateConversationStep(MessageUtil.conversationId(input), step);
        return response;
    }

    /**
     * Prepares the initial response for conversation evaluation.
     *
     * @param input the input message
     */
    private void prepareIterations(Message input) {
        // Produces the first draft, which the evaluators then critique.
        String composedInput = """
                Guidance: %s.
                Evaluation to be conducted: %s.
                """.formatted(systemPrompt(), input.getContentAsString());
        String resultingContent = chat.promptCallContent(MessageUtil.conversationId(input), composedInput, getProvider());
        setValue(MessageUtil.conversationId(input), VALUATION_RESPONSE_SUFFIX, resultingContent);
    }

    /**
     * Performs a feedback-based iteration to optimize the response.
     *
     * @param feedbackMessage the evaluation feedback
     */
    private void doIteration(EvaluationMessage feedbackMessage) {
        // Overwrites the stored draft, so only the latest version survives between steps.
        String inputContent = getValue(MessageUtil.conversationId(feedbackMessage), INPUT_SUFFIX, String.class);
        String optimizedResponse = getValue(MessageUtil.conversationId(feedbackMessage), VALUATION_RESPONSE_SUFFIX, String.class);
        String iterationRequest = """
                Guidance:
                %s

                Evaluation to be conducted:
                %s

                Proposed answer for the evaluation to be conducted:
                %s

                Early feedback on proposed answer:
                %s

                Action:
                Improve the answer with early feedback given.
                """.formatted(systemPrompt(), inputContent, optimizedResponse, feedbackMessage.getContentAsString());
        String resultingContent = chat.promptCallContent(MessageUtil.conversationId(feedbackMessage), iterationRequest, getProvider());
        setValue(MessageUtil.conversationId(feedbackMessage), VALUATION_RESPONSE_SUFFIX, resultingContent);
    }

    /**
     * Asks the next evaluator to review and optimize the result.
     *
     * @param conversationId the conversation id
     * @param step           the current iteration step
     * @return the message to send to the evaluator
     */
    private Message askToOptimize(String conversationId, Long step) {
        String inputContent = getValue(conversationId, INPUT_SUFFIX, String.class);
        String optimizedResponse = getValue(conversationId, VALUATION_RESPONSE_SUFFIX, String.class);
        EvaluatorAgent agent = getEvaluatorChild(step);
        String evaluatorInput = """
                Guidance given: %s.
                Evaluation conducted: %s.
                Response given to the evaluation: %s.
                """.formatted(systemPrompt(), inputContent, optimizedResponse);
        Message message = MessageFactory.createAssistant(conversationId, getName(), evaluatorInput, agent.getName());
        MessageUtil.addReplyTo(message, getName());
        return message;
    }

    /**
     * Retrieves the evaluator agent for the specified step.
     *
     * @param step the current iteration step
     * @return the evaluator agent
     */
    private EvaluatorAgent getEvaluatorChild(Long step) {
        EvaluatorAgent evaluatorAgent = null;
        // Evaluators take turns in the order they were added, and both branches give the same
        // index for a non-negative step. With 3 evaluators, step 4 maps to 4 mod 3 = 1. At least
        // one evaluator must have been added, because the evaluator count is the modulus.
        if (step < getChildren().size()) {
            // requires to have at least one evaluation for each evaluator
            // sequentially calling each evaluator at least once
            evaluatorAgent = (EvaluatorAgent) getChildAt(step);
        } else {
            Long childIndex = Math.floorMod(step, (long) getChildren().size());
            evaluatorAgent = (EvaluatorAgent) getChildAt(childIndex);
        }
        Preconditions.checkNotNull(evaluatorAgent);
        return evaluatorAgent;
    }

    /**
     * Prepares the final response after optimization is complete.
     *
     * @param conversationId the conversation id
     * @return the final response message
     */
    private Message prepareResponseMessage(String conversationId) {
        // Returns the stored draft without addressing any child.
        String responseContent = getValue(conversationId, VALUATION_RESPONSE_SUFFIX, String.class);
        return MessageFactory.createAssistant(conversationId, getName(), responseContent);
    }

    /**
     * Checks if the response is optimized based on the evaluation.
     *
     * @param evaluationMessage the evaluation message
     * @return true if accepted, false otherwise
     */
    private static boolean isOptimized(EvaluationMessage evaluationMessage) {
        boolean optimized = true;
        Evaluation evaluation = evaluationMessage.getEvaluation();
        // as soon there is someone not fully agreeing on the outcome, it needs to be optimized
        if (!evaluation.equals(Evaluation.PASS)) {
            optimized = false;
        }
        return optimized;
    }

}
