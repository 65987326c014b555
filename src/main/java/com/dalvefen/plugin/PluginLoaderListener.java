/*
 * Told by PluginManager of each plugin right after construction.
 */
package com.dalvefen.plugin;

import com.dalvefen.iplugin.IPlugin;

public interface PluginLoaderListener {

	public void loadingPlugin(IPlugin plugin);

}
