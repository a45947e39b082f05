/*
 * A source of events of type E, which listeners register with to be handed each event.
 */
package oracle.wlm.event;

public interface WLMEventRegistrator<E> {
	void register(WLMEventListener<E> listener);

	void unregister(WLMEventListener<E> listener);
}
