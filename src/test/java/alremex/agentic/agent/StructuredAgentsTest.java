/*
 * Exercises three schema-checking agents against one Forecast schema. StructuredOutputAgent checks
 * the model's reply, StructuredInputAgent checks the incoming request, and StructuredAgent checks
 * both. The skills helper gives each agent a system prompt plus one schema skill per predefined
 * id, and answer sends a request and waits for that agent's reply in the new conversation.
 * Rejections come back as the ERROR prefix followed by the content that failed.
 */
package alremex.agentic.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alremex.agentic.AgenticTestSupport;
import alremex.agentic.core.AgentSkill;
import alremex.agentic.core.AgentSkillPredefined;
import alremex.agentic.data.transfer.messaging.Message;

import org.junit.jupiter.api.Test;

class StructuredAgentsTest extends AgenticTestSupport {

    private static final String SCHEMA = """
            {"type": "record", "name": "Forecast", "fields": [
              {"name": "city", "type": "string"}, {"name": "celsius", "type": "int"}]}""";
    private static final String ERROR = "Sorry. Cannot help. Invalid input data caused an error on content: ";

    private static AgentSkill[] skills(AgentSkillPredefined... schemas) {
        // One slot more than the schema ids, since slot 0 holds the system prompt; two ids give a
        // three-element array.
        AgentSkill[] skills = new AgentSkill[schemas.length + 1];
        skills[0] = skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "Forecast the weather");
        for (int i = 0; i < schemas.length; i++) {
            skills[i + 1] = skill(schemas[i].id(), "schema", SCHEMA);
        }
        return skills;
    }

    private Message answer(String to, String content) throws InterruptedException {
        return awaitMessage(send(request(to, content)), from(to));
    }

    @Test
    void structuredOutputAgentAnswersWithTheReplyThatFitsTheSchema() throws InterruptedException {
        StructuredOutputAgent agent = named("structured-output", new StructuredOutputAgent(chat, tracing, messaging, mcp, rag, notifier),
                skills(AgentSkillPredefined.STRUCTURED_OUTPUT));
        // "Cold in Oslo" is not JSON, so the agent asks again. The second reply fits, which makes
        // two prompts, the first one carrying the schema text.
        model.queue("Cold in Oslo", "{\"city\": \"Oslo\", \"celsius\": 3}");

        assertEquals("{\"city\": \"Oslo\", \"celsius\": 3}", answer(agent.getName(), "Weather in Oslo?").getContentAsString());
        assertEquals(2, model.prompts().size());
        assertTrue(model.prompts().getFirst().contains(SCHEMA), model.prompts().getFirst());
    }

    @Test
    void structuredOutputAgentGivesUpAfterFiveRepliesThatDoNotFit() throws InterruptedException {
        StructuredOutputAgent agent = named("structured-output", new StructuredOutputAgent(chat, tracing, messaging, mcp, rag, notifier),
                skills(AgentSkillPredefined.STRUCTURED_OUTPUT));
        // Each reply misses in a different way: not JSON, an array, city as a number, an extra
        // rain field, and no celsius. After the fifth the agent stops, answering with the last
        // reply and addressing the error to the user proxy.
        model.queue("no json", "[]", "{\"city\": 3, \"celsius\": 3}", "{\"city\": \"Oslo\", \"celsius\": 3, \"rain\": 1}", "{\"city\": \"Oslo\"}");

        Message answer = answer(agent.getName(), "Weather in Oslo?");

        assertEquals(ERROR + "{\"city\": \"Oslo\"}", answer.getContentAsString());
        assertEquals(UserProxyAgent.NAME, answer.getTo());
        assertEquals(5, model.prompts().size());
    }

    @Test
    void structuredInputAgentRejectsInputThatDoesNotFitWithoutCallingTheModel() throws InterruptedException {
        StructuredInputAgent agent = named("structured-input", new StructuredInputAgent(chat, tracing, messaging, mcp, rag, notifier),
                skills(AgentSkillPredefined.STRUCTURED_INPUT));

        // The first input uses town instead of city and the second is not JSON. Both are turned
        // back before any prompt, so the model is never called.
        assertEquals(ERROR + "{\"town\": \"Oslo\"}", answer(agent.getName(), "{\"town\": \"Oslo\"}").getContentAsString());
        assertEquals(ERROR + "Oslo", answer(agent.getName(), "Oslo").getContentAsString());
        assertTrue(model.prompts().isEmpty());
    }

    @Test
    void structuredInputAgentAnswersInputThatFitsWithTheModelText() throws InterruptedException {
        StructuredInputAgent agent = named("structured-input", new StructuredInputAgent(chat, tracing, messaging, mcp, rag, notifier),
                skills(AgentSkillPredefined.STRUCTURED_INPUT));
        // The input fits, and with no output schema the plain-text reply is passed through
        // unchecked.
        model.queue("Take a coat");

        assertEquals("Take a coat", answer(agent.getName(), "{\"city\": \"Oslo\", \"celsius\": 3}").getContentAsString());
    }

    @Test
    void structuredAgentChecksBothInputAndReply() throws InterruptedException {
        StructuredAgent agent = named("structured", new StructuredAgent(chat, tracing, messaging, mcp, rag, notifier),
                skills(AgentSkillPredefined.STRUCTURED_INPUT, AgentSkillPredefined.STRUCTURED_OUTPUT));
        // Both skills carry the same schema, so the reply must be a Forecast too. The input says 3
        // degrees and the answer 5, which shows the answer is the model's reply and not the echoed
        // input.
        model.queue("{\"city\": \"Oslo\", \"celsius\": 5}");

        assertEquals("{\"city\": \"Oslo\", \"celsius\": 5}",
                answer(agent.getName(), "{\"city\": \"Oslo\", \"celsius\": 3}").getContentAsString());
    }
}
