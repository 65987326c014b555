package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;

import java.io.File;
import java.util.HashMap;

/**
 * Callbacks from the CE Manager side. In AbstractEngine, done, failed, communicationException and
 * a non-zero manager exit each end the job, and only the first of them reaches the plugin
 * listener. Coordinate keys are atom numbers from 0, with x, y, z values.
 */
public interface CEEventListener {

	/**
	 * Called when CE Manager is connected.
	 */
	public abstract void ceMgrConnected();

	/**
	 * Called when CE Manager did not connect in time.
	 */
	public abstract void ceMgrDidNotConnect();

	/**
	 * Called when CE Manager reports its PID.
	 */
	public abstract void pid( int ceMgrPID );

	/**
	 * Called when job passes a message to be shown to user.
	 * @param message
	 */
	public abstract void message(String message);

	/**
	 * Called when CE Manager encounters a communication exception.
	 * @param ex
	 */
	public abstract void communicationException(Exception ex);

	/**
	 * Called when a job is completed.
	 * @param outputFiles
	 */
	public abstract void done(HashMap<File, IComputeEngine.TransferrableFiles> outputFiles);

	/**
	 * Called when a job failed.
	 * @param outputFiles
	 */
	public abstract void failed(HashMap<File, IComputeEngine.TransferrableFiles> outputFiles);

	/**
	 * Called when coordinates are updated.
	 * coordinate updates come in the map where each set has 3 double values x,y,z
	 * and for each update entry the map contains a new item (can replace old values)
	 * with key being integer atom number starting from 0 and values array of doubles.
	 * @param values
	 */
	public abstract void coordinates(HashMap<Integer, double[]> values);

	/**
	 * Called when something else has to do with the Chemical Sample.
	 */
	public abstract void updateChemicalSample();

}
