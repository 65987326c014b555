package com.dalvefen.plugin;

/**
 * Parallelization capability of a compute engine plugin.
 */
public enum ParallelStatus {
	/** Determines that a compute engine needs just 1 processor core. */
	SERIAL,
	/**
	 * Algorithm is parallel but only for a single compute node. Does not scale
	 * across multiple compute nodes.
	 */
	NODE_PARALLEL,
	/** Algorithm scales across multiple compute nodes */
	INTER_NODE_PARALLEL
}
