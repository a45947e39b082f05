/*
 * Holds an instance's data, partial metrics, problem record, capability and two flags in final
 * fields, and checks whether the collected metrics can be used. Two constructors copy an existing
 * object while swapping in either new instance data or a new push flag. The shortest constructor
 * leaves problem and capability null and sets both flags to false. isValidMetrics walks every PC's
 * slices. It throws an internal error when the structure is wrong, and it logs a warning and
 * returns false when values are NaN, negative or inconsistent, or add up to more than full
 * utilization.
 */
package oracle.cluster.wlm.dbruntime;

import java.util.Formatter;

import oracle.cluster.wlm.container.framework.WLMUncheckedInternalErrorException;
import oracle.cluster.wlm.container.log.WLMLogger;
import oracle.wlm.rulefacts.DbInstData;
import oracle.wlm.rulefacts.DbProblem;

/**
 * Instance data and metrics of a DB instance.
 */
public class WLMDbInstInfo implements WLMInstInfo {

	private final DbInstData m_instData;
	private final WLMPartialMetrics m_wlmMetrics;
	private final DBCapability m_dbCap;
	private final DbProblem m_dbProblem;
	private final boolean m_pushPcPolicyInfo;
	private final boolean m_EMAlertOperOK;

	/* 
	 * Once an object of this class is constructed no change is permitted.
	 */
	public WLMDbInstInfo(DbInstData instData, WLMPartialMetrics metrics, DbProblem dbProblem, DBCapability dbCap, 
							boolean emAlertOperOK, boolean pushPcPolicyInfo) {
		m_instData = instData;
		m_wlmMetrics = metrics;
		m_dbProblem = dbProblem;
		m_dbCap= dbCap;
		m_EMAlertOperOK= emAlertOperOK;
		m_pushPcPolicyInfo = pushPcPolicyInfo;
	}
	
	/**
	 * Copies every field from info except the instance data, which is replaced.
	 */
	public WLMDbInstInfo(WLMDbInstInfo info, DbInstData instData){
		this(instData, 
			  info.getWlmInstMetrics(), 
			  info.getDbProblem(), 
		 	  info.getDBCap(),
		 	  info.getEMAlertOperOK(),
		 	  info.getPushPcPolicyInfo());
	}

	/**
	 * Copies every field from info except the push flag.
	 */
	public WLMDbInstInfo(WLMDbInstInfo info, boolean pushPcPolicyInfo){
	 	this(info.getDbInstData(), 
			 	  info.getWlmInstMetrics(), 
			 	  info.getDbProblem(), 
			 	  info.getDBCap(),
			 	  info.getEMAlertOperOK(),
			 	  pushPcPolicyInfo);
	}

	public WLMDbInstInfo(DbInstData data, WLMPartialMetrics metrics) {
		this(data, metrics, null, null, false, false);
	}

	public boolean getPushPcPolicyInfo() {
		return m_pushPcPolicyInfo;
	}

	public WLMPartialMetrics getWlmInstMetrics() {
		return m_wlmMetrics;
	}
	
	public DbInstData getDbInstData(){
		return m_instData;
	}

	public DBCapability getDBCap() {
		return m_dbCap;
	}
	
	public DbProblem getDbProblem(){
		return m_dbProblem;
	}
	
	public boolean getEMAlertOperOK(){
		return m_EMAlertOperOK;
	}

