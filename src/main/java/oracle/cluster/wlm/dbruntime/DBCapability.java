package oracle.cluster.wlm.dbruntime;

import java.util.Map;

import oracle.cluster.wlm.container.framework.WLMUncheckedInternalErrorException;
import oracle.wlm.rulefacts.DbProblem;
import oracle.wlm.rulefacts.Jts;
import oracle.wlm.rulefacts.MsgPart;

public class DBCapability extends Jts
{
    enum CheckRMOpers {
        INIT_NULL,
        VERIFY_CKSUM,
        CHECK_ENABLED_PLSQL, //Don't call any SQL and assume enabled
        CHECK_ENABLED_SQL, //check using SQL if RM is enabled
        SET_QOSPLAN, //used for initial non-MO path to set plan to QoS Plan
        ENSURE_QOSPLAN // Make sure that the qosplan is active.
    };

    private String m_DBVersion;

    private String m_DBCompatibility;

    /**
     * Holds only 1 or 3 when built from a map, and 1 when built by the version constructor.
     */
    private int m_MetricsViewVersion;

    private boolean m_InstanceCagingKnob;

    /**
     * Never set true in this class: the map constructor reads no key for it, so it stays false,
     * and the version constructor sets it false.
     */
    private boolean m_PcPolicyInfo;

    private boolean m_MonolithicRm;

    public DBCapability(String dbID, Map<String, String> dbCap)
            throws DatabaseException
    {
        // DB_VERSION, DB_COMPATIBILITY, METRIC_VIEW_VERSION and INSTANCE_CAGING_KNOB are required.
        // throwDBException always throws, so construction stops at the first missing or bad key
        // and no half-filled object is returned.
        if (dbCap.containsKey("DB_VERSION"))
        {
            m_DBVersion = dbCap.get("DB_VERSION");
        }
        else
        {
            throwDBException(dbID, "DB_VERSION");
        }

        if (dbCap.containsKey("DB_COMPATIBILITY"))
        {
            m_DBCompatibility = dbCap.get("DB_COMPATIBILITY");
        }
        else
        {
            throwDBException(dbID, "DB_COMPATIBILITY");
        }
        
        if (dbCap.containsKey("METRIC_VIEW_VERSION"))
        {
            // Reported view versions "1" and "2" both collapse to 1, and "3" stays 3. For example
            // "2" gives 1, while "4" or " 3" fails with Bad_Value.
            if (dbCap.get("METRIC_VIEW_VERSION").equals("1") ||                
                dbCap.get("METRIC_VIEW_VERSION").equals("2"))
            {
                m_MetricsViewVersion = 1;
            }
            else if (dbCap.get("METRIC_VIEW_VERSION").equals("3"))
            {
                m_MetricsViewVersion = 3;
            }
            else
            {
                throwDBException(dbID, "METRIC_VIEW_VERSION");
            }
        }
        else
        {
            throwDBException(dbID, "METRIC_VIEW_VERSION");
        }

        if (dbCap.containsKey("INSTANCE_CAGING_KNOB"))
        {
            // Only the exact strings "1" and "0" are accepted, so "true" or "1 " is rejected
            // rather than read as false.
            if (dbCap.get("INSTANCE_CAGING_KNOB").equals("1") || 
                dbCap.get("INSTANCE_CAGING_KNOB").equals("0"))
            {
                m_InstanceCagingKnob =
                    dbCap.get("INSTANCE_CAGING_KNOB").equals("1");
            }
            else
            {
                throwDBException(dbID, "INSTANCE_CAGING_KNOB");
            }
        }
        else
        {
            throwDBException(dbID, "INSTANCE_CAGING_KNOB");
        }

    //MONOLITHIC_RM defaults to true when the database does not report it,
    //since the rest of the code assumes monolithic RM unless told otherwise.
    if (dbCap.containsKey("MONOLITHIC_RM"))
    {
        if (dbCap.get("MONOLITHIC_RM").equals("1") || 
                dbCap.get("MONOLITHIC_RM").equals("0"))
        {
            m_MonolithicRm = dbCap.get("MONOLITHIC_RM").equals("1");
        }
        else
        {
            throwDBException(dbID, "MONOLITHIC_RM");
        }
    }
    else
    {
        //Set to default.
        m_MonolithicRm = true;
    }
    }

