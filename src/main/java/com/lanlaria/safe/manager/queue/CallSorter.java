package com.lanlaria.safe.manager.queue;

import com.lanlaria.safe.objects.Call;

import java.util.Comparator;

/**	
 *  This class is used to sort the Calls in the Queue, depending on the timeout value.
*/
public class CallSorter implements Comparator{
	private static final String INTERNALVERSION = "1.0"; // Internal Version NO - for coding identification

	public CallSorter(){
	}//constructor
	
	public int compare(Object o1, Object o2){
		try{
			Long req1 = new Long(((Call)o1).getTimeoutin()); //milliseconds
			Long req2 = new Long(((Call)o2).getTimeoutin()); //milliseconds
			
			// Ascending order: the call with the smallest Timeoutin comes first. A failure
			// compares as equal.
			return req1.compareTo(req2);
		} catch(Exception ex){
			return 0;
		}//try
	}//compare
	
}
