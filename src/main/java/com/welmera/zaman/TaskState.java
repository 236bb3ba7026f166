/*
 * FINISHED and FAILED are reached only by compare-and-set from RUNNING, so they never overwrite
 * CANCELLED.
 */
package com.welmera.zaman;

/**
 * The states a PlaylistFile load or save, or a PlaylistExpander build, goes through: PENDING until
 * it starts, then RUNNING, then FINISHED or FAILED. CANCELLED may be set from another thread at
 * any time and is kept.
 */
public enum TaskState
{
	PENDING,
	RUNNING,
	FINISHED,
	FAILED,
	CANCELLED
}