    // Only 11.2.0.2 versions are accepted here
    public DBCapability(String dbID, String dbVer, String dbCompatibility)
            throws DatabaseException
    {
        if (dbVer.startsWith("11.2.0.2"))
        {
            m_DBVersion = dbVer;
            m_MetricsViewVersion = 1;
            m_DBCompatibility = dbCompatibility;
            m_InstanceCagingKnob = false;
            m_PcPolicyInfo = false;
            m_MonolithicRm = true;
        }
        else
        {
            MsgPart cause = new MsgPart("Missing_Package");
            cause.addParam(dbID);
            MsgPart action = new MsgPart("Call_Support");

            throw new DatabaseException(new DbProblem(cause, action));
        }
    }

    public String getDBVersion()
    {
        return m_DBVersion;
    }

    public String getDBCompatibility()
    {
        return m_DBCompatibility;
    }

    public int getMetricViewVersion()
    {
        return m_MetricsViewVersion;
    }

    public boolean getInstCagingKnob()
    {
        return m_InstanceCagingKnob;
    }

    public boolean getPcPolicyInfo()
    {
        return m_PcPolicyInfo;
    }

    public boolean getMonolithicRm()
    {
        return m_MonolithicRm;
    }

    public CheckRMOpers getRMOpers(boolean isMO, boolean initSetup)
    {
        if (getDBVersion().startsWith("11.2.0.2") || getDBVersion().startsWith("11.2.0.3")) //get it from DB capability
        {
            if (!getMonolithicRm())
            {
                //Should never come here
                throw new WLMUncheckedInternalErrorException("Wlmf-3016");
            }
            else if (isMO)
            {
                return CheckRMOpers.CHECK_ENABLED_SQL;
            }
            else
            {
                if (initSetup)
                {
                    return CheckRMOpers.INIT_NULL;
                }
                else
                {
                    return CheckRMOpers.VERIFY_CKSUM;
                }
            }
        }
        else
        {
            //All other versions
            if (!isMO && getMonolithicRm())
            {
                //Old Path using monolithicRM and Ratio;
                if (initSetup)
                {
                    //Set to QOSPlan.
                    return CheckRMOpers.SET_QOSPLAN;
                }
                else 
                {
                    //Make sure QoS plan is active
                    return CheckRMOpers.ENSURE_QOSPLAN;
                }
            }
            else
            {
                //New Path. Assume RM is enabled
                return CheckRMOpers.CHECK_ENABLED_PLSQL;
            }
        }
    }

    /**
     * Reads through the getters, so the text shows stored values, e.g. METRIC_VIEW_VERSION: 1 even
     * when the database reported "2".
     */
    public String toString()
    {
        StringBuilder dbCapStr = new StringBuilder();
        dbCapStr.append("DBCapability data (");
        dbCapStr.append(" DB_VERSION: " + getDBVersion());
        dbCapStr.append(" DB_COMPATIBILITY: " + getDBCompatibility());
        dbCapStr.append(" METRIC_VIEW_VERSION: " + getMetricViewVersion());
        dbCapStr.append(" INSTANCE_CAGING_KNOB: " + getInstCagingKnob());
        dbCapStr.append(" PC_POLICY_INFO: " + getPcPolicyInfo());
        dbCapStr.append(" MONOLITHIC_RM: " + getMonolithicRm());
        dbCapStr.append(" )");
        return dbCapStr.toString();
    }
    
    /**
     * Always throws. The cause lists the value name first and dbID second, with a Call_Support
     * action.
     */
    private void throwDBException(String dbID, String valName)
        throws DatabaseException
      {
            MsgPart cause = new MsgPart("Bad_Value");
            cause.addParam(valName);
            cause.addParam(dbID);
            MsgPart action = new MsgPart("Call_Support");
            
            throw new DatabaseException(new DbProblem(cause, action));
      }
}
