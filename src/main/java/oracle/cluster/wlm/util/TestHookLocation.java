/*
 * The places in the code where a test can run a hook of its own.
 */
package oracle.cluster.wlm.util;

public enum TestHookLocation
{
    DBTask_1, WLMScheduledTP_1
}
