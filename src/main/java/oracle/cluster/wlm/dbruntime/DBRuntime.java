/*
 * Runs the database side of the workload manager as a WLMComponent. init builds the connection
 * manager, collection module, alert task and resource plan; crossRegister fetches the policy;
 * activateTasks starts one scheduler that runs collection cycles back to back and another that
 * runs the alert task every 30 seconds. deactivateTasks stops both schedulers, and unRegister
 * clears the plan and drops all connections. In between, queries about CG mappings, slice CPUs,
 * instance caging and metrics are delegated to the collection module, plan and connection pools,
 * and assertStillOK reports failures of the scheduled tasks.
 */
package oracle.cluster.wlm.dbruntime;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import oracle.cluster.wlm.container.framework.WLMComponent;
import oracle.cluster.wlm.container.framework.WLMInstanceContext;
import oracle.cluster.wlm.container.framework.WLMMediator;
import oracle.cluster.wlm.container.framework.WLMSingleStep;
import oracle.cluster.wlm.container.framework.WLMUncheckedInternalErrorException;
import oracle.cluster.wlm.container.log.WLMLogger;
import oracle.cluster.wlm.container.log.WLMLogger.WLMLogLevel;
import oracle.cluster.wlm.util.ExceptionHelper;
import oracle.cluster.wlm.util.WLMScheduledThreadPoolExecutor;
import oracle.wlm.event.WLMEventRegistrator;
import oracle.wlm.rulefacts.DbRuntimeData;
import oracle.wlm.rulefacts.PolicyInfo;
import oracle.wlm.rulefacts.TopologySnapshot;

/**
 * DBRuntime is the control module in charge of coordinating all the DB instances
 * and collecting the monitoring information about the DB resources.
 * The main task of DBRuntime is to collect this information with the help of
 * the MetricsCollectionModule, which runs the metrics collection cycle, and to
 * keep the current CG mappings in a ResourcePlan.
 *
 * DBRuntime gets a PolicyInfo from the WLMMediator after cross registration and a
 * new PolicyInfo is fetched if there are any policy or policy set updates that are
 * performed during the runtime.
 */
public class DBRuntime extends WLMComponent implements WLMSingleStep {

  /**
   * Used as the fixed delay between the end of one alert run and the start of the next, so alert
   * runs start at least 30 s apart.
   */
  private final int EM_ALERT_TASK_DELAY = 30000; //in milliseconds

  // Timeout used while waiting for executor threads to stop
  private final int SCHEDULER_AWAIT_TERMINATION_TIME = 314; // in seconds

  // thread pool to coordinate the execution of the alert cycle on the threads
  private ScheduledExecutorService m_EMAlertScheduler;
  //  The future for the actual execution of the EM Alert Cycle Task
  private ScheduledFuture<?> m_EMAlertTaskFuture = null;
  //  The DBConnectionMgr that is responsible to store the references to all the DBConnection Pools
  private DBConnectionMgr m_DBConnMgr;
  // The Metrics Collection Module
  private MetricsCollectionModule m_CollectionModule;
  // thread pool to coordinate the execution of the metric collection cycle on the threads
  private ScheduledExecutorService m_CollectionModuleScheduler;
  //  The future for the actual execution of the Metrics Collection Cycle Task
  private ScheduledFuture<?> m_CollectionModuleResult;

  //  The Task to be used for the EM Alert cycle
  private EMAlertTask m_EMAlertTask;
  //  The ResourcePlan that stores the current CG mappings
  private ResourcePlan m_RscPlan;
  //  Logger for the DBWLM
  private final WLMLogger m_WLMLogger = m_WLMInstanceContext.getLogger();
  //  The policyInfo associated with this instance
  private PolicyInfo m_PolicyInfo;

  // DB connection provider
  private DBConnectionProvider m_DBConnProvider;

  /**
   * Creates the DBRuntime with the given mediator, context and DB connection provider
   */
  public DBRuntime(WLMMediator mediator, WLMInstanceContext ctxt,
                   DBConnectionProvider dbConnProvider) {
    // The logger field initializer runs only after this super call returns, so it reads the
    // context as the superclass constructor left it.
    super(mediator, ctxt);
    m_WLMMediator = mediator;
    m_DBConnProvider = dbConnProvider;
  }

  /**
   * Creates the collaborators that every later lifecycle step and query dereferences, so init must
   * run before any of them.
   */
  @Override
  protected void init() {
    m_DBConnMgr = new DBConnectionMgr(this);
    m_CollectionModule = new MetricsCollectionModule(this, m_WLMInstanceContext);
    m_EMAlertTask = new EMAlertTask(this, m_WLMInstanceContext);
    m_RscPlan = new ResourcePlan();
    m_WLMLogger.log(WLMLogLevel.FINEST, "Initialized dbruntime successfully");
  }

