/*
 * Maps each recognised LocalSCF warning line to a SCIGRESS structural-error Type and pulls the
 * atom numbers out of it. Every constant compiles its regular expression once, getAtomNumbers
 * matches a whole output line against it and returns the captured numbers in capture order, and
 * getType gives the Type to report. Several constants share one Type, so the ligand, protein and
 * plain forms of one message fall into a single category.
 */
package com.dalvefen.plugin;

import com.scigress.chemicalsample.StructuralError.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Enumeration of LocalSCF warnings (errors)
 *
 */
public enum LocalSCFErrorType {

	/**
	 * Each pattern expects the line to start with "* * * ", optionally followed by "Severe
	 * error.", and skips a one- or two-letter element symbol in front of each captured atom
	 * number, so only the digits are kept.
	 */
	ATOMS_TOO_CLOSE(Type.ATOMS_TOO_CLOSE,
			"\\* \\* \\* (?:Severe error\\.\\s*)?Atom [A-Za-z]{1,2}(\\d+) bonded with [A-Za-z]{1,2}(\\d+) \\(.*\\) too close to [A-Za-z]{1,2}(\\d+).*"),
	TOO_MANY_NEIGHBOURS(Type.TOO_MANY_NEIGHBOURS,
			"\\* \\* \\* (?:Severe error\\.\\s*)?Atom [A-Za-z]{1,2}(\\d+) have too many neighbor atoms!.*"),
	NON_BONDED_LIGAND_ATOM(Type.NON_BONDED_LIGAND_ATOM,
			"\\* \\* \\* (?:Severe error\\.\\s*)?Ligand atom [A-Za-z]{1,2}(\\d+) appears to have no bonds.*"),
	LIGAND_PROTEIN_BOND(Type.LIGAND_PROTEIN_BOND,
			"\\* \\* \\* (?:Severe error\\.\\s*)?Ligand atom [A-Za-z]{1,2}(\\d+) have bond to protein atom [A-Za-z]{1,2}(\\d+).*"),
	LIGAND_COVALENT_BONDS(Type.COVALENT_BONDS,
			"\\* \\* \\* (?:Severe error\\.\\s*)?Ligand atom [A-Za-z]{1,2}(\\d+) has covalent bonds to [A-Za-z]{1,2}(\\d+) \\(.*\\) and [A-Za-z]{1,2}(\\d+).*"),
	LIGAND_ATOM_TOO_CLOSE(Type.LIGAND_ATOM_TOO_CLOSE,
			"\\* \\* \\* (?:Severe error\\.\\s*)?Ligand atom [A-Za-z]{1,2}(\\d+) bonded with [A-Za-z]{1,2}(\\d+) \\(.*\\) too close to [A-Za-z]{1,2}(\\d+).*"),
	NON_BONDED_PROTEIN_ATOM(Type.NON_BONDED_PROTEIN_ATOM,
			"\\* \\* \\* (?:Severe error\\.\\s*)?Protein atom [A-Za-z]{1,2}(\\d+) appears to have no bonds.*"),
	PROTEIN_LIGAND_BOND(Type.LIGAND_PROTEIN_BOND,
			"\\* \\* \\* (?:Severe error\\.\\s*)?Protein atom [A-Za-z]{1,2}(\\d+) have bond to ligand atom [A-Za-z]{1,2}(\\d+).*"),
	PROTEIN_COVALENT_BONDS(Type.COVALENT_BONDS,
			"\\* \\* \\* (?:Severe error\\.\\s*)?Protein atom [A-Za-z]{1,2}(\\d+) has covalent bonds to [A-Za-z]{1,2}(\\d+) \\(.*\\) and [A-Za-z]{1,2}(\\d+).*"),
	PROTEIN_ATOM_TOO_CLOSE(Type.PROTEIN_ATOM_TOO_CLOSE,
			"\\* \\* \\* (?:Severe error\\.\\s*)?Protein atom [A-Za-z]{1,2}(\\d+) bonded with [A-Za-z]{1,2}(\\d+) \\(.*\\) too close to [A-Za-z]{1,2}(\\d+).*"),
	H_ONLY_NEIGHBOURS(Type.H_ONLY_HEIGHBOURS, "\\* \\* \\* (?:Severe error\\.\\s*)?Atom [A-Za-z]{1,2}(\\d+) appears to have no bonds with non-hydrogen atoms.*"),
	COVALENT_BONDS(Type.COVALENT_BONDS,
			"\\* \\* \\* (?:Severe error\\.\\s*)?Atom [A-Za-z]{1,2}(\\d+) has covalent bonds to [A-Za-z]{1,2}(\\d+) \\(.*\\) and [A-Za-z]{1,2}(\\d+).*"),
	ATOM_VERY_FAR(Type.ATOM_VERY_FAR, "\\* \\* \\* (?:Severe error\\.\\s*)?Atom [A-Za-z]{1,2}(\\d+) is very far from any another atom!.*"),
	TOO_MANY_BONDS(Type.TOO_MANY_BONDS, "\\* \\* \\* (?:Severe error\\.\\s*)?Atom [A-Za-z]{1,2}(\\d+) appears to have too many bonds.*"),
	/**
	 * Shares Type.ATOMS_TOO_CLOSE with the first constant; for "* * * Atom C12 is too close to
	 * atom H3 (0.5)" the two groups give [12, 3].
	 */
	TOO_SMALL_DISTANCE(Type.ATOMS_TOO_CLOSE,
			"\\* \\* \\* (?:Severe error\\.\\s*)?Atom [A-Za-z]{1,2}(\\d+) is too close to atom [A-Za-z]{1,2}(\\d+) \\(.*\\).*"),
	VALENCE_ANGLE(Type.VALENCE_ANGLE, "\\* \\* \\* (?:Severe error\\.\\s*)?Valence angle [A-Za-z]{1,2}(\\d+) - [A-Za-z]{1,2}(\\d+) - [A-Za-z]{1,2}(\\d+) is only.*"),
	EXTRA_BOND(Type.EXTRA_BOND,
			"\\* \\* \\* (?:Severe error\\.\\s*)?Unforeseen extra bond found between (?:protein and ligand )atoms [A-Za-z]{1,2}(\\d+) and [A-Za-z]{1,2}(\\d+).*"), 
	/**
	 * Unlike the others, this message has a bare atom number after whitespace and no "Severe
	 * error." variant.
	 */
	PP_NITROGEN(Type.BROKEN_PROTEIN_BB, "\\* \\* \\* Please review the neighborhood of atom\\s+(\\d+) marked as structural error for incorrect or broken protein backbone.*");
	
	private Pattern pattern;
	
	private Type se;
	
	private LocalSCFErrorType(Type se, String regex) {
		// Compiled once per constant when the enum loads, so matching a line never recompiles the
		// expression.
		pattern = Pattern.compile(regex);
		this.se = se;
	}
	
	/**
	 * Extracts numbers of atoms involved in the warning (errors)
	 * @param line
	 * @return
	 */
	public List<Integer> getAtomNumbers(String line) {
		ArrayList<Integer> atomNumbers = new ArrayList<>();
		Matcher matcher = pattern.matcher(line);
		// matches() requires the whole line to fit, and the trailing ".*" in each pattern takes
		// the rest of the message; a line that does not fit yields an empty list, not null.
		if (matcher.matches()) {
            for (int i = 1; i <= matcher.groupCount(); i++) {
            	// A digit run too long for an int makes parseInt throw NumberFormatException,
            	// which reaches the caller.
            	atomNumbers.add(Integer.parseInt(matcher.group(i)));
            }
        }
		return atomNumbers;
	}
	
	public Type getType() {
		return se;
	}
}
