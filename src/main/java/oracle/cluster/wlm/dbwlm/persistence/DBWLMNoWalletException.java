/*
 * The wallet that holds the database passwords does not exist.
 */
package oracle.cluster.wlm.dbwlm.persistence;

public class DBWLMNoWalletException extends DBWLMPersistenceMgrException
{
    private static final long serialVersionUID = 1L;

    public DBWLMNoWalletException(String message)
    {
        super(message);
    }
}
