/*
 * Sends each text written to it, URL-decoded and cut to 4000 characters, as one call to the
 * safe.safe_logging.add_log database procedure together with the decoded message type. Every write
 * goes through getConnection. It reuses this writer's retained connection, then a connection
 * shared by all instances through the static field, and only otherwise looks up the DataSource in
 * the naming context. close(Connection) then closes that connection unless one of the two keep
 * modes is on. The write flag gates all output: close clears it, and reset sets it again after
 * checking that a connection can be obtained.
 */
package com.lanlaria.safe.utils.writers;

import com.lanlaria.safe.constants.LogType;
import com.lanlaria.safe.exceptions.SafeException;

import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.naming.Context;
import javax.sql.DataSource;

/**
 * 
 * The AXiOSSGenericWriter class is a Writer type 
 * that writes to a log table through the
 * safe.safe_logging.add_log procedure. The connection
 * is obtained from a DataSource looked up in the given context.
 * 
 * @see com.lanlaria.safe.utils.writers.MessageWriterInterface
 *
 */

public class AXiOSSGenericWriter extends Writer implements MessageWriterInterface {
	
	private static String encoding = "UTF-8";
	 /**
	  * Checked by every write overload; deactivate and close clear it, activate and reset set it.
	  */
	 boolean write = true;
	/**
	 * When true, the first connection obtained is stored in m_conn and reused by this instance
	 * across writes.
	 */
	boolean m_retainConnection=false;
	/**
	 * When true and retain mode is off, the connection is stored in the static field and so is
	 * shared by every instance that uses it.
	 */
	boolean m_singleConnection=false;
	int m_msgId=2;
	Context m_ctx=null;
	String m_datasourceName=null;
	Connection m_conn = null;
	static Connection m_static_conn = null;
	
	private static final String SAFE_LOGGING_ADD_LOG = "{ call safe.safe_logging.add_log(?,?) }";
	
	/**
	 * Both keep modes are off here, so each write opens and closes its own connection.
	 */
	public AXiOSSGenericWriter(Context ctx,String datasourceName,int msgId) {
		m_msgId=msgId;
		m_ctx=ctx;
		m_datasourceName=datasourceName;
		m_retainConnection=false;
	}
	
	public AXiOSSGenericWriter(Context ctx,String datasourceName,int msgId,boolean retainConnection) {
		m_msgId=msgId;
		m_ctx=ctx;
		m_datasourceName=datasourceName;
		m_retainConnection=retainConnection;
	}
	
	public AXiOSSGenericWriter(Context ctx,String datasourceName,int msgId,boolean retainConnection,boolean singleConnection) {
		m_msgId=msgId;
		m_ctx=ctx;
		m_datasourceName=datasourceName;
		m_retainConnection=retainConnection;
		m_singleConnection=singleConnection;
	}
	
	public void flush() throws IOException {
	}

	/**
	 * Also closes the static shared connection, so other instances in single-connection mode get a
	 * fresh one on their next write; exceptions on closing are ignored.
	 */
	public void close() throws IOException {
		if ( m_conn != null ) {
			try {
				m_conn.close();
			} catch ( Exception ex ){}
			m_conn=null;
		}
		if ( m_static_conn != null ) {
			try {
				m_static_conn.close();
			} catch ( Exception ex ){}
			m_static_conn=null;
		}
		deactivate();
	}

	public void activate() {
		write=true;
	}

	public void deactivate() {
		write=false;
	}

	public void reset() throws SafeException {
		try {
			close();
			// The preceding close cleared the cached connections, so this forces a new lookup; the
			// result stays open only if a keep mode stores it, and any failure becomes error code
			// 4.
			close(getConnection());
			activate();
		} catch ( Exception ex ) {
			throw new AXiOSSGenericWriterException(4,"Error Resetting",ex);
		}
	}

	public MessageWriterInterface copy(int msgID) throws SafeException {
		// The copy gets only the context, the datasource name and the new type, so both keep modes
		// are off in it.
		return new AXiOSSGenericWriter(m_ctx,m_datasourceName,msgID);
	}

