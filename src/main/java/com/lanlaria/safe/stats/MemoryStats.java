/*
 * Snapshot of free and total memory with the time it was taken.
 */
package com.lanlaria.safe.stats;

public interface MemoryStats {
	
	public long getTimeAt();
	
	public long getFree();
	
	public long getTotal();
}
