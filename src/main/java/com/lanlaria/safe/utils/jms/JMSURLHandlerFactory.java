/*
 * Supplies JMSURLHandler for the safe protocol in any letter case and returns null otherwise,
 * which leaves other protocols to the JDK's default handlers.
 */
package com.lanlaria.safe.utils.jms;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class JMSURLHandlerFactory implements URLStreamHandlerFactory {
  private JMSURLHandlerFactory() {
  }

  public URLStreamHandler createURLStreamHandler(String protocol) {
    if (protocol != null && protocol.equalsIgnoreCase("safe")) {
      return new JMSURLHandler();
    } else {
      return null;
    }
  }

  /**
   * URL.setURLStreamHandlerFactory may be called only once per JVM; a second call throws an Error.
   */
  protected static void registerHandler() {
    URL.setURLStreamHandlerFactory(new JMSURLHandlerFactory());
  }
}
