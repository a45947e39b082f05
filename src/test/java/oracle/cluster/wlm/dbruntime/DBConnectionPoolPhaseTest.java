/*
 * The phases of a DBConnectionPool as single-stepped cycles of a started DBRuntime move it, the
 * validation of slice CPU requests against the pools' capabilities, and the zero-arrival rule of
 * the pool's placeholders. Each test writes its stand-in databases and wallet into a temporary
 * folder.
 */
package oracle.cluster.wlm.dbruntime;

import static oracle.cluster.wlm.dbruntime.DBConnectionPool.DBPoolPhase.*;
import static oracle.cluster.wlm.dbruntime.RuntimeFixture.database;
import static oracle.cluster.wlm.dbruntime.RuntimeFixture.quietLogger;
import static oracle.cluster.wlm.dbruntime.StandinFiles.db;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import oracle.cluster.wlm.container.framework.WLMInstanceContext;
import oracle.cluster.wlm.container.framework.WLMMediator;
import oracle.wlm.rulefacts.DbInstData;
import standin.StandinDatabase;

public class DBConnectionPoolPhaseTest
{
    @Rule
    public StandinFiles m_Files = new StandinFiles();

    private RuntimeFixture m_Runtime;

    private static final String SALES = db("sales", "1", "sales_1.num_cpus=8",
        "sales_1.cpu_count=8", "sales_2.num_cpus=8", "sales_2.cpu_count=6");

    // starts a single-stepped runtime with the policy oltp_pc, Default_pc, every instance offering
    // oltp only, and the settings
    private void start(String... settings) throws IOException
    {
        // The wallet lists passwords for sales, bad and nocage, and each test's settings are
        // joined with newlines into one text after the shared policy and service settings.
        m_Runtime = new RuntimeFixture(m_Files.file("wallet", "sales=pw", "bad=pw", "nocage=pw"),
            "policy.pcs=oltp_pc,Default_pc", "inst.sales_1.services=oltp", String.join("\n", settings))
            .start();
    }

    /**
     * Searches every pool of the running runtime by database id and throws AssertionError instead
     * of returning null, so a missing pool fails the test right there.
     */
    private DBConnectionPool pool(String db)
    {
        for (DBConnectionPool pool : m_Runtime.m_DBRuntime.getDBConnectionMgr()
            .getAllDBConnectionPools())
        {
            if (pool.getDBID().equals(db))
                return pool;
        }
        throw new AssertionError("no pool " + db);
    }

    // phase the last cycle ran in, then the pool's phase now
    private List<Object> phases(String db)
    {
        // The pair is the phase that the last cycle ran in, then the phase the pool moved to. For
        // example, [INITIAL_SETUP, COLLECT_METRICS] means setup ran and succeeded.
        return Arrays.<Object>asList(pool(db).getDbrDBInfo().getPhase(), pool(db).getDBPoolPhase());
    }

    @After
    public void stop()
    {
        // m_Runtime stays null in the tests that build a pool directly without start, so this
        // check lets stop skip them.
        if (m_Runtime != null)
            m_Runtime.stop();
    }

    @Test
    public void setupMovesToCollectMetricsOnlyWhenItSucceeds() throws Exception
    {
        // The wallet gives bad the password pw, but its database is written with other, so only
        // bad's connection is refused.
        m_Files.databases(SALES, "bad.password=other");
        start("databases=sales,bad", database("online", "bad", "bad_1"));
        m_Runtime.cycles(1);
        // After one cycle, sales has run setup and moved on, while bad has run setup and stayed in
        // it.
        assertEquals(Arrays.asList(INITIAL_SETUP, COLLECT_METRICS), phases("sales"));
        assertEquals(Arrays.asList(INITIAL_SETUP, INITIAL_SETUP), phases("bad"));
        // The refused login leaves a problem on bad's info instead of stopping the runtime, since
        // sales went on to its next phase in the same cycle.
        assertEquals("DB_NotEnabled[1017, bad]",
                     pool("bad").getDbrDBInfo().getDbProblem().getCause().toString());
        // On the second cycle, sales collects metrics and stays there, while bad retries setup and
        // still fails.
        m_Runtime.cycles(1);
        assertEquals(Arrays.asList(COLLECT_METRICS, COLLECT_METRICS), phases("sales"));
        assertEquals(Arrays.asList(INITIAL_SETUP, INITIAL_SETUP), phases("bad"));
    }

    @Test
    public void connectionNotInitializedSendsPoolBackToSetup() throws Exception
    {
        m_Files.databases(SALES);
        start();
        m_Runtime.cycles(1);
        // the database restarts without the QoS plan and the classifier plan
        m_Files.databases(SALES);
        // This cycle runs in COLLECT_METRICS, finds the connection no longer set up, and puts the
        // pool back to INITIAL_SETUP for the next cycle.
        m_Runtime.cycles(1);
        assertEquals(Arrays.asList(COLLECT_METRICS, INITIAL_SETUP), phases("sales"));
        m_Runtime.cycles(1);
        // The next cycle reruns setup, which reloads the plan with the policy's PCs in policy
        // order.
        assertEquals(Arrays.asList(INITIAL_SETUP, COLLECT_METRICS), phases("sales"));
        assertEquals(Arrays.asList("oltp_pc", "Default_pc"),
                     StandinDatabase.get("sales").getPlanPcs());
    }

