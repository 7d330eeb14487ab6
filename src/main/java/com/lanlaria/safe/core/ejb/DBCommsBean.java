/*
 * Reads and writes Safe's key pair, each user's public and system keys, the call-id sequence and
 * the call log through JDBC on the SafeDS data source. Each call opens and closes its own
 * connection through query or update. Every SQL argument is bound as a string and every column is
 * read back as a string, so callers parse numbers themselves. The static addLog is the write side
 * of the archive: when a log line marks a finished call, it tags the row with a call id and an end
 * time, and the archive readers select only rows that have a call id.
 */
package com.lanlaria.safe.core.ejb;

import com.lanlaria.safe.exceptions.SafeConnectorException;
import com.lanlaria.safe.exceptions.SafeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * 
 * Session bean behind DBComms and DBCommsLocal: Safe's keys, its users, the call ids and the
 * call archive, kept in the Safe database (java:comp/env/jdbc/SafeDS).
 */
public class DBCommsBean implements SessionBean
{
	/**
	 * Only the row with ID 1 is read. Its five columns map in order to the property names in
	 * getInitialParameters.
	 */
	private static final String KEYS = "select PUBLIC_KEY, PRIVATE_KEY, SYSTEM_KEY, ALGORITHM, PROVIDER from T_SAFE_KEYS where ID=1";

	/**
	 * Shared start of every archive query. Rows without a call id are plain log lines and never
	 * reach the archive. It ends inside a where clause so that callers can append " and ..." or "
	 * order by ...".
	 */
	private static final String ARCHIVE = "select CALL_ID, DATE_LOGGED, END_TIME, LOG_TEXT from T_LOG where CALL_ID is not null";

	/** SafeLogger's lines for a finished call: completed (id, end time) and failed (end time, id). */
	private static final Pattern COMPLETED = Pattern.compile("^Log :<Call Completed : (\\d+) : [^>]*:(-?\\d+)>");

	/**
	 * Without MULTILINE the ^ anchors at the start of the whole text, so only text that begins
	 * with the marker counts. DOTALL lets .*? skip across any following lines to reach the CallID
	 * tag.
	 */
	private static final Pattern FAILED = Pattern.compile("^Call Exception :<Call Failed : [^>]*:(-?\\d+)>.*? CallID :<(\\d+)>", Pattern.DOTALL);

	public void ejbCreate()
	{
	}

	public Properties getInitialParameters() throws SafeException
	{
		// The 5 columns read here match the five selected by KEYS.
		Vector rows = query(KEYS, new String[0], 5);
		String[] row = rows.isEmpty() ? null : (String[]) rows.get(0);
		Properties prop = new Properties();
		String[] names = {"publickey", "privatekey", "systemkey", "algorithm", "provider"};
		// With no key row the loop never runs and an empty Properties is returned. Null columns
		// are skipped because Properties cannot hold null values.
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
		// The property names in getInitialParameters end in "key", so "public" reads publickey.
		return getInitialParameters().getProperty(key + "key");
	}

	public int getCallID() throws SafeException
	{
		// The sequence query gives one row with one column, and its string is parsed back to an
		// int.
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

	/**
	 * The call archive: one page of the finished calls, newest first, as "callID,dateLogged,
	 * endTime,text" rows, then "stats,page,total".
	 */
	public ArrayList getCallArchive(int page, int size) throws SafeException
	{
		// page counts from zero: page 2 with size 10 binds offset 20 and returns rows 21 to 30 in
		// newest-first order. The stats line is appended last and carries the total over all
		// pages, not the length of this page.
		ArrayList list = archive(query(ARCHIVE + " order by DATE_LOGGED desc offset ? rows fetch next ? rows only", new String[] {String.valueOf(page * size), String.valueOf(size)}, 4));
		list.add("stats," + page + "," + ((String[]) query("select count(*) from T_LOG where CALL_ID is not null", new String[0], 1).get(0))[0]);
		return list;
	}

	/**
	 * @param callIDs call ids separated by commas.
	 */
	public ArrayList getSingleCallArchive(String callIDs) throws SafeException
	{
		// "3, 7" splits into "3" and " 7", and the trim makes the second one "7". Adding one ? per
		// id gives "in (?,?)", so each id is bound as a parameter.
		String[] ids = callIDs.split(",");
		StringBuffer in = new StringBuffer();
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = ids[i].trim();
			in.append(i > 0 ? ",?" : "?");
		}
		return archive(query(ARCHIVE + " and CALL_ID in (" + in + ") order by DATE_LOGGED desc", ids, 4));
	}

