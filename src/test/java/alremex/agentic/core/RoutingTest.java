/*
 * Tests forwarding through the NEXT_AGENT_IN_FLOW skill. The agent helper gives each TextAgent a
 * system prompt and, when a next name is passed, a skill naming the agent that receives its
 * result. One test follows a two-agent flow to its end; the other shows a reply-to header
 * overriding the next agent.
 */
package alremex.agentic.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import alremex.agentic.AgenticTestSupport;
import alremex.agentic.agent.TextAgent;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageUtil;

import org.junit.jupiter.api.Test;

class RoutingTest extends AgenticTestSupport {

    private TextAgent agent(String name, String next) {
        TextAgent agent = named(name, new TextAgent(chat, tracing, messaging, mcp, rag, notifier),
                skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "Help"));
        if (next != null) {
            // The next agent's name is the skill's second argument.
            agent.setSkills(List.of(skill(AgentSkillPredefined.NEXT_AGENT_IN_FLOW.id(), next, "next")));
        }
        return agent;
    }

    @Test
    void resultGoesToTheNextAgentInFlowWhenItHasNoDestinationAndEndsAfterTheLast() throws InterruptedException {
        // last is built first so that first can name it.
        TextAgent last = agent("last", null);
        TextAgent first = agent("first", last.getName());
        // Replies are used in call order: "first answer" by first, "last answer" by last.
        model.queue("first answer", "last answer");

        String conversationId = send(request(first.getName(), "Go"));

        Message answer = awaitMessage(conversationId, from(last.getName()));
        assertEquals("last answer", answer.getContentAsString());
        assertTrue(model.prompts().get(1).contains("first answer"), model.prompts().get(1));
        // The request, the first answer and the last answer make three messages; last has no next
        // agent, so nothing more is stored.
        assertEquals(3, chat.conversation(conversationId).getMessages().size());
    }

    @Test
    void explicitDestinationWinsOverTheNextAgentInFlow() throws InterruptedException {
        TextAgent next = agent("next", null);
        TextAgent replyTo = agent("reply-to", null);
        TextAgent first = agent("first", next.getName());
        model.queue("first answer", "reply-to answer");
        Message request = request(first.getName(), "Go");
        MessageUtil.addReplyTo(request, replyTo.getName());

        String conversationId = send(request);

        awaitMessage(conversationId, from(replyTo.getName()));
        // No message from next shows the reply-to destination took the result instead.
        assertTrue(chat.conversation(conversationId).getMessages().stream().noneMatch(from(next.getName())));
    }
}
