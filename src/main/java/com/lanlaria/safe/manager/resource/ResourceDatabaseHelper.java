/*
 * Loads, formats and edits the resource records that belong to one named server, using a
 * DataSource found through JNDI. The constructor reads the sequence SQL, the data source name and
 * the server name from properties, then looks up the DataSource. Each database method takes a
 * fresh connection inside synchronized(sqlCon), so calls on one helper run one at a time. Most
 * lookups limit rows to this server through t_servers and t_server_link with link_type 0. Rows
 * come back as Resource objects, key=value strings, XML fragments or a TreeNode tree with HTML
 * links. Writes go through addUpdateResource, deleteResource, deleteResourceWithPath, blockInDB
 * and pauseInDB.
 */
package com.lanlaria.safe.manager.resource;

import com.lanlaria.safe.client.SearchNode;
import com.lanlaria.safe.client.TreeNode;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeResourceException;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.objects.Parameter;
import com.lanlaria.safe.objects.Resource;
import com.lanlaria.safe.utils.ConvertToManagementXML;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Instances cache no resource rows. Each database method reads or writes afresh through its own
 * connection and closes that connection in a finally block. The only state kept between calls is
 * the four values set by the constructor.
 */
public class ResourceDatabaseHelper {

    /**
     * Built by joining the JNDI prefix property and the data source property. It is used only
     * once, for the lookup in the constructor.
     */
    private String resourceDS = null;
    /**
     * Raw SQL taken from the ResourceSequenceSQL property and run by getNextResourceID. The first
     * column of its first row is used as the new resource ID.
     */
    private String resourceSequenceSQL = null;
    /**
     * Serves both as the connection source and as the monitor every database method locks on. This
     * lock keeps concurrent callers of one helper from running their statements at the same time.
     */
    private DataSource sqlCon = null;
    /**
     * Bound into every query that is limited to this server, so resources linked to other servers
     * stay out of results and out of pause and block changes.
     */
    private String serverName = null;
    /**
     * Charset name passed to URLEncoder for every path and name placed in the tree's link URLs.
     */
    private static String encoding = "UTF-8";

    // SQL STATEMENTS
    private static final String M_RESOURCE_NODE_COUNT =
            "SELECT count(*) FROM (SELECT group_path,resource_name FROM t_servers s, t_server_link sl, t_resource r " +
            "WHERE s.server_name = ? AND s.unique_id = sl.server_id AND sl.link_type = 0 " +
            "AND r.resource_id = sl.res_proc_id AND GROUP_PATH = ? " +
            "UNION SELECT distinct group_path,'' FROM t_servers s, t_server_link sl, t_resource r " +
            "WHERE s.server_name = ? AND s.unique_id = sl.server_id AND sl.link_type = 0 " +
            "AND r.resource_id = sl.res_proc_id AND GROUP_PATH LIKE ? AND GROUP_PATH NOT LIKE ?)";    private static final String M_RESOURCE_SELECT_LINE =
            "SELECT r.resource_id,r.target,r.server_port,r.local_port,r.max_connections,r.response_timeout,r.connection_timeout,r.protocol," +
            "r.connection_retry,r.response_retry,r.process_level,r.ispausable,r.resource_timeout,r.process_id,r.group_path,r.resource_name,r.paused," +
            "r.blocked,r.parent,0 ";    private static final String M_RESOURCE_FROM_LINE =
            "FROM t_servers s, t_server_link sl, t_resource r " +
            "WHERE s.server_name = ? AND s.unique_id = sl.server_id AND sl.link_type = 0 " +
            "AND r.resource_id = sl.res_proc_id ";    private static final String M_RESOURCE_SELECT_ALL2 =
            M_RESOURCE_SELECT_LINE + M_RESOURCE_FROM_LINE;
    /**
     * Unions real resource rows, which have 0 in column 20, with one placeholder row per group
     * path, which has 1 in column 20 and nulls elsewhere. Because UNION removes duplicates, each
     * matching group path appears as a single folder row. Rows are sorted by path, then name, so
     * the tree builder sees them grouped by folder.
     */
    private static final String M_RESOURCE_SELECT_ALL_PATH =
            M_RESOURCE_SELECT_LINE + M_RESOURCE_FROM_LINE +
            "AND GROUP_PATH LIKE ? " +
            "UNION SELECT null,null,null,null,null,null,null,null,null,null,null,0,null,null,r.group_path,null,0,0,null,1 " +
            "FROM t_servers s, t_server_link sl, t_resource r " +
            "WHERE s.server_name = ? AND s.unique_id = sl.server_id AND sl.link_type = 0 " +
            "AND r.resource_id = sl.res_proc_id AND GROUP_PATH LIKE ? " +
            "ORDER BY GROUP_PATH,RESOURCE_NAME";
    /**
     * Root variant: resources with no group path, plus one folder row per group path whose column
     * 20 holds that path's resource count. getAllResourcesByPath uses this count to decide isNode
     * and whether the folder is paged.
     */
    private static final String M_RESOURCE_SELECT_ALL_ROOT =
            M_RESOURCE_SELECT_LINE + M_RESOURCE_FROM_LINE +
            "AND GROUP_PATH is null " +
            "UNION SELECT null,null,null,null,null,null,null,null,null,null,null,0,null,null,r.group_path,null,0,0,null,count(group_path) " +
            "FROM t_servers s, t_server_link sl, t_resource r " +
            "WHERE s.server_name = ? AND s.unique_id = sl.server_id AND sl.link_type = 0 " +
            "AND r.resource_id = sl.res_proc_id AND GROUP_PATH LIKE ? " +
            "GROUP BY group_path " +
            "ORDER BY GROUP_PATH,RESOURCE_NAME";    private static final String M_RESOURCE_SELECT_ALL =
            "SELECT r.* FROM t_servers s, t_server_link sl, t_resource r " +
            "WHERE s.server_name = ? AND s.unique_id = sl.server_id AND sl.link_type = 0 " +
            "AND r.resource_id = sl.res_proc_id ";    private static final String M_SELECT_SERVER_ID = "SELECT * FROM t_servers WHERE server_name = ?";
    /**
     * getResource reads r.* by position: 2 target, 8 protocol, 13 resource timeout, 19 parent, and
     * so on. Those positions match the column list of M_RESOURCE_SELECT_LINE and
     * M_RESOURCE_INSERT, so the table must return its columns in that order.
     */
    private static final String GET_RESOURCE =
            "SELECT r.* FROM t_servers s, t_server_link sl, t_resource r " +
            "WHERE s.server_name = ? AND s.unique_id = sl.server_id AND sl.link_type = 0 " +
            "AND r.resource_id = sl.res_proc_id AND r.resource_name = ?";    private static final String M_RESOURCES_WITH_PATH =
            "SELECT r.resource_id,r.resource_name FROM t_servers s, t_server_link sl, t_resource r " +
            "WHERE s.server_name = ? AND s.unique_id = sl.server_id AND sl.link_type = 0 " +
            "AND r.resource_id = sl.res_proc_id AND GROUP_PATH = ? " +
            "UNION SELECT r.resource_id,r.resource_name FROM t_servers s, t_server_link sl, t_resource r " +
            "WHERE s.server_name = ? AND s.unique_id = sl.server_id AND sl.link_type = 0 " +
            "AND r.resource_id = sl.res_proc_id AND GROUP_PATH LIKE ? ";    private static final String M_DELETE_WITH_PATH =
            "delete from t_resource where resource_id = ?";    private static final String M_RESOURCE_UPDATE =
            "update t_resource set  " +
            "resource_name = ? , " +
            "group_path = ? , " +
            "target = ? , " +
            "max_connections = ? , " +
            "resource_timeout = ? , " +
            "response_timeout = ? , " +
            "connection_timeout = ? , " +
            "connection_retry = ? , " +
            "response_retry = ? , " +
            "ispausable = ? , " +
            "server_port = ? , " +
            "local_port = ? , " +
            "parent = ?,  " +
            "process_level = ?,  " +
            "process_id = ?,  " +
            "protocol = ?  " +
            "where resource_id = ? ";    private static final String M_RESOURCE_PARAMETERS =
            "select p.param_name, p.param_type, p.param_data, p.param_clob  " +
            "from t_parameters p, t_resource_parameter_link rpl  " +
            "where p.param_id = rpl.param_id and  rpl.resource_id = ? ";    private static final String M_SERVER_LINK_INSERT = "INSERT INTO T_SERVER_LINK (res_proc_id,server_id,link_type) values (?,?,?)";
    /**
     * Checked before linking a new resource to the server, so the link row is inserted only when
     * it is not already present.
     */
    private static final String M_SERVER_LINK_SELECT = "SELECT res_proc_id,server_id,link_type from T_SERVER_LINK where res_proc_id=? AND server_id=? and link_type=?";
    /**
     * Takes 19 placeholders in the listed column order. addUpdateResource binds them in that same
     * order, with PAUSED and BLOCKED forced to 0.
     */
    private static final String M_RESOURCE_INSERT =
            "insert into t_resource (" +
            "RESOURCE_ID,TARGET,SERVER_PORT,LOCAL_PORT,MAX_CONNECTIONS,RESPONSE_TIMEOUT,CONNECTION_TIMEOUT," +
            "PROTOCOL,CONNECTION_RETRY,RESPONSE_RETRY,PROCESS_LEVEL,ISPAUSABLE,RESOURCE_TIMEOUT," +
            "PROCESS_ID,GROUP_PATH,RESOURCE_NAME,PAUSED,BLOCKED,PARENT) values ( " +
            "?, ?, ?, ?, ?, ?, ?, " + // 7
            "?, ?, ?, ?, ?, ?, ?, " + // 14
            "?, ?, ?, ?, ?)";         // 19
    /**
     * Binds 1 or 0 for the flag, then the resource ID found by pauseInDB.
     */
    private static final String M_RESOURCE_PAUSE_UPDATE = "update t_resource set PAUSED = ? where resource_id = ?";
    /**
     * Binds 1 or 0 for the flag, then the resource ID found by blockInDB.
     */
    private static final String BLOCK_RESOURCE = "update t_resource set BLOCKED = ? where resource_id = ?";
    /**
     * One statement removes this server's named resource and every alias whose parent is that name.
     */
    private static final String M_DELETE_RESOURCES = "delete from t_resource where (parent = ? or resource_name = ?) " +
            "and resource_id in (select sl.res_proc_id from t_servers s, t_server_link sl " +
            "WHERE s.server_name = ? AND s.unique_id = sl.server_id AND sl.link_type = 0)";
    /**
     * For each candidate group path, replace() strips that group path out of the supplied path,
     * and the candidate leaving the shortest remainder is returned through rownum=1. For path a/b,
     * candidate a/b leaves nothing and scores 0 through nvl. Candidate a/b/c does not occur in
     * a/b, so it leaves a/b (length 3), and a/b wins.
     */
    private static final String M_FIND_PATH =
            "select gp from (select min(nvl(length(c),0)),gp from " +
            "(select distinct replace(?,group_path) c,group_path gp from t_resource r, t_server_link sl, t_servers s " +
            "WHERE s.server_name = ? AND s.unique_id = sl.server_id AND sl.link_type = 0 " +
            "AND r.resource_id = sl.res_proc_id AND (r.group_path = ? OR r.group_path like ?)) " +
            "group by gp order by 1) where rownum=1";
    /**
     * Joins pools to nodes through the process link. Each row yields a node ID and a process ID
     * for getProcessPool.
     */
    private static final String M_GET_PROCESS_POOL = "select node_id, pid from t_process_pool, t_node_process_link, t_node t where pool_id = ? and process_id != ? and process_id = pid and nid=unique_id";
    /**
     * Lists every pool a process belongs to; getPools boxes each ID.
     */
    private static final String M_GET_POOLS = "select pool_id from t_process_pool where process_id = ?";

