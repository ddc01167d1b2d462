/*
 * Checks that a TextAgent with a notification-structure skill publishes a JSON envelope about its
 * run after it answers. The notification helper names the agent with the given skills and sends
 * one request. It then waits on the given topic for a record whose value holds the new
 * conversation id, and checks the envelope's agentNotifier and conversationId header before
 * handing the envelope back. Each test then checks status, content and how many prompts the model
 * saw.
 */
package alremex.agentic.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import alremex.agentic.AgenticTestSupport;
import alremex.agentic.core.AgentSkill;
import alremex.agentic.core.AgentSkillPredefined;

import org.junit.jupiter.api.Test;

class PostExecutionNotificationTest extends AgenticTestSupport {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A record schema with a single string field, summary, that the notification content must fit.
     */
    private static final String SCHEMA = """
            {"type": "record", "name": "Summary", "fields": [{"name": "summary", "type": "string"}]}""";

    private JsonNode notification(String topic, AgentSkill... skills) throws JsonProcessingException {
        TextAgent agent = named("notifying", new TextAgent(chat, tracing, messaging, mcp, rag, notifier), skills);
        String conversationId = send(request(agent.getName(), "Summarise the day"));
        JsonNode envelope = MAPPER.readTree(awaitRecord(topic, r -> r.value().contains(conversationId)).value());
        assertEquals(agent.getName(), envelope.get("agentNotifier").asText());
        assertEquals(conversationId, envelope.get("headers").get("conversationId").asText());
        return envelope;
    }

    @Test
    void publishesTheModelJsonOfTheResult() throws JsonProcessingException {
        // The first reply answers the request and the second is the structured notification, so
        // the model is prompted twice.
        model.queue("A calm day", "{\"summary\": \"calm\"}");

        JsonNode envelope = notification("post-execution-notifier",
                skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "Summarise"),
                skill(AgentSkillPredefined.POST_EXECUTION_NOTIFICATION_STRUCTURE.id(), "structure", SCHEMA));

        assertEquals("OK", envelope.get("status").asText());
        assertEquals(MAPPER.readTree("{\"summary\": \"calm\"}"), envelope.get("content"));
        assertEquals(2, model.prompts().size());
    }

    @Test
    void publishesAFailureOnTheNamedQueueAfterFiveRepliesThatDoNotFit() throws JsonProcessingException {
        // "A calm day" answers the request. The four "calm" replies are not JSON and "{}" lacks
        // summary, so all five tries fail and the model sees 1 + 5 = 6 prompts.
        model.queue("A calm day", "calm", "calm", "calm", "calm", "{}");

        // With a queue-name skill the envelope is awaited on that queue instead of the
        // post-execution-notifier topic used above.
        JsonNode envelope = notification("notices" + suffix,
                skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "Summarise"),
                skill(AgentSkillPredefined.POST_EXECUTION_NOTIFICATION_STRUCTURE.id(), "structure", SCHEMA),
                skill(AgentSkillPredefined.POST_EXECUTION_NOTIFICATION_QUEUE_NAME.id(), "queue", "notices" + suffix));

        assertEquals("FAILED", envelope.get("status").asText());
        assertEquals(MAPPER.readTree("{\"errorMessage\": \"Invalid JSON\"}"), envelope.get("content"));
        assertEquals(6, model.prompts().size());
    }
}
