/*
 * A base for settings dialogs: a subclass supplies the tabbed content through createTabs and calls
 * initDialog, which places the tabs above an OK/Cancel bar and packs the window. The inner widgets
 * bind Swing controls to SettingsValue objects, so each edit is written straight back as text.
 * Validator implementations report problems as message strings, and checkValidators gathers them
 * into one message dialog. The clamp helpers warn and pull out-of-range numbers back to their
 * limits, and wasCancelled reports the outcome as true until OK has been pressed.
 */
package com.dalvefen.plugin.settings;

import com.scigress.ResourceManager;
import com.scigress.Util;
import com.scigress.procsettings.SettingsValue;
import com.scigress.ui.ButtonPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.NumberFormatter;

public abstract class SettingsDialog extends JDialog
{
    private static final long serialVersionUID = 1L;
    protected boolean cancelled = false;
    /**
     * Listener attached to the OK button; createButtons reads it while initDialog runs, so it must
     * be assigned before that call, and a later assignment is not attached.
     */
    protected ActionListener onOK;
    protected SettingsDialog thisSettingsDialog = this;
    protected Dimension textFieldDim = new Dimension(60, 23);
	/**
	 * Set only by the OK button's listener, so closing the window or pressing Cancel leaves it
	 * false.
	 */
	private boolean okClicked;

    /**
     * Creates an instance of Settings dialog.
     */
    public SettingsDialog(JFrame frame, String title, boolean modal)
    {
    	super(frame, title, modal);
    }

    public SettingsDialog(JDialog dialog, String title, boolean modal)
    {
    	super(dialog, title, modal);
    }

    /**
     * Subclasses call this once their fields are ready, because createTabs and the onOK field are
     * both read here; pack sizes the window to the preferred sizes of the tabs and buttons.
     */
    protected void initDialog()
    {
        JTabbedPane tabs = createTabs();
        ButtonPanel buttons =createButtons();

        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        pack();
    }

