/*
 * The performance objective of a performance class: its type and its value (for a response time,
 * the average time per request in microseconds). A measure-only objective only measures the class.
 */
package oracle.wlm.rulefacts;

public class PerfObj extends Jts {

	public enum PoType {
		RESPONSE_TIME(false), MEASURE_ONLY(true);

		private final boolean m_MeasureOnly;

		PoType(boolean measureOnly) {
			m_MeasureOnly = measureOnly;
		}

		public boolean getMeasureOnly() {
			return m_MeasureOnly;
		}
	}

	private final PoType m_PoType;
	private final double m_Value;

	public PerfObj(PoType poType, double value) {
		m_PoType = poType;
		m_Value = value;
	}

	public PoType getPoType() {
		return m_PoType;
	}

	public double getValue() {
		return m_Value;
	}
}
