/*
 * Agent that answers free text with free text. doExecute checks the input and hands it to
 * processTextOutput. That helper prompts the model with the agent's system prompt, any RAG context
 * and any MCP tools, then wraps the reply for the reply-to target when one is set.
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
 * Textual Agent.
 */
public class TextAgent extends AbstractAgent {

  private static final Logger LOGGER = LoggerFactory.getLogger(TextAgent.class);

  /**
   * Instantiates a new text agent.
   *
   * @param chat
   * @param tracing
   * @param messaging
   * @param mcp
   * @param rag
   * @param structuredPostExecutionNotifier
   */
  public TextAgent(final AgenticChatBehavior chat,
                   final AgenticTracingBehavior tracing,
                   final AgenticMessagingBehavior messaging,
                   final AgenticMcpBehavior mcp,
                   final AgenticRagBehavior rag, AgenticStructuredPostExecutionNotifierBehavior structuredPostExecutionNotifier) {
    // Both default modes are text.
    super(chat, tracing, messaging, ModalType.TEXT, ModalType.TEXT, mcp, rag, structuredPostExecutionNotifier);
  }

  @Override
  public Message doExecute(final Message input) {

    // Repeats execute's null check, so a direct call to doExecute also rejects null input.
    Preconditions.checkNotNull(input);
    LOGGER.trace("[{}] Executing input from: {}....", getName(), input.getFrom());

    // No validation or retry happens here; whatever text the model returns becomes the reply.
    return this.processTextOutput(input);
  }

}
