/*
 * The use of one resource (cpu, io or gc) per request: the time spent using it and the time spent
 * waiting for it, in microseconds.
 */
package oracle.cluster.wlm.dbruntime;

import java.io.Serializable;

public class RsrcMetrics implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String m_RsrcName;
	private final double m_Usage;
	private final double m_Wait;

	public RsrcMetrics(String rsrcName, double usage, double wait) {
		m_RsrcName = rsrcName;
		m_Usage = usage;
		m_Wait = wait;
	}

	public String getRsrcName() {
		return m_RsrcName;
	}

	public double getUsage() {
		return m_Usage;
	}

	public double getWait() {
		return m_Wait;
	}

	@Override
	public String toString() {
		return "RsrcMetrics name: " + m_RsrcName + ", Usage: " + m_Usage + ", Wait: " + m_Wait;
	}
}
