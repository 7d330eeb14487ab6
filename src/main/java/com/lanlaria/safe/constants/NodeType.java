package com.lanlaria.safe.constants;

/**
 * Constants specific to a nodes identification such as node
 * type and mask ID's.
 * <p>This class cannot be instantiated.</p>
 */
public class NodeType 
{
    // same value as SAFEMASKIDBYTES read in little-endian order
    public final static long SAFEMASKID = 0x55227910L;
	
	/**
	 * Byte 0 is the least significant. 0x10 | 0x79<<8 | 0x22<<16 | 0x55<<24 = 0x55227910, so the
	 * array and SAFEMASKID must be changed together.
	 */
	public final static byte[] SAFEMASKIDBYTES = {0x10, 0x79, 0x22, 0x55};

	/** Identifies a running node client. (Value: 1)*/
	public final static byte NODECLIENT=0x01;
	
	/** Identifies a running node manager. (Value: 2)*/
	public final static byte NODEMANAGER=0x02;
	
	//**************************************************************//
    // Private Constructor to disable instance of this class        //
    //**************************************************************//
    private NodeType() {}
	
	
}
