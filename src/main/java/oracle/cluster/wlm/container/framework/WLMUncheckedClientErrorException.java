/*
 * A caller used the container or a component wrongly, identified by a message id.
 */
package oracle.cluster.wlm.container.framework;

public class WLMUncheckedClientErrorException extends WLMRuntimeException
{
    private static final long serialVersionUID = 1L;

    public WLMUncheckedClientErrorException(String msgId)
    {
        super(msgId, null);
    }
}
