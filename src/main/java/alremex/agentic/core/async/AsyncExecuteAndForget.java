package alremex.agentic.core.async;

/**
 * High-level abstraction for <strong>fire-and-forget execution</strong> within the
 * Agentic Core runtime.
 * <p>
 * This contract guarantees that scheduled tasks:
 * <ul>
 *     <li>Execute <em>asynchronously</em> with respect to the main invocation thread.</li>
 *     <li>Do not propagate failures back to the caller.</li>
 *     <li>Are suitable for <strong>non-critical</strong> background operations such as
 *         publishing post-execution notifications.</li>
 * </ul>
 * <p>
 * Implementations defined via this interface must be <strong>non-blocking</strong>
 * and must ensure proper isolation so that side effects never disrupt
 * the primary application workflow.
 */
public interface AsyncExecuteAndForget {

    /**
     * Executes the provided {@link Runnable} asynchronously.
     * <p>
     * The label provided is included in diagnostic logs to help developers
     * trace issues when background operations fail.
     *
     * @param label   descriptive name for debugging and log correlation
     * @param task    the runnable to execute in the background
     */
    void run(String label, Runnable task);
}