    /**
     * Each required setting is checked in turn. A missing sequence SQL or data source gives code
     * 1, a missing server name gives code 7, and a failed JNDI lookup gives code 3.
     */
    public ResourceDatabaseHelper(Properties sysProp) throws SafeException {
        super();
        try {
            resourceSequenceSQL = sysProp.getProperty("ResourceSequenceSQL");
        } catch (Exception ex) {
            throw new SafeResourceException(1, "Error getting resource sequence SQL", ex);
        }
        if (resourceSequenceSQL == null) {
            throw new SafeResourceException(1, "Error getting resource sequence SQL", null);
        }

        try {
            // String concatenation turns a missing property into the text null, so resourceDS is
            // never null here. A missing prefix or data source name therefore surfaces as the JNDI
            // lookup error (code 3) rather than at the null check below.
            resourceDS = sysProp.getProperty("JNDILocalPrefix") + sysProp.getProperty("ResourceDataSource");
        } catch (Exception ex) {
            throw new SafeResourceException(1, "Error getting resource datasource", ex);
        }
        if (resourceDS == null) {
            throw new SafeResourceException(1, "Error getting resource datasource", null);
        }

        try {
            serverName = sysProp.getProperty("SafeServerName");
        } catch (Exception ex) {
            throw new SafeResourceException(7, "Error getting Server name", ex);
        }
        if (serverName == null) {
            throw new SafeResourceException(7, "Error getting Server name", null);
        }

        try {
            // Creates the InitialContext with the environment's default JNDI settings. The
            // DataSource found here is kept for the helper's lifetime.
            InitialContext context = new InitialContext();
            sqlCon = (DataSource) context.lookup(resourceDS);
        } catch (Exception ex) {
            throw new SafeResourceException(3, "JNDI error initializing the Resource manager", ex);
        }
    }

