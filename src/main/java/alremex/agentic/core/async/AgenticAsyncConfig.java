package alremex.agentic.core.async;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Central Spring configuration for all asynchronous processing in the Agentic Core.
 * <p>
 * This configuration defines a <strong>shared thread pool executor</strong>
 * used to offload non-blocking post-execution tasks such as post-execution notifications.
 * <p>
 * The backend uses <em>fire-and-forget</em> semantics with graceful failure handling.
 * <p><strong>Key Features:</strong></p>
 * <ul>
 *     <li><b>Bounded concurrency:</b> Limits max threads</li>
 *     <li><b>Queue backpressure:</b> Queue prevents unbounded memory usage</li>
 *     <li><b>Safe rejection strategy:</b> Drops tasks instead of blocking callers</li>
 *     <li><b>Named threads:</b> Provides tracing clarity and easier debugging</li>
 * </ul>
 */
@Configuration
public class AgenticAsyncConfig {

    /**
     * Minimum number of threads permanently active in the executor.
     */
    private static final int CORE_POOL_SIZE = 8;

    /**
     * Maximum number of threads the executor can create under high load.
     * <p>
     * Acts as a safety limit to prevent runaway parallelism.
     */
    private static final int MAX_POOL_SIZE = 32;

    /**
     * Maximum number of queued tasks.
     * <p>
     * When the queue is full and max threads are active, the executor
     * will adhere to {@link ThreadPoolExecutor.DiscardPolicy}.
     */
    private static final int QUEUE_CAPACITY = 10_000;

    /**
     * Prefix for all thread names created by this executor.
     * <p>
     * Helps distinguish async post-execution threads in logs and stack traces.
     */
    private static final String THREAD_NAME_PREFIX = "alremex-agent-postexec-";


    /**
     * Bean definition for the shared {@code agentPostExecExecutor}.
     * <p>
     * This executor is used for lightweight post-execution tasks where
     * blocking must be avoided and failures should not propagate to the caller.
     *
     * @return fully-initialized {@link ThreadPoolTaskExecutor}
     */
    @Bean(name = "agentPostExecExecutor")
    public ThreadPoolTaskExecutor agentPostExecExecutor() {

        // Threads beyond the 8 core ones start only once the 10,000-slot queue is full. At most 32
        // running plus 10,000 waiting tasks are held. Any further task is dropped by the discard
        // policy with no exception and no log.
        ThreadPoolTaskExecutor ex = new ThreadPoolTaskExecutor();

        // Core worker pool size for steady-state async operations.
        ex.setCorePoolSize(CORE_POOL_SIZE);

        // Upper bound on concurrent post-exec operations.
        ex.setMaxPoolSize(MAX_POOL_SIZE);

        // Queue prevents explosion of threads during sudden agent bursts.
        ex.setQueueCapacity(QUEUE_CAPACITY);

        // Thread naming improves log clarity and thread-dump diagnostics.
        ex.setThreadNamePrefix(THREAD_NAME_PREFIX);

        // Safe rejection: drop tasks rather than blocking callers.
        ex.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());

        // Builds the underlying pool now, so the returned bean accepts tasks as soon as it is
        // injected.
        ex.initialize();
        return ex;
    }
}
