/*
 * What the runtime knows of one database after a cycle: the phase its pool ran in, its problem if
 * any, the version of the consumer-group mappings it has, its capability and the CPU data of its
 * instances.
 */
package oracle.wlm.rulefacts;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.cluster.wlm.dbruntime.DBCapability;
import oracle.cluster.wlm.dbruntime.DBConnectionPool;

public class DbrDBInfo extends Jts {

	private final String m_DbId;
	private final DBConnectionPool.DBPoolPhase m_Phase;
	private final DbProblem m_DbProblem;
	private final int m_CgVersion;
	private final DBCapability m_DBCap;
	private final Set<DbInstData> m_InstData;

	public DbrDBInfo(String dbId, DBConnectionPool.DBPoolPhase phase, DbProblem dbProblem, int cgVersion,
			DBCapability dbCap, Set<DbInstData> instData) {
		m_DbId = dbId;
		m_Phase = phase;
		m_DbProblem = dbProblem;
		m_CgVersion = cgVersion;
		m_DBCap = dbCap;
		m_InstData = new HashSet<DbInstData>(instData);
	}

	public String getDbId() {
		return m_DbId;
	}

	public DBConnectionPool.DBPoolPhase getPhase() {
		return m_Phase;
	}

	public DbProblem getDbProblem() {
		return m_DbProblem;
	}

	public int getCgVersion() {
		return m_CgVersion;
	}

	public DBCapability getDBCap() {
		return m_DBCap;
	}

	public Set<DbInstData> getDbInstData() {
		return Collections.unmodifiableSet(m_InstData);
	}

	@Override
	public String toString() {
		return "DbrDBInfo database: " + m_DbId + ", phase: " + m_Phase + ", problem: " + m_DbProblem
				+ ", cgVersion: " + m_CgVersion + ", capability: " + m_DBCap + ", instances: " + m_InstData;
	}
}
