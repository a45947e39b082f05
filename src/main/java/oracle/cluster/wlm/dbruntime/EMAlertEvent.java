/*
 * What one EM alert run did: the negative-PSM intervals it pushed and the databases that took
 * them.
 */
package oracle.cluster.wlm.dbruntime;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class EMAlertEvent {

	private final PCNegativePSMInterval m_Intervals;
	private final Set<String> m_DbIds;

	public EMAlertEvent(PCNegativePSMInterval intervals, Set<String> dbIds) {
		m_Intervals = intervals;
		m_DbIds = new HashSet<String>(dbIds);
	}

	public PCNegativePSMInterval getIntervals() {
		return m_Intervals;
	}

	public Set<String> getDbIds() {
		return Collections.unmodifiableSet(m_DbIds);
	}

	@Override
	public String toString() {
		return "EMAlertEvent " + m_Intervals + ", databases: " + m_DbIds;
	}
}
