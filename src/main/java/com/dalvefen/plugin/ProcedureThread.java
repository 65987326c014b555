/*
 * Pulls procedures from a shared queue, checks out every plugin license a procedure needs,
 * acquires processor permits and runs the procedure's steps one after another on their compute
 * engines. Engines report back through the PluginListener callbacks, which store the latest event
 * in recentEvent and release pluginEventSemaphore; processStep waits on that semaphore and then
 * advances, fails the procedure or forwards a termination request. Other threads call
 * terminateProcedure, which interrupts a permit wait, sends a kill straight to the engine or
 * injects a TERMINATE_REQUESTED event, depending on the thread's state. The loop ends according to
 * the quit request and then releases shutdownSemaphore once.
 */
package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.IComputeEngine.TerminateMethod;
import com.dalvefen.iplugin.IComputeEngine.TransferrableFiles;
import com.dalvefen.iplugin.PluginEventInfo;
import com.dalvefen.iplugin.PluginListener;
import com.scigress.install.License;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcedureThread extends Thread implements PluginListener {

    private static Logger m_log = LogManager.getLogger(ProcedureThread.class);
	/**
	 * Pause between queue scans in getNextProcedure when no procedure could be taken; 1000 means a
	 * rescan at most once per second.
	 */
	private static int PROCESS_QUEUE_INTERVAL = 1000;	//ms

	public enum State { INITIALIZING, 
						WAITING_FOR_PROCEDURE, 
						WAITING_FOR_LICENSE, 
						WAITING_FOR_PERMITS, 
						PROCESSING, 
						SHUTDOWN };
	/**
	 * BEFORE_NEXT stops the thread before it takes another procedure; ON_EMPTY_QUEUE lets it keep
	 * taking procedures until the queue is empty.
	 */
	public enum QuitRequest { BEFORE_NEXT, ON_EMPTY_QUEUE };

	private LinkedBlockingQueue<Procedure> procSource;
	private ProcedureListener listener;
	private Procedure currentProcedure;
	private IComputeEngine currentEngine;
	private HashMap<File, TransferrableFiles> outputFiles;
	/**
	 * Starts with zero permits, so processStep blocks until jobFinished, jobFailed or
	 * terminateProcedure releases one.
	 */
	private Semaphore pluginEventSemaphore;
	private AvailableThreads availableThreads;
	/**
	 * Permits held from availableThreads for the current procedure; reset to zero after each
	 * procedure or interruption.
	 */
	private int acquiredPermits;
	/**
	 * Latest engine or termination event, written under this object's monitor and cleared by
	 * processStep once handled.
	 */
	private ProcedureEvent recentEvent;
	private TerminateMethod requestedTerminateMethod;
	private State state = State.INITIALIZING;
	private Semaphore shutdownSemaphore;
	private QuitRequest quitRequest;
	    
	public ProcedureThread(String name, LinkedBlockingQueue<Procedure> procSource, AvailableThreads availableThreads, ProcedureListener listener, Semaphore shutdownSemaphore) {
		super(name);
		m_log.debug("Created Procedure Thread " + this );
		this.procSource = procSource;
		this.availableThreads = availableThreads;
		this.listener = listener;
		this.shutdownSemaphore = shutdownSemaphore;
				
		pluginEventSemaphore = new Semaphore(0);
		// LinkedHashMap keeps output files in the order the steps reported them.
		outputFiles = new LinkedHashMap<>();
	}
	
	public void run() {

		// getNextProcedure checks the same quit condition, so a null from it means the thread
		// should stop and this condition then ends the loop.
		while (quitRequest != QuitRequest.BEFORE_NEXT && (quitRequest != QuitRequest.ON_EMPTY_QUEUE || procSource.size() != 0)) {
			// get the procedure
			Procedure procedure = getNextProcedure();
			if (procedure == null) {
				continue;
			}
			currentProcedure = procedure;
			// acquire processors
			state = State.WAITING_FOR_PERMITS;
			boolean interrupted = false;

			int maxProcesses = 0;
			// Permits are sized by the most demanding step, not the sum, because steps run one
			// after another: steps requesting 2, 4 and 1 processes acquire 4 permits.
			for(int i=0; i < procedure.getStepCount(); i++){
				maxProcesses = Math.max(maxProcesses, procedure.getStep(i).getEngine().getNumberOfRequestedProcesses());
			}

			try {
				availableThreads.acquire(maxProcesses);
				acquiredPermits = maxProcesses;
				m_log.debug("Procedure " + procedure.getWorkDir().getName() +" acquired " + acquiredPermits + " permits");
			} catch (InterruptedException ie) {
				interrupted = true;
			}
			// isInterrupted also catches an interrupt that arrived after acquire returned, in
			// which case the permits are given back and the procedure is dropped.
			if (interrupted || isInterrupted()) {
				m_log.debug("Thread " + getName() + " interrupted! acquiredPermits=" + acquiredPermits);
				if (acquiredPermits > 0) {
					availableThreads.release(acquiredPermits);
					acquiredPermits = 0;
				}
				currentProcedure = null;
			} else {
				state = State.PROCESSING;
				// have the procedure process
				try {
					consume(procedure);
				} finally {
					checkinLicenses(procedure);
					availableThreads.release(acquiredPermits);
					acquiredPermits = 0;
					currentProcedure = null;
				}
			}
		}
		state = State.SHUTDOWN;
		// Lets whoever waits on shutdownSemaphore know this thread has left its loop.
		shutdownSemaphore.release();
	}

	private Procedure getNextProcedure() {
		while (quitRequest != QuitRequest.BEFORE_NEXT
				&& (quitRequest != QuitRequest.ON_EMPTY_QUEUE || procSource.size() != 0)) {

			// Locking on the class object serializes queue scans and license checkouts across all
			// threads of this class, so two threads cannot take the same procedure or split a set
			// of licenses between them.
			synchronized (getClass()) {
				Procedure proc = null;
				for (Iterator<Procedure> it = procSource.iterator(); it.hasNext();) {
					proc = it.next();
					
					ArrayList<PluginLicenseManager> checkouted = new ArrayList<>();//need to have license
					License.Feature currentEngine = null;
					try {
						boolean isBusy = false;
						PluginLicenseManager[] lmgrs = PluginLicenseManager4J.getPluginLicenseManagers(proc);
						for (int i = 0; i < lmgrs.length; i++) {
							// A procedure with any busy license manager is skipped and stays
							// queued, while later procedures in the queue may still be taken.
							if (lmgrs[i].isBusy()) {
								// can't checkout all, skip for now
								isBusy = true;
								break;
							}
						}
						if (isBusy) {
							continue;//check the next procedure
						}
						
						for (int i = 0; i < lmgrs.length; i++) {
							// The feature being checked out is remembered so a failure event can
							// name it.
							currentEngine = lmgrs[i].getFeature();
							lmgrs[i].checkout(); // need to have all licenses
							checkouted.add(lmgrs[i]);
						}
						// return the procedure to the calling thread
						// procedure should not be in the queue !
						it.remove();
						return proc;
					} catch (PluginLicenseException ex) {
					    m_log.debug("checkout failed " + proc);
						// check in any licenses that were checked out
						for (int i = 0; i < checkouted.size(); i++) {
							checkouted.get(i).checkin();
						}
						if (ex.isCheckoutTimedout()) {
							// remove from the queue
							procSource.remove(proc);
							// notify
							ProcedureEvent event  = new ProcedureEvent(
										proc.getID(),
										((currentEngine != null) ? currentEngine.name() : "unknown"),											
										ProcedureEventType.APPLICATION_ERROR);
									
							event.put("Exception", ex);
							proc.setState(ProcedureState.FAILED);
							listener.procedureFailed(event);
	
							m_log.error("Failed to get license for " + proc + ". " + ex.toString());
						}
					}
				}
			}
			// wait a second before looking for another procedure
			if (procSource.size() == 0)
				state = State.WAITING_FOR_PROCEDURE;
			else
				state = State.WAITING_FOR_LICENSE;
			// An interrupt only cuts the pause short; the quit condition is then rechecked.
			try {
				Thread.sleep(PROCESS_QUEUE_INTERVAL);
			} catch (InterruptedException e) {
				// just continue looping
			}
		}
		return null;
	}
	
	/**
	 * Errors are logged and swallowed so that, when called from the finally block in run, the
	 * permits are still released afterwards.
	 */
	private void checkinLicenses(Procedure proc) {
		try {
			PluginLicenseManager[] lmgrs = PluginLicenseManager4J.getPluginLicenseManagers(proc);
			m_log.debug("checkinLicenses: " + proc + ", " + lmgrs.length );
			for (int i = 0; i < lmgrs.length; i++) {
				// check in all licenses for this resource
				m_log.debug("checkin: " +  lmgrs[i]);
				lmgrs[i].checkin();
			}
		} catch (Exception ignore) {
			ignore.printStackTrace();
			m_log.error(ignore.toString());
		}
	}
	
	public boolean isReadyForProcedure() {
		return state == State.WAITING_FOR_PROCEDURE && procSource.size() == 0 && availableThreads.getAvailableCount() > 0;
	}


	/**
	 * Process the specified procedure. It is assumed that the procedure has a
	 * current engine, the engine's steps, the procedure's work directory, and
	 * input file are set as appropriate.
	 * 
	 * @param procedure
	 */
	private void consume(Procedure procedure) {
		m_log.debug("Thread " + getName() + " received procedure " + procedure.getWorkDir().getName() + " for calculation");
		procedure.setState(ProcedureState.STARTED);
		// Cleared so each procedure reports only the files its own steps produced.
		outputFiles.clear();
		listener.procedureStarted(new ProcedureEvent(procedure.getID(), null, ProcedureEventType.STARTED));

		// for each step in the procedure
		boolean procedureFailed = false;
		procedureFailed = processSteps(procedure);

		// when done notify listeners
		if (!procedureFailed) {
			// A stop request that ends without a failure is reported as STOPPED but still goes
			// through procedureFinished.
			if (procedure.getState() == ProcedureState.STOP_REQUESTED) {
				procedure.setState(ProcedureState.STOPPED);
			} else {
				procedure.setState(ProcedureState.FINISHED);
			}
			ProcedureEvent finishedEvent = new ProcedureEvent(procedure.getID(), null, ProcedureEventType.FINISHED);
			// The listener gets a copy, so clearing outputFiles for the next procedure does not
			// change the map it holds.
			HashMap<File, TransferrableFiles> copy = new LinkedHashMap<>(); 
			for (File file : outputFiles.keySet()) {
				copy.put(file, outputFiles.get(file));
			}
			finishedEvent.put("Output files", copy);
			listener.procedureFinished(finishedEvent);
		}
	}

	private boolean processSteps(Procedure procedure) {
		boolean procedureFailed = false;

		for (int i = 0; i < procedure.getStepCount(); i++) {
			ProcedureStep step = procedure.getStep(i);
			IComputeEngine engine = step.getEngine();  // use engine in the step to do needed calculation 
			engine.setStepID(step.getID());
			engine.setWorkDirectory(procedure.getWorkDir());
			engine.setDockerContainer(procedure.getDockerContainer());

			List<String> inputFileNames = procedure.getInputFileNames();
			// The first input file is added before settings and parameters, the remaining ones
			// after them.
			engine.addInputFile(inputFileNames.get(0), procedure.getInputType());
			
			for (String fileName : step.getFiles()) {
				TransferrableFiles fileType = step.getFileType(fileName);
				if (fileType == TransferrableFiles.SETTINGS) {
					engine.setSettings(fileName);
				} else if ( fileType == TransferrableFiles.CUSTOM ) {
					engine.setParameters(fileName);
				} else {
					assert false : "Unsupported file type " + fileType + " in procedure " + procedure.getMainInputFileName();
				}
			}
			
			// add other input files
			for (int j = 1; j < inputFileNames.size(); j++ ) {
				engine.addInputFile(inputFileNames.get(j), procedure.getInputType());
			}
			if ( procedure.isCreateInputOnly() ) {
                engine.setCreateInputOnly(true);
			}
			m_log.debug("Procedure " + procedure.getWorkDir().getName() + ": starting engine " + engine.getName());
			//start engine
			recentEvent = null;
			// Clearing recentEvent and draining permits before execute discards leftovers from the
			// previous step, so only this engine's callbacks, or a termination request, wake
			// processStep.
			pluginEventSemaphore.drainPermits();				
			
			try {
				// An IOException from execute fails the procedure at once and skips the remaining
				// steps.
				engine.execute(this);
			} catch ( IOException ioe ) {
				m_log.error("Engine execution error", ioe);
				
				ProcedureEvent event = new ProcedureEvent(procedure.getID(), engine.getName(), 
						ProcedureEventType.CE_FAILED);
				event.put("Exception", ioe);
				procedure.setState(ProcedureState.FAILED);
				listener.procedureFailed(event);		
				
				procedureFailed = true;
				break;
			}
			
			// wait for the engine to trigger communications
			// if engine returns exit value 0, go to next step
			// otherwise notify listeners that the procedure has failed
			procedureFailed  |= processStep(procedure,  engine);
			
			// The first failed step ends the procedure; later steps are never started.
			if ( procedureFailed ) {
				break;
			}
		}
		return procedureFailed;
	}

	/**
	 * Loops until the engine reports a finish or a failure, handling one event per pass and
	 * returning true when the procedure failed or was stopped.
	 */
	private boolean processStep(Procedure procedure, IComputeEngine engine) {
		currentEngine = engine;
		boolean procedureFailed = false;

		while (true) {
			try {
				// With the 10-second timeout, recentEvent is rechecked at least that often even
				// without a release; the result and any interrupt are ignored.
				pluginEventSemaphore.tryAcquire(10, TimeUnit.SECONDS);				
			} catch (InterruptedException ignore) {
			}
			ProcedureEvent handledEvent;
			synchronized (this) {
				// The snapshot lets the clearing step below remove only the event seen here, so an
				// event stored meanwhile by a callback survives to the next pass.
				handledEvent = recentEvent;
			}
				
			if (recentEvent != null && recentEvent.getType() == ProcedureEventType.CE_FINISHED) {
				// Output files of the step are merged into outputFiles; a file reported by a later
				// step replaces the earlier entry.
				HashMap<File, TransferrableFiles> stepOutputFiles = (HashMap<File, TransferrableFiles>) recentEvent.get("Output files");
				if (stepOutputFiles != null) {
					for (File file : stepOutputFiles.keySet()) {
						outputFiles.put(file, stepOutputFiles.get(file));
					}
				}

				Integer exitValue = (Integer) recentEvent.get("Compute Engine exit value");
				// A missing exit value counts as success; a non-zero one fails the procedure, or
				// marks it STOPPED if a stop was requested.
				if (exitValue != null && exitValue.intValue() != 0) {
					ProcedureEvent event = new ProcedureEvent(procedure.getID(), engine.getName(), 
							ProcedureEventType.CE_FAILED);
					event.put("Compute Engine exit value", exitValue);
					if (procedure.getState() == ProcedureState.STOP_REQUESTED) {
						procedure.setState(ProcedureState.STOPPED);
					} else {
						procedure.setState(ProcedureState.FAILED);
					}
					listener.procedureFailed(event);
					procedureFailed = true;
				}
				// move to the next step
				break;
			} else if (recentEvent != null
					&& (recentEvent.getType() == ProcedureEventType.CE_COMMUNICATION_ERROR ||
						recentEvent.getType() == ProcedureEventType.CE_DIED ||
						recentEvent.getType() == ProcedureEventType.CE_FAILED)) {
				if (procedure.getState() == ProcedureState.STOP_REQUESTED) {
					procedure.setState(ProcedureState.STOPPED);
				} else {
					procedure.setState(ProcedureState.FAILED);
				}
				listener.procedureFailed(recentEvent);
				procedureFailed = true;
				// stop the procedure
				break;
			} else if (recentEvent != null && recentEvent.getType() == ProcedureEventType.TERMINATE_REQUESTED) {
				// let the engine know that is needs to be stopped using the specified method
				m_log.debug("Thread " + getName() + " calculating procedure " + procedure.getID() + " processes "
						+ requestedTerminateMethod.toString() + " request");
				// A termination request does not leave the loop; the thread keeps waiting for the
				// engine to report a finish or a failure.
				engine.sendTerminate(requestedTerminateMethod);
			} else if (recentEvent != null) {
				//unhandled event
				m_log.warn("Unhandled event: " + recentEvent.getType());				
			}
			synchronized (this) {
				if (recentEvent == handledEvent) {
					recentEvent = null;
				}
			}
		}
	
		// cleanup for the next step
		currentEngine = null;
		
		return procedureFailed;
	}


	public boolean isCurrentProcedure(Procedure procedure) {
		return procedure == currentProcedure;
	}


	public String getCurrentProcedureID() {
		return currentProcedure != null ? currentProcedure.getID() : null;		
	}


	/**
	 * Signal the thread that it should take an action (interrupt or pass a termination request to the engine)
	 * @param method
	 * @return returns true if this thread is currently acquiring permits
	 */
	public boolean terminateProcedure(TerminateMethod method) {
		
		m_log.debug("Thread " + getName() + " got " + method.toString() + " request");
		boolean cancelled = false;
		// KILL_ALL_NOW goes straight to the running engine in any state, and does nothing when no
		// engine is running.
		if (method == TerminateMethod.KILL_ALL_NOW) {
			// for this kind of termination the request goes straight to the running engine
			if (currentEngine != null) {
				currentEngine.sendTerminate(method);
			}
		} else if (state == State.WAITING_FOR_PERMITS) {
			// The interrupt makes acquire in run throw, so the procedure is dropped without
			// running; only this branch returns true.
			interrupt();
			cancelled = true;
		} else if (state == State.PROCESSING) {
			requestedTerminateMethod = method;
			if (currentProcedure != null)
				currentProcedure.setState(ProcedureState.STOP_REQUESTED);
			// The termination event is only stored when no engine event is pending, so an
			// unhandled finish or failure is not overwritten.
			synchronized (this) {
				if (recentEvent == null) {
					recentEvent = new ProcedureEvent(currentProcedure != null ? currentProcedure.getID() : null, null, ProcedureEventType.TERMINATE_REQUESTED);
				}
			}
			// Wakes processStep so it handles the termination event without waiting for its
			// timeout.
			pluginEventSemaphore.release();
		} else {
			m_log.warn("Thread " + getName() + " got " + method.toString() + " request while in " + this.state + " mode"); 
		}
		return cancelled;
	}

	/***************************
	 * PluginListener Methods  *
	 ***************************/
	public void jobStarted(PluginEventInfo info) {
		m_log.debug("Engine " + info.getPluginName() + " started successfully");
	}

	public void jobProgressed(PluginEventInfo info) {
		ProcedureEvent event = null;

		if (info instanceof ProcedureEvent) {
			event = (ProcedureEvent) info;
		} else {
			// Plain event info is wrapped as a CE_PROGRESS event.
			event = new ProcedureEvent(info, null, ProcedureEventType.CE_PROGRESS);
		}
		if (currentProcedure != null && event != null) {
			event.setProcedureID(currentProcedure.getID());

			listener.procedureProgressed(event);
		} else {
		    m_log.warn("jobProgressed arrived but currentProcedure is null");
		}
	}

	public void jobFinished(PluginEventInfo info) {
		ProcedureEvent event = null;

		if (info instanceof ProcedureEvent) {
			event = (ProcedureEvent) info;
		} else {
			event = new ProcedureEvent(info, null, ProcedureEventType.CE_FINISHED);
		}

		synchronized (this) {
			// The event is stored before the semaphore is released, so processStep sees it when it
			// wakes.
			recentEvent = event;
		}
		if (currentProcedure != null && event != null) {
			event.setProcedureID(currentProcedure.getID());
			
			// Step completion is reported here; procedure-level success or failure is decided
			// later by processStep.
			listener.stepFinished(event);
		}
		pluginEventSemaphore.release();
	}
	
	public void jobFailed(PluginEventInfo info) {
		ProcedureEvent event = null;

		if (info instanceof ProcedureEvent) {
			event = (ProcedureEvent) info;
		} else {
			event = new ProcedureEvent(info, null, ProcedureEventType.CE_FAILED);
		}

		synchronized (this) {
			recentEvent = event;
		}
		
		// No listener is notified here; processStep reports the failure through procedureFailed.
		if (currentProcedure != null && event != null) {
			event.setProcedureID(currentProcedure.getID());
		}
		pluginEventSemaphore.release();
	}

	public String toString() {
		String message = getName() + " is " + state.name();
		if (currentProcedure != null) {
			message = message + " " + currentProcedure.getMainInputFileName();
		}
		return message;
	}

	/**
	 * The request is only read between procedures and between queue scans, so a running procedure
	 * finishes first.
	 */
	public void setQuitRequest(QuitRequest quitRequest) {
		this.quitRequest = quitRequest;
	}

}
