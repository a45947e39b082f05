/*
 * One part of a message: a message key and the parameters filled into it, in the order they were
 * added.
 */
package oracle.wlm.rulefacts;

import java.util.ArrayList;
import java.util.List;

public class MsgPart extends Jts {

	private final String m_Key;
	private final List<Object> m_Params = new ArrayList<Object>();

	public MsgPart(String key) {
		m_Key = key;
	}

	public void addParam(Object param) {
		m_Params.add(param);
	}

	@Override
	public String toString() {
		return m_Key + m_Params;
	}
}
