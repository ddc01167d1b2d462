/*
 * Runs one request through a two-step chain from end to end and prints the stored conversation.
 * main starts an embedded single-node broker and publishes its address as a system property before
 * the Spring context is built, so AgenticConfiguration's Kafka beans connect to it. It then takes
 * the behaviour beans and builds a user proxy, a chain component and two text agents added to the
 * chain. Two replies are queued on the QueuedChatModel, and a user message addressed to the chain
 * is sent through the proxy. The main thread polls the conversation until the chain's message to
 * the proxy appears or about a minute passes; the broker is destroyed in a finally block and the
 * JVM is exited explicitly.
 */
package alremex.agentic.example;

import io.opentelemetry.sdk.OpenTelemetrySdk;

import java.util.List;

import alremex.agentic.agent.TextAgent;
import alremex.agentic.agent.UserProxyAgent;
import alremex.agentic.core.AgentSkill;
import alremex.agentic.core.AgentSkillPredefined;
import alremex.agentic.core.AgenticFlowComponentSkill;
import alremex.agentic.core.async.AsyncExecuteAndForget;
import alremex.agentic.core.behavior.AgenticChatBehavior;
import alremex.agentic.core.behavior.AgenticChatBehaviorImpl;
import alremex.agentic.core.behavior.AgenticMcpBehavior;
import alremex.agentic.core.behavior.AgenticMcpBehaviorImpl;
import alremex.agentic.core.behavior.AgenticMessagingBehavior;
import alremex.agentic.core.behavior.AgenticMessagingBehaviorImpl;
import alremex.agentic.core.behavior.AgenticRagBehavior;
import alremex.agentic.core.behavior.AgenticRagBehaviorImpl;
import alremex.agentic.core.behavior.AgenticStructuredPostExecutionNotifierBehavior;
import alremex.agentic.core.behavior.AgenticStructuredPostExecutionNotifierBehaviorImpl;
import alremex.agentic.core.behavior.AgenticTracingBehavior;
import alremex.agentic.core.behavior.AgenticTracingBehaviorImpl;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageRole;
import alremex.agentic.data.transfer.messaging.MessageUtil;
import alremex.agentic.message.ConversationService;
import alremex.agentic.pattern.chain.ChainWorkflowPattern;
import alremex.agentic.rag.RagService;
import alremex.chat.client.ChatClientService;
import alremex.chat.llm.Provider;
import alremex.chat.llm.QueuedChatModel;
import alremex.kafka.DynamicKafkaListenerFactory;
import alremex.kafka.ProducerService;
import alremex.mcp.registry.DynamicMcpRegistry;
import alremex.rag.retriever.DocumentRetrieverService;
import alremex.rag.retriever.HashingEmbeddingModel;
import alremex.redis.RedisCacheService;
import alremex.tracing.OpenTelemetryService;

import org.springframework.ai.vectorstore.SimpleVectorStore;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * The library's short example: a chain of two text agents, started by a user proxy, over an
 * embedded Kafka broker and this machine's Redis, with the LLM stand-in answering.
 */
public final class ChainExample {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private ChainExample() {
    }

    public static void main(String[] args) throws InterruptedException {
        // One broker; the second argument gives each topic one partition.
        EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1);
        // Starts the broker; getBrokersAsString on the next line only returns a usable address
        // after this call.
        broker.afterPropertiesSet();
        System.setProperty("alremex.kafka.bootstrap-servers", broker.getBrokersAsString());

        // The try-with-resources closes the context, and with it the beans using Kafka, before the
        // finally block destroys the broker.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AgenticConfiguration.class)) {
            // Each behaviour is looked up by its interface, and the same instances are handed to
            // every component built below.
            AgenticChatBehavior chat = context.getBean(AgenticChatBehavior.class);
            AgenticTracingBehavior tracing = context.getBean(AgenticTracingBehavior.class);
            AgenticMessagingBehavior messaging = context.getBean(AgenticMessagingBehavior.class);
            AgenticMcpBehavior mcp = context.getBean(AgenticMcpBehavior.class);
            AgenticRagBehavior rag = context.getBean(AgenticRagBehavior.class);
            AgenticStructuredPostExecutionNotifierBehavior notifier = context.getBean(AgenticStructuredPostExecutionNotifierBehavior.class);
            // One Provider instance is shared by both child agents.
            Provider provider = new Provider("stand-in");

