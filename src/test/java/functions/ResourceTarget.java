package functions;

import com.lanlaria.safe.api.exceptions.SafeException;
import com.lanlaria.safe.api.functionTemplates.UserFunctionTemplate;
import com.lanlaria.safe.api.objects.Parameter;
import com.lanlaria.safe.api.objects.Resource;

/**
 * Test function (ResourcesIT uploads it): returns the target and server port of the resource
 * named by its String parameter "name", as the call checked it out.
 */
public class ResourceTarget extends UserFunctionTemplate {

    public Object execute(Parameter[] params) throws SafeException {
        Resource rce = getResource((String) getParameterByName("name").getData());
        return rce.getResourceName() + ":" + rce.getServerPort();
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
