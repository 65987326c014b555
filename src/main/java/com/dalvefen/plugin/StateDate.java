package com.dalvefen.plugin;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class contains a date with associated procedure state. Objects are
 * ordered by their date.
 */
public class StateDate implements Comparable<StateDate>, Serializable {
	
	private static final long serialVersionUID = -3484911955082304133L;
	
	/**
	 * Date format used when transferring dates.
	 */
	public static final SimpleDateFormat DATE_TRANSFER_FORMAT = new SimpleDateFormat("HH:mm:ss_dd.MM.yyyy");
	
	/**
	 * Procedure state associated with the date.
	 */
	private ProcedureState state;
	
	/**
	 * Date when the state has changed.
	 */
	private Date date;

	/**
	 * Create a new StateDate object for given state and date.
	 * 
	 * @param state The state.
	 * @param date The date.
	 */
	public StateDate(ProcedureState state, Date date) {
		this.state = state;
		this.date = date;
	}
	
	/**
	 * Return the state.
	 * 
	 * @return the state.
	 */
	public ProcedureState getState() {
		return state;
	}
	
	/**
	 * Return the date
	 * 
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	@Override
	public int compareTo(StateDate o) {
		// Ordering uses the date only, so two entries with the same date compare as 0 whatever
		// their states.
		if (o != null) {
			return date.compareTo(o.date);
		}
		// A null argument gives this RuntimeException. A null date in this object gives a
		// NullPointerException instead.
		throw new RuntimeException(
				"Tried to compare invalid objects or null objects.");
	}
}
