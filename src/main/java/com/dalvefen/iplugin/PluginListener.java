/*
 * Lifecycle callbacks for a plugin job, each given a PluginEventInfo.
 */
package com.dalvefen.iplugin;

public interface PluginListener {
	public void jobStarted(PluginEventInfo msg);

	public void jobProgressed(PluginEventInfo msg);

	public void jobFinished(PluginEventInfo msg);

	public void jobFailed(PluginEventInfo msg);
}