    @Test
    public void newPolicySendsPoolBackToSetup() throws Exception
    {
        m_Files.databases(SALES);
        start("db.sales.instances=sales_1");
        // Two cycles bring the pool into COLLECT_METRICS before the policy changes.
        m_Runtime.cycles(2);
        m_Runtime.m_Mediator.setPolicyInfo(RuntimeFixture.policy("policy.pcs=gold_pc,Default_pc",
            "pc.gold_pc.services=oltp", "pc.gold_pc.objective=5000"));
        // The first cycle after the new policy runs setup instead of collecting, and the plan now
        // holds gold_pc in place of oltp_pc.
        m_Runtime.cycles(1);
        assertEquals(Arrays.asList(INITIAL_SETUP, COLLECT_METRICS), phases("sales"));
        assertEquals(Arrays.asList("gold_pc", "Default_pc"),
                     StandinDatabase.get("sales").getPlanPcs());
    }

    @Test
    public void setupOfAPoolWithNoConnectionSchedulesNothing()
    {
        WLMInstanceContext ctxt = new WLMInstanceContext(quietLogger(), false);
        // The pool is built outside any started runtime, from a mediator made with nulls, so it
        // never has a connection.
        DBConnectionPool pool = new DBConnectionPool(new DBRuntime(new WLMMediator(null, null),
            ctxt, null), "sales", "sales");
        // With no connection, running the task schedules no result, and the pool stays in
        // INITIAL_SETUP.
        pool.execDBTask(RuntimeFixture.topology(), ctxt, RuntimeFixture.policy(), null, null);
        assertTrue(pool.getDBTaskResult(RuntimeFixture.topology()).isEmpty());
        assertEquals(INITIAL_SETUP, pool.getDBPoolPhase());
        // No runtime owns this pool, and stop() does nothing here, so the test shuts the pool's
        // task scheduler itself.
        pool.destroyDBPoolTaskScheduler();
    }

    private Map<String, Integer> availCpus(String db)
    {
        // Maps each instance id of db to the available CPUs that the runtime's instance data
        // reports.
        Map<String, Integer> cpus = new HashMap<String, Integer>();
        for (DbInstData inst : m_Runtime.instData(db).values())
            cpus.put(inst.getInstId(), inst.getAvailCpus());
        return cpus;
    }

    private static Map<String, Integer> cpus(Object... sliceCpus)
    {
        Map<String, Integer> map = new HashMap<String, Integer>();
        // Reads the arguments as name, count pairs. For example, cpus("sales", 4, "ghost", 0)
        // gives {sales=4, ghost=0}, and an odd count of arguments fails on the missing last value.
        for (int i = 0; i < sliceCpus.length; i += 2)
            map.put((String) sliceCpus[i], (Integer) sliceCpus[i + 1]);
        return map;
    }

    private void rejected(Map<String, Integer> sliceCpus)
    {
        // Passes only if updateSpSliceCpus throws IllegalArgumentException; any other exception
        // propagates and fails the test.
        try
        {
            m_Runtime.m_DBRuntime.updateSpSliceCpus("online", sliceCpus);
            fail("accepted " + sliceCpus);
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void sliceCpuRequestsAreCheckedBeforeAnyChange() throws Exception
    {
        m_Files.databases(SALES, db("nocage", "0", "nocage_1.num_cpus=4"));
        start("databases=sales,nocage", database("online", "nocage", "nocage_1"));
        m_Runtime.cycles(1);
        // A count of 0 is refused, here under an unknown database name.
        rejected(cpus("sales", 4, "ghost", 0));
        // A refused nocage entry makes the whole request fail, although the sales entry on its own
        // is acceptable.
        rejected(cpus("sales", 4, "nocage", 2));
        m_Runtime.cycles(1);
        // After another cycle, sales still shows 8 and 6, so the valid sales part of a refused
        // request was never applied.
        assertEquals(cpus("sales_1", 8, "sales_2", 6), availCpus("sales"));
        // The unknown name ghost with a positive count does not make the request fail.
        m_Runtime.m_DBRuntime.updateSpSliceCpus("online", cpus("sales", 4, "ghost", 3));
        m_Runtime.cycles(1);
        // The single count for sales is set on both of its instances.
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
        // The expected map starts with every PC marked as having zero arrival.
        for (String pc : pcs.keySet())
            zeroAR.put(pc, true);
        // With true as the second argument, every PC is reported as zero arrival, whatever its
        // services.
        assertEquals(zeroAR, pool.checkArrivalRate("s1", true, "def", instServices, pcs));
        zeroAR.put("Default_pc", false);
        zeroAR.put("def_pc", false);
        zeroAR.put("inst_pc", false);
        zeroAR.put("other_db_pc", false);
        // With false, Default_pc, the PC of the service passed as third argument, inst_pc through
        // s1:sales and other_db_pc through s2:hr all turn nonzero. idle_pc stays zero although the
        // bare entry batch is in instServices.
        assertEquals(zeroAR, pool.checkArrivalRate("s1", false, "def", instServices, pcs));
        // Neither call changes the caller's set of instance services.
        assertEquals(new HashSet<String>(Arrays.asList("s1:sales", "s2:hr", "batch")), instServices);
        // As in the setup test, this pool belongs to no runtime, so its scheduler is shut down
        // here.
        pool.destroyDBPoolTaskScheduler();
    }
}
