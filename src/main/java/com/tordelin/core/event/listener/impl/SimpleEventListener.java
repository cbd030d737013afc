/*
 * Keeps one EventProcessChain per event type and runs the chains on its own PoolDispatcher. Chains
 * are registered first, so that getRegisterEvents can report their types to the manager. start
 * then creates the pool, and onEvent queues each event on it. The pool thread comes back through
 * dispatch to find and run the chain.
 */
package com.tordelin.core.event.listener.impl;

import com.tordelin.core.event.EventProcessChain;
import com.tordelin.core.event.EventSource;
import com.tordelin.core.event.EventType;
import com.tordelin.core.event.listener.EventListener;

import java.util.EnumMap;
import java.util.Map;

/**
 * 简单事件监听器
 */
public class SimpleEventListener implements EventListener
{
	protected volatile boolean											started;
	protected String											listenerName;
	protected Map<EventType, EventProcessChain>	handlers	= new EnumMap<EventType, EventProcessChain>(EventType.class);
	protected PoolDispatcher					pool		= null;
	
	public SimpleEventListener(String listenerName)
	{
		this.listenerName = listenerName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tordelin.core.event.listener.EventListener#start()
	 */
	@Override
	public void start()
	{
		// Repeated calls keep the first pool, which is named after the listener with Pool
		// appended.
		if (isStarted())
		{
			return;
		}
		pool = new PoolDispatcher(listenerName + "Pool", this);
		pool.start();
		setStarted(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tordelin.core.event.listener.EventListener#registerEvent(com.tordelin.core.event.EventType, com.tordelin.core.event.EventProcessChain)
	 */
	@Override
	public void registerEvent(EventType event, EventProcessChain eventProcess)
	{
		// A null chain is ignored, and a second chain for the same type replaces the first.
		if (eventProcess != null)
		{
			handlers.put(event, eventProcess);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tordelin.core.event.listener.EventListener#getRegisterEvents()
	 */
	@Override
	public EventType[] getRegisterEvents()
	{
		// EnumMap keys come out in the enum's declaration order.
		return handlers.keySet().toArray(new EventType[handlers.size()]);
	}

	@Override
	public void onEvent(EventSource eventSource)
	{
		// Events that arrive before start are dropped without any log.
		if (!isStarted())
		{
			return;
		}
		pool.dispatch(eventSource);
	}
	
	@Override
	public void dispatch(EventSource es)
	{
		EventProcessChain chain = handlers.get(es.getEventType());
		// An event type with no chain is ignored here.
		if (chain != null)
		{
			chain.work(es);
		}
	}

	public boolean isStarted()
	{
		return started;
	}

	public void setStarted(boolean started)
	{
		this.started = started;
	}

	public String getListenerName()
	{
		return listenerName;
	}

	public void setListenerName(String listenerName)
	{
		this.listenerName = listenerName;
	}
}
