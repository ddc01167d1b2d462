/*
 * Checks one TextAgent round trip. The model's reply to a request comes back as an assistant
 * message addressed to the request's reply-to, and the conversation keeps both messages. The
 * prompt must hold the system prompt and the user's question together.
 */
package alremex.agentic.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import alremex.agentic.AgenticTestSupport;
import alremex.agentic.core.AgentSkillPredefined;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageRole;
import alremex.agentic.data.transfer.messaging.MessageUtil;

import org.junit.jupiter.api.Test;

class TextAgentTest extends AgenticTestSupport {

    @Test
    void answersTheRequestWithTheModelReplyToItsReplyToAndStoresBoth() throws InterruptedException {
        TextAgent agent = named("text", new TextAgent(chat, tracing, messaging, mcp, rag, notifier),
                skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "system", "Answer as a weather forecaster"));
        model.queue("Sunny with a light breeze");

        Message request = request(agent.getName(), "What is the weather tomorrow?");
        // The reply-to gives the answer a known destination to check against.
        MessageUtil.addReplyTo(request, "planner" + suffix);
        String conversationId = send(request);

        Message answer = awaitMessage(conversationId, from(agent.getName()));
        assertEquals("Sunny with a light breeze", answer.getContentAsString());
        assertEquals(MessageRole.ASSISTANT, answer.getRole());
        assertEquals("planner" + suffix, answer.getTo());
        // Stored order puts the request first, and exactly two messages means nothing else was
        // written.
        List<Message> messages = chat.conversation(conversationId).getMessages();
        assertEquals("What is the weather tomorrow?", messages.getFirst().getContentAsString());
        assertEquals(2, messages.size());
        String prompt = model.prompts().getFirst();
        assertTrue(prompt.contains("What is the weather tomorrow?"), prompt);
        assertTrue(prompt.contains("Answer as a weather forecaster"), prompt);
    }
}
