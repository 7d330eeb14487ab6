package com.lanlaria.safe.values;

import java.io.Serializable;

/**
 * A named resource with its parameters, as the client API reads and writes it.
 */
public class APIResource implements Serializable
{
	private String m_name;
	private APIParameter[] m_params;

	public APIResource(String name, APIParameter[] params)
	{
		m_name = name;
		m_params = params;
	}

	public String getResourceName()
	{
		return m_name;
	}

	public APIParameter[] getResourceParameters()
	{
		return m_params;
	}

	public void setResourceParameters(APIParameter[] params)
	{
		m_params = params;
	}
}
