package com.lanlaria.safe.utils;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.utils.writers.MessageWriterInterface;
import com.lanlaria.utils.Debug;
import com.lanlaria.utils.XString;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Vector;

/**
 * Debugging class for Safe internals. <br>
 * Following properties are used to control the debugging level.
 * <ul>
 * <li>SafeDebugLevel - Debugging level.</li>
 * <li>SafeDebugFilter - Class name filter string for inclusion into the debugging output.</li>
 * <li>SafeDebugExcludeFilter - Class name filter string for exclusion from the debugging output.</li>
 * <li>SafeDebugDisplayDate - Toggle for date inclusion into the debugging ouput.</li>
 * <li>SafeDebugOutput - Toggle for debugging message writers</li>
 * </ul>
 */
public class SafeInternalDebug {
   /** current encoding for logger */
   private static String encoding="UTF-8";
   private static final String INTERNALVERSION="1.1";
   /** The writers used for logging */
   private static Vector m_writer;
   /** Instance */
   public static SafeInternalDebug INSTANCE;

   /**
    * Prevents of creating another SafeInternalDebug.
    * @throws SafeException Internal Error
    */
   private SafeInternalDebug() throws SafeException {
       // The constructor sets the shared static state: INSTANCE and an empty writer list.
       INSTANCE=this;
       m_writer=new Vector();
   }

   /**
    * Add the new Writer.
    * @param writer Writer to be used.
    */
   public static void addWriter(Writer writer) {
	 if (m_writer == null)
	   m_writer = new Vector();
	 m_writer.add(writer);
   }

   /**
    * Set the new Writer.
    * @param writer Writer to be used.
    */
   public static void setWriter(Writer writer) {
	 m_writer=new Vector();
	 m_writer.add(writer);
   }


   /**
    * Set the new Writers.
    * @param writers Writers to be used.
    */
   public static void setWriters(Vector writers) {
	 // Debug objects keep the list they were made with, so it is filled in place. Without
	 // writers it stays as it is: a list made by getDebug follows SafeDebugOutput.
	 if (writers.size()==0) return;
	 if (m_writer==null) m_writer=new Vector();
	 m_writer.clear();
	 m_writer.addAll(writers);
   }



   /**
    * Get current writer.
    * @return Current Writer.
    */
   public static Writer getWriter() {
     // At least one writer must be registered. The first one added is returned.
     return((Writer)m_writer.get(0));
   }


   /**
    * Get current writers.
    * @return Current Writers.
    */
   public static Vector getWriters() {
     return(m_writer);
   }


    /**
     * Creates copies of all writers for the given message ID.
     * */
    public static Vector copy(int msgID) throws SafeException {
       Vector v=new Vector();
       Iterator i;
       i=m_writer.iterator();
       while(i.hasNext()) {
	  // Every registered writer must implement MessageWriterInterface, or this cast throws
	  // ClassCastException.
	  MessageWriterInterface mwi=(MessageWriterInterface)i.next();
	  v.add(mwi.copy(msgID));
       }
       return(v);
    }

   /**
    * Create new debug for a class with default debugging level and default output.
    * @param classTo Class to be added for debugging.
    * @return New Debug class.
    */
   public static Debug getDebug(Class classTo) throws SafeException {
     try {
	// Any failure, including a non-numeric SafeDebugLevel, falls back to a Debug from its
	// no-argument constructor.
	return(getDebug(classTo,m_writer));
     }
     catch(Exception ex) {
	return(new Debug());
     }
   }

   /**
    * Create new debug for a class with default debugging level and the given output.
    * @param classTo Class to be added for debugging.
    * @param writer The writter used.
    * @return New Debug class.
    */
   public static Debug getDebug(Class classTo,Writer writer) throws SafeException {
     try {
	// This replaces the shared writer list for every later caller, not only for this Debug.
	m_writer=new Vector(0);
	m_writer.add(writer);
	return(getDebug(classTo,m_writer));
     }
     catch(Exception ex) {
	return(new Debug());
     }
   }


   /**
    * Create new debug for a class with default debugging level and the given output.
    * @param classTo Class to be added for debugging.
    * @param writer The writters used; if null, the output is chosen by SafeDebugOutput.
    * @return New Debug class.
    */
   public static Debug getDebug(Class classTo,Vector writer) throws SafeException {
     String dbLevel="1";
     String dbFilter="";
     String dbExFilter="";
     String dbDate="false";
     String output="ErrOut";
     Debug db=null;

     // A non-null vector becomes the shared list as it is. A null one is replaced below from
     // SafeDebugOutput.
     m_writer=writer;

     dbLevel=System.getProperty("SafeDebugLevel",dbLevel);
     dbFilter=System.getProperty("SafeDebugFilter",dbFilter);
     dbExFilter=System.getProperty("SafeDebugExcludeFilter",dbExFilter);
     dbDate=System.getProperty("SafeDebugDisplayDate",dbDate);
     output=System.getProperty("SafeDebugOutput",output);

     try {
       if (writer==null) {
         m_writer=new Vector(0);

	 if (output.equals("StdOut")) {
	   m_writer.add(new BufferedWriter(new OutputStreamWriter(System.out)));
	 }
	 else if (output.startsWith("File")) { // Output to file
	     // Any value starting with "File" selects file output. The name is cut from the same value
	     // with "//" as the separator. FileOutputStream truncates an existing file.
	     String filename=XString.getSubstring(output,1,"//");
	     m_writer.add(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename),encoding)));
	 }
	 else {
           m_writer.add(new BufferedWriter(new OutputStreamWriter(System.err)));
         }
       }

       db=new Debug(classTo,m_writer);

     }
     catch(Exception ex) {
       db=new Debug();
     }
     // This is outside the try, so a NumberFormatException reaches the caller.
     db.setDebugLevel(Integer.parseInt(dbLevel));
     db.setExFilter(dbExFilter);
     db.setFilter(dbFilter);
     // Only the exact string "false" turns the date off. Any other value keeps the Debug default.
     if (dbDate.equals("false")) db.setDisplayDate(false);
     return(db);
   }
}
