/*
 * Keeps one DBConnectionPool per database and follows the topology: an instance that left has its
 * connection closed, a new one gets a connection in the pool of its database, and a pool left
 * without connections is dropped with its task scheduler.
 */
package oracle.cluster.wlm.dbruntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.wlm.rulefacts.DbInstConf;
import oracle.wlm.rulefacts.TopologySnapshot;

public class DBConnectionMgr
{
  // (database name, pool)
  private final Map<String, DBConnectionPool> m_DBPools =
      new HashMap<String, DBConnectionPool>();

  // (instance name, configuration) of the instances given by the last topology
  private final Map<String, DbInstConf> m_Instances = new HashMap<String, DbInstConf>();

  private final DBRuntime m_DBRuntime;

  DBConnectionMgr(DBRuntime dbRuntime)
  {
    m_DBRuntime = dbRuntime;
  }

  synchronized List<DBConnectionPool> getAllDBConnectionPools()
  {
    return new ArrayList<DBConnectionPool>(m_DBPools.values());
  }

  synchronized void updateTopology(TopologySnapshot topology)
  {
    Map<String, DbInstConf> current = new HashMap<String, DbInstConf>();
    for (DbInstConf conf : topology.getAllDbInstConfs())
    {
      current.put(conf.getInstName(), conf);
    }

    for (DbInstConf conf : m_Instances.values())
    {
      if (!current.containsKey(conf.getInstName()))
      {
        m_DBPools.get(conf.getDbName()).handleInstanceDown(conf);
      }
    }

    for (DbInstConf conf : current.values())
    {
      if (!m_Instances.containsKey(conf.getInstName()))
      {
        DBConnectionPool pool = m_DBPools.get(conf.getDbName());
        if (pool == null)
        {
          pool = new DBConnectionPool(m_DBRuntime, conf.getDbName(),
                                      conf.getDbDefServiceName());
          m_DBPools.put(conf.getDbName(), pool);
        }
        pool.handleInstanceUp(conf);
      }
    }

    m_Instances.clear();
    m_Instances.putAll(current);

    // a pool left with no connection is dropped with its task scheduler
    for (Iterator<DBConnectionPool> it = m_DBPools.values().iterator(); it.hasNext();)
    {
      DBConnectionPool pool = it.next();
      if (pool.getAllDBConnections().isEmpty())
      {
        pool.destroyDBPoolTaskScheduler();
        it.remove();
      }
    }
  }

  synchronized void removeAllDBConnections()
  {
    for (DBConnectionPool pool : m_DBPools.values())
    {
      pool.removeAllDBConnections();
    }
    m_DBPools.clear();
    m_Instances.clear();
  }
}
