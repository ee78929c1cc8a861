/*
 * Counts named events delivered through the Listener's asynchronous "on_listen" alias and notifies
 * a callback once every registered event has been seen at least once. Names are fixed at
 * construction, and resetCount zeroes every counter to start over.
 */
package com.Melrario.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.util.Listener;

public class EventListenerLatch extends Listener {

	private static final String ON_LISTEN_ALIAS = "on_listen";
	private OnLatchBrokenListener onLatchBrokenListener;
	private Map<String,Integer> eventMap = new HashMap<>();

	/**
	 * Rejects duplicate names so each event owns one counter; an empty list gives a latch that
	 * isLatchBroken reports broken at once.
	 */
	public EventListenerLatch(List<String> eventList) {
		super(ON_LISTEN_ALIAS);
		for(String event : eventList){
			if(eventMap.containsKey(event))
				throw new IllegalArgumentException("Duplacate event found: " + event);
			eventMap.put(event, 0);
		}
	}

	public void onLatchBroken(){
		if(onLatchBrokenListener != null)
			onLatchBrokenListener.onLatchBroken();
	}

	public void resetCount(){
		for(String key : eventMap.keySet()){
			eventMap.put(key, 0);
		}
	}

	@Async(alias = ON_LISTEN_ALIAS)
	public void onListen(String event){
		// Unregistered names throw rather than being counted, so callers must send only the names
		// given to the constructor.
		if(!eventMap.containsKey(event))
			throw new IllegalArgumentException("No such event registered: " + event);

		int cnt = eventMap.get(event);
		eventMap.put(event, cnt + 1);
		// Once all counts reach one, each further event fires the callback again, as the check
		// keeps no record of an earlier firing.
		checkLatchBroken();
	}

	private void checkLatchBroken() {
		for(int cnt : eventMap.values()){
			if(cnt < 1)
				return;
		}
		onLatchBroken();
	}

	public boolean isLatchBroken(){
		for(int cnt : eventMap.values()){
			if(cnt < 1)
				return false;
		}
		return true;
	}

	public void setOnLatchBrokenListener(
			OnLatchBrokenListener onLatchBrokenListener) {
		this.onLatchBrokenListener = onLatchBrokenListener;
	}

	public OnLatchBrokenListener getOnLatchBrokenListener() {
		return onLatchBrokenListener;
	}

	public interface OnLatchBrokenListener {
		void onLatchBroken();
	}
}
