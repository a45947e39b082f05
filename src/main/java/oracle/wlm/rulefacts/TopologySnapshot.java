/*
 * The database instances of the system at one moment, by instance name. Services are given out
 * qualified by their database, as db:service.
 */
package oracle.wlm.rulefacts;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TopologySnapshot extends Jts {

	private final String m_SystemName;
	private final Map<String, DbInstConf> m_InstConfs = new LinkedHashMap<String, DbInstConf>();

	public TopologySnapshot(String systemName, Collection<DbInstConf> instConfs) {
		m_SystemName = systemName;
		// Keyed by instance name in the given order; a second conf with the same instance name
		// replaces the first but keeps the first one's position.
		for (DbInstConf conf : instConfs)
			m_InstConfs.put(conf.getInstName(), conf);
	}

	public String getSystemName() {
		return m_SystemName;
	}

	public DbInstConf getDbInstConfFromInst(String instName) {
		return m_InstConfs.get(instName);
	}

	public Collection<DbInstConf> getAllDbInstConfs() {
		return Collections.unmodifiableCollection(m_InstConfs.values());
	}

	public Set<String> getAllServiceNames(String instName) {
		// An unknown instance name throws NullPointerException in the loop; for database sales
		// with services {oltp, batch}, the result is {sales:oltp, sales:batch}.
		DbInstConf conf = m_InstConfs.get(instName);
		Set<String> names = new HashSet<String>();
		for (String service : conf.getServices())
			names.add(conf.getDbName() + ":" + service);
		return names;
	}

	public Set<String> getDbInstSetForSPs(Set<String> spNames) {
		Set<String> instNames = new HashSet<String>();
		for (DbInstConf conf : m_InstConfs.values()) {
			// An instance is chosen when its server pool is in spNames; each call builds a new
			// set.
			if (spNames.contains(conf.getSpName()))
				instNames.add(conf.getInstName());
		}
		return instNames;
	}
}
