package oracle.cluster.wlm.dbruntime;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.cluster.wlm.container.framework.WLMRuntimeException;
import oracle.cluster.wlm.container.framework.WLMUncheckedInternalErrorException;
import oracle.cluster.wlm.container.log.LogHelper;
import oracle.cluster.wlm.container.log.WLMLogger;
import oracle.cluster.wlm.container.persistence.PasswdFetcher;
import oracle.cluster.wlm.dbwlm.ConfigFileNotFoundException;
import oracle.cluster.wlm.dbwlm.DBWLMServiceCommonImpl;
import oracle.cluster.wlm.dbwlm.persistence.DBWLMNoWalletException;
import oracle.cluster.wlm.dbwlm.persistence.DBWLMPersistenceMgrException;
import oracle.cluster.wlm.util.ExceptionHelper;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.jdbc.pool.OracleDataSource;
import oracle.sql.ARRAY;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.wlm.rulefacts.DbInstConf;
import oracle.wlm.rulefacts.DbInstData;
import oracle.wlm.rulefacts.DbProblem;
import oracle.wlm.rulefacts.MsgPart;
import oracle.wlm.rulefacts.PolicyInfo;
import oracle.wlm.rulefacts.TopologySnapshot;

/**
 * Maintains connection to a slice database.
 * It provides following functionalities:
 * - connect to slice database
 * - execute metrics collection operation
 * - upload the classifier plan to the slice database
 * - delete the classifier plan from the slice database
 * - update consumer groups for a performance class
 */
public class DBConnection
{
    // Password fetcher
    private final PasswdFetcher m_passwdFetcher;

    // DB Capability fetcher
    private DBCapabilityFetcher m_dbcFetcher;
    
    // Database ID
    private final String m_DBID;

    // Instance name
    private final String m_DBInstanceID;

    // Connection URL
    private final String m_SQLConnectionURL;

    // DBWLM user name
    private final String m_UserName;

    // Connection to the database
    private Connection m_SQLConnection;

    // last exception logged, this parameter is used to filter repeated occurrences
    // of the same exceptions
    private Exception m_instException;

    // Number of repeated occurrences of the last exception logged
    private int m_instExcepCnt = 0;

    // The Logger.
    private final WLMLogger m_DBWLMLogger;
    
    // a repeated exception is logged once every this many occurrences
    private final int EXCEPTION_LOG_RATE = 100;
    
    // default connection timeout in ms
    private final int DEFAULT_CONN_TIMEOUT = 4000;
    
    // no connection timeout
    private final int NO_CONN_TIMEOUT = -1000;

    // Has the DB connection been terminated yet?
    private boolean m_DBConnIsTerminated = false;
    
    // checksum of the Qos plan in 11.2.0.1
    private static final long APPQOSPLAN_CHECKSUM_11R201 = 1122895314L;
    
    // checksum of the Qos plan in 11.2.0.2 and above
    private static final long APPQOSPLAN_CHECKSUM_11R202ABOVE = 2279419690L;

    // counter of the metrics collection cycles in which a no_rows result
    // from the metrics query is tolerated
    private int m_tolerateNoRowsCnt = 0;

    // The number of times to retry when no_rows results are returned from DB
    private static final int NOROWS_CNT = 2;

    // Is there rm plan active
    private boolean m_rmPlanOK = true;
    
    // whether the WLM classifier plan table of this database is nonempty
    protected AtomicBoolean m_classifiersLoaded = new AtomicBoolean(false); 
    
    private static final int CONN_TIMEOUT = 4000;
    
    // ORA-44823: the appqos plan is not the active plan
    private static final int RM_ACTIVE_ORAERR = 44823;

    // Time threshold (in msec) above which a call is logged as a long call
    private static final int LONG_CALL_THRESHOLD = 4000;
    
    // constant for consumer group name prefix
    private static final String CG_PREFIX = "ORA$APPQOS_";
    
    private long m_ServerSID;
    private long m_ServerClientPID;
    private Date m_ServerLogonTime;
    private long m_ServerFGOraclePID;
    private long m_ServerFGPID;

    // The collection of all strings that hold SQL statements to be executed on this database.
    private enum DBOperationSQLStatement
    {
        // deletes existing data from STUB table
        DELETE_EXISTING_DATA ("DELETE FROM WLM_METRICS_STREAM"), 
        // pushes stat data into STUB table
        INSERT_NEW_DATA ("INSERT INTO WLM_METRICS_STREAM VALUES (?, ?, ?)"), 
        // query the version of database
        QUERY_DB_VERSION("call dbms_utility.db_version(?, ?)"),
        // query the capability of the database
        QUERY_DB_CAPABILITY("begin ? := dbms_wlm.get_capabilities(?); end;"),
        // set the resource manager plan
        SET_RM_PLAN("call dbms_wlm.set_rm_plan()"),
        // check the resource manager plan (PL/SQL)
        CHECK_RM_ENABLED_PLSQL("begin ? := dbms_wlm.check_rm_enable(); end;"),
        // check the resource manager plan (SQL)
        CHECK_RM_ENABLED_SQL("select cpu_managed from v$rsrc_plan where is_top_plan='TRUE'"),
        // push the PC info
        PUSH_PC_INFO ("call dbms_wlm.submit_wlmpcinfo (?, ?)"), 
        // version 1 of the metrics data
        SELECT_CPU_METRICS_VIEW1 ("SELECT PC_NAME,CALLSPERSEC, ERRCALLSPERSEC, " +
            "RESPONSETIMEPERCALL, CPUPERCALL, CPUWAITPERCALL, " +
            "IOPERCALL, IOWAITPERCALL, GCPERCALL, GCWAITPERCALL " +
            "FROM v$wlm_pcmetric"),
        // version 3 of the metrics data
        SELECT_CPU_METRICS_VIEW3 ("SELECT PC_NAME, REQUESTSPERSEC, ERRREQUESTSPERSEC, " +
            "RESPONSETIMEPERREQUEST, CPUPERREQUEST, CPUWAITPERREQUEST, " +
            "IOPERREQUEST, IOWAITPERREQUEST, GCPERREQUEST, GCWAITPERREQUEST " +
            "FROM v$wlm_pcmetric"),
        // read # of classifiers 
        SELECT_WLM_CLASSIFIER ("SELECT count(*) FROM wlm_classifier_plan"), 
        // start uploading the classifier plan 
        CREATE_WLMPLAN ("{call dbms_wlm.create_wlmplan(?)}"),
        // upload the set of WRCs         
        SUBMIT_WLMPCS ("{call dbms_wlm.submit_wlmpcs(?,?)}"), 
        // upload a set of classifiers
        ADD_WLMCLASSIFIERS ("{call dbms_wlm.add_wlmclassifiers(?, ?, ?)}"), 
        // finish the uploading of classifier plan        
        SUBMIT_WLMPLAN ("{call dbms_wlm.submit_wlmplan()}"), 
        // Delete the classifier plan 
        DELETE_WLMPLAN ("{call dbms_wlm.delete_wlmplan()}"), 
        // abort the upload of the classifier plan
        ABORT_WLMPLAN ("{call dbms_wlm.abort_wlmplan()}"),
        // select physical CPU count when instance caging is not available
        SELECT_PHYSICAL_CPU ("SELECT VALUE FROM v$osstat WHERE stat_name='NUM_CPUS'"),
        // select available CPU count when instance caging is not available
        SELECT_AVAILABLE_CPU ("SELECT cpu_count_current FROM v$license"),
        // query the current CPU count assigned to the database 
        QUERY_INST_CPU ("{call dbms_wlm.get_cpu_count(?, ?)}"), 
        // set the current CPU count assigned to the database 
        SET_INST_CPU ("{call dbms_wlm.set_cpu_count(?, ?, ?)}"),
        // query the checksum of the RM plan
        QUERY_RMPLAN_CHECKSUM ("{call ? := dbms_wlm.check_rm_plan(?)}"),
        // select current consumer groups
        SELECT_CG_MAPPINGS ("SELECT VALUE, CONSUMER_GROUP FROM DBA_RSRC_GROUP_MAPPINGS " +
            "WHERE ATTRIBUTE = 'PERFORMANCE_CLASS' AND STATUS is null AND VALUE <> ':Sys'"),
        // bulk update consumer groups mappings with NULL values
        DELETE_CG_MAPPINGS("begin dbms_rmin.rm$_up_consumer_group_mappings(" +
            "dbms_rmin.upcgm_table_type(dbms_resource_manager.performance_class)," +
            "dbms_rmin.upcgm_table_type(NULL)," +
            "dbms_rmin.upcgm_table_type(NULL)); end;"),
        
        // select all existing consumer groups 
        SELECT_ALL_CGS ("SELECT CONSUMER_GROUP FROM DBA_RSRC_CONSUMER_GROUPS WHERE CONSUMER_GROUP like '"),
        GET_SERVER_SIDE_CONN_INFO ("select vs.sid, vs.process, vs.logon_time, vp.pid, vp.spid" + 
                                   " from v$session vs, v$process vp" +
                                   " where vs.paddr = vp.addr and" +
                                   " audsid = sys_context('userenv','sessionid')");
        // The SQL statement
        private final String m_SQLStatement;
        
        /**
         * Each constant holds the text of one statement. Placeholders marked with ? are bound by
         * position in the methods that use the constant, so the parameter order in a string and
         * the setter indexes in its caller must change together.
         */
        DBOperationSQLStatement (String s)
        {
            m_SQLStatement = s;
        }

