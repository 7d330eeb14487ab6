package com.lanlaria.safe.manager.queue;

import com.lanlaria.safe.objects.Call;

import java.util.Comparator;

/**	
 *  This class is used to sort the Calls in the Queue.
 *  Calls with a higher priority come first; within the same priority,
 *  the call that was queued earliest comes first.
 *
*/
class CallPrioritiser implements Comparator{
	private static final String INTERNALVERSION = "1.1"; // Internal Version NO - for coding identification

	public CallPrioritiser(){
	}//constructor
	
	/** This function is used to sort the calls by priority and queue time.
	 *  If the return value is -1, o1 will be placed in front of o2.
	 *  If the return value is 1, o1 will be placed behind o2.
	*/
	public int compare(Object o1, Object o2){
		// Example: priority 3 against priority 1 returns -1, so the priority 3 call sorts first;
		// equal priorities fall back to the earlier queuedAt.
		try{
			Call req1 = (Call)o1;
			Call req2 = (Call)o2;
			if(req1.getPriority()<req2.getPriority()){
				return 1;
			} else if(req1.getPriority()>req2.getPriority()){
				return -1;
			} else {
				if(req1.getQueuedAt()>req2.getQueuedAt()){
					return 1;
				} else if(req1.getQueuedAt()<req2.getQueuedAt()){
					return -1;
				} else {
					return 0;
				}
			}
		} catch(Exception ex){
			// A cast or access failure reports equality rather than throwing, so the sort still
			// completes.
			return 0;
		}//try
	}//compare
	
}
