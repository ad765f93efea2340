/*
 * Keeps requests awaiting a reply, keyed by their id.
 */
package de.norrebex.joinr.services.tcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class RequestQueue {

	private Map<String, Request> mQueue;

	public RequestQueue() {
		mQueue = new HashMap<>();
	}

	public RequestQueue add(@NonNull Request request) {
		// Adding a second request with the same id replaces the first.
		mQueue.put(request.getId(), request);
		return this;
	}

	public RequestQueue pop(String id) {
		// An unknown id does nothing. Returning this allows chained calls.
		mQueue.remove(id);
		return this;
	}

	public void clear() {
		mQueue.clear();
	}

	@Nullable
	public Request getPendingRequest(String id) {
		return mQueue.get(id);
	}

}
