/*
 * Base for agents that send a request to a chat model and answer with an assistant message.
 * execute wraps the subclass's doExecute in a tracing span. The helpers build a prompt from the
 * input content and systemPrompt(), optionally append RAG context, and call the model with MCP
 * tools when any exist for this agent. The reply is wrapped for the input's reply-to target. After
 * execution, an agent with a notification-structure skill asks the model for JSON matching that
 * Avro schema, retrying up to MAX_STRUCTURED_RETRIES times, and sends it in a notification
 * envelope.
 */
package alremex.agentic.agent;

import com.arize.semconv.trace.SemanticConventions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.opentelemetry.api.trace.Span;

import java.util.List;
import java.util.Map;

import alremex.agentic.core.AgentSkill;
import alremex.agentic.core.AgentSkillPredefined;
import alremex.agentic.core.AgenticFlowComponent;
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
import alremex.agentic.data.transfer.notification.NotificationEnvelope;
import alremex.agentic.data.transfer.notification.NotificationHeader;
import alremex.agentic.data.transfer.notification.NotificationStatus;
import alremex.util.common.base.Preconditions;
import alremex.util.common.uuid.GeneratorPrefix;
import alremex.util.common.uuid.UUIDGenerator;
import alremex.util.date.DateTime;
import alremex.util.json.validator.JsonValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.tool.ToolCallback;

/**
 * Abstract Agent.
 */
public abstract class AbstractAgent extends AgenticFlowComponent  {

