/*
 * Combines the slice metrics of one SP into SP-level figures, which are computed once in the
 * constructor and held in final fields. Request rates are summed. Response time, active time and
 * each resource's usage and wait are averaged, with each slice's success rate as the weight.
 * Resources reported only by zero-rate slices are kept with NaN values, and the resource list is
 * sorted by name.
 */
package oracle.cluster.wlm.dbruntime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SPMetrics {
	private final String m_SPName;
	
	private final double m_ReqRateSuccess;
	
	private final double m_ReqRateOther;
		
	private final double m_RespTime;
	
	private final double m_ActiveTime;
	
	private final List<RsrcMetrics> m_RsrcMetricsList;
	
	/**
	 * Note that this API is package access only. The caller
	 * sends all sliceMetrics of a given SP and lets this
	 * constructor calculate the SP metrics.
	 */
	SPMetrics(String spName, 
			       List<SPSliceMetrics> sliceList) {

		m_SPName = spName;

		double spReqRateSuccess = 0;
		double spReqRateOther = 0;
		double spRespTimeSum = 0;
		double spActTimeSum = 0;
		Map<String, RsrcMetrics> spRsrcsMap = new HashMap<String, RsrcMetrics>();
		
		Set<String> rsrcNames = new HashSet<String>();
		
		for (SPSliceMetrics slice : sliceList) {
			spReqRateSuccess += slice.getReqRateSuccess();
			spReqRateOther += slice.getReqRateOther();
			// Zero-rate slices add to the rate sums but not to the weighted sums.
			if (slice.getReqRateSuccess() != 0){
				spRespTimeSum += slice.getRespTime() * slice.getReqRateSuccess();
				spActTimeSum += slice.getActiveTime() * slice.getReqRateSuccess();
			}
			
			for (RsrcMetrics rsrc : slice.getRsrcMetrics()) {
				String rsrcName = rsrc.getRsrcName();
				rsrcNames.add(rsrcName);
				double usage = 0;
				double wait = 0;
				
				// The map holds a running rate-weighted sum for each resource; each step replaces
				// the entry with a new RsrcMetrics carrying the larger sum.
				if (slice.getReqRateSuccess() != 0){
					if (spRsrcsMap.get(rsrcName) == null) {
						usage = rsrc.getUsage() * slice.getReqRateSuccess();
						wait = rsrc.getWait() * slice.getReqRateSuccess();
					} else {
						RsrcMetrics rsrcExist = spRsrcsMap.get(rsrcName);
						usage = rsrcExist.getUsage() + rsrc.getUsage() * slice.getReqRateSuccess();
						wait  = rsrcExist.getWait()  + rsrc.getWait()  * slice.getReqRateSuccess();
					}
					
					RsrcMetrics rsrcNew = new RsrcMetrics(rsrcName, usage, wait);
					spRsrcsMap.put(rsrcName, rsrcNew);
				}
					
			}
		}
		
		m_ReqRateSuccess = spReqRateSuccess;
		m_ReqRateOther = spReqRateOther;
		// Example: slices with (rate 1, time 4) and (rate 3, time 8) give (4 + 24) / 4 = 7. If
		// every slice has zero success rate, both sums are 0 and 0 / 0 yields NaN.
		m_RespTime = spRespTimeSum / spReqRateSuccess;
		m_ActiveTime = spActTimeSum / spReqRateSuccess;
		
		// After removeAll, rsrcNames holds the resources reported only by zero-rate slices.
		rsrcNames.removeAll(spRsrcsMap.keySet());
		
		for (String rsrcName : rsrcNames) 
			spRsrcsMap.put(rsrcName, new RsrcMetrics(rsrcName, Double.NaN, Double.NaN));
				
		List<String> sortedRsrcNames = new ArrayList<String>(spRsrcsMap.keySet());
		// Sorting by name gives a fixed resource order whatever the HashMap order is.
		Collections.sort(sortedRsrcNames);

		List<RsrcMetrics> rsrcList = new ArrayList<RsrcMetrics>();
		for (String name : sortedRsrcNames) {
			RsrcMetrics rsrc  = spRsrcsMap.get(name);
			// Dividing the weighted sums by the total success rate turns them into per-request
			// averages; NaN entries stay NaN.
			rsrcList.add(new RsrcMetrics(name, rsrc.getUsage() / spReqRateSuccess, rsrc.getWait() / spReqRateSuccess));
		}
		m_RsrcMetricsList = rsrcList;
		
	}
	
	public String getSPName() {
		return m_SPName;
	}
	
	
	
	public double getReqRateSuccess() {
		return m_ReqRateSuccess;
	}
	
	public double getReqRateOther() {
		return m_ReqRateOther;
	}
	
	public double getRespTime() {
		return m_RespTime;
	}
	
	public double getActiveTime() {
		return m_ActiveTime;
	}
	
	public List<RsrcMetrics> getRsrcMetrics() {
		return Collections.unmodifiableList(m_RsrcMetricsList);
	}
	
	@Override
	public String toString() {
		StringBuilder metricsStr = new StringBuilder();
		
		metricsStr.append("SPMetrics name: ")
				  .append(m_SPName)
				  .append(", ReqRateSucc: ")
				  .append(m_ReqRateSuccess)
				  .append(", ReqRateOther: ")
				  .append(m_ReqRateOther)
				  .append(", RespTime: ")
				  .append(m_RespTime)
				  .append(", ActiveTime: ")
				  .append(m_ActiveTime);
		for (RsrcMetrics metrics: m_RsrcMetricsList) {
			metricsStr.append("\n" + metrics);
		}
		return metricsStr.toString();
	}
}
