package alremex.agentic.core.behavior;

import alremex.agentic.data.transfer.modal.ModalType;
import alremex.kafka.DynamicKafkaListenerFactory;

/**
 * Defines messaging-related behaviors for an agent, such as sending messages
 * to the Kafka message bus and accessing the dynamic listener factory.
 * This abstraction decouples the agent from the specific implementation of the messaging infrastructure.
 */
public interface AgenticMessagingBehavior {
    /**
     * The modality is used as the message key and passed with the topic and payload to the
     * producer.
     */
    void send(String topic, ModalType key, String message);
    DynamicKafkaListenerFactory getFactory();
}
