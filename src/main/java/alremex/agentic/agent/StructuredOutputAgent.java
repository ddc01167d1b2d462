/*
 * Agent that takes free text and returns JSON fitting the STRUCTURED_OUTPUT schema. The input
 * itself is not validated. processStructuredOutput prompts the model up to MAX_STRUCTURED_RETRIES
 * times. If no reply validates, it returns an error message carrying the last reply instead.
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
 * Structured Output Agent.
 */
public class StructuredOutputAgent extends AbstractStructuredAgent {

  private static final Logger LOGGER = LoggerFactory.getLogger(StructuredOutputAgent.class);

  /**
   * Instantiates a new structured output agent.
   *
   * @param chat
   * @param tracing
   * @param messaging
   * @param mcp
   * @param rag
   * @param structuredPostExecutionNotifier
   */
  public StructuredOutputAgent(final AgenticChatBehavior chat,
                               final AgenticTracingBehavior tracing,
                               final AgenticMessagingBehavior messaging,
                               final AgenticMcpBehavior mcp,
                               final AgenticRagBehavior rag, AgenticStructuredPostExecutionNotifierBehavior structuredPostExecutionNotifier) {
    // Text input, structured output.
    super(chat, tracing, messaging, ModalType.TEXT, ModalType.STRUCTURED, mcp, rag, structuredPostExecutionNotifier);
  }

  @Override
  public Message doExecute(final Message inputMessage) {
    // The input content goes to the model as is; only the model's reply is checked against the
    // schema.
    final Message outputMessage = processStructuredOutput(inputMessage);
    Preconditions.checkNotNull(outputMessage);

    return outputMessage;
  }

}
