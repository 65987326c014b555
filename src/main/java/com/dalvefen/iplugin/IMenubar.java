/*
 * Top of the menu tree, linking the application to its list of menus.
 */
package com.dalvefen.iplugin;

public interface IMenubar {

	public IApplication getApplication();

	public IMenus getMenus();
}
