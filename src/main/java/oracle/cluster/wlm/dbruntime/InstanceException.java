/*
 * A database instance failed a call or gave unusable data, while its database is taken as open.
 */
package oracle.cluster.wlm.dbruntime;

public class InstanceException extends Exception {

	private static final long serialVersionUID = 1L;

	public InstanceException() {
	}

	public InstanceException(Throwable cause) {
		super(cause);
	}
}
