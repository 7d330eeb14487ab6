/*
 * Three callbacks for a worker task starting, completing, or failing with its cause.
 */
package axiom.safe.listeners;

import axiom.safe.exceptions.SafeException;

import java.util.EventListener;

public interface TaskListener extends EventListener
{
	void taskStarted(TaskEvent event) throws SafeException;
	void taskCompleted(TaskEvent event) throws SafeException;
	void taskFailed(TaskEvent event,Throwable cause) throws SafeException;
}
