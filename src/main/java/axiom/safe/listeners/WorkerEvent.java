/*
 * Event carrying a Call as its source, returned by getCall.
 */
package axiom.safe.listeners;

import axiom.safe.objects.Call;

import java.util.EventObject;

public class WorkerEvent extends EventObject
{
	private static final String INTERNALVERSION = "1.0";

	public WorkerEvent(Call source)
	{
		super (source);
	}

	public Call getCall()
	{
		return (Call)source;
	}

}
