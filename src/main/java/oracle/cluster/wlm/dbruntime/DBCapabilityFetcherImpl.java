/*
 * Fetches a DBCapability by delegating each call to the DBConnection given at construction, so
 * every call queries through that connection.
 */
package oracle.cluster.wlm.dbruntime;

public class DBCapabilityFetcherImpl implements DBCapabilityFetcher
{

  public DBCapabilityFetcherImpl(DBConnection dbConn)
  {
    m_dbConn = dbConn;
  }

  public DBCapability queryDBCap()
      throws DatabaseException, InstanceException, NotOpenException
  {
    return m_dbConn.queryDBCapability();
  }
  
  DBConnection m_dbConn;

}
