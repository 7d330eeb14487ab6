package functions;

import axiom.safe.exceptions.LogException;
import axiom.safe.exceptions.ParameterException;
import axiom.safe.exceptions.SafeException;
import axiom.safe.functionTemplates.UserFunctionTemplate;
import axiom.safe.objects.Parameter;

/**
 * Function of the axiom template (TemplatesIT). As the call's function it returns a + b + the
 * parameter c of its resource Rates and logs the sum, or throws when the sum is negative; as its
 * logging function it returns the log it is given, as its return function nothing.
 */
public class AxiomSum extends UserFunctionTemplate {

    public Object execute(Parameter[] params) throws SafeException {
        Parameter a = getParameterByName("a");
        if (a == null) {
            return getLog().length() > 0 ? getLog() : null;
        }
        Parameter c = getParameterByName("c", (Parameter[]) getResource("Rates").getParameters().toArray(new Parameter[0]));
        int sum = ((Integer) a.getData()).intValue() + ((Integer) getParameterByName("b").getData()).intValue()
            + ((Integer) c.getData()).intValue();
        if (sum < 0) {
            throw new ParameterException(103, "The sum is negative", null, a);
        }
        try {
            logln("axiom " + sum);
        } catch (LogException ex) {
        }
        return new Integer(sum);
    }

    public void stop() {
    }

    public int progress() {
        return 0;
    }
}
