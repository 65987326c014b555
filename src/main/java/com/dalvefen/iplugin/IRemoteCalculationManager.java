package com.dalvefen.iplugin;

import com.dalvefen.plugin.EngineInfo;
import com.dalvefen.plugin.Procedure;
import com.dalvefen.plugin.ProcedureEvent;
import com.dalvefen.plugin.RemoteProcedureListener;
import com.dalvefen.plugin.ServerCommunicationException;
import com.dalvefen.plugin.StateDate;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Remote counterpart of running an engine locally. Jobs are identified by the String id that
 * submitJob returns.
 */
public interface IRemoteCalculationManager {
	// number of milliseconds to wait before checking to see if any entries in the queue need changing to indicate that they are in progress and thus need
	// updating of their status files

	public final static int CHECK_FOR_QUEUE_STATUS_FILES_DELTA = 3000;

	// how many tries per queue cycle for reading batch status files

	public final static int CHECK_FOR_QUEUE_STATUS_FILES_LIMIT = 20;

	/**
	 * The single-node throttle is ten times shorter than the queue throttle: 300 against 3000.
	 */
	public final static int THROTTLE_QUEUE_QUERYING = 3000;

	public final static int THROTTLE_SINGLE_NODE_QUERYING = 300;

	/** Submits the job to a remote calculation service. */
	public String submitJob(Procedure serializedProcedure) throws IOException;

	public void terminateJob(String jobID, IComputeEngine.TerminateMethod terminateAndReturnResults) throws ServerCommunicationException;

	public Map<String, StateDate> getJobsStatus(String listCommand);

	public EngineInfo[] getEnginesInfo() throws RemoteException;

	public URI getServiceURI();

	public ProcedureEvent[] getJobStatus(String jobID) throws ServerCommunicationException;

	/**
	 * Each entry in transferredFiles maps a file to its TransferrableFiles kind.
	 */
	public void getJobResults(String jobID, String resultsLocation, RemoteProcedureListener localProcedureListener, Map<File, IComputeEngine.TransferrableFiles> transferredFiles) throws IOException;

	public void removeRemoteFiles(final String jobID);
}
