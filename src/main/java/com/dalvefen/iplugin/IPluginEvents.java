package com.dalvefen.iplugin;

/**
 * The listener side that reports to the application. It has a status-line call and an iteration
 * call but, unlike PluginListener, no failure call.
 */
public interface IPluginEvents {

	/**
	 * Update the main status line with the given message.
	 */
	public void updateStatusMessage(String message);

	/**
	 * Event has been submitted but job may had not started.
	 */
	public void jobStarted(PluginEventInfo msg);

	/**
	 * If a file is present at the root of the transferred location with the filename <i>Coordinates.mol</i>, the content of that file will overwrite the coordinates of the downloaded <i>.csf</i> file. No changes are made to the <i>.csf</i>, however the data is saved in the database with the same <i>.csf</i> ID as the plugin module was originally sent a CSF from.<br>
	 */
	public void jobFinished(PluginEventInfo msg);

	public void jobIteration(PluginEventInfo msg);
}
