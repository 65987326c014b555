package com.dalvefen.iplugin;

/**
 * Receives plugin messages tagged with one of the three MessageChannel values.
 */
public interface IMessageProcessor {

	/**
	 * Useful for processing messages from a plugin module. Messages can either be processed in parallel (as the plugin module runs concurrently with the main program) or later on plugin module's finishing or termination when both module and the main program ran independently as different processes.
	 */
	public void message(IComputeEngine.MessageChannel channel, String message);
}
