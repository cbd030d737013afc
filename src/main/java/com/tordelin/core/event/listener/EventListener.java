/*
 * Contract for a listener that reports the event types it handles, is started after registration
 * and accepts events.
 */
package com.tordelin.core.event.listener;

import com.tordelin.core.event.EventProcessChain;
import com.tordelin.core.event.EventSource;
import com.tordelin.core.event.EventType;

/**
 * 事件监听器
 * 
 */
public interface EventListener
{
	public void start();

	public void registerEvent(EventType event, EventProcessChain eventProcess);

	public EventType[] getRegisterEvents();

	/**
	 * In SimpleEventListener, onEvent only queues the event, and dispatch later runs its chain on
	 * a pool thread.
	 */
	public void onEvent(EventSource eventSource);
	
	public void dispatch(EventSource es);
}
