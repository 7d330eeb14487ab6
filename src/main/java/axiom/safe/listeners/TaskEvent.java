/*
 * Event whose source is a SafeWorker; getRequest asks that worker for its current Call.
 */
package axiom.safe.listeners;

import axiom.safe.exceptions.SafeException;

import com.lanlaria.safe.manager.SafeWorker;
import com.lanlaria.safe.objects.Call;

import java.util.EventObject;

public class TaskEvent extends EventObject
{
	private static final String INTERNALVERSION = "1.0";

	public TaskEvent(SafeWorker source) throws SafeException
	{
		super (source);
	}

	public SafeWorker getWorker() throws SafeException
	{
		return (SafeWorker)source;
	}

	public Call getRequest() throws SafeException
	{
		return ((SafeWorker)source).getRequest();
	}
}
