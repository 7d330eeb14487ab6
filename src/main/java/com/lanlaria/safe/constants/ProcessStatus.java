package com.lanlaria.safe.constants;

/**
 * STARTING is 0, so an int field that was never assigned reads as STARTING. KILLED and
 * MANUALKILLED are different values, so a test for KILLED alone misses a manual kill.
 */
public class ProcessStatus
{
	
	/** Indicates status of a remote, pooled or ISO process is beginning 'booting up'.
	 * (Value: 0)
	 */
	public final static int STARTING=0;
	
	/** Indicates status of a remote, pooled or ISO process is accepting tasks
	 * (Value: 1) 
	 */
	public final static int ACCEPTING=1;
	
	/** Indicates that the process is behaving abnormally but not died yet.  
     * (Value: 2) 
     */
    public final static int SUSPECT=2;
     
     /** Indicates that the process is killed.  
      * (Value: 3) 
      */
     public final static int KILLED=3;
     
     //Identifies when process is manually killed.
     public final static int MANUALKILLED=4;
		
	//**************************************************************//
    // Private Constructor to disable instance of this class        //
    //**************************************************************//
    private ProcessStatus() {}
}
