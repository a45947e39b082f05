/*
 * How a DBConnection turns the failures of a stand-in database into placeholder metrics and a
 * DbProblem, and how it clears consumer-group mappings that OCR no longer has. Each test writes
 * its stand-in databases and wallet into a temporary folder.
 */
package oracle.cluster.wlm.dbruntime;

import static oracle.cluster.wlm.dbruntime.RuntimeFixture.quietLogger;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import oracle.cluster.wlm.dbwlm.persistence.WalletPasswdFetcher;
import oracle.wlm.rulefacts.DbInstConf;
import oracle.wlm.rulefacts.DbProblem;
import oracle.wlm.rulefacts.PolicyInfo;
import oracle.wlm.rulefacts.TopologySnapshot;
import standin.StandinDatabase;

public class DBConnectionErrorsTest
{
    @Rule
    public StandinFiles m_Files = new StandinFiles();

    // the policy of conf/dbwlm.properties: oltp_pc with an objective, report_pc and Default_pc
    // measure-only
    private static final PolicyInfo POLICY = RuntimeFixture.policy();

    // a 19c database with capabilities; extra lines follow
    private static String db(String name, String... lines)
    {
        return StandinFiles.db(name, "1", lines);
    }

    // an 11.2.0.2 database without capabilities
    private static String old(String name, String... lines)
    {
        // Each extra line is prefixed with the database name, so old("off",
        // "rm_plan_active=false") adds off.rm_plan_active=false; a later version line overrides
        // the first, as Properties keeps the last value for a key.
        StringBuilder text = new StringBuilder(name + ".password=pw\n" + name +
            ".version=11.2.0.2.0\n" + name + ".compatibility=11.2.0\n");
        for (String line : lines)
            text.append(name + "." + line + "\n");
        return text.toString();
    }

    private DBConnection connect(String db, String wallet) throws IOException
    {
        // With a null wallet the fetcher gets the path of a file named none, which this class
        // never writes, so the no-wallet case can be seen; fetch reports it as Enable_DB.
        String file = (wallet == null) ? new File(m_Files.getRoot(), "none").getPath()
            : m_Files.file("wallet", wallet);
        // The instance is always <db>_1, matching the single instance that run puts into the
        // topology.
        return new DBConnection(new WalletPasswdFetcher(file), db, db + "_1",
            "jdbc:oracle:thin:@//localhost:1521/" + db + ":dedicated/" + db + "_1", quietLogger());
    }

    private static WLMDbInstInfo run(DBConnection conn, DBOperations ops)
    {
        String db = conn.getDBID();
        // A one-instance topology in pool online, with the database's own name as default service
        // and oltp as its only service.
        TopologySnapshot topology = new TopologySnapshot("sys", Collections.singleton(
            new DbInstConf("online", db, db + "_1", "url", db, Collections.singleton("oltp"))));
        return (WLMDbInstInfo) conn.executeMetricsCycle(topology, POLICY, ops);
    }

    private static WLMDbInstInfo fetch(DBConnection conn)
    {
        // A metrics cycle with the RM step, and no capability known beforehand.
        return run(conn, new DBOperations().fetchMetrics().rmOperation().done());
    }

    private static String text(DbProblem problem)
    {
        return problem.getCause() + " " + problem.getAction();
    }

    // request rate of each PC's only slice
    private static Map<String, Double> rates(WLMDbInstInfo info)
    {
        Map<String, Double> rates = new HashMap<String, Double>();
        // get(0) relies on each PC having one slice, as the one-instance topology gives.
        for (PCMetrics pc : info.getWlmInstMetrics().getPCMetrics())
            rates.put(pc.getPCName(), pc.getSPSlices().get(0).getReqRateSuccess());
        return rates;
    }

    private static Map<String, Double> rates(double oltp, double report, double dflt)
    {
        Map<String, Double> rates = new HashMap<String, Double>();
        rates.put("oltp_pc", oltp);
        rates.put("report_pc", report);
        rates.put("Default_pc", dflt);
        return rates;
    }

    @Test
    public void notOpenGivesZeroArrivalAndNoProblem() throws Exception
    {
        // A closed database is no problem: every PC reports zero arrivals.
        m_Files.databases(db("closed", "open=false"));
        WLMDbInstInfo info = fetch(connect("closed", "closed=pw"));
        assertNull(info.getDbProblem());
        assertEquals(rates(0, 0, 0), rates(info));
    }

