/*
 * Gives read access to an instance's partial metrics and problem record.
 */
package oracle.cluster.wlm.dbruntime;

import oracle.wlm.rulefacts.DbProblem;

public interface WLMInstInfo {
	public WLMPartialMetrics  getWlmInstMetrics();
	public DbProblem getDbProblem();
}
