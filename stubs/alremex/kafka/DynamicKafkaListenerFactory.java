// Replacement for the alremex dynamic Kafka listener factory (not served by any registry): starts a
// spring-kafka listener container per topic, with manual acknowledgment; the consumer group is named
// after the topic and, when new, starts from the earliest offset.
package alremex.kafka;

import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.AcknowledgingMessageListener;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.KafkaMessageListenerContainer;

public class DynamicKafkaListenerFactory {

    private final DefaultKafkaConsumerFactory<String, String> consumerFactory;

    public DynamicKafkaListenerFactory(String bootstrapServers) {
        this.consumerFactory = new DefaultKafkaConsumerFactory<>(Map.of(
                ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers,
                ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest",
                ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false,
                ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class,
                ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class));
    }

    /**
     * Starts listening on {@code topic}.
     *
     * @return the id of the started listener
     */
    public String startTopicListener(String topic, AcknowledgingMessageListener<String, String> listener) {
        String id = topic + "-" + UUID.randomUUID();
        ContainerProperties properties = new ContainerProperties(topic);
        properties.setGroupId(topic);
        properties.setAckMode(ContainerProperties.AckMode.MANUAL_IMMEDIATE);
        properties.setMessageListener(listener);
        KafkaMessageListenerContainer<String, String> container = new KafkaMessageListenerContainer<>(consumerFactory, properties);
        container.setBeanName(id);
        container.start();
        return id;
    }
}
