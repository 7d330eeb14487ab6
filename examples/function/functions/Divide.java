package functions;

import com.lanlaria.safe.api.exceptions.ParameterException;
import com.lanlaria.safe.api.exceptions.SafeException;
import com.lanlaria.safe.api.functionTemplates.UserFunctionTemplate;
import com.lanlaria.safe.api.objects.Parameter;

/**
 * Example user function: divides the Integer parameter "a" by the Integer parameter "b" and
 * returns the quotient. Safe finds it as "Divide" because its package is the FunctionPrefix
 * setting ("functions").
 */
public class Divide extends UserFunctionTemplate {

    public Object execute(Parameter[] params) throws SafeException {
        Parameter a = getParameterByName("a");
        Parameter b = getParameterByName("b");
        if (a == null || b == null) {
            throw new ParameterException(100, "Divide needs the Integer parameters a and b", null, null);
        }
        int divisor = ((Integer) b.getData()).intValue();
        if (divisor == 0) {
            throw new ParameterException(101, "Cannot divide by zero", null, b);
        }
        int quotient = ((Integer) a.getData()).intValue() / divisor;
        logln(a.getData() + " / " + divisor + " = " + quotient);
        return new Integer(quotient);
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
