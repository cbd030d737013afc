/*
 * Base for chained event handlers; subclasses handle an event in work and may forward it through
 * next.
 */
package com.tordelin.core.event;

/**
 * 事件处理器抽象类
 */
public abstract class EventProcess {
	
	protected EventProcess next;
	
	public abstract void work(EventSource es);
	
	public void setNext(EventProcess process){
		this.next = process;
	}
}
