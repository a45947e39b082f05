/*
 * Remembers, per performance class, since when its PSM has been negative. update() follows each
 * metrics cycle: a PC with a negative PSM keeps its time, or gets the start time of the sample if
 * it was not negative before; every other PC is dropped. The alert thread reads the intervals, so
 * both methods are synchronized.
 */
package oracle.cluster.wlm.dbruntime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PCNegativePSMTimestamp {

	/**
	 * null until the first update
	 */
	private Map<String, Date> m_NegativeSince;

	synchronized void update(WLMInternalMetrics metrics) {
		Map<String, Date> negativeSince = new HashMap<String, Date>();
		for (PCMetrics pcMetrics : metrics.getPCMetrics()) {
			if (pcMetrics.getPSM() < 0) {
				Date since = (m_NegativeSince == null) ? null : m_NegativeSince.get(pcMetrics.getPCName());
				negativeSince.put(pcMetrics.getPCName(), (since == null) ? metrics.getStartTimestamp() : since);
			}
		}
		m_NegativeSince = negativeSince;
	}

	synchronized PCNegativePSMInterval getIntervals(Date now) {
		if (m_NegativeSince == null)
			return new PCNegativePSMInterval(now, null);
		Map<String, Long> intervals = new HashMap<String, Long>();
		for (Map.Entry<String, Date> pc : m_NegativeSince.entrySet()) {
			intervals.put(pc.getKey(), (now.getTime() - pc.getValue().getTime()) / 1000);
		}
		return new PCNegativePSMInterval(now, intervals);
	}
}
