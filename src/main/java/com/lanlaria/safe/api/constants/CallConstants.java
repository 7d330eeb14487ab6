/*
 * Defines 26 int codes, 0 through 25, each with a distinct value, and a static toString that turns
 * a code back into its upper-case name for display. Because the constructor is private, the class
 * is only used through its constants and that method.
 */
package com.lanlaria.safe.api.constants;

/**
 * This class holds the constants that are used in the calls
 *
 */
public class CallConstants {
	/**
	 * Values run consecutively from 0 with no gaps; a new code needs an unused value and a
	 * matching case in toString, or toString returns null for it.
	 */
	public static final int ASYNC = 0;
	public static final int SYNC = 1;
	public static final int SYS = 2;
	public static final int CMD = 3;
	public static final int NONE = 4;
	public static final int QUEUED = 5;
	public static final int EXECUTING = 6;
	public static final int COMPLETED = 7;
	public static final int RETRY = 8;
	public static final int FAILED = 9;
	public static final int WAITING = 10;
	public static final int SUSPECT = 11;
	public static final int SUBMITTED = 12;
	public static final int PURGE = 13;
	public static final int SUBRETURNF = 14;
	public static final int SUBRETURNC = 15;
	public static final int KILLED = 16;
	public static final int LOW = 17;
	public static final int NORMAL = 18;
	public static final int HIGH = 19;
	public static final int RUNNOW = 20;
	public static final int PURGED = 21;
	public static final int TIMEDOUT = 22;
	public static final int EXECUTED = 23;
	public static final int RUNAT = 24;
	/**
	 * NULL (25) is the highest code, and toString maps it to an empty string rather than to its
	 * name.
	 */
	public static final int NULL = 25;

	/**
	 * Private Constructor, as we do not want to instantate the class.
	 */
	private CallConstants()
	{
	}
	
	/**
	 * Converts the ID to an String
	 * @param id the id to be converted
	 * @return the string with the purpous title
	 */
	public static String toString(int id)
	{
		// Every case returns directly, so there is no fall-through; for example, toString(7)
		// matches COMPLETED and returns "COMPLETED".
		switch (id) {
        		case ASYNC:
        			return "ASYNC";
        		case SYNC:
        			return "SYNC";
        		case SYS:
        			return "SYS";
        		case CMD:
        			return "CMD"; 
        		case NONE:
        			return "NONE";
        		case QUEUED:
        			return "QUEUED";
        		case EXECUTING:
        			return "EXECUTING";
        		case COMPLETED:
        			return "COMPLETED";
        		case RETRY:
        			return "RETRY";
        		case FAILED:
        			return "FAILED";
        		case WAITING:
        			return "WAITING";
        		case SUSPECT:
        			return "SUSPECT";
        		case SUBMITTED:
        			return "SUBMITTED";
        		case PURGE:
        			return "PURGE";
        		case SUBRETURNF:
        			return "SUBRETURNF";
        		case SUBRETURNC:
        			return "SUBRETURNC";
        		case KILLED:
        			return "KILLED";
        		case LOW:
        			return "LOW";
        		case NORMAL:
        			return "NORMAL";
        		case HIGH:
        			return "HIGH";
        		case RUNNOW:
        			return "RUNNOW";
        		case PURGED:
        			return "PURGED";
        		case TIMEDOUT:
        			return "TIMEDOUT";
        		case EXECUTED:
        			return "EXECUTED";
        		case RUNAT:
        			return "RUNAT";
				case NULL:
        			return "";
			}	
		// Reached only for ints outside 0..25, such as -1 or 26, so callers receive null instead
		// of text and must handle it.
		return null;
	}
}
