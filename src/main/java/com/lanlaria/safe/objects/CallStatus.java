/*
 * A fixed set of named call statuses, compared by identity. Each constant takes the next counter
 * value as its index, in declaration order. After deserialization, readResolve swaps the copy for
 * the shared constant at that index. The counter's own initializer runs after the constants, so
 * they count up from its default of zero.
 */
package com.lanlaria.safe.objects;

import java.io.Serializable;

public final class CallStatus implements Serializable
{
	private static final String INTERNALVERSION = "1.0";

	public final static CallStatus COMPLETED = new CallStatus("COMPLETED");
	public final static CallStatus EXECUTING = new CallStatus("EXECUTING");
	public final static CallStatus FAILED = new CallStatus("FAILED");
	public final static CallStatus NONE = new CallStatus("NONE");
	public final static CallStatus PURGE = new CallStatus("PURGE");
	public final static CallStatus QUEUED = new CallStatus("QUEUED");
	public final static CallStatus RETRY = new CallStatus("RETRY");
	public final static CallStatus SUBMITTED = new CallStatus("SUBMITTED");
	public final static CallStatus SUSPECT = new CallStatus("SUSPECT");
	public final static CallStatus WAITING = new CallStatus("WAITING");
	
	
	/**
	 * The order must match the declaration order above, because an index is a position here:
	 * COMPLETED has index 0 and is statuses[0].
	 */
	private final static CallStatus[] statuses = 
	        {COMPLETED, EXECUTING, FAILED, NONE, PURGE,
			 QUEUED, RETRY, SUBMITTED, SUSPECT, WAITING};
	
	private static int indexFactory = 0;
	
	private int index;
	private String name;
	
	private CallStatus(String name) {
		this.name = name;
		this.index = indexFactory++;
	}
	
	private int getIndex() {
		return index;	
	}
	
	public String toString() {
		return name;
	}
	
	public Object readResolve(Object obj) {
		return statuses[index];
	}
	
	/**
	 * Serialization calls this to replace a deserialized copy with the shared instance, so ==
	 * comparisons keep working.
	 */
	private Object readResolve() {
		return statuses[index];
	}
}
