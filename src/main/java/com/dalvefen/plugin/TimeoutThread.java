package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread that is used to check if the procedures that have timeout set are taking too long.
 * If so, a Terminate request is sent to the plugin belonging to that procedure.
 *  
 */
public class TimeoutThread extends Thread {
	
	private static final Logger log = LogManager.getLogger(TimeoutThread.class);
	
	/**
	 * Sleep time between checks for timeout.
	 */
	private static final long SLEEP_TIME = 500;	// 0.5 seconds
	
	/**
	 * Procedure manager thread to send terminate requests to.
	 */
	private ProcedureManager procManager;
	
	/**
	 * Procedures that are possibly be terminated. Procedures with null timeout are not included,
	 * to limit the size of the list.
	 */
	private Set<Procedure> managedProcedures;
	
	/**
	 * Create a new timeout thread for the procedures that are managed by the given procedure manager.
	 * 
	 * @param procManager the procedure manager to send 'terminate' request to.
	 */
	public TimeoutThread(ProcedureManager procManager) {
		super("Timeout thread");
		this.procManager = procManager;
	}
	
	/**
	 * Add a procedure to the 'managed list' so that it will be checked for timeout.
	 * 
	 * @param proc the procedure to add to the list.
	 */
	public synchronized void addProcedure(Procedure proc) {
		// Procedures without a timeout are never tracked. If none has one, the thread is never
		// started.
		if (proc.getTimeout() != null) {
			// Created lazily. run() relies on it being non-null, which holds because start() is
			// only reached after this point.
			if (managedProcedures == null) {
				managedProcedures = Collections.synchronizedSet(new HashSet<Procedure>());
			}
			// The method is synchronized, so two concurrent first additions cannot both see
			// State.NEW and call start() twice.
			managedProcedures.add(proc);
			
			// start the thread when the first procedure is added
			if (getState() == Thread.State.NEW)
				this.start();
		}
	}
		
	@Override
	public void run() {
		// The loop never exits; an interrupt only cuts the current sleep short.
		while (true) {

			// remove finished procedures, terminate timed out ones
			Set<Procedure> tmp;
			// Iterating a synchronizedSet needs its lock, so a copy is taken under it. Removing
			// from the live set inside the loop is then allowed.
			synchronized (managedProcedures) {
				tmp = new HashSet<>(managedProcedures);
			}
			for (Procedure proc : tmp) {
				ProcedureState currentState = proc.getState();
				
				// Finished procedures are dropped without a terminate request.
				if (currentState.isDone()) {
					managedProcedures.remove(proc);
				} else if (currentState.isBeingProcessed()) {
					
					// The clock runs from STARTED. For example, a start at 1000 ms with a timeout
					// of 5 SECONDS gives a deadline of 6000 ms.
					Date startTime = proc.whenHappened(ProcedureState.STARTED);
					long deadline = startTime.getTime() + proc.getTimeoutUnits().toMillis(proc.getTimeout());
					long now = System.currentTimeMillis();
					
					if (now >= deadline) {
						log.warn(String.format("Procedure %s timed out, sending terminate", proc.getWorkDir().getName()));
						// The procedure is removed right after, so only one terminate request is
						// ever sent for it.
						procManager.terminateProcedure(proc.getID(), IComputeEngine.TerminateMethod.KILL_AND_DISCARD_FILES);
						managedProcedures.remove(proc);
					}
				}
			}
			try {
				// Termination can come up to 0.5 s (plus the time of one pass) after the deadline.
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				// continue to investigate
			}
		}
	}
}
