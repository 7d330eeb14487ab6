/*
 * Callback receiving a CallEvent when a call changes.
 */
package axiom.safe.listeners;

import axiom.safe.exceptions.SafeException;

import java.util.EventListener;

public interface CallListener extends EventListener
{
	void changed(CallEvent event) throws SafeException;
}
