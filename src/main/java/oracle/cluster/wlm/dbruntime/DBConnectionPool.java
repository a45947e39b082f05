/*
 * Keeps one DBConnection per database instance name and runs a two-phase cycle against them on a
 * cached thread pool. In INITIAL_SETUP, execDBTask sends one classifier-loading and RM task
 * through a connection picked round-robin; in COLLECT_METRICS it sends a metrics task through
 * every connection. getDBTaskResult must follow each execDBTask: it waits on the stored futures,
 * keeps the newest DBCapability, builds the DbrDBInfo snapshot and switches phase when the results
 * allow. handleInstanceUp and handleInstanceDown add and remove connections under the pool lock,
 * while phase, capability and DB info sit in AtomicReferences.
 */
package oracle.cluster.wlm.dbruntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import oracle.cluster.wlm.container.framework.WLMInstanceContext;
import oracle.cluster.wlm.container.framework.WLMUncheckedInternalErrorException;
import oracle.cluster.wlm.container.log.WLMLogger;
import oracle.cluster.wlm.dbwlm.DBWLMServiceCommonImpl;
import oracle.cluster.wlm.util.ExceptionHelper;
import oracle.wlm.rulefacts.DbInstConf;
import oracle.wlm.rulefacts.DbInstData;
import oracle.wlm.rulefacts.DbProblem;
import oracle.wlm.rulefacts.DbrDBInfo;
import oracle.wlm.rulefacts.PolicyInfo;
import oracle.wlm.rulefacts.TopologySnapshot;

public class DBConnectionPool
{

  // Enum to define the current stage of execution for this DB
  public enum DBPoolPhase
  {
    INITIAL_SETUP, COLLECT_METRICS
  };

  // Constructor
  DBConnectionPool(DBRuntime dbRuntime, String dbId, String defDBServiceName)
  {
    // The task scheduler is created at the end of construction, so tasks can be scheduled as soon
    // as the pool exists. The capability and DB info references start empty until getDBTaskResult
    // fills them.
    m_DBRuntime = dbRuntime;
    m_DBID = dbId;
    m_DBDefServiceName = defDBServiceName;
    m_DBConnections = new HashMap<String, DBConnection>();
    m_DBRscSettings = new ResourceSettings();

    m_DBInfo = new AtomicReference<DbrDBInfo>();

    m_PoolCurPhase = new AtomicReference<DBPoolPhase>(DBPoolPhase.INITIAL_SETUP);
    m_WlmInstResult = new HashMap<DBConnection, Future<WLMInstInfo>>();

    m_DBCapability = new AtomicReference<DBCapability>();

    m_SliceCpus = new HashMap<String, Integer>();

    m_DBWLMLogger = m_DBRuntime.getContext().getLogger();

    createDBPoolTaskScheduler();
  }

  String getDBID()
  {
    return m_DBID;
  }

  // Some functions performed on DB connections need to be mutually exclusive
  // for methods here to work properly. To make sure these methods can be
  // used with DB connections directly, they need to be synchronized as well

  synchronized List<DBConnection> getAllDBConnections()
  {
    // Returns a copy, so callers can iterate and run long DB work without holding the pool lock.
    // Later instance up or down events do not change a list already handed out.
    return new ArrayList<DBConnection>(m_DBConnections.values());
  }

