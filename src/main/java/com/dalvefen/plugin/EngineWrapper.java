/*
 * Runs an external compute-engine process one or more times on a background thread and reports
 * progress, partial results and the final outcome to a PluginListener. execute starts a thread
 * whose run loop gets an input from createInput and a command line from buildCommandLine, launches
 * it in executeEngine and passes each round to processPartialResult. The loop stops on a terminate
 * request, a fail reason, a nonzero exit value or a null input, and processOutput then collects
 * the files for the closing event. While a process runs, helper threads relay stdout and stderr as
 * messages, feed stdinFile, copy output to stdoutFile and follow an optional log file, and their
 * error flags can turn a zero exit value into a failure. terminateRequest, terminateStyle and
 * failReason are shared by the caller, the run thread and these helpers, and static helpers check
 * for executables on PATH across platforms and build shell scripts.
 */
package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.IMessageProcessor;
import com.dalvefen.iplugin.IPlugin;
import com.dalvefen.iplugin.PluginListener;
import com.dalvefen.plugin.settings.SettingsBean;
import com.scigress.DockerContainer;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.install.KnownEngines;
import com.scigress.install.License;
import com.scigress.install.LicenseDictionary;
import com.scigress.util.CommandUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JPanel;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is to be used as a base class in implementing a wrapper of
 * compute engine.
 *
 */
public abstract class EngineWrapper implements IComputeEngine, IMessageProcessor, Runnable {

    /*** static classes ***/
    public enum TerminateStyle {
                                /**
                                 * executeEngine acts on each style as follows: REGULAR destroys
                                 * only the started process, FIRST_CHILD its first child,
                                 * FIRST_GRANDCHILD that child's first child, TREE_WITH_PID hands
                                 * the pid to ProcessKiller, MPIEXEC destroys the direct children
                                 * whose command contains mpiexec, NESTED_GAMESS destroys
                                 * descendants whose command contains gamess, and DOCKER_STOP runs
                                 * the container's stop command.
                                 */
                                REGULAR,
                                FIRST_CHILD,
                                FIRST_GRANDCHILD,
                                TREE_WITH_PID,
                                MPIEXEC,
                                NESTED_GAMESS,
                                DOCKER_STOP
    }

    /**
     * Chooses the command prefix and lookup tool in isExecutablePresentOnPATH; DOCKER and MAC,
     * like LINUX without a header script, end up running which.
     */
    public enum Platform {
                          WINDOWS,
                          WSL,
                          DOCKER,
                          LINUX,
                          MAC
    }

    /**
     * Shared with the inner monitor classes, which log their I/O errors here.
     */
    protected static Logger log = LogManager.getLogger(EngineWrapper.class);

    // this is a logger dedicated to create logs for commercial use
    private static Logger billingLog = LogManager.getLogger("com.dalvefen.billing");

    /**
     * Substituted in executeEngine when monitoring flags a problem, the process exited with 0 and
     * the log file gives no nonzero code of its own; run prints a dedicated message for it.
     */
    public static final int LOG_FILE_FAILURE_EXIT_CODE = -100000000;

    /**
     * failed(HashMap, int) compares with != by reference, so a subclass that passes this exact
     * constant to setFailReason marks the run failed without adding an Exception entry to the
     * event.
     */
    protected static final String BLANK_FAIL_REASON = "blank";

    /** CE_MONITOR_SLEEP_TIME - sleep time in msecs between monitor runs
     */
    private static final int CE_MONITOR_SLEEP_TIME = 100;

    /*** data fields ***/

    /** myDirectory - directory from which this calculation engine is being run
     */
    protected File myDirectory;

    /** workDir - working directory for the execution of the calculation engine
     */
    protected File workDir; // for calculation engine

    /** inputSet - list of transferrable files collected so far
     */
    protected LinkedHashMap<File, TransferrableFiles> inputSet;

    /** interfaceLicense - license for plug in
     */
    protected License interfaceLicense;

    /** engineLicense - license for engine
     */
    protected License engineLicense;

    /*** data fields ***/

    private int numProcesses = 1;

    /** listener - the one who will get notified of progress/finish/fail
     */
    protected PluginListener listener;

    /** terminateRequest - a terminate request has been posted by the TaskManager
     */
    protected TerminateMethod terminateRequest;

    /** terminateStyle - type of termination requested
     */
    private TerminateStyle terminateStyle;

    // describes the log file to be monitored during each engine execution
    private LogFileDescriptor logFileDescriptor;

    /** executionCounter - used for engines that execute saved inputs in succession
     */
    private int executionCounter;

    /** stdinFile - save to provide this file as stdin
     */
    protected File stdinFile;

    /** stdoutFile - to write stdout per execution
     */
    protected File stdoutFile;

    /* identity */
    private String userName = "unknown";

    /**
     * Replaced in the constructor by LocalHost.getName(); written with userName and the process
     * pid into the billing log lines.
     */
    private String hostname = "unknown";

    /** failReason - optional reason for failure to be used in failed events
     */
    private String failReason;

    /** stepID - id of this step
     */
    protected String stepID;

    /** dockerContainer - optional
     */
    protected DockerContainer dockerContainer;

    /*** constructors ***/

    protected EngineWrapper() {
        // Insertion order matters: getSettings and getInputName return the earliest matching
        // entry, and putting an existing File again keeps its position but replaces its type.
        inputSet = new LinkedHashMap<File, TransferrableFiles>();
        hostname = LocalHost.getName();
    }

    /*** methods ***/

    public void setPluginDirectory(File pluginDirectory) {
        // Checked only when assertions are enabled; otherwise any value, including a missing
        // directory, is stored.
        assert (pluginDirectory.exists() && pluginDirectory.isDirectory());

        this.myDirectory = pluginDirectory;
    }

    public File getPluginDirectory() {
        return myDirectory;
    }

    public boolean supportsInterface(IPlugin.Interface i) {
        // Only COMPUTE_ENGINE is reported as supported.
        return (i == IPlugin.Interface.COMPUTE_ENGINE);
    }

    public String getVersion() {
        return LicenseDictionary.getVersion();
    }

    public JPanel getAboutPanel() {
        return null;
    }

    public void release() {
    }

    public void setWorkDirectory(File workDir) {
        this.workDir = workDir;
    }

