package com.dalvefen.plugin.settings;

import com.scigress.procsettings.SettingsValue;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text field object that automatically stores the value it sets.
 * 
 */
public class BetterTextField extends JTextField implements FocusListener {

	private static final long serialVersionUID = 3166622380944629282L;
	
	/**
	 * Settings value to read the current value from, and store a new one at.
	 */
	private SettingsValue settingsValue;

	/**
	 * Create a new text field for the given settings value.
	 * 
	 * @param settingsValue the settings value to read and write to.
	 */
	public BetterTextField(SettingsValue settingsValue) {
		// The initial text is set before the document listener is attached, so construction does
		// not write it back.
		super(settingsValue.toString());
		this.settingsValue = settingsValue;
		addFocusListener(this);
		// Every edit is stored at once, so the focus-lost write only repeats the current text.
		storeOnEdit();
	}

	/**
	 * Create a new text field for the given settings value.
	 * 
	 * @param settingsValue the settings value to read and write to.
	 * @param columnCount the number of columns to show
	 */
	public BetterTextField(SettingsValue settingsValue, int columnCount) {
		super(settingsValue.toString(), columnCount);
		this.settingsValue = settingsValue;
		addFocusListener(this);
		storeOnEdit();
	}

	@Override
	public void focusGained(FocusEvent event) {
		
	}

	@Override
	public void focusLost(FocusEvent event) {
		settingsValue.replace(super.getText());
	}

	/**
	 * Store the value whenever the text is edited.
	 */
	private void storeOnEdit() {
		// The listener is tied to the current document. A document installed later with
		// setDocument() would not store edits.
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent event) {
				// Fires on each keystroke, so the settings value holds partial text while the user
				// types.
				settingsValue.replace(getText());
			}

			@Override
			public void removeUpdate(DocumentEvent event) {
				settingsValue.replace(getText());
			}

			@Override
			public void changedUpdate(DocumentEvent event) {
				// Plain-text documents rarely send attribute changes; this just keeps the value in
				// step if they do.
				settingsValue.replace(getText());
			}
		});
	}

}
