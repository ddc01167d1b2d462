package alremex.agentic.core.async;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Default implementation of {@link AsyncExecuteAndForget}.
 * <p>
 * This executor offloads the supplied task to the {@code agentPostExecExecutor}
 * thread pool and ensures that <strong>all exceptions are caught and suppressed</strong>,
 * preventing failures in background operations from cascading back to agent
 * execution paths.
 *
 * <p>
 * If the submitted task throws any exception, a warning is logged and the executor
 * continues processing other tasks without interruption.
 */
@Component
public class AsyncExecuteAndForgetImpl implements AsyncExecuteAndForget {

    /** Logger used to report (but not propagate) asynchronous exceptions. */
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncExecuteAndForgetImpl.class);

    /** The shared task executor used to dispatch asynchronous work. */
    private final TaskExecutor executor;

    /**
     * Constructor injection of the configured task executor.
     *
     * @param executor thread pool for running background tasks
     */
    public AsyncExecuteAndForgetImpl(
            @Qualifier("agentPostExecExecutor") TaskExecutor executor
    ) {
        this.executor = executor;
    }

    /**
     * {@inheritDoc}
     * <p>
     * The task is wrapped in a safety shell that ensures any exception
     * does not propagate into the executor thread.
     * <p>
     * Additionally, if scheduling the task fails, the failure is logged
     * but not thrown to the caller.
     */
    @Override
    public void run(String label, Runnable task) {
        // The outer catch covers failures thrown by execute itself. With the discard policy on
        // agentPostExecExecutor, a full pool returns normally, so a dropped task reaches neither
        // catch and is not logged.
        try {
            executor.execute(() -> {
                // Catching Throwable, errors included, keeps the failure on the worker thread. The
                // caller has already returned and never sees it; a null label is logged as "null".
                try {
                    // Run the caller-supplied async task.
                    task.run();
                } catch (Throwable t) {
                    // Swallow but log errors from background execution
                    LOGGER.warn("Async task '{}' failed (ignored)", label, t);
                }
            });
        } catch (Throwable t) {
            // Ensure we never propagate executor refusal or scheduling issues
            LOGGER.warn("Async task '{}' could not be scheduled (ignored)", label, t);
        }
    }
}
