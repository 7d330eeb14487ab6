package com.lanlaria.safe.api.utils;

import com.lanlaria.safe.api.exceptions.LogException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.utils.writers.MessageWriterInterface;

import java.io.Writer;
import java.util.Iterator;
import java.util.Vector;

/**
* <p>
* <code>Logger</code>: CallThread logging class<br>
* <br>
* This is the generic log file output used by a <code>CallThread</code>
* <br>
* and any other main class from the Safe package
* <br>
* a fact of this call is that it outputs any passed exception in a specific
* <br>
* log format.
* <br>
* Any implementaion of this class should make sure that every
* <br>
* string pushed into the output is outputted atomically to avoid
* <br>
* unparsable output
*	<br><br>
*	@see 					com.lanlaria.safe.utils.writers.MessageWriterInterface
* @see          Writer
* @see          Vector
* @see         	com.lanlaria.safe.api.exceptions.LogException
*/
public class Logger 
{

   /**
	* The Writer that shall be used to output log-messages
   * with the Logger
   */	
	private static Vector m_writer;
	/**
	 * All state is static; INSTANCE only records the most recently constructed Logger, and
	 * constructing one resets the shared writer pool for every caller.
	 */
	public static Logger INSTANCE;
   private static final String INTERNALVERSION = "1.3";

	/**
   * Constructor initilize logger with no writer object
   */	
	public Logger()
	{
		INSTANCE = this;
		// Until a Logger is constructed or setWriter, setWriters or addWriter is called, m_writer
		// is null: removeWriter, removeWritersByClass and copy then throw NullPointerException,
		// while the log methods fall back to the console.
		m_writer = new Vector();
	}

   public static void addWriter(Writer writer)
   {
	   // Vector allows duplicates, so a writer added twice receives every record twice.
	   if (m_writer == null)
		   m_writer = new Vector();
	   m_writer.add(writer);
   }

	public static void setWriters(Vector writers)
	{
		// The caller's Vector becomes the pool itself, so later changes to it affect logging; null
		// is accepted and makes every log call fall back to the console.
		m_writer = writers;
	}


   public static void setWriter(Writer writer)
   {
	   // A fresh Vector rather than clear(): a write already synchronized on the old pool finishes
	   // on it unchanged.
	   m_writer = new Vector();
	   addWriter(writer);
   }

	public static void removeWriter(Writer writer)
	{
		// Removes only the first equal entry.
		m_writer.remove(writer);
	}

	public static Vector getWriters()
	{
		// Returns the live pool; changes made through it affect logging.
		return m_writer;
	}
	
