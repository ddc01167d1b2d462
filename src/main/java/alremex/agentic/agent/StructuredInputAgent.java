/*
 * Agent that accepts structured input and answers in free text. The input is first validated
 * against the STRUCTURED_INPUT schema. Valid input is turned into a human-friendly reply by
 * processTextOutput. Invalid input returns an error message that repeats the content to its
 * sender, without calling the model.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Structured Input Agent.
 */
public class StructuredInputAgent extends AbstractStructuredAgent {

  private static final Logger LOGGER = LoggerFactory.getLogger(StructuredInputAgent.class);

  /**
   * Instantiates a new structured input agent.
   *
   * @param chat
   * @param tracing
   * @param messaging
   * @param mcp
   * @param rag
   * @param structuredPostExecutionNotifier
   */
  public StructuredInputAgent(AgenticChatBehavior chat, AgenticTracingBehavior tracing, AgenticMessagingBehavior messaging, AgenticMcpBehavior mcp, AgenticRagBehavior rag, AgenticStructuredPostExecutionNotifierBehavior structuredPostExecutionNotifier) {
    // Structured input, text output.
    super(chat, tracing, messaging, ModalType.STRUCTURED, ModalType.TEXT, mcp, rag, structuredPostExecutionNotifier);
  }

  @Override
  public Message doExecute(final Message inputMessage) {
    Message outputMessage = null;

    // A failed schema check skips the model and answers with an error message addressed to the
    // input's sender.
    if (validStructuredInput(inputMessage)) {
      outputMessage = processTextOutput(inputMessage);
    } else {
      outputMessage = composeInputErrorMessage(inputMessage);
    }
    Preconditions.checkNotNull(outputMessage);

    return outputMessage;
  }

}
