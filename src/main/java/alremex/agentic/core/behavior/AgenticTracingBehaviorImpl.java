/*
 * Builds OpenTelemetry spans for agent activity, tagged with OpenInference attributes. Each span
 * gets its tracer from the conversation id or, without one, from the span name, and starts at the
 * current UTC time in milliseconds. An execution is traced in two calls: prepareExecutionSpan
 * starts a span and records the input message, then traceMessageExecution records the outcome,
 * sets the final status and ends the span, so each prepared span needs one matching
 * traceMessageExecution. Sending to and consuming from agent topics are recorded as spans that are
 * started and ended at once.
 */
package alremex.agentic.core.behavior;

import com.arize.semconv.trace.SemanticConventions;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.semconv.TelemetryAttributes;

import java.util.concurrent.TimeUnit;

import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageUtil;
import alremex.tracing.OpenTelemetryService;
import alremex.util.common.base.Preconditions;
import alremex.util.date.DateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link AgenticTracingBehavior}, which uses
 * {@link OpenTelemetryService} to create and manage tracing spans.
 */
public class AgenticTracingBehaviorImpl implements AgenticTracingBehavior {

    private static final Logger LOGGER = LoggerFactory.getLogger(AgenticTracingBehaviorImpl.class);

    private final OpenTelemetryService openTelemetryService;

    public AgenticTracingBehaviorImpl(OpenTelemetryService openTelemetryService) {
        this.openTelemetryService = openTelemetryService;
    }

    @Override
    public Span createSpan(
            SemanticConventions.OpenInferenceSpanKind openInferenceSpanKind, SpanKind spanKind, String conversationId, String name) {

        // The tracer is requested by conversation id, and the same id is stored as session.id on
        // the span.
        Tracer tracer = openTelemetryService.getTracer(conversationId);

        return tracer.spanBuilder(name)
                .setStartTimestamp(DateTime.nowUTCInMillis(), TimeUnit.MILLISECONDS)
                .setAttribute("openinference.span.kind", openInferenceSpanKind.getValue())
                .setSpanKind(spanKind)
                .setAttribute("session.id", conversationId)
                .setAttribute(TelemetryAttributes.TELEMETRY_SDK_LANGUAGE.getKey(), "java")
                .startSpan();
    }

    @Override
    public Span createSpan(SemanticConventions.OpenInferenceSpanKind openInferenceSpanKind, SpanKind spanKind, String name) {

        // With no conversation id, the span name is used to request the tracer and no session.id
        // is set.
        Tracer tracer = openTelemetryService.getTracer(name);

        return tracer.spanBuilder(name)
                .setStartTimestamp(DateTime.nowUTCInMillis(), TimeUnit.MILLISECONDS)
                .setAttribute("openinference.span.kind", openInferenceSpanKind.getValue())
                .setSpanKind(spanKind)
                .setAttribute(TelemetryAttributes.TELEMETRY_SDK_LANGUAGE.getKey(), "java")
                .startSpan();
    }

    @Override
    public Span createSpan(
            SemanticConventions.OpenInferenceSpanKind openInferenceSpanKind, String conversationId, String name) {

        // Defaults the span kind to SERVER.
        return createSpan(openInferenceSpanKind, SpanKind.SERVER, conversationId, name);
    }

    @Override
    public void spanAttributes(Span span, String ioKey, Message message) {

        String ioAttribute = null;
        // Maps the OpenInference value key to its message-list prefix: "input.value" gives
        // "llm.input_messages" and "output.value" gives "llm.output_messages".
        if (ioKey.equals("input.value")) {
            ioAttribute = "llm.input_messages";
        } else if (ioKey.equals("output.value")) {
            ioAttribute = "llm.output_messages";
        } else {
            // An unknown key is only logged, not rejected.
            LOGGER.warn("Invalid openInferenceInputOutput: {}", ioKey);
        }

        span.setAttribute(ioKey, message.getContentAsString());
        // Only one message is recorded, always at index 0 of the list, for example
        // "llm.output_messages.0.message.name".
        span.setAttribute(ioAttribute + ".0.message.name", message.getFrom());
        // The role's enum name is lowercased, so a role named USER is recorded as "user".
        span.setAttribute(ioAttribute + ".0.message.role", message.getRole().name().toLowerCase());
        span.setAttribute(ioAttribute + ".0.message.content", message.getContentAsString());
    }

    @Override
    public Span prepareExecutionSpan(
            SemanticConventions.OpenInferenceSpanKind openInferenceSpanKind, String spanName, Message message) {

        // Only the message is checked; its conversation id, taken through MessageUtil, picks the
        // tracer and session.
        Preconditions.checkNotNull(message);

        Span span = createSpan(openInferenceSpanKind, MessageUtil.conversationId(message), spanName);

        // UNSET leaves the span in progress until traceMessageExecution sets OK or ERROR.
        span.setStatus(StatusCode.UNSET);

        span.setAttribute("agent.name", spanName);

        spanAttributes(span, "input.value", message);

        return span;
    }

    @Override
    public void traceMessageExecution(Message outcome, Span span) {

        // A null outcome marks the span as an error with no output attributes; in both cases the
        // span is ended below, so it must not be reused afterwards.
        if (outcome == null) {
            span.setStatus(StatusCode.ERROR);
        } else {
            spanAttributes(span, "output.value", outcome);
            span.setStatus(StatusCode.OK);
        }

        span.end(DateTime.nowUTCInMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void traceMessageSending(String targetAgent, String jsonTrace) {

        // The span name is derived from the target; for example, target "planner" gives
        // "alremex-topic-planner", which also selects the tracer. The span is started and ended at
        // once, so it marks a moment rather than a duration.
        Span span = createSpan(SemanticConventions.OpenInferenceSpanKind.TOOL, SpanKind.PRODUCER, "alremex-topic-" + targetAgent);

        span.setAttribute("output.value", jsonTrace);
        span.setAttribute("output.mime_type", SemanticConventions.MimeType.JSON.getValue());

        span.setStatus(StatusCode.OK);

        span.end(DateTime.nowUTCInMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void traceConsumedMessage(String agentName, Message message) {

        // Traced like a sent message but as a consumer span, under the receiving agent's topic
        // name, with the content recorded as JSON input.
        Span span = createSpan(SemanticConventions.OpenInferenceSpanKind.TOOL, SpanKind.CONSUMER, "alremex-topic-" + agentName);

        span.setAttribute("input.value", message.getContentAsString());
        span.setAttribute("input.mime_type", SemanticConventions.MimeType.JSON.getValue());

        span.setStatus(StatusCode.OK);

        span.end(DateTime.nowUTCInMillis(), TimeUnit.MILLISECONDS);
    }
}
