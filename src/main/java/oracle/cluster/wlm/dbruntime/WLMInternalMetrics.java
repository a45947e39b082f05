/*
 * Adds a system name and a start and end time to a set of partial metrics, and can strip zero-rate
 * slices from every performance class. The copy constructor builds new Date objects from the
 * source times, while the main constructor keeps the Date references it is given.
 */
package oracle.cluster.wlm.dbruntime;

import java.util.Date;

/**
 * Metrics of a system for the interval between a start and an end timestamp.
 */
public class WLMInternalMetrics extends WLMPartialMetrics {

	private final String m_SystemName;
	private final Date m_StartTimestamp;
	private final Date m_EndTimestamp;
    
	
    public WLMInternalMetrics(String systemName, 
                       Date st, Date et, 
                       WLMPartialMetrics metrics) {
    	super(metrics);
        m_SystemName = systemName;
        m_StartTimestamp = st;
        m_EndTimestamp = et;

    }

   /**
     * Copy constructor.
     * @param metrics the metrics to copy
     */
    public WLMInternalMetrics(WLMInternalMetrics metrics) {
        super(metrics);
        m_SystemName = metrics.getSystemName();
        // New Date objects keep the copy's times independent of the source; a null timestamp in
        // the source throws NullPointerException here.
        m_StartTimestamp = new Date(metrics.getStartTimestamp().getTime());
        m_EndTimestamp = new Date(metrics.getEndTimestamp().getTime());
    }

    public String getSystemName() {
        return m_SystemName;
    }
    
    public Date getStartTimestamp() {
        return m_StartTimestamp;
    }
    
    public Date getEndTimestamp() {
        return m_EndTimestamp;
    }

    /**
	 * get rid of  0 arrival rate slices and hold them in a list per PC
	 */
	 void compress( ) { 
		// Each PCMetrics asserts that it has not been compressed yet, so a second call fails when
		// assertions are enabled.
		for (PCMetrics pcMetrics : getPCMetrics())
			pcMetrics.compress();
	 }
    
	
	 @Override
	public String toString() {
    	return new StringBuilder().append("System: ")
    			.append(m_SystemName)
    			.append(", ")
    			.append(" StartTimestamp: ")
    			.append(m_StartTimestamp )
    			.append(", ")
    			.append(" EndTimestamp: ")
    			.append(m_EndTimestamp )
    	        .append("\n ")	
    			.append(super.toString())
    					.toString();
    }
   
}
