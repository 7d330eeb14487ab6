/*
 * Holds call statuses as mixed-case strings. Every one except PROCESSING matches a status code in
 * CallConstants, but the case differs from what CallConstants.toString returns, for example
 * "Queued" here against "QUEUED" there, so the two cannot be compared directly.
 */
package com.lanlaria.safe.constants;

/**
 * An purely internal to the Safe engine enumeration of all the possible 
 * call status settings.
 *
 */
public class CallStatusConstants 
{
    
	public final static String NONE = "None";
	public final static String QUEUED = "Queued";
	/**
	 * Has no integer counterpart in CallConstants.
	 */
	public final static String PROCESSING = "Processing";
	public final static String EXECUTING = "Executing";
	public final static String COMPLETED = "Completed";
	public final static String RETRY = "Retry";
	public final static String FAILED = "Failed";
	public final static String WAITING = "Waiting";
	public final static String SUSPECT = "Suspect";
	public final static String SUBMITTED = "Submitted";
	public final static String PURGE = "Purge";
	public final static String KILLED = "Killed";
	
	//**************************************************************//
    // Package-private Constructor                                  //
    //**************************************************************//
    CallStatusConstants() {}

}
