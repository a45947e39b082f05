/*
 * The serializable base class of the rule facts, so that every fact can be copied or sent as a
 * whole.
 */
package oracle.wlm.rulefacts;

import java.io.Serializable;

public class Jts implements Serializable {
}
