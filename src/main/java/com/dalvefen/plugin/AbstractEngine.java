/*
 * Runs one compute engine job by starting a CE Manager child process and tracking it until the job
 * ends. execute() calls the subclass hooks cleanChemicalSample() and preProcess(), binds a
 * CEMgrConnector socket, starts the manager with the port on its command line, and blocks until
 * the manager connects, fails or times out. The connector calls back through the CEEventListener
 * methods, and these become ProcedureEvents for the PluginListener. A CEMonitor thread watches for
 * a non-zero manager exit. Every terminal path goes through the synchronized shutdown(), so only
 * the first one reports an end to the listener.
 */
package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.IPlugin;
import com.dalvefen.iplugin.PluginListener;
import com.dalvefen.plugin.settings.SettingsBean;
import com.scigress.DockerContainer;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.install.KnownEngines;
import com.scigress.install.License;
import com.scigress.install.LicenseDictionary;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common Compute Engine plugin.
 *
 * Each compute engine will extend AbstractEngine and will implement preprocess
 * method, postprocess method and executable command line assembly method.
 *
 */
public abstract class AbstractEngine implements IComputeEngine, CEEventListener, Thread.UncaughtExceptionHandler {

	/**
	 * Moves only forward: CREATED to EXECUTED in execute(), EXECUTED to CONNECTED in
	 * ceMgrConnected(), and any state to SHUTDOWN in shutdown().
	 */
	public enum State{CREATED, EXECUTED, CONNECTED, SHUTDOWN};
	private static Logger m_log = LogManager.getLogger(AbstractEngine.class);
	private static Logger m_billingLog = LogManager.getLogger("com.dalvefen.billing");
	/**
	 * Static and not final, so raising it in debug mode in execute() also lengthens the wait for
	 * every engine that runs later in the same JVM.
	 */
	private static int CE_MGR_MAX_WAIT_TIME = 30;						//! Maximum wait time for CE Manager [sec].
	private static final int CE_MONITOR_SLEEP_TIME = 100;
	private static final int CE_EXIT_WAIT_TIME = 100;					// waiting time for process exit value after manager exits [ms]
	private static final int CE_EXIT_WAIT_COUNT = 50;					// waiting cycles for process exit after manager exits
	/**
	 * With the 0 check in shutdown(), a process that is still running after the wait loop counts
	 * as a failure and gets killed.
	 */
	private static final int UNKNOWN_CE_EXIT_VALUE = Integer.MAX_VALUE; // exit value of compute engine if it could not be obtained
	protected PluginListener listener;
	protected Process process;											//! CE Manager process.
	private CEMgrConnector connector;									//! CE Manager connector.
	private CEMonitor processMonitor;									//! CE Manager process monitor.
	/**
	 * Stays 0 until the manager reports its PID through pid(), and the kill paths skip PID-based
	 * killing while it is 0.
	 */
	private int ceMgrPID = 0;											//! CEMgr.exe process id.
	/**
	 * Starts with zero permits, so execute() blocks until ceMgrConnected(), ceMgrDidNotConnect()
	 * or the monitor releases a permit, or the timeout runs out.
	 */
	private Semaphore ceMgrSemaphore;									//! Semaphore for waiting for connection.
	protected File myDirectory;											//! Directory where compute engine is installed.
	protected File workDir;												//! Working directory.
	protected LinkedHashMap<File, TransferrableFiles> inputSet;			//! Map of input files.
	protected License interfaceLicense;									//! Interface license.
	protected License engineLicense;									//! Compute engine license.
	private State state;
	private int numProcesses = 1;
	private boolean createInputOnly;
	protected String stepID;
	private String userName = "unknown";
	private String hostname = "unknown";

	/**
	 * Creates the engine in the CREATED state.
	 */
	protected AbstractEngine() {
		ceMgrSemaphore = new Semaphore(0);
		inputSet = new LinkedHashMap<File, TransferrableFiles>();
		state = State.CREATED;
		// Resolved once here so that the billing log lines in pid(), done() and failed() do not
		// look up the host again.
		hostname = LocalHost.getName();
	}

