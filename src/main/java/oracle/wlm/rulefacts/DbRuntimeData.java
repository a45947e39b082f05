/*
 * The runtime data of every database, as last seen by the database runtime.
 */
package oracle.wlm.rulefacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DbRuntimeData extends Jts {

	private final List<DbrDBInfo> m_DbInfos;

	public DbRuntimeData(List<DbrDBInfo> dbInfos) {
		m_DbInfos = new ArrayList<DbrDBInfo>(dbInfos);
	}

	public List<DbrDBInfo> getDbInfos() {
		return Collections.unmodifiableList(m_DbInfos);
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder("DbRuntimeData [");
		for (DbrDBInfo info : m_DbInfos)
			str.append("\n").append(info);
		return str.append(" ]").toString();
	}
}
