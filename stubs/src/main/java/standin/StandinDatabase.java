/*
 * Stand-in for the database server (none can be had here): one in-memory database per service
 * name, made when the service is first connected to from the properties file named by the system
 * property standin.databases (default stubs/databases.properties); reset() forgets them all. It
 * runs the SQL and PL/SQL calls of DBConnection against its state: login, classifier plan,
 * v$wlm_pcmetric, CPU counts, version and capabilities, RM plan, consumer-group mappings and
 * WLM_METRICS_STREAM. Errors are SQLExceptions carrying the database's error code. The keys are
 * described in stubs/databases.properties.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.ARRAY;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

public final class StandinDatabase
{
    // The rows of a query: column labels and values.
    static final class Rows
    {
        final String[] m_labels;

        final List<Object[]> m_rows;

        Rows(String[] labels, List<Object[]> rows)
        {
            m_labels = labels;
            m_rows = rows;
        }

        Rows(String label, Object value)
        {
            this(new String[] {label}, Collections.singletonList(new Object[] {value}));
        }
    }

    // A classifier plan: its classifiers with their ranks and its PCs in submission order.
    private static final class Plan
    {
        final Map<String, Object> m_classifiers = new LinkedHashMap<String, Object>();

        final List<String> m_pcs = new ArrayList<String>();
    }

    // The state of one connection: the plan it is uploading and its uncommitted stream rows.
    static final class Session
    {
        private Plan m_upload;

        List<Object[]> m_stream;
    }

    private static final Map<String, StandinDatabase> s_databases =
        new HashMap<String, StandinDatabase>();

    // statements by their normalized text
    private static final Map<String, String> s_statements = new HashMap<String, String>();

    private static final Pattern METRIC_VIEW = Pattern.compile("select (.+) from v\\$wlm_pcmetric");

    private static final List<String> VIEW1 = Arrays.asList("pc_name", "callspersec",
        "errcallspersec", "responsetimepercall", "cpupercall", "cpuwaitpercall", "iopercall",
        "iowaitpercall", "gcpercall", "gcwaitpercall");

    // version 3 names the same columns per request
    private static final List<String> VIEW3 =
        Arrays.asList(String.join(" ", VIEW1).replace("call", "request").split(" "));

    private static final String CG_UPDATE = normalize("begin dbms_rmin.rm$_up_consumer_group_mappings(" +
        "dbms_rmin.upcgm_table_type(dbms_resource_manager.performance_class),");

    private static final Pattern CG_LIST = Pattern.compile(
        "upcgm_table_type\\(((?:\\s*(?:'(?:[^']|'')*'|NULL)\\s*,?)*)\\)", Pattern.CASE_INSENSITIVE);

    private static final Pattern CG_ITEM = Pattern.compile("'((?:[^']|'')*)'|NULL",
        Pattern.CASE_INSENSITIVE);

    static
    {
        statement("stream_delete", "DELETE FROM WLM_METRICS_STREAM");
        statement("stream_insert", "INSERT INTO WLM_METRICS_STREAM VALUES (?, ?, ?)");
        statement("db_version", "call dbms_utility.db_version(?, ?)");
        statement("get_capabilities", "begin ? := dbms_wlm.get_capabilities(?); end;");
        statement("set_rm_plan", "call dbms_wlm.set_rm_plan()");
        statement("check_rm_enable", "begin ? := dbms_wlm.check_rm_enable(); end;");
        statement("rsrc_plan", "select cpu_managed from v$rsrc_plan where is_top_plan='TRUE'");
        statement("check_rm_plan", "{call ? := dbms_wlm.check_rm_plan(?)}");
        statement("classifier_count", "SELECT count(*) FROM wlm_classifier_plan");
        statement("create_plan", "{call dbms_wlm.create_wlmplan(?)}");
        statement("add_classifier", "{call dbms_wlm.add_wlmclassifiers(?, ?, ?)}");
        statement("submit_pc", "{call dbms_wlm.submit_wlmpcs(?,?)}");
        statement("submit_plan", "{call dbms_wlm.submit_wlmplan()}");
        statement("delete_plan", "{call dbms_wlm.delete_wlmplan()}");
        statement("abort_plan", "{call dbms_wlm.abort_wlmplan()}");
        statement("num_cpus", "SELECT VALUE FROM v$osstat WHERE stat_name='NUM_CPUS'");
        statement("cpu_count", "SELECT cpu_count_current FROM v$license");
        statement("get_cpu_count", "{call dbms_wlm.get_cpu_count(?, ?)}");
        statement("set_cpu_count", "{call dbms_wlm.set_cpu_count(?, ?, ?)}");
        statement("cg_mappings", "SELECT VALUE, CONSUMER_GROUP FROM DBA_RSRC_GROUP_MAPPINGS " +
            "WHERE ATTRIBUTE = 'PERFORMANCE_CLASS' AND STATUS is null AND VALUE <> ':Sys'");
    }

    private final String m_name;

    private final Properties m_props;

    private boolean m_rmPlanActive;

    private final Map<String, Integer> m_cpuCounts = new HashMap<String, Integer>();

    private Plan m_plan;

    private final Map<String, String> m_mappings = new LinkedHashMap<String, String>();

    private List<Object[]> m_stream = new ArrayList<Object[]>();

    private StandinDatabase(String name, Properties props)
    {
        m_name = name;
        m_props = props;
        m_rmPlanActive = Boolean.parseBoolean(prop("rm_plan_active", "false"));
    }

    private static void statement(String op, String sql)
    {
        s_statements.put(normalize(sql), op);
    }

    // one case, single spaces, none beside punctuation
    private static String normalize(String sql)
    {
        return sql.trim().replaceAll("\\s+", " ").replaceAll(" ?([(),=?:;{}<>]) ?", "$1")
            .toLowerCase();
    }

    private static SQLException error(String message, int code)
    {
        return new SQLException("stand-in database error " + code + ": " + message, null, code);
    }

    // forgets every stand-in database; the next connection makes them again from the file
    public static synchronized void reset()
    {
        s_databases.clear();
    }

    // the stand-in database of a service name, made from the file if there is none yet
    public static synchronized StandinDatabase get(String name) throws SQLException
    {
        StandinDatabase db = s_databases.get(name);
        if (db == null)
        {
            String file = System.getProperty("standin.databases", "stubs/databases.properties");
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file))
            {
                props.load(in);
            }
            catch (IOException ioe)
            {
                throw new SQLException("stand-in: cannot read " + file, null, 12514, ioe);
            }
            if (props.getProperty(name + ".password") == null)
            {
                throw error("no database for the service " + name, 12514);
            }
            db = new StandinDatabase(name, props);
            s_databases.put(name, db);
        }
        return db;
    }

    // the PCs of the submitted classifier plan, empty without one
    public synchronized List<String> getPlanPcs()
    {
        return (m_plan == null) ? new ArrayList<String>() : new ArrayList<String>(m_plan.m_pcs);
    }

    // the consumer group of each mapped performance class
    public synchronized Map<String, String> getMappings()
    {
        return new LinkedHashMap<String, String>(m_mappings);
    }

    // the committed rows of WLM_METRICS_STREAM: timestamp, PC, seconds
    public synchronized List<Object[]> getMetricsStream()
    {
        return new ArrayList<Object[]>(m_stream);
    }

    private String prop(String key, String dflt)
    {
        return m_props.getProperty(m_name + "." + key, dflt).trim();
    }

    private void checkOpen() throws SQLException
    {
        if (!Boolean.parseBoolean(prop("open", "true")))
        {
            throw error("the database " + m_name + " is not open", 1033);
        }
    }

    synchronized void login(String user, String password) throws SQLException
    {
        checkOpen();
        // Only the user APPQOSSYS can log in here, unlike a real database, which accepts any
        // account with a valid password.
        if (!"APPQOSSYS".equalsIgnoreCase(user) || !prop("password", "").equals(password))
        {
            throw error("invalid username/password; logon denied", 1017);
        }
    }

    synchronized void commit(Session session) throws SQLException
    {
        checkOpen();
        if (session.m_stream != null)
        {
            // Commit replaces the whole table with this session's copy taken at its first write,
            // so rows another session committed meanwhile are lost, unlike a real database, which
            // keeps both sessions' row changes.
            m_stream = session.m_stream;
            session.m_stream = null;
        }
    }

    synchronized void rollback(Session session) throws SQLException
    {
        checkOpen();
        session.m_stream = null;
    }

    private int numCpus(String inst)
    {
        return Integer.parseInt(prop(inst + ".num_cpus", "0"));
    }

    private int cpuCount(String inst)
    {
        Integer count = m_cpuCounts.get(inst);
        // Without num_cpus or cpu_count keys both counts are 0 here, where a real database reports
        // the host's CPUs.
        return (count != null) ? count : Integer.parseInt(prop(inst + ".cpu_count", "" + numCpus(inst)));
    }

    private Map<String, String> capabilities()
    {
        String caps = m_props.getProperty(m_name + ".capabilities");
        if (caps == null)
        {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("DB_VERSION", prop("version", ""));
        map.put("DB_COMPATIBILITY", prop("compatibility", ""));
        for (String cap : caps.split(";"))
        {
            String[] pair = cap.split("=", 2);
            if (pair.length == 2)
            {
                map.put(pair[0].trim(), pair[1].trim());
            }
        }
        return map;
    }

    private Plan upload(Session session) throws SQLException
    {
        if (session.m_upload == null)
        {
            throw error("no classifier plan is being uploaded", 20000);
        }
        return session.m_upload;
    }

    private List<Object[]> stream(Session session)
    {
        if (session.m_stream == null)
        {
            session.m_stream = new ArrayList<Object[]>(m_stream);
        }
        return session.m_stream;
    }

    /**
     * Run one statement with its IN parameters, filling its OUT parameters.
     *
     * @return the Rows of a query, else the count of rows changed
     */
    @SuppressWarnings("fallthrough")
    synchronized Object execute(Session session, String inst, String sql, Map<Integer, Object> in,
        Map<Integer, Object> out) throws SQLException
    {
        checkOpen();
        String key = normalize(sql);
        Matcher view = METRIC_VIEW.matcher(key);
        if (view.matches())
        {
            return metrics(inst, view.group(1).split(","));
        }
        if (key.startsWith(CG_UPDATE))
        {
            return updateMappings(sql);
        }
        String op = s_statements.get(key);
        if (op == null)
        {
            // Any statement outside the fixed table fails with code 900, even valid SQL that a
            // real database would run.
            throw error("unknown SQL: " + sql, 900);
        }
        switch (op)
        {
        case "stream_delete":
            int deleted = stream(session).size();
            stream(session).clear();
            return deleted;
        case "stream_insert":
            stream(session).add(new Object[] {in.get(1), in.get(2), in.get(3)});
            return 1;
        case "db_version":
            out.put(1, prop("version", ""));
            out.put(2, prop("compatibility", ""));
            return 0;
        case "get_capabilities":
            Map<String, String> caps = capabilities();
            if (caps == null)
            {
                throw error("the type WLM_CAPABILITY_ARRAY does not exist", 17074);
            }
            List<Datum> records = new ArrayList<Datum>();
            for (Map.Entry<String, String> cap : caps.entrySet())
            {
                records.add(new STRUCT(new Object[] {cap.getKey(), cap.getValue()}));
            }
            out.put(1, new ARRAY(records.toArray(new Datum[records.size()])));
            out.put(2, 1);
            return 0;
        case "set_rm_plan":
            m_rmPlanActive = true;
            return 0;
        case "check_rm_enable":
            out.put(1, m_rmPlanActive ? 1 : 0);
            return 0;
        case "rsrc_plan":
            return new Rows("CPU_MANAGED", m_rmPlanActive ? "ON" : "OFF");
        case "check_rm_plan":
            if (!m_rmPlanActive)
            {
                throw error("the appqos plan is not the active plan", 44823);
            }
            out.put(1, Long.parseLong(prop("appqos_checksum", "0")));
            return 0;
        case "classifier_count":
            return new Rows("COUNT(*)", (m_plan == null) ? 0 : m_plan.m_classifiers.size());
        case "create_plan":
            session.m_upload = new Plan();
            return 0;
        case "add_classifier":
            upload(session).m_classifiers.put((String) in.get(2), in.get(3));
            return 0;
        case "submit_pc":
            upload(session).m_pcs.add((String) in.get(2));
            return 0;
        case "submit_plan":
            m_plan = upload(session);
            session.m_upload = null;
            return 0;
        case "delete_plan":
            m_plan = null;
            // and the upload ends, as abort_plan
        case "abort_plan":
            session.m_upload = null;
            return 0;
        case "num_cpus":
            return new Rows("VALUE", numCpus(inst));
        case "cpu_count":
            return new Rows("CPU_COUNT_CURRENT", cpuCount(inst));
        case "set_cpu_count":
            m_cpuCounts.put(inst, ((Number) in.get(3)).intValue());
            // and it returns the counts as get_cpu_count does
        case "get_cpu_count":
            out.put(1, numCpus(inst));
            out.put(2, cpuCount(inst));
            return 0;
        case "cg_mappings":
            List<Object[]> rows = new ArrayList<Object[]>();
            for (Map.Entry<String, String> mapping : m_mappings.entrySet())
            {
                if (!":Sys".equals(mapping.getKey()))
                {
                    rows.add(new Object[] {mapping.getKey(), mapping.getValue()});
                }
            }
            return new Rows(new String[] {"VALUE", "CONSUMER_GROUP"}, rows);
        default:
            throw error("unknown SQL: " + sql, 900);
        }
    }

    /**
     * A v$wlm_pcmetric row per PC of the submitted plan, from the instance's workload; the
     * columns are those of the view version of the database's capabilities (1 without them).
     */
    private Rows metrics(String inst, String[] columns) throws SQLException
    {
        Map<String, String> caps = capabilities();
        List<String> view = (caps != null && "3".equals(caps.get("METRIC_VIEW_VERSION"))) ? VIEW3 : VIEW1;
        int[] index = new int[columns.length];
        String[] labels = new String[columns.length];
        for (int i = 0; i < columns.length; i++)
        {
            index[i] = view.indexOf(columns[i]);
            labels[i] = columns[i].toUpperCase();
            if (index[i] < 0)
            {
                throw error("invalid identifier " + labels[i], 904);
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (String pc : (m_plan == null) ? new ArrayList<String>() : m_plan.m_pcs)
        {
            String[] workload = prop(inst + "." + pc, "").split(",");
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
            {
                String value = (index[i] > 0 && index[i] <= workload.length) ?
                    workload[index[i] - 1].trim() : "";
                // A workload value missing from the properties reads as 0.0 here rather than a
                // measured figure.
                row[i] = (index[i] == 0) ? pc : (Object) (value.isEmpty() ? 0.0 : Double.parseDouble(value));
            }
            rows.add(row);
        }
        return new Rows(labels, rows);
    }

    /**
     * The bulk consumer-group update: the n-th PC gets the n-th group, NULL clears its mapping.
     */
    private int updateMappings(String sql) throws SQLException
    {
        List<List<String>> lists = new ArrayList<List<String>>();
        Matcher list = CG_LIST.matcher(sql);
        while (list.find())
        {
            List<String> items = new ArrayList<String>();
            Matcher item = CG_ITEM.matcher(list.group(1));
            while (item.find())
            {
                items.add((item.group(1) == null) ? null : item.group(1).replace("''", "'"));
            }
            lists.add(items);
        }
        // The update is taken only as exactly two lists of equal length, PC names then groups;
        // anything else fails with code 900.
        if (lists.size() != 2 || lists.get(0).size() != lists.get(1).size())
        {
            throw error("unknown SQL: " + sql, 900);
        }
        for (int i = 0; i < lists.get(0).size(); i++)
        {
            if (lists.get(1).get(i) == null)
            {
                m_mappings.remove(lists.get(0).get(i));
            }
            else
            {
                m_mappings.put(lists.get(0).get(i), lists.get(1).get(i));
            }
        }
        return lists.get(0).size();
    }
}
