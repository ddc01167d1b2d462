/*
 * Writes a NotificationEnvelope as JSON through Jackson, rethrowing Jackson's checked error as
 * IllegalArgumentException.
 */
package alremex.agentic.data.transfer.notification;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Turns a notification envelope into the JSON published on the notification topic.
 */
public final class NotificationEnvelopeConverter {

    /**
     * A single mapper is shared by every call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private NotificationEnvelopeConverter() {
    }

    public static String toJson(NotificationEnvelope envelope) {
        try {
            return MAPPER.writeValueAsString(envelope);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write notification envelope as JSON", e);
        }
    }
}
