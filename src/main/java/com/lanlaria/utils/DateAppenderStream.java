package com.lanlaria.utils;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Provides a PrintStream that appends the current date/time to any messages
 * printed in addition to ID's
 */
public class DateAppenderStream extends PrintStream {

  private String m_id;
  /**
   * One formatter per stream; every prefix written by print(String) goes through it.
   */
  private SimpleDateFormat m_sd;
  /**
   * True until the first print and after each println. Only then does print(String) open the line
   * with the "<date><id>" prefix.
   */
  private boolean newLine = true;

    // Constructors ----------------------------------------------------------

    /**
     Constructs DateAppenderStream with default formatting.
     Sets default format as dd-MMM-yy HH:mm:ss.SSS zzz
     
     See java.io.PrintStream 
     and java.text.SimpleDateFormat for other constructors and arguements.
     @param out OutputStream
     @param id ID as string
    */
    public DateAppenderStream(OutputStream out, String id) {
        super(out);
        m_id = id;
        m_sd = new SimpleDateFormat("dd-MMM-yy HH:mm:ss.SSS zzz");
    }


    /**
     Constructs DateAppenderStream with default formatting.
     Sets default format as dd-MMM-yy HH:mm:ss.SSS zzz

     See java.io.PrintStream 
     and java.text.SimpleDateFormat for other constructors and arguements.
     @param out OutputStream
     @param autoFlush Detrmines whether buffer will be autoflushed
     @param id ID as string
    */
    public DateAppenderStream(OutputStream out, boolean autoFlush, String id) {
        super(out, autoFlush);
        m_id = id;
        m_sd = new SimpleDateFormat("dd-MMM-yy HH:mm:ss.SSS zzz");
    }

    /**
     Constructs DateAppenderStream with default formatting.
     Sets default format as dd-MMM-yy HH:mm:ss.SSS zzz

     See java.io.PrintStream 
     and java.text.SimpleDateFormat for other constructors and arguements.
     @param out OutputStream
     @param autoFlush Detrmines whether buffer will be autoflushed
     @param encoding Text encoding (UTF-8 etc)
     @param id ID as string
    */
    public DateAppenderStream(OutputStream out, boolean autoFlush, String encoding, String id) throws UnsupportedEncodingException {
        super(out, autoFlush, encoding);
        m_id = id;
        m_sd = new SimpleDateFormat("dd-MMM-yy HH:mm:ss.SSS zzz");
    }

    /**
     Constructs DateAppenderStream with custom ID and formatting.

     See java.io.PrintStream 
     and java.text.SimpleDateFormat for other constructors and arguements.
     @param out OutputStream
     @param id ID as string
     @param dateFormat date format as defined in java.text.SimpleDateFormat
    */
    public DateAppenderStream(OutputStream out, String id, String dateFormat) {
        super(out);
        m_id = id;
        m_sd = new SimpleDateFormat(dateFormat);
    }

    /**
     Constructs DateAppenderStream with custom ID and formatting.

     See java.io.PrintStream 
     and java.text.SimpleDateFormat for other constructors and arguements.
     @param out OutputStream
     @param autoFlush Detrmines whether buffer will be autoflushed
     @param id ID as string
     @param dateFormat date format as defined in java.text.SimpleDateFormat
    */
    public DateAppenderStream(OutputStream out, String dateFormat,boolean autoFlush, String id) {
        // Argument order differs from the other constructors: dateFormat comes second and id comes
        // last.
        super(out, autoFlush);
        m_id = id;
        m_sd = new SimpleDateFormat(dateFormat);
    }

    /**
     Constructs DateAppenderStream with custom ID and formatting.

     See java.io.PrintStream 
     and java.text.SimpleDateFormat for other constructors and arguements.
     @param out OutputStream
     @param autoFlush Detrmines whether buffer will be autoflushed
     @param encoding Text encoding (UTF-8 etc)
     @param id ID as string
     @param dateFormat date format as defined in java.text.SimpleDateFormat
    */
    public DateAppenderStream(OutputStream out,boolean autoFlush, String encoding, String id, String dateFormat) throws UnsupportedEncodingException {
        super(out, autoFlush, encoding);
        m_id = id;
        m_sd = new SimpleDateFormat(dateFormat);
    }

