/*
 * Contract for a runnable function: execute from a Function or a parameter array, accept stop
 * requests, report integer progress.
 */
package axiom.safe.functionTemplates;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Function;
import axiom.safe.objects.Parameter;

public interface UserFunction
{
	Object execute(Function f) throws SafeException;
	Object execute(Parameter[] p) throws SafeException;
	void stop();
	int progress();
}
