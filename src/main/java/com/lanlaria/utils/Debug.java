package com.lanlaria.utils;

import com.lanlaria.safe.utils.writers.MessageWriterInterface;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * Debug utility that writes levelled, class-filtered messages to a set of writers
 */
public class Debug {

  protected Vector wr = new Vector(0);
  protected int debugLevel = 10;
  protected boolean displayDate = true;
  protected Vector filter = new Vector(0);
  protected Vector m_exFilter = new Vector(0);
  protected long time = System.currentTimeMillis();
  private Class cls;
  private boolean active = true;

  public Debug() {
    //Unassigned Debug Object, output goes to stdout
    System.out.println(
      "Warning. Default Debug object returned - output will be redirected to stdout");
    // An inactive object never uses writers; out() falls back to stdout.
    active = false;
  }

  /**
   * create the debug object writing to the given writers
   * @param cls Class
   * @param writeTo Vector of writers
   */
  public Debug(Class cls, Vector writeTo) {
    this.wr = writeTo;
    this.cls = cls;
  }

  /**
   * create the debug object writing to the given writer
   * @param cls Class
   * @param writeTo Writer
   */
  public Debug(Class cls, Writer writeTo) {
    this.wr = new Vector(0);
    this.wr.add(writeTo);
    this.cls= cls;
  }

  /**
   * Chain the debug object to redirect output to other Debug object
   * 
   * @param cls Class
   * @param db Debug object
   */
  public Debug(Class cls, Debug db) {
    // This shares the writer and include-filter Vectors with db, so later setFilter calls on
    // either object affect both. The exclude filter is not copied and starts empty.
    this.wr = db.wr;
    this.displayDate = db.displayDate;
    debugLevel = db.debugLevel;
    this.filter = db.filter;
    this.cls = cls;
  }

  /**
   * Get the Current Debug level in use
   */
  public int getDebugLevel() {
    return debugLevel;
  }

  /**
   * Set the debug level
   */
  public void setDebugLevel(int debugLevel) {
    this.debugLevel = debugLevel;
  }

  /**
   * Set the debug display date functionality. Default is true
   */
  public void setDisplayDate(boolean displayDate) {
    this.displayDate = displayDate;
  }

  ///
  ///Sets a list of classes to Display
  ///
  public void setFilter(String filter) {
    int len = XString.getSubstringCount(filter, ",");

    // Non-empty input appends to the current list; only "" clears it. Names are matched exactly
    // against Class.getName().
    if (filter.equals("")) {
      this.filter.clear();
    } else {
      for (int a = 0; a < len; a++) {
        this.filter.add(XString.getSubstring(filter, a, ","));
      }
    }

  }

  ///
  ///Sets a list of classes to Exclude from Display
  ///
  public void setExFilter(String excludeFilter) {
    int len = XString.getSubstringCount(excludeFilter, ",");

    if ("".equals(excludeFilter)) {
      m_exFilter.clear();
    } else {
      for (int a = 0; a < len; a++) {
        m_exFilter.add(XString.getSubstring(excludeFilter, a, ","));
      }
    }

  }

  /**
   * The message writers take text URL-encoded, as SafeLogger writes it (the file and database
   * writers decode it); other writers take the text as it is.
   */
  private static String text(Writer writer, String text) throws java.io.UnsupportedEncodingException {
    return (writer instanceof MessageWriterInterface) ? URLEncoder.encode(text, "UTF-8") : text;
  }

  /**
   * Output Exception at the debug level.  Prints stack trace.
   */
  public void out(Exception ex, int level) {
		
    if (active) {
      try {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));

        // The trace goes through out(String, int), so the level and class filters apply to it.
        out(sw.toString(), level);

        sw.close();
      }
      catch (Exception ignore) {}
    } else {
      System.out.println(
        "Default Debug Redirecting output message is : ");
      // printStackTrace writes to stderr, while the heading above goes to stdout.
      ex.printStackTrace();
    }
  }

  /**
   * @param msg Output string
   * @param level debug level
   */
  public void out(String msg, int level) {
		
		
    if (active) {
      if (level <= debugLevel) {

        // Levels 2 up to debugLevel are prefixed and filtered. Level 1 is handled below whatever
        // debugLevel is, and zero or negative levels are never written.
        if (level > 1) {
          try {

            ///Filter on debug output if required,and exclude as required
            if ( ( (filter.size() == 0) || filter.contains(cls.getName()))&&
                !m_exFilter.contains(cls.getName())) {
              Date now = new Date(System.currentTimeMillis());
              time = System.currentTimeMillis() - time;

              Iterator i = wr.iterator();

              while (i.hasNext()) {
                Writer wr = (Writer) i.next();

                try {
                  // The message writers frame each message themselves; the others get a line end.
                  wr.write(text(wr, (displayDate ? (now.toString() + " - ") : "") +
                           cls.getName() + " - " + msg) + (wr instanceof MessageWriterInterface ? "" : "\n"));
                  wr.flush();
                } catch (Exception ex) {
                  // A failing writer is reported on stderr, and the remaining writers still get
                  // the message.
                  System.err.println(
                    "Error Writing Debug Output with message :" + msg);
                }
              }

              time = System.currentTimeMillis();
            } //end filter

          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        
      }
      if ( level == 1) {
          try {

            //Level 1 messages are written unfiltered and without prefix
            Iterator i = wr.iterator();

            while (i.hasNext()) {
              Writer wr = (Writer) i.next();

              try {
                wr.write(text(wr, msg + "\n"));
                wr.flush();
              } catch (Exception ex) {
                System.err.println(
                  "Error Writing Debug Output with message :" + msg);
              }
            }

          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
    } else {
      // An inactive object prints only levels 2 up to debugLevel - 1, to stdout. Level 1 is
      // dropped.
      if (level < debugLevel) {

        if (level > 1) {
          System.out.println(
            "Default Debug Redirecting output message is : " + msg);
        }
      }
    }
  }
}
