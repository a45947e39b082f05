/*
 * Rethrows a throwable taken from a task: unchecked ones as they are, checked ones wrapped in an
 * internal error.
 */
package oracle.cluster.wlm.util;

import oracle.cluster.wlm.container.framework.WLMUncheckedInternalErrorException;

public class ExceptionHelper
{
    public static void launderThrowable(Throwable t)
    {
        if (t instanceof RuntimeException)
        {
            throw (RuntimeException) t;
        }
        if (t instanceof Error)
        {
            throw (Error) t;
        }
        throw new WLMUncheckedInternalErrorException("Wlmf-3016", t);
    }
}
