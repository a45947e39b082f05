/*
 * A settings file that is needed does not exist.
 */
package oracle.cluster.wlm.dbwlm;

import java.io.IOException;

public class ConfigFileNotFoundException extends IOException
{
    private static final long serialVersionUID = 1L;

    public ConfigFileNotFoundException(String message)
    {
        super(message);
    }
}
