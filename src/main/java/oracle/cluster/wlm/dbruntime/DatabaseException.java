/*
 * A database is open but in a state the runtime cannot work with; the problem found says why and
 * what mends it.
 */
package oracle.cluster.wlm.dbruntime;

import oracle.wlm.rulefacts.DbProblem;

public class DatabaseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final DbProblem m_DbProblem;

	public DatabaseException(DbProblem dbProblem) {
		super(String.valueOf(dbProblem));
		m_DbProblem = dbProblem;
	}

	public DbProblem getDbProblem() {
		return m_DbProblem;
	}
}
