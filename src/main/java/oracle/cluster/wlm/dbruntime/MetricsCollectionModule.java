/*
 * Runs the metrics collection cycle of DBRuntime. Each run waits for the next sample time, brings
 * the connection pools in line with the topology, has every pool run its database tasks, merges
 * the instances' partial metrics into one PCMetrics per PC, computes each PC's PSM from the
 * policy's objective and hands a copy of the result to the observers. The current metrics, a
 * bounded history and the negative-PSM times are kept for the queries of DBRuntime.
 */
package oracle.cluster.wlm.dbruntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import oracle.cluster.wlm.container.framework.WLMInstanceContext;
import oracle.cluster.wlm.container.framework.WLMUncheckedInternalErrorException;
import oracle.cluster.wlm.container.log.WLMLogger;
import oracle.cluster.wlm.container.log.WLMLogger.WLMLogLevel;
import oracle.wlm.rulefacts.DbInstConf;
import oracle.wlm.rulefacts.DbRuntimeData;
import oracle.wlm.rulefacts.DbrDBInfo;
import oracle.wlm.rulefacts.PolicyInfo;
import oracle.wlm.rulefacts.TopologySnapshot;

public class MetricsCollectionModule extends Observable implements Runnable {

	// seconds between two samples when the settings give none
	private static final int DEFAULT_METRICS_INTERVAL = 5;

	// number of samples kept in the history
	private static final int MAX_HISTORY = 720;

	private final DBRuntime m_DBRuntime;
	private final WLMInstanceContext m_Context;
	private final WLMLogger m_Logger;

	private final LinkedList<WLMInternalMetrics> m_History = new LinkedList<WLMInternalMetrics>();
	private WLMInternalMetrics m_CurrentMetrics;
	private final PCNegativePSMTimestamp m_NegPsmTimestamps = new PCNegativePSMTimestamp();

	private long m_NextSampleTime;
	private boolean m_TaskSchedulersDestroyed = false;

	// slice CPU request for the next cycle: server pool and (slice, CPU count)
	private String m_SliceCpuSP;
	private Map<String, Integer> m_SliceCpus;

	MetricsCollectionModule(DBRuntime dbRuntime, WLMInstanceContext ctxt) {
		m_DBRuntime = dbRuntime;
		m_Context = ctxt;
		m_Logger = ctxt.getLogger();
	}

	/**
	 * Placeholder metrics with zero arrival for every PC on every instance, so there are current
	 * metrics before the first cycle.
	 */
	void genSampleMetrics() {
		TopologySnapshot topology = m_DBRuntime.getWLMMediator().getTopologySnapshot();
		PolicyInfo policy = m_DBRuntime.getPolicyInfo();
		List<WLMPartialMetrics> partials = new ArrayList<WLMPartialMetrics>();
		for (DbInstConf conf : topology.getAllDbInstConfs())
			partials.add(DBConnection.getMissingMetrics(conf.getSpName(), conf.getSliceName(), policy.getPCNames()));

		Date now = new Date();
		synchronized (this) {
			m_CurrentMetrics = summarize(topology, policy, now, now, partials);
		}
	}

	void initMonitorTaskVars() {
		m_NextSampleTime = System.currentTimeMillis();
		if (m_TaskSchedulersDestroyed) {
			for (DBConnectionPool pool : m_DBRuntime.getDBConnectionMgr().getAllDBConnectionPools())
				pool.createDBPoolTaskScheduler();
			m_TaskSchedulersDestroyed = false;
		}
	}

	/**
	 * One collection cycle.
	 */
	@Override
	public void run() {
		long waitTime = m_NextSampleTime - System.currentTimeMillis();
		if (waitTime > 0) {
			try {
				Thread.sleep(waitTime);
			} catch (InterruptedException ie) {
				throw new WLMUncheckedInternalErrorException("Wlmf-3016", ie);
			}
		}
		m_NextSampleTime += 1000L * getMetricsInterval();
		Date start = new Date();

		TopologySnapshot topology = m_DBRuntime.getWLMMediator().getTopologySnapshot();
		PolicyInfo policy = m_DBRuntime.getPolicyInfo();
		DBConnectionMgr connMgr = m_DBRuntime.getDBConnectionMgr();
		connMgr.updateTopology(topology);

		String sliceCpuSP;
		Map<String, Integer> sliceCpus;
		synchronized (this) {
			sliceCpuSP = m_SliceCpuSP;
			sliceCpus = m_SliceCpus;
			m_SliceCpuSP = null;
			m_SliceCpus = null;
		}

		List<DBConnectionPool> pools = connMgr.getAllDBConnectionPools();
		for (DBConnectionPool pool : pools)
			pool.execDBTask(topology, m_Context, policy, sliceCpuSP, sliceCpus);
		List<WLMPartialMetrics> partials = new ArrayList<WLMPartialMetrics>();
		for (DBConnectionPool pool : pools)
			partials.addAll(pool.getDBTaskResult(topology));

		WLMInternalMetrics metrics = summarize(topology, policy, start, new Date(), partials);
		m_NegPsmTimestamps.update(metrics);
		synchronized (this) {
			m_CurrentMetrics = metrics;
			m_History.addLast(metrics);
			if (m_History.size() > MAX_HISTORY)
				m_History.removeFirst();
		}
		m_Logger.log(WLMLogLevel.FINE, "Collected metrics " + metrics);

		setChanged();
		notifyObservers(new WLMInternalMetrics(metrics));
	}

