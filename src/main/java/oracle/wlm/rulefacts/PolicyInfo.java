/*
 * The policy in effect: its performance classes (PCs) in rank order, the services of each PC and
 * each PC's objective. Every object gets a new version, so a changed policy can be told from the
 * one before. The classifier plan sent to the databases is derived from it: one classifier per PC
 * and service, "pc:service", with the PC's 1-based rank, and one work request class per PC.
 */
package oracle.wlm.rulefacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class PolicyInfo extends Jts {

	private static final AtomicLong s_LastVersion = new AtomicLong();

	private final long m_Version = s_LastVersion.incrementAndGet();
	private final Map<String, Set<String>> m_PcServices;
	private final Map<String, PerfObj> m_PerfObjs;

	public PolicyInfo(Map<String, Set<String>> pcServices, Map<String, PerfObj> perfObjs) {
		m_PcServices = new LinkedHashMap<String, Set<String>>(pcServices);
		m_PerfObjs = new HashMap<String, PerfObj>(perfObjs);
	}

	public long getVersion() {
		return m_Version;
	}

	public Set<String> getPCNames() {
		return Collections.unmodifiableSet(m_PcServices.keySet());
	}

	public Map<String, Set<String>> getPcServiceMap() {
		return Collections.unmodifiableMap(m_PcServices);
	}

	public PerfObj getPerfObj(String pcName) {
		return m_PerfObjs.get(pcName);
	}

	public Set<String> getMoPcs() {
		Set<String> moPcs = new LinkedHashSet<String>();
		for (String pcName : m_PcServices.keySet()) {
			if (m_PerfObjs.get(pcName).getPoType().getMeasureOnly())
				moPcs.add(pcName);
		}
		return moPcs;
	}

	public Map<String, Integer> getClassifiers() {
		Map<String, Integer> classifiers = new LinkedHashMap<String, Integer>();
		int rank = 0;
		for (Map.Entry<String, Set<String>> pc : m_PcServices.entrySet()) {
			rank++;
			for (String service : pc.getValue())
				classifiers.put(pc.getKey() + ":" + service, rank);
		}
		return classifiers;
	}

	public int getNumClassifiers() {
		return getClassifiers().size();
	}

	public List<String> getPcWRCs() {
		return new ArrayList<String>(m_PcServices.keySet());
	}

	public int getNumPerfClasses() {
		return m_PcServices.size();
	}

	public String getPcInfoStr() {
		return String.join(",", m_PcServices.keySet());
	}
}
