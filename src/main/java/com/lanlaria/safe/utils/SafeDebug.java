/*
 * Holds a static list of writers for debug output and creates Debug objects that write to it,
 * configured from system properties. Each getDebug variant replaces the static list: a Writer is
 * wrapped in a new list, a Vector is adopted as it is, and null builds a list from the
 * SafeDebugOutput property (StdOut, a value starting with File, or standard error by default).
 * Debug level, include and exclude filters and date display come from SafeDebugLevel,
 * SafeDebugFilter, SafeDebugExcludeFilter and SafeDebugDisplayDate. Setup failures yield a plain
 * new Debug() rather than an exception.
 */
package com.lanlaria.safe.utils;

import com.lanlaria.safe.exceptions.SafeDebugException;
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

public class SafeDebug
{
    private static String encoding = "UTF-8";
    private static final String INTERNALVERSION = "1.1";

    /**
     * Shared by all callers; each getDebug call replaces it, so the most recent call decides what
     * getWriter and copy see.
     */
    private static Vector m_writer;
    public static SafeDebug INSTANCE;

   /**
    * m_writer is only created here, by a setter or by addWriter. Until then getWriter and copy throw.
    */
   private SafeDebug()       // private constructor means use is only via statics.
       throws SafeException
   {
       INSTANCE = this;
       m_writer = new Vector();
   }

    public static void addWriter(Writer writer)
    {
        if (m_writer == null)
            m_writer = new Vector();
        m_writer.add(writer);
    }

    public static void setWriter(Writer writer)
    {
        // Unlike setWriters, this replaces the list object instead of filling the existing one.
        m_writer = new Vector();
        m_writer.add(writer);
    }

    /**
     * Debug objects keep the list they were made with, so it is filled in place. Without writers
     * it stays as it is: a list made by getDebug follows SafeDebugOutput.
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
        // Throws if the list is empty.
        return (Writer)m_writer.get(0);
    }

    public static Vector getWriters()
    {
        return m_writer;
    }

    /**
     * Each writer in the list must implement MessageWriterInterface or the cast throws; the shared
     * list itself is left unchanged.
     */
    public static Vector copy(int msgID) throws SafeException
    {
       Vector v = new Vector();
       Iterator i = m_writer.iterator();
       while (i.hasNext())
       {
          MessageWriterInterface mwi = (MessageWriterInterface) i.next();
          v.add(mwi.copy(msgID));
       }
       return v;
    }

    public static Debug getDebug(Class cls) throws SafeException
    {
        try
        {
            // When m_writer is null, the three-argument variant builds the default output list.
            return getDebug(cls, m_writer);
        }
        catch (Exception ex)
        {
            return new Debug();
        }
    }

    public static Debug getDebug(Class cls, Writer writer) throws SafeException
    {
        try
        {
            // The shared list is replaced by a new one-element list before the Debug is built.
            m_writer = new Vector(0);
            m_writer.add(writer);
            return getDebug(cls,m_writer);
        }
        catch (Exception ex)
        {
            return new Debug();
        }
    }

    public static Debug getDebug(Class cls, Vector writer) throws SafeException
    {
        try
        {
            // The caller's Vector becomes the shared list itself, so later addWriter or setWriters
            // calls change that same Vector.
            m_writer = writer;
            try
            {
                Debug db = null;
                if (writer != null)
                {
                    db = new Debug (cls,writer);
                }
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
                    // Without the property, output goes to standard error.
                    if (output == null)
                        output = "ErrOut";

                    if (output.equals("StdOut"))
                    {
                        m_writer.add(new BufferedWriter(new OutputStreamWriter(System.out)));
                    }
                    else if (output.startsWith("File"))
                    {
                        String filename = XString.getSubstring(output,1,"//");
                        // FileOutputStream truncates an existing file, so each such setup starts
                        // the file afresh, written as UTF-8.
                        m_writer.add(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename),encoding)));
                    }
                    else
                    {
                        m_writer.add(new BufferedWriter(new OutputStreamWriter(System.err)));
                    }

                    db = new Debug (cls, m_writer);
                }

                String dbLevel = "1";
                String dbFilter = "";
                String dbExFilter = "";
                String dbDate = "false";
                try
                {
                    // getProperty returns null when the property is unset, which replaces the "1"
                    // default; parseInt then throws below and the level stays at Debug's own
                    // default.
                    dbLevel = System.getProperty("SafeDebugLevel");
                }
                catch (Exception ex ) { }
                try
                {
                    dbFilter = System.getProperty("SafeDebugFilter");
                    // A missing filter becomes "" so an empty filter is applied rather than
                    // skipped.
                    if (dbFilter == null)
                        dbFilter = "";
                }
                catch (Exception ex ) { }
                try
                {
                    dbExFilter = System.getProperty("SafeDebugExcludeFilter");
                    if (dbExFilter == null)
                        dbExFilter = "";
                }
                catch (Exception ex ) { }
                try
                {
                    dbDate = System.getProperty("SafeDebugDisplayDate");
                }
                catch (Exception ex ) { }

                try
                {
                    db.setDebugLevel(Integer.parseInt(dbLevel));
                }
                catch (Exception ex) {}
                try
                {
                    db.setExFilter(dbExFilter);
                }
                catch (Exception ex) {}
                try
                {
                    db.setFilter(dbFilter);
                }
                catch (Exception ex) {}
                try
                {
                    // Only the exact value "false" turns the date off; when the property is unset,
                    // dbDate is null, the comparison throws, and Debug's default is kept.
                    if (dbDate.equals("false"))
                        db.setDisplayDate(false);
                }
                catch (Exception ex) {}


                return db;
            }
            catch (Exception ex)
            {
                // This exception is caught by the outer handler, so callers receive a plain Debug
                // instead.
                throw new SafeDebugException(1L, "Error in setting up the Debugger", ex);
            }
        }
        catch (Exception ex)
        {
            return new Debug();
        }
    }
}