    /**
     * Cancel only disposes the dialog, so okClicked stays false. OK gets two listeners, the
     * subclass's onOK and one that records the click, and it is made the root pane's default
     * button so Enter triggers it.
     */
    private ButtonPanel createButtons()
    {
        JButton cancel = new JButton(ResourceManager.getResource("BUTTON_CANCEL"));

        cancel.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt)
            {
                dispose();
            }
        });

        JButton ok = new JButton(ResourceManager.getResource("BUTTON_OK"));
        ok.addActionListener(onOK);
        ok.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				okClicked = true;
			}
        });

        ButtonPanel buttons = new ButtonPanel(2, 0, 6);
        buttons.addButton(cancel);
        buttons.addButton(ok);
        getRootPane().setDefaultButton(ok);
        buttons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        return buttons;
    }

    protected abstract JTabbedPane createTabs();
    protected void populateDialog() {}
    protected void populateBean() {}

    /**
     * Derived from okClicked, so any way of closing the dialog other than OK counts as cancelled.
     */
    public boolean wasCancelled()
    {
        return !okClicked;
    }

    /**
     * If the value is outside the range (lowerLimit, upperLimit), warns and clamps it to the range
     */
    protected double clampDoubleValues(double value, double lowerLimit, double upperLimit)
    {
        if ((value < lowerLimit) || (value > upperLimit))
        {
            // The warning text is looked up under a resource key that embeds both limits, e.g.
            // "VALUE_MUST_BE_IN_THE_RANGE (0.0, 10.0)".
            JOptionPane.showMessageDialog(thisSettingsDialog, ResourceManager.getResource("VALUE_MUST_BE_IN_THE_RANGE (" + lowerLimit + ", " + upperLimit + ")"));
            // Example: value 12 with limits 0 and 10 shows the warning and returns 10, while a
            // value of exactly 10 returns unchanged with no warning.
            if (value < lowerLimit)
            {
                value = lowerLimit;
            }
            else if (value > upperLimit)
            {
                value = upperLimit;
            }
        }
        return value;
    }

    /**
     * If the field value is outside the range (lowerLimit, upperLimit), warns and clamps it to the range
     */
    protected void clampValues(JFormattedTextField fieldValue, double lowerLimit, double upperLimit)
    {
        // Empty or blank text is left alone with no warning.
        String str = fieldValue.getText().trim();
        if (str.length() > 0)
        {
            // Text that cannot be parsed keeps this default of lowerLimit, which is in range, so
            // it gets no warning and the field is not changed.
            double value = lowerLimit;
            try
            {
                value = Util.parseDouble(str);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            if ((value < lowerLimit) || (value > upperLimit))
            {
                JOptionPane.showMessageDialog(thisSettingsDialog, ResourceManager.getResource("VALUE_MUST_BE_IN_THE_RANGE (" + lowerLimit + ", " + upperLimit + ")"));
                if (value < lowerLimit)
                {
                    // The field text is replaced with Double.toString of the limit, e.g. "15" with
                    // limits 0 and 10 becomes "10.0".
                    fieldValue.setText(Double.toString(lowerLimit));
                }
                else if (value > upperLimit)
                {
                    fieldValue.setText(Double.toString(upperLimit));
                }
            }
        }
    }

    /**
     * If the field value is outside the range (lowerLimit, upperLimit), warns and clamps it to the range
     */
    protected void clampDoubleValues(JTextField fieldValue, double lowerLimit, double upperLimit)
    {
        String str = fieldValue.getText().trim();
        if (str.length() > 0)
        {
            double value = lowerLimit;
            try
            {
                value = Util.parseDouble(str);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            if ((value < lowerLimit) || (value > upperLimit))
            {
                JOptionPane.showMessageDialog(thisSettingsDialog, ResourceManager.getResource("VALUE_MUST_BE_IN_THE_RANGE (" + lowerLimit + ", " + upperLimit + ")"));
                if (value < lowerLimit)
                {
                    fieldValue.setText(Double.toString(lowerLimit));
                }
                else if (value > upperLimit)
                {
                    fieldValue.setText(Double.toString(upperLimit));
                }
            }
        }
    }

    /**
     * If the value is outside the range (lowerLimit, upperLimit), warns and clamps it to the range
     */
    protected int clampIntValues(int value, int lowerLimit, int upperLimit)
    {
        if ((value < lowerLimit) || (value > upperLimit))
        {
            JOptionPane.showMessageDialog(thisSettingsDialog, ResourceManager.getResource("VALUE_MUST_BE_IN_THE_RANGE" + lowerLimit + ", " + upperLimit));
            if (value < lowerLimit)
            {
                value = lowerLimit;
            }
            else if (value > upperLimit)
            {
                value = upperLimit;
            }
        }
        return value;
    }

    /**
     * A set, so adding the same validator twice registers it once, and the order of their messages
     * is not fixed.
     */
    private Set<Validator> validators = new HashSet<Validator>();

    protected void addValidator(Validator v) {
    	validators.add(v);
    }

    /**
     * Runs every registered validator rather than stopping at the first failure, so the user sees
     * all problems at once. The messages go to JOptionPane as an array, which it shows one element
     * per line. Returns true when no validator reports anything, including when none are
     * registered.
     */
    protected boolean checkValidators() {
    	LinkedList<Object> errorsList = new LinkedList<Object>();
    	for (Validator v : validators) {
    		String message = v.checkError();
    		if (message != null) {
    			errorsList.add(message);
    		}
    	}
    	if (errorsList.size() > 0) {
            JOptionPane.showMessageDialog(SettingsDialog.this, errorsList.toArray());
            return false;
        }
    	return true;

    }

    /**
     * checkError returns null when the input is acceptable, otherwise a message ready to show to
     * the user.
     */
    public interface Validator {
    	String checkError();
    }

    /**
     * Stores its selection in the bound SettingsValue as "1" or "0".
     */
    class SettingsRadioButton extends JRadioButton implements ActionListener {
    	private static final long serialVersionUID = 1L;
		private SettingsValue m_settingsValue;

		/**
		 * Binds no SettingsValue and registers no listener, so selecting it writes nothing.
		 */
		@Deprecated
		public SettingsRadioButton(String resourceName) {
			super(ResourceManager.getResource(resourceName));
		}

		public SettingsRadioButton(String resourceName,SettingsValue settingsValue) {
			super(ResourceManager.getResource(resourceName));
			// The initial selection is read from the stored value: only 1 counts as selected.
			setSelected(settingsValue.intValue() == 1);
			m_settingsValue = settingsValue;
			// an item event also comes when another button of the group deselects this one
			this.addItemListener(e -> actionPerformed(null));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (isSelected()) {
				m_settingsValue.replace("1");
			} else {
				m_settingsValue.replace("0");
			}
		}
    }

    /**
     * A number spinner bound to a SettingsValue that writes every model change back as text and,
     * as a Validator, checks the stored value against the bounds given at construction.
     */
    public class SettingsSpinner extends JSpinner implements ChangeListener, Validator {
		private static final long serialVersionUID = 1L;
		private SettingsValue settingsValue;
		private Number minValue;
		private Number maxValue;
		private String settingsName;

		public SettingsSpinner(SettingsDialog owner, SettingsValue settingsValue, int min, int max, int step, String settingsName) { this(settingsValue, min, max, step, settingsName); }
		public SettingsSpinner(SettingsDialog owner, SettingsValue settingsValue, double min, double max, double step, String settingsName) { this(settingsValue, min, max, step, settingsName); }

		public SettingsSpinner(SettingsValue settingsValue, int min, int max, int step, String settingsName) {
			// SpinnerNumberModel throws IllegalArgumentException when the stored value lies
			// outside min..max, so the setting must already be in range. The int bounds box to
			// Integer, which selects the integer branch of checkError.
			super(new SpinnerNumberModel(settingsValue.intValue(), min, max, step));
			((DefaultEditor) this.getEditor()).getTextField().setColumns(5);
			this.minValue = min;
			this.maxValue = max;
			this.settingsValue = settingsValue;
			setSettingsName(settingsName);
			this.addChangeListener(this);
		}

		public SettingsSpinner(SettingsValue settingsValue, double min, double max, double step, String settingsName) {
			super(new SpinnerNumberModel(settingsValue.doubleValue(), min, max, step));
			((DefaultEditor) this.getEditor()).getTextField().setColumns(5);
			this.minValue = min;
			this.maxValue = max;
			this.settingsValue = settingsValue;
			setSettingsName(settingsName);
			this.addChangeListener(this);

	        // force value of spinner to US locale
	        NumberFormatter formatter = (NumberFormatter) ((NumberEditor) this.getEditor()).getTextField().getFormatter();
	        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
	        format.setGroupingUsed(false);
	        formatter.setFormat(format);

	        // make sure the spinner UI is updated
	        Double value = settingsValue.doubleValue();
	        // Moving the value to 0 and back forces model change events so the editor text is
	        // redrawn with the new format. The boxed Double on the next line resolves to
	        // JSpinner.setValue(Object), not the double overload, and the change listener then
	        // writes that value back into settingsValue.
	        setValue(0d);
	        setValue(value);
		}

		/**
		 * Drops one trailing colon so a label text such as "Steps:" becomes "Steps" in error
		 * messages.
		 */
		private void setSettingsName(String settingsName) {
			if (settingsName.endsWith(":")) {
				this.settingsName = settingsName.substring(0, settingsName.length() - 1);
			} else {
				this.settingsName = settingsName;
			}
		}

		/**
		 * Writes the setting first; the model change that follows fires stateChanged, which writes
		 * the same value again.
		 */
		public void setValue(int value) {
			settingsValue.replace(String.valueOf(value));
			super.setValue(value);
		}

		public void setValue(double value) {
			settingsValue.replace(String.valueOf(value));
			super.setValue(value);
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			// String.valueOf of the model value, e.g. Integer 5 gives "5" and Double 2.5 gives
			// "2.5".
			settingsValue.replace(String.valueOf(super.getValue()));
		}

		@Override
		public String checkError() {
			// Checks the stored setting, not the editor text; the type of minValue, fixed by the
			// constructor used, picks integer or double comparison.
			if ((minValue instanceof Integer) && (settingsValue.intValue() >= (Integer) minValue) && (settingsValue.intValue() <= (Integer) maxValue)) {
				return null;
			}
			if ((minValue instanceof Double) && (settingsValue.doubleValue() >= (Double) minValue) && (settingsValue.doubleValue() <= (Double) maxValue)) {
				return null;
			}
            // Example: bounds 1 and 10 with a stored 12 give "Steps: <range text> (1 - 10)".
            return settingsName + ": " + ResourceManager.getResource("VALUE_MUST_BE_IN_THE_RANGE") + " (" + minValue+" - " + maxValue + ")";
		}

    }

    /**
     * Always returns true, so focus is never held in the field; its effect is to set focus-lost
     * behaviour to COMMIT, which commits valid text to the field's value when focus leaves.
     */
    public class TextInputVerifier extends InputVerifier {
    	@Override
    	public boolean verify(JComponent input) {
    		if (input instanceof JFormattedTextField) {
    			JFormattedTextField ftf = (JFormattedTextField) input;
    			ftf.setFocusLostBehavior(JFormattedTextField.COMMIT);
    		}
    		return true;
    	}
    }

    public class TextFieldValidator implements Validator {
    	private JFormattedTextField ftf;
       	private String propertyName;
       	public TextFieldValidator(JFormattedTextField ftf, String propertyName) {
    		this.ftf = ftf;
    		this.ftf.setInputVerifier(new TextInputVerifier());
    		this.propertyName = propertyName;
       	}

       	@Override
		public String checkError() {
    		JFormattedTextField.AbstractFormatter formatter = ftf.getFormatter();
    		if (formatter != null) {
    			String text = ftf.getText();
    			try {
    				formatter.stringToValue(text);
    				return null;
    			} catch (ParseException pe) {
    				return propertyName + " " + ResourceManager.getResource("SPECIFY_NUMBER");
    			}
    		}
			return null;
    	}
    }

    public class MinMaxTextFieldValidator implements Validator {
		protected JFormattedTextField ftf;
    	protected String propertyName;
    	protected Number minValue;
    	protected Number maxValue;
    	public MinMaxTextFieldValidator(SettingsDialog owner, JFormattedTextField ftf, String propertyName, Number min, Number max) { this(ftf, propertyName, min, max); }
    	public MinMaxTextFieldValidator(JFormattedTextField ftf, String propertyName, Number min, Number max) {
    		this.ftf = ftf;
    		this.ftf.setInputVerifier(new TextInputVerifier());
    		this.propertyName = propertyName;
    		this.minValue = min;
    		this.maxValue = max;
    	}
    	@Override
		public String checkError() {
    		JFormattedTextField.AbstractFormatter formatter = ftf.getFormatter();
    		if (formatter != null) {
    			String text = ftf.getText();
    			try {
    				// This first parse only screens out unparseable text, raising ParseException
    				// before any range check.
    				formatter.stringToValue(text);
    				if (minValue instanceof Integer) {
    					// The parsed value is read back through its string form, so a value whose
    					// text is not a plain integer, such as 7.5, raises NumberFormatException
    					// and gets the "specify a number" message.
    					Integer numberToValidate = Integer.parseInt(formatter.stringToValue(text).toString());
    					if (numberToValidate >= (Integer) minValue && numberToValidate <= (Integer) maxValue) {
        					return null;
        				}
    				} else if (minValue instanceof Double) {
    					Double numberToValidate = Util.parseDouble(formatter.stringToValue(text).toString());
    					if (numberToValidate >= (Double) minValue && numberToValidate <= (Double) maxValue) {
        					return null;
        				}
    				}
    	            // Reached when the value is out of range, e.g. 0 with bounds 1 and 100, or
    	            // when minValue is neither Integer nor Double.
    	            return propertyName + " " + ResourceManager.getResource("VALUE_MUST_BE_IN_THE_RANGE") + " (" + minValue+" - " + maxValue + ")";
    			} catch (ParseException pe) {
    				return propertyName + " " + ResourceManager.getResource("SPECIFY_NUMBER");
    			} catch (NumberFormatException nfe) {
    				return propertyName + " " + ResourceManager.getResource("SPECIFY_NUMBER");
    			}
    		}
			return null;
    	}
    }



}
