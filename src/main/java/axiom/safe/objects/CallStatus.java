/*
 * Fixed set of named call states kept as singletons. Each constant gets an index from a counter in
 * declaration order, and deserialization maps that index back through the statuses array to the
 * shared instance, so == comparisons hold after a round trip.
 */
package axiom.safe.objects;

import java.io.Serializable;

public final class CallStatus implements Serializable
{
	private static final String INTERNALVERSION = "1.0";
	public static final CallStatus COMPLETED = new CallStatus("COMPLETED");
	public static final CallStatus EXECUTING = new CallStatus("EXECUTING");
	public static final CallStatus FAILED = new CallStatus("FAILED");
	public static final CallStatus NONE = new CallStatus("NONE");
	public static final CallStatus PURGE = new CallStatus("PURGE");
	public static final CallStatus QUEUED = new CallStatus("QUEUED");
	public static final CallStatus RETRY = new CallStatus("RETRY");
	public static final CallStatus SUBMITTED = new CallStatus("SUBMITTED");
	public static final CallStatus SUSPECT = new CallStatus("SUSPECT");
	public static final CallStatus WAITING = new CallStatus("WAITING");

	/**
	 * Order must match the declaration order above, since each index positions into this array.
	 */
	private static final CallStatus[] statuses = new CallStatus[] {
		COMPLETED,EXECUTING,FAILED,NONE,PURGE,QUEUED,RETRY,SUBMITTED,SUSPECT,WAITING
	};
	/**
	 * Static initializers run in textual order, so the constants take indices 0 to 9 first and
	 * this line then resets the counter; no later instance can be created through the private
	 * constructor.
	 */
	private static int indexFactory = 0;
	private int index;
	private String name;

	private CallStatus(String name)
	{
		this.name = name;
		this.index = indexFactory++;
	}

	private int getIndex()
	{
		return index;
	}

	public String toString()
	{
		return name;
	}

	public Object readResolve(Object obj)
	{
		// A deserialized FAILED carries index 2, and statuses[2] is the FAILED constant, so the
		// copy is replaced by the canonical object.
		return statuses[index];
	}

	private Object readResolve()
	{
		return readResolve(null);
	}
}
