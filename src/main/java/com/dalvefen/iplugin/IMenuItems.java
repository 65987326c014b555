package com.dalvefen.iplugin;

/**
 * The ordered items of one menu. Each item name must be unique within that menu, as addItem
 * requires.
 */
public interface IMenuItems {

	public IApplication getApplication();

	public IMenu getParent();

	public int getCount();

	/**
	 * IllegalArgumentException is unchecked, so the compiler never forces callers of these lookups
	 * to handle it.
	 */
	public IMenuItem getItem(int index) throws IllegalArgumentException;

	public IMenuItem getItem(String name) throws IllegalArgumentException;

	public int getItemIndex(String name) throws IllegalArgumentException;

	/**
	 * Add a new menu item.
	 * 
	 * @param name
	 *            Item name must be unique to your menu and should be in the form NamespaceMyMenuItem.
	 * @param key
	 *            Caption is create from Res by calling Res[&lt;key}&gt;. If a resource can't be found, an empty &lt;Caption&gt; resource will be automatically created.
	 */
	public IMenuItem addItem(String name, String key, int index, IMenuItem.Type type);

	/**
	 * Add a new menu item.
	 * 
	 * @param name
	 *            Item name must be unique to your menu and should be in the form NamespaceMyMenuItem.
	 * @param key
	 *            Caption is create from Res by calling Res[&lt;key}&gt;. If a resource can't be found, an empty &lt;Caption&gt; resource will be automatically created.
	 * @param beforeItemName
	 *            Item will be placed before the item named &lt;beforeItemName&gt;.
	 */
	public IMenuItem addItem(String name, String key, String beforeItemName, IMenuItem.Type type);

	public void addSepartor();

	public void insertSeparator(int index);

	/**
	 * Removal by index or by name declares the same unchecked IllegalArgumentException as the
	 * lookups.
	 */
	public void removeItem(int index) throws IllegalArgumentException;

	public void removeItem(String Name) throws IllegalArgumentException;
}