  synchronized void removeAllDBConnections()
  {
    // deleteWlmPlan is called on each connection only until one reports success. For example, with
    // three connections where the first returns false and the second true, the third is only
    // terminated. HashMap iteration order decides which connection is asked first.
    boolean planDeleted = false;

    for (String name : m_DBConnections.keySet())
    {
      DBConnection dbConn = m_DBConnections.get(name);

      if (!planDeleted)
      {
        planDeleted = dbConn.deleteWlmPlan();
      }

      /*
       * Terminating a connection means that the connection is closed and all
       * objects should be released and nullified.
       */
      dbConn.terminateConnection();
    }

    m_DBConnections.clear();

    m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINER,
      "All DB connections " + " removed from DB connection pool with DB ID " +
      m_DBID);
  }

  /**
   * Runs synchronously on the caller's thread rather than on the task scheduler, and returns false
   * when the pool has no connections.
   */
  boolean pushWLMAlertMetrics(PCNegativePSMInterval negPSMIntls)
  {
    List<DBConnection> dbConns = getAllDBConnections();

    if (dbConns.size() == 0)
    {
      return false;
    }

    // Do a round-robin approach on the DB connections to post metrics
    m_ConnUsed = (m_ConnUsed + 1) % dbConns.size();
    // m_ConnUsed is shared with execLoadClassifiers and starts at -1, so with three connections
    // successive picks are 0, 1, 2, 0. Taking the modulo of the current size keeps the index in
    // range after connections are removed.
    DBConnection conn = dbConns.get(m_ConnUsed);
    
    // A DB Operations object
    DBOperations operations = new DBOperations();
    operations.postPSMInfo(negPSMIntls).done();
    
    // Execute the cycle for the DB connection retrieved
    WLMDbInstInfo dbInstInfo = (WLMDbInstInfo) conn.executeMetricsCycle(null, 
                                                        null, operations);

    // Report whether the EM alert operation succeeded
    return dbInstInfo.getEMAlertOperOK();

  }
  synchronized DBConnection getDBConnection(String dbInstanceID)
  {
    // Keyed by the instance name used in handleInstanceUp; returns null when nothing is registered
    // under that key.
    return m_DBConnections.get(dbInstanceID);
  }

  /**
   * Copies the runtime's PC-to-CG version into the value later placed in DbrDBInfo, logging only
   * when it actually changes.
   */
  private void updateCGVer()
  {
    int ocrVer = m_DBRuntime.getOCRPcToCgVersion();

    if (m_DBRscSettingsVer != ocrVer)
    {
      m_DBRscSettingsVer = ocrVer;

      m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE,
        "The version of the CG mappings for the database " +
        m_DBID + " is updated as " + ocrVer);
    }
  }

  /*
   * Schedules the DB tasks for the current phase: classifier loading in the
   * initial setup phase, metrics collection otherwise.
   */
  void execDBTask(TopologySnapshot topSnapshot, WLMInstanceContext ctxt,
      PolicyInfo policyInfo, String sliceCpuKnobSP,
      Map<String, Integer> sliceCpuKnobCnts)
  {
    // Drops the previous cycle's futures without waiting on them. getDBTaskResult must therefore
    // run between two execDBTask calls, or the earlier results are lost.
    m_WlmInstResult.clear();

    // A new policy needs its classifier plan in the database before metrics of its PCs can be
    // collected
    if (policyInfo.getVersion() != m_PolicyInfoVer)
    {
      m_PolicyInfoVer = policyInfo.getVersion();
      m_PoolCurPhase.set(DBPoolPhase.INITIAL_SETUP);
    }

    List<DBConnection> dbConns = getAllDBConnections();

    if (m_PoolCurPhase.get() == DBPoolPhase.INITIAL_SETUP)
    {
      execLoadClassifiers(dbConns, topSnapshot, ctxt, policyInfo);
    }
    else if (m_PoolCurPhase.get() == DBPoolPhase.COLLECT_METRICS)
    {
      execCollectMetrics(dbConns, topSnapshot, ctxt, policyInfo,
        sliceCpuKnobSP, sliceCpuKnobCnts);
    }
  }

  private void execLoadClassifiers(List<DBConnection> dbConns,
      TopologySnapshot topSnapshot, WLMInstanceContext ctxt,
      PolicyInfo policyInfo)
  {
    if (dbConns.size() == 0)
    {
      return;
    }

    // New classifiers are loaded through the connections in a round-robin
    // approach
    m_ConnUsed = (m_ConnUsed + 1) % dbConns.size();

    // Get back the next DB connection to use to populate the rule facts objects
    DBConnection conn = dbConns.get(m_ConnUsed);
    // Only one task is scheduled in this phase, so getDBTaskResult sees a single result, and its
    // capability decides the move to COLLECT_METRICS.
    String instID = conn.getDBInstanceID();

    DbInstConf instConf = topSnapshot.getDbInstConfFromInst(instID);

    DBOperations operations = new DBOperations();
    operations.loadClassifiers();
    operations.initRMCheck().rmOperation().done();

    Future<WLMInstInfo> result =
        m_DBTaskScheduler.submit(new MetricsCycleTask(conn, topSnapshot,
            policyInfo, ctxt, operations));

    m_WlmInstResult.put(conn, result);

    m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
      "Scheduled the classifier uploading task for database " +
      m_DBID + " through the instance " + instID);
  }

  private void execCollectMetrics(List<DBConnection> dbConns,
      TopologySnapshot topSnapshot, WLMInstanceContext ctxt,
      PolicyInfo policyInfo, String sliceCpuKnobSP,
      Map<String, Integer> sliceCpuKnobCnts)
  {

    // The capability is stored by getDBTaskResult during INITIAL_SETUP, so reaching this phase
    // without one is treated as an internal error.
    DBCapability dbCap = getDBCap();
    if (dbCap == null)
    {
      //We should never be here
      throw new WLMUncheckedInternalErrorException("Wlmf-3016");
     }

    // compareCG is true only for the first connection in the list. The current plan's CGs are
    // therefore sent once per cycle, and only when the RM is monolithic.
    boolean compareCG = dbCap.getMonolithicRm();
    // rmOper is decided once for the whole cycle: it is true on the first cycle after a reset, or
    // when the last results asked for a DB check.
    boolean rmOper = ((m_MetricsCycleCnt == 0) || m_checkRMnow);

    // The counter wraps at 60, so with no DB problem the RM operation repeats every 60 cycles. For
    // example, a count of 59 gives rmOper false and wraps to 0, so the next cycle runs the RM
    // operation.
    m_MetricsCycleCnt = ((m_MetricsCycleCnt + 1) % CHECKRM_MAX_CNT);
    for (DBConnection conn : dbConns)
    {
      String instID = conn.getDBInstanceID();

      DbInstConf instConf = topSnapshot.getDbInstConfFromInst(instID);
      String spName = instConf.getSpName();
      String sliceName = instConf.getSliceName();

      // Store the information on the slice name from DB for future use on
      // CPU Caging knob down.
      if (spName.equals(sliceCpuKnobSP) &&
          sliceCpuKnobCnts.get(sliceName) != null)
      {
        m_SliceCpus.put(spName, sliceCpuKnobCnts.get(sliceName));
      }

      // Get the current value for CPU count for the slice name
      Integer sliceCpu = m_SliceCpus.get(spName);

      DBOperations operations = new DBOperations(dbCap);

      if (compareCG)
      {
        // Send the CGs of the current resource plan once per cycle
        operations.sendCgs(m_DBRuntime.getCurrentResourcePlan());
        compareCG = false;
      }

      if (rmOper)
      {
       operations.rmOperation();
      }

      // Fetch the slice CPU information from DB if not known yet,
      // otherwise send it to DB
      if (sliceCpu == null)
      {
        // With no cached count, the instance is asked for its slice CPUs. Once a count is cached,
        // it is sent to every instance of that server pool.
        operations.fetchSliceCpus();
      }
      else
      {
        operations.sendSliceCpus(sliceCpu);
      }

      // Fetch the metrics for this instance
      operations.fetchMetrics();

      operations.done();

      // Get future after submit of the task to task scheduler
      // Each future is responsible for executing the operations for one
      // connection in a background Callable thread.
      Future<WLMInstInfo> result =
          m_DBTaskScheduler.submit(new MetricsCycleTask(conn, topSnapshot,
              policyInfo, ctxt, operations));
      // later on extract the value from Future and store as WlmDbInstInfo
      m_WlmInstResult.put(conn, result);

      m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
        "Scheduled the metrics collection task for database " + m_DBID +
        "server pool " + instConf.getSpName() + " instance " +
        conn.getDBInstanceID());
    }
  }

  DBPoolPhase getDBPoolPhase()
  {
    return m_PoolCurPhase.get();
  }

  DBCapability getDBCap()
  {
    return m_DBCapability.get();
  }

  /*
   * This method retrieves the metrics from the DB tasks, updates the DB info
   * and moves to the next phase when appropriate.
   */

  List<WLMPartialMetrics> getDBTaskResult(TopologySnapshot topSnapshot)
  {

    List<WLMPartialMetrics> metricsList = new ArrayList<WLMPartialMetrics>();
    Set<DbInstData> instCPUSet = new HashSet<DbInstData>();

    boolean okToTransition = false;
    DbProblem dbProblem = null;
    String problemInst = null;

    // Future.get blocks until each task finishes, so this method returns only after every task
    // from the last execDBTask has completed or failed.
    for (DBConnection conn : m_WlmInstResult.keySet())
    {
      String instID = conn.getDBInstanceID();
      DbInstConf instConf = topSnapshot.getDbInstConfFromInst(instID);
      try
      {
        Future<WLMInstInfo> out = m_WlmInstResult.get(conn);
        WLMDbInstInfo wlmInfo = (WLMDbInstInfo) out.get();
        
        // Each non-null capability overwrites the stored one, so the last result read wins.
        if (wlmInfo.getDBCap() != null) {
            m_DBCapability.set(wlmInfo.getDBCap());
        }

        metricsList.add(wlmInfo.getWlmInstMetrics());
        
        //create db inst data from db inst info
        //instConf is added in a constructor to retain pool information
        DbInstData instData = new DbInstData(wlmInfo.getDbInstData(), instConf);
        instCPUSet.add(instData);
               
        // choose the db problem with lowest instance ID 
        if ((wlmInfo.getDbProblem() != null) &&
           ((problemInst == null) ||
          (problemInst.compareTo(instID) > 0)))
        {
          dbProblem = wlmInfo.getDbProblem();
          problemInst = instID;
        }

        // In INITIAL_SETUP the flag follows initializedOK of the connection that returned a
        // capability. In COLLECT_METRICS, any connection that is not initialized sets it, which
        // sends the pool back to INITIAL_SETUP.
        if (m_PoolCurPhase.get() == DBPoolPhase.INITIAL_SETUP &&
            wlmInfo.getDBCap() != null)
        {
          okToTransition = conn.initializedOK();
        }
        else if (m_PoolCurPhase.get() == DBPoolPhase.COLLECT_METRICS &&
            !conn.initializedOK())
        {
          okToTransition = true;
        }
      }
      catch (InterruptedException ie)
      {
        throw new WLMUncheckedInternalErrorException("Wlmf-3016", ie);
      }
      catch (ExecutionException ee)
      {
        // The task's failure cause is handed to ExceptionHelper.launderThrowable; if that returns,
        // the loop carries on with the next connection.
        ExceptionHelper.launderThrowable(ee.getCause());
      }
      m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINER,
        "Finished the issued task for database " + m_DBID
          + " instance " + instID + " in the phase "
          + m_PoolCurPhase.get());
    }

    if (m_PoolCurPhase.get() == DBPoolPhase.COLLECT_METRICS)
    {
      updateCGVer();
    }

    // Carried into the next execCollectMetrics call to force the RM operation before the 60-cycle
    // counter would.
    m_checkRMnow = (dbProblem != null && dbProblem.needCheckDB());

    // The snapshot records the phase this cycle ran in, before any transition below.
    DbrDBInfo dbInfo = new DbrDBInfo(m_DBID, m_PoolCurPhase.get(),
        dbProblem, m_DBRscSettingsVer, getDBCap(), instCPUSet);

    m_DBInfo.set(dbInfo);

    // now collect metrics and then transform state
    if (okToTransition)
    {
      m_PoolCurPhase.set(transformPhase(m_PoolCurPhase.get()));

      m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE,
        "The current execution phase for the database " +
        m_DBID + " is transformed to " + m_PoolCurPhase.get());
    }

    return metricsList;
  }

  /**
   * Moving to COLLECT_METRICS marks classifiers loaded on every connection now in the pool,
   * including ones added after the setup task ran. Moving back to INITIAL_SETUP resets the cycle
   * count, so the first metrics cycle after setup runs the RM operation again.
   */
  private DBPoolPhase transformPhase(DBPoolPhase curPhase)
  {
    DBPoolPhase newPhase = curPhase;

    if (curPhase == DBPoolPhase.INITIAL_SETUP)
    {
      for (DBConnection conn : getAllDBConnections())
      {
        conn.setClassifiersLoaded(true);
        conn.newClassifiersLoaded();
      }

      newPhase = DBPoolPhase.COLLECT_METRICS;
    }
    else if (curPhase == DBPoolPhase.COLLECT_METRICS)
    {
      // Go back to initial setup and restart the metrics cycle count
      newPhase = DBPoolPhase.INITIAL_SETUP;

      m_MetricsCycleCnt = 0;
    }

    return newPhase;
  }

  DbrDBInfo getDbrDBInfo()
  {
    return m_DBInfo.get();
  }

  /*
   * Computes for each PC in policyPcServiceMap whether its arrival rate is
   * zero. A PC gets true here if the DB is not open, or if none of its
   * services is the DB default service or one of the instance services.
   */

  Map<String, Boolean> checkArrivalRate(String sliceName, boolean dbNotOpen,
      String dbDefService, Set<String> instServices,
      Map<String, Set<String>> policyPcServiceMap)
  {
    // Example: with sliceName "s1" and dbDefService "def", a PC with services {"sales", "s2:hr"}
    // becomes {"s1:sales", "s2:hr"}. That set lacks "s1:def", so the PC gets false only if
    // instServices holds "s1:sales" or "s2:hr", and true otherwise. The default PC gets false
    // whenever the DB is open.
    Map<String, Boolean> pcZeroARMap = new HashMap<String, Boolean>();
    String dbDefServiceName = sliceName + ":" + dbDefService;

    for (String pcName : policyPcServiceMap.keySet())
    {
      boolean zeroAR = dbNotOpen;

      if (!zeroAR)
      {
        // A policy can have ALL PC
        if (pcName.equals(DBWLMServiceCommonImpl.policySetConst.EPS_DEFAULT_PCNAME
          .value()))
        {
          zeroAR = false;
        }
        else
        {
          // A fresh set is built per PC because removeAll below removes matched entries from it.
          // The caller's map and instServices are left unchanged.
          Set<String> policyServiceSet = new HashSet<String>();

          for (String policyService : policyPcServiceMap.get(pcName))
          {
            // Names without a slice prefix are qualified with sliceName, so every entry contains
            // ':'. instServices entries therefore only match when written in the same
            // slice:service form.
            if (policyService.contains(":")) // check full service else add this
                                             // database
            {
              policyServiceSet.add(policyService);
            }
            else
            // it does not contain DB name part
            {
              policyServiceSet.add(sliceName + ":" + policyService);
            }
          }

          // check for AR on the default service
          zeroAR = !policyServiceSet.contains(dbDefServiceName);

          // add the active services on the instances
          zeroAR = (zeroAR && !policyServiceSet.removeAll(instServices));
        }
      }

      pcZeroARMap.put(pcName, zeroAR);
    }

    return pcZeroARMap;
  }

  /**
   * Called from the constructor. A cached pool starts threads on demand, so one execCollectMetrics
   * call can run a task per connection in parallel.
   */
  void createDBPoolTaskScheduler()
  {
    // Use cached thread pool; one task is submitted per DB connection
    m_DBTaskScheduler = Executors.newCachedThreadPool();

    m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINER,
      "Created the task scheduler for " + " the database with DB ID " +
      m_DBID);
  }

  void destroyDBPoolTaskScheduler()
  {
    // shutdown lets already submitted tasks finish but accepts no new ones. The wait is bounded by
    // SCHEDULER_AWAIT_TERMINATION_TIME seconds, after which Wlmd-2018 is thrown.
    m_DBTaskScheduler.shutdown();

    try
    {
      if (!m_DBTaskScheduler.awaitTermination(SCHEDULER_AWAIT_TERMINATION_TIME,
        TimeUnit.SECONDS))
      {
        throw new WLMUncheckedInternalErrorException("Wlmd-2018", "DB Task",
          null);
      }
    }
    catch (InterruptedException ie)
    {
      throw new WLMUncheckedInternalErrorException("Wlmf-3016", ie);
    }

    // Once this is null, createDBPoolTaskScheduler must run again before execDBTask can schedule
    // anything.
    m_DBTaskScheduler = null;

    m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINER,
      "Destroyed the task scheduler for " + " the database with DB ID " +
      m_DBID);
  }

  synchronized void handleInstanceDown(DbInstConf inst)
  {
    // A down event for an instance with no connection is an internal error, as is an up event for
    // one that already has a connection. Up and down events must therefore alternate per instance
    // name.
    String instanceName = inst.getInstName();
    /*
     * Get the Database connection and close it
     */
    DBConnection dbConn = m_DBConnections.get(instanceName);

    if (dbConn != null)
    {
      /*
       * Closing a connection means to close the actual connection
       */
      dbConn.terminateConnection();

      m_DBConnections.remove(instanceName);

      m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
        "DB Instance ID " + instanceName +
        " removed from DB connection pool with DB ID " + m_DBID);
    }
    else
    {
      throw new WLMUncheckedInternalErrorException("Wlmf-3016");
    }
  }

  synchronized void handleInstanceUp(DbInstConf inst)
  {
    String databaseName = inst.getDbName();
    String instanceName = inst.getInstName();

    DBConnection dbConnection = m_DBConnections.get(instanceName);

    if (dbConnection == null)
    {
      // The provider builds the connection; the pool then holds it until handleInstanceDown or
      // removeAllDBConnections terminates it.
      dbConnection = m_DBRuntime.getDBConnProvider().createDBConnection(inst);
      m_DBConnections.put(instanceName, dbConnection);

      m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
        "DB Instance ID " + instanceName +
        " added to DB connection pool with DB ID " +
        databaseName);
    }
    else
    {
      throw new WLMUncheckedInternalErrorException("Wlmf-3016");
    }
  }

  Map<String, Integer> getDbSliceCpus()
  {
    // Returns the live cache, not a copy, so callers see, and can change, the values used by later
    // metrics cycles.
    return m_SliceCpus;
  }

  // Member variables

  private final String m_DBID;

  private final String m_DBDefServiceName;

  private final Map<String, DBConnection> m_DBConnections;
  // (instance name, connection)

  private final DBRuntime m_DBRuntime;

  private ResourceSettings m_DBRscSettings;

  private int m_DBRscSettingsVer = 0;

  private AtomicReference<DBPoolPhase> m_PoolCurPhase;

  private ExecutorService m_DBTaskScheduler;

  /**
   * Filled by execDBTask and read by getDBTaskResult; keyed by connection, so there is one entry
   * per connection per cycle.
   */
  private Map<DBConnection, Future<WLMInstInfo>> m_WlmInstResult;

  private AtomicReference<DbrDBInfo> m_DBInfo;

  // Seconds to wait for the scheduled tasks to complete on shutdown; if they
  // don't complete in time, an exception is thrown.
  private static final int SCHEDULER_AWAIT_TERMINATION_TIME = 20;

  private AtomicReference<DBCapability> m_DBCapability;

  // Number of metrics cycles after which the RM operation is performed again
  private static final int CHECKRM_MAX_CNT = 60;

  // Collects the number of CPUs used by the DB instances of each server pool
  // on the slice. It is used as the seeding CPU count value sent to a DB
  // instance; it is not hydrated from the Database but used as a cache.
  private Map<String, Integer> m_SliceCpus;

  private long m_PolicyInfoVer = -1;

  private final WLMLogger m_DBWLMLogger;

  private int m_MetricsCycleCnt = 0;
  
  private boolean m_checkRMnow = false;
  
  private int m_ConnUsed = -1;
}