  /**
   * The policy is fetched once here, and later changes arrive through updatePolicySetOrPolicy;
   * updateResourcePlan and getCurrentResourcePlan read m_PolicyInfo, so they need this step first.
   */
  @Override
  protected void crossRegister() {
    m_PolicyInfo = m_WLMMediator.getPolicyInfo();
    m_CollectionModule.genSampleMetrics();
    m_WLMLogger.log(WLMLogLevel.FINEST, "crossRegistered dbruntime successfully");
  }

  @Override
  protected void activateTasks() {
    // Resets the collection module's task state before scheduling, because a zero initial delay
    // may start the first run at once.
    m_CollectionModule.initMonitorTaskVars();

    // start the collection task
    m_CollectionModuleScheduler = new WLMScheduledThreadPoolExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          // The creation time in milliseconds helps tell apart the monitor threads of different
          // activations.
          return new Thread(r, "Monitor Thread " + new Date().getTime());
        }
      }, m_WLMInstanceContext, true, "DBRuntime Monitor");
    // A one-nanosecond fixed delay with no initial delay starts each collection cycle as soon as
    // the previous one ends. If a run throws, later runs are suppressed and the future completes
    // exceptionally, which assertStillOK then reports.
    m_CollectionModuleResult =
        m_CollectionModuleScheduler.scheduleWithFixedDelay(m_CollectionModule, 0, 1,
                                                           TimeUnit.NANOSECONDS);
    m_WLMLogger.log(WLMLogLevel.FINER, "The Monitor Task has been started");

    // start the EM alert task
    m_WLMLogger.log(WLMLogLevel.FINER,
                    "m_EMAlertTaskFuture=" + m_EMAlertTaskFuture + " isDone()=" +
                    ((m_EMAlertTaskFuture != null) ? m_EMAlertTaskFuture.isDone() : "nil"));
    m_EMAlertScheduler = new WLMScheduledThreadPoolExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          return new Thread(r, "EM Alert Thread " + new Date().getTime());
        }
      }, m_WLMInstanceContext, true, "DBRuntime EM Alert");

    // The first alert run starts immediately, and each later run waits 30000 ms after the previous
    // one finishes.
    m_EMAlertTaskFuture =
        m_EMAlertScheduler.scheduleWithFixedDelay(m_EMAlertTask, 0, EM_ALERT_TASK_DELAY,
                                                  TimeUnit.MILLISECONDS);
    m_WLMLogger.log(WLMLogLevel.FINER, "EM Alert Task has been started");
  }

  /**
   * Stops the collection scheduler before the alert scheduler and waits for each to finish. Each
   * field is set to null after its shutdown, so a repeated call skips that scheduler. The asserts
   * are checked only when the JVM runs with assertions enabled.
   */
  @Override
  protected void deactivateTasks() {
    try {
      m_WLMLogger.log(WLMLogLevel.FINEST, "Attempting to deactivate Monitor task now");

      // Shut down the collection task and wait for completion
      assert m_CollectionModuleResult != null : "Attempting to deactivate Monitor task when its not activated.";
      if (m_CollectionModuleScheduler != null) {
        m_CollectionModuleScheduler.shutdown();
        // This might wait for some time if the collection task is currently executing
        if (!m_CollectionModuleScheduler.awaitTermination(SCHEDULER_AWAIT_TERMINATION_TIME,
                                                          TimeUnit.SECONDS)) {
          // Each scheduler gets 314 seconds on its own, so stopping both can block this method for
          // up to 628 seconds before it throws.
          throw new WLMUncheckedInternalErrorException("Wlmd-2018", "Collection Task", null);
        }
        m_CollectionModuleScheduler = null;

        // The metrics task scheduler is torn down only after the monitor scheduler has terminated,
        // so no collection cycle is still running when it goes.
        m_CollectionModule.destroyDBMetricsTaskScheduler();

        m_WLMLogger.log(WLMLogLevel.FINER, "The Monitor Task has been terminated");
      }
      // Shut down the EM alert task and wait for completion
      assert m_EMAlertTaskFuture != null : "Attempting to deactivate EM Alert task when its not activated.";
      if (m_EMAlertScheduler != null) {
        m_EMAlertScheduler.shutdown();
        if (!m_EMAlertScheduler.awaitTermination(SCHEDULER_AWAIT_TERMINATION_TIME,
                                                 TimeUnit.SECONDS)) {
          throw new WLMUncheckedInternalErrorException("Wlmd-2018", "EM Alert Task", null);
        }
        m_EMAlertScheduler = null;
        m_WLMLogger.log(WLMLogLevel.FINER, "EM Alert Task has been terminated");
      }
    } catch (InterruptedException ie) {
      // An interrupt while waiting is rethrown unchecked, and the scheduler being waited on keeps
      // its non-null field.
      throw new WLMUncheckedInternalErrorException("Wlmf-3016", ie);
    }
  }

  @Override
  protected void unRegister() {
    // Clears the plan's resource settings before the connections go, so no settings outlive this
    // registration.
    m_RscPlan.deleteResourceSettings();

    // Remove references to all pools after deactivation
    m_DBConnMgr.removeAllDBConnections();

    m_WLMLogger.log(WLMLogLevel.INFO, "Unregistered dbruntime successfully");
  }

  @Override
  protected void destroy() {
    m_WLMLogger.log(WLMLogLevel.INFO, "Destroyed dbruntime successfully");
  }

  /**
   * The future of a periodic task is done only when a run threw or the task was cancelled. In the
   * first case get throws ExecutionException, and its cause goes to
   * ExceptionHelper.launderThrowable; a cancellation is wrapped like any other exception. A future
   * that is still running is left alone.
   */
  @Override
  public void assertStillOK() {
    // If this component is currently activated, check for any unexpected
    // exceptions thrown by the collection and EM Alert tasks
    if (m_Status == ComponentStatus.ACTIVATED) {
      try {
        assert m_CollectionModuleResult != null : "Metrics Collection Task not started";
        if (m_CollectionModuleResult.isDone()) {
          m_CollectionModuleResult.get(); // don't ignore the result
        }

        assert m_EMAlertTaskFuture != null : "EM Alert Task not started";
        if (m_EMAlertTaskFuture.isDone()) {
          m_EMAlertTaskFuture.get(); // don't ignore the result
        }
      } catch (ExecutionException ee) {
        ExceptionHelper.launderThrowable(ee.getCause());
      } catch (Exception e) {
        throw new WLMUncheckedInternalErrorException("Wlmf-3016", e);
      }
    }
  }

  /**
   * Single-step hook: only the collection scheduler is stepped, and it must already exist, so
   * activateTasks has to have run.
   */
  @Override
  public void runTask() {
    assert m_WLMInstanceContext.singleStepEnabled();
    m_WLMLogger.log(WLMLogLevel.FINEST, "Running collection task");
    ((WLMScheduledThreadPoolExecutor) m_CollectionModuleScheduler).runTask();
  }

  /**
   * Takes both schedulers out of single-step mode, not just the collection one.
   */
  @Override
  public void setFreeRunning() {
    assert m_WLMInstanceContext.singleStepEnabled();
    m_WLMLogger.log(WLMLogLevel.FINEST, "Switching to free-running mode");
    ((WLMScheduledThreadPoolExecutor) m_CollectionModuleScheduler).setFreeRunning();
    ((WLMScheduledThreadPoolExecutor) m_EMAlertScheduler).setFreeRunning();
  }

  PolicyInfo getPolicyInfo() {
    return m_PolicyInfo;
  }

  /**
   * The diff is applied to the plan's OCR settings, and the second log line reads them back
   * filtered by the current policy's PC names.
   */
  public void updateResourcePlan(ResourceSettings diffSettings) {
    m_RscPlan.updateOcrResourceSettings(diffSettings);

    m_WLMLogger.log(WLMLogLevel.FINEST,
                    "DBWLM finished updating the CG mappings successfully");
    m_WLMLogger.log(WLMLogLevel.FINEST,
                    "CG mappings in OCR are " +
                    m_RscPlan.getOcrResourceSettings(m_PolicyInfo.getPCNames()));
  }

  public ResourceSettings getCurrentResourcePlan() {
    m_WLMLogger.log(WLMLogLevel.FINEST, "DBWLM started to query the current CG mappings");
    // Restricts the OCR mappings to the PC names of the policy fetched at cross registration or at
    // the last policy update.
    ResourceSettings rsrc =
      m_RscPlan.getOcrResourceSettings(m_PolicyInfo.getPCNames());
    m_WLMLogger.log(WLMLogLevel.FINEST, "CG mappings in OCR are " + rsrc);
    return rsrc;
  }

  /*
   * Get the PC-CG mapping version which stored in OCR
   * along with the 'current' mapping
   */
  int getOCRPcToCgVersion() {
    return m_RscPlan.getPcToCgVersion();
  }

  /**
   * Validates the whole map before changing anything, so one bad entry leaves every slice
   * untouched. For example, {A=2, B=0} fails the count check on B, and {A=2, C=3} with caging map
   * {A=false} fails on A, while C, absent from that map, passes.
   */
  public void updateSpSliceCpus(String spName, Map<String, Integer> sliceCpus) {
    m_WLMLogger.log(WLMLogLevel.FINEST,
                    "Trying to update the SliceCpus to be " + sliceCpus +
                    " for Server Pool " + spName);
    for (String sliceName : sliceCpus.keySet()) {
      //check whether the cpu counts are valid
      int cpuCnt = sliceCpus.get(sliceName);
      if (cpuCnt < 1) {
        throw new IllegalArgumentException();
      }
    }

    // A slice whose pool has no fetched capability maps to false here and is therefore rejected
    // below.
    Map<String, Boolean> cagingSlices = instCagingKnobAvail(spName);

    for (String sliceName : sliceCpus.keySet()) {
      //check whether instance caging is available for each known slice
      if (cagingSlices.containsKey(sliceName) && !cagingSlices.get(sliceName)) {
        throw new IllegalArgumentException();
      }
    }

    //we can update only after all checks pass
    m_CollectionModule.updateSpSliceCpus(spName, sliceCpus);
  }

  /**
   * Maps each pooled database belonging to the server pool to whether it reports the instance
   * caging knob. A pool without a fetched capability counts as unavailable, and a slice with no
   * pool is simply absent from the result.
   */
  public Map<String, Boolean> instCagingKnobAvail(String spName) {
    Map<String, Boolean> results = new HashMap<String, Boolean>();
    Set<String> sliceNames = getSlicesForSP(spName);

    for (DBConnectionPool dbPool : m_DBConnMgr.getAllDBConnectionPools()) {
      if (!sliceNames.contains(dbPool.getDBID())) {
        continue;
      }

      boolean knobAvailable =
          (dbPool.getDBCap() != null && dbPool.getDBCap().getInstCagingKnob());
      results.put(dbPool.getDBID(), knobAvailable);
    }

    if (m_WLMLogger.isLoggable(WLMLogLevel.FINEST)) {
      m_WLMLogger.log(WLMLogLevel.FINEST,
                      "Server Pool " + spName + " instCagingKnobAvail: " +
                      results);
    }

    return results;
  }

  private Set<String> getSlicesForSP(final String spName) {

    //take the snapshot of the current instances
    Set<String> spNames = new HashSet<String>();
    // getDbInstSetForSPs takes a set of pool names, so the single name is wrapped. Two instances
    // of the same database yield a single slice name in the result.
    spNames.add(spName);
    TopologySnapshot curTop = m_WLMMediator.getTopologySnapshot();

    Set<String> sliceNames = new HashSet<String>();
    for (String instName : curTop.getDbInstSetForSPs(spNames)) {
      sliceNames.add(curTop.getDbInstConfFromInst(instName).getDbName());
    }

    return sliceNames;
  }

  /*
   * Get the topology, mapping, and other metrics data
   * from DBRuntime
   */
  public DbRuntimeData getDbRuntimeData() {
    return m_CollectionModule.getDbRuntimeData();
  }

  public int[] getMinMaxCG() {
    m_WLMLogger.log(WLMLogLevel.INFO,
                    "DBWLM started to query the Min/Max CG mappings");
    return m_RscPlan.getMinMaxCG();
  }

  DBConnectionMgr getDBConnectionMgr() {
    return m_DBConnMgr;
  }


  WLMMediator getWLMMediator() {
    return m_WLMMediator;
  }

  MetricsCollectionModule getMetricsCollectMod() {
    return m_CollectionModule;
  }

  public List<WLMInternalMetrics> getMetrics(Date startTime, Date endTime) {
    return m_CollectionModule.getMetrics(startTime, endTime);
  }

  public WLMInternalMetrics getCurrentMetrics() {
    return m_CollectionModule.getCurrentMetrics();
  }

  public void addMetricsObserver(Observer obj) {
    m_CollectionModule.addMetricsObserver(obj);
  }

  /**
   * Synchronized so that concurrent policy notifications apply one at a time. Outside the
   * ACTIVATED state the notification is ignored and the current policy stays. Clearing the
   * settings drops the mappings kept under the previous policy.
   */
  @Override
  public synchronized void updatePolicySetOrPolicy() {
    if (m_Status != ComponentStatus.ACTIVATED) {
      return;
    }

    m_PolicyInfo = m_WLMMediator.getPolicyInfo();
    m_RscPlan.deleteResourceSettings();
  }


  /**
   * The alert task itself is the registrator, so listeners register directly with it.
   */
  public WLMEventRegistrator<EMAlertEvent> getEMAlertEventRegistrator() {
    return m_EMAlertTask;
  }

  WLMInstanceContext getContext() {
    return m_WLMInstanceContext;
  }

  PCNegativePSMTimestamp getNegPsmTimestamps() {
    return m_CollectionModule.getNegPsmTimestamps();
  }

  DBConnectionProvider getDBConnProvider() {
    return m_DBConnProvider;
  }
}
