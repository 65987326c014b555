/*
 * Click and update callbacks, each receiving the object that triggered the action.
 */
package com.dalvefen.iplugin;

public interface IMenuEvents {

	public void onClick(Object actionSource);

	public void onUpdate(Object actionSource);
}
