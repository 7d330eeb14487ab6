package axiom.safe.objects;

/**
 * Adds no state of its own, and every constructor only forwards to the superclass.
 */
public class Parameter extends com.lanlaria.safe.objects.Parameter
{
	/**
	 * blank constructor.
	 */
	public Parameter()
	{
		super();
	}

	/**
	 * constructor that takes in the name and type.
	 * @param name name of the parameter.
	 * @param type type of the parameter (java class).
	 */
	public Parameter(String name, String type)
	{
		super(name,type);
	}

	/**
	 * constructor that takes in the name, type and value.
	 * @param name name of the parameter.
	 * @param type type of the parameter (java class).
	 * @param value value of the parameter.
	 */
	public Parameter(String name, String type, Object value)
	{
		super(name,type,value);
	}
}
