/*
 * Formats messages, warnings and exceptions into single entries of tagged fields such as "Class
 * :<...>", and writes each entry to every writer in one static list. Most fields are URL-encoded,
 * so line breaks in stack traces become %0A. The list starts out null until the constructor,
 * setWriter or setWriters fills it. write throws when the list is null or empty. Each public
 * method catches that and prints the entry or a note to System.out or System.err instead. The
 * Exception overloads of log and warn pass SafeException instances to their SafeException
 * counterparts, which add the error code.
 */
package com.lanlaria.safe.utils;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.utils.writers.MessageWriterInterface;
import com.lanlaria.utils.XString;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class handles logging of exceptions and and/or their location in code.
 */
public class SafeLogger {
   /** Instance */
   public static SafeLogger INSTANCE;

   /** The writers used for logging */
   private static Vector m_writer;

   /** current encoding for logger */
   private static String encoding="UTF-8";

   /************************************************
    * Constructor
    ************************************************/
   public SafeLogger() {
       // Each construction replaces the shared list, so writers added before it are dropped.
       INSTANCE=this;
       m_writer=new Vector();
   }

   /**
    * Add the new Writer.
    * @param writer Writer to be used.
    */
   public static void addWriter(Writer writer) {
	 // Needs m_writer to be set first by the constructor, setWriter or setWriters; otherwise a
	 // NullPointerException is thrown.
	 m_writer.add(writer);
   }

   /**
    * Set the new Writers.
    * @param writers Writers to be used.
    */
   public static void setWriters(Vector writers) {
	 // The caller's Vector becomes the shared list itself, so later changes to it change where
	 // entries go. Null here makes every later write fail with "No Writers setup".
	 m_writer=writers;
   }


   /**
    * Set the new Writer.
    * @param writer Writer to be used.
    */
   public static void setWriter(Writer writer) {
	 // A fresh list is created first so that addWriter has a list to add to.
	 m_writer=new Vector();
	 addWriter(writer);
   }

   /**
    * Remove writer.
    * @param writer Writer to be removed.
    */
   public static void removeWriter(Writer writer) {
      m_writer.remove(writer);
   }

   /**
    * Get all writers.
    * @return Vector of writers
    */
   public static Vector getWriters() {
     return(m_writer);
   }

   /**
    * Remove all writers by class
    * @param cls Writer class to remove.
    */
   public static void removeWritersByClass(Class cls) {
     Iterator i;
     Object obj;

     // Removing through the iterator avoids a ConcurrentModificationException. Only writers whose
     // class equals cls exactly are removed, not subclasses.
     i=m_writer.iterator();
     while(i.hasNext()) {
	obj=i.next();
	if (obj.getClass().equals(cls)) i.remove();
     }
   }

   /**
     * Creates copies of all writers for the given message ID.
     * */
    public static Vector copy(int msgID) throws SafeException {
       // Every writer must implement MessageWriterInterface, or the cast throws
       // ClassCastException. The returned Vector is new and is not installed as the shared list.
       Vector v=new Vector();
       Iterator i;
       i=m_writer.iterator();
       while(i.hasNext()) {
	  MessageWriterInterface mwi=(MessageWriterInterface)i.next();
	  v.add(mwi.copy(msgID));
       }
       return(v);
    }

   /**
    * Writes string to all writers.
    * @param str String to write.
    */
   private static void write(String str) throws java.io.IOException {
     // The check comes before the synchronized block because synchronizing on null would throw.
     if ((m_writer==null) || (m_writer.size()==0)) throw new IOException("No Writers setup");
     // Concurrent write calls are serialized on the list. Vector's own methods lock the same
     // object, so add and remove wait while it is being iterated.
     synchronized(m_writer) {
	Writer wr;
	Iterator i=m_writer.iterator();
	while(i.hasNext()) {
	   wr=(Writer)i.next();
	   // A failing writer is reported and skipped, so the others still receive the entry. Each
	   // write is flushed at once.
	   try {
	      wr.write(str);
	      wr.flush();
	   }
	   catch(Exception ex) {
	      System.err.println("Error while writing :"+ex.getMessage());
	      System.out.println("Message :"+str);
	   }
	}
     }
   }


   /**
    * Log on message level.
    * @param data String to write to.
    * @param error If true will log as error. As a plain log entry otherwise.
    */
   public static void log(String data,boolean error) {
       String output=null;
       try {
         // Error entries keep data raw on several lines. Plain entries URL-encode it, so "a b"
         // becomes "a+b".
         if (error) {
	    output="Error occured. Stack :\n<\n"+data+">";
         }
         else {
	    output="Log :<"+URLEncoder.encode(data,encoding)+">";
         }

         write(output);
       }
      catch(Exception ex) {
         if (error) {
	    System.out.println(output);
         }
         else {
	    System.out.println(output);
         }
         ex.printStackTrace();
      }
    }

