package com.lanlaria.safe.objects;

import java.util.Iterator;
import java.util.Vector;

/**
 * CommandObject class
 * 	contains the abilty to have executeable command built and transfered
 *	over to the safe Engine to be performed.
 * 
 * @see Parameter
 */

 
public class CommandObject
{
	private static final String INTERNALVERSION= "1.0";
	private Vector m_parameters = null;
	private String m_command = null;

	/**
	 * CommandObject constructor
	 */
	public CommandObject()
	{
		// No command is set here, so getCommand returns null until setCommand is called. The
		// parameter list starts empty, so addParameter works straight away.
		m_parameters = new Vector();
	}

	/**
	 * CommandObject constructor
	 * @param command the command to execute
	 */
	public CommandObject(String command)
	{
		m_command = command;
		m_parameters = new Vector();
	}

	/**
	 * CommandObject constructor
	 * @param command the command to execute
	 * @param parameters the parameters to have associated with the comannd
	 */
	public CommandObject(String command, Parameter[] parameters)
	{
		m_command = command;
	
		//create an array of params and add them to the vector
		m_parameters = new Vector(parameters.length);
		// The loop body is empty. Each add runs in the update clause, which keeps the array order.
		// A null array throws NullPointerException.
		for(int x = 0; x < parameters.length; m_parameters.add(parameters[x++]));
	}

	/**
	 * setCommand
	 * @param command the command to execute
	 */
	public void setCommand(String command)
	{
		m_command = command;
	}

	/**
	 *	setParameter adds an array of the parameters
	 * @param parameters pass in an array of the parameters to add to the command
	 */
	public void setParameter(Parameter[] parameters)
	{
		//create an array of params and add them to the vector
		m_parameters = new Vector(parameters.length);
		// This replaces any parameters added before rather than appending to them.
		for(int x = 0; x < parameters.length; m_parameters.add(parameters[x++])){}
	}

	/**
	 * addParameter only add the single parameter
	 * @param parameter only add single parameter
	 */
	public void addParameter(Parameter parameter)
	{
		m_parameters.add(parameter);
	}

	/**
	 * getter
	 */
	public String getCommand()
	{
		return m_command;
	}

	/**
	 * getter
	 */
	public Parameter[] getParameters()
	{
		Iterator it = m_parameters.iterator();
		Parameter aparam = null;
		while(it.hasNext())
		{
			aparam = (Parameter) it.next();
		}
		// Each call builds a new array, of length zero when there are no parameters.
		return (Parameter[]) m_parameters.toArray(new Parameter[0]);
	}

	/**
	 * getter
	 */
	public Parameter getParameter(int index)
	{
		// An index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
		return (Parameter) m_parameters.get(index);
	}
}
