/*
 * Kinds of events the handlers raise, each with a human-readable description.
 */
package com.tordelin.core.event;

public enum  EventType {

	TASK_RECV("接收到任务"),
	MSG_RECV("接收上行报文"),
	TASK_RESP("任务返回"),
	;
	
	private String description;
	
	private EventType(String desc){
		this.description = desc;
	}
	
	public String getDescription(){
		return description;
	}
	
}
