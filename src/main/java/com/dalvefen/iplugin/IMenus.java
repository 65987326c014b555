package com.dalvefen.iplugin;

/**
 * The ordered menus of a menu bar. The two addMenu overloads differ when the caption key is
 * missing: one adds no menu, the other creates an empty caption resource.
 */
public interface IMenus {

	public IApplication getApplication();

	public IMenubar getParent();

	public int getCount();

	/**
	 * These lookups declare IllegalArgumentException, which is unchecked, so callers are not
	 * forced to catch it.
	 */
	public IMenu getMenu(int index) throws IllegalArgumentException;

	public IMenu getMenu(String name) throws IllegalArgumentException;

	public int getMenuIndex(String name) throws IllegalArgumentException;

	/**
	 * Add a new menu
	 * 
	 * @param name
	 *            Menu name must be unique to your menu.
	 * @param key
	 *            Caption is created from Res by calling Res[&lt;key&gt;] if value is <code>null</code>or empty then no menu is added.
	 */
	public IMenu addMenu(String name, String key, int index);

	/**
	 * Add a new menu
	 * 
	 * @param name
	 *            Menu name must be unique to your menu.
	 * @param key
	 *            Caption is created from Res by calling Res[&lt;key&gt;] – if a resource can't be found, an empty &lt;caption&gt; resource will be created.
	 * @param beforeName
	 *            New menu will be placed before the menu named&lt;BeforeName&gt; – if <i>BeforeName</i> can’t be found the menu will be added as the last menu<p>
	 */
	public IMenu addMenu(String name, String key, String beforeName);

	public void removeMenu(int index) throws IllegalArgumentException;

	public void removeMenu(String name) throws IllegalArgumentException;
}
