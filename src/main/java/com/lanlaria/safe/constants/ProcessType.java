package com.lanlaria.safe.constants;

/**
 * Values 0 to 6 are contiguous, and getType has a label for each one. A new type needs a case
 * there as well.
 */
public class ProcessType
{
	
	//define internal version ID
    private static final String INTERNALVERSION = "1.0";
    
	/**
	 * Process Type. Value local (0)
	 */
	public static final int LOCAL = 0;
	/**
	 * Process Type. Value remote (1)
	 */
	public static final int REMOTE = 1;
	
	/**
	 * Process Type. Value shared (2)
	 */
	public static final int SHARED = 2;
	
	
	/**
	 * Process Type. Value pooled (3)
	 */
	public static final int POOLED = 3;
	/**
	 * Process Type. Value Isolated (4)
	 */
	public static final int ISOLATED = 4;
	/**
	 * Process Type. Value external wrapped.  A
	 * wrapped process is a process with Safe code implemented
	 * which is launched independently of a Safe node. (5)
	 */
	public static final int EXTERNALWRAPPED = 5;
	/**
	 * Process Type. Value external unwrapped. An
	 * unwrapped process is a process with no Safe processing implemented. (6)
	 */
	public static final int EXTERNALUNWRAPPED = 6;
	
	//**************************************************************//
    // Private Constructor to disable instance of this class        //
    //**************************************************************//
	private ProcessType () {}
	
	
	/**
	 * Returns a short display label, so getType(4) gives "Iso Proc". The labels are for display
	 * only and do not round-trip back to the int.
	 */
	public static String getType(int type)
	{
	    switch (type)
	    {
	        case (LOCAL): return "Lcl Proc";
	        case (REMOTE): return "Rem Proc";
	        case (SHARED): return "Sh Proc";
	        case (POOLED): return "Pool proc";
	        case (ISOLATED): return "Iso Proc";
	        case (EXTERNALWRAPPED): return "Ext Proc Wrap";
	        case (EXTERNALUNWRAPPED): return "Ext Proc UnWrap";            
	    }
	    
	    // Reached only when no case matched, meaning any value outside 0 to 6. The result is "?"
	    // rather than null or an exception.
	    return "?";

	}
}