	/**
	 * Checks the collected metrics; logs a warning and returns false
	 * if they are invalid, negative or overloaded.
	 */
	public boolean isValidMetrics(WLMLogger logger) {

		// Structural problems throw WLMUncheckedInternalErrorException; only bad values lead to a
		// false return.
		if (m_instData == null || m_wlmMetrics == null)
			throw new WLMUncheckedInternalErrorException("Wlmf-3016");
			
		// sliceId stays null until the first slice is seen; after that, every later slice in any
		// PC must carry the same id.
		String sliceId = null;
		double physCPUs = m_instData.getPhysCpus();
		// Utilizations are summed across all PCs and compared with 1.0 only after every slice has
		// passed its checks.
		Double cpuUtil = 0.0;
		Double gcUtil = 0.0;
		for (PCMetrics pcMetrics : m_wlmMetrics.getPCMetrics()) {
			// Each PC may have at most one slice here; a PC with none is skipped.
			if (pcMetrics.getSPSlices().size() > 1 )
				throw new WLMUncheckedInternalErrorException("Wlmf-3016");
			String pcName = pcMetrics.getPCName();
			for (SPSliceMetrics sliceMetrics : pcMetrics.getSPSlices()) {
				if (sliceId == null) {
					sliceId = sliceMetrics.getSliceId();
				} else {
					if (!sliceId.equals(sliceMetrics.getSliceId()))
						throw new WLMUncheckedInternalErrorException("Wlmf-3016");
				}
				
				double reqsPersec = sliceMetrics.getReqRateSuccess();
				double errreqsPersec = sliceMetrics.getReqRateOther();
				double responsetimePerreq = sliceMetrics.getRespTime();
				// Exactly three resources are required, and the known flags below then require
				// them to be cpu, io and gc, so a duplicated name also throws.
				if (sliceMetrics.getRsrcMetrics().size() != 3)
					throw new WLMUncheckedInternalErrorException("Wlmf-3016");
				boolean cpuKnown = false;
				double cpuPerreq = 0;
				double cpuwaitPerreq = 0;
				boolean ioKnown = false;
				double ioPerreq = 0;
				double iowaitPerreq = 0;
				boolean gcKnown = false;
				double gcPerreq = 0;
				double gcwaitPerreq = 0;
				for (RsrcMetrics rsrcMetrics : sliceMetrics.getRsrcMetrics()) {
					if (rsrcMetrics.getRsrcName().equals("cpu")){
						cpuKnown = true;
						cpuPerreq = rsrcMetrics.getUsage();
						cpuwaitPerreq = rsrcMetrics.getWait();
						// Example: cpuPerreq 2000000 with 3 requests per second and 4 CPUs adds
						// 6000000 / 4000000 = 1.5. A NaN usage adds nothing.
						if (!Double.isNaN(cpuPerreq))
							cpuUtil += cpuPerreq * reqsPersec / (physCPUs * 1000000.0D);
					} else if (rsrcMetrics.getRsrcName().equals("io")){
						ioKnown = true;
						ioPerreq = rsrcMetrics.getUsage();
						iowaitPerreq = rsrcMetrics.getWait();
					} else if (rsrcMetrics.getRsrcName().equals("gc")){
						gcKnown = true;
						gcPerreq = rsrcMetrics.getUsage();
						gcwaitPerreq = rsrcMetrics.getWait();
						// GC utilization uses the same scaling but without the CPU count.
						if (!Double.isNaN(gcPerreq))
							gcUtil += gcPerreq * reqsPersec / (1000000.0D);
					} else {
						// Any other resource name is logged and then causes a throw.
						logger.log(WLMLogger.WLMLogLevel.WARNING, sliceId + " collected invalid pcName", pcName);
						throw new WLMUncheckedInternalErrorException("Wlmf-3016");
					}
				}
				if (!cpuKnown || !gcKnown ||!ioKnown)
					throw new WLMUncheckedInternalErrorException("Wlmf-3016");
				// Only a NaN request rate fails this check; NaN resource or response values pass
				// the later checks, because comparisons with NaN are false.
				if (Double.isNaN(reqsPersec) ||
					Double.isNaN(errreqsPersec)){
					logger.log(WLMLogger.WLMLogLevel.WARNING, formatMetrics(sliceId + " collected invalid data"
							, pcName
							, reqsPersec
							, errreqsPersec
							, responsetimePerreq
							, cpuPerreq
							, cpuwaitPerreq
							, ioPerreq
							, iowaitPerreq
							, gcPerreq
							, gcwaitPerreq
							).toString());
					return false;
				}
				if (reqsPersec < 0 ||
					errreqsPersec < 0 ||
					responsetimePerreq < 0 ||
					cpuPerreq < 0 ||
					cpuwaitPerreq < 0 ||
				    ioPerreq < 0 ||
					iowaitPerreq < 0 ||
					gcPerreq < 0 ||
					gcwaitPerreq < 0 ){
					logger.log(WLMLogger.WLMLogLevel.WARNING, formatMetrics(sliceId + " collected negative metrics"
							, pcName
							, reqsPersec
							, errreqsPersec
							, responsetimePerreq
							, cpuPerreq
							, cpuwaitPerreq
							, ioPerreq
							, iowaitPerreq
							, gcPerreq
							, gcwaitPerreq
							).toString());
					return false;
				}
				// Slack is the response time minus all resource usage and wait times, with NaN
				// counted as 0. Example: response 10 with cpu 4, cpu wait 3, io 2, io wait 1, gc 1
				// and gc wait 0 gives slack -1 and fails.
				double slack = responsetimePerreq - (
						        (Double.isNaN(cpuPerreq)     ?0 : cpuPerreq) +
								(Double.isNaN(cpuwaitPerreq) ?0 : cpuwaitPerreq) +
								(Double.isNaN(ioPerreq)      ?0 : ioPerreq) +
								(Double.isNaN(iowaitPerreq)  ?0 : iowaitPerreq) +
								(Double.isNaN(gcPerreq)      ?0 : gcPerreq) +
								(Double.isNaN(gcwaitPerreq)  ?0 : gcwaitPerreq));
				if (slack < 0) {
					Formatter f = formatMetrics(sliceId + " layer active time is less than the resource usage times"
							, pcName
							, reqsPersec
							, errreqsPersec
							, responsetimePerreq
							, cpuPerreq
							, cpuwaitPerreq
							, ioPerreq
							, iowaitPerreq
							, gcPerreq
							, gcwaitPerreq
							);
					// The returned Formatter lets the slack be appended to the same message.
					f.format("\nlayer active time minus resource usage times=%.20e", slack);
					logger.log(WLMLogger.WLMLogLevel.WARNING, f.toString());
					return false;
				}
			}
		}
		// gc is checked before cpu, so only the first overload found is logged; sliceId here is
		// the last id seen, or null when there were no slices.
		if (gcUtil > 1.0) {
			logger.log(WLMLogger.WLMLogLevel.WARNING, sliceId + " Resource global cache is overloaded with total reported utilization of " + gcUtil);
			return false;
		}
		if (cpuUtil > 1.0) {
			logger.log(WLMLogger.WLMLogLevel.WARNING, sliceId + " Resource cpu is overloaded with total reported utilization of " + cpuUtil);				
			return false;
		}			
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("DbInstData: ");
		str.append(m_instData);
		str.append(", WlmInstMetrics: ");
		str.append(m_wlmMetrics);
		str.append(", DbProblem: ");
		str.append(m_dbProblem);
		str.append(", DBCapability: ");
		str.append(m_dbCap);
		str.append(", EMAlertOperOK: ");
		str.append(m_EMAlertOperOK);
		str.append(", PushPcPolicyInfo: ");
		str.append(m_pushPcPolicyInfo);
		return str.toString();
	}

	/**
	 * Prints every value in %.20e and returns the Formatter so callers can append more before
	 * calling toString().
	 */
	private Formatter formatMetrics(String prefix
			, String pcName
			, double reqsPersec
			, double errreqsPersec
			, double responsetimePerreq
			, double cpuPerreq
			, double cpuwaitPerreq
			, double ioPerreq
			, double iowaitPerreq
			, double gcPerreq
			, double gcwaitPerreq
			) {
		Formatter f = new Formatter();
		f.format("%s for pcName=%s", prefix, pcName);
		f.format("\nreqsPersec=%.20e", reqsPersec);
		f.format("\terrreqsPersec=%.20e", errreqsPersec);
		f.format("\tresponsetimePerreq=%.20e", responsetimePerreq);
		f.format("\tcpuPerreq=%.20e", cpuPerreq);
		f.format("\tcpuwaitPerreq=%.20e", cpuwaitPerreq);
		f.format("\tioPerreq=%.20e", ioPerreq);
		f.format("\tiowaitPerreq=%.20e", iowaitPerreq);
		f.format("\tgcPerreq=%.20e", gcPerreq);
		f.format("\tgcwaitPerreq=%.20e", gcwaitPerreq);
		return f;
	}
}