	public void write(char[] chars, int offset, int length) throws IOException {
		if(write){
		 write(new String(chars,offset,length));
		}
	}

	public void write(char[] chars) throws IOException {
		if(write){
		 write(new String(chars));
		}
	}

	public void write(String message) throws IOException {
		if(write){
			String decode = URLDecoder.decode(message, encoding);
			
			//cut the value to 4000
			if(decode!=null){
				// Example: a decoded text of 4500 characters is sent as its first 4000.
				if(decode.length()>4000)
					decode=decode.substring(0,4000);
			}
			else
				decode = "null";
				
		// send to log 
		Connection conn = null;
		PreparedStatement stmnt = null;
		try {
		conn = getConnection();
		stmnt = conn.prepareCall(SAFE_LOGGING_ADD_LOG);
		// The first procedure argument is the decoded message type and the second is the message
		// text.
		stmnt.setString(1, LogType.decode(m_msgId));
		stmnt.setString(2, decode);
		stmnt.execute();
		
		} catch (SafeException sex) {
			// Both failure paths print the text to standard output and rethrow an IOException that
			// carries only the cause's message.
			System.out.println("failed to write message "+decode);
			throw new IOException(sex.getMessage());
		} catch (Exception ex) {
			System.out.println("failed to write message "+decode);
			throw new IOException(ex.getMessage());
		} finally {
			try {
				if (stmnt != null) stmnt.close();
			} catch (Exception ex) {
				System.out.println("failed to close the statement calling safe.safe_logging.add_log logging: "+decode);
				throw new IOException(ex.getMessage());
			} finally {
				// Runs even if closing the statement threw, and leaves retained or shared
				// connections open.
				close(conn);
			}
		}
		}
	}

	public void write(String message, int offset, int length) throws IOException {
		if(write) {
		  write(message.substring(offset,offset+length));
		}
	}
	
	private void close(Connection conn) {
		// Closes only per-write connections; a connection kept in either mode stays open until
		// close().
		if(!m_retainConnection && !m_singleConnection && conn != null) {
			try {
				conn.close();
			} catch (Exception ex) {
				System.out.println("failed to close the database connection calling safe.safe_logging.add_log");
			}
		}
	}
	
	/**
	 * Errors are AXiOSSGenericWriterException: code 1 for a missing context, 2 for a missing or
	 * empty datasource name, and 3 for a failure in lookup, isClosed or getConnection; a
	 * SafeException that is already thrown passes through unchanged.
	 */
	private Connection getConnection() throws SafeException {
		try {
			// we have a retained connection yet to be used
			// and it is not closed
			// use it
			if ( m_conn != null && !m_conn.isClosed() ) return m_conn;
		
			// it is closed, reinit it
			m_conn=null;
			
			// there is a shared single connection, use that
			if ( m_static_conn != null && !m_static_conn.isClosed() ) return m_static_conn;
			
			// closed, reinit it
			m_static_conn=null;
		
			Connection tmp=null;

			// getConnection() will not work without the context, hence the check
			if ( m_ctx == null ) throw new AXiOSSGenericWriterException(1,"Context cannot be null",null);

			// datasource name cannot be null, hence the check
			if ( m_datasourceName == null || m_datasourceName.length()==0) throw new AXiOSSGenericWriterException(2,"Datasource name cannot be null or empty",null);
			
			// fetch the connection
			DataSource ds = (DataSource) m_ctx.lookup(m_datasourceName);
			tmp = ds.getConnection();
		
			// Retain mode wins when both flags are set, so the connection then belongs to this
			// instance alone.
			if ( m_retainConnection == true ) m_conn = tmp;
			else if ( m_singleConnection == true ) m_static_conn = tmp;
			
			return tmp;
		
		} catch (SafeException sex) {
			throw sex;
		} catch (Exception ex) {
			throw new AXiOSSGenericWriterException(3,"Error while getting connection", ex);
		}	
	}
}
