/*
 * Single-stepping of WLMScheduledThreadPoolExecutor: runTask runs exactly one run of the scheduled
 * task, is refused when single-stepping is off, and rethrows the failure of the run it released
 * (a cancelled task is none).
 */
package oracle.cluster.wlm.util;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

import oracle.cluster.wlm.container.framework.WLMInstanceContext;
import oracle.cluster.wlm.container.framework.WLMUncheckedClientErrorException;
import oracle.cluster.wlm.container.framework.WLMUncheckedInternalErrorException;
import oracle.cluster.wlm.container.log.WLMLogger;

public class SchedulerSingleStepTest
{
    private WLMScheduledThreadPoolExecutor m_Executor;

    private WLMScheduledThreadPoolExecutor executor(boolean singleStep)
    {
        if (m_Executor != null)
            m_Executor.shutdownNow();
        // The executor gets its own anonymous logger turned off, so the failures these tests
        // provoke print nothing.
        Logger quiet = Logger.getAnonymousLogger();
        quiet.setLevel(Level.OFF);
        m_Executor = new WLMScheduledThreadPoolExecutor(Executors.defaultThreadFactory(),
            new WLMInstanceContext(new WLMLogger(quiet), singleStep), true, "test");
        return m_Executor;
    }

    @After
    public void shutdown()
    {
        m_Executor.shutdownNow();
    }

    @Test(timeout = 10000)
    public void runTaskRunsExactlyOneRunUntilFreeRunning() throws Exception
    {
        WLMScheduledThreadPoolExecutor executor = executor(true);
        AtomicInteger runs = new AtomicInteger();
        // With a delay of one nanosecond a free-running executor would repeat the task almost at
        // once, so a count of exactly 1 after runTask shows the task is held between releases.
        executor.scheduleWithFixedDelay(runs::incrementAndGet, 0, 1, TimeUnit.NANOSECONDS);
        executor.runTask();
        assertEquals(1, runs.get());
        executor.runTask();
        // The pause gives a free-running executor time to run more; a count still at 2 afterwards
        // proves each runTask released exactly one run.
        Thread.sleep(50);
        assertEquals(2, runs.get());
        executor.setFreeRunning();
        // Once free, runs go on without runTask; this loop waits until the count reaches 5,
        // bounded only by the test's 10-second timeout.
        while (runs.get() < 5)
            Thread.sleep(1);
        try
        {
            executor.runTask();
            fail("runTask after setFreeRunning");
        }
        catch (WLMUncheckedClientErrorException expected)
        {
        }
        try
        {
            // executor(false) shuts down the single-stepped executor, so this checks refusal on a
            // context that never had single-stepping.
            executor(false).runTask();
            fail("runTask without single-step");
        }
        catch (WLMUncheckedClientErrorException expected)
        {
        }
    }

    @Test(timeout = 10000)
    public void runTaskRethrowsTheFailureOfItsRun() throws Exception
    {
        WLMScheduledThreadPoolExecutor executor = executor(true);
        final IllegalStateException unchecked = new IllegalStateException();
        // The cast selects the Runnable overload; its unchecked exception must come out of runTask
        // as the very same object.
        executor.schedule((Runnable) () -> { throw unchecked; }, 0, TimeUnit.NANOSECONDS);
        try
        {
            executor.runTask();
            fail();
        }
        catch (IllegalStateException e)
        {
            assertSame(unchecked, e);
        }
        final Exception checked = new Exception();
        // The Callable overload can throw a checked exception; runTask wraps it in
        // WLMUncheckedInternalErrorException with it as the cause.
        executor.schedule((Callable<Void>) () -> { throw checked; }, 0, TimeUnit.NANOSECONDS);
        try
        {
            executor.runTask();
            fail();
        }
        catch (WLMUncheckedInternalErrorException e)
        {
            assertSame(checked, e.getCause());
        }
        AtomicInteger runs = new AtomicInteger();
        executor.schedule(runs::incrementAndGet, 0, TimeUnit.NANOSECONDS);
        // Runs the next task normally, showing the earlier failure was handed out once and not
        // kept.
        executor.runTask();
        assertEquals("the failure is not thrown again", 1, runs.get());
        // Cancelled before any release, this task is skipped: runTask returns without throwing and
        // the count stays at 1.
        executor.schedule(runs::incrementAndGet, 0, TimeUnit.NANOSECONDS).cancel(false);
        executor.runTask();
        assertEquals("a cancelled task neither runs nor fails", 1, runs.get());
    }
}
