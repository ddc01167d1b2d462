/*
 * The base class for agent integration tests. A static block starts one embedded broker, points
 * the Kafka property at it and builds the example's AgenticConfiguration context once per JVM.
 * Each test instance takes the shared beans and a random name suffix, and before each test it gets
 * a new user proxy. Helpers build uniquely named components and requests, send them through the
 * proxy, and then poll either the stored conversation or a raw Kafka topic with a 60-second
 * deadline.
 */
package alremex.agentic;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import alremex.agentic.agent.UserProxyAgent;
import alremex.agentic.core.AgentSkill;
import alremex.agentic.core.AgenticFlowComponent;
import alremex.agentic.core.AgenticFlowComponentSkill;
import alremex.agentic.core.async.AsyncExecuteAndForget;
import alremex.agentic.core.behavior.AgenticChatBehavior;
import alremex.agentic.core.behavior.AgenticMcpBehavior;
import alremex.agentic.core.behavior.AgenticMessagingBehavior;
import alremex.agentic.core.behavior.AgenticRagBehavior;
import alremex.agentic.core.behavior.AgenticStructuredPostExecutionNotifierBehavior;
import alremex.agentic.core.behavior.AgenticTracingBehavior;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageRole;
import alremex.agentic.data.transfer.messaging.MessageUtil;
import alremex.agentic.example.ChainExample;
import alremex.agentic.message.ConversationService;
import alremex.chat.llm.Provider;
import alremex.chat.llm.QueuedChatModel;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * One embedded broker and one Spring context, wired as the example wires them, for the whole test
 * run. Each test names its components uniquely, so their topics and conversations never meet.
 */
public abstract class AgenticTestSupport {

    /**
     * Static, so every test class extending this one shares the same broker and context.
     */
    protected static final EmbeddedKafkaKraftBroker BROKER;
    protected static final AnnotationConfigApplicationContext CONTEXT;

    static {
        // The broker is started before its address is read.
        BROKER = new EmbeddedKafkaKraftBroker(1, 1);
        BROKER.afterPropertiesSet();
        System.setProperty("alremex.kafka.bootstrap-servers", BROKER.getBrokersAsString());
        CONTEXT = new AnnotationConfigApplicationContext(ChainExample.AgenticConfiguration.class);
    }

    /**
     * Instance fields are filled when each test instance is created. The bean lookups return the
     * shared singletons, while provider and suffix are new for each instance.
     */
    protected final QueuedChatModel model = CONTEXT.getBean(QueuedChatModel.class);
    protected final AgenticChatBehavior chat = CONTEXT.getBean(AgenticChatBehavior.class);
    protected final AgenticTracingBehavior tracing = CONTEXT.getBean(AgenticTracingBehavior.class);
    protected final AgenticMessagingBehavior messaging = CONTEXT.getBean(AgenticMessagingBehavior.class);
    protected final AgenticMcpBehavior mcp = CONTEXT.getBean(AgenticMcpBehavior.class);
    protected final AgenticRagBehavior rag = CONTEXT.getBean(AgenticRagBehavior.class);
    protected final AgenticStructuredPostExecutionNotifierBehavior notifier = CONTEXT.getBean(AgenticStructuredPostExecutionNotifierBehavior.class);
    protected final ConversationService conversations = CONTEXT.getBean(ConversationService.class);
    protected final AsyncExecuteAndForget async = CONTEXT.getBean(AsyncExecuteAndForget.class);
    protected final Provider provider = new Provider("stand-in");
    /**
     * A hyphen plus the first 8 characters of a random UUID, for example "-3f2a9c1e". JUnit's
     * default lifecycle creates one instance per test method, so each test gets its own suffix.
     */
    protected final String suffix = "-" + UUID.randomUUID().toString().substring(0, 8);
    protected UserProxyAgent userProxy;