  /**
   * Upper bound on model calls in each structured retry loop, both here and in the structured
   * subclasses. With 5, a reply that never validates costs five calls before the failure path is
   * taken.
   */
  protected static final int MAX_STRUCTURED_RETRIES = 5;
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAgent.class);
  /**
   * Source of the tool callbacks offered to the model in promptText, looked up by agent name and
   * skills.
   */
  protected final AgenticMcpBehavior mcp;
  /**
   * Supplies extra context that is appended to prompts when isRagEnabled() is true.
   */
  protected final AgenticRagBehavior rag;
  /**
   * Sends the envelopes built in notifyStructure, either to a named queue or to its default
   * target.
   */
  protected final AgenticStructuredPostExecutionNotifierBehavior structuredPostExecutionNotifier;

  public AbstractAgent(final AgenticChatBehavior chat,
                       final AgenticTracingBehavior tracing,
                       final AgenticMessagingBehavior messaging,
                       final ModalType defaultInputMode,
                       final ModalType defaultOutputMode, AgenticMcpBehavior mcp, AgenticRagBehavior rag, AgenticStructuredPostExecutionNotifierBehavior structuredPostExecutionNotifier) {
    // Chat, tracing, messaging and the default modes go to the base component; the other three
    // behaviors are kept for the helpers below.
    super(chat, tracing, messaging, defaultInputMode, defaultOutputMode);
    this.mcp = mcp;
    this.rag = rag;
    this.structuredPostExecutionNotifier = structuredPostExecutionNotifier;
  }

  /**
   * Executes agent's request returning a response message.
   * Uses {@code doExecute} for delegating to the implementers.
   *
   * @param input the input message
   * @return the output message
   * @throws NullPointerException if {@code input} is null
   */
  @Override
  public Message execute(final Message input) {

    // Rejects a null input before any span is opened.
    Preconditions.checkNotNull(input);

    LOGGER.trace("[{}] Executing input from: {}....", this.getName(), input.getFrom());

    // Stays null if doExecute throws, so the span is then closed with a null output.
    Message output = null;

    final Span span = tracing.prepareExecutionSpan(SemanticConventions.OpenInferenceSpanKind.AGENT, getName(), input);

    // The finally block hands the span back to tracing whether doExecute returns or throws. An
    // exception still reaches the caller after tracing.
    try {
      output = doExecute(input);
    } finally {
      tracing.traceMessageExecution(output, span);
    }

    return output;

  }

  /**
   * The structured path is taken only when a notification-structure skill is defined. The
   * queue-name skill is optional and only changes where the envelope goes. Without the structure
   * skill, the base component's notification runs instead.
   */
  @Override
  public void postExecuteNotification(final Message request, final Message result) {
    final AgentSkill agentSkillNotificationQueueName = this.getPredefinedAgentSkill(AgentSkillPredefined.POST_EXECUTION_NOTIFICATION_QUEUE_NAME);
    final AgentSkill agentSkillNotificationStructure = this.getPredefinedAgentSkill(AgentSkillPredefined.POST_EXECUTION_NOTIFICATION_STRUCTURE);

    if (agentSkillNotificationStructure != null) {
      notifyStructure(request, result, agentSkillNotificationStructure, agentSkillNotificationQueueName);
    } else {
      super.postExecuteNotification(request, result);
    }

  }

  /**
   * Asks the model to turn the result content into JSON for the Avro schema held in the structure
   * skill's description, and validates each reply. For example, if the first two replies fail and
   * the third passes, the loop stops after three calls with completed true. If all five replies
   * fail, an envelope with a fixed error JSON and FAILED status is sent instead, so a notification
   * goes out either way.
   */
  private void notifyStructure(final Message request, final Message result, final AgentSkill agentSkillNotificationStructure, final AgentSkill agentSkillNotificationQueueName) {
    final String composedInput = """
         Given input: %s

         Your mandate: Use the given input content to create a JSON for this given by this Apache Avro schema: %s

         Guardrails:
          - Respond with EXACTLY and ONLY the JSON content sticked to Apache Avro schema definition.
          - Never enrich the ouput with any additional information (e.g., markdown, HTML, etc.). Do JSON only.

        """.formatted(result.getContentAsString(), agentSkillNotificationStructure.getDescription());

    boolean completed = false;
    int retries = 0;
    String jsonResult = null;

    // Stops on the first valid reply or after MAX_STRUCTURED_RETRIES calls; jsonResult keeps the
    // last reply in both cases.
    while ((!completed) && (retries < MAX_STRUCTURED_RETRIES)) {
      jsonResult = chat.promptCallContent(composedInput, getProvider());
      completed = this.validContentForSchema(agentSkillNotificationStructure.getDescription(), jsonResult);
      retries++;
    }

    final NotificationEnvelope envelope;

    if (completed) {
      // The conversation id is taken from the request, not from the result.
      envelope = createEnvelope(MessageUtil.conversationId(request), jsonResult, NotificationStatus.OK);
    } else {
      jsonResult = """
          {
          "errorMessage": "Invalid JSON"
          }

          """;
      envelope = createEnvelope(MessageUtil.conversationId(request), jsonResult, NotificationStatus.FAILED);
    }

    Preconditions.checkNotNull(envelope);

    // A queue-name skill routes the envelope to the queue named in its description. Otherwise the
    // notifier's own default is used.
    if (agentSkillNotificationQueueName != null) {
      structuredPostExecutionNotifier.notify(agentSkillNotificationQueueName.getDescription(), envelope);
    } else {
      structuredPostExecutionNotifier.notify(envelope);
    }

  }

  /**
   * Calls a prompt call and checks the result.
   *
   * @param conversationId the conversation id
   * @param composedInput the composed input
   * @return the result
   */
  protected String promptText(final String conversationId, final String composedInput) {

    final String content;

    // Tools are offered only when MCP reports some for this agent's name and skills. Both branches
    // pass the conversation id and differ only in the tool list.
    if (mcp.hasTools(getName(), getSkills())) {
      final List<ToolCallback> tools = mcp.getTools(getName(), getSkills());
      content = chat.promptCallContent(conversationId, composedInput, getProvider(), tools);
    } else {
      content = chat.promptCallContent(conversationId, composedInput, getProvider());
    }
    // A null model reply fails here rather than becoming a message without content.
    Preconditions.checkNotNull(content);

    return content;
  }

  /**
   * Processes the text assistant.
   *
   * @param input the input
   * @return the message
   * @throws NullPointerException if {@code input} is null
   */
  protected Message processTextOutput(final Message input) {
    // Fills a fixed template with the input content and systemPrompt(), telling the model it is
    // answering a human in that person's own language.
    final String composedInput = """
         Given input: %s

         Your mandate: %s.

         Guardrail:
         - You are interacting with a real human.
         - Respond in human-friendly syntax and with the same human language of the requestor.

        """.formatted(input.getContentAsString(), systemPrompt());
    // RAG context, when enabled, is appended after the template. The combined text then goes
    // through promptText, and the reply is wrapped for the sender.
    final String resultingInput = augmentInputContextIfEnabled(MessageUtil.conversationId(input), composedInput);
    final String content = this.promptText(MessageUtil.conversationId(input), resultingInput);
    return this.composeOutputMessage(input, content);
  }

  /**
   * Returns the prompt unchanged when RAG is off. Otherwise it appends the retrieved context after
   * a line break, so prompt P and context C give P, a newline, then C.
   */
  protected String augmentInputContextIfEnabled(final String conversationId, final String composedInput) {
    final String resultingInput;
    if (isRagEnabled()) {
      LOGGER.debug("[{}] Augmenting input context for agent: {}", conversationId, getName());
      final String augmentContext = rag.augmentContext(conversationId, composedInput);
      resultingInput = composedInput + "\n" + augmentContext;
    } else {
      resultingInput = composedInput;
    }
    return resultingInput;
  }

  /**
   * Processes the assistant {@code output}.
   *
   * @param input the input
   * @param content    the output
   * @return the new message
   */
  protected Message composeOutputMessage(final Message input, final String content) {
    // Addresses the reply to the input's reply-to target when one is set; otherwise the factory is
    // called without a recipient. The conversation id is carried over from the input in both
    // cases.
    final String replyTo = MessageUtil.replyTo(input);
    final Message output;

    if (replyTo != null) {
      output = MessageFactory.createAssistant(MessageUtil.conversationId(input),
          getName(), content, replyTo);
    } else {
      output = MessageFactory.createAssistant(MessageUtil.conversationId(input),
          getName(), content);
    }
    Preconditions.checkNotNull(output);

    return output;
  }

  /**
   * Checks if the content is valid for the given Avro schema.
   *
   * @param schemaJson the schemaJson
   * @param content       the content
   * @return the boolean
   */
  protected boolean validContentForSchema(final String schemaJson, final String content) {
    // Content counts as valid when the Avro validator yields at least one normalized record. An
    // empty list logs a warning and returns false, which keeps the retry loops going.
    boolean valid = false;
    final List<ObjectNode> validNormalized = JsonValidator.validateWithAvro(schemaJson, content);
    if (validNormalized.isEmpty()) {
      LOGGER.warn("[{}] No validated records for content: {}", this.getName(), content);
    } else {
      valid = true;
      LOGGER.trace("[{}] Wrote {} validated record(s)", this.getName(), validNormalized.size());
    }
    return valid;
  }

  /**
   * Builds the notification with two headers, the conversation id and a freshly generated
   * notification id. It adds this agent's name, the parsed JSON content, the status name and the
   * current UTC time in milliseconds. Map.of rejects null values, so a request without a
   * conversation id fails here.
   */
  private NotificationEnvelope createEnvelope(final String conversationId, final String jsonResult, final NotificationStatus status) {
    JsonNode content = JsonValidator.validateJson(jsonResult);
    Map<String, String> headers = Map.of(
        NotificationHeader.CONVERSATION_ID.key(), conversationId,
        NotificationHeader.NOTIFICATION_ID.key(), UUIDGenerator.generate(GeneratorPrefix.NOTIFICATION)
    );
    NotificationEnvelope envelope = new NotificationEnvelope();
    envelope.setHeaders(headers);
    envelope.setAgentNotifier(this.getName());
    envelope.setContent(content);
    envelope.setStatus(status.name());
    envelope.setTimeStamp(DateTime.nowUTCInMillis());
    LOGGER.trace("[{}] Created envelope: {}", this.getName(), envelope);
    return envelope;
  }
}
