/*
 * Checks that AsyncExecuteAndForgetImpl never lets a failure reach the caller and only logs it.
 * One case is a task that throws; the other is a task its scheduler refuses. Each test swaps
 * System.err for an in-memory buffer and polls that buffer for the expected log text, as the
 * failing task runs on another thread.
 */
package alremex.agentic.core.async;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import alremex.agentic.AgenticTestSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AsyncExecuteAndForgetImplTest extends AgenticTestSupport {

    /**
     * Kept so restoreLog can put the real stream back after each test.
     */
    private final PrintStream err = System.err;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeEach
    void captureLog() {
        // slf4j-simple writes to whatever System.err is at the time.
        System.setErr(new PrintStream(log, true));
    }

    @AfterEach
    void restoreLog() {
        System.setErr(err);
    }

    @Test
    void logsAFailingTaskAndNeverThrowsToTheCaller() throws InterruptedException {
        // The latch shows the task actually ran before the log is checked.
        CountDownLatch ran = new CountDownLatch(1);

        async.run("failing" + suffix, () -> {
            ran.countDown();
            throw new IllegalStateException("boom" + suffix);
        });

        assertTrue(ran.await(10, TimeUnit.SECONDS));
        awaitLog("Async task 'failing" + suffix + "' failed (ignored)", "boom" + suffix);
    }

    @Test
    void logsATaskThatCannotBeScheduled() throws InterruptedException {
        // A scheduler that rejects every task, so run must catch the RejectedExecutionException at
        // scheduling time for the test to go on.
        new AsyncExecuteAndForgetImpl(task -> {
            throw new RejectedExecutionException("full" + suffix);
        }).run("refused" + suffix, () -> { });

        awaitLog("Async task 'refused" + suffix + "' could not be scheduled (ignored)", "full" + suffix);
    }

    private void awaitLog(String... parts) throws InterruptedException {
        // Polls every 50 ms for up to 200 tries, about ten seconds in all.
        for (int i = 0; i < 200 && !contains(parts); i++) {
            Thread.sleep(50);
        }
        assertTrue(contains(parts), log.toString());
    }

    /**
     * True only when every part appears somewhere in the captured log.
     */
    private boolean contains(String... parts) {
        String text = log.toString();
        for (String part : parts) {
            if (!text.contains(part)) {
                return false;
            }
        }
        return true;
    }
}
