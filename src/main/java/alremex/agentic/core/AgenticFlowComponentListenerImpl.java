package alremex.agentic.core;

import alremex.agentic.core.behavior.AgenticMessagingBehavior;
import alremex.agentic.data.transfer.messaging.EvaluationMessage;
import alremex.agentic.data.transfer.messaging.Message;
import alremex.agentic.data.transfer.messaging.MessageConverter;
import alremex.agentic.data.transfer.modal.ModalType;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.support.Acknowledgment;

/**
 * Package-private. One instance is built per AgenticFlowComponent and drives that component's
 * lifecycle for each record on its topic.
 */
class AgenticFlowComponentListenerImpl implements AgenticFlowComponentListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(AgenticFlowComponentListenerImpl.class);
    private final AgenticMessagingBehavior agenticMessagingBehavior;

    private final AgenticExecutionLifecycle agenticExecution;


    /**
     * Constructs the agentic flow component listener, wiring the messaging behavior used to
     * subscribe the kafka topic and the execution lifecycle used to process incoming messages.
     *
     * @param agenticMessagingBehavior behavior used to start the kafka topic listener
     * @param agenticExecutionLifecycle the execution lifecycle component handling the messaging
     */
    AgenticFlowComponentListenerImpl(
            AgenticMessagingBehavior agenticMessagingBehavior,
            AgenticExecutionLifecycle agenticExecutionLifecycle) {
        this.agenticMessagingBehavior = agenticMessagingBehavior;
        this.agenticExecution = agenticExecutionLifecycle;
        LOGGER.info("[{}] Initialized AgenticFlowComponentListener", this.agenticExecution.getName());
    }

    /**
     * {@inheritDoc}
     *
     * <p>Registers as a topic listener that rebuilds the original {@link Message} from the
     * {@link ConsumerRecord} payload and conditionally acknowledges the record.</p>
     */
    @Override
    public String startTopic() {
        // Subscribes to the topic named after the component; each call registers another listener
        // and returns its id.
        return this.agenticMessagingBehavior.getFactory().startTopicListener(this.agenticExecution.getName(), (rec, ack) -> {
            Message message = composeMessage(rec);

            // An unknown modality or a failed parse is acknowledged and dropped, so the record is
            // not redelivered.
            if (message == null) {
                LOGGER.info("[{}] Null message. It ends here.", this.agenticExecution.getName());
                ack.acknowledge();
            } else {
                processMessage(ack, message);
            }
        });
    }

    /**
     * Runs the component lifecycle for a deserialized message: pre-execute tracing
     * ({@link AgenticExecutionLifecycle#preExecute(Message)}), execution ({@link AgenticExecutionLifecycle#execute(Message)}),
     * persistence ({@link AgenticExecutionLifecycle#storeExecutionResult(Message)}) and finally the post-execute
     * routing ({@link AgenticExecutionLifecycle#postExecute(Message, Message, Acknowledgment)}).
     *
     * @param ack     acknowledgment callback used to commit the kafka offset
     * @param message the deserialized message to process
     */
    private void processMessage(Acknowledgment ack, Message message) {
        // Lifecycle order: trace, execute, store, then postExecute, which also acknowledges the
        // record.
        this.agenticExecution.preExecute(message);
        Message result = this.agenticExecution.execute(message);

        // A null result is acknowledged here. Otherwise acknowledging is left to postExecute.
        if (result == null) {
            LOGGER.info("[{}] Null response (aka result). Message last mile. It ends here.", this.agenticExecution.getName());
            ack.acknowledge();
        } else {
            this.agenticExecution.storeExecutionResult(result);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("[{}] Executed input from: {} result {}", this.agenticExecution.getName(), message, result);
            } else {
                LOGGER.debug("[{}] Completed execution from: {}", this.agenticExecution.getName(), message.getFrom());
            }
            this.agenticExecution.postExecute(message, result, ack);
        }
    }

    /**
     * Deserializes a kafka {@link ConsumerRecord} into a concrete {@link Message} implementation,
     * based on its key (the {@link ModalType} name): {@link Message} for {@code TEXT}/{@code STRUCTURED}
     * modalities, {@link EvaluationMessage} for {@code EVALUATOR}.
     *
     * @param rec the kafka record to deserialize
     * @return the deserialized message, or {@code null} when the modality is unknown or deserialization failed
     */
    private Message composeMessage(ConsumerRecord<String, String> rec) {
        Message message = null;
        try {
            // The record key must match a ModalType constant name exactly. A key such as "text" or
            // a null key throws, is caught below, and yields null.
            ModalType type = ModalType.valueOf(rec.key());
            switch (type) {
                case TEXT, STRUCTURED -> message = MessageConverter.toMessage(rec.value(), Message.class);
                case EVALUATOR -> message = MessageConverter.toMessage(rec.value(), EvaluationMessage.class);
                // Any other modality leaves the message null, and the record is then acknowledged
                // and dropped.
                default -> LOGGER.warn("[{}] Unknown message type: {}", this.agenticExecution.getName(), type);
            }
            LOGGER.trace("[{}] Deserialized message from '{}' topic", this.agenticExecution.getName(), rec.topic());
        } catch (Exception e) {
            if (rec != null && rec.topic() != null) {
                LOGGER.error("[{}] Failed to deserialize message from '{}' topic: {}", this.agenticExecution.getName(), rec.topic(), e);
            } else {
                LOGGER.error("[{}] Failed to deserialize message from 'null' topic: {}", this.agenticExecution.getName(), e);
            }
        }
        return message;
    }

}
