package com.lanlaria.safe.objects;

import java.io.Serializable;

/**
 * A named, typed value passed to a function or a resource.
 */
public class Parameter implements Serializable, Cloneable
{
	private String name;
	private String type;
	private Object data;

	/**
	 * blank constructor.
	 */
	public Parameter()
	{
	}

	/**
	 * constructor that takes in the name and type.
	 * @param name name of the parameter.
	 * @param type type of the parameter (java class).
	 */
	public Parameter(String name, String type)
	{
		this.name = name;
		this.type = type;
	}

	/**
	 * constructor that takes in the name, type and value.
	 * @param name name of the parameter.
	 * @param type type of the parameter (java class).
	 * @param value value of the parameter.
	 */
	public Parameter(String name, String type, Object value)
	{
		this(name, type);
		this.data = value;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	/**
	 * @return a copy holding the same name, type and value.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new InternalError(ex.getMessage());
		}
	}
}
