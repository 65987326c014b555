package com.dalvefen.dataio.qeif;

/**
 * Enum used to describe the status of calculation e.g. success, error.
 */
public enum QECalcStatus {

	/**
	 * Calculation successfully completed
	 */
	SUCCESS,
	/**
	 * Calculation finished with error.
	 */
	ERROR,
	/**
	 * Calculation failed due to convergence problem in SCF phase
	 */
	SCF_CONVERGENCE_ERROR,
	/**
	 * Calculation failed due to ionic (geometry) optimization failing to converge.
	 */
	ION_CONVERGENCE_ERROR,
	/**
	 * Calculation failed due to convergence problems other than the two listed.
	 */
	CONVERGENCE_ERROR,
	/**
	 * Calculation was stopped or timed out.
	 */
	STOPPED_OR_TIMEDOUT,
	/**
	 *	Unknown status of calculation.
	 */
	UNKNOWN;
	
	public static QECalcStatus forExitCode(int exitCode) {
		if (exitCode==0) {
			return SUCCESS;
		}
		if (exitCode==1) {
			return ERROR;
		}
		if (exitCode==2) {
			return SCF_CONVERGENCE_ERROR;
		}
		if (exitCode==3) {
			return ION_CONVERGENCE_ERROR;
		}
		// Order matters: codes 0 to 3 are already handled, so this takes 4 to 127 and every
		// negative code, such as -1. Codes 128 to 254 and above 255 fall through to UNKNOWN.
		if (exitCode<=127) {
			return CONVERGENCE_ERROR;
		}
		if (exitCode==255) {
			return STOPPED_OR_TIMEDOUT;
		}
		return UNKNOWN;
	}
	
	public boolean isConvergenceError() {
		// Plain ERROR is not counted as a convergence error.
		return this==SCF_CONVERGENCE_ERROR ||
				this==ION_CONVERGENCE_ERROR ||
				this==CONVERGENCE_ERROR;
	}
}
