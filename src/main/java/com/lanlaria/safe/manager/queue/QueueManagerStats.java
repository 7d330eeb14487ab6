/*
 * Keeps process-wide call statistics in one shared instance: counts of calls by state, message
 * counts, timing totals and a fixed-size ring of recently finished calls. stateChanged moves
 * counts from one state to another. addCall writes a finished call into the ring and adds to the
 * timing totals. The per-hour rate getters read rolling windows that restart after 30 seconds
 * without activity. Every public method is synchronized on the instance, so counters and the ring
 * change together. The constructor reads its settings from SystemManager properties when the class
 * initializes.
 */
package com.lanlaria.safe.manager.queue;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeQueueException;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.utils.SafeLogger;

import java.util.ArrayList;

public class QueueManagerStats
{
	/**
	 * Parallel lists: slot i of callID holds the Integer id of the Call in slot i of callCache,
	 * and unfilled slots hold plain Object placeholders.
	 */
	private ArrayList callID, callCache;
	/**
	 * currentPos is the next slot to overwrite and wraps at cacheSize; currentSize counts filled
	 * slots and stops growing at cacheSize.
	 */
	private int cacheSize, currentPos=0, currentSize;
	private long completed=0, failed=0, failedInQ=0, failedByMgr=0, failedInFunc=0;
	private long retried=0, retryCompleted=0, retryFailed=0, waiting=0, executing=0;
	private long submitted=0, suspect=0, calls=0, jmsMessages=0, controlCenterMessages=0;
	private long otherSystemMessages=0, jmsMessagesThisSession=0;
	private long purged=0, totalCallTime=0, runAt=0, totalCallInSystem=0, processedCalls=0;
	private long lastCallTime=0, sessionCallsTime=0, timeThisSession=0, sessionJMSTime=0;
	private long jmsTimeThisSession=0, killed=0, queued=0, sysMessages=0, batchLoaderMessages=0;    
	/**
	 * When true, addCall drops the timing data of each call before caching it.
	 */
	private boolean clearTimingStats=true;
	
	/* These are to save us from odditites in the cache where we
         * get some very sketchy numbers.
         */
        private static boolean hideNegatives=true;
	
	/** The singleton for this class.
         */
	public static final QueueManagerStats INSTANCE= new QueueManagerStats();

        /** Sets up the internals
           */
	private QueueManagerStats()
        {
            /* set up the cacheSize. An error here will NOT cause an exception
               becuase I can default to somthing that is probably pretty
               safe
            */
            try {
                // A non-numeric CallCacheSize lands in the catch below and the ring falls back to
                // 10000 slots.
                cacheSize=Integer.parseInt(SystemManager.INSTANCE.getSysProps().getProperty("CallCacheSize","10000"));
            } catch (NumberFormatException nfe) {
                SafeLogger.log(new SafeQueueException(34L,"Error getting the cache Size. Defaulting to 10000",nfe));
                cacheSize=10000;
            }
            try {
              // The flag stays true unless StoreTimingStatistics is set to something other than
              // "false" in any case; for example "true" gives false and keeps timing data.
              clearTimingStats=SystemManager.INSTANCE.getSysProps().getProperty("StoreTimingStatistics","false").equalsIgnoreCase("FALSE");
            } catch (Exception ex) {
              // default to true, do nothing is fine
            }
            /*create cache arrays */
            callCache=new ArrayList(cacheSize);
            callID=new ArrayList(cacheSize);
            // The ring is prefilled because addCall uses set(), which throws on an index past the
            // end of an empty ArrayList.
            for (int i=0;i<cacheSize;i++)
            {
                callCache.add(new Object());
                callID.add(new Object());
            }
            sessionCallsTime=System.currentTimeMillis();
	    timeThisSession=System.currentTimeMillis()+1;
	}

        /** This updates the counters to reflect the state change. 
           Note: Not all state transitions are accounted for, just
           the ones counted here.
           */
        public synchronized void stateChanged(int oldState, int newState)
        {
		// A transition to the same state changes no counter.
		if (oldState==newState)
			return;
		
		// call state codes
		switch(oldState)
		{
		// Only the gauges for current states (5, 6, 10, 11, 12, 24) are decremented on leaving;
		// completed, failed, killed and purged are running totals that only grow. For example, 6
		// to 7 lowers executing by 1 and raises completed by 1.
		case 5:
			queued--;
			break;
		case 6:
			executing--;
			break;
		case 10:
			waiting--;
			break;
		case 11:
			suspect--;
			break;
		case 12:
			submitted--;
			break;
		case 24:
			runAt--;
			break;
		default:
			break;
		}
		
		switch(newState)
		{
		case 5:
			queued++;
			break;
		case 6:
		        executing++;
			break;
		case 7:
			completed++;
			break;
		case 9:
			failed++;
			break;
		case 10:
			waiting++;
			break;
		case 11:
			suspect++;
			break;
		case 12:
			submitted++;
			break;	
		case 16:
			killed++;
			break;
		case 21:
			purged++;
			break;
		case 24:
			runAt++;
			break;
		default:
			break;
		}
	}
	
