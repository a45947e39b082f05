/*
 * The rules the metrics rest on: validity of an instance's metrics, compression and PSM of a PC
 * (through MetricHelper.calculatePSM), rate-weighted SP figures, the negative-PSM times and the
 * lowest and highest numeric consumer group.
 */
package oracle.cluster.wlm.dbruntime;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import oracle.wlm.rulefacts.DbInstData;
import oracle.wlm.rulefacts.PerfObj;
import oracle.wlm.rulefacts.PerfObj.PoType;

public class MetricsRulesTest
{
    private static final double NAN = Double.NaN;

    // a slice whose resources use and wait the same time per request
    private static SPSliceMetrics slice(String sp, String db, double rate, double resp, double cpu,
                                        double io, double gc)
    {
        // Each resource is given the same usage and wait, and the active time is set equal to the
        // response time.
        SPSliceMetrics slice = new SPSliceMetrics(sp, db, new RsrcMetrics("cpu", cpu, cpu),
            new RsrcMetrics("io", io, io), new RsrcMetrics("gc", gc, gc));
        slice.setReqRateSuccess(rate);
        slice.setRespTime(resp);
        slice.setActiveTime(resp);
        return slice;
    }

    // one PC per slice, all in one instance with physCpus CPUs
    private static boolean valid(int physCpus, SPSliceMetrics... slices)
    {
        List<PCMetrics> pcs = new ArrayList<PCMetrics>();
        for (SPSliceMetrics slice : slices)
            pcs.add(new PCMetrics("pc" + pcs.size(), slice));
        // Each slice gets its own PC, named pc0, pc1 and so on, on instance i1, where physCpus is
        // both the physical and the available count.
        return new WLMDbInstInfo(new DbInstData("i1", true, physCpus, physCpus),
            new WLMPartialMetrics(pcs)).isValidMetrics(RuntimeFixture.quietLogger());
    }

    private static SPSliceMetrics s(double rate, double resp, double cpu, double io, double gc)
    {
        return slice("sp", "db", rate, resp, cpu, io, gc);
    }

    @Test
    public void instanceMetricsValidity()
    {
        // A slice with zero rate and zero times does not affect validity.
        assertTrue(valid(4, s(100, 5000, 1000, 500, 100), s(0, 0, 0, 0, 0)));
        // 2 x 2500 requests/s of 1000 us on 4 CPUs: 125 % cpu over the PCs, but 62.5 % on 8
        assertFalse(valid(4, s(2500, 5000, 1000, 0, 0), s(2500, 5000, 1000, 0, 0)));
        assertTrue(valid(8, s(2500, 5000, 1000, 0, 0), s(2500, 5000, 1000, 0, 0)));
        // cpu and io are zero and there are 64 CPUs, so only the global cache figure of 2500 × 500
        // can make it fail.
        assertFalse("global cache overloaded", valid(64, s(2500, 5000, 0, 0, 500)));
        // Usage and wait per request add up to 2 × (30 + 10 + 15) = 110, which is above the
        // response time of 100. The next line passes because 110 equals 110.
        assertFalse("response below resources", valid(4, s(10, 100, 30, 10, 15)));
        assertTrue("response equal to resources", valid(4, s(10, 110, 30, 10, 15)));
        assertFalse("negative", valid(4, s(10, 100, -1, 0, 0)));
        assertFalse("unknown request rate", valid(4, s(NAN, 100, 1, 1, 1)));
        // NaN resources and response time are let through, while a NaN request rate is not.
        assertTrue("unknown resources and response pass", valid(4, s(10, NAN, NAN, NAN, NAN)));
    }

