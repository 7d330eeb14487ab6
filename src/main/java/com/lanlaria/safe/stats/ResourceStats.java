/*
 * Snapshot of resource counts by kind and state, plus whether the resource manager was running,
 * with its time.
 */
package com.lanlaria.safe.stats;

public interface ResourceStats
{
	public long getTimeAt();

	public int totalDevices();
	
	public int totalWorkers();
	
	public int totalWorking();
	
	public int totalCheckedOut();
	
	public int totalReserved();
	
	public int totalRequested();
	
	public int totalPaused();
	
	public int totalBlocked();
	
	public boolean isRunning();
}
