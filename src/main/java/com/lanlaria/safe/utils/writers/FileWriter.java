/*
 * Appends each written text to a file as one timestamped line, after URL-decoding it. The
 * constructor builds the file name from the base name, an optional process-id system property and
 * the decoded message type, and opens the file once. Because copy reuses the base name, each
 * message type gets its own file. Every write overload formats the text, writes it and calls
 * reset, which flushes, so each entry reaches the file at once.
 */
package com.lanlaria.safe.utils.writers;

import com.lanlaria.safe.constants.LogType;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeMessageWriterException;
import com.lanlaria.utils.XString;
import com.lanlaria.utils.XStringException;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.Date;

/**
 *
 * This is a MessageWriterInterface which logs to a file.
 * The file name is the given name, followed by the
 * com.lanlaria.safe.localprocessid system property if set,
 * a dot and the decoded log type.
 * <p>
 * format of the message written to a file is
 * [timestamp] : { message with } changed to } }
 *
 * @see com.lanlaria.safe.utils.writers.MessageWriterInterface
 *
 */

public class FileWriter extends Writer
    implements MessageWriterInterface {

  /**
   * Cleared when the file can't be opened; activate can set it again only while m_wr exists.
   */
  private boolean write = true;
  private String m_filename;
  private String m_base;
  private boolean m_append;
  private Writer m_wr;
  private static String encoding = "UTF-8";

  public FileWriter(String filename, boolean append, int msgID) {
    m_append = append;
    m_base = filename;
    try {
      String processId = System.getProperty("com.lanlaria.safe.localprocessid");
      if (processId != null) {
        // Example: base "safe" and property "12" give "safe12." followed by the decoded type;
        // without the property the name is "safe." followed by the type.
        m_filename = filename + processId + "." + LogType.decode(msgID);
      }
      else {
        m_filename = filename + "." + LogType.decode(msgID);
      }
      // A UTF-8 encoder over a buffered writer; append decides whether an existing file is
      // extended or overwritten.
      m_wr = new BufferedWriter(new OutputStreamWriter(new
          FileOutputStream(m_filename, append), encoding));
    }
    catch (Exception ex) {
      // If opening fails, the writer stays silent instead of throwing, and m_wr may remain null.
      write = false;
      ex.printStackTrace();
    }
  }

  public void flush() throws IOException {
    if (m_wr != null) {
      m_wr.flush();
    }
  }

  public void close() throws IOException {
    if (m_wr != null) {
      m_wr.close();
    }
  }

  public void activate() {
    write = m_wr != null;
  }

  public void deactivate() {
    write = false;

  }

  public void reset() throws SafeException {
    try {
      // Only flushes; any failure, including a null m_wr, becomes a SafeMessageWriterException
      // with code -1.
      m_wr.flush();
    }
    catch (Exception ex) {
      throw new SafeMessageWriterException( -1,
          "Error Resetting Message Writer", ex);
    }
  }

  public MessageWriterInterface copy(int msgID) throws SafeException {
    return new FileWriter(m_base, m_append, msgID);
  }

  public void write(char[] chars, int offset, int length) throws IOException {
    if (write) {
      String decode = URLDecoder.decode(new String(chars, offset, length), encoding);
      try {
        m_wr.write(formatString(decode));
        // Flushing after each write makes every entry visible at once; a flush failure is rethrown
        // as an IOException.
        reset();
      }
      catch (SafeException sex) {
        System.out.println("failed to write message " + decode);
        throw new IOException(sex.getMessage());
      }
    }
  }

  public void write(char[] chars) throws IOException {
    if (write) {
      String decode = URLDecoder.decode(new String(chars), encoding);
      try {
        m_wr.write(formatString(decode));
        reset();
      }
      catch (SafeException sex) {
        System.out.println("failed to write message " + decode);
        throw new IOException(sex.getMessage());
      }
    }
  }

  public void write(String message) throws IOException {
    if (write) {
      String decode = URLDecoder.decode(message, encoding);
      try {
        m_wr.write(formatString(decode));
        reset();
      }
      catch (SafeException sex) {
        System.out.println("failed to write message " + decode);
        throw new IOException(sex.getMessage());
      }
    }
  }

  public void write(String message, int offset, int length) throws IOException {
    if (write) {
      String decode = URLDecoder.decode(message.substring(offset, offset + length), encoding);
      try {
        m_wr.write(formatString(decode));
        reset();
      }
      catch (SafeException sex) {
        System.out.println("failed to write message " + decode);
        throw new IOException(sex.getMessage());
      }
    }
  }

  /**
   * Example: "a}b" becomes the current Date string, then " : {a}}b}" and a newline; doubling each
   * closing brace leaves the last one as the only single closing brace. If the replace fails, the
   * result is empty and nothing is written for that message.
   */
  private String formatString(String text) {
    try {
      Date now = new Date(System.currentTimeMillis());
      return now.toString() + " : {" +
          XString.replace(text, "}", "}}", true) + "}\n";
    }
    catch (XStringException e) {
      return "";
    }
  }
}
