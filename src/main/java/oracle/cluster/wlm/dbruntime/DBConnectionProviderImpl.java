/*
 * Builds a DBConnection for one database instance by taking the slice name, instance name and
 * connect string from a DbInstConf. It pairs them with the password fetcher, capability fetcher
 * and logger fixed at construction, so every connection it creates shares those three
 * collaborators.
 */
package oracle.cluster.wlm.dbruntime;

import oracle.cluster.wlm.container.log.WLMLogger;
import oracle.cluster.wlm.container.persistence.PasswdFetcher;
import oracle.wlm.rulefacts.DbInstConf;

/**
 * Implementation of {@link DBConnectionProvider}
 */
public class DBConnectionProviderImpl implements DBConnectionProvider {
  private final PasswdFetcher m_passwdFetcher;
  private final DBCapabilityFetcher m_dbcFetcher;
  private final WLMLogger m_logger;

  public DBConnectionProviderImpl(PasswdFetcher passwdFetcher, WLMLogger logger) {
    m_passwdFetcher = passwdFetcher;
    // Every connection created through this constructor receives a null capability fetcher.
    m_dbcFetcher = null;
    m_logger = logger;
  }

  public DBConnectionProviderImpl(PasswdFetcher passwdFetcher, DBCapabilityFetcher dbcFetcher, WLMLogger logger) {
    m_passwdFetcher = passwdFetcher;
    m_dbcFetcher = dbcFetcher;
    m_logger = logger;
  }

  @Override
  public DBConnection createDBConnection(DbInstConf instConf) {
    return new DBConnection(m_passwdFetcher, m_dbcFetcher, instConf.getSliceName(),
                            instConf.getInstName(), instConf.getConnectString(), m_logger);
  }
}
