/*
 * Defines nine log and debug output types as the integers 0 to 8, and decode maps an integer back
 * to its constant's name.
 */
package com.lanlaria.safe.constants;

public class LogType 
{
    //define internal version ID
    private static final String INTERNALVERSION = "1.1";
    
	public static final int SAFEDEBUG = 0;
	public static final int USERDEBUG = 1;
	public static final int SAFELOG = 2;
	public static final int USERLOG = 3;
	public static final int DATABASELOG = 4;
	public static final int ISOLATEDLOG = 5;
	public static final int ISOLATEDDEBUG = 6;
	public static final int NODELOG = 7;
	public static final int NODEDEBUG = 8;
	
	
	private LogType() {}

	/**
	 * Tests the constants in order and returns the matching name; any other value, such as -1 or
	 * 9, falls through to "SAFELOG", the same text returned for 2.
	 */
	public static String decode(int typeID)
	{
	    if (typeID == SAFEDEBUG)
	    {
	        return "SAFEDEBUG";
	    }
	    else if (typeID == USERDEBUG)
	    {
	        return "USERDEBUG";
	    }
	    else if (typeID == SAFELOG)
	    {
	        return "SAFELOG";
	    }
	    // Every earlier branch returns, so a plain if here acts the same as else-if.
	    if (typeID == USERLOG)
	    {
	        return "USERLOG";
	    }
	    if (typeID == DATABASELOG)
	    {
	        return "DATABASELOG";
	    }
	    if (typeID == ISOLATEDLOG)
	    {
	        return "ISOLATEDLOG";
	    }
	    if (typeID == ISOLATEDDEBUG)
	    {
	        return "ISOLATEDDEBUG";
	    }
	    if (typeID == NODELOG)
	    {
	        return "NODELOG";
	    }
	    if (typeID == NODEDEBUG)
	    {
	        return "NODEDEBUG";
	    }
	    //default
	    return "SAFELOG";
	}
	
	
}