        /** Adds a call to the cache.
          * Note:
          * This modifies the call object, by clearing some info out.
          * By not storing them, it gives us the chance
          * to use those resources later on.
          */
       public synchronized void addCall(Call call)
        {
		try
		{
	                // The call is cleared before it is stored, so cached entries keep only what
	                // clear() leaves.
	                call.clear();
                        if (clearTimingStats) {
                          call.setTiming(null);
                        }
			// Once the ring is full this overwrites the oldest entry, and the id goes to the same
			// index so getCall can find the Call by id.
			callCache.set(currentPos,call);
			callID.set(currentPos,new Integer(call.getId()));
		
			// For example, received 1000 and finished 1500 adds 500; a zero or negative span, such
			// as from an unfinished call, adds nothing.
			long timeInSystem=call.getFinished()-call.getReceived();
			if (timeInSystem>0)
				totalCallInSystem+=timeInSystem;
			// The run time is finished minus started when both are set, otherwise ended minus
			// received.
			if ((call.getStarted()!=0) && (call.getFinished()!=0))
				lastCallTime=call.getFinished()-call.getStarted();
			else
				lastCallTime=call.getEnded()-call.getReceived();
			// Only values below -1 are clamped to 0, so -1 itself is still added to totalCallTime.
			if (lastCallTime<-1) {
			  lastCallTime=0;
			}
			totalCallTime+=lastCallTime;
			callProcessed();
			// With 10000 slots, position 9999 wraps to 0.
			currentPos++;
			currentPos=currentPos%cacheSize;
			if (currentSize<cacheSize)
				currentSize++;
		} catch (Exception ex) {
		  // Failures are only printed; counters updated before the failure keep their new values.
		  ex.printStackTrace();
		}

	}
	
	/**
	 * This is a rolling window: more than 30000 ms since the last call restarts the count and the
	 * window start.
	 */
	private void callProcessed()
	{
		if ((sessionCallsTime+30000)<System.currentTimeMillis())
		{
			processedCalls=0;
			timeThisSession=System.currentTimeMillis()+1;
		}
		processedCalls++;
		sessionCallsTime=System.currentTimeMillis();
	}
	
	private void jmsProcessed()
	{
		if ((sessionJMSTime+30000)<System.currentTimeMillis())
		{
			jmsMessagesThisSession=0;
			jmsTimeThisSession=System.currentTimeMillis()+1;
		}
		jmsMessagesThisSession++;
		sessionJMSTime=System.currentTimeMillis();	
	}
	
	/**
	 * The rate is the calls in the window divided by the elapsed ms, times 3,600,000 ms per hour;
	 * for example, 50 calls in 60000 ms gives 3000. Reading after more than 30 s idle also
	 * restarts the window.
	 */
	public synchronized int getCallsAnHour()
	{   
		if ((sessionCallsTime+30000)<System.currentTimeMillis())
		{
			processedCalls=0;
			timeThisSession=System.currentTimeMillis()+1;
		}
	    // milliseconds in an hour
	    return (int)((processedCalls/(float)(System.currentTimeMillis()- timeThisSession))*3.6E06F);
	}
	
	/**
	 * This is the same rolling window, fed by jmsProcessed from the control-center, other-system
	 * and JMS message counters.
	 */
	public synchronized int getJMSMessagesAnHour()
	{
		if ((sessionJMSTime+30000)<System.currentTimeMillis())
		{
			jmsMessagesThisSession=0;
			jmsTimeThisSession=System.currentTimeMillis()+1;
		}
	    return (int)((jmsMessagesThisSession/(float)(System.currentTimeMillis()-jmsTimeThisSession))*3.6E06F);
	    
	}
	
	
	public synchronized Call getCall(int id) throws SafeException
	{
	    try
        {
	        // indexOf gives -1 for an id no longer in the ring, and get(-1) throws, which becomes
	        // a SafeQueueException. A duplicate id resolves to its lowest slot.
	        int index=callID.indexOf(new Integer(id));
	   
	        return (Call)callCache.get(index);
        } catch (Exception ex)
        {
            throw new SafeQueueException(35,"Error finding call. Check the archieve logs for it.",ex);
        }
	}
	
	public synchronized void purgeCache()
	{
		// The placeholders must be restored because addCall writes with set().
		callCache.clear();
		callID.clear();
		// refill with placeholders so addCall can set slots again
		for (int i=0;i<cacheSize;i++)
		{
			callCache.add(new Object());
			callID.add(new Object());
		}
		currentPos=0;
		currentSize=0;
	}
	
	/**
	 * The state gauges (queued, executing, waiting, suspect, runAt), killed, sysMessages, calls
	 * and the rate windows are left as they are; submitted is reset.
	 */
	public synchronized void resetCounts()
	{
		submitted=controlCenterMessages=otherSystemMessages=batchLoaderMessages=0;
		completed=failed=failedInQ=failedByMgr=failedInFunc=0;
		purged=retried=retryCompleted=retryFailed=0;
		totalCallTime=0;
		totalCallInSystem=0;	
		jmsMessages=0;
	}
	