        /**
         * @return the SQL statement.
         */
        String sql()
        {
            return m_SQLStatement;
        }
    }

    
    /**
     * Constructor
     * 
     * @param passwdFetcher
     *            fetcher of the password of the DBWLM user
     * @param DBId
     *            database ID
     * @param dbInstanceId
     *            name of instance in remote RAC database
     * @param dbConnectionURL
     *            O/JDBC connection string
     * @param logger
     *            the container logger for logging
     */
    DBConnection(PasswdFetcher passwdFetcher, String 
        DBId, String dbInstanceId, String dbConnectionURL, WLMLogger logger)
    {
        // Every argument is required and a null fails at construction with
        // IllegalArgumentException. m_dbcFetcher is not set by this constructor and stays null;
        // executeMetricsCycle creates a DBCapabilityFetcherImpl over this object the first time a
        // capability query is needed.
        if (passwdFetcher == null || DBId == null || dbInstanceId == null ||
            dbConnectionURL == null || logger == null)
        {
            throw new IllegalArgumentException();
        }
        
        m_passwdFetcher = passwdFetcher;
        m_DBInstanceID = dbInstanceId;
        m_SQLConnectionURL = dbConnectionURL;
        m_DBID = DBId;
        // The login user is fixed for every connection. Only the password varies;
        // ensureOpenConnection fetches it again by database ID on each reconnect.
        m_UserName = "APPQOSSYS";
        m_DBWLMLogger = logger;
    }

    
    /**
     * Another constructor
     * 
     * @param passwdFetcher
     *            fetcher of the password of the DBWLM user
     * @param dbcFetcher
     *            fetcher of the DB capability
     * @param DBId
     *            database ID
     * @param dbInstanceId
     *            name of instance in remote RAC database
     * @param dbConnectionURL
     *            O/JDBC connection string
     * @param logger
     *            the container logger for logging
     */
    DBConnection(PasswdFetcher passwdFetcher, DBCapabilityFetcher dbcFetcher, String DBId, 
        String dbInstanceId, String dbConnectionURL, WLMLogger logger)
    {
        // Same checks as the other constructor, except that dbcFetcher may be null. A null fetcher
        // is replaced by a DBCapabilityFetcherImpl over this object when executeMetricsCycle first
        // needs the capability.
        if (passwdFetcher == null || DBId == null || dbInstanceId == null ||
            dbConnectionURL == null || logger == null)
        {
            throw new IllegalArgumentException();
        }
        
        m_passwdFetcher = passwdFetcher;
        m_dbcFetcher = dbcFetcher;
        m_DBInstanceID = dbInstanceId;
        m_SQLConnectionURL = dbConnectionURL;
        m_DBID = DBId;
        m_UserName = "APPQOSSYS";
        m_DBWLMLogger = logger;
    }
    
    
    /**
     * Execute the metrics collection cycle and atomically return both the processed
     * metrics along with the raw information.
     * 
     * @param topoSnapshot
     *            topoSnapshot to be used for converting possibly wlmproxy metrics into db
     *            centric metrics
     * 
     * @param policyInfo
     *            the policy in effect for this metrics collection
     * @param operations
     *            the operations to execute in this cycle
     * @return WLMInstInfo
     *            the processed metrics along with the raw information
     */
    public synchronized WLMInstInfo executeMetricsCycle (		
        TopologySnapshot topoSnapshot, PolicyInfo policyInfo, DBOperations operations)
    {
        // An alert-metrics request short-circuits the whole cycle. Only the negative PSM intervals
        // are pushed, the returned info carries nothing but the boolean outcome, and no other
        // operation in the same request runs.
        if (operations.doPostPSMInfo())
        {
            return new WLMDbInstInfo(null, null, null, null, 
                pushWLMAlertMetrics(operations.getNegPSMIntls()), false);
        }
        
        // The instance configuration is read before the try block because both the normal path and
        // the exception path below need its server pool, slice and default service names.
        DbInstConf instConf =  topoSnapshot.getDbInstConfFromInst(m_DBInstanceID);
        WLMDbInstInfo instInfo = null;
        
        try
        {
            DBCapability dbCap = null;
            
            // If the request has no known capability, it is queried from the database through the
            // fetcher, which is created lazily with this connection as its back end. Otherwise the
            // capability already in the request is used and no round trip is made.
            if (!operations.dbCapKnown())
            {
                if (m_dbcFetcher == null)
                {
                    m_dbcFetcher = new DBCapabilityFetcherImpl(this);
                }
                
                dbCap = m_dbcFetcher.queryDBCap();
            }
            else
            {
                dbCap = operations.getDBCap();
            }
            
            // A null capability here comes from the fetcher or the request, not from a database
            // error, so it is raised as an internal error rather than a database problem.
            if (dbCap == null)
            {
                throw new WLMUncheckedInternalErrorException("Wlmf-3016");
            }
            
            // The capability chooses which resource-manager check applies. The first argument is
            // true when the policy's MoPcs collection has as many entries as its PC-to-service
            // map, for example 3 and 3. The second argument says whether the initial RM check is
            // requested.
            DBCapability.CheckRMOpers checkRMOpers = dbCap.getRMOpers(policyInfo.getMoPcs().size() ==
                    policyInfo.getPcServiceMap().size(), operations.doInitRMCheck());
                
            // Uploading classifiers yields placeholder metrics only. excepToMetrics with a null
            // cause keeps dbNotOpen true, so every PC is marked for a zero arrival rate. The
            // queried capability is attached so the caller receives it.
            if (operations.doLoadClassifiers())
            {
                uploadClassifier(policyInfo);

                WLMDbInstInfo dbInstInfo = excepToMetrics(null,
                    instConf.getSpName(), instConf.getSliceName(), m_DBInstanceID,
                    topoSnapshot.getAllServiceNames(m_DBInstanceID),
                    policyInfo.getPcServiceMap(), instConf.getDbDefServiceName(), null);
                
                instInfo = new WLMDbInstInfo(dbInstInfo.getDbInstData(), 
                                        dbInstInfo.getWlmInstMetrics(),
                                        null,
                                        dbCap,
                                        false,
                                        false);
            }
    
            // The remaining steps run in this fixed order. The CPU and PC-push steps wrap the
            // current instInfo, so metrics fetched here are carried forward when their data is
            // added.
            if (operations.doFetchMetrics())
            {
                instInfo = retrieveRawMetrics(instConf.getSpName(), instConf.getSliceName(), 
                    policyInfo.getPcServiceMap().keySet(), dbCap.getMetricViewVersion());
            }            
            
            // queryInstCPU is always called with false here, so the CPU counts come from v$osstat
            // and v$license rather than from the dbms_wlm procedure.
            if (operations.doFetchSliceCpus())
            {
                instInfo = new WLMDbInstInfo(instInfo, queryInstCPU(false));
            }
            
            if (operations.doSendSliceCpus())
            {
                instInfo = new WLMDbInstInfo(instInfo, setInstCpu(operations.getSliceCpus()));
            }
            
            // The RM check runs after the metrics and CPU steps. If it throws, the PC push and the
            // consumer-group update in this cycle are skipped, and the catch block below turns the
            // failure into placeholder metrics.
            if (operations.doRmOperation())
            {
                doRMOperation(checkRMOpers);
            }
            
            if (operations.doPushPcPolicyInfo())
            {
                instInfo = new WLMDbInstInfo(instInfo, pushPcPolicyInfo(policyInfo));
            }

            if (operations.doSendCgs())
            {
                updateCGs(operations.getCgs());
            }

            // At least one earlier step must have set instInfo before this check. Invalid metrics
            // are raised as InstanceException, so they take the same path as an instance error and
            // the database is treated as open when placeholder metrics are built.
            if (!instInfo.isValidMetrics(m_DBWLMLogger))
            {
                throw new InstanceException();
            }
        }
        catch (Exception e)
        {
            try
            {
                // handleWLMDatabaseException logs, rolls back and always ends by throwing the
                // classified exception, so the inner catch always runs. It converts that exception
                // into placeholder metrics and passes the earlier instInfo so CPU data already
                // gathered in this cycle can be kept.
                handleWLMDatabaseException(e);
            }
            catch (Exception wlmE)
            {
                // This part of the code hit errors when accessing this instance. 
                // Preserve instance info (open/closed) and generate 
                // placeholder metrics (all values of PCs are set to zero)
                instInfo = excepToMetrics(wlmE,
                    instConf.getSpName(), instConf.getSliceName(), m_DBInstanceID,
                    topoSnapshot.getAllServiceNames(m_DBInstanceID),
                    policyInfo.getPcServiceMap(), instConf.getDbDefServiceName(), instInfo);
            }
        }
        
        return instInfo;
    }

    
    private void doRMOperation(DBCapability.CheckRMOpers opers) throws DatabaseException, 
                                          NotOpenException, InstanceException
    {
        // Runs the one check chosen by the DB capability. INIT_NULL needs no database call, and a
        // value with no case here is raised as an internal error.
        switch (opers)
        {
        case INIT_NULL: break;
        case VERIFY_CKSUM:
            // verify the rm plan checksum
            verifyRMplanCheckSum();
            break;
        case CHECK_ENABLED_PLSQL:
            // check the rm plan using a pl/sql statement
            checkRMenabledPLSQL();
            break;
        case CHECK_ENABLED_SQL:
            // check the rm plan using a sql statement
            checkRMenabledSQL();
            break;
        case SET_QOSPLAN:
            // SET_QOSPLAN installs the plan through setRMplan, which also marks m_rmPlanOK true on
            // success.
            setRMplan();
            break;
        case ENSURE_QOSPLAN:
            // check rm plan checksum for 11r202 and above 
            checkQosplan();
            break;
        default:
            throw new WLMUncheckedInternalErrorException("Wlmf-3016");
        }
    }