	@Override
	public void sendTerminate( TerminateMethod method ) {
		// Logs the wrong state but still goes on to terminate.
		if ( state != State.CONNECTED ) {
			m_log.error( "Can terminate only in CONNECTED state! Current state is " + state );
		}
		// KILL_ALL_NOW kills the processes by PID and does not ask the manager, and
		// killExecutables() does nothing outside CONNECTED.
		if ( method == TerminateMethod.KILL_ALL_NOW ) {
			killExecutables();
		}
		else {
			connector.sendTerminate( method );
		}
	}

	@Override
	public boolean supportsInterface( IPlugin.Interface i ) {
		return ( i == IPlugin.Interface.COMPUTE_ENGINE );
	}

	@Override
	public String getDescription() {
		return myDirectory.getName();
	}

	public void showAbout( Component parent ) {
		// default implementation is empty, override if needed
	}

	@Override
	public void execute( PluginListener listener )  throws IOException {
		this.listener = listener;
		// The listener is stored before this check, so a rejected second call still replaces the
		// listener that callbacks will use.
		if ( state != State.CREATED ) {
			throw new IOException( "Compute Engine instances cannot be re-executed." );
		}
		else {
			state = State.EXECUTED;
		}

		cleanChemicalSample();

		preProcess();

		// connector creates socket, waits for remote bind, then accepts the connection
		// for commands and status updates.
		connector = new CEMgrConnector( this, inputSet, workDir, isIgnoreCoordinateUpdates() );
		// Binds first so that the port number can go on the manager's command line, for example
		// "-java -rp 5123".
		int recvPort = connector.bind();

		// Now we open the process passing port number to connect to Java back
		try {
			Thread ceMgrConnectorThread = new Thread( connector, getName() + " Manager connector" );
			ceMgrConnectorThread.setUncaughtExceptionHandler( this );
			try {
				// Short pause after starting the connector thread.
				Thread.sleep( CE_MONITOR_SLEEP_TIME );
			} catch (InterruptedException e) { }

			// The subclass supplies the executable and its own arguments, and the common flags are
			// appended after them, ending with "-numparallel" and the requested count, for example
			// "-numparallel 1".
			List<String> cmdItems = buildCommandLine();
			cmdItems.add( "-java" );
			cmdItems.add( "-rp" );
			cmdItems.add( String.valueOf(recvPort));
			if ( SCIGRESSPreferences.isDebugModeEnabled() || KnownEngines.isEnforcedDebugMode(getName()) ){
				cmdItems.add( "-d" );
				cmdItems.add( "1" );
				// Debug mode lengthens the manager wait to 3000 s and the connector's own wait so
				// that a manager can be held in a debugger without timing out.
				CE_MGR_MAX_WAIT_TIME = 3000;
				CEMgrConnector.CONNECTION_MAX_WAIT_TIME = 2000000;
			}
			if ( createInputOnly ) {
				cmdItems.add( "-createInputOnly" );
			}
			cmdItems.add( "-numparallel" );
			cmdItems.add( String.valueOf(getNumberOfRequestedProcesses()));

			ProcessBuilder pb = new ProcessBuilder( cmdItems );

			// Pass installation paths to the CE Manager through the environment.
			pb.environment().put("SCIGRESS_DIR", SCIGRESSPreferences.getCAChePath() );
			if ( Util.isWindowsPlatform() ) {
				String adfHomePath = SCIGRESSPreferences.getADFWindowsHomePath();
				if ( adfHomePath != null ) {
				    pb.environment().put("SCIGRESS_ADF_DIR", adfHomePath );
				}
				String gaussHomePath = SCIGRESSPreferences.getGaussianWindowsHomePath();
				if ( gaussHomePath != null ) {
					pb.environment().put("GAUSS_EXEDIR", gaussHomePath );
				}
				String currentPath = System.getenv("Path");
				// Puts the install lib directory before the inherited Path, so a CAChe path "C:\S"
				// gives "C:\S\lib;" followed by the old Path, and its DLLs win over copies found
				// elsewhere.
				String pathWithLib = String.format("%s\\lib;%s", SCIGRESSPreferences.getCAChePath(), currentPath);
				pb.environment().put("Path", pathWithLib );
			}
			String gamessExePath = SCIGRESSPreferences.getGAMESSExePath();
			if ( gamessExePath != null ) {
				pb.environment().put("GAMESS_EXE", gamessExePath );
			}
			String mpiexecPath = SCIGRESSPreferences.getMpiExecPath();
			// Unlike the other settings, an empty MPI path is treated like an absent one.
			if ( mpiexecPath != null && mpiexecPath.length() > 0  ) {
				pb.environment().put("MPIEXEC_PATH", mpiexecPath );
			}
			String mopacDir = SCIGRESSPreferences.getMOPACNonDefaultDir();
			if ( mopacDir != null ) {
				pb.environment().put("MOPAC_LICENSE", mopacDir );
			}

			pb.directory( workDir );
			process = pb.start();
			ceMgrConnectorThread.start();	// after process is set: a manager may be done at once

			processMonitor = new CEMonitor( getName() + " Monitor" );
			processMonitor.start();

			// Wait for connection
			try {
				// The result of tryAcquire is ignored, and only the state decides the outcome.
				// CONNECTED or SHUTDOWN means a callback or the monitor acted, while EXECUTED
				// after the 30 s default timeout means nothing happened.
				ceMgrSemaphore.tryAcquire(CE_MGR_MAX_WAIT_TIME, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {}

			// State will have changed unless the compute engine manager failed to connect.
			if ( state == State.EXECUTED ) {
				// Kill process
				process.destroy();
				throw new IOException( getName() + " Manager did not connect back" );
			}
		}
		catch ( IOException ioe ) {
			// Clean up.
			connector.disconnect();
			throw ioe;
		}
	}

	@Override
	public void setPluginDirectory( File pluginDirectory ) {
		assert ( pluginDirectory.exists() && pluginDirectory.isDirectory() );
		myDirectory = pluginDirectory;
	}

	public File getPluginDirectory() {
		return myDirectory;
	}

	@Override
	public void setWorkDirectory( File workDir ) {
		this.workDir = workDir;
	}

	@Override
	public void addInputFile( String inputFileName, TransferrableFiles inputType ) {
		if ( inputType == TransferrableFiles.CSF ) {
			// CSF, settings and custom files resolve against workDir, so setWorkDirectory() must
			// come first. Since the keys are Files, adding the same path again replaces its type.
			inputSet.put( new File( workDir, inputFileName ), TransferrableFiles.CSF );
		}
		else if ( inputType == TransferrableFiles.EXTERNAL_MD_MAP ) {
			// External MD maps keep the path as given, so an absolute path is not tied to the work
			// directory.
			inputSet.put( new File( inputFileName ), TransferrableFiles.EXTERNAL_MD_MAP );
		}
		else {
			assert false : "Unexpected InputType: " + inputType;
		}

	}

	public File getInputFile() {
		// LinkedHashMap iteration gives the first CSF added, or null if none was added.
		for ( File candidate: inputSet.keySet() ) {
			if ( inputSet.get( candidate ) == TransferrableFiles.CSF ) {
				return candidate;
			}
		}
		return null;
	}

	@Override
	public void setSettings( String fileName ) {
		inputSet.put( new File( workDir, fileName ), TransferrableFiles.SETTINGS );
	}

	@Override
	public SettingsBean getSettingsBean() throws IOException {
		return null;
	}

	@Override
	public void setParameters( String fileName ) {
		inputSet.put( new File( workDir, fileName ), TransferrableFiles.CUSTOM );
	}

	@Override
	public String getVersion() {
		return LicenseDictionary.getVersion();
	}

	@Override
	public boolean isLicensed( boolean server ) {
		return false;
	}

	@Override
	public License getInterfaceLicense() {
		return interfaceLicense;
	}

	@Override
	public License getEngineLicense() {
		return engineLicense;
	}

	@Override
	public void release() {
		// Nothing to release by default.
	}

	@Override
	public JPanel getAboutPanel() {
		return null;
	}

	@Override
	public void message(String message) { // from CEEventListener
		ProcedureEvent info = new ProcedureEvent((String) null, this.getName(), ProcedureEventType.CE_PROGRESS);
		info.put("StatusLog", message);
		listener.jobProgressed(info);
	}

	@Override
	public void communicationException(Exception ex) { // from CEEventListener
		// Returns without reporting when another path has already shut the engine down, so the
		// listener gets at most one terminal event.
		if (!shutdown()) {
			return;
		}

		ProcedureEvent info = new ProcedureEvent((String) null, this.getName(), ProcedureEventType.CE_COMMUNICATION_ERROR);
		info.put("Exception", ex);

		if (process != null) {
			// exitValue() does not throw here because shutdown() has already waited for the
			// process to end or killed it and joined its exit.
			info.put("Compute Engine exit value", process.exitValue());
		}

		listener.jobFailed(info);
	}

	@Override
	public void failed(HashMap<File, TransferrableFiles> outputFiles) { // from CEEventListener
		// log status to billing info
		m_billingLog.info( userName + " " + ceMgrPID + "@" + hostname + " " + getName() + " completed" );
		if (!shutdown()) {
			return;
		}
		try {
			// Called with failed = true so that a subclass can collect partial output. An
			// exception is only reported as a message, and jobFailed is still sent.
			postProcess(outputFiles, true);
		}
		catch ( Exception ex ){
			message( "[3]Error during operation: " + ex.getLocalizedMessage() );
			m_log.error( "Post-processing failed in failed()", ex );
		}
		ProcedureEvent info = new ProcedureEvent((String) null, this.getName(), ProcedureEventType.CE_FAILED);

		if (process != null) {
			info.put("Compute Engine exit value", process.exitValue());
		}

		info.put("Output files", outputFiles);

		listener.jobFailed(info);
	}

	@Override
	public void done(HashMap<File, TransferrableFiles> outputFiles) { // from CEEventListener
		// log status to billing info
		m_billingLog.info( userName + " " + ceMgrPID + "@" + hostname + " " + getName() + " completed" );
		if (!shutdown()) {
			return;
		}
		// A postProcess exception turns a manager-reported success into CE_FAILED, so the listener
		// never receives jobFinished with unprocessed output.
		boolean postProcessFailed = false;
		try {
			postProcess( outputFiles, false );
		}
		catch ( Exception ex ){
			postProcessFailed = true;
			message( "[3]Error during operation: " + ex.getLocalizedMessage() );
			m_log.error( "Post-processing failed in done()", ex );
		}
		if ( !postProcessFailed ) {
			ProcedureEvent info = new ProcedureEvent((String) null, this.getName(), ProcedureEventType.CE_FINISHED);

			if (process != null) {
				// Reports 0 without reading the process, because the manager reported success
				// through the connector.
				info.put("Compute Engine exit value", 0);
			}
			info.put("Output files", outputFiles);

			listener.jobFinished(info);
		}
		else {
			ProcedureEvent info = new ProcedureEvent((String) null, this.getName(), ProcedureEventType.CE_FAILED);

			if (process != null) {
				info.put("Compute Engine exit value", process.exitValue());
			}
			info.put("Output files", outputFiles);

			listener.jobFailed(info);
		}
	}


	protected void preProcess() throws IOException {
		// Default implementation is empty.
	}

	protected void postProcess( HashMap<File, TransferrableFiles> outputFiles, boolean failed ) throws Exception {
		// Default implementation is empty.
	}


	@Override
	public void ceMgrConnected() {
		listener.jobStarted( new ProcedureEvent((String) null, this.getName(),
				ProcedureEventType.CE_STARTED));
		// CONNECTED is set before the permit is released so that execute(), on waking, sees it and
		// does not destroy the process.
		state = State.CONNECTED;
		ceMgrSemaphore.release();
	}

	@Override
	public void ceMgrDidNotConnect() {
		// Releases without changing the state, so execute() wakes, still finds EXECUTED and throws
		// "did not connect back".
		ceMgrSemaphore.release();
	}

	@Override
	public void pid( int ceMgrPID ) {
		this.ceMgrPID = ceMgrPID;
		String message = userName + " " + ceMgrPID + "@" + hostname + " " + getName() + " started";
		// With numProcesses 4 on an 8-core machine the line ends in "started 4/8". A single
		// process adds nothing.
		if ( numProcesses > 1 ) {
			message += " " + numProcesses + "/" + Runtime.getRuntime().availableProcessors();
		}
		m_billingLog.info( message );
	}

	@Override
	public void coordinates( HashMap<Integer, double[]> values ) {
		ProcedureEvent info = new ProcedureEvent((String) null, this.getName(), ProcedureEventType.CE_COORDS_UPDATE);
		info.put("Coordinates", values);
		listener.jobProgressed(info);
	}

	@Override
	public void updateChemicalSample(){
		ProcedureEvent info = new ProcedureEvent((String) null, this.getName(), ProcedureEventType.CE_UPDATE_CHEM_SAMP );
		listener.jobProgressed(info);
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		if (!shutdown()) {
			return;
		}
		ProcedureEvent info = new ProcedureEvent((String) null, this.getName(), ProcedureEventType.CE_COMMUNICATION_ERROR);
		// Only Exceptions are attached, so an Error from the connector thread still gives
		// CE_COMMUNICATION_ERROR but without its cause.
		if (e instanceof Exception) {
			info.put("Exception", e);
		}
		if (process != null) {
			info.put("Compute Engine exit value", process.exitValue());
		}
		listener.jobFailed(info);
	}

	protected abstract List<String> buildCommandLine();

	/**
	 * Kill ce exe files by PID.
	 */
	private void killExecutables() {
		// If the PID was never reported, killed stays true and nothing is logged.
		if (state != State.CONNECTED) {
			return;
		}

		boolean killed = true;
		if (ceMgrPID > 0) {
			killed = ProcessKiller.killProcess(ceMgrPID, true);
		}

		if (!killed) {
			m_log.error("Unable to kill executables");
		}
	}

	@Override
	public void setNumberOfRequestedProcesses( int numProcesses ) {
		this.numProcesses = numProcesses;
	}

	@Override
	public int getNumberOfRequestedProcesses() {
		return numProcesses;
	}

	@Override
	public void setCreateInputOnly( boolean create ) {
		createInputOnly = create;
	}

	@Override
	public void setStepID( String stepID ){
		this.stepID = stepID;
	}

	@Override
	public void setUserName( String userName ) {
		this.userName = userName;
	}

	@Override
	public void setDockerContainer( DockerContainer dockerContainer ) {
		// do nothing, should be overridden in Docker-enabled compute engines
	}

	@Override
	public void cleanChemicalSample() throws IOException {
		// Default implementation is empty.
	}

	@Override
	public boolean isIgnoreCoordinateUpdates() throws IOException {
		return false;
	}

	private synchronized boolean shutdown() {
		// The first caller wins, and later callers get false so that they send no second terminal
		// event. The method is synchronized because the monitor, the connector thread and callers
		// can all race here.
		if (state == State.SHUTDOWN) {
			return false;
		}
		state = State.SHUTDOWN;

		// Stopped first so that the monitor cannot report CE_DIED for an exit that this shutdown
		// is already handling.
		if (processMonitor != null) {
			processMonitor.forget();
		}
		processMonitor = null;
		int exitValue = UNKNOWN_CE_EXIT_VALUE;
		if (process != null) {
			// Polls up to 50 times at 100 ms, about 5 s, because exitValue() throws
			// IllegalThreadStateException while the process runs.
			for (int i=0; i<CE_EXIT_WAIT_COUNT; i++) {
				try {
					exitValue = process.exitValue();
					break;
				} catch (IllegalThreadStateException ex) {}
				try {
					Thread.sleep(CE_EXIT_WAIT_TIME);
				} catch (InterruptedException e) { }
			}
		}
		if (exitValue != 0) {
			boolean needSomeOtherMethod = true;
			if (ceMgrPID > 0) {
				// PID-based killing is tried first, and destroy() is only the fallback when no PID
				// is known or the kill fails.
				needSomeOtherMethod = !ProcessKiller.killProcess( ceMgrPID, true );
			}
			if (needSomeOtherMethod && (process != null)) {
				process.destroy();
				m_log.error("SERIOUS: (" + getName() + ") There was a need to kill processes but ProcessKiller failed, Process.destroy() was used instead but it most likely left CE running and consuming CPU cycles: " + workDir.getAbsolutePath());
			}
			else {
				m_log.warn(getName() + ": ProcessKiller was used to kill processes running at " + workDir.getAbsolutePath());
			}
			if (process != null) {
				// Also needed by callers that read process.exitValue() right after shutdown()
				// returns true.
				process.onExit().join();	// the killed manager has ended before its exit value is read
			}
		}
		if (connector != null) {
			connector.disconnect();
		}
		return true;
	}

	/**
	 * This thread monitors CE Mgr process status
	 */
	private class CEMonitor extends Thread {
		private boolean forget = false;		// flag used to disable the monitor after process completed

		/** Constructor assigns the thread a descriptive name */
		public CEMonitor(String threadName) {
			super(threadName);
		}

		/** Actual monitoring. */
		public void run() {
			// Polls every 100 ms, and forget() interrupts the sleep so that the loop ends
			// promptly.
			while (!forget) {
				try {
					Thread.sleep( CE_MONITOR_SLEEP_TIME );
				} catch (InterruptedException e) { }
				try {
					// Throws IllegalThreadStateException while the manager is still running, which
					// sends the loop round again.
					int exitValue = process.exitValue();
					// CE Mgr exited.
					boolean beforeConnected = ( state ==  AbstractEngine.State.EXECUTED );
					// A zero exit is left to the connector, which reports done or failed with the
					// output files.
					if ( exitValue != 0 ) {
						if ( beforeConnected ) {
							message( MessageChannel.DETAILS.getChannelPrefix() + "Manager failed to start with exit code " + exitValue );
						}
						else {
							message( MessageChannel.DETAILS.getChannelPrefix() + "Manager failed with exit code " + exitValue );
						}
						if ( exitValue == -1073741515 ) {
							message( MessageChannel.DETAILS.getChannelPrefix() + "This is usually caused by missing dependencies. Please consult SCIGRESS support for details." );
						}
						// shutdown() decides whether this thread sends CE_DIED. If another path
						// shut down first, it only releases the semaphore.
						if (shutdown()) {
							// CE Mgr returned non-zero exit code.
							ProcedureEvent info = new ProcedureEvent((String) null, getName(), ProcedureEventType.CE_DIED);
							info.put("Compute Engine exit value", exitValue);
							listener.jobFailed(info);
						}
						// Also moves the state off EXECUTED through shutdown(), so execute()
						// returns without throwing, and the failure has already gone to the
						// listener.
						ceMgrSemaphore.release();	// execute() need not wait for a connection any more
					}
					else {
						// CE Mgr exited with 0
						m_log.debug( getName() + " Manager exited with code 0, ignoring it, let CEMgrConnector handle it." );
					}
					break;
				}
				catch( IllegalThreadStateException itse ) {
					// CE Mgr still running
					continue;
				}
			}
		}

		/** Public call to shutdown thread. */
		public void forget() {
			// Setting the flag alone would leave the thread asleep for up to 100 ms, and the
			// interrupt cuts that short.
			forget = true;
			interrupt();
		}

	}
}
