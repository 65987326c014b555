/*
 * One entry in a menu's item list, with caption, enabled and checked states, plus action and
 * update listeners.
 */
package com.dalvefen.iplugin;

import java.awt.event.ActionListener;

public interface IMenuItem {

	/**
	 * The kind of item is chosen when adding one through IMenuItems.addItem.
	 */
	public static enum Type {
		TEXT, CHECK, RADIO, POPUP;
	}

	public IApplication getApplication();

	public IMenuItems getParent();

	public String getCation();

	public void setCaption(String caption);

	public boolean getEnabled();

	public void setEnabled(boolean enabled);

	public boolean getChecked();

	public void setChecked(boolean isChecked);

	public boolean isPopup();

	public IMenu getMenu();

	public void addActionListener(ActionListener listener);

	public void addUpdateListener(MenuItemUpdateListener listener);
}
