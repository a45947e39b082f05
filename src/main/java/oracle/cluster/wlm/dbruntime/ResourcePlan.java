/*
 * The OCR copy of the PC-to-CG mappings and its version. The version starts at 0 and goes up by
 * one at each update or delete, so a pool can tell whether the databases were sent the current
 * mappings.
 */
package oracle.cluster.wlm.dbruntime;

import java.util.Collection;

public class ResourcePlan {

	private final ResourceSettings m_OcrSettings = new ResourceSettings();

	private int m_PcToCgVersion = 0;

	synchronized void updateOcrResourceSettings(ResourceSettings diffSettings) {
		for (String pc : diffSettings.getPerformanceClasses()) {
			m_OcrSettings.addMapping(pc, diffSettings.getMappingConsumerGroup(pc));
		}
		m_PcToCgVersion++;
	}

	/**
	 * A new ResourceSettings with the mappings of the given PCs.
	 */
	synchronized ResourceSettings getOcrResourceSettings(Collection<String> pcNames) {
		ResourceSettings settings = new ResourceSettings();
		for (String pc : pcNames) {
			String cg = m_OcrSettings.getMappingConsumerGroup(pc);
			if (cg != null)
				settings.addMapping(pc, cg);
		}
		return settings;
	}

	synchronized void deleteResourceSettings() {
		m_OcrSettings.clear();
		m_PcToCgVersion++;
	}

	synchronized int getPcToCgVersion() {
		return m_PcToCgVersion;
	}

	/**
	 * The lowest and the highest of the mapped CG names that are numbers, or an empty array when
	 * none is.
	 */
	synchronized int[] getMinMaxCG() {
		Integer min = null;
		Integer max = null;
		for (String cgName : m_OcrSettings.getConsumerGroups()) {
			int cg;
			try {
				cg = Integer.parseInt(cgName);
			} catch (NumberFormatException nfe) {
				continue;
			}
			min = (min == null || cg < min) ? cg : min;
			max = (max == null || cg > max) ? cg : max;
		}
		return (min == null) ? new int[0] : new int[] { min, max };
	}
}
