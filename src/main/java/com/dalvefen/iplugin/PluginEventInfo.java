/*
 * Event payload for plugin listeners: a string-keyed map of values, tagged with the name of the
 * plugin it came from.
 */
package com.dalvefen.iplugin;

import java.io.Serializable;
import java.util.Hashtable;

public class PluginEventInfo extends Hashtable<String, Object> implements Serializable {

	private static final long serialVersionUID = -1365405859577425819L;

	/**
	 * Map keys for the standard event values.
	 */
	public final static String STATUSLOG = "StatusLog";

	public final static String COORDINATES = "Coordinates";

	public final static String ENERGY = "Energy";

	public final static String EXCEPTION = "Exception";

	/**
	 * The name of the generic plugin.
	 */
	private String pluginName;

	/**
	 * Copies the map entries and, separately, the plugin name, which the map copy alone does not
	 * carry.
	 */
	protected PluginEventInfo(PluginEventInfo msg) {
		super(msg);
		pluginName = msg.pluginName;
	}

	public PluginEventInfo(String pluginName) {
		super();
		this.pluginName = pluginName;
	}

	/**
	 * The name of the generic plugin.
	 */
	public String getPluginName() {
		return pluginName;
	}

}
