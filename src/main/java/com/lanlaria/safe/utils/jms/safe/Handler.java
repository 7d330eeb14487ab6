package com.lanlaria.safe.utils.jms.safe;

import com.lanlaria.safe.utils.jms.JMSURLConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;


/**
 * URL stream handler for the "safe" scheme. To use it set
 * java.protocol.handler.pkgs to com.lanlaria.safe.utils.jms
 * 
 * Each opened connection is a JMSURLConnection for the given URL.
 * 
 * @see java.net.URLStreamHandler
 */
public class Handler extends URLStreamHandler {

	/**
	 * Each call builds a new JMSURLConnection from the URL. What that connection reaches is
	 * decided by JMSURLConnection.
	 */
	protected URLConnection openConnection(URL url) throws IOException {
		return new JMSURLConnection(url);
	}

}
