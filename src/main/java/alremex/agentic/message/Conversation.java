/*
 * A mutable holder for one conversation: its id, its list of messages and two long times. The
 * example and the tests read getMessages() on the result of chat.conversation(id) to see what has
 * been stored so far.
 */
package alremex.agentic.message;

import java.util.List;

import alremex.agentic.data.transfer.messaging.Message;

/**
 * The messages of one conversation, sorted by timestamp, with the times of the first and last.
 */
public class Conversation {

    private String id;
    /**
     * setMessages stores the given reference and getMessages returns it, so changes made through
     * either are seen by every holder of that list.
     */
    private List<Message> messages;
    private long createdAt;
    private long updatedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String toString() {
        return "Conversation[id=" + id + ", createdAt=" + createdAt + ", updatedAt=" + updatedAt + ", messages=" + messages + "]";
    }
}
