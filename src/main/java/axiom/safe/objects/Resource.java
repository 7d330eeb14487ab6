package axiom.safe.objects;

import java.util.Vector;

/**
 * Implementation of overloaded classes determinating Resource
 * object
 */
public class Resource extends com.lanlaria.safe.objects.Resource
{

   /**
    * Empty default constructor
    */
   public Resource()
   {

      // Every constructor only delegates; no arguments are checked or stored here.
      super();
   }

   /**
    * @param resourceName name of resource
    * @param port port
    */
   public Resource(String resourceName, int port)
   {

      super(resourceName, port);
   }

   /**
    * One of the overloaded constructors used to create new 
    * Resource object
    * @param name name
    * @param resourceName name of resource
    * @param port port
    * @param params arguments vector
    */ 
   public Resource(
         String name,
         String resourceName,
         int port,
         Vector params)
   {
      super(name, resourceName, port, params);
   }
   /**
    * One of the overloaded constructors used to create new 
    * Resource object
    * @param name name
    * @param resourceName name of resource
    * @param srvport server port
    * @param lclport local port
    * @param protocol protocol
    * @param params arguments vector
    */
   public Resource(
      String name,
      String resourceName,
      int srvport,
      int lclport,
      int protocol,
      Vector params)
   {
      // In this form srvport, lclport and protocol sit between resourceName and params, unlike the
      // four-argument form's single port.
      super(name,resourceName,srvport,lclport,protocol,params);
   }

}
