/*
 * The phases of a DBConnectionPool as single-stepped cycles of a started DBRuntime move it, the
 * validation of slice CPU requests against the pools' capabilities, and the zero-arrival rule of
 * the pool's placeholders. Each test writes its stand-in databases and wallet into a temporary
 * folder.
 */
package oracle.cluster.wlm.dbruntime;

import static oracle.cluster.wlm.dbruntime.DBConnectionPool.DBPoolPhase.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.cluster.wlm.container.framework.WLMInstanceContext;
import oracle.cluster.wlm.container.framework.WLMMediator;
import oracle.cluster.wlm.container.log.WLMLogger;
import oracle.cluster.wlm.dbwlm.persistence.WalletPasswdFetcher;
import oracle.wlm.rulefacts.DbInstConf;
import oracle.wlm.rulefacts.DbInstData;
import oracle.wlm.rulefacts.DbrDBInfo;
import oracle.wlm.rulefacts.PerfObj;
import oracle.wlm.rulefacts.PerfObj.PoType;
import oracle.wlm.rulefacts.PolicyInfo;
import oracle.wlm.rulefacts.TopologySnapshot;
import standin.StandinDatabase;

public class DBConnectionPoolPhaseTest
{
    @Rule
    public TemporaryFolder m_Tmp = new TemporaryFolder();

    private final String m_SavedDatabases = System.getProperty("standin.databases");

    private WLMMediator m_Mediator;

    private DBRuntime m_Runtime;

    private static WLMLogger quietLogger()
    {
        Logger quiet = Logger.getAnonymousLogger();
        quiet.setLevel(Level.OFF);
        return new WLMLogger(quiet);
    }

    private static PolicyInfo policy(String... pcServices)
    {
        Map<String, Set<String>> pcs = new LinkedHashMap<String, Set<String>>();
        Map<String, PerfObj> objs = new HashMap<String, PerfObj>();
        for (int i = 0; i < pcServices.length; i += 2)
        {
            pcs.put(pcServices[i], new HashSet<String>(Arrays.asList(pcServices[i + 1].split(","))));
            objs.put(pcServices[i], new PerfObj(PoType.RESPONSE_TIME, 5000));
        }
        return new PolicyInfo(pcs, objs);
    }

    private static String db(String name, String knob, String... lines)
    {
        StringBuilder text = new StringBuilder(name + ".password=pw\n" + name +
            ".version=19.3.0.0.0\n" + name + ".compatibility=19.0.0\n" + name +
            ".capabilities=METRIC_VIEW_VERSION=3;INSTANCE_CAGING_KNOB=" + knob + "\n" + name +
            ".appqos_checksum=2279419690\n");
        for (String line : lines)
            text.append(name + "." + line + "\n");
        return text.toString();
    }

    private static final String SALES = db("sales", "1", "sales_1.num_cpus=8",
        "sales_1.cpu_count=8", "sales_2.num_cpus=8", "sales_2.cpu_count=6");

