/*
 * Runs one metrics cycle against a single database instance as a Callable, so it can be handed to
 * an executor and its WLMInstInfo read from the result. call passes the topology snapshot, policy
 * and DBOperations fixed at construction to the connection's executeMetricsCycle. It then fires
 * the DBTask_1 test hook with this task and logs completion before returning.
 */
package oracle.cluster.wlm.dbruntime;

import java.util.concurrent.Callable;

import oracle.cluster.wlm.container.framework.WLMInstanceContext;
import oracle.cluster.wlm.container.log.WLMLogger;
import oracle.cluster.wlm.container.log.WLMLogger.WLMLogLevel;
import oracle.cluster.wlm.util.TestHookLocation;
import oracle.wlm.rulefacts.PolicyInfo;
import oracle.wlm.rulefacts.TopologySnapshot;

/**
 * Task to be executed on each database instance for running the
 * metrics cycle at the DB level
 */
public class MetricsCycleTask
  implements Callable<WLMInstInfo> {
  private final DBConnection m_DBConnection;
  private final WLMInstanceContext m_DBWLMInstanceContext;
  private final WLMLogger m_DBWLMLogger;
  private final TopologySnapshot m_topoSnapshot;
  private final PolicyInfo m_policyInfo;
  private final DBOperations m_dbOperations;

  public MetricsCycleTask(DBConnection dbConn, TopologySnapshot topoSnapshot,
                          PolicyInfo policyInfo, WLMInstanceContext ctxt,
                          DBOperations operations) {
    m_DBConnection = dbConn;
    m_DBWLMLogger = ctxt.getLogger();
    m_DBWLMInstanceContext = ctxt;
    m_topoSnapshot = topoSnapshot;
    m_policyInfo = policyInfo;
    m_dbOperations = operations;
  }

  public WLMInstInfo call() {
    m_DBWLMLogger.log(WLMLogLevel.FINER,
                      "Attempting to execute metrics cycle task by " +
                      m_DBConnection.getDBInstanceID());
    // Logging the plan before the cycle shows at FINEST which extra operations this cycle was
    // asked to run.
    m_DBWLMLogger.log(WLMLogLevel.FINEST,
                      "The group of DBOperations are " + m_dbOperations);
    WLMInstInfo wlmInstInfo =
      m_DBConnection.executeMetricsCycle(m_topoSnapshot, m_policyInfo,
                                         m_dbOperations);

    // The hook fires only after the cycle returns; if executeMetricsCycle throws, the exception
    // propagates out of call and neither the hook nor the completion log runs.
    m_DBWLMInstanceContext.getTestHookDispatcher().invoke(TestHookLocation.DBTask_1,
                                                 this);

    m_DBWLMLogger.log(WLMLogLevel.FINER,
                      "Finished executing metrics cycle task by " +
                      m_DBConnection.getDBInstanceID());
    return wlmInstInfo;
  }

  /**
   * Identifies the task by the instance ID of its connection.
   */
  public String getMetricsCycleTaskInstance() {
    return m_DBConnection.getDBInstanceID();
  }
}