	public ArrayList getCallArchiveIDs() throws SafeException
	{
		ArrayList ids = new ArrayList();
		Vector rows = query("select CALL_ID from T_LOG where CALL_ID is not null order by CALL_ID", new String[0], 1);
		for (int i = 0; i < rows.size(); i++)
			ids.add(Integer.valueOf(((String[]) rows.get(i))[0]));
		return ids;
	}

	private ArrayList archive(Vector rows)
	{
		ArrayList list = new ArrayList();
		for (int i = 0; i < rows.size(); i++)
		{
			String[] row = (String[]) rows.get(i);
			// String concatenation turns a null column, such as a missing END_TIME, into the text
			// "null".
			list.add(row[0] + "," + row[1] + "," + row[2] + "," + row[3]);
		}
		return list;
	}

	/**
	 * The procedure safe.safe_logging.add_log of the Safe database (an H2 alias, see
	 * safe-schema.sql): stores one log line; a finished call's line with its call id and end time.
	 */
	public static void addLog(Connection con, String type, String text) throws SQLException
	{
		// Both values stay null for a line that is not a finished call. Such a row is still stored
		// in T_LOG but is left out of the archive.
		String callID = null;
		String endTime = null;
		Matcher m = COMPLETED.matcher(text);
		if (m.find())
		{
			// "Log :<Call Completed : 42 : x:1500>" gives call id "42" and end time "1500".
			callID = m.group(1);
			endTime = m.group(2);
		}
		else if ((m = FAILED.matcher(text)).find())
		{
			// For a failed call the groups come in the other order: "Call Exception :<Call Failed
			// : x:1500> ... CallID :<42>" gives end time "1500" and call id "42".
			callID = m.group(2);
			endTime = m.group(1);
		}
		try (PreparedStatement ps = con.prepareStatement("insert into T_LOG (LOG_TYPE, CALL_ID, DATE_LOGGED, END_TIME, LOG_TEXT) values (?, ?, ?, ?, ?)"))
		{
			// DATE_LOGGED is the insert time in milliseconds, stored as text, and the archive
			// sorts newest first on it.
			String[] values = {type, callID, String.valueOf(System.currentTimeMillis()), endTime, text};
			for (int i = 0; i < values.length; i++)
				ps.setString(i + 1, values[i]);
			ps.executeUpdate();
		}
	}

	static DataSource getDataSource() throws Exception
	{
		// Package-visible so that SystemConfigBean uses the same data source.
		return (DataSource) new InitialContext().lookup("java:comp/env/jdbc/SafeDS");
	}

	private Vector query(String sql, String[] args, int cols) throws SafeException
	{
		// The connection and statement close on every path, and the ResultSet closes with its
		// statement.
		try (Connection con = getDataSource().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
				ps.setString(i + 1, args[i]);
			Vector rows = new Vector();
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				// cols must not exceed the number of columns the SQL selects; otherwise getString
				// fails and the error is wrapped below.
				String[] row = new String[cols];
				for (int i = 0; i < cols; i++)
					row[i] = rs.getString(i + 1);
				rows.add(row);
			}
			return rows;
		}
		catch (Exception ex)
		{
			// Every failure, the JNDI lookup included, becomes SafeConnectorException code 1.
			// update uses code 2, so read and write failures can be told apart.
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