    // The following methods all convert their argument to a String and pass it
    // to print(String), so every value gets the same date/ID prefixing.
    
    /**
     * Print a boolean
     */
    public void print(boolean b) {
    print((b ? "true" : "false"));
    }

    /**
     * Print a character
     */
    public void print(char c) {
    print(String.valueOf(c));
    }

    /**
     * Print an integer
     */
    public void print(int i) {
    print(String.valueOf(i));
    }

    /**
     * Print a long 
     */
    public void print(long l) {
    print(String.valueOf(l));
    }

    /**
     * Print a float
     */
    public void print(float f) {
    print(String.valueOf(f));
    }
    
    /**
     * Print a double
     */
    public void print(double d) {
    print(String.valueOf(d));
    }
    
    /**
    * Print an array of characters 
     */
    public void print(char s[]) {
    print(String.valueOf(s));
    }
    
    /**
     * Print an Object
     */
    public void print(Object obj) {
    print(String.valueOf(obj));
    }
    
    /**
     * Print a string 
     */
    public void print(String p) {
        
            if (newLine) super.print("<" + m_sd.format(new Date(System.currentTimeMillis())) + "><" + m_id + ">");
            // A null String passed in directly fails here with NullPointerException. print(Object)
            // turns null into "null" first.
            if (p.indexOf("\n") > -1)
            {
                    // Each "\n", blank lines included, is followed by a new prefix: "a\nb" prints
                    // "a\n<date><id>b" and "a\n" prints "a\n<date><id>".
                    String[] lines = p.split("\n", -1);
                    StringBuffer sbuf= new StringBuffer(lines[0]);

                    for (int i = 1; i < lines.length; i++)
                    {
                            sbuf.append("\n").append("<" + m_sd.format(new Date(System.currentTimeMillis())) + "><" + m_id + ">").append(lines[i]);
                    }
                    super.print(sbuf.toString());
            }
            else if (p.indexOf("\r") > -1)
            {
                    // Only reached when there is no "\n". Text containing "\r\n" goes through the
                    // branch above, with each "\r" kept inside its token.
                    StringTokenizer st = new StringTokenizer(p, "\r", true);
                    StringBuffer sbuf= new StringBuffer();

                    while (st.hasMoreElements())
                    {
                            String tok = st.nextToken();
                            if (tok.equals("\r")) sbuf.append("\r").append("<" + m_sd.format(new Date(System.currentTimeMillis())) + "><" + m_id + ">");
                            else sbuf.append(tok);
                    }
                    super.print(sbuf.toString());
            } else super.print(p);
            // This is set even after a multi-line string, because that output already ends with a
            // fresh prefix and a following print must not add another.
            newLine = false;
    }

    /**
     * Terminate the current line
     */
    public void println() {
        super.println();
    // The flag is set after the line ends, so the next print starts with a prefix.
    newLine = true;
    }

    /* The following methods are synchronized internally on 'this'
     *  so the value and the line terminator are written together.
     */
    
    /**
     * Print boolean then terminate line
     */
    public void println(boolean x) {
    synchronized (this) {
        print(x);
        println();
    }
    }

    /**
     * Print character then terminate line
     */
    public void println(char x) {
    synchronized (this) {
        print(x);
        println();
    }
    }

    /**
     * Print integer then terminate line
     */

    public void println(int x) {
    synchronized (this) {
        print(x);
        println();
    }
    }

    /**
     * Print long then terminate line 
     */
    public void println(long x) {
    synchronized (this) {
        print(x);
        println();
    }
    }

    /**
     * Print float then terminate line
     */
    public void println(float x) {
    synchronized (this) {
        print(x);
        println();
    }
    }

    /**
     * Print double then terminate line
     */
    public void println(double x) {
    synchronized (this) {
        print(x);
        println();
    }
    }

    /**
     * Print array of characters then terminate line
     */
    public void println(char x[]) {
    synchronized (this) {
        print(x);
        println();
    }
    }
    
    /**
     * Print String then terminate line
     */
    public void println(String x) {
    synchronized (this) {
        print(x);
        println();
    }
    }

    /**
     * Print Object then terminate line
     */
    public void println(Object x) {
    synchronized (this) {
        print(x);
        println();
    }
    }

}
