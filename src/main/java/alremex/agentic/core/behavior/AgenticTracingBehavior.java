/*
 * Contract for OpenTelemetry tracing of agent work: creating spans, recording message input and
 * output on them, and recording messages sent to or consumed from agent topics. In the
 * implementation, a span from prepareExecutionSpan is completed and ended by
 * traceMessageExecution.
 */
package alremex.agentic.core.behavior;

import com.arize.semconv.trace.SemanticConventions;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;

import alremex.agentic.data.transfer.messaging.Message;

/**
 * Defines tracing-related behaviors for an agent, leveraging OpenTelemetry
 * for observability and debugging.
 */
public interface AgenticTracingBehavior {

    /**
     * The overloads differ in whether a conversation id is recorded on the span and whether the
     * span kind is given.
     */
    Span createSpan(SemanticConventions.OpenInferenceSpanKind openInferenceSpanKind, SpanKind spanKind, String conversationId, String name);

    Span createSpan(SemanticConventions.OpenInferenceSpanKind openInferenceSpanKind, SpanKind spanKind, String name);

    Span createSpan(SemanticConventions.OpenInferenceSpanKind openInferenceSpanKind, String conversationId, String name);

    /**
     * ioKey chooses whether the message is recorded as the span's input or its output.
     */
    void spanAttributes(Span span, String ioKey, Message message);

    Span prepareExecutionSpan(SemanticConventions.OpenInferenceSpanKind openInferenceSpanKind, String spanName, Message message);

    void traceMessageExecution(Message outcome, Span span);

    void traceMessageSending(String targetAgent, String jsonTrace);

    void traceConsumedMessage(String agentName, Message message);
}
