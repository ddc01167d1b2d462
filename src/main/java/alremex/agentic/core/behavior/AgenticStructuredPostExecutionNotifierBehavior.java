package alremex.agentic.core.behavior;

import alremex.agentic.data.transfer.notification.NotificationEnvelope;

/**
 * Defines the contract for publishing post-execution notifications associated with
 * structured {@link NotificationEnvelope} messages.
 * <p>
 * This behavior abstraction decouples an agent from the underlying messaging
 * infrastructure used to deliver notifications. Implementations are responsible
 * for routing the supplied envelope to an appropriate destination using the
 * configured transport mechanism.
 */
public interface AgenticStructuredPostExecutionNotifierBehavior {

    /**
     * Sends the given {@link NotificationEnvelope} using the default
     * post-execution notification topic.
     *
     * @param notificationEnvelope the structured envelope to deliver
     */
    void notify(NotificationEnvelope notificationEnvelope);

    /**
     * Sends the given {@link NotificationEnvelope} to a specific custom topic.
     *
     * @param topic the destination topic to publish to
     * @param notificationEnvelope the structured envelope to deliver
     */
    void notify(String topic, NotificationEnvelope notificationEnvelope);
}
