/*
 * Sends agent messages through the producer service and exposes the dynamic listener factory it
 * was built with. Sending logs the topic and modality key at debug level, then delegates; the
 * factory is handed back as is, so every caller gets the same instance.
 */
package alremex.agentic.core.behavior;

import alremex.agentic.data.transfer.modal.ModalType;
import alremex.kafka.DynamicKafkaListenerFactory;
import alremex.kafka.ProducerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link AgenticMessagingBehavior}, which interacts
 * directly with the application's Kafka infrastructure components.
 */
public class AgenticMessagingBehaviorImpl implements AgenticMessagingBehavior {

    private static final Logger LOGGER = LoggerFactory.getLogger(AgenticMessagingBehaviorImpl.class);

    private final ProducerService producerService;
    private final DynamicKafkaListenerFactory factory;

    public AgenticMessagingBehaviorImpl(
            ProducerService producerService,
            DynamicKafkaListenerFactory factory) {

        this.producerService = producerService;
        this.factory = factory;
    }


    @Override
    public void send(String topic, ModalType key, String message) {
        LOGGER.debug("Sending message to topic '{}' with key '{}'", topic, key);
        // Nothing is caught here, so any failure from the producer reaches the caller.
        producerService.send(topic, key, message);
    }

    @Override
    public DynamicKafkaListenerFactory getFactory() {
        return factory;
    }

}
