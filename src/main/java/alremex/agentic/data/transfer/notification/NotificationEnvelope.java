/*
 * A mutable bean for one post-execution notification, written to JSON by
 * NotificationEnvelopeConverter. It holds a string header map, the name of the notifying agent,
 * the content as a JSON tree, a status string and a long timestamp. No field has a default, so
 * each stays null or zero until its setter is called.
 */
package alremex.agentic.data.transfer.notification;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * A post-execution notification: the JSON an agent made of its result, who made it, its status,
 * headers and time.
 */
public class NotificationEnvelope {

    /**
     * Not initialised here; it stays null until setHeaders is called, and the setter stores the
     * given map reference.
     */
    private Map<String, String> headers;
    private String agentNotifier;
    /**
     * Held as a JsonNode, so Jackson writes it as nested JSON rather than as an escaped string.
     */
    private JsonNode content;
    /**
     * A free-form string; nothing here limits it to particular values.
     */
    private String status;
    private long timeStamp;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getAgentNotifier() {
        return agentNotifier;
    }

    public void setAgentNotifier(String agentNotifier) {
        this.agentNotifier = agentNotifier;
    }

    public JsonNode getContent() {
        return content;
    }

    public void setContent(JsonNode content) {
        this.content = content;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public String toString() {
        return "NotificationEnvelope[agentNotifier=" + agentNotifier + ", status=" + status + ", headers=" + headers
                + ", timeStamp=" + timeStamp + ", content=" + content + "]";
    }
}