    /**
     * Populates parameters for the supplied resource.
     * @param rce Resource to populate
     * @throws SafeResourceException Data base error
     */
    protected void populateResourceParameters(Resource rce) throws SafeException {
        String ssql = "";
        ResultSet rs = null;
        Resource tmpRce = null;
        CallableStatement stmt = null;

        // The monitor is held for the whole query, including reading CLOB streams, so other calls
        // on this helper wait until the parameters are loaded.
        synchronized (sqlCon) {
            Connection conn = null;
            try {
                conn = sqlCon.getConnection();
                ssql = M_RESOURCE_PARAMETERS;
                stmt = conn.prepareCall(ssql);
                // Parameters are matched by the resource's numeric ID, so rce must already have
                // its ID set, for example by getResource.
                stmt.setInt(1, rce.getID());
                rs = stmt.executeQuery();
                while (rs.next()) {
                    String name = rs.getString(1);
                    String type = rs.getString(2);
                    // wasNull reports on the last column read, so the CLOB (column 4) must be
                    // fetched first. A null CLOB means the value lives in param_data (column 3).
                    Clob clob = rs.getClob(4);
                    if (rs.wasNull()) {
                        // Password parameters pass their stored text through the system
                        // converter's Password parse before being stored on the resource. Other
                        // types keep param_data unchanged. A null type throws here and surfaces as
                        // code -1.
                        if (type.equals("Password")) {
                            String data = rs.getString(3);
                            data = (String) SystemManager.INSTANCE.getConverter().parse("Password", data);
                            rce.addParameter(new Parameter(name, type, data));
                        } else {
                            rce.addParameter(new Parameter(name, type, rs.getString(3)));
                        }
                    } else {
                        StringBuffer sbuf = new StringBuffer();
                        int len = 0;
                        // The CLOB is read in chunks of up to 65535 characters until read returns
                        // -1, so values of any length are assembled in full.
                        char[] cbuf = new char[65535];
                        Reader reader = null;
                        try {
                            reader = clob.getCharacterStream();
                            while ((len = reader.read(cbuf, 0, 65535)) > -1) {
                                sbuf.append(cbuf, 0, len);
                            }
                        } finally {
                            try {
                                // When getCharacterStream fails, reader is still null; the close
                                // then throws and the empty catch swallows it, while the original
                                // error carries on to the outer catch.
                                reader.close();
                            } catch (Exception ex) {
                            }
                        }
                        // Column 2 is read again as the type; CLOB values skip the Password
                        // conversion.
                        rce.addParameter(new Parameter(name, rs.getString(2), sbuf.toString()));
                    }
                }
            } catch (Exception ex) {
                // Any failure, SQL or I/O, becomes code -1. Parameters added before the failure
                // stay on rce.
                throw new SafeResourceException(-1, "Error populating parameters", ex);
            } finally {
                try {
                    // Each close sits in its own try, so a null result set or statement from an
                    // earlier failure does not stop the connection from being closed.
                    rs.close();
                } catch (Exception ex) {
                }
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Get the Safe Resource based on resource name.
     * @param name Resource name
     * @return A safe Resource
     * @throws SafeResourceException
     */
    protected Resource getResource(String name) throws SafeException {
        String ssql = "";
        ResultSet rs = null;
        Resource tmpRce = null;
        CallableStatement stmt = null;

        synchronized (sqlCon) {
            Connection conn = null;
            try {
                conn = sqlCon.getConnection();
                ssql = GET_RESOURCE;
                stmt = conn.prepareCall(ssql);
                stmt.setString(1, serverName);
                stmt.setString(2, name);
                rs = stmt.executeQuery();
                // With no matching row for this server, code 12 carries the name as an argument.
                // The SafeException catch below rethrows it unchanged instead of wrapping it as
                // code 11.
                if (!rs.next()) {
                    throw new SafeResourceException(12, "Error finding the resource " + name + " in the database", new String[]{name}, null, 0, null);
                }

                // The constructor takes name, target (2), server port (3), local port (4) and
                // protocol (8), plus an empty parameter vector. Parameters are loaded only through
                // populateResourceParameters.
                tmpRce =
                        new Resource(name, rs.getString(2),
                        rs.getInt(3),
                        rs.getInt(4),
                        rs.getInt(8), // protocol
                        new Vector(0));
                tmpRce.setID(rs.getInt(1));
                tmpRce.setMaximumNumberOfConnections(rs.getInt(5));
                tmpRce.setResponseTimeOut(rs.getLong(6));
                tmpRce.setConnectTimeOut(rs.getLong(7));
                tmpRce.setTimeOut(rs.getLong(13));
                tmpRce.setNumberConnectRetries(rs.getInt(9));
                tmpRce.setNumberOfRetries(rs.getInt(10));
                // Numeric flags become booleans: any non-zero value counts as true, for example 1
                // means pauseable.
                tmpRce.setPauseable(rs.getInt(12) != 0);
                tmpRce.setProcessLevel(rs.getInt(11));
                // process_id is read as text and parsed. A null or non-numeric value throws and is
                // reported as code 11. Negative IDs are clamped, so -1 becomes 0.
                int pid = Integer.parseInt(rs.getString(14));
                if (pid < 0) {
                    pid = 0;
                }
                tmpRce.setProcessID(pid);
                tmpRce.setGroupPath(rs.getString(15));
                tmpRce.setPaused(rs.getInt(17) != 0);
                tmpRce.setBlocked(rs.getInt(18) != 0);
                // A non-null parent marks this row as an alias of the named resource. The other
                // methods rely on this column to tell aliases apart.
                tmpRce.setParent(rs.getString(19));

            } catch (SafeException e) {
                throw e;
            } catch (Exception e) {
                throw new SafeResourceException(11, "Error getting resource from database", e);
            } finally {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
        // Only reached on success, so callers never get null from this method.
        return tmpRce;
    }

    /**
     * Get all the Resources in the database in the format required by the manager and management client.
     * @return Resources in Properties String format
     * @throws SafeResourceException
     */
    public String[] getAllResourcesAsString() throws SafeException {
        String rsp = "";
        String ssql = "";
        ResultSet rs = null;
        Resource tmpRce = null;
        CallableStatement stmt = null;
        Vector da = new Vector(0);
        String[] ss;

        // getResource is called inside this block. Java monitors are reentrant, so the nested
        // synchronized succeeds on the same thread, but a second connection is open while the
        // outer result set is still being read.
        synchronized (sqlCon) {
            Connection conn = null;
            try {
                conn = sqlCon.getConnection();
                ssql = M_RESOURCE_SELECT_ALL;
                stmt = conn.prepareCall(ssql);
                stmt.setString(1, serverName);
                rs = stmt.executeQuery();
                // rsp is reset for each row, so every array element describes exactly one resource
                // as newline-separated KEY=value lines.
                while (rs.next()) {
                    Resource rce = null;
                    rsp = "";
                    // A non-null parent (column 19) marks an alias. The parent resource is fetched
                    // so that PARENT gives its full location; for example, alias A1 of R1 in group
                    // a/b yields PARENT=a/b/R1. PAUSEABLE is taken from the parent, and the
                    // alias's own flags are also emitted as OLDBLOCKED and OLDPAUSED.
                    if (rs.getString(19) != null) {
                        // If the parent resource no longer exists, its code 12 is caught below and
                        // rewrapped as code 11, and the whole listing fails.
                        rce = getResource(rs.getString(19));
                        rsp += "NAME=" + rs.getString(16) + "\n" + "PARENT=" + rce.getGroupPath() + "/" + rs.getString(19) + "\n";
                        rsp += "OLDBLOCKED=" + rs.getInt(18) + "\n";
                        rsp += "OLDPAUSED=" + rs.getInt(17) + "\n";
                        if (rce.isPauseable()) {
                            rsp += "PAUSEABLE=1\n";
                        } else {
                            rsp += "PAUSEABLE=0\n";
                        }
                    } else {
                        // Plain resources report their own group path and their own ispausable
                        // column instead of a parent.
                        rsp += "NAME=" + rs.getString(16) + "\n" + "GROUPPATH=" + rs.getString(15) + "\n";
                        rsp += "PAUSEABLE=" + rs.getInt(12) + "\n";
                    }
                    rsp += "TARGET=" + rs.getString(2) + "\n";
                    rsp += "PAUSED=" + rs.getInt(17) + "\n";
                    rsp += "BLOCKED=" + rs.getInt(18) + "\n";
                    da.add(rsp);
                }
                // With no rows the result is an empty array, never null.
                ss = (String[]) da.toArray(new String[0]);
            } catch (Exception e) {
                throw new SafeResourceException(11, "Error getting resource Strings from database", e);
            } finally {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
        return ss;
    }

    /**
     * Get the worker entries of the given process pool, each as WORKER:node:pid.
     * @return array of process pool entries
     * @throws SafeException
     */
    protected ArrayList getProcessPool(int poolID) throws SafeException {
        ArrayList processPool = new ArrayList();
        CallableStatement stmt = null;
        synchronized (sqlCon) {
            Connection conn = null;
            try {
                conn = sqlCon.getConnection();
                stmt = conn.prepareCall(M_GET_PROCESS_POOL);
                stmt.setInt(1, poolID);
                stmt.setInt(2, poolID);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    // Each entry is built from the node ID and the process ID, for example node n1
                    // with pid 42 gives WORKER:n1:42.
                    processPool.add("WORKER:" + rs.getString(1) + ":" + rs.getInt(2));
                }
                // The list is returned from inside the try; the finally still closes the statement
                // and the connection before the caller gets it.
                return processPool;

            } catch (Exception e) {
                throw new SafeResourceException(18, "Error getting process pool for pool id " + poolID + " in database", e);
            } finally {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Get the list of process pools that the give process belongs too.
     * @return IDs of the process pools
     * @throws SafeException
     */
    protected ArrayList getPools(int pid) throws SafeException {
        ArrayList pools = new ArrayList();
        CallableStatement stmt = null;
        synchronized (sqlCon) {
            Connection conn = null;
            try {
                conn = sqlCon.getConnection();
                stmt = conn.prepareCall(M_GET_POOLS);
                stmt.setInt(1, pid);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    // IDs are boxed as Integer so callers can compare them with equals.
                    pools.add(Integer.valueOf(rs.getInt(1)));
                }
                return pools;

            } catch (Exception e) {
                throw new SafeResourceException(18, "Error getting pools for process id " + pid + " in database", e);
            } finally {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Get all the Resources in the database in the XML format required by the manager and management client.
     * @return Resources as XML
     * @throws SafeException
     */
    public String getAllResourcesAsXML() throws SafeException {
        String rsp = "";
        String ssql = "";
        ResultSet rs = null;
        Resource tmpRce = null;
        CallableStatement stmt = null;

        synchronized (sqlCon) {
            Connection conn = null;

            try {
                conn = sqlCon.getConnection();
                ssql = M_RESOURCE_SELECT_ALL;
                stmt = conn.prepareCall(ssql);
                stmt.setString(1, serverName);
                rs = stmt.executeQuery();
                // Fragments are appended one after another with no wrapping root element, so an
                // empty table gives an empty string, and the caller must supply any enclosing
                // element.
                while (rs.next()) {
                    Resource rce = null;
                    if (rs.getString(19) != null) {
                        rce = getResource(rs.getString(19));
                        // Alias rows take their PAUSEABLE value and the group path in PARENT from
                        // the parent resource, as in getAllResourcesAsString. Names and paths pass
                        // through escapeXml so quotes and angle brackets cannot break the
                        // attribute.
                        rsp += "<RESOURCE NAME=\"" + escapeXml(rs.getString(16)) + "\" PARENT=\"" + escapeXml(rce.getGroupPath() + "/" + rs.getString(19)) + "\">\n";
                        rsp += "<OLDBLOCKED VALUE=\"" + rs.getInt(18) + "\"/>\n";
                        rsp += "<OLDPAUSED VALUE=\"" + rs.getInt(17) + "\"/>\n";
                        if (rce.isPauseable()) {
                            rsp += "<PAUSEABLE VALUE=\"1\"/>\n";
                        } else {
                            rsp += "<PAUSEABLE VALUE=\"0\"/>\n";
                        }
                    } else {
                        rsp += "<RESOURCE NAME=\"" + escapeXml(rs.getString(16)) + "\" GROUPPATH=\"" + escapeXml(rs.getString(15)) + "\">\n";
                        rsp += "<PAUSEABLE VALUE=\"" + rs.getInt(12) + "\"/>\n";
                    }
                    rsp += "<TARGET VALUE=\"" + escapeXml(rs.getString(2)) + "\"/>\n";
                    rsp += "<PAUSED VALUE=\"" + rs.getInt(17) + "\"/>\n";
                    rsp += "<BLOCKED VALUE=\"" + rs.getInt(18) + "\"/>\n";
                    // No newline follows the closing tag, so the next RESOURCE element starts on
                    // the same line.
                    rsp += "</RESOURCE>";
                }
                return rsp;
            } catch (Exception e) {
                throw new SafeResourceException(11, "Error getting resource XML from database", e);
            } finally {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Get the tree of resources.
     * @return A TreeNode with all the resources
     * @throws SafeException
     */
    public TreeNode getAllResourcesByPath(String path, int page) throws SafeException {
        String ssql = "";
        ResultSet rs = null;
        CallableStatement stmt = null;

        String pathNodeName = "";
        TreeNode rootTreeNode = null;
        TreeNode t = null;
        // Keeps the path exactly as passed, including any text after a colon, so the SearchNode
        // can report it back to the client.
        String originalPath = path;
        synchronized (sqlCon) {
            Connection conn = null;
            try {
                int a = 0;
                int dataSize = 0;
                conn = sqlCon.getConnection();
                // A null path selects the root view: the root query binds the server twice and
                // uses % to count every group path, and the result is a _top node holding the
                // whole tree.
                if (path == null) {
                    ssql = M_RESOURCE_SELECT_ALL_ROOT;
                    stmt = conn.prepareCall(ssql);
                    stmt.setString(1, serverName);
                    stmt.setString(2, serverName);
                    stmt.setString(3, "%");
                    rootTreeNode = new TreeNode("_top", "Safe Resources");
                    rootTreeNode.setThemePath(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme());
                    rootTreeNode.setNoRefresh(true);
                    rootTreeNode.setLevel(0);
                    rootTreeNode.setDelUrl("<a onclick='return doublecS()' href='" + SystemManager.INSTANCE.getSafePath() + "?PAGE=delresource&PATH=_top" + "' target=rcalldata>-</a>");
                    rootTreeNode.setAddUrl("<a href='" + SystemManager.INSTANCE.getSafePath() + "?PAGE=addresource" + "' target=rcalldata>+</a>");
                } else {
                    // Anything from the first colon onward is cut off before querying, for example
                    // a/b:2 becomes a/b.
                    if (path.indexOf(":") > -1) {
                        path = path.substring(0, path.indexOf(":"));

                    }
                    // Counts the entries shown directly under path: resources whose group path
                    // equals path, plus each distinct group path exactly one level deeper. For
                    // path a, that means a/b is counted, a/b/c is not, and a resource in a/b
                    // counts only through the folder a/b.
                    if (page > -1 && path != null) {
                        try {
                            stmt = conn.prepareCall(M_RESOURCE_NODE_COUNT);
                            stmt.setString(1, serverName);
                            stmt.setString(2, path);
                            stmt.setString(3, serverName);
                            stmt.setString(4, path + "/%");
                            stmt.setString(5, path + "/%" + "/%");
                            rs = stmt.executeQuery();
                            if (rs.next()) {
                                dataSize = rs.getInt(1);
                            }
                        } finally {
                            try {
                                rs.close();
                            } catch (Exception npe) {
                            }
                            try {
                                stmt.close();
                            } catch (Exception npe) {
                            }
                        }
                    }
                    ssql = M_RESOURCE_SELECT_ALL_PATH;
                    // Paging needs a scrollable result set so that absolute() can jump to the page
                    // offset. Without paging, a plain forward-only statement is enough.
                    if (page > -1) {
                        stmt = conn.prepareCall(ssql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    } else {
                        stmt = conn.prepareCall(ssql);
                    }
                    stmt.setString(1, serverName);
                    // The %path% pattern matches any group path that contains path, which is wider
                    // than the subtree. getNode later narrows the built tree down to the requested
                    // folder.
                    stmt.setString(2, "%" + path + "%");
                    stmt.setString(3, serverName);
                    stmt.setString(4, "%" + path + "%");
                    // The node's label is the last path segment, for example a/b/c is labelled c;
                    // a path without slashes is its own label.
                    int pi = path.lastIndexOf("/");
                    if (pi > -1) {
                        pathNodeName = path.substring(pi + 1);
                    } else {
                        pathNodeName = path;
                    }
                    rootTreeNode = new TreeNode(path, pathNodeName);
                    rootTreeNode.setThemePath(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme());
                    rootTreeNode.setDelUrl("<a onclick='return cS()' href='" + SystemManager.INSTANCE.getSafePath() + "?PAGE=delresource&PATH=" + URLEncoder.encode(path, encoding) + "' target=rcalldata>-</a>");
                    rootTreeNode.setAddUrl("<a href='" + SystemManager.INSTANCE.getSafePath() + "?PAGE=addresource" + "&PATH=" + URLEncoder.encode(path, encoding) + "' target=rcalldata>+</a>");
                }
                // The returned root is always a folder node, whichever branch built it, so the
                // client draws it with folder images and expand controls.
                rootTreeNode.setNode(true);
                rootTreeNode.setImageOpen(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/graphics/" + "treeFolderOpen.gif");
                rootTreeNode.setImageClosed(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/graphics/" + "treeFolderClosed.gif");
                rootTreeNode.setPlusImg(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/graphics/" + "treePlusNode.gif");
                rootTreeNode.setMinusImg(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/graphics/" + "treeMinusNode.gif");
                rootTreeNode.setVertImg(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/graphics/" + "treeBlank.gif");

                rs = stmt.executeQuery();

                String name = "";
                String urlEName = "";
                int blocked = 0;
                int paused = 0;
                int pausable = 0;
                int cnt = 0;
                String grouppath = "";
                String target = "";
                String parent = "";
                boolean isAlias = false;
                boolean isNode = false;
                boolean isPaged = false;

                TreeNode tn = null;
                // Page size comes from ResourcePageSize, 100 when unset. A non-numeric value
                // throws and is reported as code -1.
                int pageSize = Integer.parseInt(SystemManager.INSTANCE.getSysProps().getProperty("ResourcePageSize", "100"));
                // For page 3 with size 100, pos is 200, and absolute(200) leaves the cursor on row
                // 200, so next() reads row 201. Page 1 gives 0 and no jump. Page -1 gives a
                // negative offset, so no jump either, and every row is read.
                int pos = ((page - 1) * pageSize);
                int rowsRead = 0;
                if (pos > 0) {
                    rs.absolute(pos);
                }
                // Reading stops after pageSize rows unless page is -1. The rs.next() call on the
                // left runs first, so the cursor advances one row before the size check fails.
                while (rs.next() && (rowsRead < pageSize || page == -1)) {
                    rowsRead++;
                    try {
                        parent = rs.getString(19);
                        name = rs.getString(16);
                        if (name != null) {
                            urlEName = URLEncoder.encode(name, encoding);
                        }
                        grouppath = rs.getString(15);
                        pausable = rs.getInt(12);
                        target = rs.getString(2);
                        paused = rs.getInt(17);
                        blocked = rs.getInt(18);
                        cnt = rs.getInt(20);
                        // Column 20 is 0 for real resources and 1 or a count for folder rows, so
                        // any non-zero value makes a folder. A folder is paged only when its count
                        // exceeds the page size, which the root query's counts can do; the path
                        // query always gives 1.
                        isNode = (cnt == 0) ? false : true;
                        isPaged = (cnt > pageSize) ? true : false;
                        isAlias = (parent != null && parent.length() > 0) ? true : false;

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        throw ex;
                    }
                    // One leading and one trailing slash are removed after trimming, for example
                    // /a/b/ becomes a/b, so the path matches the tokens used by createPath.
                    if (grouppath != null) {
                        grouppath = grouppath.trim();
                        if (grouppath.startsWith("/")) {
                            grouppath = grouppath.substring(1);
                        }
                        if (grouppath.endsWith("/")) {
                            grouppath = grouppath.substring(0, grouppath.length() - 1);
                        }
                    }
                    // An alias is placed beneath the resource it points to, e.g. group path "a/b"
                    // and parent "R1" give "a/b/R1", and no group path gives "R1".
                    if (isAlias) {
                        grouppath = (grouppath == null ? "" : grouppath + "/") + parent;
                    }
                    // The node's path is its folder, not its own name, so a resource R in group a
                    // sits at path a with name R.
                    tn = new TreeNode(grouppath, name);
                    tn.setThemePath(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme());
                    tn.setAlias(isAlias);
                    tn.setBlocked((blocked == 1) ? true : false);
                    tn.setPaused((paused == 1) ? true : false);
                    tn.setPausable((pausable == 1) ? true : false);
                    tn.setTarget(target);
                    tn.setNode(isNode);
                    if (isPaged) {
                        tn.setPage(1);
                    } else {
                        tn.setPage(-1);
                    }
                    tn.setPaged(isPaged);
                    tn.setImageOpen(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/graphics/" + "treeFolderOpen.gif");
                    tn.setImageClosed(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/graphics/" + "treeFolderClosed.gif");
                    tn.setPlusImg(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/graphics/" + "treePlusNode.gif");
                    tn.setMinusImg(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/graphics/" + "treeMinusNode.gif");
                    tn.setVertImg(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/graphics/" + "treeBlank.gif");
                    // Only resources and aliases get an info link; folders have no page of their
                    // own.
                    if (!isNode) {
                        tn.setUrl("<a href='" + SystemManager.INSTANCE.getSafePath() + "?PAGE=resourceinfo&DATA=" + urlEName + "' target=rdata>");
                    }
                    tn.setDelUrl("<a onclick='return cS()' href='" + SystemManager.INSTANCE.getSafePath() + "?PAGE=delresource&NAME=" + urlEName + "' target=rcalldata>-</a>");
                    // On a resource row, the add link passes PARENT so that the new entry becomes
                    // an alias of it; on a folder row, it adds to that folder. Rows with no group
                    // path use _top. Aliases get an empty add link, so aliases cannot be nested.
                    if (!isAlias) {
                        if (grouppath != null) {
                            tn.setAddUrl("<a href='" + SystemManager.INSTANCE.getSafePath() + "?PAGE=addresource" + (isNode ? "" : "&PARENT=" + urlEName) + "&PATH=" + URLEncoder.encode(grouppath, encoding) + "' target=rcalldata>+</a>");
                        } else {
                            tn.setAddUrl("<a href='" + SystemManager.INSTANCE.getSafePath() + "?PAGE=addresource" + (isNode ? "" : "&PARENT=" + urlEName) + "&PATH=_top" + "' target=rcalldata>+</a>");
                        }
                    } else {
                        tn.setAddUrl("");
                    }
                    // add the resource to the tree.
                    createPath(rootTreeNode, tn);
                    // createPath must run first so that every folder on the node's path exists.
                    // addToRootTreeNode then walks that chain and returns early for folder rows,
                    // which createPath has already placed.
                    addToRootTreeNode(rootTreeNode, tn);

                }
                // The root view returns the full tree without paging information.
                if (path == null) {
                    return rootTreeNode;
                }
                // Because the query matched group paths containing path anywhere, the tree may
                // hold unrelated branches; getNode picks the folder named by path.
                t = getNode(rootTreeNode, path);
                // A SearchNode is added as the last child of the selected folder, carrying the
                // current page, page size, total count and original path so the client can draw
                // page controls. A folder with no children gets a new list to hold it.
                if (page > -1) {
                    SearchNode sn = new SearchNode();
                    sn.setCurPage(page);
                    sn.setPageSize(pageSize);
                    sn.setDataSize(dataSize);
                    sn.setPath(originalPath);
                    List l = t.getChildren();
                    if (l == null) {
                        l = new LinkedList();
                    }
                    l.add(sn);
                    t.setChildren(l);
                }
                return t;
            } catch (Exception e) {
                // Any failure, including one rethrown from the row loop, is reported as code -1.
                throw new SafeResourceException(-1, "Error while getting path", e);
            } finally {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Walks path one segment at a time through child folders with matching names. For a/b, it
     * moves to folder a, then to its child b. A segment with no match leaves the walk at the last
     * folder reached, so a missing b returns a. The root itself is returned when it is not a
     * folder or has no path.
     */
    protected TreeNode getNode(TreeNode treeNode, String path) {
        if (treeNode == null) {
            return treeNode;
        }
        if (!treeNode.isNode()) {
            return treeNode;
        }
        if (treeNode.getPath() == null || treeNode.getPath().length() == 0) {
            return treeNode;
        }
        String node = "";
        boolean hasMorePath = false;
        StringTokenizer st = new StringTokenizer(path, "/");
        TreeNode nextNode = treeNode;
        while (st.hasMoreTokens()) {
            node = st.nextToken();
            List l = nextNode.getChildren();
            if (l != null) {
                Iterator i = l.iterator();
                while (i.hasNext()) {
                    Object obj = i.next();
                    if (obj instanceof TreeNode) {
                        TreeNode tn = (TreeNode) obj;
                        if (tn.isNode() && tn.getName().equals(node)) {
                            nextNode = tn;
                            break;
                        }
                    }
                }
            }
        }
        return nextNode;
    }

    /**
     * Files a resource or alias under the folder chain named by its path, replacing any same-named
     * entry already there. It returns without adding when a level on the way has no child list.
     */
    private void addToRootTreeNode(TreeNode parentTreeNode, TreeNode treeNode) {
        if (parentTreeNode == null || treeNode == null) {
            return;
        }
        if (treeNode.isNode()) {
            return;
        }
        // Entries without a path go straight under the root. The root's list may still be null
        // when no folder has been created yet.
        if (treeNode.getPath() == null || treeNode.getPath().length() == 0) {
            // The root has no list yet when no folder was made before this node.
            if (parentTreeNode.getChildren() == null) {
                parentTreeNode.setChildren(new LinkedList());
            }
            parentTreeNode.getChildren().add(treeNode);
            return;
        }
        String node = "";
        boolean hasMorePath = false;
        String path = treeNode.getPath();
        StringTokenizer st = new StringTokenizer(path, "/");
        TreeNode nextNode = parentTreeNode;
        boolean last = false;
        int level = 0;
        while (st.hasMoreTokens()) {
            level++;
            node = st.nextToken();
            List l = nextNode.getChildren();
            // On the last segment of an alias path, a resource may match by name as well as a
            // folder. Alias path a/b/R1 walks folder a, folder b, then resource R1, and the alias
            // is filed under R1.
            last = (!st.hasMoreTokens() && treeNode.isAlias()) ? true : false;
            // Stops silently if a level has no child list, so the entry is left out of the tree.
            if (l == null) {
                return;
            }
            Iterator i = l.iterator();
            while (i.hasNext()) {
                Object obj = i.next();
                if (obj instanceof TreeNode) {
                    TreeNode tn = (TreeNode) obj;

                    if ((tn.isNode() || last) && tn.getName().equals(node)) {
                        nextNode = tn;
                        break;
                    }
                }
            }
        }
        // The target node may be a resource without children, for example the parent of an alias,
        // so a list is created on demand.
        List c = nextNode.getChildren();
        if (c == null) {
            c = new LinkedList();
            nextNode.setChildren(c);
        }
        // Same-named entries are removed and the children of the last one are kept. For example, a
        // folder R1 that createPath made earlier to hold alias A1 is replaced by the real resource
        // R1, which keeps A1 as its child.
        Iterator i = c.iterator();
        List cn = null;
        while (i.hasNext()) {
            TreeNode t = (TreeNode) i.next();
            if (t.getName().equals(treeNode.getName())) {
                cn = t.getChildren();
                i.remove();
            }
        }

        treeNode.setChildren(cn);
        // Level is the number of path segments walked, for example 2 for a/b, with the root at 0.
        treeNode.setLevel(level);
        c.add(treeNode);
    }

    /**
     * Ensures a folder node exists for each segment of the node's path. For a/b/c it creates,
     * where missing, folders with paths a, a/b and a/b/c. Existing folders are reused, and on an
     * alias's last segment a same-named resource is reused too.
     */
    private void createPath(TreeNode parentTreeNode, TreeNode treeNode) {
        if (parentTreeNode == null || treeNode == null) {
            return;
        }
        String node = "";
        String cpath = "";
        boolean hasMorePath = false;
        String path = treeNode.getPath();
        StringTokenizer st = new StringTokenizer(path, "/");
        TreeNode nextNode = parentTreeNode;
        int level = 0;
        while (st.hasMoreTokens()) {
            level++;
            node = st.nextToken();
            // cpath builds up the full path of the current segment, so the folder's path and its
            // delete and add links name the whole chain, not just one segment.
            cpath = cpath + node;
            List c = nextNode.getChildren();
            // A new list is attached to nextNode only if a folder is actually created below, so
            // walking an existing chain changes nothing.
            if (c == null) {
                c = new LinkedList();
            }
            Iterator i = c.iterator();
            boolean found = false;
            boolean last = (!st.hasMoreTokens() && treeNode.isAlias()) ? true : false;
            // The loop does not break, so when several children match, the last one becomes
            // nextNode.
            while (i.hasNext()) {
                Object obj = i.next();
                if (obj instanceof TreeNode) {
                    TreeNode tn = (TreeNode) obj;

                    if ((tn.isNode() || last) && tn.getName().equals(node)) {
                        nextNode = tn;
                        found = true;
                    }
                }
            }

            if (!found) {
                TreeNode t = new TreeNode(cpath, node);
                t.setThemePath(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme());
                t.setLevel(level);
                t.setNode(true);

                // Paging is copied only onto the folder for the final segment, which for a paged
                // folder row from the root query is that folder itself, starting at page 1.
                if (!st.hasMoreTokens() && treeNode.isPaged()) {
                    t.setPaged(true);
                    t.setPage(1);
                }

                t.setImageOpen(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/graphics/" + "treeFolderOpen.gif");
                t.setImageClosed(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/graphics/" + "treeFolderClosed.gif");
                t.setPlusImg(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/graphics/" + "treePlusNode.gif");
                t.setMinusImg(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/graphics/" + "treeMinusNode.gif");
                // Created folders draw a vertical line here, whereas row and root nodes use the
                // blank image.
                t.setVertImg(SystemManager.INSTANCE.getSafePath() + "?THEME=" + SystemManager.INSTANCE.getTheme() + "/graphics/" + "treeVertLine.gif");
                t.setDelUrl("<a onclick='return cS()' href='" + SystemManager.INSTANCE.getSafePath() + "?PAGE=delresource&PATH=" + encodeParam(cpath) + "' target=rcalldata>-</a>");
                t.setAddUrl("<a href='" + SystemManager.INSTANCE.getSafePath() + "?PAGE=addresource" + "&PATH=" + encodeParam(cpath) + "' target=rcalldata>+</a>");
                // Every created folder starts with an empty child list, so addToRootTreeNode can
                // always descend through it.
                t.setChildren(new LinkedList());
                c.add(t);
                nextNode.setChildren(c);
                nextNode = t;
            }
            // The slash is added after the segment is handled, so the next segment's cpath
            // becomes, for example, a/b.
            cpath += "/";
        }
    }

    /**
     * Escapes a value for an XML attribute; null is written as the text "null".
     */
    private static String escapeXml(String value) {
        return ConvertToManagementXML.escape(String.valueOf(value));
    }

    /**
     * UTF-8 support is required of every Java platform, so the checked exception is only wrapped
     * to satisfy the compiler.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, encoding);
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Writes the tree to standard output: entries with a child list get a + prefix and are printed
     * recursively with two more spaces of indent, and leaves are printed with a space.
     */
    private void print(TreeNode parentNode, String indent) {
        List l = parentNode.getChildren();
        if (l != null) {
            Iterator i = l.iterator();
            while (i.hasNext()) {
                Object obj = i.next();
                if (obj instanceof TreeNode) {
                    TreeNode tn = (TreeNode) obj;

                    if (tn.getChildren() != null) {
                        System.out.println(indent + "+" + tn.getName());
                        print(tn, indent + "  ");
                    } else {
                        System.out.println(indent + " " + tn.getName());
                    }
                }
            }
        } else {
            System.out.println(indent + " " + parentNode.getName());
        }
    }

    /**
     * One statement removes this server's resource with that name and every alias pointing to it,
     * because the name is bound both as parent and as resource_name. A name with no match deletes
     * nothing and raises no error.
     */
    protected void deleteResource(String resourceName) throws SafeException {
        String ssql = "";
        PreparedStatement stmt = null;
        synchronized (sqlCon) {
            Connection conn = null;
            try {
                conn = sqlCon.getConnection();
                ssql = M_DELETE_RESOURCES;
                stmt = conn.prepareStatement(ssql);
                stmt.setString(1, resourceName);
                stmt.setString(2, resourceName);
                stmt.setString(3, serverName);
                stmt.execute();
            } catch (SQLException sqle) {
                // Only SQLException is wrapped, as code 51; runtime failures pass through
                // unchanged.
                throw new SafeResourceException(51, "Failed to delete resource.", sqle);
            } finally {
                try {
                    stmt.close();
                } catch (SQLException closeError2) {
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Delete resources with the supplied IDs
     *
     * @param v IDs of the resources to delete
     */
    protected void deleteResourceWithPath(Vector v) throws SafeException {
        String ssql = "";
        PreparedStatement stmt = null;

        synchronized (sqlCon) {
            Connection conn = null;
            try {
                conn = sqlCon.getConnection();
                ssql = M_DELETE_WITH_PATH;
                stmt = conn.prepareStatement(ssql);
                Iterator i = v.iterator();
                while (i.hasNext()) {
                    stmt.setInt(1, ((Integer) i.next()).intValue());
                    // Each execute deletes at most one row. If a later ID fails, the deletes
                    // already run for earlier IDs are not undone by this method.
                    stmt.execute();
                }
            } catch (SQLException sqle) {
                throw new SafeResourceException(51, "Failed to delete resource.", sqle);
            } finally {
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Gets the resource IDs and names for the specified path. The IDs
     * should be used to delete the resources.
     *
     * @param path Path group path for resources
     * @return Hashtable of ID and Name of resources with supplied path.
     */
    protected Hashtable getResourcesWithPath(String path) throws SafeException {
        String ssql = "";
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Hashtable v = new Hashtable();

        synchronized (sqlCon) {
            Connection conn = null;
            try {
                conn = sqlCon.getConnection();
                ssql = M_RESOURCES_WITH_PATH;
                stmt = conn.prepareCall(ssql);
                stmt.setString(1, serverName);
                // The group path itself, then every group path below it; a row found twice
                // collapses to one key.
                stmt.setString(2, path);
                stmt.setString(3, serverName);
                // path/% matches only proper subpaths: for path a it matches a/b but not ab.
                stmt.setString(4, path + "/%");
                rs = stmt.executeQuery();
                while (rs.next()) {
                    // The ID becomes the key, so each resource appears once, whether it matched
                    // through its own group path or a deeper one.
                    v.put(new Integer(rs.getInt("resource_id")), rs.getString("resource_name"));
                }
            } catch (SQLException sqle) {
                throw new SafeResourceException(-1, "Error while getting path", sqle);
            } finally {
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }

        return v;
    }

    /**
     * Runs the configured sequence SQL and returns the first column of its first row. No row gives
     * code 43, which is rethrown unchanged; any other failure gives code 44.
     */
    protected int getNextResourceID() throws SafeException {

        Statement stmnt = null;
        ResultSet rs = null;

        synchronized (sqlCon) {
            Connection conn = null;
            try {
                conn = sqlCon.getConnection();
                stmnt = conn.createStatement();
                rs = stmnt.executeQuery(resourceSequenceSQL);
                if (rs.next() != true) {
                    throw new SafeResourceException(43, "No rows obtained while getting sequence", null);
                }
                return rs.getInt(1);
            } catch (SafeException sex) {
                throw sex;
            } catch (Exception ex) {
                throw new SafeResourceException(44, "Error getting next Resource ID", ex);
            } finally {
                // rs and stmnt are null when the query or the statement failed.
                try {
                    // The empty catches let a null rs or stmnt fall through, so the connection
                    // close still runs.
                    rs.close();
                } catch (Exception closeError1) {
                }

                try {
                    stmnt.close();
                } catch (Exception closeError2) {
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }

    }

    /**
     * Get the closest group path matching the given path.
     * @return the matching group path, empty if none
     * @throws SafeException
     */
    protected String getReloadPath(String path) throws SafeException {
        try {
            String foundPath = "";
            PreparedStatement stmt = null;
            synchronized (sqlCon) {
                Connection conn = null;
                try {
                    conn = sqlCon.getConnection();
                    stmt = conn.prepareStatement(M_FIND_PATH);
                    stmt.setString(1, path);
                    stmt.setString(2, serverName);
                    stmt.setString(3, path);
                    // The same path is bound twice, once for exact equality and once with /% for
                    // descendants, and also as the string replace() strips from.
                    stmt.setString(4, path + "/%");
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        foundPath = rs.getString(1);
                    }
                    return foundPath;

                } finally {
                    try {
                        stmt.close();
                    } catch (SQLException closeError2) {
                    }
                    try {
                        conn.close();
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
            throw new SafeResourceException(-1, "Error while trying to resolve path", ex);
        }
    }

    /**
     * @param prop resource properties
     */
    protected Resource addUpdateResource(Properties prop) throws SafeException {
        Resource rce = null;
        String ssql = "";
        PreparedStatement stmt = null;
        if (prop.getProperty("ID").equals("0") || prop.getProperty("ID").equals("")) {
            try {
                // getResource throws code 12 when the name is free. That error is swallowed here,
                // so rce stays null and the insert goes ahead. A found row means the name is
                // taken, which gives code 45.
                rce = getResource(prop.getProperty("NAME"));
            } catch (Exception ex) {
            }
            if (rce != null) {
                throw new SafeResourceException(45, "Resource already exsists with supplied Name", null);
            }
            // The ID is taken before this method's lock, which is fine because getNextResourceID
            // locks and releases sqlCon itself.
            int id = getNextResourceID();
            // Column 1 of this server's t_servers row becomes the server ID in the link row. If no
            // row exists, sid stays 1.
            int sid = 1;
            synchronized (sqlCon) {
                Connection conn = null;
                // The connection is closed in the finally, whichever step below fails.
                try {
                    try {
                        conn = sqlCon.getConnection();
                        ssql = M_SELECT_SERVER_ID;
                        stmt = conn.prepareStatement(ssql);
                        stmt.setString(1, serverName);
                        ResultSet rs = stmt.executeQuery();
                        if (rs.next()) {
                            sid = rs.getInt(1);
                        }
                        rs.close();
                    } catch (Exception ex) {
                        // Any failure in the lookup is reported with this message and code -1, and
                        // the underlying cause is not attached.
                        throw new SafeResourceException(-1, "Server not associated with the database it is attached too. Please add the safe engine to the T_SERVERS ", null);
                    } finally {
                        try {
                            stmt.close();
                        } catch (SQLException sqle) {
                        }
                    }
                    try {
                        ssql = M_RESOURCE_INSERT;
                        stmt = conn.prepareStatement(ssql);
                        stmt.setInt(1, id);
                        stmt.setString(2, prop.getProperty("TARGET"));
                        // Numeric fields go through Integer.parseInt. A missing or non-numeric
                        // value throws NumberFormatException, which the SQLException catch does
                        // not wrap, so it reaches the caller unchanged and no row is inserted.
                        stmt.setInt(3, Integer.parseInt(prop.getProperty("SERVER")));
                        stmt.setInt(4, Integer.parseInt(prop.getProperty("LOCAL")));
                        stmt.setInt(5, Integer.parseInt(prop.getProperty("MAXCONN")));
                        stmt.setInt(6, Integer.parseInt(prop.getProperty("RESPONSE")));
                        stmt.setInt(7, Integer.parseInt(prop.getProperty("CONNECT")));
                        stmt.setInt(8, Integer.parseInt(prop.getProperty("PROTOCOL")));
                        stmt.setInt(9, Integer.parseInt(prop.getProperty("CRETRY")));
                        stmt.setInt(10, Integer.parseInt(prop.getProperty("RRETRY")));
                        stmt.setInt(11, Integer.parseInt(prop.getProperty("PROCESSLEVEL")));
                        stmt.setInt(12, Integer.parseInt(prop.getProperty("PAUSEABLE")));
                        stmt.setInt(13, Integer.parseInt(prop.getProperty("TIMEOUT")));
                        stmt.setInt(14, Integer.parseInt(prop.getProperty("PROCESSID")));
                        stmt.setString(15, prop.getProperty("GROUPPATH"));
                        stmt.setString(16, prop.getProperty("NAME"));
                        // New resources always start unpaused and unblocked, whatever prop holds.
                        stmt.setInt(17, 0);
                        stmt.setInt(18, 0);
                        stmt.setString(19, prop.getProperty("PARENT"));


                        stmt.execute();
                    } catch (SQLException sqle) {
                        throw new SafeResourceException(46, "Error adding resource", sqle);
                    } finally {
                        try {
                            stmt.close();
                        } catch (SQLException sqle) {
                        }
                    }
                    try {
                        ssql = M_SERVER_LINK_SELECT;
                        stmt = conn.prepareCall(ssql);
                        stmt.setInt(1, id);
                        stmt.setInt(2, sid);
                        stmt.setInt(3, 0);
                        ResultSet rs = stmt.executeQuery();
                        // The link is inserted only when the select finds no existing link for
                        // this ID, server and type 0.
                        if (!rs.next()) {
                            ssql = M_SERVER_LINK_INSERT;
                            stmt = conn.prepareStatement(ssql);
                            stmt.setInt(1, id);
                            stmt.setInt(2, sid);
                            stmt.setInt(3, 0);
                            stmt.execute();
                        }
                    } catch (SQLException sqle) {
                        throw new SafeResourceException(46, "Error adding Server link", sqle);
                    } finally {
                        try {
                            stmt.close();
                        } catch (SQLException sqle) {
                        }

                    }
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ex) {
                    }
                }
            }
        } else {
            synchronized (sqlCon) {
                Connection conn = null;
                try {
                    conn = sqlCon.getConnection();
                    ssql = M_RESOURCE_UPDATE;
                    stmt = conn.prepareStatement(ssql);
                    // Placeholders follow M_RESOURCE_UPDATE, whose column order differs from the
                    // insert: TIMEOUT goes to resource_timeout in position 5, and ID in position
                    // 17 picks the row.
                    stmt.setString(1, prop.getProperty("NAME"));
                    stmt.setString(2, prop.getProperty("GROUPPATH"));
                    stmt.setString(3, prop.getProperty("TARGET"));
                    stmt.setInt(4, Integer.parseInt(prop.getProperty("MAXCONN")));
                    stmt.setInt(5, Integer.parseInt(prop.getProperty("TIMEOUT")));
                    stmt.setInt(6, Integer.parseInt(prop.getProperty("RESPONSE")));
                    stmt.setInt(7, Integer.parseInt(prop.getProperty("CONNECT")));
                    stmt.setInt(8, Integer.parseInt(prop.getProperty("CRETRY")));
                    stmt.setInt(9, Integer.parseInt(prop.getProperty("RRETRY")));
                    stmt.setInt(10, Integer.parseInt(prop.getProperty("PAUSEABLE")));
                    stmt.setInt(11, Integer.parseInt(prop.getProperty("SERVER")));
                    stmt.setInt(12, Integer.parseInt(prop.getProperty("LOCAL")));
                    stmt.setString(13, prop.getProperty("PARENT"));
                    stmt.setInt(14, Integer.parseInt(prop.getProperty("PROCESSLEVEL")));
                    stmt.setInt(15, Integer.parseInt(prop.getProperty("PROCESSID")));
                    stmt.setInt(16, Integer.parseInt(prop.getProperty("PROTOCOL")));
                    stmt.setInt(17, Integer.parseInt(prop.getProperty("ID")));


                    stmt.execute();
                    // Check that the resource was updated.
                    if (stmt.getUpdateCount() == 0) {
                        throw new SafeResourceException(47, "Resource was not updated", null);
                    }


                } catch (SQLException sqle) {
                    throw new SafeResourceException(48, "Error updating resource", sqle);
                } finally {
                    try {
                        stmt.close();
                    } catch (SQLException sqle) {
                    }
                    try {
                        conn.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }

        // The reload reads by the NAME just written, so a rename returns the row under its new
        // name. A Resource returned here has no parameters loaded.
        return getResource(prop.getProperty("NAME"));
    }

    /**
     * Sets the blocked flag of the named resource in the database.
     */
    protected void blockInDB(String name, boolean flag) throws SafeException {
        String ssql = "";
        CallableStatement stmt = null;
        synchronized (sqlCon) {
            Connection conn = null;
            try {
                conn = sqlCon.getConnection();
                ssql = GET_RESOURCE;
                stmt = conn.prepareCall(ssql);
                stmt.setString(1, serverName);
                stmt.setString(2, name);
                ResultSet rs = stmt.executeQuery();
                if (!rs.next()) {
                    throw new SafeResourceException(-1, "This Safe engine does not have rights to change another Safe Eninges resource", null);
                }
                // The ID is read before the result set is closed, and the stmt variable is then
                // reused for the update.
                int rid = rs.getInt(1);
                rs.close();
                ssql = BLOCK_RESOURCE;
                stmt = conn.prepareCall(ssql);
                stmt.setInt(1, flag ? 1 : 0);
                stmt.setInt(2, rid);
                stmt.execute();
            } catch (SafeException sex) {
                throw sex;
            } catch (Exception e) {
                // Errors other than SafeException are wrapped as code 18, with the flag and name
                // in the message.
                throw new SafeResourceException(18, "Error setting block " + flag + " for Resource " + name + " in database", e);
            } finally {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Sets the paused flag of the named resource in the database.
     */
    protected void pauseInDB(String name, boolean flag) throws SafeException {
        String ssql = "";
        CallableStatement stmt = null;
        synchronized (sqlCon) {
            Connection conn = null;
            try {
                conn = sqlCon.getConnection();
                ssql = GET_RESOURCE;
                stmt = conn.prepareCall(ssql);
                stmt.setString(1, serverName);
                stmt.setString(2, name);
                ResultSet rs = stmt.executeQuery();
                if (!rs.next()) {
                    throw new SafeResourceException(-1, "This Safe engine does not have rights to change another Safe Eninges resource", null);
                }
                int rid = rs.getInt(1);
                rs.close();
                ssql = M_RESOURCE_PAUSE_UPDATE;
                stmt = conn.prepareCall(ssql);
                stmt.setInt(1, flag ? 1 : 0);
                stmt.setInt(2, rid);
                stmt.execute();
            } catch (SafeException sex) {
                throw sex;
            } catch (Exception e) {
                // Errors other than SafeException are wrapped as code 18, with the flag and name
                // in the message.
                throw new SafeResourceException(18, "Error setting pause " + flag + " for Resource " + name + " in database", e);
            } finally {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
    }
}
