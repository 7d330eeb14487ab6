/*
 * Holds the system settings in two static maps that every bean instance shares. m_defaults maps
 * each name to a SafeSystemPropertiesObject parsed from SafeSystemProperties.xml, and m_values
 * holds the values read from T_SYSTEM_PROPERTIES. Lookups merge the two maps, with m_values
 * winning. setParameter changes only memory until saveSystemProperties rewrites the table. Both
 * maps stay null until ejbCreate loads them, and the other methods read them without a null check.
 */
package com.lanlaria.safe.core.ejb;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeSystemSettingsException;
import com.lanlaria.safe.objects.SafeSystemPropertiesObject;
import com.lanlaria.safe.xml.StringConverterSafe;
import com.lanlaria.safe.xml.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * 
 * Session bean behind SystemConfig and SystemConfigLocal: the system settings. The defaults
 * and their descriptions come from SafeSystemProperties.xml beside this class, the values
 * set on top of them from the T_SYSTEM_PROPERTIES table. Values are shared by all instances;
 * setParameter changes them in memory and saveSystemProperties stores them.
 */
public class SystemConfigBean implements SessionBean
{
	/**
	 * Stays null until the first successful ejbCreate and serves as the loaded flag.
	 */
	private static Hashtable m_defaults;

	private static Properties m_values;

	public void ejbCreate() throws SafeException
	{
		synchronized (SystemConfigBean.class)
		{
			if (m_defaults == null)
			{
				// Values are read first and defaults last. If either read throws, m_defaults stays
				// null and the next ejbCreate tries both again.
				m_values = readValues();
				m_defaults = readDefaults();
			}
		}
	}

	public Properties getProperties()
	{
		Properties prop = new Properties();
		for (Iterator i = m_defaults.values().iterator(); i.hasNext();)
		{
			SafeSystemPropertiesObject sspo = (SafeSystemPropertiesObject) i.next();
			// Defaults with no default value are skipped, so getSystemProperty returns null for
			// such a name unless a value is set.
			if (sspo.getDefault() != null)
				prop.setProperty(sspo.getName(), sspo.getDefault());
		}
		// Stored values overwrite defaults of the same name, and a value whose name has no default
		// still appears in the result.
		prop.putAll(m_values);
		return prop;
	}

	public Properties getNodeProperties()
	{
		return getProperties();
	}

	public String getSystemProperty(String name)
	{
		return getProperties().getProperty(name);
	}

	public void setParameter(String name, String value)
	{
		// Properties cannot hold null, so null removes the value, which lets the default show
		// again in getProperties.
		if (value == null)
			m_values.remove(name);
		else
			m_values.setProperty(name, value);
	}

	public Hashtable getSystemDefaultsAndValues()
	{
		Properties prop = getProperties();
		Hashtable table = new Hashtable();
		// Only names that have a default appear in this table, so a value without a default is
		// left out. The current value is "" when there is neither a value nor a default.
		for (Iterator i = m_defaults.values().iterator(); i.hasNext();)
		{
			SafeSystemPropertiesObject d = (SafeSystemPropertiesObject) i.next();
			SafeSystemPropertiesObject sspo = new SafeSystemPropertiesObject(d.getName(), prop.getProperty(d.getName(), ""), d.getDefault(),
					d.isRestart(), d.isReadOnly(), d.isEditable(), d.getType(), d.getSelectable());
			sspo.setMultiSelectable(d.isMultiSelectable());
			table.put(d.getName(), sspo);
		}
		return table;
	}

	public String getSystemDefaultsAndValuesAsXML()
	{
		StringBuffer sbuf = new StringBuffer("<SAFE><SAFESYSTEMPROPERTIESOBJECTS>\n");
		for (Iterator i = getSystemDefaultsAndValues().values().iterator(); i.hasNext();)
			sbuf.append(((SafeSystemPropertiesObject) i.next()).toXML());
		return sbuf.append("</SAFESYSTEMPROPERTIESOBJECTS></SAFE>").toString();
	}

	public synchronized void saveSystemProperties() throws SafeException
	{
		try (Connection con = DBCommsBean.getDataSource().getConnection())
		{
			// The delete and the inserts run in one transaction, so the table is only replaced at
			// commit.
			con.setAutoCommit(false);
			try (PreparedStatement del = con.prepareStatement("delete from T_SYSTEM_PROPERTIES"))
			{
				del.executeUpdate();
			}
			try (PreparedStatement ps = con.prepareStatement("insert into T_SYSTEM_PROPERTIES (NAME, \"VALUE\") values (?, ?)"))
			{
				// Only m_values is written, never the defaults, so an unchanged default stays in
				// the XML and out of the table.
				for (Enumeration e = m_values.propertyNames(); e.hasMoreElements();)
				{
					String name = (String) e.nextElement();
					ps.setString(1, name);
					ps.setString(2, m_values.getProperty(name));
					ps.executeUpdate();
				}
			}
			con.commit();
		}
		catch (Exception ex)
		{
			throw new SafeSystemSettingsException(2, "Error saving the system properties", ex);
		}
	}

	private static Hashtable readDefaults() throws SafeException
	{
		// A missing resource gives a null stream. The read below then throws, and the error is
		// wrapped as code 1.
		try (InputStream is = SystemConfigBean.class.getResourceAsStream("SafeSystemProperties.xml"))
		{
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int len; (len = is.read(buf)) > 0;)
				xml.write(buf, 0, len);
			XMLParser parser = new XMLParser(new StringConverterSafe());
			// The bytes are gathered first and decoded as UTF-8 as a whole, so a multibyte
			// character split across two reads stays intact.
			parser.determinAndParse(xml.toString("UTF-8"));
			return (Hashtable) parser.getData();
		}
		catch (SafeException sex)
		{
			// SafeExceptions from the parser pass through unchanged, and other failures become
			// SafeSystemSettingsException code 1.
			throw sex;
		}
		catch (Exception ex)
		{
			throw new SafeSystemSettingsException(1, "Error reading the system property defaults", ex);
		}
	}

	private static Properties readValues() throws SafeException
	{
		Properties prop = new Properties();
		try (Connection con = DBCommsBean.getDataSource().getConnection();
			PreparedStatement ps = con.prepareStatement("select NAME, \"VALUE\" from T_SYSTEM_PROPERTIES"))
		{
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				prop.setProperty(rs.getString(1), rs.getString(2) == null ? "" : rs.getString(2));
		}
		catch (Exception ex)
		{
			throw new SafeSystemSettingsException(1, "Error reading the system properties", ex);
		}
		return prop;
	}

	public void setSessionContext(SessionContext ctx)
	{
	}

	public void ejbRemove()
	{
	}

	public void ejbActivate()
	{
	}

	public void ejbPassivate()
	{
	}
}
