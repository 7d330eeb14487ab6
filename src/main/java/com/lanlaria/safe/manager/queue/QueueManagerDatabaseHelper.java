/*
 * Reads and removes pending batch calls through a DataSource found by JNDI and through stored
 * procedures. The constructor looks up the DataSource once, and fetchBatchCalls and
 * deleteBatchCall each borrow their own connection and close it in a finally block.
 * fetchBatchCalls asks safe_batch.get_next_batch for up to size call IDs for this server name. It
 * then reads each call's data rows in seq order and concatenates them into (Long id, String data)
 * pairs, which a caller removes one at a time with deleteBatchCall.
 */
package com.lanlaria.safe.manager.queue;

import com.lanlaria.safe.utils.SafeLogger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class QueueManagerDatabaseHelper {

    String m_SafeServerName;
    DataSource m_ds;

    // BATCH
    private static final String M_GET_BATCH_CALLS_IDS_PROCEDURE =
        "{call safe_batch.get_next_batch(?,?,?)}";

    private static final String M_GET_BATCH_CALL_DATA =
        "SELECT /*+ INDEX (c T_B_CALL_ID_I)*/ c.data FROM   safe.t_batch_calls c WHERE  c.call_id = ? " +
        "ORDER BY c.seq ";

    private static final String M_DELETE_BATCH_CALL_PROCEDURE =
        "{call safe_batch.delete_batch_call(?)}";

    /**
     * A failed lookup throws NamingException out of the constructor. The context is closed once
     * the DataSource has been fetched.
     */
    public QueueManagerDatabaseHelper(String safeServerName, String dataSourceName) throws NamingException {
        m_SafeServerName = safeServerName;
        Context l_ctx = new InitialContext();
        m_ds = (DataSource) l_ctx.lookup(dataSourceName);
        l_ctx.close();
    }

    public ArrayList fetchBatchCalls(int size) throws SQLException 
    {

        Connection l_conn = null;
        CallableStatement l_cstmt = null;
        PreparedStatement l_ps = null;
        ResultSet l_rs = null;
        ArrayList l_al = new ArrayList();
        int batchSize = 0;
        long startTime = System.currentTimeMillis();

        try {
            l_conn = m_ds.getConnection();
            l_cstmt = l_conn.prepareCall( M_GET_BATCH_CALLS_IDS_PROCEDURE );
            l_cstmt.setString(1, m_SafeServerName );
            // Parameters 1 and 2 are the IN values, the server name and the size; parameter 3 is
            // the OUT array of call IDs.
            l_cstmt.setLong( 2, size );
            try {
                l_cstmt.registerOutParameter( 3, Types.ARRAY, "SAFE.NTABTYPE");
            } catch (SQLFeatureNotSupportedException ex) {
                // PostgreSQL's driver takes no type name: the OUT parameter's type is the function's
                l_cstmt.registerOutParameter( 3, Types.ARRAY );
            }
            l_cstmt.execute();

            Number[] call_ids = (Number[])l_cstmt.getArray( 3 ).getArray();

            // An empty ID array gives an empty list and no log line.
            for (int i = 0; i<call_ids.length; i++) 
            {
                long cid = call_ids[i].longValue();
                StringBuffer sbuf = new StringBuffer();
                // Get each XML data per call_id
                l_ps = l_conn.prepareStatement( M_GET_BATCH_CALL_DATA );
                l_ps.setLong( 1, cid );
                l_rs = l_ps.executeQuery();
                while(l_rs.next()) {
                    sbuf.append(l_rs.getString(1));
                }
                l_rs.close();
                l_ps.close();
                // The result has one (call id, string) pair per ID in the order returned, and an ID
                // with no data rows yields an empty string.
                l_al.add(new Object[] { Long.valueOf(cid), sbuf.toString() });
                sbuf = null;
                batchSize++;
            }
            if (batchSize>0) SafeLogger.log("Fetch Batch Table Data ("+batchSize+" calls) in " + (System.currentTimeMillis() - startTime ) + "ms");
        } finally {
            // Each close has its own try, so a null or failing resource does not stop the others
            // from closing. When getConnection fails, all four are still null and every close
            // falls into its catch.
            try { l_cstmt.close(); } catch (Exception ex) { /* ignore */ }
            try { l_rs.close(); } catch (Exception ex) { /* ignore */ }
            try { l_ps.close(); } catch (Exception ex) { /* ignore */ }
            try { l_conn.close(); } catch (Exception ex) { /* ignore */ }
        }
        return l_al;

    }

    /**
     * Deletes one call's batch data by ID through safe_batch.delete_batch_call on a fresh
     * connection. Any SQLException reaches the caller.
     */
    public void deleteBatchCall(long callId) throws SQLException {

        Connection l_conn = null;
        CallableStatement l_cstmt = null;

        try {
            l_conn = m_ds.getConnection();
            l_cstmt = l_conn.prepareCall( M_DELETE_BATCH_CALL_PROCEDURE );
            l_cstmt.setLong( 1, callId );
            l_cstmt.execute();
        } finally {
            try { l_cstmt.close(); } catch (Exception ex) { /* ignore */ }
            try { l_conn.close(); } catch (Exception ex) { /* ignore */ }
        }

    }

}
