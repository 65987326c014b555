/*
 * Tracks the CONFLEX .fxo log for the engine wrapper: every line counts as interesting, a line
 * containing "TERMINATED ---" ends watching, and content is OK only after a search-time summary
 * line.
 */
package com.dalvefen.plugin;

import java.io.File;

public class CONFLEX6LogDescriptor implements EngineWrapper.LogFileDescriptor
{
	private File								logFile;
	private boolean								validResultLineArrived;

	public CONFLEX6LogDescriptor( File logFile )
	{
		this.logFile = logFile;
	}

	public File getLogFile()
	{
		return logFile;
	}

	public boolean isLogLineInteresting( String logLine )
	{
		// The OR-assignment keeps the flag true once the line has been seen.
		validResultLineArrived |= logLine.contains( "TOTAL TIME OF CONFLEX SEARCH" );
		return true;
	}

	public boolean isLastInterestingLine( String logLine )
	{
		return logLine.contains( "TERMINATED ---" );
	}

	public boolean isContentOK()
	{
		return validResultLineArrived;
	}

	public Integer getExitCode()
	{
		return null;
	}
}
