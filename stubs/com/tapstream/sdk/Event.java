/*
 * Stand-in for a Tapstream analytics event: a name, whether it fires once only, and its pairs.
 */
package com.tapstream.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class Event {
	private final String name;
	private final boolean oneTimeOnly;
	private final Map<String, Object> pairs = new LinkedHashMap<String, Object>();

	public Event(String name, boolean oneTimeOnly) {
		this.name = name;
		this.oneTimeOnly = oneTimeOnly;
	}

	public void addPair(String key, Object value) {
		pairs.put(key, value);
	}

	@Override
	public String toString() {
		return "Event(" + name + ", oneTimeOnly " + oneTimeOnly + ", " + pairs + ")";
	}
}
