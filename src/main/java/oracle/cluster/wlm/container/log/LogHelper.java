/*
 * Turns an object into the text written for it in a log line.
 */
package oracle.cluster.wlm.container.log;

public class LogHelper
{
    public static String logObj(Object obj)
    {
        return String.valueOf(obj);
    }
}
