package com.dalvefen.plugin;

import com.scigress.install.KnownEngines;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents the description of a compute engine plugin.
 */
public class EngineInfo implements Serializable {
	private static final long serialVersionUID = 92771480405237979L;
	/**
	 * Matches "name STATUS (n) "description"". Name and status cannot contain whitespace; the
	 * description runs to the final quote and may contain quotes itself.
	 */
	private static final Pattern ENGINE_INFO_PATTERN = Pattern
			.compile("^(\\S+)\\s+(\\S+)\\s+\\((\\d+)\\)\\s+\"(.+)\"$");

	private String engineName;
	private String description;
	private int maxProcesses;
	private ParallelStatus parallelStatus;

	public EngineInfo(String engineName, int maxProcesses, String description,
			ParallelStatus parallelStatus) {
		this.engineName = engineName;
		this.maxProcesses = maxProcesses;
		this.description = description;
		this.parallelStatus = parallelStatus;
	}

	public String getDescription() {
		return description;
	}

	public KnownEngines getEngine() {
		// Looked up by name on each call; nothing is stored.
		return KnownEngines.getEngine(engineName);
	}

	public String getEngineName() {
		return engineName;
	}

	public int getMaxProcesses() {
		return maxProcesses;
	}

	public ParallelStatus getParallelStatus() {
		return parallelStatus;
	}

	@Override
	public String toString() {
		// Must stay in step with ENGINE_INFO_PATTERN so fromString() can read it back; an engine
		// name with spaces will not round-trip.
		return String.format("%s %s (%d) \"%s\"",
				engineName, parallelStatus.name(), maxProcesses, description);
	}

	/**
	 * Same format as {@link #toString()}, but with the given process count
	 * instead of the stored one.
	 * 
	 * @param fixedMaxProcesses process count to print
	 * @return formatted engine info
	 */
	public String toString(int fixedMaxProcesses) {
		return String.format("%s %s (%d) \"%s\"",
				engineName, parallelStatus.name(), fixedMaxProcesses, description);
	}

	/**
	 * Checks whether a given line is an {@link EngineInfo} object represented in
	 * the way that {@link #toString()} returns an EngineInfo object.
	 * 
	 * @param line
	 *            line to check
	 * @return true if the line is an EngineInfo
	 */
	public static boolean isEngineInfo(String line) {
		Matcher matcher = ENGINE_INFO_PATTERN.matcher(line);
		return matcher.matches();
	}

	/**
	 * Constructs an instance of {@link EngineInfo} by parsing a string in a
	 * format returned by {@link #toString()}
	 * 
	 * @param line
	 *            line to parse
	 * @return {@link EngineInfo} instance
	 * @throws IllegalArgumentException
	 *             if the line is malformed
	 */
	public static EngineInfo fromString(String line) throws IllegalArgumentException {
		Matcher matcher = ENGINE_INFO_PATTERN.matcher(line);
		if (matcher.matches()) {
			String engineName = matcher.group(1);
			// An unknown status name throws IllegalArgumentException, as documented.
			ParallelStatus status = ParallelStatus.valueOf(matcher.group(2));
			// An out-of-range count throws NumberFormatException, which is also an
			// IllegalArgumentException.
			int maxProcesses = Integer.valueOf(matcher.group(3));
			String description = matcher.group(4);
			return new EngineInfo(engineName, maxProcesses, description, status);
		} else
			throw new IllegalArgumentException("Malformed EngineInfo: " + line);
	}

	/**
	 * The main method that tests consistency of an EngineInfo class.
	 */
	public static void main(String[] argv) {
		// Prints MD-ME NODE_PARALLEL (4) "This is a "great engine"", which parses back because the
		// description match is greedy.
		EngineInfo info = new EngineInfo("MD-ME", 4, "This is a \"great engine\"",
				ParallelStatus.NODE_PARALLEL);

		String line = info.toString();
		System.out.println("input: " + line);
		System.out.println("valid: " + isEngineInfo(line));

		EngineInfo info2 = fromString(line);

		System.out.println("output: " + info2.toString());
	}
}
