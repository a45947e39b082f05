/*
 * A stored setting of the database side, such as a password, could not be read.
 */
package oracle.cluster.wlm.dbwlm.persistence;

public class DBWLMPersistenceMgrException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DBWLMPersistenceMgrException(String message)
    {
        super(message);
    }
}