    public void addInputFile(String inputFileName,
                             TransferrableFiles inputType) {
        // A relative CSF name is resolved against workDir, so setWorkDirectory has to be called
        // first; with workDir still null the name stays relative to the JVM's current directory.
        if (inputType == TransferrableFiles.CSF) {
            // check for absolute file name of CSF 
            File inputFile = new File(inputFileName);

            if (inputFile.isAbsolute()) {
                inputSet.put(inputFile, TransferrableFiles.CSF);
            }
            else {
                inputSet.put(new File(workDir, inputFileName), TransferrableFiles.CSF);
            }
        }
        else if (inputType == TransferrableFiles.EXTERNAL_MD_MAP) {
            // An EXTERNAL_MD_MAP path is kept exactly as given, never resolved against workDir.
            inputSet.put(new File(inputFileName), TransferrableFiles.EXTERNAL_MD_MAP);
        }
        else {
            // Any other type is silently ignored unless assertions are enabled, in which case an
            // AssertionError is thrown.
            assert (false) : "Unexpected InputType: " + inputType;
        }
    }

    public void setSettings(String fileName) {
        // Resolved against workDir like CSF input; repeated calls with different names add further
        // entries, and getSettings returns the first one.
        inputSet.put(new File(workDir, fileName), TransferrableFiles.SETTINGS);
    }

    protected File getSettings() {
        // Linear scan in insertion order; returns null when no SETTINGS entry was added.
        for (File file : inputSet.keySet()) {
            if (inputSet.get(file) == TransferrableFiles.SETTINGS) {
                return file;
            }
        }

        return null;
    }

    public SettingsBean getSettingsBean() throws IOException {
        return null;
    }

    public void setParameters(String fileName) {
        // Stored as CUSTOM; nothing in this class reads CUSTOM entries back.
        inputSet.put(new File(workDir, fileName), TransferrableFiles.CUSTOM);
    }

    public void setNumberOfRequestedProcesses(int numProcesses) {
        this.numProcesses = numProcesses;
    }

    public int getNumberOfRequestedProcesses() {
        return numProcesses;
    }

    @Override
    public void setCreateInputOnly(boolean create) {
        // Throws AssertionError when assertions are enabled and otherwise has no effect.
        assert (false) : "not implemented";
    }

