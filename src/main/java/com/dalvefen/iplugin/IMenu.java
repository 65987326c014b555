/*
 * One menu in the tree, reachable from its parent menus and holding its items.
 */
package com.dalvefen.iplugin;

public interface IMenu
{
	public IApplication getApplication();

	public IMenus getParent();

	public IMenuItems getMenuItems();

	public String getCation();

	public void setCaption(String value);

	public boolean getEnabled();

	public void setEnabled(boolean value);
}