   /**********************************************************
    * Log a message. Goes to System.out if writing fails.
    */
   public static void log(String data) {
       String output=null;
      try {
         // With null data, encode throws before output is set, so "null" is printed along with the
         // stack trace.
         output="Log :<"+URLEncoder.encode(data,encoding)+">";
         write(output);
       }
      catch(Exception ex) {
         System.out.println(output);
         ex.printStackTrace();
      }
    }

   /**********************************************************
    * Log a warning message. Goes to System.out if writing fails.
    */
   public static void warn(String data) {
       String output=null;
       try {
         // Same as log(String) but with the "Warning" tag.
         output="Warning :<"+URLEncoder.encode(data,encoding)+">";
         write(output);
       }
      catch(Exception ex) {
         System.out.println(output);
         ex.printStackTrace();
      }
    }


   /**********************************************************
    * Log exception and stack.
    */
   public static void log(SafeException ex) {
     // Passing null data leaves the first field empty: "Exception :<> ".
     log(ex,null);
   }


   /**********************************************************
    * Log exception and stack as warning.
    */

   public static void warn(Exception ex,String dataIn) {
    // SafeExceptions are diverted so that their error code is included.
    if (ex instanceof SafeException) {
      warn((SafeException)ex,dataIn);
    }
    else {
       StringBuffer l_data=new StringBuffer("Warning :<");
       String message;

       try {
          if (dataIn!=null) {
             l_data.append(URLEncoder.encode(dataIn,encoding));
          }
          l_data.append("> ");

          if (ex!=null) {
             l_data.append("Class :<").append(XString.getColsFromRight(ex.getClass().getName(),1,".")).append("> ");
             message=ex.getMessage();
             // A null message is replaced by the text "null" because URLEncoder.encode would throw
             // on null.
             if (message==null) message="null";
             l_data.append("Message :<").append(URLEncoder.encode(message,encoding)).append("> ");
             l_data.append("Stack :<");
             StringWriter l_sw=new StringWriter();
             // The stack trace is printed into a string and then encoded, so its line breaks
             // become %0A.
             ex.printStackTrace(new PrintWriter(l_sw));
             l_data.append(URLEncoder.encode(l_sw.toString(),encoding)).append(">");
          }

	  write(l_data.toString());
       }
       catch(Exception ex2) {
	// Even printing the partial entry is guarded, so the logger itself never throws.
	try {
	  System.err.println("Logging Error while logging :"+l_data);
        }
        catch(Exception ex3) {}
	System.err.println("StackTrace while Loggin Exception :");
	ex2.printStackTrace();
        }
     }
   }

   /**********************************************************
    * Log exception and stack as warning.
    */
   public static void warn(SafeException ex,String dataIn) {
       StringBuffer l_data=new StringBuffer("Warning :<");

       try {
          if (dataIn!=null) {
             l_data.append(URLEncoder.encode(dataIn,encoding));
          }
          l_data.append("> ");

          if (ex!=null) {
             l_data.append("Class :<").append(XString.getColsFromRight(ex.getClass().getName(),1,".")).append("> ");
	     // The error code is appended unencoded; its closing ">" comes with the Message field
	     // below.
	     l_data.append("Code :<").append(ex.getErrorCode());
             if (ex.getErrorMessage()!=null) {
                l_data.append("> Message :<").append(URLEncoder.encode(ex.getErrorMessage(),encoding)).append("> ");
             }
             else {
                // With no error message, getMessage is used. If that is also null, "null" is written.
                l_data.append("> Message :<").append(URLEncoder.encode(String.valueOf(ex.getMessage()),encoding)).append("> ");
             }
          }
          // The Stack field is written even when ex is null, giving "Stack :<>".
          // warn(Exception,String) leaves it out instead.
          l_data.append("Stack :<");
          if (ex!=null) {
            StringWriter l_sw=new StringWriter();
            ex.printStackTrace(new PrintWriter(l_sw));
            l_data.append(URLEncoder.encode(l_sw.toString(),encoding));
          }
          l_data.append(">");

	  write(l_data.toString());
       }
       catch(Exception ex2) {
	try {
          System.err.println("Logging Error while logging :"+l_data);
        }
        catch(Exception ex3) {}
        System.err.println("StackTrace while Loggin Exception :");
        ex2.printStackTrace();
      }
   }


