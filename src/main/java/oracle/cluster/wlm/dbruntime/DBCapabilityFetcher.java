/*
 * Obtains a DBCapability for a database, reporting database, instance or not-open failures.
 */
package oracle.cluster.wlm.dbruntime;

public interface DBCapabilityFetcher
{
    DBCapability queryDBCap()
            throws DatabaseException, InstanceException, NotOpenException;
}