    @Test
    public void pcMetricsCompressAverageAndPsmComputedOnce()
    {
        PCMetrics pc = new PCMetrics("oltp", slice("sp1", "a", 2, 10, 1, 1, 1),
            slice("sp3", "b", 0, 99, 0, 0, 0), slice("sp2", "c", 3, 20, 1, 1, 1));
        // compress keeps the two slices with a nonzero rate and lists the zero-rate slice as
        // sp3:b.
        pc.compress();
        assertEquals(2, pc.getNonZeroArrRateSPSlices().size());
        assertEquals(Arrays.asList("sp3:b"), pc.getZeroARSlices());
        // The rate-weighted average is (2 × 10 + 3 × 20) / 5 = 16, and against an objective of 20
        // the PSM is (20 − 16) / 20 = 0.2.
        assertEquals(16, pc.getAllSpAvgValue(), 1e-9);
        pc.calculatePSM(new PerfObj(PoType.RESPONSE_TIME, 20));
        assertEquals(0.2, pc.getPSM(), 1e-9);
        // A second calculatePSM keeps the first result, so 0.2 stays although the objective of 8
        // would give a negative value.
        pc.calculatePSM(new PerfObj(PoType.RESPONSE_TIME, 8));
        assertEquals("computed once", 0.2, pc.getPSM(), 1e-9);

        PCMetrics missed = new PCMetrics("batch", slice("sp1", "a", 1, 12, 1, 1, 1));
        missed.calculatePSM(new PerfObj(PoType.RESPONSE_TIME, 8));
        // A time of 12 against an objective of 8 gives (8 − 12) / 8 = -0.5.
        assertEquals(-0.5, missed.getPSM(), 1e-9);
        PCMetrics measured = new PCMetrics("mo", slice("sp1", "a", 1, 12, 1, 1, 1));
        measured.calculatePSM(new PerfObj(PoType.MEASURE_ONLY, 8));
        // A MEASURE_ONLY objective leaves the PSM as NaN.
        assertTrue(Double.isNaN(measured.getPSM()));
        PCMetrics unknown = new PCMetrics("x", slice("sp1", "a", NAN, NAN, 1, 1, 1),
            slice("sp1", "b", 1, 5, 1, 1, 1));
        assertTrue("an unknown slice makes the average unknown",
                   Double.isNaN(unknown.getAllSpAvgValue()));

        Map<String, SPMetrics> bySp = new HashMap<String, SPMetrics>();
        for (SPMetrics sp : pc.getAllSpMetrics())
            bySp.put(sp.getSPName(), sp);
        // The SP metrics still cover all three SPs after compress. The zero-rate sp3 has rate 0
        // and a NaN response time.
        assertEquals(3, bySp.size());
        assertEquals(10, bySp.get("sp1").getRespTime(), 1e-9);
        assertEquals(0, bySp.get("sp3").getReqRateSuccess(), 0);
        assertTrue(Double.isNaN(bySp.get("sp3").getRespTime()));
    }

    @Test
    public void spMetricsAreRateWeightedOverSlices()
    {
        SPSliceMetrics idle = new SPSliceMetrics("sp", "c", new RsrcMetrics("net", 5, 5));
        idle.setRespTime(50);
        // The idle slice has no rate set, so the total rate is 1 + 3 = 4. The response time is (1
        // × 4 + 3 × 8) / 4 = 7, with the idle slice left out.
        SPMetrics sp = new SPMetrics("sp", Arrays.asList(slice("sp", "a", 1, 4, 100, 0, 10),
            slice("sp", "b", 3, 8, 200, 4, 10), idle));
        assertEquals(4, sp.getReqRateSuccess(), 0);
        assertEquals(7, sp.getRespTime(), 1e-9);
        assertEquals(7, sp.getActiveTime(), 1e-9);
        List<RsrcMetrics> rsrcs = sp.getRsrcMetrics();
        // Resources are merged by name and returned sorted by name.
        assertEquals(Arrays.asList("cpu", "gc", "io", "net"), names(rsrcs));
        // CPU is (1 × 100 + 3 × 200) / 4 = 175, and io is (0 + 3 × 4) / 4 = 3.
        assertEquals(175, rsrcs.get(0).getUsage(), 1e-9);
        assertEquals(175, rsrcs.get(0).getWait(), 1e-9);
        assertEquals(10, rsrcs.get(1).getUsage(), 1e-9);
        assertEquals(3, rsrcs.get(2).getUsage(), 1e-9);
        // net exists only on the zero-rate slice, so it has no weight and comes out NaN.
        assertTrue("only on a zero-rate slice", Double.isNaN(rsrcs.get(3).getUsage()));

        SPMetrics unknownCpu = new SPMetrics("sp", Arrays.asList(slice("sp", "a", 2, 4, NAN, 1, 1),
            slice("sp", "b", 2, 4, 1, 1, 1)));
        // A NaN CPU on one slice makes the merged CPU NaN, while io stays 1.
        assertTrue(Double.isNaN(unknownCpu.getRsrcMetrics().get(0).getUsage()));
        assertEquals(1, unknownCpu.getRsrcMetrics().get(1).getUsage(), 1e-9);
        // An SP whose only slice has zero rate has a NaN response time.
        assertTrue(Double.isNaN(new SPMetrics("sp", Collections.singletonList(idle)).getRespTime()));
    }

