/*
 * The rules of DBCapability (capability map, 11.2.0.2 version fallback, choice of the RM step)
 * and the sealing of DBOperations that every cycle of a connection is built with.
 */
package oracle.cluster.wlm.dbruntime;

import static oracle.cluster.wlm.dbruntime.DBCapability.CheckRMOpers.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import oracle.cluster.wlm.container.framework.WLMUncheckedInternalErrorException;

public class DBCapabilityRulesTest
{
    /**
     * Builds a capability map with DB_COMPATIBILITY fixed; passing null for monolithic leaves
     * MONOLITHIC_RM out, so its default can be checked.
     */
    private static Map<String, String> caps(String version, String view, String knob, String monolithic)
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("DB_VERSION", version);
        map.put("DB_COMPATIBILITY", "19.0.0");
        map.put("METRIC_VIEW_VERSION", view);
        map.put("INSTANCE_CAGING_KNOB", knob);
        if (monolithic != null)
            map.put("MONOLITHIC_RM", monolithic);
        return map;
    }

    /**
     * Returns the problem text of the DatabaseException that the constructor throws; fail throws
     * AssertionError, which the catch does not take, so the return after it is never reached.
     */
    private static String problem(Map<String, String> map)
    {
        try
        {
            new DBCapability("db", map);
            fail("accepted " + map);
            return null;
        }
        catch (DatabaseException e)
        {
            return e.getDbProblem().getCause() + " " + e.getDbProblem().getAction();
        }
    }

    /**
     * Passes only on IllegalStateException; any other exception, or the AssertionError from fail,
     * leaves the helper and fails the test.
     */
    private static void fails(Runnable call)
    {
        try
        {
            call.run();
            fail("no IllegalStateException");
        }
        catch (IllegalStateException expected)
        {
        }
    }

    @Test
    public void capabilityMapIsParsedAndBadOrMissingValuesRejected() throws Exception
    {
        DBCapability cap = new DBCapability("db", caps("19.3.0.0.0", "2", "0", null));
        // A METRIC_VIEW_VERSION of 2 is expected to read back as 1, while 3 stays 3; the knob and
        // MONOLITHIC_RM read "1" as true and "0" as false.
        assertEquals(1, cap.getMetricViewVersion());
        assertFalse(cap.getInstCagingKnob());
        assertTrue("MONOLITHIC_RM defaults to true", cap.getMonolithicRm());
        cap = new DBCapability("db", caps("19.3.0.0.0", "3", "1", "0"));
        assertEquals(3, cap.getMetricViewVersion());
        assertTrue(cap.getInstCagingKnob());
        assertFalse(cap.getMonolithicRm());

        // Each required key is removed in turn and must give a Bad_Value naming that key;
        // MONOLITHIC_RM is not in this list because it is optional.
        for (String key : Arrays.asList("DB_VERSION", "DB_COMPATIBILITY", "METRIC_VIEW_VERSION",
                                        "INSTANCE_CAGING_KNOB"))
        {
            Map<String, String> map = caps("19.3.0.0.0", "3", "1", "1");
            map.remove(key);
            assertEquals("Bad_Value[" + key + ", db] Call_Support[]", problem(map));
        }
        // Values outside the accepted set are rejected: view version 4, and flags written as words
        // instead of 0 or 1.
        assertEquals("Bad_Value[METRIC_VIEW_VERSION, db] Call_Support[]",
                     problem(caps("19.3.0.0.0", "4", "1", "1")));
        assertEquals("Bad_Value[INSTANCE_CAGING_KNOB, db] Call_Support[]",
                     problem(caps("19.3.0.0.0", "3", "true", "1")));
        assertEquals("Bad_Value[MONOLITHIC_RM, db] Call_Support[]",
                     problem(caps("19.3.0.0.0", "3", "1", "yes")));
    }

    @Test
    public void versionFallbackOnlyAccepts11202() throws Exception
    {
        // The two-string constructor covers databases without a capability map: 11.2.0.2.0 gets
        // view version 1, no caging knob and a monolithic RM, and any other version gives
        // Missing_Package.
        DBCapability cap = new DBCapability("db", "11.2.0.2.0", "11.2.0");
        assertEquals(1, cap.getMetricViewVersion());
        assertFalse(cap.getInstCagingKnob());
        assertTrue(cap.getMonolithicRm());
        try
        {
            new DBCapability("db", "11.2.0.3.0", "11.2.0");
            fail();
        }
        catch (DatabaseException e)
        {
            assertEquals("Missing_Package[db] Call_Support[]",
                         e.getDbProblem().getCause() + " " + e.getDbProblem().getAction());
        }
    }

    @Test
    public void rmStepDependsOnVersionMeasureOnlyAndSetup() throws Exception
    {
        DBCapability old = new DBCapability("db", "11.2.0.2.0", "11.2.0");
        assertEquals(CHECK_ENABLED_SQL, old.getRMOpers(true, true));
        assertEquals(INIT_NULL, old.getRMOpers(false, true));
        assertEquals(VERIFY_CKSUM, old.getRMOpers(false, false));
        assertEquals(VERIFY_CKSUM, new DBCapability("db", caps("11.2.0.3.0", "1", "0", null))
            .getRMOpers(false, false));
        try
        {
            new DBCapability("db", caps("11.2.0.3.0", "1", "0", "0")).getRMOpers(false, false);
            fail("a non-monolithic RM is not possible on 11.2.0.2 or 11.2.0.3");
        }
        catch (WLMUncheckedInternalErrorException expected)
        {
        }

        DBCapability mono = new DBCapability("db", caps("19.3.0.0.0", "3", "1", "1"));
        assertEquals(SET_QOSPLAN, mono.getRMOpers(false, true));
        assertEquals(ENSURE_QOSPLAN, mono.getRMOpers(false, false));
        assertEquals(CHECK_ENABLED_PLSQL, mono.getRMOpers(true, false));
        // With MONOLITHIC_RM at 0 on 19c, the PL/SQL check is chosen even for the pair that gives
        // SET_QOSPLAN on a monolithic RM.
        assertEquals(CHECK_ENABLED_PLSQL, new DBCapability("db", caps("19.3.0.0.0", "3", "1", "0"))
            .getRMOpers(false, true));
    }

    @Test
    public void operationsAreSealedByDoneAndRequestedOnce()
    {
        final PCNegativePSMInterval psm = new PCNegativePSMInterval(new java.util.Date(), null);
        final DBOperations ops = new DBOperations();
        // Every builder step is requested once on ops, so each call below is a repeat and must
        // throw.
        ops.loadClassifiers().initRMCheck().fetchMetrics().sendCgs(new ResourceSettings())
            .rmOperation().fetchSliceCpus().postPSMInfo(psm);
        List<Runnable> builders = Arrays.<Runnable>asList(
            () -> ops.loadClassifiers(), () -> ops.initRMCheck(), () -> ops.fetchMetrics(),
            () -> ops.sendCgs(new ResourceSettings()), () -> ops.rmOperation(),
            () -> ops.fetchSliceCpus(), () -> ops.postPSMInfo(psm));
        for (Runnable again : builders)
            fails(again);
        ops.done();
        for (Runnable after : builders)
            fails(after);
        // sendSliceCpus fails here because ops has no capability; pushPcPolicyInfo and a second
        // done are refused after done.
        fails(() -> ops.sendSliceCpus(2));
        fails(() -> ops.pushPcPolicyInfo());
        fails(() -> ops.done());
        // The do* flags stay readable after done and report the steps requested above.
        assertTrue(ops.doLoadClassifiers() && ops.doFetchMetrics() && ops.doSendCgs());
    }

    @Test
    public void sliceCpusNeedCagingAndUnsetValuesCannotBeRead() throws Exception
    {
        // Slice CPUs need a known capability with the caging knob set: no capability and knob 0
        // are both refused, while knob 1 accepts one value.
        fails(() -> new DBOperations().sendSliceCpus(2));
        final DBCapability noKnob = new DBCapability("db", caps("19.3.0.0.0", "3", "0", "1"));
        fails(() -> new DBOperations(noKnob).sendSliceCpus(2));
        DBCapability knob = new DBCapability("db", caps("19.3.0.0.0", "3", "1", "1"));
        final DBOperations ops = new DBOperations(knob).sendSliceCpus(4);
        fails(() -> ops.sendSliceCpus(5));
        // done returns operations that still carry the 4 sent before.
        assertEquals(4, ops.done().getSliceCpus());

        // An empty, sealed set of operations has all four checked flags false, and each getter for
        // a value never set throws IllegalStateException.
        final DBOperations empty = new DBOperations().done();
        assertFalse(empty.dbCapKnown() || empty.doSendCgs() || empty.doSendSliceCpus() ||
                    empty.doPostPSMInfo());
        fails(() -> empty.getDBCap());
        fails(() -> empty.getCgs());
        fails(() -> empty.getSliceCpus());
        fails(() -> empty.getNegPSMIntls());
    }
}
