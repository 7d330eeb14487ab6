package axiom.safe.objects;

import java.io.Serializable;

/**
 * Resource Status determine the status of a resource
 */

public final class ResourceStatus
implements Serializable
{
/** Class version */  
   private static final String INTERNALVERSION = "1.0";
/** Enum of resource status accessible from outside world*/
   public static final ResourceStatus CHECKED_OUT = new ResourceStatus("CHECKED_OUT");
   /**
    * Indexes follow declaration order: CHECKED_OUT 0, RESERVED 1, REQUESTED 2. The statuses array
    * must list the constants in the same order.
    */
   public static final ResourceStatus RESERVED    = new ResourceStatus("RESERVED");
   public static final ResourceStatus REQUESTED   = new ResourceStatus("REQUESTED");
   
/** Array of possible statuses accessible internaly to the ResourceStatus enumeration */
   private static final ResourceStatus[] statuses = {CHECKED_OUT, RESERVED,REQUESTED};
   
/** Static value used to store index of ResourceStatus instance */
   private static int indexFactory = 0;
/** Name of ResourceStatus instance */  
   private String name;
/** Index of ResourceStatus instance */   
   private int    index;

/**
 * Constructor.
 * <p>
 * This constructor has been made <code>private</code> it
 * is therefore not possible for any tool to create valid
 * <code>ResourceStatus</code> instances.
 * @param name String name of resource status
 */
   private ResourceStatus(
      String name)
   {
      this.name   = name;
      // Runs during static initialisation before indexFactory's own initialiser resets it to 0.
      // Each constant still gets a distinct index because the constructor is private.
      this.index  = indexFactory++;
   }

/**
 * Gets internal resolved index value
 * @return integer representation of index
 */
   private int getIndex()
   { return index; }

/**
 * Returns the name of the status
 */
   public String toString()
   { return name; }

/**
 * Used to resolve indexes
 */
   public Object readResolve(Object obj)
   { return statuses[index]; }

/**
 * Serialization hook, returns the canonical instance
 */
   private Object readResolve()
   { return statuses[index]; }

}
