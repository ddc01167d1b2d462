package alremex.agentic.core;

import alremex.agentic.data.transfer.messaging.Message;

import org.springframework.kafka.support.Acknowledgment;

/**
 * Defines the lifecycle hooks and execution contract for agentic flow components.
 *
 * <p>Implementations of this interface can ingest incoming {@link Message}s, perform processing,
 * store execution results, and emit post-execution notifications. It also exposes a name,
 * execution entry points, and preparation hooks.</p>
 *
 * <h2>Lifecycle</h2>
 * <ol>
 *   <li>{@link #preExecute(Message)} – called when a message is received</li>
 *   <li>{@link #execute(Message)} – delegates to {@link #doExecute(Message)} and returns a response</li>
 *   <li>{@link #storeExecutionResult(Message)} – persists the response</li>
 *   <li>{@link #postExecute(Message, Message, Acknowledgment)} – publishes or forwards the response</li>
 * </ol>
 */
public interface AgenticExecutionLifecycle {

    /**
     * Returns the name of this component.
     *
     * @return the component name
     */
    String getName();

    /**
     * Executes this component for the given input.
     *
     * @param input the input as body of the message to process
     * @return the response message
     */
    Message execute(Message input);

    /**
     * Core execution to produce a response for the corresponding request.
     *
     * @param request the request message (body and headers)
     * @return the response message (body and headers), may be {@code null}
     */
    Message doExecute(Message request);

    /**
     * Stores (persists) the execution result if applicable.
     *
     * @param result the result message (body and headers)
     */
    void storeExecutionResult(Message result);

    /**
     * Executed after {@link #execute(Message)} completes; typically publishes the result.
     *
     * @param request the original request message (body and headers)
     * @param result  the produced response message (body and headers)
     * @param ack     acknowledgment callback to commit offsets or confirm processing
     */
    void postExecute(Message request, Message result, Acknowledgment ack);

    /**
     * Hook called after execution with the request and its result, e.g. to publish a notification.
     *
     * @param request the original request message (body and headers)
     * @param result  the produced response message (body and headers)
     */
    void postExecuteNotification(Message request, Message result);

    /**
     * Prepares for execution (e.g., tracing).
     *
     * @param message the message (body and headers) that will be processed
     */
    void preExecute(Message message);

    /**
     * Returns the name of the next component in the flow, if any.
     *
     * @return the next component name
     */
    String getNext();

    /**
     * Indicates whether this component is the first in the flow.
     *
     * @return {@code true} if first in flow, {@code false} otherwise
     */
    boolean isFirstInFlow();
}
