/*
 * Base of the container's unchecked exceptions; the message is the message id, followed by its
 * parameter when there is one.
 */
package oracle.cluster.wlm.container.framework;

public class WLMRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public WLMRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
