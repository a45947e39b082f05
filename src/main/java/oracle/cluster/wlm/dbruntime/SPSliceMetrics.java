/*
 * The metrics of one performance class in one slice (a database's part of a server pool): request
 * rates, response and active time per request, and the use of each resource. genMissingMetrics
 * makes a placeholder with the resources cpu, io and gc: all values 0 when the class has no
 * arrivals there, else all NaN (unknown).
 */
package oracle.cluster.wlm.dbruntime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SPSliceMetrics implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String m_SPName;
	private final String m_SliceName;
	private final List<RsrcMetrics> m_RsrcMetricsList;
	private double m_ReqRateSuccess;
	private double m_ReqRateOther;
	private double m_RespTime;
	private double m_ActiveTime;
	/**
	 * Set only through setNumPCObservers and shown only by toString; it stays 0 until set.
	 */
	private int m_NumPCObservers;

	/**
	 * The varargs array is copied into a new list, so later changes to the caller's array do not
	 * reach this object; rates and times start at 0 until a setter runs.
	 */
	public SPSliceMetrics(String spName, String sliceName, RsrcMetrics... rsrcs) {
		m_SPName = spName;
		m_SliceName = sliceName;
		m_RsrcMetricsList = new ArrayList<RsrcMetrics>(Arrays.asList(rsrcs));
	}

	/**
	 * The copy gets its own list but shares the RsrcMetrics objects, whose fields are final, so
	 * changing one copy's rates or times leaves the other alone.
	 */
	SPSliceMetrics(SPSliceMetrics metrics) {
		m_SPName = metrics.m_SPName;
		m_SliceName = metrics.m_SliceName;
		m_RsrcMetricsList = new ArrayList<RsrcMetrics>(metrics.m_RsrcMetricsList);
		m_ReqRateSuccess = metrics.m_ReqRateSuccess;
		m_ReqRateOther = metrics.m_ReqRateOther;
		m_RespTime = metrics.m_RespTime;
		m_ActiveTime = metrics.m_ActiveTime;
		m_NumPCObservers = metrics.m_NumPCObservers;
	}

	static SPSliceMetrics genMissingMetrics(String spName, String sliceName, boolean zeroAR) {
		// With zeroAR true every value is 0, so genMissingMetrics("sp1", "s1", true) has cpu, io
		// and gc usage and wait all 0. With false every value is NaN, which compares unequal even
		// to itself, so readers must test it with Double.isNaN.
		double value = zeroAR ? 0 : Double.NaN;
		SPSliceMetrics metrics = new SPSliceMetrics(spName, sliceName, new RsrcMetrics("cpu", value, value),
				new RsrcMetrics("io", value, value), new RsrcMetrics("gc", value, value));
		metrics.setReqRateSuccess(value);
		metrics.setReqRateOther(value);
		metrics.setRespTime(value);
		metrics.setActiveTime(value);
		return metrics;
	}

	public String getSPName() {
		return m_SPName;
	}

	/**
	 * @return "spName:sliceName"
	 */
	public String getSliceId() {
		// For example, pool "sp1" and slice "s2" give "sp1:s2".
		return m_SPName + ":" + m_SliceName;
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
		// A read-only view of the internal list: callers cannot add or remove resources, and the
		// view follows the list.
		return Collections.unmodifiableList(m_RsrcMetricsList);
	}

	void setReqRateSuccess(double reqRateSuccess) {
		m_ReqRateSuccess = reqRateSuccess;
	}

	void setReqRateOther(double reqRateOther) {
		m_ReqRateOther = reqRateOther;
	}

	void setRespTime(double respTime) {
		m_RespTime = respTime;
	}

	void setActiveTime(double activeTime) {
		m_ActiveTime = activeTime;
	}

	void setNumPCObservers(int numPCObservers) {
		m_NumPCObservers = numPCObservers;
	}

	@Override
	public String toString() {
		StringBuilder metricsStr = new StringBuilder();
		metricsStr.append("SPSliceMetrics id: ")
				  .append(getSliceId())
				  .append(", ReqRateSucc: ")
				  .append(m_ReqRateSuccess)
				  .append(", ReqRateOther: ")
				  .append(m_ReqRateOther)
				  .append(", RespTime: ")
				  .append(m_RespTime)
				  .append(", ActiveTime: ")
				  .append(m_ActiveTime)
				  .append(", NumPCObservers: ")
				  .append(m_NumPCObservers);
		// Each resource goes on its own line after the slice fields, in the order given at
		// construction.
		for (RsrcMetrics metrics : m_RsrcMetricsList) {
			metricsStr.append("\n" + metrics);
		}
		return metricsStr.toString();
	}
}
