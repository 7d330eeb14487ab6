/*
 * Three callbacks, each receiving a WorkerEvent that wraps the affected Call.
 */
package axiom.safe.listeners;

import axiom.safe.exceptions.SafeException;

import java.util.EventListener;

public interface WorkerListener extends EventListener
{
	void callInLimbo(WorkerEvent event) throws SafeException;
	void finalCallCompleted(WorkerEvent event) throws SafeException;
	void aOk(WorkerEvent event) throws SafeException;
}
