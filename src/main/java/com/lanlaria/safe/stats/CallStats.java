/*
 * Serialisable snapshot of call counters: totals, IDs of retried, purged and killed calls, and
 * current calls per status.
 */
package com.lanlaria.safe.stats;

import java.io.Serializable;

public interface CallStats extends Serializable
{
	public long getTimeAt();

	public int totalReceived();
	
	public int totalInherited();
	
	public int totalRetried();
	
	public int totalPurged();
	
	public int totalKilled();
	
	public int[] callsRetried();
	
	public int[] callsPurged();
	
	public int[] callsKilled();
	
	public int currentCalls(int callStatus);
}
