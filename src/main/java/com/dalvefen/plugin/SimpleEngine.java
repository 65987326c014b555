package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.IPlugin;
import com.dalvefen.iplugin.PluginListener;
import com.dalvefen.plugin.settings.SettingsBean;
import com.scigress.DockerContainer;
import com.scigress.install.License;
import com.scigress.install.LicenseDictionary;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Single-threaded compute engine.
 * 
 */
public abstract class SimpleEngine implements IComputeEngine,
		Runnable, Thread.UncaughtExceptionHandler {

	private static final Logger log = LogManager.getLogger(SimpleEngine.class);
	
	/**
	 * Working directory for the basic Compute Engine.
	 */
	protected File workDir;
	
	/**
	 * Plug-in directory for the basic Compute Engine.
	 */
	protected File myDirectory;
	
	/**
	 * Interface license for the basic Compute Engine.
	 */
	protected License interfaceLicense;

	/**
	 * Compute Engine license for the basic Compute Engine.
	 */
	protected License engineLicense;

	/**
	 * Input set for the basic Compute Engine, kept in insertion order.
	 */
	protected LinkedHashMap<File, TransferrableFiles> inputSet = new LinkedHashMap<File, TransferrableFiles>();
	
	/**
	 * Should the calculations by terminated and (if so) what to do with the 
	 * output files?
	 */
	protected TerminateMethod terminateRequest;
	
	/**
	 * Listener for the basic Compute Engine to send plugin event.
	 */
	private PluginListener listener;
	
	/**
	 * The number of processes requested by Procedure Manager.
	 */
	private int numProcesses;
	
	/**
	 * ID for the Job.
	 */
	protected String stepID;
	
	/**
	 * Create a new engine; only for subclasses.
	 */
	protected SimpleEngine() {
	}
	
	/**
	 * Check if the compute engine is licensed. This implementation always returns false.
	 * 
	 * @param server whether the check is done for the server.
	 * @return true if licensed.
	 */
	@Override
	public boolean isLicensed(boolean server) {
		// Always false in this base class; a subclass must override it to report a licensed
		// engine.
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
	public void setPluginDirectory(File pluginDirectory) {
		this.myDirectory = pluginDirectory;
	}

	@Override
	public boolean supportsInterface(IPlugin.Interface iface) {
		return iface == IPlugin.Interface.COMPUTE_ENGINE;
	}

	@Override
	public String getVersion() {
		return LicenseDictionary.getVersion();
	}

	@Override
	public JPanel getAboutPanel() {
		return null;
	}

	@Override
	public void release() {
	}

	@Override
	public void execute(PluginListener listener) throws IOException {
		
		// Set before the thread starts because run(), message() and both failed() overloads call
		// the listener without a null check.
		this.listener = listener;
		
		Thread processingThread = new Thread(this, getName() + " processing thread");
		// The handler is attached before start() so that Errors, which run() does not catch, still
		// reach the listener as a failure.
		processingThread.setUncaughtExceptionHandler(this);
		processingThread.start();	
	}

	@Override
	public void setWorkDirectory(File workDir) {
		this.workDir = workDir;
	}

	@Override
	public void addInputFile(String inputFileName, TransferrableFiles inputType) {
		// The CSF file is resolved against workDir, so setWorkDirectory() must come first; with a
		// null workDir, new File(null, name) is just a path relative to the process directory.
		if (inputType == TransferrableFiles.CSF) {
			inputSet.put(new File(workDir, inputFileName), TransferrableFiles.CSF);
		} else if (inputType == TransferrableFiles.EXTERNAL_MD_MAP) {
			// the IO external MD map is not put in the working directory
			inputSet.put(new File(inputFileName), TransferrableFiles.EXTERNAL_MD_MAP);
		} else {
			// Any other type is silently dropped when assertions are disabled.
			assert false : "Unexpected InputType: " + inputType;
		}
	}
	
	/**
	 * Returns the file with the TransferrableFiles.CSF type.
	 * 
	 * @return the file with the TransferrableFiles.CSF type, or null if there is none.
	 */
	protected File getInputFile() {
		// Returns the first CSF entry in insertion order. Re-adding an existing path replaces its
		// type but keeps its original position.
		for (File file : inputSet.keySet()) {
			if (inputSet.get(file) == TransferrableFiles.CSF) {
				return file;
			}
		}
		return null;
	}

	@Override
	public void setSettings(String fileName) {
		// Shares the map with the input files, so a settings file with the same name as an input
		// file replaces that entry's type.
		inputSet.put(new File(workDir, fileName), TransferrableFiles.SETTINGS);
	}

	@Override
	public SettingsBean getSettingsBean() throws IOException {
		return null;
	}

	@Override
	public boolean editSettings(String pluginDirectory, Component parentComponent) {
		return false;
	}
	
	@Override
	public void setParameters(String fileName) {
		inputSet.put(new File(workDir, fileName), TransferrableFiles.CUSTOM);
	}

	@Override
	public void sendTerminate(TerminateMethod terminate) {
		// Only recorded here. execute() must poll terminateRequest itself to stop early; run()
		// reads it only after execute() returns.
		terminateRequest = terminate;
	}
	
	@Override
	public int getNumberOfRequestedProcesses() {
		return numProcesses;
	}

	@Override
	public void setNumberOfRequestedProcesses(int nProcesses) {
		this.numProcesses = nProcesses;
	}

	@Override
	public void setCreateInputOnly(boolean createInputOnly) {
	}
	
	@Override
	public void setStepID(String stepID) {
		this.stepID = stepID;
	}
	
	@Override
	public void setUserName(String userName) {	
	}

	@Override
	public void setDockerContainer(DockerContainer dockerContainer) {
	}
	
	@Override
	public void cleanChemicalSample() throws IOException {		
	}
	
	@Override
	public boolean isIgnoreCoordinateUpdates() throws IOException {
		return false;
	}
	
	@Override
	public void run() {
		try {
			listener.jobStarted(new ProcedureEvent((String) null, getName(), ProcedureEventType.CE_STARTED));
			
			message(MessageChannel.DETAILS, getName() + "  " + new Date().toString());
			
			long before = System.currentTimeMillis();
			
			// run() does not report the output files. execute() must call finished() itself.
			boolean success = execute();

			long after = System.currentTimeMillis();
			
			// A terminate request wins over the result, so a stopped run is never reported as
			// successful.
			if (terminateRequest != null) {
				message(MessageChannel.DETAILS, "\n" + getName() + " stopped.");
			} else {
				if (success) {
					message(MessageChannel.DETAILS, "\n" + getName() + " finished successfully.");
				} else {
					message(MessageChannel.DETAILS, "\n" + getName() + " finished.");
				}
			}
			
			// Integer division drops the milliseconds. For example, 3725000 ms is 3725 s, giving 1
			// h, (3725-3600)/60 = 2 min and 3725-3600-120 = 5 s.
			long calcTime = (after - before)/1000L;
			long calcTimeHours = calcTime / 60L / 60L;
			long calcTimeMinutes = (calcTime - (calcTimeHours * 60L * 60L)) / 60L;
			long calcTimeSeconds = (calcTime - (calcTimeHours * 60L * 60L) - (calcTimeMinutes * 60L));
			
			// Fields are not zero-padded, so the example prints "Calculations took 1h2m5s".
			String timeMessage = String.format("Calculations took %sh%sm%ss", calcTimeHours, calcTimeMinutes, calcTimeSeconds);
			message(MessageChannel.DETAILS, timeMessage);
			
		} catch (Exception ex) {
			// This also catches exceptions thrown by the listener calls in this method, which are
			// then reported as CE_FAILED.
			failed(ex);
		}
	}
	
	@Override
	public void uncaughtException(final Thread t, final Throwable e) {
		// Only non-Exception throwables, such as Errors, normally get here. They are reported by
		// message text alone, which can be null.
		if (e instanceof Exception) {
			failed((Exception)e);
		} else {
			failed(e.getLocalizedMessage());
		}
	}

	/**
	 * Execute the calculations.
	 * 
	 * @return true if the calculations have completed successfully.
	 * @throws Exception if there was an error.
	 */
	protected abstract boolean execute() throws Exception;

	/**
	 * Notify the listener that the calculations have failed.
	 * 
	 * @param ex the exception with the reason for failure.
	 */
	protected void failed(final Exception ex) {
		log.error("Error in " + getName(), ex);
		ProcedureEvent info = new ProcedureEvent((String) null, getName(), ProcedureEventType.CE_FAILED);
		// The "Exception" key holds an Exception here, but a String in the other overload, so
		// readers must check its type.
		info.put("Exception", ex);
		listener.jobFailed(info);
	}
	
	/**
	 * Notify the listener that the calculations have failed.
	 * 
	 * @param message the message about the reason of failure.
	 */
	protected void failed(final String message) {
		log.info("{} failed due to {}", getName(), message);
		ProcedureEvent info = new ProcedureEvent((String) null, getName(), ProcedureEventType.CE_FAILED);
		info.put("Exception", message);
		listener.jobFailed(info);
	}

	
	/**
	 * Notify the listener that the calculations has finished. The output files are
	 * provided in the map supplied here.
	 * 
	 * @param outputFiles the output files for the calculations.
	 * @param exitValue the exit value of the calculations.
	 */
	protected void finished(final HashMap <File, TransferrableFiles> outputFiles, int exitValue) {
		// outputFiles must not be null because size() is called on it in both log lines.
		if (terminateRequest == null)
			log.info(getName() + " finished, exit code " + exitValue + ", " + outputFiles.size() + " output files");
		else 
			log.info(getName() + " finished due to terminate request, exit code " + exitValue + ", " + outputFiles.size() + " output files");		
		ProcedureEvent info = new ProcedureEvent((String) null, getName(), ProcedureEventType.CE_FINISHED);
		info.put("Compute Engine exit value", exitValue);
		info.put("Output files", outputFiles);
		listener.jobFinished(info);
	}
	
	/**
	 * Notify the listener about new message from the Compute Engine.
	 * 
	 * @param channel the channel to notify about.
	 * @param message the message to display on that channel.
	 */
	protected void message(MessageChannel channel, String message) {
		ProcedureEvent info = new ProcedureEvent((String) null, getName(), ProcedureEventType.CE_PROGRESS);
		// The channel prefix is prepended so the receiver can route the text to the right channel.
		info.put("StatusLog", channel.getChannelPrefix() + message);
		listener.jobProgressed(info);
	}
}
