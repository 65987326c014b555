package com.dalvefen.plugin.settings;

import com.scigress.procsettings.SettingsValue;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;

/**
 * Text area used to display the text from SettingsValue and write the changes in it back.
 * 
 */
public class BetterTextArea extends JTextArea implements FocusListener {
	
	private static final long serialVersionUID = 8937132420624928947L;
	
	/**
	 * Settings value used to read the text to display, and store the user's text to.
	 */
	private SettingsValue settingsValue;

	/**
	 * Create a new text area.
	 * @param settingsValue for the text area to read current settings and write the changes to
	 */
	public BetterTextArea(SettingsValue settingsValue) {
		super(settingsValue.toString());
		// A fixed preferred size of 80 x 120 pixels; the text wraps at word boundaries within it.
		setPreferredSize(new Dimension(80, 120));
		setBorder(BorderFactory.createLoweredBevelBorder());
		setLineWrap(true);
		setWrapStyleWord(true);
		this.settingsValue = settingsValue;
		addFocusListener(this);
	}

	@Override
	public void focusGained(FocusEvent event) {
	}

	@Override
	public void focusLost(FocusEvent event) {
		// The text is written only when focus leaves. Text typed without a focus change is not yet
		// in the settings value.
		settingsValue.replace(super.getText());
	}
}
