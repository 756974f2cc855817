/*
 * Callback for objects that are notified of events identified by name.
 */
package com.lorvomex.client;

public interface EventListener {	
	public void onEvent(String eventName);
}
