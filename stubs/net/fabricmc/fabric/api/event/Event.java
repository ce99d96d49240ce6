// Stand-in for Fabric API's Event (net.fabricmc.fabric.api.event): the registered listeners, kept in order.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

public class Event<T> {
	private final List<T> listeners = new ArrayList<>();

	public void register(T listener) {
		listeners.add(listener);
	}

	/** Stand-in: the listeners, for whoever fires the event. */
	public List<T> listeners() {
		return listeners;
	}
}
