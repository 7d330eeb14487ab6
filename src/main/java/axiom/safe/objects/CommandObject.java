/*
 * Holds a command string and an ordered list of Parameter objects, set through constructors or
 * setters and read back as an array or by position.
 */
package axiom.safe.objects;

import java.util.Iterator;
import java.util.Vector;

public class CommandObject
{
	private static final String INTERNALVERSION = "1.0";
	private Vector m_parameters;
	private String m_command;

	public CommandObject()
	{
		m_parameters = new Vector();
	}

	public CommandObject(String command)
	{
		m_command = command;
		m_parameters = new Vector();
	}

	public CommandObject(String command,Parameter[] parameters)
	{
		m_command = command;
		// The array is copied element by element into a new Vector; a null array throws
		// NullPointerException.
		m_parameters = new Vector(parameters.length);
		for (int i = 0;i < parameters.length;)
			m_parameters.add(parameters[i++]);
		return;
	}

	public void setCommand(String command)
	{
		m_command = command;
		return;
	}

	public void setParameter(Parameter[] parameters)
	{
		// Replaces the whole list rather than appending to it.
		m_parameters = new Vector(parameters.length);
		for (int i = 0;i < parameters.length;)
			m_parameters.add(parameters[i++]);
		return;
	}

	public void addParameter(Parameter parameter)
	{
		m_parameters.add(parameter);
		return;
	}

	public String getCommand()
	{
		return m_command;
	}

	public Parameter[] getParameters()
	{
		Parameter param;
		Iterator i = m_parameters.iterator();
		while (i.hasNext())
			param = (Parameter)i.next();
		// Returns a new array copy each time; the loop above walks the elements without storing
		// them.
		return (Parameter[])m_parameters.toArray(new Parameter[0]);
	}

	public Parameter getParameter(int index)
	{
		// An index outside the list makes Vector.get throw ArrayIndexOutOfBoundsException.
		return (Parameter)m_parameters.get(index);
	}
}
