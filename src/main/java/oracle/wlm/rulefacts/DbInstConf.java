/*
 * The configuration of one database instance: its server pool, database, name, connect string,
 * the database's default service and the services that run on it. A slice is a database's part
 * of a server pool, so the slice name is the database name.
 */
package oracle.wlm.rulefacts;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class DbInstConf extends Jts {

	private final String m_SpName;
	private final String m_DbName;
	private final String m_InstName;
	private final String m_ConnectString;
	private final String m_DbDefServiceName;
	private final Set<String> m_Services;

	public DbInstConf(String spName, String dbName, String instName, String connectString,
			String dbDefServiceName, Set<String> services) {
		m_SpName = spName;
		m_DbName = dbName;
		m_InstName = instName;
		m_ConnectString = connectString;
		m_DbDefServiceName = dbDefServiceName;
		m_Services = new LinkedHashSet<String>(services);
	}

	public String getSpName() {
		return m_SpName;
	}

	public String getDbName() {
		return m_DbName;
	}

	public String getSliceName() {
		return m_DbName;
	}

	public String getInstName() {
		return m_InstName;
	}

	public String getConnectString() {
		return m_ConnectString;
	}

	public String getDbDefServiceName() {
		return m_DbDefServiceName;
	}

	public Set<String> getServices() {
		return Collections.unmodifiableSet(m_Services);
	}
}
