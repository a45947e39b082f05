/*
 * Lets a test driver run a component's scheduled task one run at a time, then let it run freely.
 */
package oracle.cluster.wlm.container.framework;

public interface WLMSingleStep
{
    void runTask();

    void setFreeRunning();
}
