/*
 * Receives the events of type E of a source it is registered with.
 */
package oracle.wlm.event;

public interface WLMEventListener<E> {
	void handleEvent(E event);
}