            // The proxy's name, UserProxyAgent.NAME, is also the request's sender, its REPLY_TO
            // header and the recipient the wait loop looks for, so all four must agree.
            UserProxyAgent userProxy = new UserProxyAgent(chat, tracing, messaging, mcp, rag, notifier);
            userProxy.setName(UserProxyAgent.NAME);
            // The chain takes only the chat, tracing and messaging behaviours; its name "chain"
            // must match the request's recipient and the sender checked in the wait loop.
            ChainWorkflowPattern chain = new ChainWorkflowPattern(chat, tracing, messaging);
            chain.setName("chain");
            // The skill's id and name are both the SYSTEM_PROMPT id, and its description carries
            // the instruction text.
            chain.setSkills(List.of(skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), "Write a short poem, then polish it")));
            // Each pair is {name, skill description}; the array order means the writer is added to
            // the chain before the editor.
            for (String[] child : new String[][] {{"writer", "Write a haiku on the request"}, {"editor", "Polish the given haiku"}}) {
                TextAgent agent = new TextAgent(chat, tracing, messaging, mcp, rag, notifier);
                agent.setName(child[0]);
                agent.setSkills(List.of(skill(AgentSkillPredefined.SYSTEM_PROMPT.id(), child[1])));
                agent.setProvider(provider);
                chain.add(agent);
            }

            // Queued before the request is sent, so both replies are in place before any agent
            // calls the model; there is one reply for each of the two children.
            context.getBean(QueuedChatModel.class).queue(
                    "Logs flow like rivers / partitions hold every word / offsets mark the way",
                    "Logs flow like rivers, / partitions keep every word, / offsets light the way.");

            // Built by hand, with no CONVERSATION_ID or MESSAGE_ID header.
            Message request = new Message();
            request.setFrom(UserProxyAgent.NAME);
            request.setTo("chain");
            request.setRole(MessageRole.USER);
            request.setContentAsString("A haiku about Kafka, please");
            // The reply-to header names the proxy; the wait loop below waits for a message from
            // the chain addressed to it.
            MessageUtil.addReplyTo(request, UserProxyAgent.NAME);
            // The conversation id is read from this same request after the call, so send must set
            // the CONVERSATION_ID header on it; before this call the request has none.
            userProxy.send(request);

            String conversationId = MessageUtil.conversationId(request);
            // Starts empty, so the loop condition holds and the first poll always happens.
            List<Message> messages = List.of();
            // At most 600 passes with 100 ms sleeps, about 60 seconds. The loop stops early once a
            // message from "chain" to the proxy is stored; on timeout it falls through and prints
            // whatever has arrived.
            for (int i = 0; i < 600 && messages.stream().noneMatch(m -> UserProxyAgent.NAME.equals(m.getTo()) && "chain".equals(m.getFrom())); i++) {
                Thread.sleep(100);
                messages = chat.conversation(conversationId).getMessages();
            }
            System.out.println("Conversation " + conversationId + ":");
            for (Message message : messages) {
                // Each message fits on one line: the content is stripped and inner newlines become
                // " | ", so "a\nb\n" prints as "a | b".
                System.out.println(message.getFrom() + " -> " + message.getTo() + ": " + message.getContentAsString().strip().replace("\n", " | "));
            }
        } finally {
            // Runs even if the context fails to start, so the embedded broker is always shut down.
            broker.destroy();
        }
        // Ends the JVM even if non-daemon threads started while running are still alive.
        System.exit(0);
    }

    /**
     * Uses the id as both the skill's id and its name.
     */
    private static AgentSkill skill(String id, String description) {
        AgenticFlowComponentSkill skill = new AgenticFlowComponentSkill();
        skill.setId(id);
        skill.setName(id);
        skill.setDescription(description);
        return skill;
    }

    /**
     * Declares the replacements (stubs/) and the behaviours as beans; the library's own services
     * come from scanning {@code alremex.agentic}. Kafka is found through the system property
     * {@code alremex.kafka.bootstrap-servers}, Redis through {@code alremex.redis.host} and
     * {@code alremex.redis.port}; each defaults to this machine.
     */
    @Configuration
    @ComponentScan("alremex.agentic")
    public static class AgenticConfiguration {

        private static String kafka() {
            return System.getProperty("alremex.kafka.bootstrap-servers", "127.0.0.1:9092");
        }

        @Bean
        public RedisCacheService redisCacheService() {
            return new RedisCacheService(System.getProperty("alremex.redis.host", "127.0.0.1"),
                    Integer.parseInt(System.getProperty("alremex.redis.port", "6379")));
        }

        @Bean
        public ProducerService producerService() {
            return new ProducerService(kafka());
        }

        @Bean
        public DynamicKafkaListenerFactory dynamicKafkaListenerFactory() {
            return new DynamicKafkaListenerFactory(kafka());
        }

        @Bean
        public OpenTelemetryService openTelemetryService() {
            // The SDK is built with the builder's defaults; nothing here registers an exporter.
            return new OpenTelemetryService(OpenTelemetrySdk.builder().build());
        }

        /**
         * Declared as its concrete type so main and the tests can fetch it with getBean and queue
         * replies on it.
         */
        @Bean
        public QueuedChatModel chatModel() {
            return new QueuedChatModel();
        }

        @Bean
        public ChatClientService chatClientService(QueuedChatModel chatModel) {
            // The parameter is resolved to the chatModel bean above, so this client uses the same
            // instance that main queues replies on.
            return new ChatClientService(chatModel);
        }

        @Bean
        public DynamicMcpRegistry dynamicMcpRegistry() {
            return new DynamicMcpRegistry();
        }

        @Bean
        public VectorStore vectorStore() {
            // An in-memory vector store whose embeddings come from HashingEmbeddingModel.
            return SimpleVectorStore.builder(new HashingEmbeddingModel()).build();
        }

        @Bean
        public DocumentRetrieverService documentRetrieverService(VectorStore vectorStore) {
            return new DocumentRetrieverService(vectorStore);
        }

        @Bean
        public AgenticChatBehavior agenticChatBehavior(ConversationService conversationService, ChatClientService chatClientService) {
            // conversationService is the same bean that agenticRagBehavior receives below.
            return new AgenticChatBehaviorImpl(conversationService, chatClientService);
        }

        @Bean
        public AgenticTracingBehavior agenticTracingBehavior(OpenTelemetryService openTelemetryService) {
            return new AgenticTracingBehaviorImpl(openTelemetryService);
        }

        @Bean
        public AgenticMessagingBehavior agenticMessagingBehavior(ProducerService producerService, DynamicKafkaListenerFactory factory) {
            // producerService is shared with the post-execution notifier behaviour.
            return new AgenticMessagingBehaviorImpl(producerService, factory);
        }

        @Bean
        public AgenticMcpBehavior agenticMcpBehavior(DynamicMcpRegistry dynamicMcpRegistry) {
            return new AgenticMcpBehaviorImpl(dynamicMcpRegistry);
        }

        @Bean
        public AgenticRagBehavior agenticRagBehavior(ConversationService conversationService, RagService ragService) {
            return new AgenticRagBehaviorImpl(conversationService, ragService);
        }

        @Bean
        public AgenticStructuredPostExecutionNotifierBehavior agenticStructuredPostExecutionNotifierBehavior(
                ProducerService producerService, AsyncExecuteAndForget asyncExecuteAndForget) {
            return new AgenticStructuredPostExecutionNotifierBehaviorImpl(producerService, asyncExecuteAndForget);
        }
    }
}
