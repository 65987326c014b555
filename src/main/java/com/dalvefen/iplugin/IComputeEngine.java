package com.dalvefen.iplugin;

import com.dalvefen.plugin.settings.SettingsBean;

import java.io.File;
import java.io.IOException;

/**
 * Main interface between plugin add-on modules and main program. Plugin modules must provide implementation.
 */
public interface IComputeEngine extends IPlugin {

	/**
	 * Main method can be implemented as separate thread in parent class or directly executed by main program thread. Main method must account for possibility that calculations maybe interrupted async (by client request), and terminate / clean everything appropriately.
	 */
	public void execute(PluginListener listener) throws IOException;

	public void setWorkDirectory(File wd);

	public void addInputFile(String communicationFileName, TransferrableFiles avaialbleType);

	public void setSettings(String serializedSettings);

	public SettingsBean getSettingsBean() throws IOException;

	public boolean editSettings(String serializedSettings, java.awt.Component owner);

	public void setParameters(String task);

	/**
	 * Each code must stay unique, because byCode returns the first constant whose code matches.
	 */
	public static enum TransferrableFiles {
		CSF("mol"), SETTINGS("set"), CUSTOM("cus"), ISOSURFACE("sur"), MAPFILE("ass"), EXTERNAL_MD_MAP("map"), MD_ANALYSIS("mda"), FOLDER("fol"), PB_POTENTAL("pb");

		private String code;

		private TransferrableFiles(String code) {
			this.code = code;
		}

		public String code() {
			return code;
		}

		/**
		 * Matching is exact and case-sensitive, and there is a linear scan over all values. An
		 * unknown or null code returns null rather than throwing, so callers must check.
		 */
		public static TransferrableFiles byCode(String code) {
			for (TransferrableFiles c : TransferrableFiles.values())
				if (c.code().equals(code))
					return c;

			return null;
		}
	}

	public void sendTerminate(TerminateMethod terminateAndReturnResults);

	public int getNumberOfRequestedProcesses();

	public void setNumberOfRequestedProcesses(int requestedNumberOfProcesses);

	public void setCreateInputOnly(boolean createInputOnly);

	/**
	 * This hex literal is above Integer.MAX_VALUE, so as an int it is negative. Compare exit codes
	 * against this constant rather than against a positive literal.
	 */
	public int MISSING_DEPENDENCY_EXIT_CODE = 0xC0000135;

	public int ACCEPTABLE_PATH_LENGTH = 242;

	public void setStepID(String stepID);

	public void setUserName(String userName);

	public void setDockerContainer(com.scigress.DockerContainer dockerContainer);

	public enum MessageChannel {
		TASK_NAME(1), TASK_STATUS(2), DETAILS(3);

		private int channelNumber;

		private MessageChannel(int channelNumber) {
			this.channelNumber = channelNumber;
		}

		/**
		 * For example, DETAILS gives "[3]". Channel numbers must stay distinct so that prefixes
		 * can be told apart.
		 */
		public String getChannelPrefix() {
			return "[" + channelNumber + "]";
		}

	}

	/**
	 * Passed to sendTerminate and to IRemoteCalculationManager.terminateJob. Adding a value means
	 * both sides must handle it.
	 */
	public static enum TerminateMethod {
		STOP_AND_RETURN_FILES, KILL_AND_RETURN_FILES, KILL_AND_DISCARD_FILES, KILL_ALL_NOW;
	}

	public void cleanChemicalSample() throws IOException;

	public boolean isIgnoreCoordinateUpdates() throws IOException;

}
