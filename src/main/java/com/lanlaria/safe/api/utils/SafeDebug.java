package com.lanlaria.safe.api.utils;

import com.lanlaria.safe.api.exceptions.SafeDebugException;
import com.lanlaria.safe.api.exceptions.SafeException;
import com.lanlaria.safe.utils.writers.MessageWriterInterface;
import com.lanlaria.utils.XString;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Vector;

/**
* <p>
* <code>SafeDebug</code>: SafeDebug the extension for the utils/Debug<br>
* <br>
* it is the entry point of the package.
* <br>
* any other class can get a Debugger instance for it self
* <br>
* by calling
* <br>
* <br>
* com.lanlaria.safe.api.utils.Debug mydb = com.lanlaria.safe.api.utils.SafeDebug.getDebug(myClass);
* <br>
* <br>
*
*	@see 					com.lanlaria.safe.api.utils.Debug
*	@see 					com.lanlaria.safe.utils.writers.MessageWriterInterface
* @see          Writer
* @see          Vector
* @see         	com.lanlaria.safe.api.exceptions.SafeException
*	@see 					com.lanlaria.safe.api.exceptions.SafeDebugException
*/
public class SafeDebug 
{

   /**
	* The Writer that shall be used to output debug-messages
   */	
	private static Vector m_writer;
	public static SafeDebug INSTANCE;
   private static final String INTERNALVERSION = "1.1";
	private static String encoding = "UTF-8";

	/**
   * Constructor initilize debugger with no writer object
   * @throws SafeException
   */	
	private SafeDebug() throws SafeException
	{
		INSTANCE = this;
		// Until this runs or a setter, addWriter or getDebug assigns the pool, m_writer is null
		// and getWriter and copy throw NullPointerException.
		m_writer = new Vector();
	}

   /**
   * Adds the given writer to the current writer pool
   * @param writer Writer for debug output
   */
   public static void addWriter(Writer writer) 
	{
	   if (m_writer == null)
		   m_writer = new Vector();
	   m_writer.add(writer);
   }
   
   public static void setWriter(Writer writer) 
   {
	   m_writer = new Vector();
	   m_writer.add(writer);
   }
   
   /**
   * Debug objects keep the pool they were made with, so it is filled in place. Without writers
   * it stays as it is: a pool made by getDebug follows SafeDebugOutput.
   * @param writers Writers for debug output
   */
   public static void setWriters(Vector writers) 
   {
	   if (writers.size() == 0)
		   return;
	   if (m_writer == null)
		   m_writer = new Vector();
	   m_writer.clear();
	   m_writer.addAll(writers);
   }

   
   public static Writer getWriter() 
   {
	   // Returns only the first writer; an empty pool throws ArrayIndexOutOfBoundsException.
	   return (Writer) m_writer.get(0);
   }
   
   
   public static Vector getWriters() 
   {
	   return m_writer;
   }

   /**
   * This function creates a new copy of the current writers
   * by using each writer's copy functionality
   * @throws SafeException
   */
   public static Vector copy(int msgID) throws SafeException
   {         
	   Vector v = new Vector();
		Iterator i = m_writer.iterator();
		while (i.hasNext()) {
			// The cast sits outside the try, so a writer not implementing MessageWriterInterface
			// throws ClassCastException rather than SafeDebugException.
			MessageWriterInterface mwi = (MessageWriterInterface) i.next();
			try {
				v.add(mwi.copy(msgID));
			} catch (Exception ex) {
				throw new SafeDebugException(-1L, "Error in copy", ex);
			}
		}
		return v;
   }
	
	public static Debug getDebug(Class cls)
		throws SafeException
	{
		try
		{
			return getDebug(cls, m_writer);
		}
		catch (Exception ex)
		{
			// Any failure, including a null pool, yields a Debug made with the default
			// constructor.
			return new Debug();
		}
	}
	
