/*
 * Holds a parameter's name, type and data as the client API sees it; each getter returns its field
 * as stored, with no conversion or copying.
 */
package com.lanlaria.safe.values;

import java.io.Serializable;

/**
 * A named, typed value as the client API reads and writes it.
 */
public class APIParameter implements Serializable
{
	/**
	 * The name has no setter, so it stays as the constructor set it; type and data can change
	 * later.
	 */
	private String m_name;
	private String m_type;
	private Object m_data;

	public APIParameter(String name, String type, Object data)
	{
		m_name = name;
		m_type = type;
		m_data = data;
	}

	public String getParameterName()
	{
		return m_name;
	}

	public String getParameterType()
	{
		return m_type;
	}

	public void setParameterType(String type)
	{
		m_type = type;
	}

	public Object getParameterData()
	{
		return m_data;
	}

	public void setParameterData(Object data)
	{
		m_data = data;
	}
}
