package alremex.agentic.agent;

import alremex.agentic.core.AgentSkill;
import alremex.agentic.core.AgentSkillPredefined;
import alremex.agentic.core.behavior.AgenticChatBehavior;
import alremex.agentic.core.behavior.AgenticMcpBehavior;
import alremex.agentic.core.behavior.AgenticMessagingBehavior;
import alremex.agentic.core.behavior.AgenticRagBehavior;
import alremex.agentic.core.behavior.AgenticStructuredPostExecutionNotifierBehavior;
import alremex.agentic.core.behavior.AgenticTracingBehavior;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageFactory;
import alremex.agentic.data.transfer.messaging.MessageUtil;
import alremex.agentic.data.transfer.modal.ModalType;
import alremex.util.common.base.Preconditions;
import alremex.util.json.validator.JsonValidator;

/**
 * Abstract Structured Agent.
 */
public abstract class AbstractStructuredAgent extends AbstractAgent {

  /**
   * Instantiates a new abstract structured agent.
   *
   * @param chat
   * @param tracing
   * @param messaging
   * @param defaultInputMode
   * @param defaultOutputMode
   * @param mcp
   * @param rag
   * @param structuredPostExecutionNotifier
   */
  public AbstractStructuredAgent(AgenticChatBehavior chat, AgenticTracingBehavior tracing, final AgenticMessagingBehavior messaging, ModalType defaultInputMode, ModalType defaultOutputMode, AgenticMcpBehavior mcp, AgenticRagBehavior rag, AgenticStructuredPostExecutionNotifierBehavior structuredPostExecutionNotifier) {
    // The concrete subclasses choose the modal types; this class only adds schema handling.
    super(chat, tracing, messaging, defaultInputMode, defaultOutputMode, mcp, rag, structuredPostExecutionNotifier);
  }

  /**
   * Checks if the structured input is valid against the input schema.
   *
   * @param inputMessage the input message
   * @return the boolean
   */
  protected boolean validStructuredInput(final Message inputMessage) {
    final String schemaJson = retrieveInputJsonSchema();
    // Input content is normalized before validation. On the output path, the raw model text is
    // validated as returned.
    final String content = JsonValidator.normalizeJson(inputMessage.getContent());
    return validContentForSchema(schemaJson, content);
  }


  /**
   * Processes the structured assistant output.
   *
   * @param inputMessage the input message
   * @return the output message
   * @throws NullPointerException if {@code inputMessage} is null
   */
  protected Message processStructuredOutput(final Message inputMessage) {
    final String conversationId = MessageUtil.conversationId(inputMessage);
    final String schemaJson = retrieveOutputJsonSchema();
    // The output schema is placed inline in the prompt, and the same schema is used to validate
    // each reply.
    final String composedInput = """
         Given input: %s

         Your mandate: %s.

         Respond with EXACTLY the JSON format given by this Apache Avro schema: %s

        """.formatted(inputMessage.getContentAsString(), systemPrompt(), schemaJson);
    final String resultingInput = augmentInputContextIfEnabled(MessageUtil.conversationId(inputMessage), composedInput);

    boolean completed = false;
    int retries = 0;
    String content = null;
    Message outputMessage;

    // The same prompt is resent unchanged on every attempt, up to MAX_STRUCTURED_RETRIES calls.
    // Each call goes through promptText, so MCP tools apply.
    while ((!completed) && (retries < MAX_STRUCTURED_RETRIES)) {
      content = this.promptText(conversationId, resultingInput);
      completed = this.validContentForSchema(schemaJson, content);
      retries++;
    }

    if (completed) {
      outputMessage = composeOutputMessage(inputMessage, content);
    } else {
      // When retries are exhausted, the last invalid model output is echoed back inside the error
      // text.
      outputMessage = composeInputErrorMessage(inputMessage, content);
    }
    return outputMessage;
  }

  /**
   * Composes a message with the same content of the input message about an input error
   * sent to the same input sender.
   *
   * @param inputMessage the input message
   * @return the new message
   */
  protected Message composeInputErrorMessage(final Message inputMessage) {
    // This overload echoes the whole input content as the cause.
    return composeInputErrorMessage(inputMessage, inputMessage.getContentAsString());
  }

  /**
   * Composes a message about an input error on the given content
   * sent to the same input sender.
   *
   * @param inputMessage the input message
   * @param content      the cause
   * @return the new message
   */
  protected Message composeInputErrorMessage(final Message inputMessage, final String content) {
    final String errorMessage = String.format("Sorry. Cannot help. Invalid input data caused an error on content: %s", content);
    // The error goes to the input's sender, ignoring any reply-to header, unlike
    // composeOutputMessage.
    return MessageFactory.createAssistant(MessageUtil.conversationId(inputMessage),
        getName(), errorMessage, inputMessage.getFrom());
  }

  private String retrieveInputJsonSchema() {
    return retrieveJsonSchema(AgentSkillPredefined.STRUCTURED_INPUT);
  }

  private String retrieveOutputJsonSchema() {
    return retrieveJsonSchema(AgentSkillPredefined.STRUCTURED_OUTPUT);
  }

  /**
   * The predefined skill must exist, because a missing skill fails on getDescription. Its
   * description is the schema and must be non-empty.
   */
  private String retrieveJsonSchema(final AgentSkillPredefined skillPredefinedSchema) {
    final AgentSkill structuredOutputSkill = this.getPredefinedAgentSkill(skillPredefinedSchema);
    final String schemaJson = structuredOutputSkill.getDescription();
    Preconditions.checkNotEmpty(schemaJson);
    return schemaJson;
  }

}
