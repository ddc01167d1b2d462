/*
 * Covers the user proxy's send. A message with no destination fails before anything is stored. A
 * message with a destination gets a conversation id and a current timestamp, is stored, and is
 * published as a record on the destination's topic.
 */
package alremex.agentic.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alremex.agentic.AgenticTestSupport;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageHeader;
import alremex.agentic.data.transfer.messaging.MessageUtil;
import alremex.util.date.DateTime;

import org.junit.jupiter.api.Test;

class UserProxyAgentTest extends AgenticTestSupport {

    @Test
    void rejectsAMessageWithoutDestinationAndNeitherStoresNorSendsIt() {
        Message message = request(null, "Hello");
        // The conversation id is set by hand so the empty-store check has a conversation to look
        // at.
        message.addHeader(MessageHeader.CONVERSATION_ID, "conv" + suffix);

        assertThrows(NullPointerException.class, () -> userProxy.send(message));
        assertTrue(chat.conversation("conv" + suffix).getMessages().isEmpty());
    }

    @Test
    void startsAConversationStoresTheMessageAndPublishesItOnTheDestinationTopic() {
        Message message = request("reader" + suffix, "Hello");
        // Long.MAX_VALUE lies in the future, so the later check shows send replaced the timestamp
        // with the current time.
        message.setTimeStamp(Long.MAX_VALUE);

        String conversationId = send(message);

        assertNotNull(conversationId);
        assertTrue(message.getTimeStamp() <= DateTime.nowUTCInMillis());
        assertEquals("Hello", chat.conversation(conversationId).getMessages().getFirst().getContentAsString());
        // The record is found by its value holding the conversation id; its key is "TEXT".
        assertEquals("TEXT", awaitRecord("reader" + suffix, r -> r.value().contains(conversationId)).key());
        // send writes the new id into the message's own header.
        assertEquals(conversationId, MessageUtil.conversationId(message));
    }
}
