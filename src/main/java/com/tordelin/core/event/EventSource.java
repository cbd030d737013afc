/*
 * Carries an event's type and a key-value payload; the put and get overloads without a key use the
 * fixed key "object", which handlers use to pass a task along.
 */
package com.tordelin.core.event;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class EventSource {

	@Getter
	@NonNull
	private final EventType eventType;

	private final Map<String, Object> eventDataMap = new HashMap<>();

	public Object getEventData() {
		return getEventData("object");
	}

	public Object getEventData(String key) {
		return eventDataMap.get(key);
	}

	public void putEventData(Object value) {
		putEventData("object", value);
	}

	public void putEventData(String key, Object value) {
		eventDataMap.put(key, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T getEventData(String key, Class<T> t) {
		return (T) eventDataMap.get(key);
	}

	public <T> T getEventData(Class<T> t) {
		return getEventData("object", t);
	}

}
