/*
 * The metrics of a set of performance classes, one PCMetrics each, as one instance or the whole
 * system gives them. The copy constructor copies every PCMetrics. genMissingMetrics makes
 * placeholders for one slice: one PCMetrics per PC, each with one placeholder slice.
 */
package oracle.cluster.wlm.dbruntime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WLMPartialMetrics {

	private final List<PCMetrics> m_PCMetricsList;

	public WLMPartialMetrics(List<PCMetrics> pcMetricsList) {
		m_PCMetricsList = new ArrayList<PCMetrics>(pcMetricsList);
	}

	public WLMPartialMetrics(WLMPartialMetrics metrics) {
		m_PCMetricsList = new ArrayList<PCMetrics>();
		for (PCMetrics pcMetrics : metrics.getPCMetrics()) {
			m_PCMetricsList.add(new PCMetrics(pcMetrics));
		}
	}

	static WLMPartialMetrics genMissingMetrics(String spName, String sliceName, Map<String, Boolean> pcZeroAR) {
		List<PCMetrics> pcMetricsList = new ArrayList<PCMetrics>();
		for (Map.Entry<String, Boolean> pc : pcZeroAR.entrySet()) {
			pcMetricsList.add(new PCMetrics(pc.getKey(),
					SPSliceMetrics.genMissingMetrics(spName, sliceName, pc.getValue())));
		}
		return new WLMPartialMetrics(pcMetricsList);
	}

	public List<PCMetrics> getPCMetrics() {
		return Collections.unmodifiableList(m_PCMetricsList);
	}

	@Override
	public String toString() {
		StringBuilder metricsStr = new StringBuilder("WLMPartialMetrics [");
		for (PCMetrics metrics : m_PCMetricsList) {
			metricsStr.append("\n" + metrics);
		}
		return metricsStr.append(" ]").toString();
	}
}
