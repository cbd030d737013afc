/*
 * Runs a listener's dispatch on a thread pool so that event handling leaves the caller's thread.
 * start builds the pool once and must run before dispatch, since until then no pool exists. Each
 * dispatched event becomes one queued task that calls back into the same listener.
 */
package com.tordelin.core.event.listener.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.tordelin.core.event.EventSource;
import com.tordelin.core.event.listener.EventListener;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoolDispatcher
{
	private static final Logger log = LoggerFactory.getLogger(PoolDispatcher.class);
	
	private volatile boolean started;
	private final EventListener eventListener;
	private int					minSize		= 1;
	private int					maxSize		= 8;
	private String				name		= "threadpool";

	private ThreadPoolExecutor	threadPool;

	public PoolDispatcher(String name, EventListener eventlsnr)
	{
		this.name = name;
		this.eventListener = eventlsnr;
	}

	public void start()
	{
		if (isStarted())
		{
			return;
		}
		// Sizes come from the machine and override any values set through the setters: with 4
		// processors, minSize is 4 and maxSize is 5.
		this.minSize = Runtime.getRuntime().availableProcessors();
		this.maxSize = minSize + 1;
		// The name format has no %d, so every pool thread gets the same name.
		// Threads are made by whichever thread dispatches first; they take the program's class loader
		// rather than that thread's, which for a common fork-join worker cannot see the jar's libraries.
		ClassLoader loader = PoolDispatcher.class.getClassLoader();
		ThreadFactory tFactory = new ThreadFactoryBuilder().setNameFormat(name).setThreadFactory(r -> {
			Thread thread = Executors.defaultThreadFactory().newThread(r);
			thread.setContextClassLoader(loader);
			return thread;
		}).build();
		// The queue is unbounded, so once the core threads are busy, tasks wait in it and the pool
		// never grows past minSize. The zero keep-alive applies only to threads above the core.
		threadPool = new ThreadPoolExecutor(minSize, maxSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
				tFactory);
		// A task the executor refuses is dropped, and no exception reaches the caller.
		threadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
		setStarted(true);
		log.info("[核心]线程池[{}]启动,最小线程数=[{}],最大线程数=[{}]", name, minSize, maxSize);
	}
	
	/**
	 * Returns at once; the event is handled later on a pool thread, so events can finish in a
	 * different order from the one they arrived in.
	 */
	public final void dispatch(EventSource es) {
		threadPool.execute(() -> {
			eventListener.dispatch(es);
		}); 
	}

	public boolean isStarted()
	{
		return started;
	}

	public void setStarted(boolean started)
	{
		this.started = started;
	}

	public int getMinSize()
	{
		return minSize;
	}

	public void setMinSize(int minSize)
	{
		this.minSize = minSize;
	}

	public int getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(int maxSize)
	{
		this.maxSize = maxSize;
	}
}
