/*
 * Scans GAMESS log output line by line for the engine wrapper, deciding which lines to pass on and
 * recording whether the run went wrong. Each call to isLogLineInteresting updates shared state: a
 * window of recent lines, a debug-section flag, a result flag, the problem flag, the
 * not-stationary flag and any parsed exit code. The getters isContentOK, isNotStationaryPoint and
 * getExitCode only report what earlier line calls recorded, so they mean something only after the
 * log has been fed through.
 */
package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.IMessageProcessor;

import java.io.File;
import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GAMESSLogDescriptor implements EngineWrapper.LogFileDescriptor {
    private static final Logger log = LogManager.getLogger(GAMESSLogDescriptor.class);
    /**
     * Size of the rolling window that is dumped to DETAILS on abnormal termination; the current
     * line counts toward it.
     */
    private static final int RECENT_MAX = 10;
    private boolean notStationaryPoint;
    private boolean debugSection;
    private boolean resultDetected;
    private boolean noProblems = true;
    private Integer exitCode;
    private IMessageProcessor messageProcessor;
    private File logFile;
    private boolean ignoreCoordUpdates;
    private LinkedList<String> recentLines;

    public GAMESSLogDescriptor(IMessageProcessor messageProcessor, File logFile, boolean ignoreCoordUpdates) {
        this.messageProcessor = messageProcessor;
        this.logFile = logFile;
        this.ignoreCoordUpdates = ignoreCoordUpdates;
        recentLines = new LinkedList<>();
    }

    @Override
    public File getLogFile() {
        return logFile;
    }

    @Override
    public boolean isLogLineInteresting(String line) {
        // Drops the oldest entry before adding, so the window never holds more than ten lines, the
        // current one included.
        if (recentLines.size() == RECENT_MAX) {
            recentLines.removeFirst();
        }
        recentLines.add(line);
        if (line.contains("EXECUTION OF GAMESS BEGUN")) {
            return true;
        }
        if (line.trim().equalsIgnoreCase("CPU timing information for all processes")) {
            // Ignore this line.
        }
        if (line.startsWith(" *** START OF DEBUG OUTPUT")) {
            debugSection = true;
        }
        // Once the equilibrium geometry has been found, every later line outside a debug block is
        // passed on. This check sits between the start and end marker checks, so neither marker
        // line is returned here.
        if (!debugSection && resultDetected) {
            return true;
        }
        if (line.startsWith(" *** END OF DEBUG OUTPUT")) {
            debugSection = false;
        }
        if (line.startsWith("      ***** EQUILIBRIUM GEOMETRY LOCATED *****")) {
            resultDetected = true;
            return true;
        }
        // Dumps the buffered lines, then clears them so they are not shown twice; the terminating
        // line itself is reported as not interesting.
        if (line.startsWith(" EXECUTION OF GAMESS TERMINATED -ABNORMALLY-")) {
            messageProcessor.message(IComputeEngine.MessageChannel.DETAILS, "---------- error detected, recent entries: -------------");
            for (String recentLine : recentLines) {
                messageProcessor.message(IComputeEngine.MessageChannel.DETAILS, recentLine);
            }
            recentLines.clear();
            noProblems = false;
            return false;
        }
        if (line.startsWith("      ***** FAILURE TO LOCATE STATIONARY POINT, TOO MANY STEPS TAKEN *****")) {
            noProblems = false;
            return true;
        }
        if (line.startsWith(" **** THE GEOMETRY SEARCH IS NOT CONVERGED! ****")) {
            noProblems = false;
            return true;
        }
        if (line.startsWith("     * THIS IS NOT A STATIONARY POINT ON THE MOLECULAR PES *")) {
            notStationaryPoint = true;
            noProblems = false;
            return true;
        }
        if (!ignoreCoordUpdates && line.indexOf("NSERCH:") >= 0 && line.indexOf("GRAD. MAX") >= 0) {
            return true;
        }
        // The phrase must start after position zero. Long.decode takes decimal or hex, so a last
        // token of 139 or 0x8B both give 139; an unparsable token leaves exitCode as it was but
        // still flags a problem.
        if (line.indexOf("ended prematurely and may have crashed. exit code") > 0) {
            String trimmedLine = line.trim();
            String lastToken = trimmedLine.substring(trimmedLine.lastIndexOf(' ') + 1);
            try {
                exitCode = Long.decode(lastToken).intValue();
            } catch (NumberFormatException nfe) {
                log.error("Not able to parse exit code in: " + line, nfe);
            }
            noProblems = false;
            return true;
        }
        if (line.contains("] ENERGY and GRADIENT calculation")) {
            return true;
        }
        if (line.startsWith("#image = ")) {
            return true;
        }
        if (line.contains("The path is NOT converged")) {
            messageProcessor.message(IComputeEngine.MessageChannel.TASK_NAME, "The path is NOT converged");
            return true;
        }
        if (line.contains("THE PATH IS NOW CONVERGED")) {
            messageProcessor.message(IComputeEngine.MessageChannel.TASK_NAME, "THE PATH IS NOW CONVERGED!!!!");
            return true;
        }
        return false;
    }

    public boolean isNotStationaryPoint() {
        return notStationaryPoint;
    }

    @Override
    public boolean isLastInterestingLine(String logLine) {
        // Also matches the abnormal termination line, since that line contains this text.
        return logLine.contains("EXECUTION OF GAMESS TERMINATED");
    }

    @Override
    public boolean isContentOK() {
        return noProblems;
    }

    /**
     * Null until an exit-code line has been parsed.
     */
    public Integer getExitCode() {
        return exitCode;
    }
}
