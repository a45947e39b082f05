/*
 * Records, for one metrics cycle of a DBConnection, which extra operations to run and the data
 * they need. Callers chain the mutators, each returning this, and then call done(); after done()
 * every mutator throws IllegalStateException. Each mutator except pushPcPolicyInfo also throws
 * when its operation was already requested. The connection side reads the plan through the do...
 * and get... accessors, and a getter throws if its value was never supplied. Two operations depend
 * on the DBCapability given at construction and are rejected when it is absent or lacks the needed
 * knob.
 */
package oracle.cluster.wlm.dbruntime;

/**
 * Holder class to define the operations beyond the metrics cycle that
 * should be invoked by a {@link DBConnection}
 */
public class DBOperations {

  /**
   * Null when built with the no-argument constructor; then dbCapKnown is false and sendSliceCpus
   * and pushPcPolicyInfo always throw.
   */
  private DBCapability m_dbCap = null;
  private boolean m_loadClassifiers = false;
  private boolean m_initRMCheck = false;
  private boolean m_fetchMetrics = false;
  private boolean m_fetchSliceCpus = false;
  /**
   * Null means there are no settings to send; doSendCgs and getCgs test this, so sendCgs(null)
   * leaves the operation unrequested.
   */
  private ResourceSettings m_cgs = null;
  /**
   * -1 marks that there is no CPU count to send; any other value, including 0, counts as
   * requested.
   */
  private int m_sliceCpus = -1;
  private PCNegativePSMInterval m_negPSMIntls = null;
  private boolean m_pushPcPolicyInfo = false;
  private boolean m_rmOperation = false;
  private boolean m_done = false;

  DBOperations() {}

  DBOperations(DBCapability dbCap) {
    m_dbCap = dbCap;
  }

  DBOperations loadClassifiers() {
    if (m_done) {
      throw new IllegalStateException();
    }
    if (m_loadClassifiers) {
      throw new IllegalStateException();
    }
    m_loadClassifiers = true;
    return this;
  }

  // Perform RM check/activation for DBs that require it
  DBOperations initRMCheck() {
    if (m_done) {
      throw new IllegalStateException();
    }
    if (m_initRMCheck) {
      throw new IllegalStateException();
    }
    m_initRMCheck = true;
    return this;
  }

  DBOperations fetchMetrics() {
    if (m_done) {
      throw new IllegalStateException();
    }
    if (m_fetchMetrics) {
      throw new IllegalStateException();
    }
    m_fetchMetrics = true;
    return this;
  }

  DBOperations sendCgs(ResourceSettings cgs) {
    if (m_done) {
      throw new IllegalStateException();
    }
    if (m_cgs != null) {
      throw new IllegalStateException();
    }
    m_cgs = cgs;
    return this;
  }

  DBOperations rmOperation() {
    if (m_done) {
      throw new IllegalStateException();
    }
    if (m_rmOperation) {
      throw new IllegalStateException();
    }
    m_rmOperation = true;
    return this;
  }

  DBOperations fetchSliceCpus() {
    if (m_done) {
      throw new IllegalStateException();
    }
    if (m_fetchSliceCpus) {
      throw new IllegalStateException();
    }
    m_fetchSliceCpus = true;
    return this;
  }

  DBOperations sendSliceCpus(int cpus) {
    if (m_done) {
      throw new IllegalStateException();
    }
    if (m_sliceCpus != -1) {
      throw new IllegalStateException();
    }
    if (m_dbCap == null) {
      // This case should wait until DB caps have been fetched
      throw new IllegalStateException();
    }
    // A slice CPU count is accepted only when the capability reports the instance caging knob; for
    // example, a capability whose getInstCagingKnob is false makes sendSliceCpus(4) throw.
    if (!m_dbCap.getInstCagingKnob()) {
      throw new IllegalStateException();
    }
    m_sliceCpus = cpus;
    return this;
  }

  DBOperations postPSMInfo(PCNegativePSMInterval psmInfo) {
    if (m_done) {
      throw new IllegalStateException();
    }
    if (m_negPSMIntls != null) {
      throw new IllegalStateException();
    }
    m_negPSMIntls = psmInfo;
    return this;
  }

  DBOperations pushPcPolicyInfo() {
    if (m_done) {
      throw new IllegalStateException();
    }
    // Unlike the other mutators, this one does not check for an earlier request, so calling it
    // twice before done() just leaves the flag true.
    if (m_dbCap == null) {
      // This case should wait until DB caps have been fetched
      throw new IllegalStateException();
    }
    if (!m_dbCap.getPcPolicyInfo()) {
      throw new IllegalStateException();
    }
    m_pushPcPolicyInfo = true;
    return this;
  }

  /**
   * Seals the plan against further mutators; a second call throws, while the reading accessors
   * keep working afterwards.
   */
  DBOperations done() {
    if (m_done) {
      throw new IllegalStateException();
    }

    m_done = true;
    return this;
  }

  boolean dbCapKnown() {
    return (m_dbCap != null);
  }

  /**
   * Throws instead of returning null, so callers test dbCapKnown first.
   */
  DBCapability getDBCap() {
    if (m_dbCap == null) {
      throw new IllegalStateException();
    }
    return m_dbCap;
  }

  boolean doLoadClassifiers() {
    return m_loadClassifiers;
  }

  boolean doRmOperation() {
    return m_rmOperation;
  }

  boolean doFetchMetrics() {
    return m_fetchMetrics;
  }

  boolean doInitRMCheck() {
    return m_initRMCheck;
  }

  boolean doSendCgs() {
    return (m_cgs != null);
  }

  ResourceSettings getCgs() {
    if (m_cgs == null) {
      throw new IllegalStateException();
    }
    return m_cgs;
  }

  boolean doFetchSliceCpus() {
    return m_fetchSliceCpus;
  }

  boolean doSendSliceCpus() {
    return (m_sliceCpus != -1);
  }

  int getSliceCpus() {
    if (m_sliceCpus == -1) {
      throw new IllegalStateException();
    }
    return m_sliceCpus;
  }

  boolean doPostPSMInfo() {
    return (m_negPSMIntls != null);
  }

  boolean doPushPcPolicyInfo() {
    return m_pushPcPolicyInfo;
  }

  PCNegativePSMInterval getNegPSMIntls() {
    if (m_negPSMIntls == null) {
      throw new IllegalStateException();
    }
    return m_negPSMIntls;
  }

  @Override
  public String toString() {
    // Lists every field, including the null and -1 sentinels and the done flag; MetricsCycleTask
    // writes this text to the FINEST log before each cycle.
    StringBuilder output = new StringBuilder("DBOperations (");
    output.append(" DBCapability: " + m_dbCap);
    output.append(" loadClassifiers: " + m_loadClassifiers);
    output.append(" initRMCheck: " + m_initRMCheck);
    output.append(" fetchMetrics: " + m_fetchMetrics);
    output.append(" fetchSliceCpus: " + m_fetchSliceCpus);
    output.append(" updatedCGs: " + m_cgs);
    output.append(" sliceCpus: " + m_sliceCpus);
    output.append(" PCNegativePSMInterval: " + m_negPSMIntls);
    output.append(" pushPcPolicyInfo: " + m_pushPcPolicyInfo);
    output.append(" rmOperation: " + m_rmOperation);
    output.append(" Done: " + m_done);

    return output.toString();
  }
}