	public synchronized ArrayList getCallList()
	{
		// This returns the live list itself, including placeholder slots, as does getCalls.
		return callID;
	}
	
	public synchronized ArrayList getCalls()
	{
		return callCache;
	}
	
	/**
	 * The divisor is completed plus failed; when both are zero the ArithmeticException is turned
	 * into 0. For example, 9000 ms over 8 completed and 1 failed gives 1000.
	 */
	public synchronized long getAverageCallTime()
	{
	    try {
	   	return (totalCallTime/(completed+failed));
	    } catch (ArithmeticException ae) {
	        return 0;
	    }
	}
	
	public synchronized long getAverageCallTimeInSystem()
	{
	    try {
	   	return (totalCallInSystem/(completed+failed));
	    } catch (ArithmeticException ae) {
	        return 0;
	    }
	}
	
	/**
	 * This returns the number of filled slots, not the capacity.
	 */
	public synchronized int getCacheSize()
	{
		return currentSize;
	}

	public synchronized void addRetried()
	{
		retried++;
	}
	
	public synchronized void undoRetried()
	{
		retried--;
	}
		
	public synchronized void incrementRetryCompleted()
	{
		retryCompleted++;
	}
	
	public synchronized void incrementRetryFailed()
	{
		retryFailed++;
	}
	
	/**
	 * This only counts calls and does not touch the ring.
	 */
	public synchronized void addCall()
	{
		calls++;
	}
	
	public synchronized void addSuspect()
	{
		suspect++;
	}
	/**
	 * While hideNegatives is set, a negative gauge is reported as 0 but the stored value is kept.
	 */
	public synchronized long getSuspect()
	{
          if ((hideNegatives)&&(suspect<0))
            return 0;
	  return suspect;
	}
		
	public synchronized long getExecuting()
	{
           if ((hideNegatives)&&(executing<0))
            return 0;
           return executing;
	}
	
	public synchronized long getFailed()
	{
		return failed;
	}
	public synchronized long getFailedInQ()
	{
		return failedInQ;
	}
	public synchronized long getFailedByMgr()
	{
		return failedByMgr;
	}
	
	public synchronized long getFailedInFunc()
	{
		return failedInFunc;
	}
	
	public synchronized void incrementFailedInQ()
	{
		failedInQ++;
	}
	
	public synchronized void incrementFailedByMgr()
	{
		failedByMgr++;
	}
	
	public synchronized void incrementFailedInFunc()
	{
		failedInFunc++;
	}
	
	public synchronized long getCompleted()
	{
		return completed;
	}
	
	public synchronized long getPurged()
	{
		return purged;
	}
	
	public synchronized long getSubmitted()
	{
          if ((hideNegatives)&&(submitted<0))
            return 0;
          return submitted;
	}
	
	public synchronized long getKilled()
	{
		return killed;
	}
	
	public synchronized long getQueued()
	{
          if ((hideNegatives)&&(queued<0))
            return 0;
          return queued;
	}
	
	public synchronized long getWating()
	{
          if ((hideNegatives)&&(waiting<0))
            return 0;
          return waiting;
	}
	
	public synchronized long getRetried()
	{
		return retried;
	}
	
	public synchronized long getRetryCompleted()
	{
		return retryCompleted;
	}
	
	public synchronized long getRetryFailed()
	{
		return retryFailed;
	}
	
	public synchronized long getRunAt()
	{
            if ((hideNegatives)&&(runAt<0))
              return 0;
            return runAt;
		
	}
	
	
	public synchronized long getjmsMessagesThisSession()
	{
		return jmsMessagesThisSession;
	}
	
	public synchronized void resetjmsMessagesSession()
	{
		jmsMessagesThisSession=0;
	}
	
	public synchronized long getjmsMessages()
	{
		
		return jmsMessages;
	}
	public synchronized long getControlCenterMessages()
	{
		return controlCenterMessages;
	}
	
	public synchronized long getBatchLoaderMessages() {
	  return batchLoaderMessages;
	}
	
	public synchronized long getSysMessages()
	{
		
		return sysMessages;
	}
	
	public synchronized void addSysMessage()
	{
		sysMessages++;
	}
	
	/**
	 * This replaces the waiting gauge outright instead of adjusting it.
	 */
	public synchronized void setWaiting(long waiting)
	{
		this.waiting=waiting;
	}
	
	public synchronized long getOtherMessage()
	{
		return otherSystemMessages;
	}
	
	/**
	 * Batch-loader and system messages do not feed the JMS rate window.
	 */
	public synchronized void addBatchLoaderMessages()
	{
		batchLoaderMessages++;
	}
	
	public synchronized void addControlCenterMessages()
	{
		
		jmsProcessed();
		controlCenterMessages++;
	}
	
	public synchronized void addOtherMessages()
	{
		jmsProcessed();
		otherSystemMessages++;
	}
	
	public synchronized void addjmsMessage()
	{
		
		jmsProcessed();
		jmsMessages++;
	}
	
	public synchronized long getLastCallTook()
	{
		return lastCallTime;
	}
	
	
}