    private static List<String> names(List<RsrcMetrics> rsrcs)
    {
        List<String> names = new ArrayList<String>();
        for (RsrcMetrics rsrc : rsrcs)
            names.add(rsrc.getRsrcName());
        return names;
    }

    // a sample starting at second t whose PCs have the given response times for an objective of 10
    private static WLMInternalMetrics sample(long t, Object... pcResp)
    {
        List<PCMetrics> pcs = new ArrayList<PCMetrics>();
        for (int i = 0; i < pcResp.length; i += 2)
        {
            // Each PC gets one slice with rate 1, so its PSM is (10 − resp) / 10, which is
            // negative only when resp is above 10.
            PCMetrics pc = new PCMetrics((String) pcResp[i],
                slice("sp", "db", 1, (Integer) pcResp[i + 1], 0, 0, 0));
            pc.calculatePSM(new PerfObj(PoType.RESPONSE_TIME, 10));
            pcs.add(pc);
        }
        // The sample starts and ends at second t, given in milliseconds.
        return new WLMInternalMetrics("sys", new Date(t * 1000), new Date(t * 1000),
            new WLMPartialMetrics(pcs));
    }

    @Test
    public void negativePsmTimesAreKeptUntilThePsmRecovers()
    {
        PCNegativePSMTimestamp times = new PCNegativePSMTimestamp();
        // With no update yet, the map of negative PSMs is null, not empty.
        assertNull(times.getIntervals(new Date()).getNegativePSMs());
        times.update(sample(100, "a", 15, "b", 5));
        // a turned negative at second 100, so at second 110 it has been negative for 10 s, while b
        // at 5 is not negative.
        assertEquals(Collections.singletonMap("a", 10L),
                     times.getIntervals(new Date(110000)).getNegativePSMs());
        times.update(sample(105, "a", 11, "b", 12));
        Map<String, Long> both = new HashMap<String, Long>();
        both.put("a", 12L);
        both.put("b", 7L);
        // a keeps its start of 100, giving 12 at second 112, while b starts at 105, giving 7.
        assertEquals(both, times.getIntervals(new Date(112000)).getNegativePSMs());
        times.update(sample(106, "b", 10));
        // a is absent from this sample and b is at PSM 0, so both are dropped and the map is
        // empty, not null.
        assertEquals(Collections.emptyMap(), times.getIntervals(new Date(113000)).getNegativePSMs());
    }

    @Test
    public void minMaxConsumerGroupIgnoresNonNumericNames()
    {
        ResourcePlan plan = new ResourcePlan();
        // An empty plan gives an empty array.
        assertEquals(0, plan.getMinMaxCG().length);
        ResourceSettings named = new ResourceSettings();
        named.addMapping("a", "GOLD");
        plan.updateOcrResourceSettings(named);
        // GOLD is not numeric, so no minimum or maximum is found.
        assertEquals(0, plan.getMinMaxCG().length);
        ResourceSettings numbered = new ResourceSettings();
        numbered.addMapping("b", "7");
        numbered.addMapping("c", "12");
        numbered.addMapping("d", "3");
        plan.updateOcrResourceSettings(numbered);
        // Of the numeric groups 7, 12 and 3, the lowest is 3 and the highest is 12, and any
        // earlier GOLD mapping is ignored.
        assertArrayEquals(new int[] {3, 12}, plan.getMinMaxCG());
    }
}