    @BeforeEach
    void setUpUserProxy() {
        // The model bean is shared across all tests, so its prompts and tool-name collections are
        // emptied here; otherwise a test would see entries left by earlier tests.
        model.prompts().clear();
        model.toolNames().clear();
        // Each test gets a new proxy instance under the same fixed name.
        userProxy = new UserProxyAgent(chat, tracing, messaging, mcp, rag, notifier);
        userProxy.setName(UserProxyAgent.NAME);
    }

    /**
     * Names the component uniquely for this test (which starts its listener), gives it the skills
     * and the provider, and returns it.
     */
    protected <C extends AgenticFlowComponent> C named(String name, C component, AgentSkill... skills) {
        // The suffix keeps names, and so topics, apart between tests, for example
        // "evaluator-3f2a9c1e".
        component.setName(name + suffix);
        // With no skills passed, the component's skills are left untouched rather than set to an
        // empty list.
        if (skills.length > 0) {
            component.setSkills(List.of(skills));
        }
        component.setProvider(provider);
        return component;
    }

    /**
     * Unlike the example's helper, the skill's name is given separately from its id.
     */
    protected static AgentSkill skill(String id, String name, String description) {
        AgenticFlowComponentSkill skill = new AgenticFlowComponentSkill();
        skill.setId(id);
        skill.setName(name);
        skill.setDescription(description);
        return skill;
    }

    /**
     * The request carries no headers; the conversation id is added when it is sent.
     */
    protected static Message request(String to, String content) {
        Message message = new Message();
        message.setFrom(UserProxyAgent.NAME);
        message.setTo(to);
        message.setRole(MessageRole.USER);
        message.setContentAsString(content);
        return message;
    }

    /**
     * Sends the request with the user proxy and returns its conversation id.
     */
    protected String send(Message request) {
        userProxy.send(request);
        // Read after the send, because the proxy sets the conversation header on this same object.
        return MessageUtil.conversationId(request);
    }

    /**
     * Waits, at most 60 seconds, for a stored message of the conversation that matches, and
     * returns it.
     */
    protected Message awaitMessage(String conversationId, Predicate<Message> match) throws InterruptedException {
        // The deadline uses System.nanoTime, so wall-clock changes do not shorten or lengthen the
        // wait.
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (System.nanoTime() < end) {
            // Each pass reloads the whole conversation and returns the first match in list order.
            for (Message message : chat.conversation(conversationId).getMessages()) {
                if (match.test(message)) {
                    return message;
                }
            }
            // Waits 50 ms between passes.
            Thread.sleep(50);
        }
        // The failure message includes the conversation's toString, with every message stored so
        // far.
        throw new AssertionError("No matching message in " + chat.conversation(conversationId));
    }

    /**
     * Reads the topic from its start, at most 60 seconds, until a record matches, and returns it.
     */
    protected static ConsumerRecord<String, String> awaitRecord(String topic, Predicate<ConsumerRecord<String, String>> match) {
        // A random group id means no committed offsets exist, so each call reads the topic
        // independently and from its start; "false" turns off auto-commit.
        try (Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<>(
                KafkaTestUtils.consumerProps(UUID.randomUUID().toString(), "false", BROKER),
                new StringDeserializer(), new StringDeserializer()).createConsumer()) {
            consumer.subscribe(List.of(topic));
            long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
            while (System.nanoTime() < end) {
                // Each poll waits up to 500 ms, and the loop goes on until a record matches or the
                // deadline passes.
                for (ConsumerRecord<String, String> rec : KafkaTestUtils.getRecords(consumer, Duration.ofMillis(500))) {
                    if (match.test(rec)) {
                        return rec;
                    }
                }
            }
        }
        // Reached only after the deadline, once the consumer has been closed.
        throw new AssertionError("No matching record on " + topic);
    }

    protected static Predicate<Message> from(String name) {
        // Calling equals on the given name means a message with a null sender simply does not
        // match.
        return message -> name.equals(message.getFrom());
    }
}
