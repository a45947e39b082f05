/*
 * An internal error of the container or a component, identified by a message id.
 */
package oracle.cluster.wlm.container.framework;

public class WLMUncheckedInternalErrorException extends WLMRuntimeException
{
    private static final long serialVersionUID = 1L;

    public WLMUncheckedInternalErrorException(String msgId)
    {
        super(msgId, null);
    }

    public WLMUncheckedInternalErrorException(String msgId, Throwable cause)
    {
        super(msgId, cause);
    }

    public WLMUncheckedInternalErrorException(String msgId, String param, Throwable cause)
    {
        super(msgId + ": " + param, cause);
    }

    public WLMUncheckedInternalErrorException(Throwable cause)
    {
        super(String.valueOf(cause), cause);
    }
}
