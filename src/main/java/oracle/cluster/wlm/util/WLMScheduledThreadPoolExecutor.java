/*
 * Runs scheduled tasks on one worker thread and can hand control of each task run to a test
 * driver. When single-stepping is on, the worker blocks in beforeExecute until runTask puts a
 * permit. It then runs exactly one task, and in afterExecute it passes an acknowledgement back
 * through a SynchronousQueue, so runTask returns only after that task has finished. Task failures
 * are recorded in m_thrownException by the worker and rethrown to the driver by runTask.
 * setFreeRunning sets an exit flag and posts one last permit; the task it releases turns stepping
 * off for good. The volatile flags and the two queues are the only channel between the driver
 * thread and the worker.
 */
package oracle.cluster.wlm.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;

import oracle.cluster.wlm.container.framework.WLMInstanceContext;
import oracle.cluster.wlm.container.framework.WLMUncheckedClientErrorException;
import oracle.cluster.wlm.container.framework.WLMUncheckedInternalErrorException;
import oracle.cluster.wlm.container.log.WLMLogger;
import oracle.cluster.wlm.container.log.WLMLogger.WLMLogLevel;

/**
 * An extension of {@link ScheduledThreadPoolExecutor}, with the key addition
 * of single-step support (if enabled). A single-stepping test driver is
 * able to control execution of tasks, and switch to free-running if requested.
 */
public class WLMScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor
{
    /**
     * Supplies the logger, the single-step setting and the test hook dispatcher.
     */
    private final WLMInstanceContext     m_WLMInstanceContext;

    /** singlestep supported by this executor (single-stepping might not be enabled) */
    private final boolean                m_singleStepSupported;

    /** singlestep available and currently turned on */
    private volatile boolean             m_singleStepEnabled;

    /** switch to free-running has been requested */
    private volatile boolean             m_exitSingleStep;

    /** for single-stepping in unit tests, null if not enabled. */
    private final LinkedBlockingQueue<Object> m_permissionToProceed;

    /** for acknowledging completion, null if not enabled */
    private final SynchronousQueue<Object>    m_acknowledgeCompletion;

    /** logging support */
    private final WLMLogger                   m_logger;

    /** name for logging */
    private final String                      m_name;

    /** Exception, if any, that got thrown by any past task in this executor */
    private Throwable                         m_thrownException;

    /**
     * Base constructor
     * 
     * @param threadFactory
     * @param ctx
     * @param singleStepSupported whether a test-driver can single-step
     * @param name
     */
    public WLMScheduledThreadPoolExecutor(ThreadFactory threadFactory,
            WLMInstanceContext ctx, boolean singleStepSupported, String name)
    {
        // A core pool size of 1 means one worker thread, so tasks run strictly one after another
        // and each permit maps to exactly one task.
        super(1, threadFactory);
        m_WLMInstanceContext = ctx;
        m_logger = m_WLMInstanceContext.getLogger();
        m_singleStepSupported = singleStepSupported;
        m_name = name;
        if (m_singleStepSupported)
        {
            // Both the constructor argument and the context must allow stepping. For example,
            // supported true with a context returning false leaves stepping disabled.
            m_singleStepEnabled = m_WLMInstanceContext.singleStepEnabled();
        }
        else
        {
            m_singleStepEnabled = false;
        }
        if (m_singleStepEnabled)
        {
            m_logger.log(WLMLogLevel.FINEST, "Single-step support enabled.");
            // Unbounded, so the driver's put never blocks, even when no task is waiting yet.
            m_permissionToProceed = new LinkedBlockingQueue<Object>();
            // A SynchronousQueue has no capacity, so the worker's put waits until runTask takes
            // the acknowledgement.
            m_acknowledgeCompletion = new SynchronousQueue<Object>();
        }
        else
        {
            m_logger.log(WLMLogLevel.FINEST, "Single-step support disabled.");
            m_permissionToProceed = null;
            m_acknowledgeCompletion = null;
        }
        m_exitSingleStep = false;
    }

    /**
     * If single-stepping is enabled and available, causes the calling wrapper
     * thread to block. This will allow a test-driver to control task execution.
     * 
     * @param t the thread
     * @param r the task
     */
    @Override
    protected void beforeExecute(Thread t, Runnable r)
    {
        // Read again for each task; after the switch to free-running this is false and tasks run
        // without waiting.
        if (m_singleStepEnabled)
        {
            m_logger.log(WLMLogLevel.FINEST,
                    "Acquiring single-step SynchronousQueue in task "
                            + t.getName() + ". Scheduler name : " + m_name);
            try
            {
                // Consumes one permit, releasing this single task; further tasks block again until
                // the next permit arrives.
                m_permissionToProceed.take();

                // setFreeRunning sets the exit flag before posting its permit, so the task woken
                // by that permit sees it. That task clears stepping, and its afterExecute then
                // skips the acknowledgement that no driver is waiting for.
                if (m_exitSingleStep)
                {
                    m_singleStepEnabled = false;
                    m_logger.log(WLMLogLevel.FINEST,
                            "Switched to free-running mode in task "
                                    + t.getName() + ". Scheduler name : "
                                    + m_name);
                }
            }
            catch (InterruptedException ie)
            {
                // An exception from beforeExecute keeps the task from running.
                throw new WLMUncheckedInternalErrorException("Wlmf-3016", ie);
            }
        }
        super.beforeExecute(t, r);

    }

