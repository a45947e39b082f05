/*
 * A sample of the memory data of the servers. Only the empty sample, holding no servers, is made:
 * it is what a memory pressure analysis that collects nothing reports.
 */
package oracle.wlm.rulefacts;

public class MemoryMetrics extends Jts {

	private MemoryMetrics() {
	}

	public static MemoryMetrics getEmptySample() {
		return new MemoryMetrics();
	}
}
