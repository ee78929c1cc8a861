/*
 * Keeps a FIFO list of distinct PlaybackItems plus the item now playing. deque keeps returning the
 * current item while it reports hasNext, and only then polls the next one from the list. isEmpty
 * follows the same rule, and canRelease asks the current item and every queued item.
 */
package com.Melrario.player;

import android.util.Log;

import java.util.LinkedList;

class PlaybackQueue {

	private LinkedList<PlaybackItem> queue;
	private PlaybackItem current;
	private State state;
	
	
	public static enum State {
		
		READY,
		NOT_READY,
	}
	
	
	public PlaybackQueue() {
		queue = new LinkedList<PlaybackItem>();
		state = State.NOT_READY;
	}
	
	
	public State getState() {
		
		return state;
	}
	

	public boolean isEmpty() {
		
		// True only when there is no current item or it has nothing left, and no item waits in the
		// list.
		return ((current != null && current.hasNext()) ? false : queue.isEmpty());
	}
	
	
	public void queue(PlaybackItem item) {

		if (item == null) {
			Log.e(GuidePlayer.TAG, "PlaybackQueue: tried to queue null instead of PlaybackItem");
		} else if (!queue.contains(item)) {
			queue.add(item);
		} else {
			Log.w(GuidePlayer.TAG, "PlaybackQueue: queue already contains such PlaybackItem");
		}
	}
	
	
	public PlaybackItem deque() {

		PlaybackItem ret = null;
		
		// A current item with more to give is returned again and the list is left alone; otherwise
		// the list head is polled and becomes current, or, with an empty list, current is cleared
		// and null is returned.
		if (current != null && current.hasNext()) {
			ret = current;
		} else if (queue.isEmpty()) {
			current = null;
		} else {
			current = ret = queue.poll();
		}
		
		return ret;
	}
	
	
	public void deque(PlaybackItem item) {
		
		queue.remove(item);
		// Removing the current item also drops it as current, so the next deque polls from the
		// list.
		if (item.equals(current)) {
			current = null;
		}
	}
	
	
	public void clear() {

		queue.clear();
		current = null;
	}
	
	
	public int getSize() {
		
		// Counts only waiting items; the current item is not included.
		return queue.size();
	}
	
	
	public boolean canRelease() {
		
		if (current != null && !current.canRelease()) {
			return false;
		}
		
		for (PlaybackItem item : queue) {
			if (!item.canRelease()) {
				return false;
			}
		}
		
		return true;
	}


	public PlaybackItem getCurrentPlaybackItem() {

		return current;
	}
}