	/**
	 * Merges the partial metrics by PC, drops the zero-arrival slices and computes the PSMs.
	 */
	private WLMInternalMetrics summarize(TopologySnapshot topology, PolicyInfo policy,
			Date start, Date end, List<WLMPartialMetrics> partials) {
		Map<String, List<SPSliceMetrics>> pcSlices = new LinkedHashMap<String, List<SPSliceMetrics>>();
		for (WLMPartialMetrics partial : partials) {
			for (PCMetrics pcMetrics : partial.getPCMetrics()) {
				if (pcSlices.get(pcMetrics.getPCName()) == null)
					pcSlices.put(pcMetrics.getPCName(), new ArrayList<SPSliceMetrics>());
				pcSlices.get(pcMetrics.getPCName()).addAll(pcMetrics.getSPSlices());
			}
		}
		List<PCMetrics> merged = new ArrayList<PCMetrics>();
		for (Map.Entry<String, List<SPSliceMetrics>> entry : pcSlices.entrySet())
			merged.add(new PCMetrics(entry.getKey(),
					entry.getValue().toArray(new SPSliceMetrics[entry.getValue().size()])));

		WLMInternalMetrics metrics = new WLMInternalMetrics(topology.getSystemName(), start, end,
				new WLMPartialMetrics(merged));
		metrics.compress();
		for (PCMetrics pcMetrics : metrics.getPCMetrics())
			pcMetrics.calculatePSM(policy.getPerfObj(pcMetrics.getPCName()));
		return metrics;
	}

	private int getMetricsInterval() {
		try {
			return DBRuntimeProperties.getInstance().getIntProperty("dbruntime.metrics_interval");
		} catch (NumberFormatException nfe) {
			return DEFAULT_METRICS_INTERVAL;
		} catch (IOException ioe) {
			return DEFAULT_METRICS_INTERVAL;
		}
	}

	void destroyDBMetricsTaskScheduler() {
		for (DBConnectionPool pool : m_DBRuntime.getDBConnectionMgr().getAllDBConnectionPools())
			pool.destroyDBPoolTaskScheduler();
		m_TaskSchedulersDestroyed = true;
	}

	synchronized void updateSpSliceCpus(String spName, Map<String, Integer> sliceCpus) {
		m_SliceCpuSP = spName;
		m_SliceCpus = new HashMap<String, Integer>(sliceCpus);
	}

	DbRuntimeData getDbRuntimeData() {
		List<DbrDBInfo> dbInfos = new ArrayList<DbrDBInfo>();
		for (DBConnectionPool pool : m_DBRuntime.getDBConnectionMgr().getAllDBConnectionPools()) {
			if (pool.getDbrDBInfo() != null)
				dbInfos.add(pool.getDbrDBInfo());
		}
		return new DbRuntimeData(dbInfos);
	}

	/**
	 * Copies of the samples of the history that lie within [startTime, endTime].
	 */
	synchronized List<WLMInternalMetrics> getMetrics(Date startTime, Date endTime) {
		List<WLMInternalMetrics> result = new ArrayList<WLMInternalMetrics>();
		for (WLMInternalMetrics metrics : m_History) {
			if (!metrics.getStartTimestamp().before(startTime) && !metrics.getEndTimestamp().after(endTime))
				result.add(new WLMInternalMetrics(metrics));
		}
		return result;
	}

	synchronized WLMInternalMetrics getCurrentMetrics() {
		return new WLMInternalMetrics(m_CurrentMetrics);
	}

	void addMetricsObserver(Observer obj) {
		addObserver(obj);
	}

	PCNegativePSMTimestamp getNegPsmTimestamps() {
		return m_NegPsmTimestamps;
	}
}
