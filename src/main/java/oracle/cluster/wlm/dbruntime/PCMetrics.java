/*
 * Aggregates the per-slice metrics of one performance class and derives class-level figures from
 * them. Slices passed in are rebuilt into this class's own modifiable list, and compress() later
 * moves those with zero success rate out into a list of "spName:sliceName" ids, so the live list
 * then holds only slices with traffic. Sums, a success-rate-weighted response time and the PSM are
 * computed from the live list. getAllSpMetrics() and toString() rebuild placeholder metrics for
 * the removed ids and show them alongside the live slices. The PSM is computed only while m_PSM
 * still holds the sentinel set by the public constructor.
 */
package oracle.cluster.wlm.dbruntime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.wlm.rulefacts.PerfObj;
import oracle.wlm.util.MetricHelper;

/**
 * This class is used to represent metrics for given PC aggregated  
 * from all SPSlice metrics belonging to that PC.
 */
public class PCMetrics implements Serializable {
	   
    private static final long serialVersionUID = 1L;
    private final String m_PCName;
    /**
     * Ids of zero-rate slices, filled by compress(); getAllSpMetrics() and toString() split each
     * one on ':' into SP name and slice name.
     */
    private List<String> m_ZeroARSlices;
    private final List<SPSliceMetrics> m_SPSlices;
    /**
     * Sentinel stored in m_PSM until calculatePSM() replaces it.
     */
    private static final int PSM_NOT_CALCULATED =2;

    private double m_PSM;
    private int    m_PSMPeriod;
    private String m_PSMValues;
    /**
     * Set by compress(); the assert there, active only with -ea, stops a second compress on the
     * same object.
     */
    private boolean Is_Compress_Done = false;

    public PCMetrics (String pcName, SPSliceMetrics... slices) {
		m_PCName = pcName;
		m_PSM = PSM_NOT_CALCULATED;
		m_PSMPeriod = 0;
		m_PSMValues = new String();
		
		m_SPSlices = new ArrayList<SPSliceMetrics>();
		for (SPSliceMetrics slice : slices) {
			// A new SPSliceMetrics is built from each argument, so compress() removes entries from
			// this object's own list and never from the caller's array.
			m_SPSlices.add(new SPSliceMetrics(slice));
		}
		m_ZeroARSlices = new ArrayList<String>();
	}
	
	PCMetrics(PCMetrics metrics) {
		m_PCName = metrics.getPCName(); 
		m_PSM = metrics.getPSM();
		m_PSMPeriod = metrics.getPSMPeriod();
		m_PSMValues = metrics.getPSMValues();
		
		m_SPSlices = new ArrayList<SPSliceMetrics>();
		for (SPSliceMetrics slice : metrics.getSPSlices()) {
			m_SPSlices.add(new SPSliceMetrics(slice));
		}	
		// The ids go into a fresh modifiable list. The PSM value is copied too, so if the source
		// had already computed it, calculatePSM on the copy will not compute it again.
		m_ZeroARSlices = new ArrayList<String>(metrics.getZeroARSlices());
	}
	
	public String getPCName() {
		return m_PCName;
	}
	
	/**
	 *          DON'T use this one for rule facts since before compress() it
	 *          may include slices with zero arrival rate
	 * @return the modifiable list of slices
	 */
	List<SPSliceMetrics> getSPSlices( ) {
		return m_SPSlices ;
	}
	
	/**
	 *         USE this one for rule facts since after compress() it doesn't
	 *         include slices with zero arrival rate
	 * @return a read-only view of the slices
	 */
	public List<SPSliceMetrics> getNonZeroArrRateSPSlices( ) {
		return Collections.unmodifiableList(m_SPSlices) ;
	}
	
	List<String> getZeroARSlices( ) {
		return Collections.unmodifiableList(m_ZeroARSlices) ;
	}
	
	void setZeroARSlices(List<String> sliceIds) {
		 m_ZeroARSlices = sliceIds;
	}

	/**
	 * move slices that have 0 arrival rate to getZeroARSlices()
	 */
	void compress( ) {
		assert(!Is_Compress_Done);
		// Matches are gathered first and removed afterwards, because removing from m_SPSlices
		// while iterating over it would throw ConcurrentModificationException.
		Set<SPSliceMetrics> sliceSet =new HashSet<SPSliceMetrics>();
		for (SPSliceMetrics slice : getSPSlices()) {
			if( slice.getReqRateSuccess() == 0 )
				sliceSet.add(slice);
		}
		List<String> sliceIds= new ArrayList<String>();
		// Ids are recorded in the set's iteration order, which need not follow the original slice
		// order.
		for(SPSliceMetrics slice:sliceSet) {
			getSPSlices().remove(slice);
			sliceIds.add(slice.getSliceId());
		}
		// Replaces, rather than appends to, any earlier id list.
		setZeroARSlices(sliceIds);
		Is_Compress_Done= true;
		
	}
	