   /**********************************************************
    * Log exception and stack.
    */
   public static void log(SafeException ex,String dataIn) {
       // Same layout as warn(SafeException,String), but under the "Exception" tag.
       StringBuffer l_data=new StringBuffer("Exception :<");

       try {
          if (dataIn!=null) {
             l_data.append(URLEncoder.encode(dataIn,encoding));
          }
          l_data.append("> ");

          if (ex!=null) {
             l_data.append("Class :<").append(XString.getColsFromRight(ex.getClass().getName(),1,".")).append("> ");
             l_data.append("Code :<").append(ex.getErrorCode());
             if (ex.getErrorMessage()!=null) {
		l_data.append("> Message :<").append(URLEncoder.encode(ex.getErrorMessage(),encoding)).append("> ");
		 }
             else {
                l_data.append("> Message :<").append(URLEncoder.encode(String.valueOf(ex.getMessage()),encoding)).append("> ");
             }
          }
          l_data.append("Stack :<");
          if (ex!=null) {
            StringWriter l_sw=new StringWriter();
            ex.printStackTrace(new PrintWriter(l_sw));
            l_data.append(URLEncoder.encode(l_sw.toString(),encoding));
          }
          l_data.append(">");

	  write(l_data.toString());
       }
       catch(Exception ex2) {
	try {
	  System.err.println("Logging Error while logging :"+l_data);
        }
        catch(Exception ex3) {

        }
	System.err.println("StackTrace while Loggin Exception :");
	ex2.printStackTrace();
       }
   }



   /**********************************************************
    * Log exception and stack with the call ID.
    */
   public static void log(Exception ex,String dataIn,int callID) {
       // For example, a non-Safe exception with data "x" and callID 7 gives "Call Exception :<x>
       // Class :<...> CallID :<7> Stack :<...>". Messages are written only for SafeExceptions that
       // have an error message.
       StringBuffer l_data=new StringBuffer("Call Exception :<");

       try {
          if (dataIn!=null) {
             l_data.append(URLEncoder.encode(dataIn,encoding));
          }
          l_data.append("> ");

          if (ex!=null) {
             l_data.append("Class :<"+XString.getColsFromRight(ex.getClass().getName(),1,".")).append("> ");
             if (ex instanceof SafeException) {
		l_data.append("Code :<").append(((SafeException)ex).getErrorCode()).append("> ");
                if (((SafeException)ex).getErrorMessage()!=null) {
                   l_data.append("Message :<").append(URLEncoder.encode(((SafeException)ex).getErrorMessage(),encoding)).append("> ");
                }
             }
          }
          // A callID of 0 or less leaves out the CallID field.
          if (callID>0) {
             l_data.append("CallID :<").append(callID).append("> ");
          }

          if (ex!=null) {
             l_data.append("Stack :<");
             StringWriter l_sw=new StringWriter();
             ex.printStackTrace(new PrintWriter(l_sw));
             l_data.append(URLEncoder.encode(l_sw.toString(),encoding)).append(">");
	 }

	  write(l_data.toString());
       }
       catch(Exception ex2) {
	try {
	  System.err.println("Logging Error while logging :"+l_data);
         }
         catch(Exception ex3){
        }
        System.err.println("StackTrace while Loggin Exception :");
        ex2.printStackTrace();
       }
   }


   /**********************************************************
    * Log exception and stack.
    */
   public static void log(Exception ex) {
     // With ex null this still runs the non-Safe branch, writing just "Exception :<> ".
     log(ex,null);
   }

   /**********************************************************
    * Log exception and stack.
    */
   public static void log(Exception ex,String dataIn) {
    if (ex instanceof SafeException) {
      log((SafeException)ex,dataIn);
    }
    else {
       StringBuffer l_data=new StringBuffer("Exception :<");
       String message;

       try {
          if (dataIn!=null) {
             l_data.append(URLEncoder.encode(dataIn,encoding));
          }
          l_data.append("> ");

          if (ex!=null) {
             l_data.append("Class :<").append(XString.getColsFromRight(ex.getClass().getName(),1,".")).append("> ");
             message=ex.getMessage();
             if (message==null) message="null";
             l_data.append("Message :<").append(URLEncoder.encode(message,encoding)).append("> ");
             l_data.append("Stack :<");
             StringWriter l_sw=new StringWriter();
             ex.printStackTrace(new PrintWriter(l_sw));
             l_data.append(URLEncoder.encode(l_sw.toString(),encoding)).append(">");
          }

	  write(l_data.toString());
       }
       catch(Exception ex2) {
	try {
	  System.err.println("Logging Error while logging :"+l_data);
        }
        catch(Exception ex3) {}
	System.err.println("StackTrace while Loggin Exception :");
	ex2.printStackTrace();
        }
     }
   }

}
