package com.lanlaria.safe.constants;

public class StatsType 
{
    
	/**
	 * A statistic type of file/jar info.
	 */
	public final static int FILEJARINFO = 0;
	/**
	 * A statistic type of string.
	 */
	public final static int STRING = 1;
	/**
	 * A statistic type of long.
	 */
	public final static int LONG = 2;
	/**
	 * A statistic type of boolean.
	 */
	public final static int BOOLEAN = 3;
	
	/**
	 * A statistic type of ArrayList.
	 */
	public final static int ARRAYLIST = 4;
	
	

	/**
	 * Returns the constant's name, so getType(2) gives "LONG". Any other value gives null, so
	 * callers must check the result before using it.
	 */
	public static String getType(int constant)
	{
		switch (constant)
		{
		case (FILEJARINFO): return "FILEJARINFO";
		case (STRING): return "STRING";
		case (LONG): return "LONG";
		case (BOOLEAN): return "BOOLEAN";
		case (ARRAYLIST): return "ARRAYLIST";
		default : return null;
		}
		
	}
	
}
