/*
 * Creates the DBConnection for a database instance; DBConnectionPool calls it when an instance
 * comes up.
 */
package oracle.cluster.wlm.dbruntime;

import oracle.wlm.rulefacts.DbInstConf;

public interface DBConnectionProvider
{
  public DBConnection createDBConnection(DbInstConf instance);
}
