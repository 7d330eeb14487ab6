/*
 * Hands each URL it is given to a new JMSURLConnection, whose connect does nothing.
 */
package com.lanlaria.safe.utils.jms;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class JMSURLHandler extends URLStreamHandler {
  protected JMSURLHandler() {
  }

  protected URLConnection openConnection(URL u) throws IOException {
    return new JMSURLConnection(u);
  }
}