    @Test
    public void loginAndWalletFailuresAreNotEnabledProblems() throws Exception
    {
        m_Files.databases(db("sales"));
        WLMDbInstInfo info = fetch(connect("sales", "sales=wrong"));
        assertEquals("DB_NotEnabled[1017, sales] DisableEnable_DB[]", text(info.getDbProblem()));
        // the database is open: PCs whose services run on the instance are unknown, others idle
        assertEquals(rates(Double.NaN, 0, Double.NaN), rates(info));
        // No wallet asks only to enable the database, while a wallet without an entry for it gets
        // the same action as a wrong password.
        assertEquals("DB_NotEnabled[sales] Enable_DB[]",
                     text(fetch(connect("sales", null)).getDbProblem()));
        assertEquals("DB_NotEnabled[sales] DisableEnable_DB[]",
                     text(fetch(connect("sales", "other=pw")).getDbProblem()));
    }

    @Test
    public void databaseWideProblems() throws Exception
    {
        m_Files.databases(old("off", "rm_plan_active=false"),
                  old("oksum", "rm_plan_active=true", "appqos_checksum=1122895314"),
                  old("badsum", "rm_plan_active=true", "appqos_checksum=123"),
                  old("v12", "version=12.1.0.2.0"));
        // One wallet holds all four passwords, so only the database settings differ.
        String wallet = "off=pw\noksum=pw\nbadsum=pw\nv12=pw\n";
        DbProblem off = fetch(connect("off", wallet)).getDbProblem();
        assertEquals("DB_Wide_Problem[44823, off] Activate_RMPlan[]", text(off));
        // An inactive plan also asks for the database to be checked again at the next cycle.
        assertTrue(off.needCheckDB());
        // With the plan active, a matching checksum leaves no problem, and a different one gives
        // Incorrect_RMplan.
        assertNull(fetch(connect("oksum", wallet)).getDbProblem());
        assertEquals("Incorrect_RMplan[badsum] Call_Support[]",
                     text(fetch(connect("badsum", wallet)).getDbProblem()));
        assertEquals("Missing_Package[v12] Call_Support[]",
                     text(fetch(connect("v12", wallet)).getDbProblem()));
    }

    @Test
    public void invalidMetricsAreAnInstanceProblem() throws Exception
    {
        // oltp_pc reports a response time below its resource times
        m_Files.databases(db("sales", "sales_1.oltp_pc=10,0,100,50,30,20,10,5,5"));
        DBConnection conn = connect("sales", "sales=pw");
        // The first cycle loads the classifiers and sets up the plan, and returns the capability
        // that the second cycle is built with.
        DBCapability cap = run(conn, new DBOperations().loadClassifiers().initRMCheck()
            .rmOperation().done()).getDBCap();
        // The plan created in the database holds the policy's PCs in rank order.
        assertEquals(POLICY.getPcWRCs(), StandinDatabase.get("sales").getPlanPcs());
        WLMDbInstInfo info = run(conn, new DBOperations(cap).fetchMetrics().done());
        // The bad row does not become a DbProblem; oltp_pc and Default_pc read NaN and report_pc
        // reads 0, the same rates as a failed login.
        assertNull(info.getDbProblem());
        assertEquals(rates(Double.NaN, 0, Double.NaN), rates(info));
    }

    @Test
    public void mappingsMissingFromOcrAreCleared() throws Exception
    {
        m_Files.databases(old("sales"));
        DBConnection conn = connect("sales", "sales=pw");
        // The capability is built directly, so these cycles need no earlier cycle to learn it.
        DBCapability cap = new DBCapability("sales", "11.2.0.2.0", "11.2.0");
        ResourceSettings both = new ResourceSettings();
        both.addMapping("oltp_pc", "1");
        both.addMapping("report_pc", "2");
        // Each mapping value becomes a consumer group named ORA$APPQOS_<value> in the database.
        run(conn, new DBOperations(cap).sendCgs(both).fetchMetrics().done());
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("oltp_pc", "ORA$APPQOS_1");
        expected.put("report_pc", "ORA$APPQOS_2");
        assertEquals(expected, StandinDatabase.get("sales").getMappings());

        ResourceSettings one = new ResourceSettings();
        one.addMapping("oltp_pc", "3");
        // Sending only oltp_pc with a new value moves it to ORA$APPQOS_3 and clears report_pc's
        // mapping, without a DbProblem.
        assertNull(run(conn, new DBOperations(cap).sendCgs(one).fetchMetrics().done())
            .getDbProblem());
        assertEquals(Collections.singletonMap("oltp_pc", "ORA$APPQOS_3"),
                     StandinDatabase.get("sales").getMappings());
        assertEquals("the OCR settings sent are left as they were",
                     Collections.singleton("oltp_pc"), new HashSet<String>(one.getPerformanceClasses()));
    }
}
