/*
 * Holds the named values computed for one sample; keys keep insertion order, and adding an
 * existing key replaces its value.
 */
package com.dalvefen.plugin;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CalculatedProperties implements Serializable {
	private static final long serialVersionUID = -542611854019650029L;

	private String sampleName;
	private Map<String, Object> properties;

	public CalculatedProperties(String sampleName) {
		this.sampleName = sampleName;
		properties = new LinkedHashMap<String, Object>();
	}

	public String getSampleName() {
		return sampleName;
	}

	public void add(String key, Object value) {
		properties.put(key, value);
	}

	/**
	 * Returns a view of the map's keys, not a copy.
	 */
	public Set<String> getPropertyKeys() {
		return properties.keySet();
	}

	public Object getValue(String key) {
		return properties.get(key);
	}
}