    private File write(String name, String text) throws IOException
    {
        File file = new File(m_Tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
        return file;
    }

    private void databases(String... dbs) throws IOException
    {
        System.setProperty("standin.databases", write("databases.properties", String.join("", dbs))
            .getPath());
        StandinDatabase.reset();
    }

    // starts a single-stepped DBRuntime over the instances given as db/instance, pool "online"
    private void start(String... dbInsts) throws IOException
    {
        List<DbInstConf> insts = new ArrayList<DbInstConf>();
        StringBuilder wallet = new StringBuilder();
        for (String dbInst : dbInsts)
        {
            String db = dbInst.split("/")[0];
            String inst = dbInst.split("/")[1];
            insts.add(new DbInstConf("online", db, inst, "jdbc:oracle:thin:@//localhost:1521/" +
                db + ":dedicated/" + inst, db, Collections.singleton("oltp")));
            wallet.append(db + "=pw\n");
        }
        WLMLogger logger = quietLogger();
        m_Mediator = new WLMMediator(policy("oltp_pc", "oltp", "Default_pc", ""),
            new TopologySnapshot("sys", insts));
        m_Runtime = new DBRuntime(m_Mediator, new WLMInstanceContext(logger, true),
            new DBConnectionProviderImpl(new WalletPasswdFetcher(write("wallet", wallet.toString())
                .getPath()), logger));
        m_Mediator.addComponent(m_Runtime);
        m_Mediator.start();
    }

    private DBConnectionPool pool(String db)
    {
        for (DBConnectionPool pool : m_Runtime.getDBConnectionMgr().getAllDBConnectionPools())
        {
            if (pool.getDBID().equals(db))
                return pool;
        }
        throw new AssertionError("no pool " + db);
    }

    // phase the last cycle ran in, then the pool's phase now
    private List<Object> phases(String db)
    {
        return Arrays.<Object>asList(pool(db).getDbrDBInfo().getPhase(), pool(db).getDBPoolPhase());
    }

    @After
    public void stop()
    {
        if (m_Runtime != null)
        {
            m_Runtime.setFreeRunning();
            m_Mediator.stop();
        }
        if (m_SavedDatabases == null)
            System.clearProperty("standin.databases");
        else
            System.setProperty("standin.databases", m_SavedDatabases);
        StandinDatabase.reset();
    }

    @Test
    public void setupMovesToCollectMetricsOnlyWhenItSucceeds() throws Exception
    {
        databases(SALES, "bad.password=other\n");
        start("sales/sales_1", "sales/sales_2", "bad/bad_1");
        m_Runtime.runTask();
        assertEquals(Arrays.asList(INITIAL_SETUP, COLLECT_METRICS), phases("sales"));
        assertEquals(Arrays.asList(INITIAL_SETUP, INITIAL_SETUP), phases("bad"));
        assertEquals("DB_NotEnabled[1017, bad]",
                     pool("bad").getDbrDBInfo().getDbProblem().getCause().toString());
        m_Runtime.runTask();
        assertEquals(Arrays.asList(COLLECT_METRICS, COLLECT_METRICS), phases("sales"));
        assertEquals(Arrays.asList(INITIAL_SETUP, INITIAL_SETUP), phases("bad"));
    }

    @Test
    public void connectionNotInitializedSendsPoolBackToSetup() throws Exception
    {
        databases(SALES);
        start("sales/sales_1", "sales/sales_2");
        m_Runtime.runTask();
        // the database restarts without the QoS plan and the classifier plan
        databases(SALES);
        m_Runtime.runTask();
        assertEquals(Arrays.asList(COLLECT_METRICS, INITIAL_SETUP), phases("sales"));
        m_Runtime.runTask();
        assertEquals(Arrays.asList(INITIAL_SETUP, COLLECT_METRICS), phases("sales"));
        assertEquals(Arrays.asList("oltp_pc", "Default_pc"),
                     StandinDatabase.get("sales").getPlanPcs());
    }

    @Test
    public void newPolicySendsPoolBackToSetup() throws Exception
    {
        databases(SALES);
        start("sales/sales_1");
        m_Runtime.runTask();
        m_Runtime.runTask();
        m_Mediator.setPolicyInfo(policy("gold_pc", "oltp", "Default_pc", ""));
        m_Runtime.runTask();
        assertEquals(Arrays.asList(INITIAL_SETUP, COLLECT_METRICS), phases("sales"));
        assertEquals(Arrays.asList("gold_pc", "Default_pc"),
                     StandinDatabase.get("sales").getPlanPcs());
    }

    private Map<String, Integer> availCpus(String db)
    {
        Map<String, Integer> cpus = new HashMap<String, Integer>();
        for (DbrDBInfo info : m_Runtime.getDbRuntimeData().getDbInfos())
        {
            for (DbInstData inst : info.getDbId().equals(db) ? info.getDbInstData()
                : Collections.<DbInstData>emptySet())
                cpus.put(inst.getInstId(), inst.getAvailCpus());
        }
        return cpus;
    }

    private static Map<String, Integer> cpus(Object... sliceCpus)
    {
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < sliceCpus.length; i += 2)
            map.put((String) sliceCpus[i], (Integer) sliceCpus[i + 1]);
        return map;
    }

    private void rejected(Map<String, Integer> sliceCpus)
    {
        try
        {
            m_Runtime.updateSpSliceCpus("online", sliceCpus);
            fail("accepted " + sliceCpus);
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void sliceCpuRequestsAreCheckedBeforeAnyChange() throws Exception
    {
        databases(SALES, db("nocage", "0", "nocage_1.num_cpus=4"));
        start("sales/sales_1", "sales/sales_2", "nocage/nocage_1");
        m_Runtime.runTask();
        rejected(cpus("sales", 4, "ghost", 0));
        rejected(cpus("sales", 4, "nocage", 2));
        m_Runtime.runTask();
        assertEquals(cpus("sales_1", 8, "sales_2", 6), availCpus("sales"));
        m_Runtime.updateSpSliceCpus("online", cpus("sales", 4, "ghost", 3));
        m_Runtime.runTask();
        assertEquals(cpus("sales_1", 4, "sales_2", 4), availCpus("sales"));
    }

    @Test
    public void zeroArrivalFollowsOpenStateAndServices()
    {
        WLMMediator mediator = new WLMMediator(null, null);
        DBConnectionPool pool = new DBConnectionPool(new DBRuntime(mediator,
            new WLMInstanceContext(quietLogger(), false), null), "s1", "def");
        Map<String, Set<String>> pcs = new LinkedHashMap<String, Set<String>>();
        pcs.put("Default_pc", Collections.singleton("x"));
        pcs.put("def_pc", Collections.singleton("def"));
        pcs.put("inst_pc", Collections.singleton("sales"));
        pcs.put("other_db_pc", Collections.singleton("s2:hr"));
        pcs.put("idle_pc", new HashSet<String>(Arrays.asList("batch", "s2:batch")));
        Set<String> instServices = new HashSet<String>(Arrays.asList("s1:sales", "s2:hr", "batch"));
        Map<String, Boolean> zeroAR = new HashMap<String, Boolean>();
        for (String pc : pcs.keySet())
            zeroAR.put(pc, true);
        assertEquals(zeroAR, pool.checkArrivalRate("s1", true, "def", instServices, pcs));
        zeroAR.put("Default_pc", false);
        zeroAR.put("def_pc", false);
        zeroAR.put("inst_pc", false);
        zeroAR.put("other_db_pc", false);
        assertEquals(zeroAR, pool.checkArrivalRate("s1", false, "def", instServices, pcs));
        assertEquals(new HashSet<String>(Arrays.asList("s1:sales", "s2:hr", "batch")), instServices);
        pool.destroyDBPoolTaskScheduler();
    }
}
