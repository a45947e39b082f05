/*
 * The CPU data of one database instance: whether the counts are known, its physical CPUs and the
 * CPUs available to it. The copy made with the instance's configuration also keeps its server
 * pool and database.
 */
package oracle.wlm.rulefacts;

public class DbInstData extends Jts {

	private final String m_InstId;
	private final boolean m_CpusKnown;
	private final int m_PhysCpus;
	private final int m_AvailCpus;
	private final String m_SpName;
	private final String m_DbName;

	public DbInstData(String instId, boolean cpusKnown, int physCpus, int availCpus) {
		m_InstId = instId;
		m_CpusKnown = cpusKnown;
		m_PhysCpus = physCpus;
		m_AvailCpus = availCpus;
		m_SpName = null;
		m_DbName = null;
	}

	public DbInstData(DbInstData data, DbInstConf conf) {
		m_InstId = data.getInstId();
		m_CpusKnown = data.getCpusKnown();
		m_PhysCpus = data.getPhysCpus();
		m_AvailCpus = data.getAvailCpus();
		m_SpName = conf.getSpName();
		m_DbName = conf.getDbName();
	}

	public String getInstId() {
		return m_InstId;
	}

	public boolean getCpusKnown() {
		return m_CpusKnown;
	}

	public int getPhysCpus() {
		return m_PhysCpus;
	}

	public int getAvailCpus() {
		return m_AvailCpus;
	}

	@Override
	public String toString() {
		return "DbInstData instance: " + m_InstId + ", server pool: " + m_SpName + ", database: " + m_DbName
				+ ", cpusKnown: " + m_CpusKnown + ", physCpus: " + m_PhysCpus + ", availCpus: " + m_AvailCpus;
	}
}
