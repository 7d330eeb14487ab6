/*
 * Fixed set of four resource states, shared constants compared by identity (==), as
 * SafeStats.setResourceStatus does. Each one stores its position in the statuses table, and
 * deserialisation swaps a copy back for the matching constant.
 */
package com.lanlaria.safe.objects;

import java.io.Serializable;

public final class ResourceStatus implements Serializable
{
	private static final String INTERNALVERSION = "1.0";
	
	public static final ResourceStatus CHECKED_OUT = new ResourceStatus("CHECKED_OUT");
		
	public static final ResourceStatus RESERVED = new ResourceStatus("RESERVED");
		
	public static final ResourceStatus REQUESTED = new ResourceStatus("REQUESTED");
	
	public static final ResourceStatus NONE = new ResourceStatus("NONE");
	   
	private static final ResourceStatus[] statuses = { CHECKED_OUT, RESERVED, REQUESTED, NONE };
	
	private static int indexFactory = 0;
	
	private String name;
   
	private int index;

	private ResourceStatus(String name)
	{
		this.name = name;
		this.index = indexFactory++;
	}
   
	private int getIndex()
	{
		return this.index;
	}
    
	public String toString()
	{
		return this.name;
	}
   
	public Object readResolve(Object o)
	{
		return statuses[index];
	}

	private Object readResolve()
	{
		// The constants take indices 0 to 3 in declaration order, matching the statuses array, so
		// a copy maps back to its own constant.
		return statuses[index];
	}

}