    /**
     * If single-stepping is enabled and available, posts the task for
     * acknowledgement.
     * 
     * @param r the task just completed
     * @param t the exception, if any, thrown by the task
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t)
    {
        super.afterExecute(r, t);

        // Called for every finished task, whether or not stepping is on.
        m_WLMInstanceContext.getTestHookDispatcher().invoke(TestHookLocation.WLMScheduledTP_1, r, t);

        if (m_singleStepEnabled)
        {
            m_logger.log(WLMLogLevel.FINEST,
                    "Posting single-step SynchronousQueue for client acknowledgement "
                            + r.getClass().getName() + ". Scheduler name : "
                            + m_name);

            // if an exception has already been thrown before, rethrow it now
            if (m_thrownException != null)
            {
                // A failure recorded earlier and not yet cleared by runTask is rethrown wrapped
                // here.
                throw new WLMUncheckedInternalErrorException(m_thrownException);
            }

            // Non-null only when the exception escaped run directly. Scheduled tasks are
            // FutureTask wrappers that capture their own exceptions, which are handled below.
            if (t != null)
            {
                // remember the exception thrown by the task
                m_thrownException = t;
            }
            else if (r instanceof FutureTask<?>)
            {
                // For a FutureTask, t is null even when the task failed, so the failure has to be
                // read from the task itself.
                FutureTask<?> task = (FutureTask<?>) r;

                try
                {
                    // The isDone guard matters because get on an unfinished task would block this
                    // worker. A periodic task that ran normally is not done, so get is skipped for
                    // it.
                    if (task.isDone())
                    {
                        // A task that completed normally returns here; a failed one throws an
                        // ExecutionException whose cause is recorded below.
                        task.get();
                    }
                }
                catch (ExecutionException thrown)
                {
                    // remember the cause of the task's failure
                    m_thrownException = thrown.getCause();
                }
                catch (CancellationException cancelled)
                {
                    // a task cancelled before it ran has not failed
                }
                catch (InterruptedException e)
                {
                    // ignored
                }
            }

            try
            {
                // Hands off to the waiting runTask. The exception recorded above is written before
                // this put, so runTask sees it after its take.
                m_acknowledgeCompletion.put(new Object());
            }
            catch (InterruptedException ie)
            {
                throw new WLMUncheckedInternalErrorException("Wlmf-3016", ie);
            }
        }
    }

    /**
     * Invoked by a unit test driver. Runs one task in a synchronous queue.
     * 
     * @throws WLMUncheckedClientErrorException if single-stepping is not
     *             enabled
     */
    public synchronized void runTask()
    {
        // preconditions:
        // 1. client should have already dispatched a task/tasks
        // 2. client should be single-stepping

        if (!m_singleStepEnabled)
        {
            // Also thrown once setFreeRunning has taken effect, because beforeExecute has cleared
            // the flag by then.
            throw new WLMUncheckedClientErrorException("Wlmf-3018");
        }

        m_logger.log(WLMLogLevel.FINEST, "Granting permission to run in scheduler " + m_name);

        // grant permission to run one task
        try
        {
            // The method is synchronized, so only one driver call is in flight at a time and
            // permits match acknowledgements one to one.
            m_permissionToProceed.put(new Object());
        }
        catch (InterruptedException ie)
        {
            throw new WLMUncheckedInternalErrorException("Wlmf-3016", ie);
        }

        // block until the wrapper thread indicates that the task is done
        try
        {
            m_logger.log(WLMLogLevel.FINEST, "Awaiting acknowledgement in scheduler " + m_name);
            // Waits for the worker's put in afterExecute, so the task has fully finished when this
            // returns.
            m_acknowledgeCompletion.take();
        }
        catch (InterruptedException ie)
        {
            throw new WLMUncheckedInternalErrorException("Wlmf-3016", ie);
        }
        if (m_thrownException != null)
        {
            Throwable exception = m_thrownException;
            // note : clear the thrown exception so that it is not thrown again
            // on the next task unless that task also throws it
            m_thrownException = null;
            
            // A RuntimeException from the task is rethrown unchanged; an Error or checked
            // exception is wrapped in an unchecked one.
            if (exception instanceof RuntimeException)
            {
                throw (RuntimeException) exception;
            }
            else
            {
                // this will only be an error or checked exception
                
                throw new WLMUncheckedInternalErrorException(exception);
            }
        }
    }

    /**
     * Invoked by a unit test driver. Switches the executor from task execution
     * in a synchronous queue to free-running. Once this method is invoked, the
     * client can no longer invoke runTask() or the method call will fail.
     */
    public synchronized void setFreeRunning()
    {
        // without single-stepping the tasks already run freely
        if (m_permissionToProceed == null)
        {
            return;
        }

        // Set before the permit is posted so the task released by that permit sees it.
        m_exitSingleStep = true;
        try
        {
            // Does not wait for an acknowledgement: the task released by this permit disables
            // stepping and posts none.
            m_permissionToProceed.put(new Object());
        }
        catch (InterruptedException ie)
        {
            throw new WLMUncheckedInternalErrorException("Wlmf-3016", ie);
        }
    }
}
