package alremex.agentic.core;

/**
 * Starts an {@link AgenticFlowComponent}'s kafka messaging (listener).
 *
 * <p>The listener subscribes to the component's topic and submits handling of each message to the
 * corresponding {@link AgenticExecutionLifecycle} implementation.</p>
 */
public interface AgenticFlowComponentListener {

    /**
     * Starts the underlying messaging (topic) for this component.
     *
     * @return the messaging identifier assigned by the messaging behavior
     */
    String startTopic();

}
