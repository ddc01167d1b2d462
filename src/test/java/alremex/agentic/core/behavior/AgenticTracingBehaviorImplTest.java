/*
 * Checks what AgenticTracingBehaviorImpl records, through an OpenTelemetry SDK whose span
 * processor hands every ended span to an in-memory exporter. Components built with this traced
 * behavior write their spans there. spans selects them by the openinference.span.kind attribute,
 * and attribute reads one string attribute. The tests cover a topic's send and consume spans with
 * an agent run, a chain pattern run, and a component whose run returns null.
 */
package alremex.agentic.core.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.arize.semconv.trace.SemanticConventions.OpenInferenceSpanKind;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.util.List;

import alremex.agentic.AgenticTestSupport;
import alremex.agentic.agent.TextAgent;
import alremex.agentic.agent.UserProxyAgent;
import alremex.agentic.core.AgentSkillPredefined;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageHeader;
import alremex.agentic.pattern.chain.ChainWorkflowPattern;
import alremex.tracing.OpenTelemetryService;

import org.junit.jupiter.api.Test;

class AgenticTracingBehaviorImplTest extends AgenticTestSupport {

    private final InMemorySpanExporter exporter = InMemorySpanExporter.create();
    /**
     * SimpleSpanProcessor exports each span as it ends, so finished spans can be read without a
     * flush.
     */
    private final AgenticTracingBehavior traced = new AgenticTracingBehaviorImpl(new OpenTelemetryService(OpenTelemetrySdk.builder()
            .setTracerProvider(SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(exporter)).build()).build()));

    @Test
    void tracesTheSendTheConsumeAndTheAgentRun() throws InterruptedException {
        TextAgent agent = named("traced", new TextAgent(chat, traced, messaging, mcp, rag, notifier),
                skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "Answer briefly"));
        model.queue("Blue");

        Message request = request(agent.getName(), "Which colour is the sky?");
        // A user proxy built with the traced behavior, so the send itself is recorded in this
        // exporter.
        new UserProxyAgent(chat, traced, messaging, mcp, rag, notifier).send(request);
        String conversationId = request.retrieveHeader(MessageHeader.CONVERSATION_ID);
        awaitMessage(conversationId, from(agent.getName()));

        // Topic names are this prefix plus the agent's name.
        String topic = "alremex-topic-" + agent.getName();
        // Only spans named after this topic are kept, and they must be producer first, then
        // consumer.
        assertEquals(List.of(SpanKind.PRODUCER, SpanKind.CONSUMER), spans(OpenInferenceSpanKind.TOOL).stream()
                .filter(span -> span.getName().equals(topic)).map(SpanData::getKind).toList());
        SpanData run = spans(OpenInferenceSpanKind.AGENT).getFirst();
        assertEquals(agent.getName(), run.getName());
        assertEquals(agent.getName(), attribute(run, "agent.name"));
        assertEquals(conversationId, attribute(run, "session.id"));
        assertEquals("Which colour is the sky?", attribute(run, "input.value"));
        assertEquals("Blue", attribute(run, "output.value"));
        assertEquals(StatusCode.OK, run.getStatus().getStatusCode());
    }

    @Test
    void tracesAPatternRunAsAChain() throws InterruptedException {
        ChainWorkflowPattern chain = named("traced-chain", new ChainWorkflowPattern(chat, traced, messaging),
                skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "Pass it on"));
        // The link uses the shared tracing behavior, so its own spans stay out of this exporter.
        chain.add(named("link", new TextAgent(chat, tracing, messaging, mcp, rag, notifier),
                skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "Answer briefly")));
        model.queue("Done");

        String conversationId = send(request(chain.getName(), "Go"));
        awaitMessage(conversationId, message -> chain.getName().equals(message.getFrom()) && "Done".equals(message.getContentAsString()));

        List<SpanData> runs = spans(OpenInferenceSpanKind.CHAIN);
        // Two chain spans are expected. The first carries the conversation id and the request, and
        // the last carries the link's result "Done".
        assertEquals(2, runs.size());
        assertEquals(conversationId, attribute(runs.getFirst(), "session.id"));
        assertEquals("Go", attribute(runs.getFirst(), "input.value"));
        assertEquals("Done", attribute(runs.getLast(), "output.value"));
    }

    @Test
    void marksTheSpanOfAComponentThatReturnsNothingAsError() {
        // doExecute returns null, so execute has no output to record.
        TextAgent silent = new TextAgent(chat, traced, messaging, mcp, rag, notifier) {
            @Override
            public Message doExecute(Message input) {
                return null;
            }
        };
        Message request = request("silent", "Anyone?");
        // execute is called directly, with no send to assign a conversation id, so one is set by
        // hand.
        request.addHeader(MessageHeader.CONVERSATION_ID, "silent" + suffix);

        assertNull(silent.execute(request));

        SpanData run = spans(OpenInferenceSpanKind.AGENT).getFirst();
        assertEquals(StatusCode.ERROR, run.getStatus().getStatusCode());
        assertNull(attribute(run, "output.value"));
    }

    private List<SpanData> spans(OpenInferenceSpanKind kind) {
        return exporter.getFinishedSpanItems().stream()
                .filter(span -> kind.getValue().equals(attribute(span, "openinference.span.kind"))).toList();
    }

    /**
     * Attributes.get returns null for an absent key, which the null output check relies on.
     */
    private static String attribute(SpanData span, String key) {
        return span.getAttributes().get(AttributeKey.stringKey(key));
    }
}