	public double getAllSpReqRateSucc() { 
		double allReqRateSuccess = 0;
		for (SPSliceMetrics slice : m_SPSlices) {
			allReqRateSuccess += slice.getReqRateSuccess();
		}
		return allReqRateSuccess;
	}
	
	public double getAllSpReqRateOther () {
		double allReqRateOther = 0;		

		for (SPSliceMetrics slice : m_SPSlices) {
			allReqRateOther += slice.getReqRateOther();
		}		
		return allReqRateOther ;
	}

	public  double getAllSpAvgValue () {
		double allAvgValueSum = 0;
		for (SPSliceMetrics slice : m_SPSlices) {
			double sliceAvgDemand = slice.getReqRateSuccess();
			// A slice counts only if its success rate is positive or NaN; a NaN rate makes the
			// whole average NaN.
			if (sliceAvgDemand > 0 || Double.isNaN(sliceAvgDemand))
				allAvgValueSum += slice.getRespTime() * slice.getReqRateSuccess();
		}
		// Example: slices with (rate 2, time 10) and (rate 3, time 20) give (20 + 60) / 5 = 16.
		return allAvgValueSum / getAllSpReqRateSucc(); 
	}
	
	public double getPSM() {
		return m_PSM;
	}

	void calculatePSM(PerfObj obj) {
		// Computes only while m_PSM still equals the sentinel, so later calls keep the first
		// result.
		if (m_PSM == PSM_NOT_CALCULATED)
			m_PSM = MetricHelper.calculatePSM(obj.getPoType().getMeasureOnly(), obj.getValue(), getAllSpAvgValue ());
	}
	
	 
	void setPSMPeriod(int psmPeriod) {
		m_PSMPeriod = psmPeriod;
	}
	
	public int getPSMPeriod() {
		return m_PSMPeriod;
	}
	
	void setPSMValues(String values) {
		m_PSMValues = values;
	}
	
	public String getPSMValues() {
		return m_PSMValues;
	}
	
	public  List<SPMetrics>  getAllSpMetrics ( ) {

		Map<String, List<SPSliceMetrics>> mapOfSpSlices = new HashMap<String,List<SPSliceMetrics>>();
		for (String sliceId : m_ZeroARSlices) {
			// Each id splits into SP name and slice name; an id without ':' makes strs[1] throw
			// ArrayIndexOutOfBoundsException.
			String[] strs = sliceId.split(":");
			String spName = strs[0];
			String sliceName = strs[1];
			// Zero-rate slices are rebuilt as placeholders from their ids and grouped with the
			// live slices of the same SP.
			SPSliceMetrics slice = SPSliceMetrics.genMissingMetrics(spName, sliceName, true);

			if (mapOfSpSlices.get(spName) == null)
				mapOfSpSlices.put(spName, new ArrayList<SPSliceMetrics>());
			mapOfSpSlices.get(spName).add(slice);
		}
		
		for (SPSliceMetrics slice : m_SPSlices) {			
			String spName = slice.getSPName();
			
			if (mapOfSpSlices.get(spName) == null)
				mapOfSpSlices.put(spName, new ArrayList<SPSliceMetrics>());
			mapOfSpSlices.get(spName).add(slice);
		}		
		
		List<SPMetrics> spList = new ArrayList<SPMetrics>();
		// One SPMetrics is built per SP name in HashMap key order, so the order of the returned
		// list is not fixed.
		for (String spName : mapOfSpSlices.keySet()){
			spList.add(new SPMetrics(spName, mapOfSpSlices.get(spName) ) );	
		} 
		return spList;	 
		
	}
	
	@Override
	public String toString() {
		StringBuilder metricsStr = new StringBuilder();
		metricsStr.append("PCMetrics name: ");
		metricsStr.append(m_PCName);
		metricsStr.append(" [ ");
		for (SPSliceMetrics metrics: m_SPSlices) {
			metricsStr.append("\n" + metrics);
		}
		// Zero-rate slices are printed after the live ones, as placeholders rebuilt from their
		// ids.
		for (String sliceId: m_ZeroARSlices) {
			String[] strs = sliceId.split(":");
			String spName = strs[0];
			String sliceName = strs[1];
			SPSliceMetrics metrics = SPSliceMetrics.genMissingMetrics(spName, sliceName, true);
			metricsStr.append("\n" + metrics);
		}
		metricsStr.append(" ]");
		return metricsStr.toString();
	}
}
