/*
 * Routes events to listeners by event type through a static map filled when listeners register.
 * Registration records every type the listener reports at that moment, then starts the listener.
 * onEvent hands each event to the one listener mapped to its type, and logs an error when none is
 * mapped or the listener throws.
 */
package com.tordelin.core.event.listener;

import com.tordelin.core.event.EventSource;
import com.tordelin.core.event.EventType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后台事件触发器
 * 
 */
public class EventLsnrManager
{
	private static final Logger			log			= LoggerFactory.getLogger(EventLsnrManager.class);
	private static EventLsnrManager instance = new EventLsnrManager();
	private static Map<EventType, EventListener> listeners = new ConcurrentHashMap<>();
	
	/**
	 * 注册一个事件监听器 缓存了监听的事件类型
	 * 
	 * @param listener
	 */
	public static final void registerEventListener(EventListener listener)
	{
		synchronized (EventLsnrManager.class)
		{
			EventType[] events = listener.getRegisterEvents();
			for (EventType event : events)
			{
				// A later listener for the same type replaces the earlier one, and types added to
				// a listener after it registers are never mapped.
				listeners.put(event, listener);
			}
		}
		listener.start();
	}

	/**
	 * 异步监听事件的触发
	 * 
	 */
	public static void onEvent(EventSource eventSource)
	{
		instance.postEvent(eventSource);
	}

	/**
	 * 判定事件监听
	 * @param es
	 */
	private final void postEvent(EventSource es)
	{
		boolean hooked = false;
		EventListener lsnr = listeners.get(es.getEventType());
		if (null != lsnr)
		{
			try
			{
				lsnr.onEvent(es);
				hooked = true;
			}
			catch (Exception e)
			{
				log.error("[核心]事件触发器触发报错", e);
			}
		}
		// Also reached when onEvent threw, so a failing listener is logged twice, the second time
		// as unregistered.
		if (!hooked)
		{
			log.error("[核心]捕获到事件[{}]未注册的监听器", es.getEventType().getDescription());
		}
	}
}
