package alremex.agentic.core.behavior;

import alremex.agentic.core.async.AsyncExecuteAndForget;
import alremex.agentic.data.transfer.modal.ModalType;
import alremex.agentic.data.transfer.notification.NotificationEnvelope;
import alremex.agentic.data.transfer.notification.NotificationEnvelopeConverter;
import alremex.kafka.ProducerService;
import alremex.util.common.base.Preconditions;

/**
 * Default implementation of {@link AgenticStructuredPostExecutionNotifierBehavior}.
 * <p>
 * This component delegates the actual transport responsibilities to a {@link ProducerService}
 * and is configured with a default notification topic. All messages sent through this
 * implementation are serialized to JSON and published as structured Kafka payloads.
 * </p>
 *
 * <p>
 * Publishing happens asynchronously, outside the main processing flow.
 * </p>
 */
public class AgenticStructuredPostExecutionNotifierBehaviorImpl
        implements AgenticStructuredPostExecutionNotifierBehavior {

    /**
     * Default Kafka topic for all post-execution notifications.
     */
    private static final String POST_EXECUTION_NOTIFIER_TOPIC = "post-execution-notifier";

    /** Producer used to publish structured notifications. */
    private final ProducerService producerService;

    /** Executes side-effect without retaining references to async failures */
    private final AsyncExecuteAndForget asyncExecuteAndForget;

    /**
     * Constructs a new implementation using the supplied producer service.
     *
     * @param producerService the Kafka producer used to publish messages
     * @param asyncExecuteAndForget runs the publishing in the background
     */
    public AgenticStructuredPostExecutionNotifierBehaviorImpl(
            ProducerService producerService,
            AsyncExecuteAndForget asyncExecuteAndForget
    ) {
        this.producerService = producerService;
        this.asyncExecuteAndForget = asyncExecuteAndForget;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Delegates to {@link #notify(String, NotificationEnvelope)} using the default
     * post-execution notification topic.
     * </p>
     */
    @Override
    public void notify(NotificationEnvelope notificationEnvelope) {
        notify(POST_EXECUTION_NOTIFIER_TOPIC, notificationEnvelope);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Serializes the supplied {@link NotificationEnvelope} into a JSON string and
     * sends it through the injected {@link ProducerService} using the
     * {@link ModalType#STRUCTURED} modality.
     * </p>
     */
    @Override
    public void notify(String topic, NotificationEnvelope notificationEnvelope) {
        // The label is built on the calling thread, so a null envelope throws NullPointerException
        // here, before any check runs. A null agent notifier yields the label
        // "null.postExecuteNotification".
        asyncExecuteAndForget.run(notificationEnvelope.getAgentNotifier() + ".postExecuteNotification", () -> {
            // Failures from these checks, from serialization or from sending are caught and logged
            // by the async runner, never thrown to the caller.
            Preconditions.checkNotEmpty(topic);
            Preconditions.checkNotNull(notificationEnvelope);
            Preconditions.checkNotNull(notificationEnvelope.getAgentNotifier());

            // The envelope is read when the task runs, not when notify is called, so changes the
            // caller makes afterwards can reach the published JSON.
            final String jsonNotificationEnvelope = NotificationEnvelopeConverter.toJson(notificationEnvelope);

            producerService.send(topic, ModalType.STRUCTURED, jsonNotificationEnvelope);
        });
    }
}
