/*
 * Process-wide counters for calls and resources. They are kept in one private instance and changed
 * only through static synchronized methods, so all updates and reads share the class lock. Other
 * code reports events such as calls received, status changes, and resources loaded, paused or
 * blocked. It reads figures back through getCallStats, getResourceStats and getMemoryStats. Each
 * of these stamps the request time and copies the current values into a new serialisable snapshot,
 * which does not change when the counters move on.
 */
package com.lanlaria.safe.stats;

import com.lanlaria.safe.objects.ResourceStatus;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class SafeStats
{
	private static final String INTERNALVERSION = "1.0";
	
	private static final SafeStats INSTANCE = new SafeStats();
	
	// calls 
	private volatile int callsReceived;
	private volatile int callsInherited;
	/**
	 * Each set holds a call ID once, so a call retried twice counts once in totalRetried.
	 */
	private Set callsRetried = new HashSet();
	private Set callsPurged = new HashSet();
	private Set callsKilled = new HashSet();
	/**
	 * Maps each call ID to its latest status. Only IDs present here can be recorded as killed or
	 * purged.
	 */
	private Map currentCalls = new HashMap();
	
	// memory
	// no values are stored
	
	// resources
	private volatile boolean resMgrRunning;
	private volatile int deviceRes;
	private volatile int workerRes;
	private volatile int resWorking;
	private volatile int resCheckedOut;
	private volatile int resReserved;
	private volatile int resRequested;
	private volatile int resPaused;
	private volatile int resBlocked;
	
	// time
	private volatile long timeReq;
	
	
	private SafeStats()
	{
	}
	
	public static synchronized CallStats getCallStats()
	{
		INSTANCE.timeReq = System.currentTimeMillis();
		return new CallStatsImpl();
	}
	
	public static synchronized MemoryStats getMemoryStats()
	{
		INSTANCE.timeReq = System.currentTimeMillis();
		return new MemoryStatsImpl();
	}
	
	public static synchronized ResourceStats getResourceStats()
	{
		INSTANCE.timeReq = System.currentTimeMillis();
		return new ResourceStatsImpl();
	}
	
	public static synchronized void callReceived()
	{
		INSTANCE.callsReceived++;
	}
	
	public static synchronized void callInherited()
	{
		INSTANCE.callsInherited++;
	}
	
	public static synchronized void callKilled(int callID)
	{
		// A call unknown to currentCalls is ignored, so setCallStatus must have recorded it first.
		// Killing a call moves it out of the current counts into the killed set.
		Integer cID = new Integer(callID);
		
		if(!INSTANCE.currentCalls.containsKey(cID))
		{
			return;
		}
		
		INSTANCE.currentCalls.remove(cID);
		INSTANCE.callsKilled.add(cID);
	}
	
	public static synchronized void callPurged(int callID)
	{
		Integer cID = new Integer(callID);
		
		// Same rule as callKilled: only tracked calls move to the purged set.
		if(!INSTANCE.currentCalls.containsKey(cID))
		{
			return;
		}
		
		INSTANCE.currentCalls.remove(cID);
		INSTANCE.callsPurged.add(cID);
	}
	
	public static synchronized void setCallStatus(int callID, int callStatus)
	{
		Integer cID = new Integer(callID);
		
		// Overwrites any earlier status for the same call, so each call is counted under one
		// status only.
		INSTANCE.currentCalls.put(cID, new Integer(callStatus));
		
		// status 8 marks a retried call
		if(callStatus == 8)
		{
			INSTANCE.callsRetried.add(cID);
		}
	}
	
	public static synchronized void setNumWorkers(int numOfWorkers)
	{
		// Replaces the worker count outright, whereas resourceLoaded and resourceRemoved adjust it
		// by one.
		INSTANCE.workerRes = numOfWorkers;
	}
	
	public static synchronized void resourcePaused()
	{
		// The paused, blocked and working counters are not clamped, so each increment needs a
		// matching decrement to stay at or above zero.
		INSTANCE.resPaused++;
	}
		
	public static synchronized void resourceUnPaused()
	{
		INSTANCE.resPaused--;
	}
	
	public static synchronized void resourceBlocked()
	{
		INSTANCE.resBlocked++;
	}
	
	public static synchronized void resourceUnBlocked()
	{
		INSTANCE.resBlocked--;
	}
	
	public static synchronized void resourceLoaded(boolean isWorker)
	{
		if(isWorker)
		{
			INSTANCE.workerRes++;
		}
		else
		{
			INSTANCE.deviceRes++;
		}
	}
	
	public static synchronized void resourceRemoved(boolean isWorker)
	{
		if(isWorker)
		{
			INSTANCE.workerRes--;
		}
		else
		{
			INSTANCE.deviceRes--;			
		}
	}
	
	public static synchronized void resourceWorking()
	{
		INSTANCE.resWorking++;
	}
	
	public static synchronized void resourceIdle()
	{
		INSTANCE.resWorking--;
	}
	
	public static synchronized void zeroResources(boolean resetWorkingToo)
	{
		INSTANCE.resWorking = 0;
		INSTANCE.resCheckedOut = 0;
		INSTANCE.resReserved = 0;
		INSTANCE.resRequested = 0;
		
		// The flag clears the worker count. The working count is cleared regardless of the flag.
		if(resetWorkingToo)
		{
			INSTANCE.workerRes = 0;
		}
	}
	
	/**
	 * Clears only the blocked, paused and device counts. Calling this together with
	 * zeroResources(true) resets every resource counter except the running flag.
	 */
	public static synchronized void zeroAllResources()
	{
		INSTANCE.resBlocked = 0;
		INSTANCE.resPaused = 0;
		INSTANCE.deviceRes = 0;
	}
	
	/**
	 * Moves one resource from its old state to its new one: the old count drops, floored at zero,
	 * and the new count rises. NONE or null on either side touches no counter. E.g. RESERVED to
	 * CHECKED_OUT takes reserved from 3 to 2 and checked out from 0 to 1.
	 */
	public static synchronized void setResourceStatus(ResourceStatus oldState, ResourceStatus newState)
	{
		// alter our saved state
		if(oldState == ResourceStatus.CHECKED_OUT)
		{
			INSTANCE.resCheckedOut--;
			if(INSTANCE.resCheckedOut < 0)
			{
				INSTANCE.resCheckedOut = 0;
			}
		}
		else if(oldState == ResourceStatus.RESERVED)
		{
			INSTANCE.resReserved--;
			if(INSTANCE.resReserved < 0)
			{
				INSTANCE.resReserved = 0;
			}
		}
		else if(oldState == ResourceStatus.REQUESTED)
		{
			INSTANCE.resRequested--;
			if(INSTANCE.resRequested < 0)
			{
				INSTANCE.resRequested = 0;
			}
		}
		
		
		if(newState == ResourceStatus.CHECKED_OUT)
		{
			INSTANCE.resCheckedOut++;
		}
		else if(newState == ResourceStatus.RESERVED)
		{
			INSTANCE.resReserved++;
		}
		else if(newState == ResourceStatus.REQUESTED)
		{
			INSTANCE.resRequested++;
		}
	}
	
	public static synchronized void resourceManagerRunning(boolean state)
	{
		INSTANCE.resMgrRunning = state;
	}
	
	
	private static final class ResourceStatsImpl implements ResourceStats, Serializable
	{
	
		private long timeAtMs;
		private boolean running;
		private int devices;
		private int workers;
		private int working;
		private int checkedOut;
		private int reserved;
		private int requested;
		private int blocked;
		private int paused;		
		
		/**
		 * Runs inside getResourceStats while the class lock is held, so all fields come from one
		 * consistent moment.
		 */
		private ResourceStatsImpl()
		{
			this.timeAtMs = INSTANCE.timeReq;
			this.devices = INSTANCE.deviceRes;
			this.workers = INSTANCE.workerRes;
			this.working = INSTANCE.resWorking;
			this.checkedOut = INSTANCE.resCheckedOut;
			this.reserved = INSTANCE.resReserved;
			this.requested = INSTANCE.resRequested;
			this.running = INSTANCE.resMgrRunning;
			this.blocked = INSTANCE.resBlocked;
			this.paused = INSTANCE.resPaused;
		}
		
		public long getTimeAt()
		{
			return this.timeAtMs;
		}
		
		public int totalDevices()
		{
			return this.devices;
		}
		
		public int totalWorkers()
		{
			return this.workers;
		}
		
		public int totalWorking()
		{
			return this.working;
		}
		
		public int totalCheckedOut()
		{
			return this.checkedOut;
		}
		
		public int totalReserved()
		{
			return this.reserved;
		}
		
		public int totalRequested()
		{
			return this.requested;
		}
		
		public int totalBlocked()
		{
			return this.blocked;
		}
		
		public int totalPaused()
		{
			return this.paused;
		}		
		
		public boolean isRunning()
		{
			return this.running;
		}
	}
	
	
	private static final class CallStatsImpl implements CallStats, Serializable
	{
		private long timeAtMs;
		private int received;
		private int inherited;
		private int[] retried;
		private int[] purged;
		private int[] killed;
		private Map count;
		
		/**
		 * Counts current calls per status. E.g. calls 5 and 6 at status 1 and call 7 at status 8
		 * give {1:2, 8:1}, so currentCalls(1) is 2 and currentCalls(3) is 0.
		 */
		private CallStatsImpl()
		{
			this.count = new HashMap();
			this.timeAtMs = INSTANCE.timeReq;
			this.received = INSTANCE.callsReceived;
			this.inherited = INSTANCE.callsInherited;
			
			/*
			 *
			 * Build our call status list
			 */
			Iterator currentIDs = INSTANCE.currentCalls.keySet().iterator();
			
			while(currentIDs.hasNext())
			{
				Object status = INSTANCE.currentCalls.get(currentIDs.next());
				
				if(this.count.containsKey(status))
				{
					this.count.put(status, new Integer(((Integer)this.count.get(status)).intValue() + 1));
				}
				else
				{
					this.count.put(status, new Integer(1));
				}
			}
			
			this.retried = toIntArray(INSTANCE.callsRetried);
			this.purged = toIntArray(INSTANCE.callsPurged);
			this.killed = toIntArray(INSTANCE.callsKilled);
		}
		
		/**
		 * Copies the IDs in the set's iteration order, which a HashSet does not fix, so the arrays
		 * are unordered.
		 */
		private int[] toIntArray(Set idSet)
		{
			int[] array = new int[idSet.size()];
			int i = 0;
			
			Iterator intObjects = idSet.iterator();
			
			while(intObjects.hasNext())
			{
				array[i++] = ((Integer)intObjects.next()).intValue();
			}
			
			return array;
		}
		
		public long getTimeAt()
		{
			return this.timeAtMs;
		}
		
		public int totalReceived()
		{
			return this.received;
		}
		
		public int totalInherited()
		{
			return this.inherited;
		}
		
		public int totalRetried()
		{
			return this.retried.length;
		}
		
		public int totalPurged()
		{
			return this.purged.length;
		}
		
		public int totalKilled()
		{
			return this.killed.length;
		}
		
		/**
		 * Returns the snapshot's own array, so a caller that changes it changes what later calls
		 * on this snapshot see.
		 */
		public int[] callsRetried()
		{
			return this.retried;
		}
		
		public int[] callsPurged()
		{
			return this.purged;
		}
		
		public int[] callsKilled()
		{
			return this.killed;
		}
		
		public int currentCalls(int callStatus)
		{
			Integer cs = new Integer(callStatus);
			
			if(count.containsKey(cs))
			{
				return ((Integer)this.count.get(cs)).intValue();
			}
			
			return 0;
		}
	}
	
	
	private static final class MemoryStatsImpl implements MemoryStats, Serializable
	{
		private long timeAtMs;
		private long free;
		private long total;
		
		private MemoryStatsImpl()
		{
			this.timeAtMs = INSTANCE.timeReq;
			// Read from the JVM Runtime at the moment of the request, not from stored counters.
			this.free = Runtime.getRuntime().freeMemory();
			this.total = Runtime.getRuntime().totalMemory();
		}

		public long getFree()
		{
			return this.free;
		}

		public long getTotal()
		{
			return this.total;
		}

		public long getTimeAt()
		{
			return this.timeAtMs;
		}
	}
}
