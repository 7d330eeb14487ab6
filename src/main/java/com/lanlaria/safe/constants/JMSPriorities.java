package com.lanlaria.safe.constants;

/**
 * A list of the priorities used with JMS.
 * <p>
 * JMS priorities range from 0 lowest to 9 highest. 
 * </p>
 * The Safe constants for JMS priorities:
 * <br>WHENEVER = 1
 * <br>LOW = 3
 * <br>NORMAL = 5
 * <br>HIGH = 7
 * <br>CRITICAL = 9
 *
 */
public class JMSPriorities 
{
	/** JMS priority "whenever". Queue 1.
	 */	 
	public final static int WHENEVER = 1;
	
	/** JMS priority "low". Queue 3.
	 */	 
	public final static int LOW = 3;
	
	/** JMS priority "normal". Queue 5.
	 */	 
	public final static int NORMAL = 5;
	
	/** JMS priority "high". Queue 7.
	 */
	public final static int HIGH = 7;
	
	/** JMS priority "critical". Queue 9.
	 */ 	 
	public final static int CRITICAL = 9;
	
	//**************************************************************//
    // Private Constructor to disable instance of this class        //
    //**************************************************************//
	private JMSPriorities ()
	{
	}
}
