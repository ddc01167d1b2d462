/*
 * Agent that takes structured input and returns structured output. doExecute first checks the
 * input against the STRUCTURED_INPUT schema. Valid input goes through processStructuredOutput,
 * which retries the model until its reply fits the output schema. Invalid input gets an error
 * reply that echoes the input content to its sender.
 */
package alremex.agentic.agent;

import alremex.agentic.core.behavior.AgenticChatBehavior;
import alremex.agentic.core.behavior.AgenticMcpBehavior;
import alremex.agentic.core.behavior.AgenticMessagingBehavior;
import alremex.agentic.core.behavior.AgenticRagBehavior;
import alremex.agentic.core.behavior.AgenticStructuredPostExecutionNotifierBehavior;
import alremex.agentic.core.behavior.AgenticTracingBehavior;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.modal.ModalType;
import alremex.util.common.base.Preconditions;

/**
 * Structured Agent.
 */
public class StructuredAgent extends AbstractStructuredAgent {

  /**
   * Instantiates a new structured agent.
   *
   * @param chat
   * @param tracing
   * @param messaging
   * @param mcp
   * @param rag
   * @param structuredPostExecutionNotifier
   */
  public StructuredAgent(AgenticChatBehavior chat, AgenticTracingBehavior tracing, final AgenticMessagingBehavior messaging, AgenticMcpBehavior mcp, AgenticRagBehavior rag, AgenticStructuredPostExecutionNotifierBehavior structuredPostExecutionNotifier) {
    // Both default modes are structured.
    super(chat, tracing, messaging, ModalType.STRUCTURED, ModalType.STRUCTURED, mcp, rag, structuredPostExecutionNotifier);
  }

  @Override
  public Message doExecute(final Message inputMessage) {
    Message outputMessage = null;

    // Invalid input never reaches the model.
    if (validStructuredInput(inputMessage)) {
      outputMessage = processStructuredOutput(inputMessage);
    } else {
      outputMessage = composeInputErrorMessage(inputMessage);
    }
    Preconditions.checkNotNull(outputMessage);

    return outputMessage;
  }

}
