/*
 * Computes the performance satisfaction metric (PSM) of a class: how far the measured value lies
 * below its objective, as a share of the objective. Negative when the objective is missed; NaN for
 * a measure-only class, which has no objective to meet.
 */
package oracle.wlm.util;

public class MetricHelper {

	public static double calculatePSM(boolean measureOnly, double objective, double actual) {
		if (measureOnly)
			return Double.NaN;
		return (objective - actual) / objective;
	}
}
