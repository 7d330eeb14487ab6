package com.lanlaria.safe.constants;

/**
 * Constants associated with the definition of calls
 * and possible call and process
 * status values.
 * <p>This class cannot be instantiated.</p>
 */
public class CallConstants
{

	/** Indicates call type is asynchronous. (Value: 0) */
	public static final int ASYNC = 0;
	
	/** Indicates call type is synchronous. (Value: 1) */
	public static final int SYNC = 1;
	
	/** Indicates call type is for a system admin call. (Value: 2) */
	public static final int SYS = 2;
	
	/** Indicates call type is for an operating system command. (Value: 3) */
	public static final int CMD = 3;

	/** Indicates call status is none of the other status settings. (Value: 4) */
	public static final int NONE = 4;
	
	/** Indicates call status is queued ready for execution. (Value: 5) */
	public static final int QUEUED = 5;
	
	/** Indicates call status is executing. (Value: 6) */
	public static final int EXECUTING = 6;

	/** Indicates call status is completed. (Value: 7) */
	public static final int COMPLETED = 7;

	/** Indicates call status is waiting for retry. (Value: 8) */
	public static final int RETRY = 8;

	/** Indicates call status is failed. (Value: 9) */
	public static final int FAILED = 9;

	/** Indicates call status is waiting to be processed. (Value: 10) */
	public static final int WAITING = 10;

	/** Indicates call status is suspect. (Value: 11) */
	public static final int SUSPECT = 11;

	/** Indicates call status is submitted. (Value: 12) */
	public static final int SUBMITTED = 12;

	/** Indicates call status is purge. (Value: 13) */
	public static final int PURGE = 13;

	/** Indicates call status is subroutine was called by external object but external object returned a failure. (Value: 14) */
	public static final int SUBRETURNF = 14;

	/** Indicates call status is subroutine was called by external object but external returned a completed. (Value: 15) */
	public static final int SUBRETURNC = 15;

	/** Indicates call status is call has been killed. (Value: 16) */
	public static final int KILLED = 16;

	/** Integer priority for low. (Value: 17) */
	public static final int LOW = 17;
	
	/** Integer priority for normal. (Value: 18) */
	public static final int NORMAL = 18;
	
	/** Integer priority for high. (Value: 19) */
	public static final int HIGH = 19;

	/** Integer priority for runnow. (Value: 20) */
	public static final int RUNNOW = 20;
	
	/** Indicates call status is purged.
	 * (Value: 21)
	 */
	public static final int PURGED = 21;
	
	/** Indicates call status is time out during an execution. 
	 * (Value: 22)
	 */
	public static final int TIMEDOUT = 22;
	
	/** Indicates call status is executed. 
	 * (Value: 23)
	 */
	public static final int EXECUTED = 23;
	
	/**
	 * indicates a call is set to run at a specified date and time.
	 */
	public static final int RUNAT = 24;
	
	/** Indicates call status is not set at all. 
	 * (Value: 25)
	 */
	public static final int NULL = 25;
	
	//**************************************************************//
    // Private Constructor to disable instance of this class        //
    //**************************************************************//
    private CallConstants() {}

    /**
     * Identify an call constant.
     * @param id an call ID constant integer.
     * @return an appropriate description for the call ID constant.
     * The return value depends on the <code>id</code> parameter
     * as follows:
     * <ul>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#ASYNC}
     * then this method will return "ASYNC".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#SYNC}
     * then this method will return "SYNC".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#SYS}
     * then this method will return "SYS".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#CMD}
     * then this method will return "CMD".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#NONE}
     * then this method will return "NONE".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#QUEUED}
     * then this method will return "QUEUED".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#EXECUTING}
     * then this method will return "EXECUTING".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#COMPLETED}
     * then this method will return "COMPLETED".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#RETRY}
     * then this method will return "RETRY".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#FAILED}
     * then this method will return "FAILED".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#WAITING}
     * then this method will return "WAITING".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#SUSPECT}
     * then this method will return "SUSPECT".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#SUBMITTED}
     * then this method will return "SUBMITTED".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#PURGE}
     * then this method will return "PURGE".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#SUBRETURNF}
     * then this method will return "SUBRETURNF".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#SUBRETURNC}
     * then this method will return "SUBRETURNC".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#KILLED}
     * then this method will return "KILLED".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#LOW}
     * then this method will return "LOW".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#NORMAL}
     * then this method will return "NORMAL".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#HIGH}
     * then this method will return "HIGH".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#RUNNOW}
     * then this method will return "RUNNOW".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#PURGED}
     * then this method will return "PURGED".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#TIMEDOUT}
     * then this method will return "TIMEDOUT".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#EXECUTED}
     * then this method will return "EXECUTED".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#RUNAT}
     * then this method will return "RUNAT".</li>
     * <li>If <code>id</code> parameter is {@link com.lanlaria.safe.constants.CallConstants#NULL}
     * then this method will return "NULL".</li>
     * <li>If <code>id</code> parameter does not match
     * one of the above call constants then the original
     * call constant integer value in string
     * format is returned.</li>
     * </ul>
     */
    public static String toString ( int id )
    {
		// Every constant in this class shares one int range, 0 to 25, and no value is used twice.
		// A new constant given a value already in use would make this switch fail to compile.
		switch ( id )
		{
		// Values 0 to 3 are call types.
		case CallConstants.ASYNC:
			return "ASYNC";
		case CallConstants.SYNC:
			return "SYNC";
		case CallConstants.SYS:
			return "SYS";
		case CallConstants.CMD:
			return "CMD";
		// Values 4 to 16 are call statuses.
		case CallConstants.NONE:
			return "NONE";
		case CallConstants.QUEUED:
			return "QUEUED";
		case CallConstants.EXECUTING:
			return "EXECUTING";
		case CallConstants.COMPLETED:
			return "COMPLETED";
		case CallConstants.RETRY:
			return "RETRY";
		case CallConstants.FAILED:
			return "FAILED";
		case CallConstants.WAITING:
			return "WAITING";
		case CallConstants.SUSPECT:
			return "SUSPECT";
		case CallConstants.SUBMITTED:
			return "SUBMITTED";
		case CallConstants.PURGE:
			return "PURGE";
		case CallConstants.SUBRETURNF:
			return "SUBRETURNF";
		case CallConstants.SUBRETURNC:
			return "SUBRETURNC";
		case CallConstants.KILLED:
			return "KILLED";
		// Values 17 to 20 are priorities, ordered from low to run-now. They do not line up with
		// the JMSPriorities scale of 1 to 9, so one cannot be passed where the other is expected.
		case CallConstants.LOW:
			return "LOW";
		case CallConstants.NORMAL:
			return "NORMAL";
		case CallConstants.HIGH:
			return "HIGH";
		case CallConstants.RUNNOW:
			return "RUNNOW";
		// Values 21 to 25 are further statuses, so the statuses are not one contiguous block and a
		// range test such as 4 to 16 misses them.
		case CallConstants.PURGED:
			return "PURGED";
		case CallConstants.TIMEDOUT:
			return "TIMEDOUT";
		case CallConstants.EXECUTED:
			return "EXECUTED";
		case CallConstants.RUNAT:
			return "RUNAT";
		case CallConstants.NULL:
			return "NULL";
		// An unknown ID comes back as its decimal text, so 99 gives "99". Every branch returns a
		// non-null string.
		default:
	    	return String.valueOf(id);
		}
    }
}
