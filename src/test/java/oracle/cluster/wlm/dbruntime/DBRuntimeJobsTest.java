/*
 * One test for each job of the database runtime, run through the mediator, DBRuntime, the
 * connection provider and the stand-in databases as the start joins them, one cycle at a time.
 */
package oracle.cluster.wlm.dbruntime;

import static oracle.cluster.wlm.dbruntime.RuntimeFixture.database;
import static oracle.cluster.wlm.dbruntime.RuntimeFixture.pc;
import static oracle.cluster.wlm.dbruntime.RuntimeFixture.policy;
import static oracle.cluster.wlm.dbruntime.RuntimeFixture.topology;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import oracle.cluster.wlm.dbruntime.DBConnectionPool.DBPoolPhase;
import oracle.cluster.wlm.mpa.MPAModuleNullImpl;
import oracle.cluster.wlm.util.TestHookLocation;
import oracle.wlm.rulefacts.DbInstData;
import oracle.wlm.rulefacts.DbrDBInfo;
import standin.StandinDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class DBRuntimeJobsTest
{
    @Rule
    public StandinFiles m_Files = new StandinFiles();

    /**
     * Every fixture a test starts is kept here, so tearDown stops each one, even when a test
     * starts two in turn.
     */
    private final List<RuntimeFixture> m_Runtimes = new ArrayList<RuntimeFixture>();

    private String m_Wallet;

    @Before
    public void setUp() throws IOException
    {
        // Each test gets a fresh wallet that gives sales the password welcome1; tests that need a
        // different password write their own wallet file.
        m_Wallet = m_Files.file("wallet.properties", "sales=welcome1");
    }

    @After
    public void tearDown()
    {
        for (RuntimeFixture runtime : m_Runtimes)
        {
            runtime.stop();
        }
    }

    private RuntimeFixture start(RuntimeFixture runtime)
    {
        // The fixture is added before start, so tearDown also reaches one whose start throws.
        m_Runtimes.add(runtime);
        return runtime.start();
    }

    private static ResourceSettings mappings(String... pcCgs)
    {
        ResourceSettings settings = new ResourceSettings();
        // Reads the arguments as PC and consumer-group pairs. For example, mappings("oltp_pc",
        // "1", "report_pc", "3") adds two mappings.
        for (int i = 0; i < pcCgs.length; i += 2)
        {
            settings.addMapping(pcCgs[i], pcCgs[i + 1]);
        }
        return settings;
    }

    @Test
    public void runCyclesThenStopDeletesThePlanAndDropsTheConnections() throws Exception
    {
        // With the default settings, two cycles run setup and then a collect, and the policy's
        // three PCs end up in the database plan.
        RuntimeFixture runtime = start(new RuntimeFixture(m_Wallet)).cycles(2);
        StandinDatabase sales = StandinDatabase.get("sales");
        assertEquals(Arrays.asList("oltp_pc", "report_pc", "Default_pc"), sales.getPlanPcs());

        // stop deletes the plan from the database and leaves the runtime with no database infos.
        runtime.stop();
        assertTrue(sales.getPlanPcs().isEmpty());
        assertTrue(runtime.m_DBRuntime.getDbRuntimeData().getDbInfos().isEmpty());
    }

    // With a second database that has no capabilities (the version fallback)
    @Test
    public void firstCycleLoadsThePlanAndFetchesTheCapability() throws Exception
    {
        // The shared databases file is read as ISO-8859-1 text, and a database old, with its own
        // password, version, compatibility and one 4-CPU instance, is added after it.
        m_Files.databases(new String(Files.readAllBytes(Paths.get("stubs/databases.properties")),
            StandardCharsets.ISO_8859_1), "old.password=welcome1", "old.version=11.2.0.2.0",
            "old.compatibility=11.2.0", "old.old_1.num_cpus=4");
        String wallet = m_Files.file("wallet.properties", "sales=welcome1", "old=welcome1");
        // old gets its own pool, legacy, with instance old_1, next to sales.
        RuntimeFixture runtime = start(new RuntimeFixture(wallet, "databases=sales,old",
            database("legacy", "old", "old_1"))).cycles(1);

        assertEquals(Arrays.asList("oltp_pc", "report_pc", "Default_pc"),
                     StandinDatabase.get("sales").getPlanPcs());
        DbrDBInfo sales = runtime.dbInfo("sales");
        // After the first cycle, the phase that sales ran in is setup.
        assertEquals(DBPoolPhase.INITIAL_SETUP, sales.getPhase());
        // sales reports metric view version 3. old, which offers no capability, falls back to
        // version 1, with its DB version taken from its version setting.
        assertEquals(3, sales.getDBCap().getMetricViewVersion());
        assertEquals("11.2.0.2.0", runtime.dbInfo("old").getDBCap().getDBVersion());
        assertEquals(1, runtime.dbInfo("old").getDBCap().getMetricViewVersion());

        runtime.cycles(1);
        assertEquals(DBPoolPhase.COLLECT_METRICS, runtime.dbInfo("sales").getPhase());
        assertNull(runtime.dbInfo("sales").getDbProblem());
    }

    @Test
    public void metricsAreMergedPerPcWithThePsmOfTheObjective() throws Exception
    {
        // The first cycle only runs setup, so metrics come from the next one.
        RuntimeFixture runtime = start(new RuntimeFixture(m_Wallet)).cycles(1);
        final List<WLMInternalMetrics> observed = new ArrayList<WLMInternalMetrics>();
        // The observer receives the merged metrics of each cycle.
        runtime.m_DBRuntime.addMetricsObserver((o, metrics) -> observed.add((WLMInternalMetrics) metrics));
        // so that the first sample lies wholly before the window
        Thread.sleep(10);
        Date start = new Date();
        runtime.cycles(1);

        // This is the rate-weighted response time of two slices, with rates 120 and 95 and times
        // 4200 and 6800: 1150000 / 215 ≈ 5348.8. Against the objective of 5000, that gives a PSM
        // of about -0.0698.
        double respTime = (120 * 4200 + 95 * 6800) / 215.0;
        PCMetrics oltp = pc(runtime.m_DBRuntime.getCurrentMetrics(), "oltp_pc");
        // The PC's successful request rate is the sum of the two slices, 120 + 95.
        assertEquals(215, oltp.getAllSpReqRateSucc(), 1e-9);
        assertEquals((5000 - respTime) / 5000, oltp.getPSM(), 1e-9);
        List<SPMetrics> pools = oltp.getAllSpMetrics();
        // Both slices belong to the one SP online, so the SP carries the same weighted time as the
        // PC.
        assertEquals(1, pools.size());
        assertEquals("online", pools.get(0).getSPName());
        assertEquals(respTime, pools.get(0).getRespTime(), 1e-9);

        // Only the sample from the cycle run after start falls inside the window.
        List<WLMInternalMetrics> window = runtime.m_DBRuntime.getMetrics(start, new Date());
        assertEquals(1, window.size());
        assertEquals(215, pc(window.get(0), "oltp_pc").getAllSpReqRateSucc(), 1e-9);
        // Exactly one cycle ran after the observer was added, so it was notified once with that
        // cycle's PSM.
        assertEquals(1, observed.size());
        assertEquals(oltp.getPSM(), pc(observed.get(0), "oltp_pc").getPSM(), 1e-9);
    }

    @Test
    public void runtimeDataShowsPhaseCapabilityAndInstanceCpus()
    {
        // Two cycles bring sales into COLLECT_METRICS.
        RuntimeFixture runtime = start(new RuntimeFixture(m_Wallet)).cycles(2);

        DbrDBInfo sales = runtime.dbInfo("sales");
        assertEquals(DBPoolPhase.COLLECT_METRICS, sales.getPhase());
        assertNull(sales.getDbProblem());
        // No mappings have been sent yet, so the consumer-group version is still 0.
        assertEquals(0, sales.getCgVersion());
        assertTrue(sales.getDBCap().getInstCagingKnob());
        Map<String, DbInstData> insts = runtime.instData("sales");
        // sales_2 has 8 physical CPUs but only 6 available, which comes from its cpu_count being
        // lower than its num_cpus.
        assertEquals(8, insts.get("sales_1").getPhysCpus());
        assertEquals(8, insts.get("sales_1").getAvailCpus());
        assertEquals(8, insts.get("sales_2").getPhysCpus());
        assertEquals(6, insts.get("sales_2").getAvailCpus());
    }

    @Test
    public void wrongPasswordBecomesAProblemAndTheRuntimeGoesOn() throws Exception
    {
        // With the wrong password, the first cycle cannot connect.
        RuntimeFixture runtime = start(new RuntimeFixture(
            m_Files.file("wallet.properties", "sales=wrong"))).cycles(1);

        assertEquals("DB_NotEnabled[1017, sales]",
                     runtime.dbInfo("sales").getDbProblem().getCause().toString());
        // Without a connection, oltp_pc's request rate is NaN instead of 0.
        assertTrue(Double.isNaN(pc(runtime.m_DBRuntime.getCurrentMetrics(), "oltp_pc")
            .getAllSpReqRateSucc()));

        // Rewriting the wallet is enough: the next cycle connects, clears the problem and loads
        // the three-PC plan.
        m_Files.file("wallet.properties", "sales=welcome1");
        runtime.cycles(1);
        assertNull(runtime.dbInfo("sales").getDbProblem());
        assertEquals(3, StandinDatabase.get("sales").getPlanPcs().size());
    }

    // The mappings of a run are sent; a later run with other mappings clears the stale one
    @Test
    public void mappingsAreSentAndStaleOnesCleared() throws Exception
    {
        RuntimeFixture first = start(new RuntimeFixture(m_Wallet)).cycles(1);
        // The mappings are given after setup, and the next cycle sends them to the database.
        first.m_DBRuntime.updateResourcePlan(mappings("oltp_pc", "1", "report_pc", "3"));
        first.cycles(1);
        StandinDatabase sales = StandinDatabase.get("sales");
        // The mapping to group 3 shows in the database under the name ORA$APPQOS_3.
        assertEquals("ORA$APPQOS_3", sales.getMappings().get("report_pc"));
        assertEquals("1", first.m_DBRuntime.getCurrentResourcePlan().getMappingConsumerGroup("oltp_pc"));
        // The lowest and highest numeric groups among the mappings are 1 and 3.
        assertArrayEquals(new int[] {1, 3}, first.m_DBRuntime.getMinMaxCG());
        // One send of mappings raises the consumer-group version from 0 to 1.
        assertEquals(1, first.dbInfo("sales").getCgVersion());
        // sales is still the same database object after this stop, so the second runtime sees the
        // mapping that the first one left.
        first.stop();

        RuntimeFixture second = start(new RuntimeFixture(m_Wallet));
        second.m_DBRuntime.updateResourcePlan(mappings("oltp_pc", "2"));
        second.cycles(2);
        // After two cycles of the second run, only its own oltp_pc mapping remains, and report_pc
        // from the first run is gone.
        assertEquals(Collections.singletonMap("oltp_pc", "ORA$APPQOS_2"), sales.getMappings());
    }

    @Test
    public void sliceCpusAreSetInEveryInstanceOfThePool()
    {
        RuntimeFixture runtime = start(new RuntimeFixture(m_Wallet)).cycles(1);
        // The pool online holds the one database sales, which can be caged.
        assertEquals(Collections.singletonMap("sales", true),
                     runtime.m_DBRuntime.instCagingKnobAvail("online"));
        try
        {
            // A count of 0 is refused before anything is changed.
            runtime.m_DBRuntime.updateSpSliceCpus("online", Collections.singletonMap("sales", 0));
            fail("a count of 0 is taken");
        }
        catch (IllegalArgumentException expected)
        {
        }

        // One count for the database is set on each of its instances after the next cycle, so both
        // drop from their earlier 8 and 6 to 4.
        runtime.m_DBRuntime.updateSpSliceCpus("online", Collections.singletonMap("sales", 4));
        runtime.cycles(1);
        Map<String, DbInstData> insts = runtime.instData("sales");
        assertEquals(4, insts.get("sales_1").getAvailCpus());
        assertEquals(4, insts.get("sales_2").getAvailCpus());
    }

    @Test
    public void negativePsmIntervalsArePushedAndHandedToListeners() throws Exception
    {
        // After two cycles, oltp_pc has a PSM below zero, since its weighted time is above its
        // objective.
        RuntimeFixture runtime = start(new RuntimeFixture(m_Wallet)).cycles(2);
        final AtomicReference<EMAlertEvent> event = new AtomicReference<EMAlertEvent>();
        final CountDownLatch handled = new CountDownLatch(1);
        runtime.m_DBRuntime.getEMAlertEventRegistrator().register(e -> {
            // compareAndSet keeps only the first event, while the latch counts every call.
            event.compareAndSet(null, e);
            handled.countDown();
        });

        // the alert task runs at once when the schedulers run freely
        runtime.freeRun();
        // The wait is capped at ten seconds, so a listener that is never called fails the test
        // instead of hanging it.
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        assertEquals(Collections.singleton("sales"), event.get().getDbIds());
        assertTrue(event.get().getIntervals().getNegativePSMs().containsKey("oltp_pc"));
        // The database receives one row of the metrics stream, and its second field names the PC.
        List<Object[]> stream = StandinDatabase.get("sales").getMetricsStream();
        assertEquals(1, stream.size());
        assertEquals("oltp_pc", stream.get(0)[1]);
    }

    @Test
    public void newPolicyClearsTheMappingsAndReloadsThePlan() throws Exception
    {
        RuntimeFixture runtime = start(new RuntimeFixture(m_Wallet)).cycles(2);
        runtime.m_DBRuntime.updateResourcePlan(mappings("oltp_pc", "1", "Default_pc", "2"));

        runtime.m_Mediator.setPolicyInfo(policy("policy.pcs=gold_pc,Default_pc",
            "pc.gold_pc.services=oltp", "pc.gold_pc.objective=3000"));
        // Setting the policy clears the current resource plan at once, before any cycle runs.
        assertTrue(runtime.m_DBRuntime.getCurrentResourcePlan().isEmpty());
        runtime.cycles(1);
        // The next cycle reruns setup, which loads the new policy's PCs into the plan.
        assertEquals(DBPoolPhase.INITIAL_SETUP, runtime.dbInfo("sales").getPhase());
        assertEquals(Arrays.asList("gold_pc", "Default_pc"), StandinDatabase.get("sales").getPlanPcs());

        runtime.cycles(1);
        assertNull(runtime.dbInfo("sales").getDbProblem());
        // Once metrics are collected again, they are kept for gold_pc and no longer for oltp_pc.
        assertNotNull(pc(runtime.m_DBRuntime.getCurrentMetrics(), "gold_pc"));
        assertNull(pc(runtime.m_DBRuntime.getCurrentMetrics(), "oltp_pc"));
    }

    @Test
    public void topologyChangeClosesAndAddsConnections()
    {
        RuntimeFixture runtime = start(new RuntimeFixture(m_Wallet)).cycles(2);

        // A topology holding only sales_1 makes the next cycle drop sales_2 from the instance
        // data.
        runtime.m_Mediator.setTopologySnapshot(topology("db.sales.instances=sales_1"));
        runtime.cycles(1);
        assertEquals(Collections.singleton("sales_1"), runtime.instData("sales").keySet());

        // Going back to the full topology brings sales_2 back after one cycle.
        runtime.m_Mediator.setTopologySnapshot(topology());
        runtime.cycles(1);
        assertEquals(new HashSet<String>(Arrays.asList("sales_1", "sales_2")),
                     runtime.instData("sales").keySet());
    }

    @Test
    public void runTaskRunsOneCycleAndAFailedCycleIsRethrown()
    {
        RuntimeFixture runtime = start(new RuntimeFixture(m_Wallet));
        final AtomicInteger cycles = new AtomicInteger();
        // The observer counts cycles, since each cycle notifies it once.
        runtime.m_DBRuntime.addMetricsObserver((o, metrics) -> cycles.incrementAndGet());
        runtime.cycles(1);
        assertEquals(1, cycles.get());
        runtime.cycles(1);
        assertEquals(2, cycles.get());

        final RuntimeException failure = new RuntimeException("cycle failed");
        // The hook throws the same object on every cycle, so assertSame can check that this exact
        // failure is the one passed on.
        runtime.m_Ctxt.getTestHookDispatcher().setHook(TestHookLocation.DBTask_1, args -> {
            throw failure;
        });
        try
        {
            runtime.cycles(1);
            fail("the failed cycle is not rethrown by runTask");
        }
        catch (RuntimeException e)
        {
            assertSame(failure, e);
        }
        try
        {
            // The mediator keeps the failure, so assertStillOK rethrows it after the cycle itself
            // has failed.
            runtime.m_Mediator.assertStillOK();
            fail("the failed cycle is not rethrown by assertStillOK");
        }
        catch (RuntimeException e)
        {
            assertSame(failure, e);
        }
    }

    @Test
    public void nullMpaModuleReportsNoDataThroughTheLifecycle()
    {
        RuntimeFixture runtime = start(new RuntimeFixture(m_Wallet));
        MPAModuleNullImpl mpa = runtime.m_MPA;
        // The fixture's null module is built as disabled, while building it with true makes it
        // report enabled.
        assertFalse(mpa.isMPAEnabled());
        assertTrue(new MPAModuleNullImpl(runtime.m_Mediator, runtime.m_Ctxt, true).isMPAEnabled());
        assertFalse(mpa.isMPADataAvailable());
        assertEquals(0, mpa.getMPAFreeMemThreshold());
        // With no data, the module still returns a sample object instead of null.
        assertNotNull(mpa.getSample());

        // Neither its own task nor a full cycle leaves a failure in the mediator.
        mpa.runTask();
        runtime.cycles(1);
        runtime.m_Mediator.assertStillOK();
        runtime.stop();
    }
}
