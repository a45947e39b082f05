/*
 * A database instance cannot be reached or its database is not open.
 */
package oracle.cluster.wlm.dbruntime;

public class NotOpenException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotOpenException() {
	}

	public NotOpenException(Throwable cause) {
		super(cause);
	}
}
