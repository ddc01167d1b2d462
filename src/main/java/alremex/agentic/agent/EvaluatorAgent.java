/*
 * Agent that grades the input content against criteria taken from systemPrompt() and replies with
 * a verdict and feedback. doExecute fills a fixed prompt and optionally adds RAG context. It then
 * asks the chat behavior for an EvaluationResponse entity and wraps it in an evaluation message
 * sent back to the input's sender.
 */
package alremex.agentic.agent;

import alremex.agentic.core.behavior.AgenticChatBehavior;
import alremex.agentic.core.behavior.AgenticMcpBehavior;
import alremex.agentic.core.behavior.AgenticMessagingBehavior;
import alremex.agentic.core.behavior.AgenticRagBehavior;
import alremex.agentic.core.behavior.AgenticStructuredPostExecutionNotifierBehavior;
import alremex.agentic.core.behavior.AgenticTracingBehavior;
import alremex.agentic.data.transfer.messaging.Evaluation;
import alremex.agentic.data.transfer.messaging.EvaluationMessage;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageFactory;
import alremex.agentic.data.transfer.messaging.MessageHeader;
import alremex.agentic.data.transfer.messaging.MessageUtil;
import alremex.agentic.data.transfer.modal.ModalType;
import alremex.util.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Evaluator Agent.
 */
public class EvaluatorAgent extends AbstractAgent {

  private static final Logger LOGGER = LoggerFactory.getLogger(EvaluatorAgent.class);

  /**
   * Instantiates a new evaluator agent.
   *
   * @param chat
   * @param tracing
   * @param messaging
   * @param mcp
   * @param rag
   * @param structuredPostExecutionNotifier
   */
  public EvaluatorAgent(final AgenticChatBehavior chat,
                        final AgenticTracingBehavior tracing,
                        final AgenticMessagingBehavior messaging,
                        final AgenticMcpBehavior mcp,
                        final AgenticRagBehavior rag, AgenticStructuredPostExecutionNotifierBehavior structuredPostExecutionNotifier) {
    // Takes text in and produces evaluator-mode output.
    super(chat, tracing, messaging, ModalType.TEXT, ModalType.EVALUATOR, mcp, rag, structuredPostExecutionNotifier);
  }

  @Override
  public EvaluationMessage doExecute(final Message input) {
    final String composedInput =
        """
             Content to evaluate: %s
            
             Evaluation criteria: %s.
            
             Respond with EXACTLY this JSON format on a single line:
             {"evaluation":"PASS, NEEDS_IMPROVEMENT, or FAIL", "feedback":"Your feedback here"}
            
             The evaluation field must be one of: "PASS", "NEEDS_IMPROVEMENT", "FAIL"
             Use "PASS" only if all criteria are met with no improvements needed.
            
            """.formatted(input.getContentAsString(), systemPrompt());
    final String resultingInput = augmentInputContextIfEnabled(MessageUtil.conversationId(input), composedInput);
    // The chat behavior parses the reply into EvaluationResponse. This call passes no tools and no
    // conversation id, and unlike the structured agents it is not retried.
    final EvaluationResponse response = this.chat.promptCallEntity(resultingInput, this.getProvider(), EvaluationResponse.class);
    LOGGER.debug("[{}] Response to '{}': '{}'",
        getName(), resultingInput, response);
    // A null entity from the model fails here instead of producing an empty evaluation.
    Preconditions.checkNotNull(response);
    // The conversation id is read from the input header, and the reply goes to the input's sender
    // carrying the feedback and the verdict.
    final EvaluationMessage evaluationMessage = MessageFactory.createAssistantEvaluationMessage(input.retrieveHeader(MessageHeader.CONVERSATION_ID),
        getName(), response.feedback(), response.evaluation(), input.getFrom());
    Preconditions.checkNotNull(evaluationMessage);
    return evaluationMessage;
  }

  /**
   * Target shape for the model's JSON reply: the verdict and free-text feedback.
   */
  public record EvaluationResponse(Evaluation evaluation, String feedback) {
  }

}
