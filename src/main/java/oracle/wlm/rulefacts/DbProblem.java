/*
 * A problem found in a database: its cause, the action that mends it, and whether the database
 * must be checked again at the next cycle.
 */
package oracle.wlm.rulefacts;

public class DbProblem extends Jts {

	private final MsgPart m_Cause;
	private final MsgPart m_Action;
	private final boolean m_NeedCheckDB;

	public DbProblem(MsgPart cause, MsgPart action) {
		this(cause, action, false);
	}

	public DbProblem(MsgPart cause, MsgPart action, boolean needCheckDB) {
		m_Cause = cause;
		m_Action = action;
		m_NeedCheckDB = needCheckDB;
	}

	public MsgPart getCause() {
		return m_Cause;
	}

	public MsgPart getAction() {
		return m_Action;
	}

	public boolean needCheckDB() {
		return m_NeedCheckDB;
	}

	@Override
	public String toString() {
		return "DbProblem cause: " + m_Cause + ", action: " + m_Action + ", needCheckDB: " + m_NeedCheckDB;
	}
}
