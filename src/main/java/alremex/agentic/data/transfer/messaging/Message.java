/*
 * The plain data object passed between components: sender, recipient, role, content, a string
 * header map and a millisecond timestamp. Because Jackson is set to see only fields, the
 * getContentAsString/setContentAsString pair adds no JSON property, and the headers map is written
 * as it stands. Headers are read and written through MessageHeader constants.
 */
package alremex.agentic.data.transfer.messaging;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.HashMap;
import java.util.Map;

/**
 * A message exchanged between components. Its fields alone make its JSON form, so it travels
 * through Kafka and Redis unchanged. Messages sort by timestamp.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Message implements Comparable<Message> {

    private String from;
    private String to;
    private MessageRole role;
    private String content;
    /**
     * Starts as an empty map, so addHeader and retrieveHeader work on a new Message without a null
     * check.
     */
    private Map<String, String> headers = new HashMap<>();
    private long timeStamp;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public MessageRole getRole() {
        return role;
    }

    public void setRole(MessageRole role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    /**
     * Returns the same field as getContent.
     */
    public String getContentAsString() {
        return content;
    }

    public void setContentAsString(String content) {
        this.content = content;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Keys are the enum constant names, so the JSON holds keys such as "CONVERSATION_ID"; an
     * absent header gives null.
     */
    public String retrieveHeader(MessageHeader header) {
        return headers.get(header.name());
    }

    public void addHeader(MessageHeader header, String value) {
        // A second add for the same header replaces the earlier value.
        headers.put(header.name(), value);
    }

    @Override
    public int compareTo(Message other) {
        // Only the timestamp counts, so two different messages created in the same millisecond
        // compare as 0.
        return Long.compare(timeStamp, other.timeStamp);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[from=" + from + ", to=" + to + ", role=" + role
                + ", headers=" + headers + ", timeStamp=" + timeStamp + ", content=" + content + "]";
    }
}
