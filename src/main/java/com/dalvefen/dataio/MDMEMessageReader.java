package com.dalvefen.dataio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class for parsing the MD-ME message file.
 * To use, create an instance, and call the {@link #parse(File)} 
 * method on that instance. Then, call any of the methods of this class 
 * to query the state of the data for that file.
 */
public class MDMEMessageReader {

	/**
	 * The name of the MD-ME message file.
	 */
	public static final String MESSAGE_FILE_NAME = "MD-ME.msg";
	
	/**
	 * These patterns are used with matches(), so a whole line must fit. Leading blanks are
	 * allowed, and group 1 holds the text without them.
	 */
	private static final Pattern RELAX_STATUS =
		Pattern.compile("\\s*(STRUCTURE RELAXATION .* COMPLETED.*)");
	
	private static final Pattern START_CHANGING =
		Pattern.compile("\\s*(START CHANGING.*)");
	
	private static final Pattern ANNEAL_STATUS =
		Pattern.compile("\\s*(ANNEALING PROCESS.*)");
	
	/**
	 * Each field stays null until a matching line is read. A later match replaces an earlier one,
	 * so the last occurrence wins.
	 */
	private String relaxationCompleted;
	private String startChanging;
	private String annealingCompleted;
	
	/**
	 * Parse the message and set the appropriate properties on this class.
	 * @param file the MD-ME .msg file.
	 * @throws IOException
	 */
	public void parse(File file) throws IOException {
		// Fields are never cleared here, so parsing a second file on the same instance keeps
		// messages that file lacks.
		try (BufferedReader errorReader = new BufferedReader(new FileReader(file))) {
			String line = null;
			// One line can match several patterns and then sets each of the matching fields.
			while ((line = errorReader.readLine()) != null) {
				Matcher relaxStatusMatcher = RELAX_STATUS.matcher(line);
				if (relaxStatusMatcher.matches()) {
					relaxationCompleted = relaxStatusMatcher.group(1);
				}
				Matcher startChangingMatcher = START_CHANGING.matcher(line);
				if (startChangingMatcher.matches()) {
					startChanging = startChangingMatcher.group(1);
				}				
				Matcher annealStatusMatcher = ANNEAL_STATUS.matcher(line);
				if (annealStatusMatcher.matches()) {
					annealingCompleted = annealStatusMatcher.group(1);
				}
			} 
		}
	}

	/**
	 * Return true if the "STRUCTURE RELAXATION ... COMPLETED" message is present.
	 * @return true if the message is present.
	 */
	public boolean isRelaxationCompleted() {
		return relaxationCompleted != null;
	}
	
	/**
	 * Return true if the "START CHANGING ..." message is present.
	 * @return true if the message is present.
	 */
	public boolean isStartChanging() {
		return startChanging != null;
	}

	/**
	 * Return true if the "ANNEALING PROCESS ..." message is present.
	 * @return true if the message is present.
	 */
	public boolean isAnnealingCompleted() {
		return annealingCompleted != null;
	}
	/**
	 * Get the status message indicating that the relaxation is completed.
	 * @return the relaxation completed status message.
	 */
	public String getRelaxationStatusMessage() {
		return relaxationCompleted;
	}

	/**
	 * Get the "START CHANGING" status message.
	 * @return the start changing status message.
	 */
	public String getStartChangingMessage() {
		return startChanging;
	}

	/**
	 * Get the annealing process status message.
	 * @return the annealing status message.
	 */
	public String getAnnealingStatusMessage() {
		return annealingCompleted;
	}
}
