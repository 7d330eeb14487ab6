/*
 * Loads the process definitions a node must manage from a database reached through a JNDI data
 * source. The constructor reads the server name from system settings and then looks up the data
 * source. Both query methods bind that server name and turn each result row into a DBProcessObject
 * by column position. The data source is held in a static field, so all instances use whichever
 * one was last assigned. Failures are printed and reported as a null return rather than thrown.
 */
package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.objects.DBProcessObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * DBAccessor is used by the node to access the database to get the proceses that it needs
 * to manage.<br>
 * @version	    1.0
 */
public class DBAccessor
	{
	private static final String INTERNALVERSION	= "1.0";
	static DataSource m_ds = null;
	String serverName;

	/**
	 * Selects processes linked to the given node_id. The node must be tied to the named server by
	 * a link of type 2, and the process itself must be tied to the same server by a link of type
	 * 1. Parameter 1 is the server name and parameter 2 is the node id.
	 */
	public static final String M_ALLPROCESSFORNODE = "select p.* from t_process p, " +
					"    t_node_process_link pl, " + 
					"    t_node n, " + 
					"    t_servers s, " + 
					"    t_server_link sl, " +
					"     t_server_link sl2 " +
					"where p.process_id = pl.pid and n.unique_id = pl.nid " +
					"and n.unique_id = sl.res_proc_id and sl.link_type = 2 " +
					"and sl.server_id = s.unique_id and sl2.link_type = 1 and sl2.res_proc_id = p.process_id " +
					"and sl2.server_id = s.unique_id " +
					"and s.server_name = ? and n.node_id = ?";

	/**
	 * Selects processes whose node link id is -1. A server link of type 2 with res_proc_id -1 must
	 * exist for the named server, or no rows match.
	 */
	public static final String M_ALLUNASSIGNEDPROCESSES	= "select p.* from t_process p, " +
					"    t_node_process_link pl, " + 
					"     t_servers s, " + 
					"    t_server_link sl " +
					"where p.process_id = pl.pid and pl.nid = sl.res_proc_id and " +
					"sl.link_type = 2 and " +
					"sl.server_id = s.unique_id and " +
					"s.server_name = ? and " +
					"pl.nid = -1";
	
	public DBAccessor()
	{
	try
	{
		// The server name is read before init; if this lookup throws, init is skipped and m_ds
		// keeps its earlier value.
		this.serverName = SystemSettings.getSystemProperty("SafeServerName");
		this.init();
	}
	catch(Exception ex)
	{
		ex.printStackTrace();
	}
	}
	
    /**
     * Adds the version of this class to the given properties
     */
    public void getVersion(Properties version)
    {
        version.setProperty(this.getClass().getPackage().getName() + "." + 
                this.getClass().getName(), INTERNALVERSION);
    }
	
	/**
	 * Returns an empty array when no rows match and null on any failure. Because the query is
	 * "select p.*", the mapping below depends on the column order of t_process.
	 */
	public DBProcessObject[] getProcesses(String nid)
	{
		Connection conn = null;
		try
		{
		Vector processes = new Vector();
		conn = m_ds.getConnection();
		PreparedStatement ps = conn.prepareStatement(M_ALLPROCESSFORNODE);
		ps.setString(1, this.serverName);
		ps.setString(2, nid);

		DBProcessObject po = null;
		ResultSet rs = ps.executeQuery();
		while(rs.next())
			{
			// Columns are read by position: 1 is the id and 2 the name, then 3 and 6 to 11;
			// columns 4 and 5 are never read.
			po = new DBProcessObject(rs.getInt(1), rs.getString(2));
			po.setCommand(rs.getString(3));
			po.setProcessType(rs.getInt(6));
			po.setProcessLocation(rs.getInt(7));
			po.setFactorySize(rs.getInt(8));
			po.setClusterSize(rs.getInt(9));
			po.setMaxSize(rs.getInt(10));
			po.setClassToExecute(rs.getString(11));
			
			processes.add(po);
			}
		// Close failures are ignored so they cannot replace the result already built.
		try{rs.close();}catch(Exception ex){}
		
		return (DBProcessObject[])processes.toArray(new DBProcessObject[0]);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			// Runs on both the success and the failure path, so the pooled connection is always
			// handed back.
			try{conn.close();}catch(Exception ex){}
		}
	}
	
	/**
	 * Uses the same positional row mapping as getProcesses, but binds only the server name.
	 */
	public DBProcessObject[] getUnassignedProcesses()
	{
		Connection conn = null;
		try
		{
		Vector processes = new Vector();
		conn = m_ds.getConnection();
		PreparedStatement ps = conn.prepareStatement(M_ALLUNASSIGNEDPROCESSES);
		ps.setString(1, this.serverName);
		
		DBProcessObject po = null;
		ResultSet rs = ps.executeQuery();
		while(rs.next())
			{
			po = new DBProcessObject(rs.getInt(1), rs.getString(2));
			po.setCommand(rs.getString(3));
			po.setProcessType(rs.getInt(6));
			po.setProcessLocation(rs.getInt(7));
			po.setFactorySize(rs.getInt(8));
			po.setClusterSize(rs.getInt(9));
			po.setMaxSize(rs.getInt(10));
			po.setClassToExecute(rs.getString(11));
			
			processes.add(po);
			}
		try{rs.close();}catch(Exception ex){}

		return (DBProcessObject[])processes.toArray(new DBProcessObject[0]);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			try{conn.close();}catch(Exception ex){}
		}
	}

	/**
	 * Tries the name in QueueDatasourceName first and falls back to SafeDatasourceJNDIName; both
	 * get the JNDILocalPrefix prefix, which defaults to empty. If both lookups fail, the trace is
	 * printed and m_ds is left unchanged. A NamingException from creating the InitialContext still
	 * propagates.
	 */
	private void init() throws SafeException, NamingException
	{
		Context ctx = new InitialContext();
		try
		{
		try
		{
		m_ds = (DataSource)ctx.lookup(SystemSettings.getSystemProperty("JNDILocalPrefix", "") + 
																					SystemSettings.getSystemProperty("QueueDatasourceName"));
		}
		catch(Exception ex)
		{
		m_ds = (DataSource)ctx.lookup (SystemSettings.getSystemProperty("JNDILocalPrefix", "") + 
																					SystemSettings.getSystemProperty("SafeDatasourceJNDIName"));
		}
		}
		catch(Exception exe)
		{
			exe.printStackTrace();
		}
	}
	}
