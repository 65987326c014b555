/*
 * Gives plugins the host application's name, menu bar and Swing window.
 */
package com.dalvefen.iplugin;

import javax.swing.JFrame;

public interface IApplication {

	public String getName();

	public IMenubar getMenubar();

	public JFrame getFrame();
}