	/**
	 * This function removes any Writer of the given class
	 * from the current writer pool
	 * @param cls the exact class of the writers to be removed
	 **/
	public static void removeWritersByClass(Class cls) 
	{
		// Only exact class matches are removed; subclasses stay. Iterator.remove avoids
		// ConcurrentModificationException during the loop.
		Iterator i = m_writer.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			if (obj.getClass().equals(cls)) {
				i.remove();
			}
		}
	} 

   /**
   * This function creates a new copy of the current writers
   * by using each writer's copy functionality
   * @throws LogException
   */
   public static Vector copy(int msgID) throws LogException
   {
	   Vector v = new Vector();
		Iterator i = m_writer.iterator();
		while (i.hasNext()) {
			// Every pooled writer must implement MessageWriterInterface or the cast throws
			// ClassCastException. The first failed copy aborts and no partial result is returned;
			// an empty pool yields an empty Vector.
			MessageWriterInterface mwi = (MessageWriterInterface) i.next();
			try {
				v.add(mwi.copy(msgID));
			} catch (SafeException se) {
				throw new LogException(1L, "error in logger", se);
			}
		}
		return v;
   }

	public static void log(String data, boolean error){
		String output = null;
		try
		{
			if (error)
			{
				// Error text is written raw, without URL-encoding, unlike every other record.
				write("Error occured. Stack :\n<\n" + data + ">");
			}
			else
			{
				// URL-encoding keeps '<' and '>' in the data from ending the field: "a <b>"
				// becomes "a+%3Cb%3E". UTF-8 is a standard charset, so the encoding exception does
				// not arise.
				output = "Log :<" + java.net.URLEncoder.encode(data,encoding) + ">";
				write(output);
			}
		}
		catch (Exception ex)
		{
			// Reached when write finds no writers or encoding fails; in the latter case, e.g. for
			// null data, output is still null and prints as "null".
			if (error)
			{
				System.out.println("Error occured. Stack :\n<\n" + data + ">");
			}
			else
			{
				System.out.println(output);
			}
			ex.printStackTrace();
		}
	}

	
	public static void log(String data){
		String output = null;
		try
		{
			output = "Log :<" + java.net.URLEncoder.encode(data,encoding) + ">";
			write(output);
		}
		catch (Exception ex)
		{
			System.out.println(output);
			ex.printStackTrace();
		}
	}

	
	public static void warn(String data){
		String output = null;
		try
		{
			output = "Warning :<" + java.net.URLEncoder.encode(data,encoding) + ">";
			write(output);
		}
		catch (Exception ex)
		{
			System.out.println(output);
			ex.printStackTrace();
		}
	}

	
	public static void log(LogException ex) 
	{
		log(ex, null);
	}

	
	/**
	 * Overloads are picked by static type, so a LogException passed as Exception is routed to its
	 * own formatter here at run time.
	 */
	public static void warn(Exception ex, String dataIn) 
	{
		if (ex instanceof LogException)
		{
			warn((LogException)ex, dataIn);
		}
		else
		{
			StringBuffer l_data = new StringBuffer("Warning :<");
			try 
			{
				if (dataIn != null) l_data.append(java.net.URLEncoder.encode(dataIn,encoding));
				l_data.append("> ");
				if (ex != null) 
				{					
					l_data.append("Class :<").append(com.lanlaria.utils.XString.getColsFromRight(ex.getClass().getName(),1,".")).append("> ");
					String message = ex.getMessage();
					// URLEncoder.encode throws on null, so a missing message is logged as the text
					// "null".
					if (message == null) message = "null";
					l_data.append("Message :<").append(java.net.URLEncoder.encode(message,encoding)).append("> ");
					l_data.append("Stack :<");
					java.io.StringWriter l_sw = new java.io.StringWriter();
					ex.printStackTrace(new java.io.PrintWriter(l_sw));
					l_data.append(java.net.URLEncoder.encode(l_sw.toString(),encoding)).append(">");
				}
				write(l_data.toString());
			}
			catch(Exception ex2) 
			{
				try
				{
					// Printing the partial record is guarded separately so the stack trace of the
					// logging failure is printed regardless.
					System.err.println("Logging Error while logging :" + l_data);
				}
				catch(Exception ex3){}
				System.err.println("StackTrace while Loggin Exception :");
				 ex2.printStackTrace();
			}
		}
	}

   /**
	* This function outputs an Exception<br>
	* in the standard formatting<br>
	* Exception message is first added to the information<br>
	* given in addition through the dataIn String<br>
	* The Stacktrace of the following itterations is sent after<br>
	* the first standard Exception message if availible<br>
	* @param ex Exception to be output
	**/	
	public static void warn(LogException ex, String dataIn)
	{
		StringBuffer l_data = new StringBuffer("Warning :<");
		try 
		{
			if (dataIn != null) l_data.append(java.net.URLEncoder.encode(dataIn,encoding));
			l_data.append("> ");
			if (ex != null) 
			{					
				l_data.append("Class :<").append(com.lanlaria.utils.XString.getColsFromRight(ex.getClass().getName(),1,".")).append("> Code :<").append(ex.getErrorCode());
				if (ex.getErrorMessage() != null)
				{
					l_data.append("> Message :<").append(java.net.URLEncoder.encode(ex.getErrorMessage(),encoding)).append("> ");
				}
				else
				{
					// If getMessage is also null, the message is logged as the text "null".
					l_data.append("> Message :<").append(java.net.URLEncoder.encode(String.valueOf(ex.getMessage()),encoding)).append("> ");
				}
			}
			// The Stack field is always present here, as an empty "<>" when ex is null; the plain
			// Exception overloads omit it.
			l_data.append("Stack :<");
			if (ex != null) 
			{
				java.io.StringWriter l_sw = new java.io.StringWriter();
				ex.printStackTrace(new java.io.PrintWriter(l_sw));
				l_data.append(java.net.URLEncoder.encode(l_sw.toString(),encoding));
			}
			l_data.append(">");
			write(l_data.toString());
		}
		catch(Exception ex2) 
		{
			try
			{
				System.err.println("Logging Error while logging :" + l_data);
			}
			catch(Exception ex3){}
			System.err.println("StackTrace while Loggin Exception :");
		    ex2.printStackTrace();
		}
	}

   /**
	* This function outputs an Exception<br>
	* in the standard formatting<br>
	* Exception message is first added to the information<br>
	* given in addition through the dataIn String<br>
	* The Stacktrace of the following itterations is sent after<br>
	* the first standard Exception message if availible<br>
	* @param ex Exception to be output
	**/	
	public static void log(LogException ex, String dataIn)
	{
		StringBuffer l_data = new StringBuffer("Exception :<");
		try 
		{
			if (dataIn != null) l_data.append(java.net.URLEncoder.encode(dataIn,encoding));
			l_data.append("> ");
			if (ex != null) 
			{					
				l_data.append("Class :<").append(com.lanlaria.utils.XString.getColsFromRight(ex.getClass().getName(),1,".")).append("> Code :<").append(ex.getErrorCode());
				if (ex.getErrorMessage() != null)
				{
					l_data.append("> Message :<").append(java.net.URLEncoder.encode(ex.getErrorMessage(),encoding)).append("> ");
				}
				else
				{
					l_data.append("> Message :<").append(java.net.URLEncoder.encode(String.valueOf(ex.getMessage()),encoding)).append("> ");
				}
			}
			l_data.append("Stack :<");
			if (ex != null) 
			{
				java.io.StringWriter l_sw = new java.io.StringWriter();
				ex.printStackTrace(new java.io.PrintWriter(l_sw));
				l_data.append(java.net.URLEncoder.encode(l_sw.toString(),encoding));
			}
			l_data.append(">");
			write(l_data.toString());
		}
		catch(Exception ex2) 
		{
			try
			{
				System.err.println("Logging Error while logging :" + l_data);
			}
			catch(Exception ex3){}
			System.err.println("StackTrace while Loggin Exception :");
		    ex2.printStackTrace();
		}
	}
	
	
	/**
	* This function outputs an Exception<br>
	* in the standard formatting<br>
	* Exception message is first added to the information<br>
	* given in addition through the dataIn String<br>
	* The Stacktrace of the following itterations is sent after<br>
	* the first standard Exception message if availible<br>
	* @param ex Exception to be output
	**/	
	public static void log(Exception ex, String dataIn, int callID)
	{
		StringBuffer l_data = new StringBuffer("Call Exception :<");
		try 
		{
			if (dataIn != null) l_data.append(java.net.URLEncoder.encode(dataIn,encoding));
			l_data.append("> ");
			if (ex != null) 
			{					
				// Code and Message appear only for a LogException, and Message only when
				// getErrorMessage is non-null.
				l_data.append("Class :<" + com.lanlaria.utils.XString.getColsFromRight(ex.getClass().getName(),1,".")).append("> ");
				if (ex instanceof LogException)
				{
					l_data.append("Code :<").append(((LogException) ex).getErrorCode()).append("> ");
					if (((LogException) ex).getErrorMessage() != null)
					{
						l_data.append("Message :<").append(java.net.URLEncoder.encode(((LogException) ex).getErrorMessage(),encoding)).append("> ");
					}
				}
			}
			// Zero or negative call IDs are left out of the record.
			if (callID > 0)
			{
				l_data.append("CallID :<").append(callID).append("> ");
			}
			if (ex != null) 
			{
				l_data.append("Stack :<");
				java.io.StringWriter l_sw = new java.io.StringWriter();
				ex.printStackTrace(new java.io.PrintWriter(l_sw));
				l_data.append(java.net.URLEncoder.encode(l_sw.toString(),encoding)).append(">");
			}
			write(l_data.toString());
		}
		catch(Exception ex2) 
		{
			try
			{
				System.err.println("Logging Error while logging :" + l_data);
			}
			catch(Exception ex3){}
			System.err.println("StackTrace while Loggin Exception :");
		    ex2.printStackTrace();
		}
	}

	
	public static void log(Exception ex) 
	{
		log(ex, null);
	}

	
	public static void log(Exception ex, String dataIn) 
	{
		if (ex instanceof LogException)
		{
			log((LogException)ex, dataIn);
		}
		else
		{
			StringBuffer l_data = new StringBuffer("Exception :<");
			try 
			{
				if (dataIn != null) l_data.append(java.net.URLEncoder.encode(dataIn,encoding));
				l_data.append("> ");
				if (ex != null) 
				{					
					l_data.append("Class :<").append(com.lanlaria.utils.XString.getColsFromRight(ex.getClass().getName(),1,".")).append("> ");
					String message = ex.getMessage();
					if (message == null) message = "null";
					l_data.append("Message :<").append(java.net.URLEncoder.encode(message,encoding)).append("> ");
					l_data.append("Stack :<");
					java.io.StringWriter l_sw = new java.io.StringWriter();
					ex.printStackTrace(new java.io.PrintWriter(l_sw));
					l_data.append(java.net.URLEncoder.encode(l_sw.toString(),encoding)).append(">");
				}
				write(l_data.toString());
			}
			catch(Exception ex2) 
			{
				try
				{
					System.err.println("Logging Error while logging :" + l_data);
				}
				catch(Exception ex3){}
				System.err.println("StackTrace while Loggin Exception :");
			    ex2.printStackTrace();
			}
		}
	}
	
	/**
	* This function outputs the given String to every writer<br>
	* of the current writer pool
	* @param str String
	**/
	private static void write(String str) throws java.io.IOException
	{
		// Checked before synchronizing, since locking a null pool would throw
		// NullPointerException; callers turn this IOException into console output.
		if (m_writer == null || m_writer.size() == 0)
			throw new java.io.IOException("No Writers setup");
		// Holding the pool's lock keeps one record whole across all writers, and since Vector's
		// own methods lock the same object, add and remove wait until the loop ends.
		synchronized (m_writer)
		{
			Iterator i = m_writer.iterator();
			while (i.hasNext())
			{
				Writer wr = (Writer) i.next();
				try
				{
					// No separator or newline is appended; each record is written exactly as built
					// and flushed at once.
					wr.write(str);
					wr.flush();
				}
				catch (Exception ex)
				{
					System.err.println("Error while writing :" + ex.getMessage());
					System.out.println("Message :"+str);
				}				
		   }
		}
	}
	
	/**
	 * Static fields initialize in textual order before any static method runs, so this is set even
	 * though declared last.
	 */
	private static String encoding = "UTF-8";
	
}
