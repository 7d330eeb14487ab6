/*
 * Serves content for safe URLs from bytes held by a JMSClassLoader shared by all instances;
 * setClassLoader must run before any stream is read.
 */
package com.lanlaria.safe.utils.jms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class JMSURLConnection extends URLConnection {
  private static JMSClassLoader m_jcldr;
  public static void setClassLoader(JMSClassLoader jcldr) {
    m_jcldr = jcldr;
  }

  public JMSURLConnection(URL url) {
    super(url);
  }

  public void connect() throws IOException {
    // no-op
  }

  public InputStream getInputStream() throws IOException {
    String file = url.getHost();
    if (url.getFile() != null) {
      file += url.getFile();
    }
    if (file.startsWith("/")) {
      file = file.substring(1);
    }

    return new ByteArrayInputStream(m_jcldr.getBytes(file, false, false));
  }
}
