package com.dalvefen.plugin;

import java.util.List;

/**
 * Class to describe an error (warning) returned by LocalSCF.
 *
 */
public class LocalSCFError {
	
	private List<Integer> matchedAtoms;
	
	private LocalSCFErrorType type;
	
	/**
	 * Constructs the object from the list of atom numbers (from the error) and the type
	 * @param mathcedAtoms
	 * @param type
	 */
	public LocalSCFError(List<Integer> mathcedAtoms, LocalSCFErrorType type) {
		// The list is kept as passed, not copied, so any later change the caller makes to it shows
		// through getMatchedAtoms.
		this.matchedAtoms = mathcedAtoms;
		this.type = type;
	}
	
	/**
	 * Returns the list of atom numbers (from the error)
	 * @return
	 */
	public List<Integer> getMatchedAtoms() {
		return matchedAtoms;
	}

	/**
	 * Returns the type of the error
	 * @return
	 */
	public LocalSCFErrorType getType() {
		return type;
	}

}