    /**
     * Set rm plan
     * @throws DatabaseException 
     * @throws InstanceException 
     * @throws NotOpenException 
     */
    synchronized void setRMplan() throws DatabaseException, NotOpenException, InstanceException
    {
        CallableStatement csRMplan = null;
        
        try
        {            
            // Unlike the private check methods, this method opens the connection itself before
            // calling the procedure.
            ensureOpenConnection();

            // call the procedure
            csRMplan = m_SQLConnection.prepareCall(DBOperationSQLStatement.SET_RM_PLAN.sql());
            csRMplan.executeUpdate();
            
            // Success clears any earlier 'plan not active' finding recorded by checkQosplan, so
            // initializedOK can report true again once classifiers are loaded.
            m_rmPlanOK = true;
        }
        catch (Exception e)
        {
            handleWLMDatabaseException(e);
        }
        finally
        {
            close(csRMplan);
        }
        
        // Reached only on success, because handleWLMDatabaseException never returns normally.
        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
            "Set the RM plan through the instance " + m_DBInstanceID); 
    }

    
    /**
     * Check whether RM is enabled using a PL/SQL statement
     * @throws DatabaseException
     * @throws InstanceException
     * @throws NotOpenException
     */
    private void checkRMenabledPLSQL() throws DatabaseException, 
                  NotOpenException, InstanceException
    {
        CallableStatement csRMplan = null;
        
        try
        {
            // The connection is used without calling ensureOpenConnection, so it must already have
            // been opened by an earlier call on this object.
            csRMplan = m_SQLConnection.prepareCall(DBOperationSQLStatement.CHECK_RM_ENABLED_PLSQL.sql());
            csRMplan.registerOutParameter(1, OracleTypes.INTEGER);
            csRMplan.execute();
            int rmEnabled = csRMplan.getInt(1);

            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
                "RM is " + 
                (rmEnabled == 1? "": "not ") +
                "enabled with a RM plan.");            
            
            // Only the value 0 fails the check; any other value passes. The DatabaseException
            // thrown here is caught just below, logged, followed by a rollback and rethrown
            // unchanged by exceptionClassify.
            if (rmEnabled == 0)
            {
                MsgPart cause = new MsgPart("RM_NotOn");
                cause.addParam("None");
                cause.addParam(m_DBID);
                MsgPart action = new MsgPart("Enable_DB");
                throw new DatabaseException(new DbProblem(cause, action, true));                            
            }
        }
        catch (Exception e)
        {
            handleWLMDatabaseException(e); 
        }
        finally
        {
            // close the statement
            close(csRMplan);             
        }

        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
            "Called checkRMenabledPLSQL()" + " to check the RM plan"
                + " through the instance " + m_DBInstanceID); 
    }
    
    
    /**
     * Check whether RM is enabled using a SQL statement
     * @throws DatabaseException
     * @throws InstanceException
     * @throws NotOpenException
     */
    private void checkRMenabledSQL() throws DatabaseException, NotOpenException, InstanceException
    {
        PreparedStatement psRMplan = null;
        ResultSet rsRMplan = null;
        
        try
        {
            // check whether resource manager is enabled or not
            psRMplan = m_SQLConnection.prepareCall(DBOperationSQLStatement.CHECK_RM_ENABLED_SQL.sql());
            // This check also needs an already open connection. Only the first row of the top-plan
            // query is read, and its cpu_managed value is compared as text.
            rsRMplan = psRMplan.executeQuery();
            rsRMplan.next();
            String rmEnabled = rsRMplan.getString(1);
            
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
                "RM is " + 
                (rmEnabled.equals("ON") ? "" : "not ") +
                "enabled with a RM plan.");
            
            // Only the exact text OFF fails the check; any other value lets it pass. As in the
            // PL/SQL variant, the thrown DatabaseException goes through the catch below and keeps
            // its DbProblem.
            if ("OFF".equals(rmEnabled))
            {
                MsgPart cause = new MsgPart("RM_NotOn");
                cause.addParam("None");
                cause.addParam(m_DBID);
                MsgPart action = new MsgPart("Enable_DB");
                throw new DatabaseException(new DbProblem(cause, action, true));                            
            }
        }
        catch (Exception e)
        {
            handleWLMDatabaseException(e);
        }
        finally
        {
            // close the statement and the resultset
            close(psRMplan);            
            close(rsRMplan);                    
        }
        
        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
            "Called checkRMenabledSQL()" + " to check the RM plan"
                + " through the instance " + m_DBInstanceID); 
    }

    
    /**
     * Check that the Qos plan is the active plan with the expected checksum
     * @throws DatabaseException
     * @throws InstanceException
     * @throws NotOpenException
     */
    private void checkQosplan() throws DatabaseException, NotOpenException, InstanceException
    {
        long checkSum = 0L;
        
        try
        {
            checkSum = queryRMplanCheckSum();
        }
        catch (Exception e)
        {
            // Here the plan-not-active error is expected. It only sets m_rmPlanOK to false, which
            // makes initializedOK report false, and returns without a database problem so the
            // metrics cycle goes on. Any other failure is classified and thrown.
            if ((e instanceof SQLException) && ((SQLException)e).getErrorCode() == RM_ACTIVE_ORAERR)
            {
                m_rmPlanOK = false;
                m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "Called checkQosplan()" 
                        + " through the instance " + m_DBInstanceID
                        + ". The appqos plan is not the active plan.");
                return;
            }
            
            handleWLMDatabaseException(e);
        }
        
        // Unlike verifyRMplanCheckSum, only the newer checksum is accepted. This test runs only
        // when the query succeeded, because handleWLMDatabaseException always throws.
        if (checkSum != APPQOSPLAN_CHECKSUM_11R202ABOVE)
        {
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "Called checkQosplan()" 
                + " through the instance " + m_DBInstanceID
                + ". The RM plan checksum is " + checkSum
                + ", not expected " + APPQOSPLAN_CHECKSUM_11R202ABOVE + " .");
            
            MsgPart cause = new MsgPart("Incorrect_RMplan");        
            cause.addParam(m_DBID);    
            MsgPart action = new MsgPart("Call_Support");    
            throw new DatabaseException(new DbProblem(cause, action, true));
        }
        
        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "Called checkQosplan()" 
                + " through the instance " + m_DBInstanceID
                + ". The Qos plan is OK.");
    }

    
    /**
     * Round up CGs and update changes
     * 
     * @param ocrCGs
     *            CG mappings in OCR
     */
    private void updateCGs(ResourceSettings ocrCGs) throws DatabaseException, 
                             NotOpenException, InstanceException
    {
        // The database mappings come back with the consumer-group prefix already removed, so they
        // can be compared directly with the names kept in OCR.
        ResourceSettings currCGs = QueryDBCurRscSettings();
        
        // Nothing is written when both sides are equal according to ResourceSettings.equals, so a
        // steady state costs one query per cycle.
        if (!currCGs.equals(ocrCGs))
        {
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINER, "Going to update the CG mappings for " +  m_DBID + 
                "\nCG mappings in "+ m_DBID + " is " + currCGs + "\nCG mappings in OCR is " + ocrCGs);
            // Mappings in DB that are not in OCR are reset to NULL   
            ResourceSettings ocrCGsTmp = new ResourceSettings(ocrCGs);
            
            // Performance classes mapped in the database but absent from OCR are added with the
            // literal NULL, which updateDBResourceSettings writes as SQL NULL to clear the
            // mapping. Example: database {pcA->G1, pcB->G2} and OCR {pcA->G3} give {pcA->G3,
            // pcB->NULL}.
            List<String> dbCGNames = currCGs.getPerformanceClasses();
            List<String> ocrCGNames = ocrCGsTmp.getPerformanceClasses();
            
            dbCGNames.removeAll(ocrCGNames);
            
            for (String cgName : dbCGNames)
            {
                ocrCGsTmp.addMapping(cgName, "NULL");
            }
            
            // The full OCR set plus the resets is sent, so mappings that did not change are
            // written again as well.
            updateDBResourceSettings(ocrCGsTmp);            
        }
        
        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.CONFIG,
            "The current CG mappings for the database " + m_DBID + " is " + ocrCGs);
    }

    
    /**
     * Get instance name of this connection
     * @return the db instance id
     */
    String getDBInstanceID()
    {
        return m_DBInstanceID;
    }
    
    
    /**
     * Get the JDBC-to-rdbms communication timeout to be used
     * @return the timeout value
     */
    private int getTimeout()
    {
        // The default of 4000 ms is used when the property value is not a number or the
        // configuration file cannot be found or read.
        int connTimeout = DEFAULT_CONN_TIMEOUT;

        try
        {
            // The property is in seconds and is scaled to milliseconds: 5 becomes 5000 ms, and -1
            // becomes -1000, which equals NO_CONN_TIMEOUT and makes ensureOpenConnection set no
            // timeouts.
            connTimeout = 1000 * DBRuntimeProperties.getInstance()
                .getIntProperty("dbruntime.dbconnection_timeout");
            
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.CONFIG,
                "Using SQL timeout overridden. Using " + ((connTimeout == NO_CONN_TIMEOUT) ? 
                    "infinity." : (connTimeout + " ms.")));
        }
        catch (NumberFormatException nfe)
        {
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
                "Using default connection timeout of " + connTimeout + " ms.");
        }
        catch (ConfigFileNotFoundException cfnfe)
        {
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
                "Using default connection timeout of " + connTimeout + " ms.", cfnfe);
        }
        catch (IOException ioe)
        {
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
                "Using default connection timeout of " + connTimeout + " ms.", ioe);
        }
        
        return connTimeout;
    }
    
    
    /**
     * Ensure an open connection
     * @throws DBWLMPersistenceMgrException
     * @throws SQLException
     * @throws NotOpenException
     */
    private void ensureOpenConnection() 
        throws DBWLMPersistenceMgrException, SQLException, NotOpenException
    {
        // Termination is permanent. No reconnect is attempted after terminateConnection, and
        // callers see NotOpenException, the same type as for a database that is not open.
        if (m_DBConnIsTerminated)
        {
            throw new NotOpenException();
        }
        
        // A null or closed connection, for example one closed by handleWLMDatabaseException after
        // a failed rollback, is replaced on the next operation.
        if ((m_SQLConnection == null) || m_SQLConnection.isClosed())
        {
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE,
                "Trying to connect to database: " + m_SQLConnectionURL);
            
            // Cleared before connecting, so if fetching the password or getConnection throws, the
            // field stays null and the next call repeats the whole connect.
            m_SQLConnection = null;
            // The password is fetched again on every reconnect and is not stored in the object. A
            // DBWLMPersistenceMgrException from this path is mapped by createDatabaseException to
            // a DB_NotEnabled problem.
            String passwd = m_passwdFetcher.getPasswd(m_DBID);
            OracleDataSource ods = new OracleDataSource();
            ods.setUser(m_UserName);
            ods.setPassword(passwd);
            ods.setURL(m_SQLConnectionURL);
            
            int connTimeout = getTimeout();
            // With the -1000 sentinel neither the login timeout nor the read timeout is set, so
            // the driver defaults apply.
            if (connTimeout != NO_CONN_TIMEOUT)
            {
                // set the query timeout only if connection timeout is finite
                ods.setLoginTimeout(connTimeout / 1000); // this timeout is in seconds
                Properties prop = new Properties();
                prop.put("oracle.jdbc.ReadTimeout", String.valueOf(connTimeout)); // this timeout is in ms
                ods.setConnectionProperties(prop);
            }

            m_SQLConnection = ods.getConnection();
            // Auto-commit is off, so writes take effect only through an explicit commit, as in
            // pushWLMAlertMetrics, and the rollback in handleWLMDatabaseException can undo the
            // work of a failed operation.
            m_SQLConnection.setAutoCommit(false); // setting auto commit to false   
            
            // After the connect, the classifier-loaded flag is refreshed from the new session. If
            // that query fails, its SQLException leaves this method with the new connection still
            // open, so the next call does not reconnect and does not repeat the query.
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE,
                "Connected to database: " + m_SQLConnectionURL);
            
            // refresh whether a classifier plan is loaded in the database
            queryWLMClassifiers();
        }
    }
    
    
    /**
     * Terminate the connection to the database.
     */
    synchronized void terminateConnection()
    {
        // A second call returns at once without closing or logging again.
        if (m_DBConnIsTerminated)
        {
            return;
        }

        try
        {          
            if (m_SQLConnection != null)
            {
                m_SQLConnection.close();
            }
        }
        catch (SQLException sqle)
        {
            logException(sqle);
        }
        finally
        {
            // The object is marked terminated even when close fails, so no later operation can use
            // this connection.
            m_SQLConnection = null;
            
            m_DBConnIsTerminated = true;
        }
        
        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE,
            "Connection to database " + m_DBID + " instance " + 
            m_DBInstanceID + " is closed");
    }

    
    /**
     * Push WLM PC info to the slice
     * @param policyInfo the PCs to push
     * @return whether we succeed
     */
    synchronized boolean pushPcPolicyInfo(PolicyInfo policyInfo)
    {
        // Without a nonempty classifier plan the push is skipped and false is returned, without
        // opening a connection.
        if (!m_classifiersLoaded.get())
        {
            //if there is no nonempty classifier plan, do nothing and return false. 
            return false;
        }
        
        // The number of PCs and the info string from PolicyInfo.getPcInfoStr are passed together
        // as the two parameters of the procedure.
        int pcNum = policyInfo.getPCNames().size();
        String pcInfoStr = policyInfo.getPcInfoStr();
        CallableStatement csPcInfo = null;
        boolean success = false;
        
        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINER,
            "Trying to push the PcInfo string (" + pcInfoStr + ") for the DBID " + m_DBID + 
            " through the instance " + m_DBInstanceID);
        
        try
        {            
            ensureOpenConnection();

            // call the procedure
            csPcInfo = m_SQLConnection.prepareCall(DBOperationSQLStatement.PUSH_PC_INFO.sql());
            csPcInfo.setInt (1, pcNum);
            csPcInfo.setString(2, pcInfoStr);
            csPcInfo.executeUpdate();
            
            success = true;
        }        
        catch (Exception e)
        {
            // Failures are logged and turned into a false return, with no rollback through
            // handleWLMDatabaseException. Only the three error codes below escalate, as an
            // unchecked internal error.
            logException(e);

            if (e instanceof SQLException) 
            {
                SQLException sqle = (SQLException) e;
                int errorNum = sqle.getErrorCode();

                if (   errorNum == 44802
                    || errorNum == 44816
                    || errorNum == 44826 )
                {
                    throw new WLMUncheckedInternalErrorException("Wlmf-3016", sqle);
                }
            }
        }
        finally
        {
            // close the statement
            close(csPcInfo);
        }

        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINER,
            "The operation to push the PcInfo was " +
            (success ? "successful." : "not sucessful."));
        
        return success;
    }

    
    /**
     * Query the DB version of a database through a connection
     * 
     * @return a representation of following data: DB_VERSION, DB_COMPATIBILITY
     * @throws DatabaseException
     *             Thrown if the database is in bad shape
     * @throws InstanceException
     *             Thrown if the instance is in bad shape
     * @throws NotOpenException
     *             Thrown if the instance is not open
     */
    synchronized Map<String, String> queryDBVersion()
        throws DatabaseException, InstanceException, NotOpenException
    {
        CallableStatement csDBVer = null;
        Map<String, String> dbVerMap = new HashMap<String, String>();

        try
        {
            ensureOpenConnection();

            // call the procedure
            csDBVer = m_SQLConnection.prepareCall(DBOperationSQLStatement.QUERY_DB_VERSION.sql());

            csDBVer.registerOutParameter(1, OracleTypes.VARCHAR);
            csDBVer.registerOutParameter(2, OracleTypes.VARCHAR);
            csDBVer.executeUpdate();
            
            // Both OUT values are stored under two fixed keys, which queryDBCapability reads when
            // it builds a capability from version data.
            dbVerMap.put("DB_VERSION", csDBVer.getString(1));
            dbVerMap.put("DB_COMPATIBILITY", csDBVer.getString(2));
        }
        catch (Exception e)
        {
            handleWLMDatabaseException(e);
        }
        finally
        {
            // close the statement
            close(csDBVer);
        }

        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINER,
            "Queried the DB version data " + dbVerMap + " for the DBID " +
            m_DBID + " through the instance " + m_DBInstanceID);
        
        return dbVerMap;
    }

    /**
     * Query the DB capability of a database through a connection
     * 
     * @return DBCapability
     *             the queried DB capability
     * @throws DatabaseException
     *             Thrown if the database is in bad shape
     * @throws InstanceException
     *             Thrown if the instance is in bad shape
     * @throws NotOpenException
     *             Thrown if the instance is not open
     */
    synchronized DBCapability queryDBCapability()
        throws DatabaseException, InstanceException, NotOpenException
    {
        CallableStatement csDBCap = null;
        Map<String, String> dbCapMap = new HashMap<String, String>();

        try
        {
            ensureOpenConnection();

            // Call the procedure. If the call fails with error 17074,
            // the DB capability data is constructed from the DB version data.
            try
            {
                // The function returns a collection of name and value records typed
                // WLM_CAPABILITY_ARRAY, and the version of that data in the second parameter.
                csDBCap = m_SQLConnection.prepareCall(DBOperationSQLStatement.QUERY_DB_CAPABILITY.sql());
                csDBCap.registerOutParameter(1, java.sql.Types.ARRAY, "WLM_CAPABILITY_ARRAY");
                csDBCap.registerOutParameter(2, OracleTypes.INTEGER);
                csDBCap.executeUpdate();
            }
            catch (SQLException sqle)
            {
                // capability query unsupported, construct data from DB version
                if (sqle.getErrorCode() == 17074)
                {
                    if (m_DBWLMLogger.isLoggable(WLMLogger.WLMLogLevel.FINER))
                    {
                        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINER,
                            "The query for the DB capability data got a SQLException " +
                            "returned.\ngetMessage returns: " + sqle.getMessage() + "\ngetErrorCode returns: " + 
                            sqle.getErrorCode() + "\ngetSQLState returns: " + sqle.getSQLState());
                        
                        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINER,
                            "Trying to query the DB version.");
                    }
                    
                    // query the DB version
                    Map<String, String> dbVerMap = queryDBVersion();
                    // queryDBVersion is synchronized on this same object, whose lock the current
                    // thread already holds, so the nested call does not block.
                    return new DBCapability(m_DBID, dbVerMap.get("DB_VERSION"), dbVerMap.get("DB_COMPATIBILITY"));
                }
                else
                {
                    throw sqle;
                }
            }

            int capDataVer = csDBCap.getInt(2);
            
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINER,
                "The version of the DB Capability Data is: " + capDataVer +
                " for the DBID " + m_DBID + " through the instance " + m_DBInstanceID);

            // Only data version 1 is understood. Any other version becomes a database problem
            // asking for support; for example version 2 gives Version_NotSupported with the
            // parameters 2 and the database ID.
            if (capDataVer != 1)
            {
                MsgPart cause = new MsgPart("Version_NotSupported");
                cause.addParam(capDataVer);
                cause.addParam(m_DBID);
                MsgPart action = new MsgPart("Call_Support");
                throw new DatabaseException(new DbProblem(cause, action));
            }

            ARRAY array = ((OracleCallableStatement)csDBCap).getARRAY(1);
            Datum[] arrayElements = array.getOracleArray();

            // Each element is a record whose first two attributes are read as the capability name
            // and value. A repeated name keeps the last value.
            for (int i=0; i<arrayElements.length; i++)
            {
                STRUCT s = (STRUCT) arrayElements[i];
                Object[] o = s.getAttributes();
                dbCapMap.put((String)o[0], (String)o[1]);
            }
            
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINER,
                "Queried the DB capability data " + dbCapMap + " for the DBID " +
                m_DBID + " through the instance " + m_DBInstanceID);
        }
        catch (Exception e)
        {
            handleWLMDatabaseException(e);
        }
        finally
        {
            // close the statement
            close(csDBCap);
        }
        
        // Reached only on success; the map-based constructor is used here, while the fallback
        // above uses the version-based one.
        return new DBCapability(m_DBID, dbCapMap);
    }

    
    /**
     * Query the physical and configured CPU counts for the slice database
     * at the given instance
     * @param instanceCagingAvail whether instance caging is available
     * @return the data in InstData
     * @throws DatabaseException
     *             Thrown if the database is in bad shape
     * @throws NotOpenException
     *             Thrown if the instance is not open
     * @throws InstanceException
     *             Thrown if the instance is in bad shape
     */
    synchronized DbInstData queryInstCPU(boolean instanceCagingAvail)
        throws DatabaseException, NotOpenException, InstanceException
    {
        PreparedStatement psInstCpu = null;
        CallableStatement csInstCpu = null;
        ResultSet rs = null;
        int physicalCPUs = 0; 
        int availCPUs = 0;
        
        try
        {            
            // ensure an open connection first
            ensureOpenConnection();

            // Without instance caging the counts come from two views: the physical count from
            // v$osstat and the configured count from v$license. With caging both come from one
            // dbms_wlm call.
            if (!instanceCagingAvail)
            {
                psInstCpu = m_SQLConnection.prepareStatement(DBOperationSQLStatement.SELECT_PHYSICAL_CPU.sql());
    
                rs = psInstCpu.executeQuery();            
                // The return value of next() is not checked, so each of these single-row queries
                // must return a row before getInt reads it.
                rs.next();
                physicalCPUs = rs.getInt("value");
                
                // The first statement and result set are closed before the variables are reused
                // for the second query. The finally block closes the second pair, and closing an
                // already closed JDBC object has no effect.
                psInstCpu.close();
                rs.close();
                
                psInstCpu = m_SQLConnection.prepareStatement(DBOperationSQLStatement.SELECT_AVAILABLE_CPU.sql());
                
                rs = psInstCpu.executeQuery();            
                rs.next();
                availCPUs = rs.getInt("cpu_count_current");
            }
            else
            {
                csInstCpu = m_SQLConnection.prepareCall(DBOperationSQLStatement.QUERY_INST_CPU.sql());
                csInstCpu.registerOutParameter(1, OracleTypes.NUMBER);
                csInstCpu.registerOutParameter(2, OracleTypes.NUMBER);
                csInstCpu.execute();
                physicalCPUs = csInstCpu.getInt(1); 
                availCPUs = csInstCpu.getInt(2);
            }            
            
            // Both counts must be at least 1. A physical count of 0, for example, raises an
            // Invalid_CPUs DatabaseException that the catch below logs, rolls back and rethrows.
            checkCpuCnt("physical CPU", physicalCPUs);
            checkCpuCnt("configured CPU", availCPUs);
        }
        catch (Exception e)
        {
            handleWLMDatabaseException(e);
        }
        finally
        {
            close(psInstCpu);
            close(csInstCpu);
            close(rs);
        }

        // The true flag marks the CPU counts as known, which lets excepToMetrics keep this data if
        // a later step of the same cycle fails.
        DbInstData instData = new DbInstData(m_DBInstanceID, true, physicalCPUs, availCPUs);

        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
            "Queried the configured CPU " + instData + " through " + 
            m_DBInstanceID + " for the slice " + m_DBID);
        
        return instData;
    }

    
    /**
     * Set instance caging to cpuLimit
     * @param configCPUCnt the instance caging cpu limit to set
     * 
     * @return the data in InstData
     * 
     * @throws DatabaseException if the database is in bad shape
     * @throws NotOpenException if the connection is not open
     * @throws InstanceException if the instance is in bad shape
     */
    synchronized DbInstData setInstCpu(int configCPUCnt)
        throws DatabaseException, NotOpenException, InstanceException
    {            
        CallableStatement csInstCpu = null;
        int physicalCPUs = 0;
        int availCPUs = 0;

        // The requested count is checked before connecting, so a value below 1 fails without a
        // database call. This DatabaseException is thrown directly, not through
        // handleWLMDatabaseException.
        checkCpuCnt("configured CPU", configCPUCnt);

        try
        {            
            // ensure open connection first
            ensureOpenConnection();

            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
                "Updating the configured CPU to be " + configCPUCnt +
                " through the instance " + m_DBInstanceID);
            
            // The procedure takes the new count as its third parameter and returns the resulting
            // physical and configured counts in the first two.
            csInstCpu = m_SQLConnection.prepareCall(DBOperationSQLStatement.SET_INST_CPU.sql());
            csInstCpu.registerOutParameter(1, OracleTypes.NUMBER);
            csInstCpu.registerOutParameter(2, OracleTypes.NUMBER);
            csInstCpu.setInt(3, configCPUCnt);
            csInstCpu.execute();
            physicalCPUs = csInstCpu.getInt(1);
            availCPUs = csInstCpu.getInt(2);
            
            checkCpuCnt("physical CPU", physicalCPUs);
            checkCpuCnt("configured CPU", availCPUs);
            
            // The configured count reported back must equal the requested one. Asking for 4 and
            // getting back 2 means the change did not take effect, and it is reported as
            // Invalid_CPUs.
            if (configCPUCnt != availCPUs)
            {
                // set operation unsuccessful
                m_DBWLMLogger.log(WLMLogger.WLMLogLevel.WARNING,
                    "The current configured CPU count is " + availCPUs + 
                    ", but it is not what the instance caging knob expects " + "to set as " + 
                    configCPUCnt);

                MsgPart cause = new MsgPart("Invalid_CPUs");        
                cause.addParam(m_DBInstanceID);    
                cause.addParam(m_DBID);    
                MsgPart action = new MsgPart("Call_Support");    
                throw new DatabaseException(new DbProblem(cause, action));
            }
        }
        catch (Exception e)
        {
            handleWLMDatabaseException(e);
        }
        finally
        {
            close(csInstCpu);
        }
        
        DbInstData instData = new DbInstData(m_DBInstanceID, true, physicalCPUs, availCPUs);
        
        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
            "Updated the configured CPU " + instData + " through " + 
            m_DBInstanceID + " for the slice " + m_DBID);
        
        return instData;
    }

    
    /**
     * Check if classifiers have been loaded
     *
     * @throws SQLException if fail to access database
     */                    
    private void queryWLMClassifiers() throws SQLException
    {
        PreparedStatement psRetData = null;
        ResultSet rs = null;     
        
        try
        {
            // execute the query
            psRetData = m_SQLConnection.prepareStatement(DBOperationSQLStatement.SELECT_WLM_CLASSIFIER.sql());
            rs = psRetData.executeQuery();
            rs.next();
            
            // Any positive row count marks the plan as loaded. A count of 0 leaves the flag false,
            // which makes retrieveRawMetrics return placeholder metrics and pushPcPolicyInfo skip
            // its push.
            m_classifiersLoaded.set(rs.getInt(1) > 0);
        }
        catch (SQLException sqle)
        {
            // On failure the flag is cleared before rethrowing, so the object never reports a plan
            // it could not confirm.
            m_classifiersLoaded.set(false);
            throw sqle;
        }
        finally
        {
            close(psRetData);
            close(rs);
        }
    }
    
    /**
     * 
     * @return true if it was possible to initialize DB connection metadata
     *  successfully
     */
    boolean initializedOK()
    {
        // Both conditions must hold: a loaded plan, and no 'plan not active' finding from
        // checkQosplan. The non-short-circuit & gives the same result as && here, because both
        // operands are plain reads.
        return (m_classifiersLoaded.get() & m_rmPlanOK);
    }
    
    void setClassifiersLoaded(boolean loaded)
    {
        // Records the plan state without a database query. The next reconnect overwrites it with
        // the result of queryWLMClassifiers.
        m_classifiersLoaded.set(loaded);
    }
    
    
    /**
     * Verify the checksum of the RM plan
     *
     * @throws DatabaseException
     *             Thrown if the database is in bad shape
     * @throws InstanceException
     *             Thrown if the instance is in bad shape
     * @throws NotOpenException
     *             Thrown if the instance is not open
     */                    
    private void verifyRMplanCheckSum()
        throws DatabaseException, NotOpenException, InstanceException
    {
        long checkSum = 0L;
        
        try
        {
            checkSum = queryRMplanCheckSum();
        }
        catch (Exception e)
        {
            // Here the plan-not-active error is a database problem whose action asks for the plan
            // to be activated, unlike checkQosplan, which only records the state.
            if ((e instanceof SQLException) && ((SQLException)e).getErrorCode() == RM_ACTIVE_ORAERR)
            {
                m_DBWLMLogger.log(WLMLogger.WLMLogLevel.WARNING, 
                    "The appqos plan is not the active plan through the instance " +
                    m_DBInstanceID + ".");
                
                MsgPart cause = new MsgPart("DB_Wide_Problem");        
                cause.addParam(RM_ACTIVE_ORAERR);   
                cause.addParam(m_DBID);    
                MsgPart action = new MsgPart("Activate_RMPlan");    
                throw new DatabaseException(new DbProblem(cause, action, true));
            }
            else
            {
                handleWLMDatabaseException(e);
            }
        }
        
        // Either of the two known checksums is accepted; any other value is reported as
        // Incorrect_RMplan. This test runs only when the query succeeded, because
        // handleWLMDatabaseException always throws.
        if (checkSum != APPQOSPLAN_CHECKSUM_11R201 && 
            checkSum != APPQOSPLAN_CHECKSUM_11R202ABOVE)
        {
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.WARNING, 
                "The RM plan checksum " + checkSum +
                " is not as expected ( "+
                APPQOSPLAN_CHECKSUM_11R201 + " or " +
                APPQOSPLAN_CHECKSUM_11R202ABOVE + " )" +
                "through the instance " + m_DBInstanceID + ".");
            
            MsgPart cause = new MsgPart("Incorrect_RMplan");        
            cause.addParam(m_DBID);    
            MsgPart action = new MsgPart("Call_Support");    
            throw new DatabaseException(new DbProblem(cause, action, true));
        }
        
        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "Verified the RM plan checksum for " + m_DBInstanceID);
    }

    
    /**
     * Query the checksum of the RM plan
     *
     * @throws SQLException
     *             Thrown if there is any SQL exception
     */                    
    long queryRMplanCheckSum()
        throws SQLException
    {
        CallableStatement csRMplan = null;
        long checkSum = 0L;
        
        try
        {
            // The connection must already be open, and SQLException escapes unclassified, because
            // both callers first look for the plan-not-active error code before classifying. The
            // instance name is the function's input.
            csRMplan = m_SQLConnection.prepareCall(DBOperationSQLStatement.QUERY_RMPLAN_CHECKSUM.sql());
            csRMplan.registerOutParameter(1, OracleTypes.NUMBER);
            csRMplan.setString(2, m_DBInstanceID);
            csRMplan.execute();    
            checkSum = csRMplan.getLong(1);
        }    
        finally
        {
            close(csRMplan);
        }
        
        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "The current RM plan checksum is " + 
            checkSum + " for " + m_DBInstanceID);
        
        return checkSum;
    }

    
    /**
     * Collect metrics for WLM. If no classifier plan is loaded, or the first
     * metrics collection cycles return no rows, placeholder metrics are
     * generated. If metrics of a PC not in the current policy are returned, or
     * metrics of only a subset of the PCs are returned, a DatabaseException is
     * thrown.
     * 
     * @param spName
     *            the server pool name
     * @param sliceName
     *            the slice name
     * @param pcNames
     *            set of PCs in the current policy
     * @param version
     *            version of the metrics view
     * @return the collected metrics
     * @throws DatabaseException
     *             Thrown if the database is in bad shape
     * @throws InstanceException
     *             Thrown if the instance is in bad shape
     * @throws NotOpenException
     *             Thrown if the instance is not open
     */
    private WLMDbInstInfo retrieveRawMetrics(
        String spName, String sliceName, Set<String> pcNames, int version)
        throws DatabaseException, NotOpenException, InstanceException
    {
        // Every log line of this collection starts with a tag naming the database, the instance
        // and this object's hash code.
        String dbMetricsTaskName = getDBMetricsTaskName();

        // Statistics of CPU time observed
        PreparedStatement psRetData = null;
        ResultSet rs = null;

        List<PCMetrics> pcMetricsList = new ArrayList<PCMetrics>();
               
        // cpu utilization values, set to zero
        double utilCPU = 0.0;
        double utilGC = 0.0;
        
        try
        {
            ensureOpenConnection();

            // without a loaded classifier plan, generate placeholder metrics
            if (!m_classifiersLoaded.get())
            {
                // log the WLM classifier plan table is empty
                m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINER, dbMetricsTaskName + 
                    "The current WLM classifiers plan table is empty");
                                    
                // With an empty classifier plan no query is run: every policy PC gets placeholder
                // metrics with a zero arrival rate, and the instance data has its CPUs marked
                // unknown. The finally block still runs, so this early return also uses up one
                // tolerated no-row cycle.
                WLMPartialMetrics wlmMetrics = getMissingMetrics(spName, sliceName, pcNames);
                
                if (m_DBWLMLogger.isLoggable(WLMLogger.WLMLogLevel.FINE))
                {
                    m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE, dbMetricsTaskName + 
                            " Generated the metrics data for server pool = " + spName +
                            " slice = " + sliceName + " instance = " + m_DBInstanceID + "\n" +
                            LogHelper.logObj(wlmMetrics));
                }
                
                return new WLMDbInstInfo (new DbInstData(m_DBInstanceID, false, 0, 0), 
                    wlmMetrics, null, null, false, false);
            }
            
            // Both view versions return the same ten columns in the same order, so the row loop
            // below reads them by position for either version. Any other version is raised as an
            // internal error.
            if (version == 1)
            {
                psRetData = m_SQLConnection.prepareStatement(DBOperationSQLStatement.SELECT_CPU_METRICS_VIEW1.sql());
            }
            else if (version == 3)
            {
                psRetData = m_SQLConnection.prepareStatement(DBOperationSQLStatement.SELECT_CPU_METRICS_VIEW3.sql());
            }
            else
            {                
                throw new WLMUncheckedInternalErrorException("Wlmf-3016");                    
            }
            
            // execute the query
            rs = psRetData.executeQuery();

            // Check whether the result set returned has any rows
            if (m_tolerateNoRowsCnt < NOROWS_CNT && 
                !rs.isBeforeFirst())
            {
                // isBeforeFirst is false for an empty result set. An empty result is tolerated
                // only while the counter is below NOROWS_CNT, that is in the first two calls after
                // construction or newClassifiersLoaded. Later, an empty result yields an empty
                // list and fails the subset check below, unless the policy has no PCs.
                m_DBWLMLogger.log(
                    WLMLogger.WLMLogLevel.FINER, dbMetricsTaskName + 
                        "In this first metrics collection cycle, " +
                        "it returns no_rows result.");

                WLMPartialMetrics wlmMetrics = getMissingMetrics(spName, sliceName, pcNames);
                
                if (m_DBWLMLogger.isLoggable(WLMLogger.WLMLogLevel.FINE))
                {
                    m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE, dbMetricsTaskName +
                        " Generated the metrics data for server pool = " + spName +
                        " slice = " + sliceName + " instance = " + m_DBInstanceID + "\n" +
                            LogHelper.logObj(wlmMetrics));
                }
                return new WLMDbInstInfo (new DbInstData(m_DBInstanceID, false, 0, 0), 
                                          wlmMetrics, null, null, false, false);
            }

            // process the data in resultset
            while (rs.next())
            {
                // Columns are read by position: PC name, request rate, error rate, response time,
                // then a use and wait pair each for CPU, I/O and GC.
                String pcName = rs.getString(1);

                double reqsPersec = rs.getDouble(2);    
                double errreqsPersec = rs.getDouble(3);    
                double responsetimePerreq = rs.getDouble(4); 
                double cpuPerreq = rs.getDouble(5);    
                double cpuwaitPerreq = rs.getDouble(6);    
                double ioPerreq = rs.getDouble(7);    
                double iowaitPerreq = rs.getDouble(8);    
                double gcPerreq = rs.getDouble(9);    
                double gcwaitPerreq = rs.getDouble(10);                    
                
                if (m_DBWLMLogger.isLoggable(WLMLogger.WLMLogLevel.FINE))
                {
                    m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE,
                        formatMetrics(dbMetricsTaskName + " collected data",
                            pcName, reqsPersec, errreqsPersec, responsetimePerreq, cpuPerreq,
                            cpuwaitPerreq, ioPerreq, iowaitPerreq, gcPerreq, gcwaitPerreq).toString());
                }

                // filter out the :Unknown
                if (pcName.equals(":Unknown"))
                {
                    // Rows for :Unknown are skipped before the policy check, so they neither fail
                    // the collection nor count toward the PC total.
                    continue;
                }
                
                // A row for a PC outside the current policy fails the whole collection as
                // Invalid_Metrics, and the rows already gathered are discarded.
                if (!pcNames.contains(pcName))
                {
                    m_DBWLMLogger.log(
                        WLMLogger.WLMLogLevel.WARNING, dbMetricsTaskName +
                            "In this metrics collection cycle, " +
                            "there were metrics from PC " + pcName +
                            ", which is not in the current policy");

                    MsgPart cause = new MsgPart("Invalid_Metrics");        
                    cause.addParam(m_DBInstanceID);    
                    cause.addParam(m_DBID);    
                    MsgPart action = new MsgPart("Call_Support");    
                    throw new DatabaseException(new DbProblem(cause, action));
                }
             
                // gather various types of metrics
                RsrcMetrics rsrcCpuMetrics = new RsrcMetrics("cpu", cpuPerreq, cpuwaitPerreq);
                RsrcMetrics rsrcIoMetrics  = new RsrcMetrics("io" , ioPerreq, iowaitPerreq);
                RsrcMetrics rsrcConMetrics = new RsrcMetrics("gc" , gcPerreq, gcwaitPerreq);
    
                // Each row becomes metrics for one slice with a single PC observer. The response
                // time per request is used both as the response time and as the active time.
                SPSliceMetrics instMetrics = new SPSliceMetrics(spName, sliceName, rsrcCpuMetrics, rsrcIoMetrics, rsrcConMetrics);
                instMetrics.setNumPCObservers(1);
    
                instMetrics.setReqRateSuccess(reqsPersec);
                instMetrics.setReqRateOther(errreqsPersec);
                instMetrics.setRespTime(responsetimePerreq);
                instMetrics.setActiveTime(responsetimePerreq);
    
    		    // add this instance metrics to the list for the current pc
    		    PCMetrics pcMetrics = new PCMetrics(pcName, instMetrics);

                pcMetricsList.add(pcMetrics);
            }

            // The check compares counts only: with 3 policy PCs and rows for 2 after :Unknown is
            // dropped, the collection fails. Every counted row has passed the policy check, so
            // with one row per PC a shortfall means some PC reported nothing.
            if (pcMetricsList.size() < pcNames.size())
            {
                m_DBWLMLogger.log(
                    WLMLogger.WLMLogLevel.WARNING, dbMetricsTaskName +
                        "In this metrics collection cycle, " +
                        "there were metrics from only a subset of all PCs " +
                        "of the current policy");

                MsgPart cause = new MsgPart("Invalid_Metrics");        
                cause.addParam(m_DBInstanceID);    
                cause.addParam(m_DBID);    
                MsgPart action = new MsgPart("Call_Support");    
                throw new DatabaseException(new DbProblem(cause, action));
            }
        }
        catch (Exception e)
        {
            handleWLMDatabaseException(e);
        }
        finally
        {
            // The counter advances on every call, whether it succeeds, tolerates an empty result
            // or fails, and stops at NOROWS_CNT so it cannot grow further. newClassifiersLoaded
            // resets it to 0.
            if (m_tolerateNoRowsCnt < NOROWS_CNT)
            {
                m_tolerateNoRowsCnt++;
            }

            // close the statement and the resultset
            close(psRetData);            
            close(rs);            
        }

        WLMPartialMetrics wlmMetrics = new WLMPartialMetrics(pcMetricsList);
        
        if (m_DBWLMLogger.isLoggable(WLMLogger.WLMLogLevel.FINE))
        {
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE,
                dbMetricsTaskName + " collected metrics for server pool = " + spName + 
                " slice = " + sliceName + " instance = " + m_DBInstanceID + "\n" + 
                LogHelper.logObj(wlmMetrics));
        }

        // Real metrics still carry instance data with CPUs unknown; executeMetricsCycle adds CPU
        // counts later by wrapping this result.
        return new WLMDbInstInfo (new DbInstData(m_DBInstanceID, false, 0, 0), 
            wlmMetrics, null, null, false, false);
    }

    
    /**
     * reset variables when a new plan is loaded
     * - m_tolerateNoRowsCnt
     * - m_rmPlanOK
     * 
     */
    void newClassifiersLoaded()
    {
        // Restarting the counter gives a new plan the same two tolerated empty-result cycles, and
        // resetting the RM flag lets initializedOK report true again until checkQosplan finds
        // otherwise.
        m_tolerateNoRowsCnt = 0;
        m_rmPlanOK = true;
    }

    
    /**
     * generate the place holder metrics
     * @param spName
     * @param sliceName
     * @param pcNames
     * @return WLMPartialMetrics
     */
    static WLMPartialMetrics getMissingMetrics(
        String spName, String sliceName, Set<String> pcNames)
    {
        // generate the metrics data
        Map<String, Boolean> pcZeroARMap = new HashMap<String, Boolean>();

        for (String perfClassName : pcNames)
        {
            // Every policy PC is flagged true, meaning a zero arrival rate, without the
            // service-based test that checkArrivalRate applies.
            pcZeroARMap.put(perfClassName, true);
        }

        return WLMPartialMetrics.genMissingMetrics(spName, sliceName, pcZeroARMap);
    }
    
    /** 
     * Update resource settings for the database
     * @param diffSettings the resource settings that are different from 
     * that of the database.
     * 
     * @throws DatabaseException
     *
     * @throws NotOpenException 
     * 
     * @throws InstanceException
     *
     */
    synchronized void updateDBResourceSettings(ResourceSettings diffSettings)
        throws DatabaseException, NotOpenException, InstanceException 
    {
        // The two lists are paired by index: the n-th performance class is mapped to the n-th
        // consumer group, so both must have the same order and length.
        List<String> perfClasses = diffSettings.getPerformanceClasses();
        List<String> cGroups = diffSettings.getConsumerGroups();
        
        // create one huge stored procedure call to update all CGs. String
        // manipulation is made here to construct that string
        StringBuilder upcgm_str = new StringBuilder("begin dbms_rmin.rm$_up_consumer_group_mappings(" +
            "dbms_rmin.upcgm_table_type(dbms_resource_manager.performance_class),");
        
        // we must update in pairs as array index in two bulk parameters must          
        // match for them to be treated as a pair 
        PreparedStatement psUpdate = null;
        
        // Empty input returns before connecting. It also keeps the comma replacement below valid,
        // since with no names lastIndexOf would find the comma after the first table argument.
        if (perfClasses.size() == 0 || cGroups.size() == 0)
        {
            return;
        }
        
        try
        {                
            ensureOpenConnection();
             
            // system parameter        
            upcgm_str.append("dbms_rmin.upcgm_table_type(");
            
            for (String pc : perfClasses)
            {
                // Names are written into the statement as SQL literals with each single quote
                // doubled, so a class named o'k becomes 'o''k'.
                upcgm_str.append("'" + pc.replace("'", "''") + "'");
                upcgm_str.append(",");
            }    
            
            // Replaces the trailing comma of the list with the closing parenthesis, so
            // ('pc1','pc2', becomes ('pc1','pc2').
            upcgm_str.setCharAt(upcgm_str.lastIndexOf(","), ')');
            
            upcgm_str.append("," + "dbms_rmin.upcgm_table_type(");    
            
            for (String cg : cGroups)
            {
                 // The literal string NULL, which updateCGs uses for mappings to clear, is written
                 // as SQL NULL. Any other group gets CG_PREFIX added back, the reverse of the
                 // stripping in QueryDBCurRscSettings.
                 if (cg.equals("NULL"))
                 {
                     upcgm_str.append("NULL");
                 }
                 else
                 {
                     upcgm_str.append("'" + CG_PREFIX + cg.replace("'", "''") + "'");
                 }
                    
                 upcgm_str.append(",");               
            }
                
            upcgm_str.setCharAt(upcgm_str.lastIndexOf(","), ')');            
            // Example with classes [pc1] and groups [GOLD]: begin
            // dbms_rmin.rm$_up_consumer_group_mappings(dbms_rmin.upcgm_table_type(dbms_resource_manager.performance_class),dbms_rmin.upcgm_table_type('pc1'),dbms_rmin.upcgm_table_type('ORA$APPQOS_GOLD'));
            // end;
            upcgm_str.append("); end;");
                
             // update consumer group mappings in a bulk way
             psUpdate = m_SQLConnection.prepareStatement(upcgm_str.toString());
             psUpdate.execute();
        }
        catch (Exception e)
        {
            handleWLMDatabaseException(e);
        }
        finally
        {
            // close the statement
            close(psUpdate);            
        }
        
        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE, 
            "Updated the consumer group settings " + diffSettings + " to database " + 
            m_DBID + " through instance " + m_DBInstanceID);    
    }
    
    /**
     * Upload the classifier plan of the policy to the database
     * 
     * @param policyInfo
     *            the policy whose classifiers and PC WRCs are uploaded
     * 
     * @throws DatabaseException
     *             Thrown if the database is in bad shape
     * @throws NotOpenException
     *             Thrown if the instance is not open
     * @throws InstanceException
     *             Thrown if the instance is in bad shape
     */
    synchronized void uploadClassifier(   
        PolicyInfo policyInfo)
        throws DatabaseException, NotOpenException, InstanceException
    {
        CallableStatement csCreate = null;
        CallableStatement csAdd = null;
        CallableStatement csSubmitWlmPcs = null;
        CallableStatement csSubmit = null;        
        long tsS = 0;
        long tsE = 0;
        
        try
        {
            // ensure open first
            ensureOpenConnection();

            // The upload follows a fixed sequence: create the plan sized by the number of
            // classifiers, add each classifier, submit the PC work request classes, then submit
            // the plan. Each call is timed, and calls longer than LONG_CALL_THRESHOLD are marked
            // in the log.
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "CREATE_WLMPLAN : prepare call - start numclassifiers = "+policyInfo.getNumClassifiers());
            tsS = System.currentTimeMillis();
            csCreate = m_SQLConnection.prepareCall(DBOperationSQLStatement.CREATE_WLMPLAN.sql());
            tsE = System.currentTimeMillis();
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "CREATE_WLMPLAN : prepare call - end");
            logCallDuration (tsS, tsE);
            csCreate.setInt(1, policyInfo.getNumClassifiers());
            
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "CREATE_WLMPLAN : execute update - start");
            tsS = System.currentTimeMillis();
            csCreate.executeUpdate();
            tsE = System.currentTimeMillis();
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "CREATE_WLMPLAN : execute update - end");
            logCallDuration (tsS, tsE);

            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "ADD_WLMCLASSIFIERS : prepare call - start");
            tsS = System.currentTimeMillis();
            csAdd = m_SQLConnection.prepareCall(DBOperationSQLStatement.ADD_WLMCLASSIFIERS.sql());
            tsE = System.currentTimeMillis();
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "ADD_WLMCLASSIFIERS : prepare call - end");
            logCallDuration (tsS, tsE);

            // upload classifiers and classifier priorities
            Map<String,Integer> allClassifiers = policyInfo.getClassifiers();
            
            for (String classifierString : allClassifiers.keySet())
            {
                // One statement serves all classifiers; its three parameters are overwritten on
                // each pass, the first always 1, then the classifier text and its priority from
                // the map.
                csAdd.setInt(1, 1);
                csAdd.setString(2, classifierString);
                csAdd.setInt(3, allClassifiers.get(classifierString));
                m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "ADD_WLMCLASSIFIERS : execute update - start"+"Classifier string = <"+classifierString+">");
                tsS = System.currentTimeMillis();
                csAdd.executeUpdate();
                tsE = System.currentTimeMillis();
                m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "ADD_WLMCLASSIFIERS : execute update - end");
                logCallDuration (tsS, tsE);
            }
                        
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "SUBMIT_WLMPCS : prepare call - start");
            csSubmitWlmPcs = m_SQLConnection.prepareCall(DBOperationSQLStatement.SUBMIT_WLMPCS.sql());
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "SUBMIT_WLMPCS : prepare call - end");
            
            for (String wlmPcWrcs : policyInfo.getPcWRCs())
            {
                // Each WRC string is sent with the total number of performance classes, not with
                // the position of the string in the list.
                csSubmitWlmPcs.setInt (1, policyInfo.getNumPerfClasses());
                csSubmitWlmPcs.setString(2, wlmPcWrcs);
                m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "SUBMIT_WLMPCS : execute update - start"+" WRC="+wlmPcWrcs);
                tsS = System.currentTimeMillis();
                csSubmitWlmPcs.executeUpdate();
                tsE = System.currentTimeMillis();
                m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "SUBMIT_WLMPCS : execute update - end");
                logCallDuration (tsS, tsE);
            }
            
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "SUBMIT_WLMPLAN : prepare call - start");
            tsS = System.currentTimeMillis();
            csSubmit = m_SQLConnection.prepareCall(DBOperationSQLStatement.SUBMIT_WLMPLAN.sql());
            tsE = System.currentTimeMillis();
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "SUBMIT_WLMPLAN : prepare call - end");
            logCallDuration (tsS, tsE);
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "SUBMIT_WLMPLAN : execute update - start");
            tsS = System.currentTimeMillis();
            csSubmit.executeUpdate();
            tsE = System.currentTimeMillis();
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "SUBMIT_WLMPLAN : execute update - end");
            logCallDuration (tsS, tsE);
            
            // The flag is set only after the final submit succeeds, so a failure anywhere in the
            // sequence leaves it false.
            m_classifiersLoaded.set(true);
        }
        catch (Exception e)
        {
            // the upload fails, no plan is added into the classifier plan table
            m_classifiersLoaded.set(false);
            
            // Only a SQL failure with a connection object present triggers the abort. An abort
            // failure is chained onto the original exception, so logException prints both, while
            // the original exception is the one classified.
            if (e instanceof SQLException && m_SQLConnection != null)
            {
                SQLException sqle = (SQLException) e;
                try  
                {
                    abortWlmPlan();
                }
                catch (SQLException newSQLException)
                {
                    sqle.setNextException(newSQLException);
                }
            }
            
            handleWLMDatabaseException(e);
        }
        finally
        {
            close(csCreate);
            close(csAdd);
            close(csSubmitWlmPcs);
            close(csSubmit);            
        }

        // Reached only on success, because handleWLMDatabaseException never returns normally.
        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE, 
            "Classifiers successfully uploaded for the database "
                        + m_DBID + " through the instance " + m_DBInstanceID);
            
    }
    
    
    /**
     * Query consumer group mappings for this database 
     * @return the resource settings configured for this database  
     * 
     * @throws DatabaseException 
     * 
     * @throws InstanceException 
     * 
     * @throws NotOpenException 
     */
    synchronized ResourceSettings QueryDBCurRscSettings()
        throws DatabaseException, NotOpenException, InstanceException 
    {
        PreparedStatement psCurCG = null;
        String pcString = null;
        String cgString = null;
        ResultSet rs = null;
        ResourceSettings curSettings = new ResourceSettings();
        
        try
        {
            ensureOpenConnection();
            // The query returns only performance-class mappings that have a null status and are
            // not for :Sys.
            psCurCG = m_SQLConnection.prepareStatement(DBOperationSQLStatement.SELECT_CG_MAPPINGS.sql());
            rs = psCurCG.executeQuery();
            
            while (rs.next())
            {
                m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST,
                    "QueryDBCurRscSettings CG : " + rs.getString("CONSUMER_GROUP") + " Val : " +
                        rs.getString("VALUE"));
                pcString = rs.getString("VALUE");
                // Removes the 11-character CG_PREFIX, so ORA$APPQOS_GOLD becomes GOLD. Every
                // mapped group must carry that prefix; a name shorter than the prefix would make
                // substring throw.
                cgString = rs.getString("CONSUMER_GROUP").substring(CG_PREFIX.length());
                curSettings.addMapping(pcString, cgString);
            }
        }
        catch (Exception e)
        {
            handleWLMDatabaseException(e);
        }
        finally
        {
            //close the resultset and the statement
            close(rs);
            close(psCurCG);
        }
        
        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE, "Got the current CG mapping " + 
            curSettings + "for the database " + m_DBID + " through the instance " + 
            m_DBInstanceID);
        
        return curSettings;
    }    

    
    /**
     * Delete DBWLM plan from the slice
     * @return whether delete succeeded
     */
    synchronized boolean deleteWlmPlan()
    {
        // Returns true only when the delete call completed. A SQL error is logged, a terminated
        // connection or a failed password fetch yields false silently, and none of these paths
        // goes through handleWLMDatabaseException, so nothing is rolled back or classified.
        CallableStatement csDelete = null;
        
        try
        {
            // ensure open first
            ensureOpenConnection();
            long tsS = 0;
            long tsE = 0;
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "DELETE_WLMPLAN : prepare call - start");
            csDelete = m_SQLConnection.prepareCall(DBOperationSQLStatement.DELETE_WLMPLAN.sql());
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "DELETE_WLMPLAN : prepare call - end");
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, "DELETE_WLMPLAN : execute update - start");
            tsS = System.currentTimeMillis();
            csDelete.executeUpdate();
            tsE = System.currentTimeMillis();
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE, 
                "Deleted DBWLM plan for connection to database " + 
                m_DBID + " through instance " + m_DBInstanceID);
            logCallDuration (tsS, tsE);
            // The finally block still closes the statement before this value reaches the caller.
            return true;
        }
        catch (SQLException sqle)
        {
            // Goes through the rate limiter, so a repeated delete failure is logged once every
            // EXCEPTION_LOG_RATE occurrences.
            logException(sqle);
        }
        catch (NotOpenException noe)
        {
            // the connection has been terminated
        }
        catch (DBWLMPersistenceMgrException pme)
        {
            // the password could not be fetched
        }
        finally
        {
            close(csDelete);
        }
        
        return false;
    }
    
    
    /**
     * Abort the upload of the DBWLM plan
     * @throws SQLException
     */
    private void abortWlmPlan()    
        throws SQLException
    {
        CallableStatement csAbort = null;
        
        try
        {             
            // The connection must be non-null, which uploadClassifier checks before calling.
            // SQLException escapes so the caller can chain it onto its own failure.
            csAbort = m_SQLConnection.prepareCall(DBOperationSQLStatement.ABORT_WLMPLAN.sql());
            csAbort.executeUpdate();
            
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE, 
                "Aborted DBWLM plan for connection to database " + 
                m_DBID + " through instance " + m_DBInstanceID);
        }
        finally
        {
            close(csAbort);
        }
    }    


    /**
     * Push WLM Alert metrics to the slice
     * @return whether push succeeded
     */
    synchronized boolean pushWLMAlertMetrics(PCNegativePSMInterval negPSMIntls)
    {
        PreparedStatement pStmt = null;
        Map<String, Long> negPSMIntlMap = negPSMIntls.getNegativePSMs();

        // A null map means there is nothing to push; false is returned without connecting.
        if (negPSMIntlMap == null)
        {
            return false;
        }
        
        try
        {
            ensureOpenConnection();
            // The table is emptied first, so after the commit it holds only the rows of this
            // interval.
            pStmt = m_SQLConnection.prepareStatement(DBOperationSQLStatement.DELETE_EXISTING_DATA.sql());
            boolean result = pStmt.execute();
            
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, 
                "EMAM: delete result is " + result);
            
            close (pStmt);
            
            // Every row gets the same timestamp, taken from the interval object and converted from
            // Date to SQL Timestamp.
            Timestamp psmTS = new Timestamp(negPSMIntls.getTimestamp().getTime());
            pStmt = m_SQLConnection.prepareStatement(DBOperationSQLStatement.INSERT_NEW_DATA.sql());
            
            for (String pc : negPSMIntlMap.keySet())
            {
                pStmt.setTimestamp(1, psmTS);
                pStmt.setString(2, pc);
                pStmt.setLong(3, negPSMIntlMap.get(pc));
                // Rows are collected into one batch and sent in a single call. An empty map gives
                // an empty batch, and the delete is still committed.
                pStmt.addBatch();
                
                m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, 
                    "EMAM: psmData PC="+pc+ " neg PSM interval =" + negPSMIntlMap.get(pc));
            }
            int[] resultArray = pStmt.executeBatch();
            String resultStr = "[";
            for (int rslt : resultArray)
            {
                resultStr = resultStr.concat(rslt+", ");
            }
            resultStr = resultStr.concat("]");
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, 
                "EMAM: insert result is " + resultStr);
            
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, 
                "Pushed the PC, PSM data to database " + m_DBID + 
                " through instance " + m_DBInstanceID);
            
            // The only commit in this class. The delete and the inserts take effect together, and
            // a failure before this point is undone by the rollback in handleWLMDatabaseException.
            m_SQLConnection.commit();
            
            return true;
        }
        catch (Exception e)
        {
            // handleWLMDatabaseException always throws, so the result depends on the classified
            // type: database and not-open problems return false, an instance problem falls through
            // to the final return false, and unchecked errors propagate to the caller.
            try
            {
                handleWLMDatabaseException(e);
                return true;
            }
            catch (DatabaseException dbe)
            {
                return false;
            }
            catch (NotOpenException noe)
            {
                return false;
            }
            catch (InstanceException ie)
            {
            }
        }
        finally
        {
            close(pStmt);
        }
        
        return false;
    }

    /**
     * Handle exceptions occurred in WLM
     * @param e the exception
     * @throws DatabaseException
     * @throws InstanceException
     * @throws NotOpenException
     */
    private void handleWLMDatabaseException(Exception e)
        throws DatabaseException, InstanceException, NotOpenException
    {
        // Logging goes through the rate limiter, so a repeated identical error does not flood the
        // log.
        logException(e);
        
        // roll back the connection, close it if that fails
        if (m_SQLConnection != null)
        {
            // Auto-commit is off, so the rollback discards any partial work of the failed
            // operation. If the rollback itself fails, the connection is closed and cleared so
            // ensureOpenConnection builds a new one on the next call.
            try
            {
                // we want to roll back everything in the connection when any exception
                // occurs during DB access, just like database transaction model
                m_SQLConnection.rollback();
            }
            catch (SQLException newSQLException)
            {
                logException(newSQLException);
                
                close (m_SQLConnection);
                m_SQLConnection = null;
            }
        }

        // we throw the corresponding exception
        exceptionClassify(e);
    }

    
    /**
     * Generate placeholder metrics for an instance, based on the exception hit
     * when accessing it:
     * -- DatabaseException: the database is open, its problem is recorded
     * -- NotOpenException: the database is not open
     * -- InstanceException: the database is open
     * Any other exception is passed to ExceptionHelper.launderThrowable().
     *
     * @param cause
     *            the exception hit, or null
     * @param spName
     *            the server pool name
     * @param sliceName
     *            the slice name
     * @param instID
     *            instance id
     * @param services
     *            set of services on the instance
     * @param policyPcServiceMap
     *            services for each PC in the current policy
     * @param defDBService
     *            default service of the slice database
     * @param instInfo
     *            instance info before the current metrics collection attempt            
     *            
     * @return WLMDbInstInfo
     */
    private WLMDbInstInfo excepToMetrics(
        Exception cause, String spName, String sliceName, String instID,
        Set<String> services, 
        Map<String, Set<String>> policyPcServiceMap, String defDBService,
        WLMDbInstInfo instInfo)
    {
        // Starts from not open, so a null cause, as on the classifier-upload path, marks every PC
        // for a zero arrival rate.
        boolean dbNotOpen = true;
        DbProblem dbProblem = null;
        
        if (cause != null)
        {
            if ((cause instanceof DatabaseException))
            {
                // Only a DatabaseException carries a DbProblem to report; not-open and instance
                // failures report none.
                dbNotOpen = false;
                dbProblem = ((DatabaseException)cause).getDbProblem();
            }
            else if (cause instanceof NotOpenException)
            {
                dbNotOpen = true;
            }
            else if (cause instanceof InstanceException)
            {
                dbNotOpen = false;
            }
            else
            {
                ExceptionHelper.launderThrowable(cause);
            }
        }

        // When earlier work of this cycle already produced known CPU counts, that data and its
        // metrics are kept and only the problem is attached, instead of replacing them with
        // placeholders.
        if (instInfo != null && instInfo.getDbInstData() != null &&
            instInfo.getDbInstData().getCpusKnown())
        {
    		// preserve valid information collected for this database instance
            // in previous iterations
            return new WLMDbInstInfo(instInfo.getDbInstData(), 
                                     instInfo.getWlmInstMetrics(),
                                     dbProblem,
                                     instInfo.getDBCap(),
                                     instInfo.getEMAlertOperOK(),
                                     instInfo.getPushPcPolicyInfo());
        }

        // Otherwise placeholder metrics are built, with each PC's zero-arrival flag depending on
        // whether the database is open and which of its services run on this instance.
        Map<String, Boolean> pcZeroARMap = checkArrivalRate(sliceName, dbNotOpen, 
            defDBService, services, policyPcServiceMap);

        // generate the metrics data
        WLMPartialMetrics wlmMetrics = WLMPartialMetrics.genMissingMetrics(
            spName, sliceName, pcZeroARMap);

        if (m_DBWLMLogger.isLoggable(WLMLogger.WLMLogLevel.FINE))
        {
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE,
                "Generated the metrics data for server pool = "
                                + spName + " slice = " + sliceName
                                + " instance = " + instID + "\n"
                                + LogHelper.logObj(wlmMetrics));
        }

        return new WLMDbInstInfo(new DbInstData(instID, false, 0, 0), 
            wlmMetrics, dbProblem, null, false, false);
    }

    
    /**
     * Based on service lists and default service name, return a per PC 
     * boolean map to indicate whether their arrival rates could be 
     * 0 because their services are not open
     * 
     * @param sliceName
     *            the slice name
     * 
     * @param dbNotOpen
     *            whether the database is not open.
     *
     * @param dbDefService
     *            default service of the database
     *            
     * @param services
     *            services on the current database instance
     *            
     * @param policyPcServiceMap
     *            services for each PC in the current policy
     *            
     * @return the per-PC boolean map indicating whether the PC arrival rate
     *            should be set to zero (true) or not (false)
     */
    Map<String, Boolean> checkArrivalRate (
        String sliceName, 
        boolean dbNotOpen,
        String dbDefService,
        Set<String> services,
        Map<String, Set<String>> policyPcServiceMap)
    {
        Map<String, Boolean> pcZeroARMap = new HashMap<String, Boolean>();
        // Service names are compared in the qualified form slice:service, so slice s1 with default
        // service def gives s1:def.
        String dbDefServiceName = sliceName + ":" + dbDefService;

        for (String pcName : policyPcServiceMap.keySet())
        {

            // based on the serviceList and dbDefServiceName
            // We set the keys of pcZeroARMap for all perfClasses.

            boolean zeroAR = dbNotOpen;

            // If the database is not open, every PC gets a zero arrival rate. Otherwise the
            // default PC never does, and any other PC does only when its services include neither
            // the default service nor any service on this instance.
            if (!zeroAR)
            {
                if (pcName.equals(DBWLMServiceCommonImpl.policySetConst.EPS_DEFAULT_PCNAME.value()))
                {
                    zeroAR = false;
                }
                else
                {
                    Set<String> policyServiceSet = new HashSet<String>();

                    for (String policyService : policyPcServiceMap.get(pcName))
                    {
                        // A name that already contains a colon is taken as qualified; a bare name
                        // is prefixed with the slice name.
                        if (policyService.contains(":"))
                        {
                            policyServiceSet.add(policyService);
                        }
                        else
                        {
                            policyServiceSet.add(sliceName + ":" + policyService);
                        }
                    }
                    
                    zeroAR = !policyServiceSet.contains(dbDefServiceName);
                    // Example: slice s1, default service def, instance services {s1:a}, PC
                    // services {a, x:b}. The set becomes {s1:a, x:b}; it lacks s1:def, so zeroAR
                    // starts true, then removeAll removes s1:a and returns true, so zeroAR ends
                    // false. removeAll changes only this local set.
                    zeroAR = zeroAR && (!policyServiceSet.removeAll(services));
                }
            }
                            
            pcZeroARMap.put(pcName, zeroAR);
        }
        
        return pcZeroARMap;
    }


    /**
     * Close a connection
     * @param conn the connection to close
     */
    private void close(Connection conn)
    {
        // Null is accepted, and close failures are logged at FINE and not rethrown, so cleanup in
        // finally blocks never hides the exception that is already on its way out.
        try
        {
            if (conn != null)
            {
                conn.close();
            }
        }
        catch (SQLException sqle)
        {
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE, sqle.getMessage(), sqle);
        }
    }

    
    /**
     * Close a statement
     * @param stmt the statement to close
     */
    private void close(Statement stmt)
    {
        // Same null-tolerant pattern for statements; CallableStatement and PreparedStatement
        // objects both come through here.
        try
        {
            if (stmt != null)
            {
                stmt.close();
            }
        }
        catch (SQLException sqle)
        {
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE, sqle.getMessage(), sqle);
        }
    }

    
    /**
     * Close a resultset
     * @param rs the resultset to close
     */
    private void close(ResultSet rs)
    {
        // Same pattern for result sets.
        try
        {
            if (rs != null)
            {
                rs.close();
            }
        }
        catch (SQLException sqle)
        {
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINE, sqle.getMessage(), sqle);
        }
    }

    
    /**
     * Returns the ID of the database of this DBConnection
     * 
     * @return the database id
     */
    String getDBID()
    {
        return m_DBID;
    }


    /**
     * Log the duration of a call, marking long calls
     * @param startTime start of the call in ms
     * @param endTime end of the call in ms
     */
    private void logCallDuration (long startTime, long endTime)
    {
        StringBuilder buf = new StringBuilder ("Call duration ");
        // A call counts as long only when it exceeds the threshold strictly: start 1000 and end
        // 5500 give 4500 ms and the LONG CALL mark, while exactly 4000 ms does not.
        if (endTime > startTime + LONG_CALL_THRESHOLD)
        {
            buf.append("(LONG CALL) ");
        }
        buf.append(": " + (endTime - startTime) + " ms.");        
        m_DBWLMLogger.log(WLMLogger.WLMLogLevel.FINEST, buf.toString());
    }

    
    /**
     * Check that a CPU count is at least 1
     * @throws DatabaseException if the count is less than 1
     */
    private void checkCpuCnt(String cpuType, int cpuCnt) throws DatabaseException
    {
        // Zero or negative counts are rejected. The result is a DatabaseException, so the callers'
        // catch blocks rethrow it unchanged after logging and rollback.
        if (cpuCnt < 1)
        {
            // encounter invalid CPU count query return
            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.WARNING,
                "The current " + cpuType + " count is less than 1. " + "Its value is " + cpuCnt);

            MsgPart cause = new MsgPart("Invalid_CPUs");        
            cause.addParam(m_DBInstanceID);    
            cause.addParam(m_DBID);    
            MsgPart action = new MsgPart("Call_Support");    
            throw new DatabaseException(new DbProblem(cause, action));
        }
    }

    /**
     * @return the name of the metrics task used as log prefix
     */
    private String getDBMetricsTaskName()
    {
        // The hash code tells apart log lines from different objects for the same database and
        // instance, as in [DBMetricsTask-db1.inst1, 12345].
        return "[DBMetricsTask-" + m_DBID + "." + m_DBInstanceID + ", " +
                hashCode() + "]";
    }

    
    /**
     * @param prefix
     * @param pcName
     * @param reqsPersec
     * @param errreqsPersec
     * @param responsetimePerreq
     * @param cpuPerreq
     * @param cpuwaitPerreq
     * @param ioPerreq
     * @param iowaitPerreq
     * @param gcPerreq
     * @param gcwaitPerreq
     * @return the formatted metrics
     */
    private Formatter formatMetrics(
        String prefix, String pcName,
        double reqsPersec, double errreqsPersec, 
        double responsetimePerreq, double cpuPerreq, double cpuwaitPerreq,
        double ioPerreq, double iowaitPerreq, double gcPerreq, double gcwaitPerreq)
    {
        // Each value is printed in scientific notation with 20 digits after the point, so 1.5
        // appears as 1.50000000000000000000e+00. The Formatter is returned as is, and the caller
        // calls toString on it.
        Formatter f = new Formatter ();
        
        f.format("%s for pcName=%s", prefix, pcName);
        f.format("\nreqsPersec=%.20e", reqsPersec);
        f.format("\terrreqsPersec=%.20e", errreqsPersec);
        f.format("\tresponsetimePerreq=%.20e", responsetimePerreq);
        f.format("\tcpuPerreq=%.20e", cpuPerreq);
        f.format("\tcpuwaitPerreq=%.20e", cpuwaitPerreq);
        f.format("\tioPerreq=%.20e", ioPerreq);
        f.format("\tiowaitPerreq=%.20e", iowaitPerreq);
        f.format("\tgcPerreq=%.20e", gcPerreq);
        f.format("\tgcwaitPerreq=%.20e", gcwaitPerreq);
        
        return f;
    }
    
    private void logException (Exception cause)
    {
        StringBuilder logMesg = new StringBuilder ();
        
        // The rate limiter decides first; a suppressed occurrence builds and logs nothing.
        if (logThisOccurence(cause))
        {
            logMesg.append("There is an error while accessing database " + 
                m_DBID + " through instance " + m_DBInstanceID);

            if (cause instanceof SQLException) {
                SQLException sqle = (SQLException) cause;
                
                logMesg.append("\ngetMessage returns: " + sqle.getMessage() + 
                                        "\ngetErrorCode returns: " + sqle.getErrorCode() + 
                                        "\ngetSQLState returns: " + sqle.getSQLState());
                
                // Only one level of chained exception is printed, which is where uploadClassifier
                // attaches a failure of the abort call.
                if (sqle.getNextException() != null) 
                {
                    SQLException nsqle = sqle.getNextException();
                    
                    logMesg.append(
                        "\nIt has a chained SQLException [" + 
                        "\ngetMessage returns: " + nsqle.getMessage() + 
                        "\ngetErrorCode returns: " + nsqle.getErrorCode() + 
                        "\ngetSQLState returns: " + nsqle.getSQLState() + " ]");
                }
            }

            m_DBWLMLogger.log(WLMLogger.WLMLogLevel.WARNING, 
                logMesg.toString(),  cause);
        }
    }
    
    
    /**
     * Determines whether we should report this exception to the log.
     * The first occurrence of an exception is always reported; repeated
     * occurrences of the same exception are reported once every
     * EXCEPTION_LOG_RATE occurrences.
     * @return Whether this event has to be reported to the logger
     */
    private boolean logThisOccurence(Exception excep)
    {
        // SQLExceptions are compared by error number,
        // DBWLMPersistenceMgrExceptions by message
        boolean sameExcep = false;

        // Two SQL exceptions count as the same when their error codes match, and two persistence
        // exceptions when their messages match. Any other type never matches, so it is always
        // logged and restarts the count.
        if (excep instanceof SQLException &&
            m_instException instanceof SQLException)
        {
            int instError = ((SQLException)m_instException).getErrorCode();
            int causeError = ((SQLException)excep).getErrorCode();

            sameExcep = (instError == causeError);
        }
        else if (excep instanceof DBWLMPersistenceMgrException &&
        m_instException instanceof DBWLMPersistenceMgrException)
        {
            sameExcep =
                excep.getMessage().equals(m_instException.getMessage());
        }

        if (sameExcep)
        {
            // Trace: a new exception sets the count to 1 and is logged; repeats raise it to 2
            // through 99 without logging, the 100th occurrence wraps it to 0 and is logged, and
            // the cycle repeats every 100 occurrences.
            m_instExcepCnt = (m_instExcepCnt + 1) % EXCEPTION_LOG_RATE;

            return (m_instExcepCnt == 0);
        }

        // a different exception received, return true immediately
        m_instException = excep;
        // A different exception replaces the remembered one and is logged at once, which also
        // restarts counting for the kind it replaced.
        m_instExcepCnt = 1;

        return true;
    }

    
    /**
     * Test a connection
     * @throws DatabaseException
     * @throws InstanceException
     * @throws NotOpenException
     */
    synchronized void testConnection() 
        throws DatabaseException, NotOpenException, InstanceException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            // Open the connection
            ensureOpenConnection();
            // Any readable row of the dictionary view confirms that the login and the session
            // work.
            stmt = m_SQLConnection.prepareStatement(
                "SELECT USERNAME FROM ALL_USERS WHERE ROWNUM <= 1");

            rs = stmt.executeQuery();
            
            // The assert is evaluated only when assertions are enabled; otherwise rs.next() is not
            // called and a successful executeQuery is the whole test.
            assert rs.next(); // it must retrieve at least one result;         
        }
        catch (Exception e)
        {
            handleWLMDatabaseException(e);            
        }
        finally
        {
            close(rs);
            close(stmt);
        }       
    }
    
    
    /**
     * Classify exceptions thrown
     * 
     * @param excep the exception to be classified
     *
     * @throws DatabaseException
     * 
     * @throws InstanceException
     * 
     * @throws NotOpenException
     */
    void exceptionClassify (Exception excep) 
        throws DatabaseException, InstanceException, NotOpenException
    {
        // Order matters: exceptions that are already classified pass through unchanged first, so a
        // DatabaseException thrown inside a try block keeps its DbProblem.
        if (excep instanceof DatabaseException)
        {
            // pass through
            throw (DatabaseException) excep;
        }
        
        if (excep instanceof InstanceException)
        {
            // pass through
            throw (InstanceException) excep;
        }
        
        if (excep instanceof NotOpenException)
        {
            // db closed
            throw (NotOpenException) excep;
        }
        
        // The not-open codes are tested before the database-problem codes, so such a failure
        // reports the database as not open.
        if (isNotOpenException(excep))
        {
            throw new NotOpenException(excep);
        }
        
        // check detailed exception
        DatabaseException dbe = createDatabaseException (excep);
        if (dbe != null)
        {
            // we construct a DatabaseException
            throw dbe;
        }

        // Any SQL error code not matched above counts as a problem of this instance rather than of
        // the whole database.
        if (excep instanceof SQLException)
        {
            // other SQL exceptions are instance problems
            throw new InstanceException(excep);
        }
        
        // Unchecked framework errors pass through; anything else, such as a NullPointerException,
        // is wrapped as an internal error. Every path of this method throws, which is why
        // handleWLMDatabaseException never returns normally to its callers.
        if (excep instanceof WLMRuntimeException)
        {
            // pass through
            throw (WLMRuntimeException)excep;
        }
            
        // wrap unhandled non SQL Exception to Runtime Exception
        throw new WLMUncheckedInternalErrorException("Wlmf-3016", excep);            
    }

    /**
     * Create DatabaseException for corresponding issues
     * 
     * @param excep
     * @return non null if it should throw corresponding Database exception
     *         null otherwise
     */
    private DatabaseException createDatabaseException(Exception excep)
    {
        // Maps known error codes to a DbProblem that names a cause and an action; some codes use
        // the three-argument DbProblem form with true. A SQL code not listed yields null, and the
        // caller then falls back to InstanceException.
        if (excep instanceof SQLException)
        {
            SQLException sqle = (SQLException) excep;
            int errorNum = sqle.getErrorCode();
                
            // This group is reported as a database-wide problem with support as the action.
            if (errorNum == 904 ||
                errorNum == 942 ||
                errorNum == 980 ||
                errorNum == 1578 ||
                errorNum == 17006 ||
                errorNum == 17011)
            {
                MsgPart cause = new MsgPart("DB_Wide_Problem");
                cause.addParam(errorNum);   
                cause.addParam(m_DBID);    
                MsgPart action = new MsgPart("Call_Support");    
                return new DatabaseException(new DbProblem(cause, action));
            }
            else if (errorNum == 1017 ||
                errorNum == 28000 ||
                errorNum == 28001)
            {
                // These codes report the database as not enabled and name disabling and
                // re-enabling it as the action.
                MsgPart cause = new MsgPart("DB_NotEnabled");                        
                cause.addParam(errorNum);   
                cause.addParam(m_DBID);    
                MsgPart action = new MsgPart("DisableEnable_DB");
                return new DatabaseException(new DbProblem(cause, action));
            }   
            else if (errorNum == 6550 ||
                errorNum == 44822)
            {
                // This pair is reported as a database-wide problem whose action is running
                // scripts.
                MsgPart cause = new MsgPart("DB_Wide_Problem");                        
                cause.addParam(errorNum);    
                cause.addParam(m_DBID);    
                MsgPart action = new MsgPart("Run_Scripts");    
                return new DatabaseException(new DbProblem(cause, action, true));
            }
            else if (errorNum == 44818)
            {
                MsgPart cause = new MsgPart("DB_Wide_Problem");                        
                cause.addParam(errorNum);    
                cause.addParam(m_DBID);    
                MsgPart action = new MsgPart("Call_Support");    
                return new DatabaseException(new DbProblem(cause, action));
            }
            else if (errorNum == 44824)
            {
                MsgPart cause = new MsgPart("RM_NotOn");                        
                cause.addParam(errorNum);    
                cause.addParam(m_DBID);    
                MsgPart action = new MsgPart("Call_Support");    
                return new DatabaseException(new DbProblem(cause, action, true));
            }
        }
        else if (excep instanceof DBWLMNoWalletException)
        {
            // The wallet case is tested before the general persistence case, so it gets the
            // Enable_DB action even if it also is a DBWLMPersistenceMgrException. Neither cause
            // carries an error number, only the database ID.
            MsgPart cause = new MsgPart("DB_NotEnabled");                        
            cause.addParam(m_DBID);    
            MsgPart action = new MsgPart("Enable_DB");    
            return new DatabaseException (new DbProblem(cause, action));
        }
        else if (excep instanceof DBWLMPersistenceMgrException)
        {
            MsgPart cause = new MsgPart("DB_NotEnabled");                        
            cause.addParam(m_DBID);    
            MsgPart action = new MsgPart("DisableEnable_DB");    
            return new DatabaseException(new DbProblem(cause, action));
        }
            
        return null;
    }

    /**
     * Check whether the exception thrown corresponds to database closed
     *
     * @param excep Exception thrown after accessing the database
     * @return whether this exception corresponds to NotOpenException
     */
    private boolean isNotOpenException(Exception excep)
    {
        // we only go into here for real jdbc exceptions
        if (excep instanceof SQLException)
        {
            // Only these four SQL error codes mean the database is not open; exceptionClassify
            // then raises NotOpenException, which excepToMetrics turns into a zero arrival rate
            // for every PC.
            SQLException sqle = (SQLException) excep;     
            int errorNum = sqle.getErrorCode();
                
            // the possible exceptions corresponding to oracle shutting down 
            if (errorNum == 1033 ||    
                errorNum == 1034 ||    
                errorNum == 1089 ||
                errorNum == 1090)
            {
                return true;
            }
        }
            
        return false;
    }    
}
