/*
 * A kind of plugin that is given the host application to add menus to.
 */
package com.dalvefen.iplugin;

public interface IMenuExtension extends IPlugin {

	public boolean setup(IApplication iapplication);

	public void addMenus(IApplication iapplication);
}
