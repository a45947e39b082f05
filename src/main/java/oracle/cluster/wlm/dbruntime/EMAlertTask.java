/*
 * The EM alert run of DBRuntime: writes the PCs' negative-PSM intervals into every database and
 * tells the registered listeners which databases took them.
 */
package oracle.cluster.wlm.dbruntime;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.cluster.wlm.container.framework.WLMInstanceContext;
import oracle.cluster.wlm.container.log.WLMLogger;
import oracle.cluster.wlm.container.log.WLMLogger.WLMLogLevel;
import oracle.wlm.event.WLMEventListener;
import oracle.wlm.event.WLMEventRegistrator;

public class EMAlertTask implements Runnable, WLMEventRegistrator<EMAlertEvent>
{
  private final DBRuntime m_DBRuntime;

  private final WLMLogger m_Logger;

  /**
   * A copy-on-write list lets register and unregister run while run() is calling listeners; the
   * loop walks a snapshot, so a listener added mid-run misses that run's event.
   */
  private final List<WLMEventListener<EMAlertEvent>> m_Listeners =
      new CopyOnWriteArrayList<WLMEventListener<EMAlertEvent>>();

  EMAlertTask(DBRuntime dbRuntime, WLMInstanceContext ctxt)
  {
    m_DBRuntime = dbRuntime;
    m_Logger = ctxt.getLogger();
  }

  @Override
  public void register(WLMEventListener<EMAlertEvent> listener)
  {
    m_Listeners.add(listener);
  }

  @Override
  public void unregister(WLMEventListener<EMAlertEvent> listener)
  {
    m_Listeners.remove(listener);
  }

  @Override
  public void run()
  {
    // The intervals are measured up to the time of this call; before the first metrics cycle their
    // map is null, and every pool is handed that same object.
    PCNegativePSMInterval intervals = m_DBRuntime.getNegPsmTimestamps().getIntervals(new Date());
    Set<String> dbIds = new HashSet<String>();
    for (DBConnectionPool pool : m_DBRuntime.getDBConnectionMgr().getAllDBConnectionPools())
    {
      // Only a pool whose push returns true has its database id added, so the event lists just the
      // databases that took the intervals.
      if (pool.pushWLMAlertMetrics(intervals))
      {
        dbIds.add(pool.getDBID());
      }
    }
    EMAlertEvent event = new EMAlertEvent(intervals, dbIds);
    m_Logger.log(WLMLogLevel.FINER, "EM alert " + event);
    // Listeners are called in registration order on the thread running this task, after the event
    // is logged at FINER.
    for (WLMEventListener<EMAlertEvent> listener : m_Listeners)
    {
      listener.handleEvent(event);
    }
  }
}
