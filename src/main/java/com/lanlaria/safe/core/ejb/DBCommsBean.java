package com.lanlaria.safe.core.ejb;

import com.lanlaria.safe.exceptions.SafeConnectorException;
import com.lanlaria.safe.exceptions.SafeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * 
 * Session bean behind DBComms and DBCommsLocal: Safe's keys, its users and the call ids,
 * kept in the Safe database (java:comp/env/jdbc/SafeDS).
 */
public class DBCommsBean implements SessionBean
{
	private static final String KEYS = "select PUBLIC_KEY, PRIVATE_KEY, SYSTEM_KEY, ALGORITHM, PROVIDER from T_SAFE_KEYS where ID=1";

	public void ejbCreate()
	{
	}

	public Properties getInitialParameters() throws SafeException
	{
		Vector rows = query(KEYS, new String[0], 5);
		String[] row = rows.isEmpty() ? null : (String[]) rows.get(0);
		Properties prop = new Properties();
		String[] names = {"publickey", "privatekey", "systemkey", "algorithm", "provider"};
		for (int i = 0; row != null && i < names.length; i++)
		{
			if (row[i] != null)
				prop.setProperty(names[i], row[i]);
		}
		return prop;
	}

	/**
	 * get value for a key from the database
	 * 
	 * @param key - "public", "private" or "system"
	 * @return the found string
	 */
	public String getKey(String key) throws SafeException
	{
		return getInitialParameters().getProperty(key + "key");
	}

	public int getCallID() throws SafeException
	{
		return Integer.parseInt(((String[]) query("select CALL_ID_SEQ.nextval from dual", new String[0], 1).get(0))[0]);
	}

	public void setKeyPair(String encPrivateKey, String publicKey) throws SafeException
	{
		update("update T_SAFE_KEYS set PRIVATE_KEY=?, PUBLIC_KEY=? where ID=1", new String[] {encPrivateKey, publicKey});
	}

	public Vector getUserList() throws SafeException
	{
		Vector users = new Vector();
		Vector rows = query("select USER_NAME from T_USERS", new String[0], 1);
		for (int i = 0; i < rows.size(); i++)
			users.add(((String[]) rows.get(i))[0]);
		return users;
	}

	public String getPublicKey(String user) throws SafeException
	{
		Vector rows = query("select PUBLIC_KEY from T_USERS where USER_NAME=?", new String[] {user}, 1);
		return rows.isEmpty() ? null : ((String[]) rows.get(0))[0];
	}

	public void setSystemKey(String encSysKey, String user) throws SafeException
	{
		update("update T_USERS set SYSTEM_KEY=? where USER_NAME=?", new String[] {encSysKey, user});
	}

	static DataSource getDataSource() throws Exception
	{
		return (DataSource) new InitialContext().lookup("java:comp/env/jdbc/SafeDS");
	}

	private Vector query(String sql, String[] args, int cols) throws SafeException
	{
		try (Connection con = getDataSource().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
				ps.setString(i + 1, args[i]);
			Vector rows = new Vector();
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				String[] row = new String[cols];
				for (int i = 0; i < cols; i++)
					row[i] = rs.getString(i + 1);
				rows.add(row);
			}
			return rows;
		}
		catch (Exception ex)
		{
			throw new SafeConnectorException(1, "Error reading the Safe database", ex);
		}
	}

	private void update(String sql, String[] args) throws SafeException
	{
		try (Connection con = getDataSource().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
				ps.setString(i + 1, args[i]);
			ps.executeUpdate();
		}
		catch (Exception ex)
		{
			throw new SafeConnectorException(2, "Error writing the Safe database", ex);
		}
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
