/*
 * Keeps conversation state in a Redis-backed cache. A conversation's message list is stored under
 * its plain id. Each component's step, reply-to and status are stored under a key joined from the
 * conversation id, the component name and a suffix. The typed per-component getters and setters
 * all go through setValue and getValue, which check arguments, build the key and, on reads,
 * convert numbers and numeric strings to the requested type. addMessage reloads the sorted list
 * through conversation, appends to it and writes the whole list back. Missing state reads as
 * defaults: step 0, status NOT_STARTED and reply-to null.
 */
package alremex.agentic.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageHeader;
import alremex.redis.RedisCacheService;
import alremex.util.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("conversationService")
public class ConversationServiceImpl implements ConversationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConversationServiceImpl.class);

    private final RedisCacheService redisCacheService;

    /**
     * These suffixes end the per-component keys built by composeKey, for example
     * "c1-router-status".
     */
    private static final String STATUS_SUFFIX = "status";
    private static final String STEP_SUFFIX = "step";
    private static final String REPLY_TO_SUFFIX = "reply-to";

    public ConversationServiceImpl(RedisCacheService redisCacheService) {
        this.redisCacheService = redisCacheService;
    }

    @Override
    public void updateComponentConversationStep(String conversationId, String name, Long step) {
        LOGGER.debug("Updating to step {} for component '{}' in conversation '{}'", step, name, conversationId);
        // A null step is not stored, so the previously stored step stays in place.
        setValue(conversationId, name, STEP_SUFFIX, step);
    }

    @Override
    public Long getComponentConversationStep(String conversationId, String name) {
        Long step = getValue(conversationId, name, STEP_SUFFIX, Long.class);
        // A missing or unparsable step reads as 0 but is not written back, so a new component
        // starts from step 0 until a step is first updated.
        if (step == null) {
            LOGGER.debug("No step found for component '{}' in conversation '{}'. Setting value 0", name, conversationId);
            step = 0L;
        }
        LOGGER.debug("Retrieved step '{}' for component '{}' in conversation '{}'", step, name, conversationId);
        return step;
    }

    @Override
    public void updateComponentConversationReplyTo(String conversationId, String name, String replyTo) {
        setValue(conversationId, name, REPLY_TO_SUFFIX, replyTo);
    }

    @Override
    public String getComponentConversationReplyTo(String conversationId, String name) {
        return getValue(conversationId, name, REPLY_TO_SUFFIX, String.class);
    }

    @Override
    public void updateComponentConversationStatus(String conversationId, String name, ConversationStatus status) {
        LOGGER.debug("Setting status '{}' for component '{}' in conversation '{}'", status, name, conversationId);
        // The status is stored by its enum name so getComponentConversationStatus can rebuild it
        // with valueOf; a null status throws here before anything is written.
        setValue(conversationId, name, STATUS_SUFFIX, status.name());
    }

    @Override
    public ConversationStatus getComponentConversationStatus(String conversationId, String name) {
        // The result is NOT_STARTED both when nothing is stored and when the stored text is not an
        // exact constant name, for example "running" in lower case.
        ConversationStatus status = ConversationStatus.NOT_STARTED;
        String statusRaw = getValue(conversationId, name, STATUS_SUFFIX, String.class);
        if (statusRaw != null) {
            try {
                status = ConversationStatus.valueOf(statusRaw);
            } catch (IllegalArgumentException ex) {
                LOGGER.warn("Invalid status '{}' for conversation '{}'; defaulting to '{}'",
                        statusRaw, conversationId, ConversationStatus.NOT_STARTED.name());
            }
        }
        LOGGER.debug("Retrieved status '{}' for component '{}' in conversation '{}'", status, name, conversationId);
        return status;
    }

    /**
     * Synchronized, so that messages added at the same time are all kept: the list is read, appended
     * to and written back as a whole.
     */
    @Override
    public synchronized void addMessage(Message message) {
        Preconditions.checkNotNull(message);
        Preconditions.checkNotNull(message.retrieveHeader(MessageHeader.CONVERSATION_ID));

        // conversation returns a sorted copy, so the new message is appended after the ordered
        // history, and the whole list, not just the new item, replaces the cached value under the
        // bare conversation id.
        Conversation conversation = conversation(message.retrieveHeader(MessageHeader.CONVERSATION_ID));
        List<Message> messages = conversation.getMessages();

        LOGGER.trace("Adding message from '{}' to the messages", message.getFrom());

        messages.add(message);
        redisCacheService.setValue(message.retrieveHeader(MessageHeader.CONVERSATION_ID), messages);

        LOGGER.trace("Updated messages '{}' with {} message(s)", message.retrieveHeader(MessageHeader.CONVERSATION_ID), messages.size());
    }

    @Override
    public Conversation conversation(String conversationId) {
        // The message list lives under the bare conversation id, unlike per-component values,
        // whose keys come from composeKey.
        Preconditions.checkNotEmpty(conversationId, "conversationId");
        Conversation conversation = emptyConversation(conversationId);

        Object raw = redisCacheService.getValue(conversationId);
        if (raw == null) {
            LOGGER.debug("No messages for id '{}'; returning empty list", conversationId);
            return conversation;
        }

        // Any value that is not a list fails loudly instead of being read as an empty
        // conversation.
        if (!(raw instanceof List<?> list)) {
            LOGGER.error("Conversation '{}' had unexpected type: {}", conversationId, raw.getClass());
            throw new UnsupportedOperationException("Conversation " + conversationId + " had unexpected type object :" + raw.getClass());
        }

        // Elements are cast to Message without a check; copying into a new ArrayList lets the sort
        // run without reordering the list object handed back by the cache.
        List<Message> messages = new ArrayList<>((List<Message>) list);

        // An empty list returns early because getFirst and getLast would throw on it, so createdAt
        // and updatedAt stay unset.
        if (messages.isEmpty()){
            LOGGER.debug("Empty conversation '{}'", conversationId);
            return conversation;
        }

        // Sorting by Message's natural order lets the first and last elements supply createdAt and
        // updatedAt below.
        Collections.sort(messages);

        LOGGER.trace("Loaded messages '{}' with {} message(s)", conversationId, messages.size());

        conversation.setMessages(messages);
        conversation.setCreatedAt(messages.getFirst().getTimeStamp());
        conversation.setUpdatedAt(messages.getLast().getTimeStamp());

        return conversation;
    }

    @Override
    public void setValue(String conversationId, String name, String key, Object value) {
        Preconditions.checkNotEmpty(conversationId);
        Preconditions.checkNotEmpty(name);
        Preconditions.checkNotEmpty(key);

        // A null value skips the write, so anything stored earlier under that key remains.
        if (value == null) {
            LOGGER.debug("[{}] Value is null for '{}'. Nothing to store as part of the conversation", name, key);
        } else {
            String fullKey = composeKey(conversationId, name, key);
            redisCacheService.setValue(fullKey, value);
        }
    }

    @Override
    public <T> T getValue(String conversationId, String name, String key, Class<T> clazz) {
        Preconditions.checkNotEmpty(conversationId);
        Preconditions.checkNotEmpty(name);
        Preconditions.checkNotEmpty(key);


        String fullKey = composeKey(conversationId, name, key);
        Object raw = redisCacheService.getValue(fullKey);
        if (raw == null) return null;

        // Conversion tries an exact type match first, then Number conversion, then parsing a
        // String; for example, a stored Integer 3 read as Long gives 3L, and "42" read as Integer
        // gives 42.
        if (clazz.isInstance(raw)) {
            return clazz.cast(raw);
        }

        if (raw instanceof Number n) {
            if (clazz == Long.class) return clazz.cast(n.longValue());
            if (clazz == Integer.class) return clazz.cast(n.intValue());
            if (clazz == Double.class) return clazz.cast(n.doubleValue());
            if (clazz == Float.class) return clazz.cast(n.floatValue());
        }

        // Handle values stored as strings
        if (raw instanceof String s) {
            // Text such as "abc" requested as Long throws NumberFormatException; the exception is
            // swallowed, so the call falls through to the warning and returns null.
            try {
                if (clazz == Long.class) return clazz.cast(Long.valueOf(s));
                if (clazz == Integer.class) return clazz.cast(Integer.valueOf(s));
                if (clazz == Double.class) return clazz.cast(Double.valueOf(s));
                if (clazz == Float.class) return clazz.cast(Float.valueOf(s));
                if (clazz == String.class) return clazz.cast(s);
            } catch (NumberFormatException ignored) {}
        }

        // Reached for any pairing no branch handles, for example a stored Long requested as
        // String.
        LOGGER.warn("Type mismatch for key {}: expected {}, got {}", fullKey, clazz.getName(), raw.getClass().getName());
        return null;
    }

    /**
     * Joins the parts with hyphens: ("c1", "router", "step") gives "c1-router-step".
     */
    private static String composeKey(String conversationId, String name, String key) {
        return conversationId + "-" + name + "-" + key;
    }

    /**
     * Starts with a mutable empty list so addMessage can append to it when nothing is cached yet.
     */
    private static Conversation emptyConversation(String conversationId) {
        Conversation conversation = new Conversation();
        conversation.setId(conversationId);
        conversation.setMessages(new ArrayList<>());
        return conversation;
    }
}