   /**
	* Returns a new Debug object for the given class<br>
	* that outputs to the given writer only
	* @param writer Standard java.io.writer to be used
	* <br> with the new Debug object
   * @throws SafeException
	*/
	public static Debug getDebug(Class cls, Writer writer)
		throws SafeException
	{
		try
		{
			// Replaces the shared pool with this single writer, so later getDebug(Class) calls
			// also write only here.
			m_writer = new Vector(0);
			m_writer.add(writer);
			return getDebug(cls, m_writer);
		}
		catch (Exception ex)
		{
			return new Debug();
		}
	}



	
   /**
	* Returns a new Debug object for the given class<br>
	* if no writers are given, the output is chosen
	* by the java system param SafeDebugOutput<br>
	* @param writer Vector with objects of instance of java.io.writer
   * @throws SafeException
	*/
	public static Debug getDebug(Class cls, Vector writer)
		throws SafeException
	{
		try
		{
			// The given Vector becomes the shared pool as it is; a null one is replaced below by a
			// pool chosen from SafeDebugOutput.
			m_writer = writer;
			try
			{
				Debug db=null;
				if (writer != null)
					db = new Debug(cls,writer);
				else
				{
					m_writer = new Vector(0);
					
					String output = "";
					try
					{
						output = System.getProperty("SafeDebugOutput");
					}
					catch (Exception ex)
					{
						output = "ErrOut";
					}
					// An unset or unreadable property means standard error. Matching is
					// case-sensitive: only exactly "StdOut" selects standard output, and any value
					// starting with "File" selects a file.
					if (output == null) output = "ErrOut";

					if (output.equals("StdOut"))
					{
						m_writer.add(new BufferedWriter(new OutputStreamWriter(System.out)));
					}
					else if (output.startsWith("File"))
					{
						String filename = XString.getSubstring(output,1,"//");
						// FileOutputStream truncates an existing file. If it cannot be opened, the
						// pool stays the empty Vector set above and the caller gets a default
						// Debug.
						m_writer.add(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename),encoding)));
					}
					else
					{
						m_writer.add(new BufferedWriter(new OutputStreamWriter(System.err)));
					}


					db = new Debug(cls, m_writer);
				}

					// check debug system parame, if set debuging will be set
					// SafeDebugLevel which can be 0 - 3 with 3 being the heighst logging level
					// SafeDebugFilter a filter string which only diplays any message containing the sub-string defined in this oobjects <br>
					// SafeDebugExcludeFilter a filter string which does not displays any message containing the sub-string defined in this objects <br>
					// SafeDebugDisplayDate displays the message with date for any message
					String dbLevel = "1";
					String dbFilter = "";
					String dbExFilter = "";
					String dbDate = "false";
					try
					{
						// getProperty returns null when unset, parseInt then throws, so the level
						// stays Debug's own default rather than "1".
						dbLevel = System.getProperty("SafeDebugLevel");
					}
					catch (Exception ex){}
					try
					{
						dbFilter = System.getProperty("SafeDebugFilter");
						if (dbFilter == null) dbFilter="";
					}
					catch (Exception ex){}
					try
					{
						dbExFilter = System.getProperty("SafeDebugExcludeFilter");
						if (dbExFilter == null) dbExFilter="";
					}
					catch (Exception ex){}
					try
					{
						dbDate = System.getProperty("SafeDebugDisplayDate");
					}
					catch (Exception ex){}
					try
					{
						// These properties apply whether the writers were given or built here.
						db.setDebugLevel(Integer.parseInt(dbLevel));
					}
					catch (Exception ex){}
					try
					{
						db.setExFilter(dbExFilter);
					}
					catch (Exception ex){}
					try
					{
						db.setFilter(dbFilter);
					}
					catch (Exception ex){}
					try
					{
						// When unset, dbDate is null and equals throws; only the exact value
						// "false" switches dates off, and nothing here switches them on.
						if (dbDate.equals("false"))
							db.setDisplayDate(false);
					}
					catch (Exception ex){}
					return db;
			}
			catch(Exception ex)
				{throw new SafeDebugException(1L,"Error in setting up the Debugger",ex );}

		}
		catch (Exception ex)
		{
			// No Exception escapes: any failure yields a Debug made with the default constructor.
			return new Debug();
		}
	}	
	
}
