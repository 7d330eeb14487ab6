/*
 * Event whose source is either a Call or a SafeException, chosen by constructor; a listener must
 * use the matching getter, since the other cast fails.
 */
package axiom.safe.listeners;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Call;

import java.util.EventObject;

public class CallEvent extends EventObject
{
	private static final String INTERNALVERSION = "1.0";

	public CallEvent(Call source) throws SafeException
	{
		super (source);
	}

	public CallEvent(SafeException source) throws SafeException
	{
		super (source);
	}

	public Call getCall() throws SafeException
	{
		return (Call)source;
	}

	public SafeException getException() throws SafeException
	{
		return (SafeException)source;
	}
}
