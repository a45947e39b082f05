/*
 * For each performance class whose PSM is negative, how many whole seconds it has been negative
 * as of the timestamp. The map is null while no metrics cycle has run yet.
 */
package oracle.cluster.wlm.dbruntime;

import java.util.Date;
import java.util.Map;

public class PCNegativePSMInterval {

	private final Date m_Timestamp;
	private final Map<String, Long> m_NegativePSMs;

	public PCNegativePSMInterval(Date timestamp, Map<String, Long> negativePSMs) {
		m_Timestamp = timestamp;
		m_NegativePSMs = negativePSMs;
	}

	public Date getTimestamp() {
		return m_Timestamp;
	}

	public Map<String, Long> getNegativePSMs() {
		return m_NegativePSMs;
	}

	@Override
	public String toString() {
		return "PCNegativePSMInterval timestamp: " + m_Timestamp + ", negative PSM seconds: " + m_NegativePSMs;
	}
}
