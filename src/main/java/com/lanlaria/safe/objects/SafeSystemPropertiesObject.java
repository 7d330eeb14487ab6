/*
 * Holds one system property (name, current and default value, type, flags and an optional list of
 * allowed choices) and renders it as a SAFESYSTEMPROPERTIES XML element. Values, defaults and
 * choices are written Base64-encoded from their UTF-8 bytes. Name, type and flags are written as
 * plain attribute text.
 */
package com.lanlaria.safe.objects;

import com.lanlaria.utils.Base64Coder;

import java.util.ArrayList;
import java.util.Iterator;

public class SafeSystemPropertiesObject
{
	private static String encoding = "UTF-8";
	
	private String m_defaultValue = "";
	private String m_value = "";
	private String m_type = "string";
	private boolean m_restartRequired = false;
	private boolean m_readOnly = false;
	private boolean m_editable = true;
	private boolean m_multipleSelection = false;
	private String m_name = "";
	private ArrayList m_selectables = new ArrayList();
	
	public SafeSystemPropertiesObject(String name, String value, String defaultV,
			boolean restart, boolean readonly, boolean editable, String type, ArrayList selectables)
	{
		m_name = name;
		m_value = value;
		m_defaultValue = defaultV;
		m_restartRequired = restart;
		m_readOnly = readonly;
		m_selectables = selectables;
		m_type = type;
		m_editable = editable;
	}
	
	/**
	 * Leaves value and default as empty strings, the choice list empty and multiple selection off
	 * until the setters fill them.
	 */
	public SafeSystemPropertiesObject(String name, boolean restart, boolean readonly, boolean editable, String type)
	{
		m_name = name;
		m_restartRequired = restart;
		m_readOnly = readonly;
		m_type = type;
		m_editable = editable;
	}
	
	public void setDefault(String value)
	{
		m_defaultValue = value;
	}

	public void setSelectables(ArrayList selectables)
	{
		m_selectables = selectables;
	}
	
	public void addSelectable(String selectable)
	{
		// setSelectables may have stored null, so the list is created on the first add.
		if(m_selectables == null)
		{
			m_selectables = new ArrayList();
		}
		
		m_selectables.add(selectable);
	}
	
	public String getType()
	{
		return m_type;
	}
	
	public String getValue()
	{
		return m_value;
	}
	
	public String getName()
	{
		return m_name;
	}

	public String getDefault()
	{
		return m_defaultValue;
	}

	public ArrayList getSelectable()
	{
		return m_selectables;
	}
	

	public boolean isReadOnly()
	{
		return m_readOnly;
	}
	
	public boolean isMultiSelectable()
	{
		return m_multipleSelection;
	}
	
	public boolean isEditable()
	{
		return m_editable;
	}
	
	public boolean isRestart()
	{
		return m_restartRequired;
	}
	
	public void setMultiSelectable(boolean multi)
	{
		m_multipleSelection = multi;
	}
	
	/**
	 * Returns the previous value, because the return expression is evaluated before the finally
	 * block stores newValue. E.g. with value "a", setValue("b") returns "a" and leaves "b".
	 */
	public String setValue(String newValue)
	{
		try
		{
			return m_value;
		}
		finally
		{
			m_value = newValue;
		}
	}
	
	
	public String toXML()
	{
		StringBuffer sbuf = new StringBuffer();
		
		sbuf.append("<SAFESYSTEMPROPERTIES NAME=\"");
		sbuf.append(this.m_name).append("\" RESTART=\"");
		sbuf.append(this.m_restartRequired).append("\" READONLY=\"");
		sbuf.append(this.m_readOnly).append("\" EDITABLE=\"");
		sbuf.append(this.m_editable).append("\" TYPE=\"");
		sbuf.append(this.m_type).append("\">\n");
		
		
		try 
		{
			// Any exception while encoding is caught here, so a failed encoding does not stop the
			// rest of the XML from being built.
			sbuf.append("<DEFAULT>").append(Base64Coder.encode(this.m_defaultValue.getBytes(encoding)));
			sbuf.append("</DEFAULT>\n");
		}
		catch(Exception e) { }
		
		
		try 
		{
			sbuf.append("<VALUE>").append(Base64Coder.encode(this.m_value.getBytes(encoding)));
			sbuf.append("</VALUE>\n");
		}
		catch(Exception e) { }
		
		
		// A null list and an empty list both produce the nil SELECTION marker. MULTIPLE is written
		// only when there are choices.
		if(m_selectables == null || m_selectables.size() == 0)
		{
			sbuf.append("<SELECTION nil=\"true\"/>");
		}
		else
		{
			try 
			{
				sbuf.append("<SELECTION");
				if(this.isMultiSelectable())
				{
					sbuf.append(" MULTIPLE=\"true\"");
				}
				sbuf.append(">\n");
				
			
				Iterator i = m_selectables.iterator();
			
				while(i.hasNext())
				{
					// Items are cast to String, so the list must hold only strings. A failed cast
					// is caught by the surrounding block.
					String item = (String)i.next();
					sbuf.append("<ITEM>").append(Base64Coder.encode(item.getBytes(encoding)));
					sbuf.append("</ITEM>\n");
				}
			
				sbuf.append("</SELECTION>\n");
			}	
			catch(Exception e) { }
		}
				
		sbuf.append("</SAFESYSTEMPROPERTIES>\n");
		
		return sbuf.toString();
	}
}
