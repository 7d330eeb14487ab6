package functions;

import com.lanlaria.safe.api.exceptions.ParameterException;
import com.lanlaria.safe.api.exceptions.SafeException;
import com.lanlaria.safe.api.functionTemplates.UserFunctionTemplate;
import com.lanlaria.safe.api.objects.Parameter;

/**
 * Function of the api template (TemplatesIT). As the call's function it returns a + b + the
 * parameter c of its first resource and logs the sum, or throws when the sum is negative; as its
 * logging function it returns the log it is given, as its return function the call's result.
 */
public class ApiSum extends UserFunctionTemplate {

    public Object execute(Parameter[] params) throws SafeException {
        Parameter a = getParameterByName("a");
        if (a == null) {
            return getLog().length() > 0 ? getLog() : "returned " + getReturnData();
        }
        Parameter c = getParameterByName("c", (Parameter[]) getResource(0).getParameters().toArray(new Parameter[0]));
        int sum = ((Integer) a.getData()).intValue() + ((Integer) getParameterByName("b").getData()).intValue()
            + ((Integer) c.getData()).intValue();
        if (sum < 0) {
            throw new ParameterException(103, "The sum is negative", null, a);
        }
        logln("api " + sum);
        return new Integer(sum);
    }

    public void stop() {
    }

    public int progress() {
        return 0;
    }

    public String getStatus() {
        return "";
    }
}