    @Override
    public void setStepID(String stepID) {
        this.stepID = stepID;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public void setDockerContainer(DockerContainer dockerContainer) {
        this.dockerContainer = dockerContainer;
    }

    /**
     * Start the computation. The execution is asynchronous: it runs
     * in a separate thread and reports to the listener.
     */
    public void execute(PluginListener listener)
        throws IOException {
        // Stored before the thread starts, since run and every message call report through this
        // listener.
        this.listener = listener;

        // The thread runs run(); execute returns at once and all results arrive later as listener
        // events.
        Thread calcThread = new Thread(this, getName() + " calc thread");
        calcThread.start();
    }

    /**
     * Send a message to the plug in that it should terminate. This
     * message must result in a definitive postEvent.
     */
    public void sendTerminate(TerminateMethod method) {
        // The public form always selects REGULAR, so executeEngine destroys only the process it
        // started. The style is written before the request, the field the run thread tests first.
        terminateStyle = TerminateStyle.REGULAR;
        terminateRequest = method;
    }

    /**
     * Get the interfaceLicense.
     */
    public License getInterfaceLicense() {
        return interfaceLicense;
    }

    /**
     * Get the engineLicense.
     */
    public License getEngineLicense() {
        return engineLicense;
    }

    @Override
    public void cleanChemicalSample() throws IOException {

    }

    @Override
    public boolean isIgnoreCoordinateUpdates() throws IOException {
        return false;
    }

    protected void sendTerminate(TerminateMethod method, TerminateStyle terminateStyle) {
        // Lets a subclass choose how the running process tree is stopped, for example DOCKER_STOP
        // or NESTED_GAMESS.
        this.terminateStyle = terminateStyle;
        terminateRequest = method;
    }

    public void run() {
        try {
            // CE_STARTED goes through jobStarted before any hook runs; the following DETAILS line
            // stamps the engine name with the current date.
            listener.jobStarted(new ProcedureEvent((String) null, getName(), ProcedureEventType.CE_STARTED));
            message(MessageChannel.DETAILS, getName() + "  " + new Date().toString());

            // Hook run once before the first input; the base version does nothing.
            cleanChemicalSample();

            String inputFileName = null;
            int exitValue = 0;
            HashMap<File, TransferrableFiles> outputFiles = new HashMap<File, TransferrableFiles>();
            long before = System.currentTimeMillis();

            // createInput is evaluated last, so no new input is created once a terminate request,
            // a fail reason or a nonzero exit value exists; a null input ends the loop normally.
            while ((terminateRequest == null) && (failReason == null) && (exitValue == 0)
                    && ((inputFileName = createInput()) != null)) {
                Map<String, String> envvars = new HashMap<String, String>();
                List<String> commandLine = buildCommandLine(inputFileName, envvars);

                // A null command line skips the launch; exitValue keeps its previous value, which
                // the loop condition guarantees is 0.
                if (commandLine != null) {
                    exitValue = executeEngine(commandLine, envvars);
                }

                // Counted even when nothing was launched; subclasses read it through
                // getExecutionCounter.
                this.executionCounter++;

                // there should be no partial result if failReason is set
                if (failReason == null) {
                    // Skipped when the round set a fail reason, so subclasses never report a
                    // partial result for a failed round.
                    processPartialResult(inputFileName, exitValue);
                }
            }
            long after = System.currentTimeMillis();

            // The message priority is terminate request, then fail reason, then exit value; only
            // the first matching case is printed.
            if (terminateRequest != null) {
                message(MessageChannel.DETAILS, "\n" + getName() + " stopped.");
            }
            else if (failReason != null) {
                message(MessageChannel.DETAILS, "\n" + getName() + " failed.");
            }
            else if (exitValue == 0) {
                message(MessageChannel.DETAILS, "\n" + getName() + " finished successfully.");
            }
            else if (exitValue == LOG_FILE_FAILURE_EXIT_CODE) {
                message(MessageChannel.DETAILS,
                        "\n" + getName()
                                + " finished with exit code 0 but output monitoring indicates calculation problems.");
            }
            else {
                message(MessageChannel.DETAILS, "\n" + getName() + " finished with error code " + exitValue);
            }

            // Whole seconds split into parts: 3725 s gives 1 hour, (3725 - 3600) / 60 = 2 minutes
            // and 3725 - 3600 - 120 = 5 seconds, printed as 1h2m5s.
            long calcTime = (after - before) / 1000;
            long calcTimeHours = calcTime / 60 / 60;
            long calcTimeMinutes = (calcTime - (calcTimeHours * 60 * 60)) / 60;
            long calcTimeSeconds = calcTime - (calcTimeHours * 60 * 60) - (calcTimeMinutes * 60);
            String timeMessage =
                    String.format("Calculations took %sh%sm%ss", calcTimeHours, calcTimeMinutes,
                            calcTimeSeconds);
            message(MessageChannel.DETAILS, timeMessage);

            // Runs for every outcome, including a terminated or failed run, so output files are
            // always collected.
            outputFiles = processOutput(exitValue);

            // A failure posts CE_DIED with the real exit value; otherwise finished receives 0, and
            // a terminated run with no fail reason arrives there and is reported as CE_DIED.
            if (isCalculationFailed(exitValue)) {
                failed(outputFiles, exitValue);
            }
            else {
                finished(outputFiles, 0);
            }
        }
        catch (Exception ex) {
            // Any exception from a hook, from process start or from processOutput ends the run
            // with CE_FAILED carrying the exception instead of output files.
            failed(ex);
        }
    }

    protected boolean isCalculationFailed(int exitValue) {
        // Overridable; by default a nonzero exit value or any fail reason counts as failure.
        return ((exitValue != 0) || (failReason != null));
    }

    private void failed(Exception ex) {
        // Logged with its stack trace before the listener is told.
        log.error("Error in " + getName(), ex);

        ProcedureEvent info = new ProcedureEvent((String) null, getName(), ProcedureEventType.CE_FAILED);
        info.put("Exception", ex);
        listener.jobFailed(info);
    }

    @Deprecated
    protected void failed(String message) {
        // Puts the message string, not an exception object, under the Exception key.
        log.info(getName() + " failed due to " + message);

        ProcedureEvent info = new ProcedureEvent((String) null, getName(), ProcedureEventType.CE_FAILED);
        info.put("Exception", message);
        listener.jobFailed(info);
    }

    private void failed(HashMap<File, TransferrableFiles> outputFiles, int exitValue) {
        // A run that completed but failed is reported as CE_DIED through jobFailed, unlike
        // CE_FAILED for exceptions.
        ProcedureEvent info = new ProcedureEvent((String) null, getName(), ProcedureEventType.CE_DIED);

        // Any other reason, including one equal in text but a different object from
        // BLANK_FAIL_REASON, is attached.
        if ((failReason != null) && (failReason != BLANK_FAIL_REASON)) {
            info.put("Exception", failReason);
        }

        info.put("Compute Engine exit value", exitValue);
        info.put("Output files", outputFiles);
        listener.jobFailed(info);
    }

    protected void finished(HashMap<File, TransferrableFiles> outputFiles, int exitValue) {
        // The two log texts differ only in mentioning the terminate request.
        if (terminateRequest == null) {
            log.info(getName() + " finished, exit code " + exitValue + ", " + outputFiles.size() + " output files");
        }
        else {
            log.info(getName() + " finished due to terminate request, exit code " + exitValue + ", "
                    + outputFiles.size() + " output files");
        }

        // A terminated run yields CE_DIED even though it is delivered through jobFinished.
        ProcedureEventType eventType =
                (terminateRequest == null) ? ProcedureEventType.CE_FINISHED : ProcedureEventType.CE_DIED;

        ProcedureEvent info = new ProcedureEvent((String) null, getName(), eventType);

        // A fail reason can reach this method when a subclass overrides isCalculationFailed to
        // accept it.
        if (failReason != null) {
            info.put("Exception", failReason);
        }

        info.put("Compute Engine exit value", exitValue);
        info.put("Output files", outputFiles);
        listener.jobFinished(info);
    }

    protected void partialResult(HashMap<File, TransferrableFiles> outputFiles) {
        // Delivered through jobProgressed, so listeners receive partial files alongside ordinary
        // progress messages.
        ProcedureEventType eventType = ProcedureEventType.CE_PARTIAL_RESULT;

        ProcedureEvent info = new ProcedureEvent((String) null, getName(), eventType);
        info.put("Output files", outputFiles);
        listener.jobProgressed(info);
    }

    protected void partialResult(CalculatedProperties calcProperties) {
        ProcedureEvent info = new ProcedureEvent((String) null, getName(), ProcedureEventType.CE_PARTIAL_RESULT);

        // Carries calculated properties instead of output files.
        info.setCalculatedProperties(calcProperties);
        listener.jobProgressed(info);
    }

    protected void partialResultFailed(HashMap<File, TransferrableFiles> outputFiles) {
        ProcedureEventType eventType = ProcedureEventType.CE_PARTIAL_RESULT_FAILED;

        ProcedureEvent info = new ProcedureEvent((String) null, getName(), eventType);

        // The reason is attached only when one has been set; the files are always included.
        if (failReason != null) {
            info.put("Exception", failReason);
        }

        info.put("Output files", outputFiles);
        listener.jobProgressed(info);
    }

    public void message(MessageChannel channel, String message) {
        ProcedureEvent info = new ProcedureEvent((String) null, getName(), ProcedureEventType.CE_PROGRESS);

        // Every message becomes a CE_PROGRESS event with the channel prefix prepended; the
        // listener is assigned by execute, so calls made before it find the field null.
        info.put("StatusLog", channel.getChannelPrefix() + message);
        listener.jobProgressed(info);
    }

    /**
     * Creates an input for the external process
     *
     * @return the name of the newly created input (may be null)
     */
    protected abstract String createInput() throws Exception;

    /**
     * @param envvars a map to hold the environment variables if any
     */
    protected abstract List<String> buildCommandLine(String inputFileName, Map<String, String> envvars) throws Exception;

    /**
     * @param exitValue - value returned by process execution
     * @return the files to be returned from this compute engine (could be no files)
     */
    protected abstract HashMap<File, TransferrableFiles> processOutput(int exitValue) throws Exception;

    /**
     * Potential result processing - child class has to override this method if
     * it has potential result made from potential result files. This method
     * should call partialResult method if it needs to report potential result
     *
     * @param inputMolName input mol name
     * @param exitValue    exit code of compute engine
     * @throws IOException
     */
    protected void processPartialResult(String inputMolName, int exitValue)
        throws IOException {
    }

    /**
     * Sets logFileDescriptor
     */
    protected void setLogFileDescriptor(LogFileDescriptor logFileDescriptor) {
        // Needs to be set before executeEngine for the log file to be followed; one descriptor
        // serves every later round.
        this.logFileDescriptor = logFileDescriptor;
    }

    /**
     * Return executionCounter
     */
    protected int getExecutionCounter() {
        // Counts rounds already completed, starting at 0 for the first input.
        return executionCounter;
    }

    protected int executeEngine(List<String> commandLine, Map<String, String> envvars)
        throws Exception {
        // A terminate request posted before launch skips the process and reports exit value 0.
        if (terminateRequest != null) {
            return 0;
        }

        message(MessageChannel.TASK_STATUS, "Calculating");

        ProcessBuilder pb = new ProcessBuilder(commandLine);
        // Set before the caller's variables, so an envvars entry with the same key overrides it.
        pb.environment().put("SCIGRESS_DIR", SCIGRESSPreferences.getCAChePath());

        //add any new keys if present
        for (String name : envvars.keySet()) {
            // Each pair from buildCommandLine is copied into the child's environment.
            pb.environment().put(name, envvars.get(name));
        }

        // Engine libraries are located in the 'lib' subdirectory. Adding 'lib' to
        // system PATH is the simplest way to solve the problem of Windows not finding external DLLs that are linked dynamically.
        KnownEngines thisEngine = KnownEngines.getEngine(getName());

        // Applied after envvars, so on this branch a PATH supplied by the subclass is replaced.
        // With install path P the value becomes P\lib followed by ; and the JVM's own PATH, used
        // for engines not in KnownEngines or marked internal.
        if (Util.isWindowsPlatform() && ((thisEngine == null) || thisEngine.isInternal())) {
            String currentPath = System.getenv("PATH");
            String pathWithLib = String.format("%s\\lib;%s", SCIGRESSPreferences.getCAChePath(), currentPath);
            pb.environment().put("PATH", pathWithLib);
        }

        //PATH variable is now set, now set the working directory
        pb.directory(workDir);

        // The logged line includes the environment pairs followed by the command tokens.
        String commandMessage = getCommandString(envvars, commandLine);
        log.info(String.format("Executing external process: %s", commandMessage));

        Process process = pb.start(); //now shells out
        ProcessHandle processHandle = process.toHandle();
        // The pid ties the started and completed billing lines of this run together.
        long enginePID = process.pid();

        // add engine start message
        String message = userName + " " + enginePID + "@" + hostname + " " + getName() + " started";

        // append message if more than one process is requested
        if (numProcesses > 1) {
            // Appends requested versus available processors, for example 4/16.
            message += " " + numProcesses + "/" + Runtime.getRuntime().availableProcessors();
        }

        // Written to the billing logger, separate from the class logger.
        billingLog.info(message);

        // Both output streams are drained on their own threads so the process cannot stall on a
        // full pipe while this thread polls.
        StdoutMonitor stdoutMonitor = getStdOutMonitor(process.getInputStream(), getName() + " stdout monitor");
        stdoutMonitor.start();

        StdoutMonitor stderrMonitor = getStdOutMonitor(process.getErrorStream(), getName() + " stderr monitor");
        stderrMonitor.start();

        LogFileMonitor logMonitor = null;

        // No log file is followed unless a subclass set a descriptor.
        if (logFileDescriptor != null) {
            logMonitor = new LogFileMonitor(logFileDescriptor);
            logMonitor.start();
        }

        StdinFromFile stdinFromFile = null;

        // stdinFile is streamed to the process on its own thread and closed afterwards.
        if (stdinFile != null) {
            stdinFromFile = new StdinFromFile(process.getOutputStream(), getName() + " stdin from "
                    + stdinFile.getName(), stdinFile);
            stdinFromFile.start();
        }

        LogFileCreator logFileCreator = null;

        // The creator is attached after both monitors have started, so the file receives lines
        // read from then on.
        if (stdoutFile != null) {
            logFileCreator = new LogFileCreator(stdoutFile);
            stdoutMonitor.setLogFileCreator(logFileCreator);
            stderrMonitor.setLogFileCreator(logFileCreator);
        }

        // Stays 0 when the loop leaves through a terminate request.
        int exitValue = 0;

        // Polls every CE_MONITOR_SLEEP_TIME ms: terminate request first, then helper failures,
        // then process exit.
        do {
            if (terminateRequest != null) {
                // Only the first child's first child is destroyed; a missing child or grandchild
                // is logged and the loop still ends.
                if (terminateStyle == TerminateStyle.FIRST_GRANDCHILD) {
                    printProcessTree(processHandle, 0);

                    Optional<ProcessHandle> optionalChild = processHandle.children().findFirst();

                    optionalChild.ifPresent((child) -> {
                        Optional<ProcessHandle> optionalGrandChild = child.children().findFirst();

                        optionalGrandChild.ifPresent((grandChild) -> {
                            String grandChildName = grandChild.info().command().orElse("Unknown");
                            log.info(String.format("Stopping process '%s'", grandChildName));
                            grandChild.destroy();
                        });
                        if (optionalGrandChild.isEmpty()) {
                            String childName = child.info().command().orElse("Unknown");
                            log.info(String.format("Failed to identify a grandchild of '%s'", childName));
                        }
                    });
                    if (optionalChild.isEmpty()) {
                        log.info(String.format("Failed to identify a child of '%s'", processHandle.info().command()));
                    }
                }
                else if (terminateStyle == TerminateStyle.FIRST_CHILD) {
                    // Destroys only the first child of the started process; the started process
                    // itself is left running.
                    printProcessTree(processHandle, 0);

                    Optional<ProcessHandle> optionalChild = processHandle.children().findFirst();
                    optionalChild.ifPresent((child) -> {
                        String childName = child.info().command().orElse("Unknown");
                        log.info(String.format("Stopping process '%s'", childName));
                        child.destroy();
                    });
                    if (optionalChild.isEmpty()) {
                        log.info(String.format("Failed to identify a child of '%s'", processHandle.info().command()));
                    }
                }
                else if (terminateStyle == TerminateStyle.TREE_WITH_PID) {
                    // Passes the pid and true to ProcessKiller.killProcess; a false result is only
                    // logged as a warning.
                    boolean killed = ProcessKiller.killProcess(processHandle.pid(), true);
                    if (!killed)
                        log.warn(getName() + ": failed to kill process tree with ProcessKiller");
                }
                else if (terminateStyle == TerminateStyle.MPIEXEC) {
                    // stop only the direct children that are mpiexec processes
                    processHandle.children().forEach((child) -> {
                        // Lowercased so the mpiexec match ignores case; children without a known
                        // command become unknown and are skipped.
                        String childName = child.info().command().orElse("Unknown").toLowerCase();
                        if (childName.contains("mpiexec")) {
                            log.info(String.format("Stopping process '%s'", childName));
                            child.destroy();
                        }
                    });
                }
                else if (terminateStyle == TerminateStyle.NESTED_GAMESS) {
                    // The tree is printed first to show what the search will walk.
                    printProcessTree(processHandle, 0);
                    searchProcessTreeAndKill(processHandle, "gamess");
                }
                else if (terminateStyle == TerminateStyle.DOCKER_STOP) {
                    // Runs the container's stop command with a 20000 ms limit; any state other
                    // than FINISHED is reported, and the started process itself is not destroyed
                    // here.
                    message(MessageChannel.DETAILS, "Executing 'docker stop' command. It can take over 10s.");
                    String[] cmd = dockerContainer.getStopContainerCommand();

                    CommandUtil util = new CommandUtil(null, cmd);
                    util.execute(20000);

                    if (util.getState() != CommandUtil.State.FINISHED) {
                        message(MessageChannel.DETAILS,
                                String.format(
                                        "Failed to stop the container used for LAMMPS querying. Exit code %d, command state: %s",
                                        util.getExitValue(), util.getState()));
                    }
                    else {
                        message(MessageChannel.DETAILS, "Docker container has been stopped.");
                    }
                }
                else {
                    // REGULAR and any other style destroy just the process started above.
                    process.destroy();
                }

                // Leaves without waiting for the process to exit, so exitValue remains 0 for a
                // terminated round.
                break;
            }

            try {
                // An interrupt only shortens this pause; it is otherwise ignored.
                Thread.sleep(CE_MONITOR_SLEEP_TIME);
            }
            catch (InterruptedException e) {
            }

            // A helper that died is reported once and dropped, so it is neither waited for nor
            // counted in the failure check below.
            if ((stdoutMonitor != null) && (stdoutMonitor.getException() != null)) {
                message(MessageChannel.DETAILS, "stdout monitor died due to: "
                        + stdoutMonitor.getException().getLocalizedMessage());

                stdoutMonitor = null;
            }

            if ((stderrMonitor != null) && (stderrMonitor.getException() != null)) {
                message(MessageChannel.DETAILS, "stderr monitor died due to: "
                        + stderrMonitor.getException().getLocalizedMessage());

                stderrMonitor = null;
            }

            if ((logMonitor != null) && (logMonitor.getException() != null)) {
                message(MessageChannel.DETAILS, "log monitor died due to: "
                        + logMonitor.getException().getLocalizedMessage());
                logMonitor = null;
            }

            if ((stdinFromFile != null) && (stdinFromFile.getException() != null)) {
                message(MessageChannel.DETAILS, "stdin from file died due to: "
                        + stdinFromFile.getException().getLocalizedMessage());

                stdinFromFile = null;
            }

            try {
                // exitValue throws IllegalThreadStateException while the process is still running,
                // which sends the loop round again.
                exitValue = process.exitValue();

                message(MessageChannel.DETAILS, String.format("%s process finished", getName()));
                break;
            }
            catch (IllegalThreadStateException e) {
                continue;
            }
        }
        while (true);

        processHandle = null; //release cached reference

        boolean calcFailureFromMonitoring = false;

        if (stdoutMonitor != null) {
            // The non-short-circuit | makes every forget run and wait for its thread even after an
            // earlier monitor has flagged an error.
            calcFailureFromMonitoring = calcFailureFromMonitoring | stdoutMonitor.forget();
        }

        if (stderrMonitor != null) {
            calcFailureFromMonitoring = calcFailureFromMonitoring | stderrMonitor.forget();
        }

        if (stdinFromFile != null) {
            // Only signals the stdin thread; it does not wait for it.
            stdinFromFile.forget();
        }

        if (logFileCreator != null) {
            // Closed after both output monitors have ended, so no append can reach the writer
            // after it is closed.
            logFileCreator.forget();
        }

        if (logMonitor != null) {
            // forget can block for about MAX_FORGET_TIME while the monitor reads the last log
            // content.
            calcFailureFromMonitoring = calcFailureFromMonitoring | logMonitor.forget();
        }

        // Only a zero exit value is overridden: a log exit code of 3 becomes the result, while a
        // null or zero log code gives LOG_FILE_FAILURE_EXIT_CODE.
        if (calcFailureFromMonitoring && (exitValue == 0)) {
            if ((logMonitor != null) && (logMonitor.getLogExtractedExitCode() != null)
                    && (logMonitor.getLogExtractedExitCode() != 0)) {
                exitValue = logMonitor.getLogExtractedExitCode();
            }
            else {
                exitValue = LOG_FILE_FAILURE_EXIT_CODE;
            }
        }

        // add engine stop message
        billingLog.info(userName + " " + enginePID + "@" + hostname + " " + getName() + " completed");
        // The value run uses for its loop condition, messages and the final event.
        return exitValue;
    }

    private void printProcessTree(ProcessHandle process, int level) {
        // Two spaces per level: grandchildren at level 1 get two spaces, great-grandchildren four;
        // output goes to standard output, not the log.
        String indent = " ".repeat(level * 2);
        process.children().forEach((child) -> {
            System.out.println(indent + "- PID: " + child.pid() + ", Command: "
                    + child.info().command().orElse("Unknown"));
            printProcessTree(child, level + 1);
        });
    }

    private void searchProcessTreeAndKill(ProcessHandle process, String procName) {
        // A matching process is destroyed and its own subtree is not searched further;
        // non-matching children are searched recursively.
        process.children().forEach((child) -> {
            String childName = child.info().command().orElse("Unknown");
            if (childName.contains(procName)) {
                log.info(String.format("Stopping PID %d, Command: %s", child.pid(), childName));
                child.destroy();
            }
            else {
                searchProcessTreeAndKill(child, procName);
            }
        });
    }

    protected String getInputName() {
        // Returns null when no CSF has been added.
        String inputName = null;

        for (File file : inputSet.keySet()) {
            if (inputSet.get(file) == TransferrableFiles.CSF) {
                inputName = file.getName();
                // Strips the last extension, so water.csf gives water; a name without a dot makes
                // substring throw StringIndexOutOfBoundsException.
                inputName = inputName.substring(0, inputName.lastIndexOf('.'));
                break;
            }
        }

        return inputName;
    }

    // this method reads only part of file
    protected List<String> readLines(File source, int count, boolean head)
        throws IOException {
        ArrayList<String> loadedLines = new ArrayList<String>();
        // Assumes up to 256 bytes per line with a 1024-byte floor: count 3 reads 1024 bytes, count
        // 10 reads 2560.
        int chunkEstimate = Math.max(count * 256, 1024); // read in chunks that should contain enough lines

        byte[] buffer = new byte[chunkEstimate];
        RandomAccessFile raf = new RandomAccessFile(source, "r");

        try {
            if (!head) { // if needed seek end of file
                // In tail mode only the last chunk is read, so the first loaded line can begin
                // mid-line.
                raf.seek(Math.max(raf.length() - chunkEstimate, 0));
            }

            // A single read; it may load fewer bytes than requested, and for an empty file it
            // returns -1 so the loop below never runs.
            int actuallyLoaded = raf.read(buffer);
            String logLine = "";

            for (int i = 0; i < actuallyLoaded; i++) {
                byte value = buffer[i];

                // CR bytes are dropped and LF ends a line; text after the last LF is discarded,
                // and each byte becomes one char, so multi-byte characters are split.
                if (value == 13) // \r
                {
                    continue;
                }
                else if (value == 10) // \n
                {
                    loadedLines.add(logLine);
                    logLine = "";
                }
                else {
                    logLine = logLine + (char) value;
                }
            }
        }
        finally {
            raf.close();
        }

        ArrayList<String> requestedLines = new ArrayList<String>();
        int firstInterestingLine = head ? 0 : Math.max(loadedLines.size() - count, 0);
        int lastInterestingLine = Math.min(firstInterestingLine + count - 1, loadedLines.size() - 1);

        for (int i = firstInterestingLine; i <= lastInterestingLine; i++) {
            requestedLines.add(loadedLines.get(i));
        }

        return requestedLines;
    }

    protected StdoutMonitor getStdOutMonitor(InputStream is, String processName) {
        // Subclasses override this to return a monitor whose isIndicatesError recognises engine
        // error lines.
        return new StdoutMonitor(is, processName);
    }

    protected void setFailReason(String failReason) {
        // Any non-null value stops the run loop after the current round and marks the run failed
        // by default.
        this.failReason = failReason;
    }

    protected String getFailReason() {
        return failReason;
    }

    protected boolean isExecutablePresent(String[] cmd) {
        // Delegates with a 1000 ms limit.
        return isExecutablePresent(cmd, 1000); // wait up to 1 second for command to complete
    }

    protected boolean isExecutablePresent(String[] cmd, int maxExecTime) {
        log.info("Executing " + Util.arrayToString(cmd));

        CommandUtil util = new CommandUtil(null, cmd);

        util.execute(maxExecTime);

        // Three outcomes: did not finish in time (unknown), finished with 0 (present) or finished
        // with another code (notPresent).
        boolean unknown = (util.getState() != CommandUtil.State.FINISHED);
        boolean present = (util.getState() == CommandUtil.State.FINISHED) && (util.getExitValue() == 0);
        boolean notPresent = (util.getState() == CommandUtil.State.FINISHED) && (util.getExitValue() != 0);
        ArrayList<String> stdout = util.getStdout();

        if (notPresent) {
            log.info("Executable is not present on PATH");
        }
        else if (unknown) {
            log.info("Searching failed, assuming it is available");
        }
        else if (present && (stdout.size() == 0)) {
            log.info("Executable located on PATH");
        }
        else if (present && (stdout.size() > 0)) {
            String message = "Executable located on PATH in following location:";

            for (String line : stdout) {
                message = message + "\n" + line;
            }

            log.info(message);
        }

        // A search that did not finish counts as present, so only a definite nonzero exit returns
        // false.
        return (present || unknown);
    }

    /**
     * Checks executable location using passed in command (that should either
     * be "which" on Unix or "where" on Windows). Logs all available locations,
     * returns only the first one for cases in which an executable can be
     * located in multiple places.
     */
    protected String getExecutableLocation(String whichWhere, String execName) {
        log.info("Checking location of " + execName);

        // Runs the given tool with the executable name as its single argument.
        CommandUtil util = new CommandUtil(null, new String[] { whichWhere, execName });

        util.execute(1000); // wait up to 1 second for command to complete

        ArrayList<String> stdout = util.getStdout();
        // Requires a finished run, exit 0 and at least one output line; otherwise null is
        // returned.
        boolean present = (util.getState() == CommandUtil.State.FINISHED) && (util.getExitValue() == 0)
                && (stdout.size() > 0);
        String location = null;

        if (present) {
            location = stdout.get(0);

            if (stdout.size() == 1) {
                log.info("Executable located in: " + location);
            }
            else {
                String message = "Executable located in multiple locations, taking the first one:";

                for (String line : stdout) {
                    message = message + "\n" + line;
                }

                log.info(message);
            }
        }
        else {
            log.info("Searching failed");
        }

        return location;
    }

    public static File createExecutionScript(String headerScriptPath, File targetScriptDir, String scriptNamePrefix,
                                             List<String> command) throws IOException {
        // The temporary name is the prefix followed by generated characters and .sh, inside
        // targetScriptDir.
        File scriptFile = File.createTempFile(scriptNamePrefix, ".sh", targetScriptDir);
        // The header script's content replaces the empty temporary file before the command is
        // appended.
        FileUtils.copyFile(new File(headerScriptPath), scriptFile);
        // Only the owner gets execute permission; the boolean result is ignored.
        scriptFile.setExecutable(true, true); // set scriptFile executable for owner

        // Opened in append mode so the header copied above is kept.
        try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(scriptFile, true)))) {
            pw.println();

            boolean commandStarted = false;
            // Tokens are joined by single spaces with no quoting, so a token containing spaces
            // becomes several shell words.
            for (String subItem : command) {
                if (commandStarted)
                    pw.print(" ");
                pw.print(subItem);
                commandStarted = true;
            }

            pw.println();
        }

        return scriptFile;
    }

    public static List<String> listOf(String... tokens) {
        // Returns a mutable ArrayList, so callers can add tokens afterwards.
        ArrayList<String> list = new ArrayList<>();
        for (String token : tokens) {
            list.add(token);
        }

        return list;
    }

    public static boolean isExecutablePresentOnPATH(Platform platform, DockerContainer dockerContainer, String name) {
        File script = null;
        ArrayList<String> cmd = new ArrayList<String>();

        // Docker runs the lookup inside the container after the container's exec prefix.
        if (platform == Platform.DOCKER) {
            for (String token : dockerContainer.getExecPrefix()) {
                cmd.add(token);
            }
        }
        else if (platform == Platform.WSL) {
            // WSL uses a login bash so profile PATH settings apply; the lookup is passed as one
            // string to -c below.
            cmd.add("wsl");
            cmd.add("-e");
            cmd.add("bash");
            cmd.add("-l");
            cmd.add("-c");
        }

        // Windows uses where.exe on the host, with no prefix.
        if (platform == Platform.WINDOWS) {
            cmd.add("where.exe");
            cmd.add(name);
        }
        else if (platform == Platform.WSL) {
            cmd.add(String.format("which %s", name));
        }
        else if (platform == Platform.LINUX && SCIGRESSPreferences.getLAMMPSHeaderScriptPath() != null) {
            // With a configured header script, which runs inside a generated script under the
            // relative tmp directory so the header's environment applies.
            List<String> command = listOf("which", name);
            try {
                log.info(String.format("Executing a scripted search for LAMMPS binary: %s",
                        SCIGRESSPreferences.getLAMMPSHeaderScriptPath()));
                script =
                        createExecutionScript(SCIGRESSPreferences.getLAMMPSHeaderScriptPath(), new File("tmp"),
                                "checkLAMMPS", command);
                // The script path is the whole command; it is deleted after the check.
                cmd.add(script.getAbsolutePath());
            }
            catch (IOException ioe) {
                // On failure cmd stays empty and the method returns false without running
                // anything.
                log.error(String.format("Failed to create a test script for %s", name), ioe);
            }
        }
        else {
            // Reached by Docker, Mac and Linux without a header script.
            cmd.add("which");
            cmd.add(name);
        }

        boolean result = false;

        // Empty only when script creation failed on Linux.
        if (cmd.size() > 0) {
            CommandUtil util = new CommandUtil(null, cmd);

            util.execute(10000); // wait up to 10 seconds for command to complete

            boolean unknown = (util.getState() != CommandUtil.State.FINISHED);
            boolean present = (util.getState() == CommandUtil.State.FINISHED) && (util.getExitValue() == 0);
            boolean notPresent = (util.getState() == CommandUtil.State.FINISHED) && (util.getExitValue() != 0);
            ArrayList<String> stdout = util.getStdout();

            if (notPresent) {
                log.info("Executable is not present on PATH");
            }
            else if (unknown) {
                log.info("Searching failed, assuming it is available");
            }
            else if (present && (stdout.size() == 0)) {
                log.info("Executable located on PATH");
            }
            else if (present && (stdout.size() > 0)) {
                String message = "Executable located on PATH in following location:";

                for (String line : stdout) {
                    message = message + "\n" + line;
                }

                log.info(message);
            }

            // As in isExecutablePresent, a search that did not finish within 10 s counts as
            // present.
            result = (present || unknown);
        }

        if (script != null) {
            // The temporary script is removed whatever the lookup returned.
            script.delete();
        }

        return result;
    }

    private String getCommandString(Map<String, String> envvars, List<String> commandLine) {
        // For envvars A=1 and B=2 and command run x this gives [A=1, B=2] run x; pair order
        // follows the map's iteration order.
        StringBuffer sb = new StringBuffer();

        if (envvars.size() > 0) {
            sb.append('[');

            for (String key : envvars.keySet()) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }

                sb.append(String.format("%s=%s", key, envvars.get(key)));
            }

            sb.append(']');
        }

        for (String item : commandLine) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(item);
        }

        return sb.toString();
    }

    /**
     * Read by LogFileMonitor: the two line tests run on every complete line, and isContentOK and
     * getExitCode are consulted once the monitor has stopped.
     */
    public interface LogFileDescriptor {
        File getLogFile();

        boolean isLogLineInteresting(String logLine);

        boolean isLastInterestingLine(String logLine);

        boolean isContentOK();

        Integer getExitCode();
    }

    /**
     * StdoutMonitor - used to create a thread for monitoring stdout
     */
    protected class StdoutMonitor extends Thread {

        /**
         * Interval at which forget polls until the thread has ended.
         */
        private static final int SLEEP_TIME = 100;

        /**
         * Stays true once any line has matched isIndicatesError.
         */
        private boolean errorDetected;

        private boolean forget;

        private IOException ioexception;

        private BufferedReader reader;

        private LogFileCreator logFileCreator;

        /**
         * Wraps the process stream in a reader using the platform default charset.
         */
        protected StdoutMonitor(InputStream is, String processName) {
            super(processName);

            reader = new BufferedReader(new InputStreamReader(is));
        }

        @Override
        public void run() {
            // Ends on forget, on a terminate request, at end of stream or on a read error.
            while (!isStopMonitoring()) {
                try {
                    String line = reader.readLine();

                    if (line != null) {
                        // The non-short-circuit | still runs isIndicatesError on every line after
                        // the first error.
                        errorDetected = errorDetected | isIndicatesError(line);
                        // Each line is forwarded to the listener as a DETAILS message.
                        message(MessageChannel.DETAILS, line);

                        // Both stdout and stderr monitors share one creator, so their lines
                        // interleave in the file.
                        if (logFileCreator != null) {
                            logFileCreator.append(line);
                        }
                    }
                    else if (line == null) {
                        break;
                    }
                }
                catch (IOException ioe) {
                    log.error("Error while monitoring stdout", ioe);
                    this.ioexception = ioe;
                    break;
                }
            }

            try {
                // The stream is closed whichever way the loop ended; a close error is ignored.
                reader.close();
            }
            catch (IOException e) {
            }
        }

        public void setLogFileCreator(LogFileCreator logFileCreator) {
            this.logFileCreator = logFileCreator;
        }

        /**
        * this method has to be overridden in order to specify lines in stdout and stderr that indicate errors
        */
        protected boolean isIndicatesError(String line) {
            // Default: no line counts as an error.
            return false;
        }

        /**
        * Tells monitor to exit and to answer whether monitored data indicate an error
        *
        * @return true if data indicate error
        */
        public boolean forget() {
            // Sets the flag and interrupts, then blocks until the thread has ended so
            // errorDetected is final.
            forget = true;
            interrupt();

            while (isAlive()) {
                try {
                    Thread.sleep(SLEEP_TIME);
                }
                catch (InterruptedException e) {
                }
            }

            return errorDetected;
        }

        protected void setException(IOException ioexception) {
            this.ioexception = ioexception;
        }

        public IOException getException() {
            return ioexception;
        }

        protected boolean isStopMonitoring() {
            // Checked only between lines, so a thread blocked in readLine stops when the read
            // returns.
            return (terminateRequest != null) || forget;
        }

        /**
         * Lets subclasses read from the same process stream.
         */
        protected BufferedReader getReader() {
            return reader;
        }

    }

    /**
     * StdinFromFile - class providing a file to stdin
     */
    private class StdinFromFile extends Thread {

        private boolean forget;

        private IOException ioexception;

        private File source;

        private OutputStream os;

        /**
         * Reads nothing until started.
         */
        public StdinFromFile(OutputStream os, String processName, File source) {
            super(processName);

            this.source = source;
            this.os = os;
        }

        @Override
        public void run() {

            byte[] buffer = new byte[1024];
            int count = 0;
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(source);

                // Copies 1024-byte blocks until end of file, a terminate request or forget.
                while ((terminateRequest == null) && !forget && ((count = fis.read(buffer)) >= 0)) {
                    os.write(buffer, 0, count);
                }

            }
            catch (IOException ioe) {
                log.error("Error providing file to stdin", ioe);
                this.ioexception = ioe;
            }

            try {
                // Closing the process stdin signals end of input to the engine, also after an
                // error.
                os.close();
            }
            catch (IOException e) {
            }

            try {
                if (fis != null) {
                    fis.close();
                }
            }
            catch (IOException e) {
            }
        }

        /**
         * Tells monitor to exit and not to bother with monitored data
         */
        public void forget() {
            // Unlike the other monitors this does not wait for the thread to end.
            forget = true;
            interrupt();
        }

        public IOException getException() {
            return ioexception;
        }
    }

    /**
     * LogFileMonitor - used to create a thread for monitoring log file
    */
    protected class LogFileMonitor extends Thread {

        // when forget() is called, the monitor exits with information based on the content created so far
        private static final int MAX_FORGET_TIME = 5000; // in milliseconds

        private static final int SLEEP_TIME = 100; // in milliseconds

        // we will load bytes in chunks this size rather than char by char
        private static final int CHUNK_SIZE = 65536;

        /**
         * Supplies the log file and the line tests.
         */
        private LogFileDescriptor logFileDescriptor;

        private File logFile;

        private boolean forget;

        private int forgetTime;

        /**
         * Byte offset up to which complete lines have been consumed, so each line is reported
         * once.
         */
        private long recentPosition = 0;

        private IOException ioexception;

        public LogFileMonitor(LogFileDescriptor logFileDescriptor) {
            super("Log file monitor");
            this.logFileDescriptor = logFileDescriptor;
            logFile = logFileDescriptor.getLogFile();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[CHUNK_SIZE];

            // After forget the loop keeps reading for up to MAX_FORGET_TIME, 50 pauses of 100 ms,
            // unless the last interesting line ends it sooner.
            monitoring:
            while ((terminateRequest == null) && (forgetTime < MAX_FORGET_TIME)) {
                // load new content of log file
                // Note: log file can be deleted at this point
                if (logFile.exists() && (logFile.length() > recentPosition)) {
                    // The file is reopened on every pass, so a deleted or recreated file is picked
                    // up again.
                    try {
                        RandomAccessFile raf = new RandomAccessFile(logFile, "r");
                        raf.seek(recentPosition);
                        // Reads at most CHUNK_SIZE new bytes per pass.
                        int availableCount = Math.min(CHUNK_SIZE, (int) (raf.length() - recentPosition));
                        int actuallyLoaded = raf.read(buffer, 0, availableCount);
                        String logLine = "";
                        int consumed = 0;

                        for (int i = 0; i < actuallyLoaded; i++) {
                            byte value = buffer[i];

                            if (value == 13) // \r
                            {
                                continue;
                            }
                            else if (value == 10) // \n
                            {
                                // Only lines the descriptor accepts are forwarded as DETAILS
                                // messages.
                                if (logFileDescriptor.isLogLineInteresting(logLine)) {
                                    message(MessageChannel.DETAILS, logLine);
                                }

                                // The last interesting line ends monitoring at once, without
                                // waiting for forget.
                                if (logFileDescriptor.isLastInterestingLine(logLine)) {
                                    raf.close();
                                    break monitoring;
                                }

                                logLine = "";
                                // Marks the byte after this newline as consumed.
                                consumed = i + 1;
                            }
                            else {
                                logLine = logLine + (char) value;
                            }
                        }

                        // Only complete lines advance the offset: for 100 new bytes ending in abc,
                        // then LF, then def, consumed is 4 and def is read again next pass; a full
                        // chunk with no newline is skipped whole.
                        recentPosition = recentPosition
                                + (consumed > 0 ? consumed : (actuallyLoaded == CHUNK_SIZE ? actuallyLoaded : 0));
                        raf.close();
                    }
                    catch (IOException ioe) {
                        log.error("Error while monitoring " + logFile.getAbsolutePath(), ioe);
                        this.ioexception = ioe;
                        break;
                    }
                }

                // Time after forget is counted only when a pause completes, so the interrupting
                // sleep adds nothing.
                try {
                    Thread.sleep(SLEEP_TIME);

                    if (forget) {
                        forgetTime = forgetTime + SLEEP_TIME;
                    }
                }
                catch (InterruptedException e) {
                }
            }

            try {
                // Final pause before the thread ends.
                Thread.sleep(SLEEP_TIME); // let listeners catch the final event, let them die safely
            }
            catch (InterruptedException e) {
            }
        }

        /**
        * Tells monitor to exit and to answer whether monitored data indicate an error
        *
        * @return true if data indicate error
        */
        public boolean forget() {
            // Blocks until run has finished its grace period, then reports failure when the
            // content is not OK or the descriptor has a nonzero exit code.
            forget = true;
            interrupt();

            while (isAlive()) {
                try {
                    Thread.sleep(SLEEP_TIME);
                }
                catch (InterruptedException e) {
                }
            }

            return !logFileDescriptor.isContentOK()
                    || ((logFileDescriptor.getExitCode() != null) && (logFileDescriptor.getExitCode() != 0));
        }

        public IOException getException() {
            return ioexception;
        }

        /**
         * Reads the descriptor live; executeEngine uses it only after forget has returned.
         */
        public Integer getLogExtractedExitCode() {
            return logFileDescriptor.getExitCode();
        }

    }

    /**
     * LogFileCreator - used to create the file that will host stdout content
     */
    private class LogFileCreator {

        private FileWriter writer;

        private String newLine = System.getProperty("line.separator");

        private boolean forget;

        public LogFileCreator(File logFile)
            throws IOException {
            // Opened in append mode, so output from earlier rounds into the same file is kept.
            writer = new FileWriter(logFile, true);
        }

        /**
         * Synchronized because the stdout and stderr monitor threads call it concurrently; lines
         * arriving after forget are dropped.
         */
        public synchronized void append(String line)
            throws IOException {
            if (!forget) {
                writer.write(line + newLine);
            }
        }

        public void forget()
            throws IOException {
            forget = true;
            // Closes the writer; later appends are skipped by the flag rather than failing.
            writer.close();
        }
    }
}
