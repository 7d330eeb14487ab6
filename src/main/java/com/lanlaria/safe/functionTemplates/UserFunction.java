/*
 * Contract for pluggable functions: run from a Function or a parameter array, be stopped, and
 * report integer progress and status text.
 */
package com.lanlaria.safe.functionTemplates;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.objects.Function;
import com.lanlaria.safe.objects.Parameter;

public interface UserFunction {
    Object execute(Function fn) throws SafeException;
    Object execute(Parameter[] param) throws SafeException;
    void stop();
    int progress();
    String getStatus();
}
