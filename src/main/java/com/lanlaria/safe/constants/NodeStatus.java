package com.lanlaria.safe.constants;

public class NodeStatus 
{

	
	/**
	 * Values start at 1, so an int of 0 matches none of these states.
	 */
	public final static int REGISTERED=1;
	public final static int NOTREGISTERED=2;
	public final static int DEREGISTERED=3;
	
	
	//**************************************************************//
    // Private Constructor to disable instance of this class        //
    //**************************************************************//
    private NodeStatus() {}

}
