/*
 * A callback that is told which menu item needs its state refreshed.
 */
package com.dalvefen.iplugin;

import java.util.EventListener;

public interface MenuItemUpdateListener extends EventListener {
	public void updateRequired(IMenuItem item);
}
