/*
 * Static Jackson wrappers that write a Message as JSON and read JSON back as Message or a subclass
 * such as EvaluationMessage. Jackson's checked errors are rethrown as IllegalArgumentException.
 */
package alremex.agentic.data.transfer.messaging;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Turns messages into the JSON sent on component topics, and back.
 */
public final class MessageConverter {

    /**
     * One mapper is shared by all calls; an ObjectMapper that is not reconfigured can be used from
     * several threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private MessageConverter() {
    }

    public static String toJson(Message message) {
        try {
            return MAPPER.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write message as JSON", e);
        }
    }

    /**
     * clazz picks the type that is built, for example EvaluationMessage.class to get the
     * evaluation field back.
     */
    public static <T extends Message> T toMessage(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot read message from JSON", e);
        }
    }
}
