/*
 * Starts a node JVM. It first loads every file found under a library directory through
 * ClassPathHandler, then turns the command-line arguments into properties. For a non-local node it
 * wraps stdout and stderr in timestamped, node-tagged streams. Finally it starts NodeExecutable
 * and blocks the main thread on that object.
 */
package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.ClassPathHandler;
import com.lanlaria.utils.DateAppenderStream;
import com.lanlaria.utils.XString;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;

/**
 * NodeClient is the main class executed when the JVM is started.<br>
 * @version	    1.0
 */

public class NodeClient
	{

	private static boolean verbose = false;

	/**
	 * Walks the tree depth first. A file that fails to load is skipped silently, so one bad file
	 * does not stop the rest.
	 */
	private static void classPathDirectoryRecurse(File in[])
		{
		if(in == null || in.length == 0) return;
		
		for(int i = 0; i < in.length; i++)
			{
			if(in[i].isDirectory())
				{
				classPathDirectoryRecurse(in[i].listFiles());
				}
			else
				{
				try
					{
					ClassPathHandler.loadFile(in[i]);
					}
				catch(Exception ex)
					{
					}
				}
			}
		}
		
	/**
	 * An argument containing "=" becomes a property built from the pieces XString.getSubstring
	 * returns at positions 0 and 1 around the "=". Any other argument is stored with the value
	 * "set", so "localNode=y" and "debug" give localNode=y and debug=set.
	 */
	private static Properties getArguments(String in[])
		{
		Properties prop = new Properties();
		
		for(int i=0; i < in.length; i++)
			{
			try
				{
				if(in[i].indexOf("=") > -1)
					prop.setProperty(XString.getSubstring(in[i], 0, "="), XString.getSubstring(in[i], 1, "="));
				else
					prop.setProperty(in[i], "set");
				}
			catch(Exception ex)
				{
				if(NodeClient.verbose)
					ex.printStackTrace();
				}
			}
		
		return prop;
		}
		
	/**
	 * A non-empty safeusenetwork system property wins; otherwise the local host address is used.
	 * If the lookup fails, the result is empty.
	 */
	private static String getNid()
		{
		String nid = "";
		
		try
			{
		if((nid = System.getProperty("safeusenetwork", "")).equals(""))
			{
		nid = InetAddress.getLocalHost().getHostAddress();
			}
		}
		catch(Exception ex)
			{
			}
		return nid;
		}

	public static void main(String in[])
		{
		// Precedence: safeLibs overrides useClassPath, which overrides ./SafeLibs. The chosen
		// directory is published as the SafeLibs system property.
		String classPath = "./SafeLibs";
		classPath = System.getProperty("useClassPath", classPath);
		classPath = System.getProperty("safeLibs", classPath);
		
		System.setProperty("SafeLibs", classPath);
		//load every file found under the class path directory
		File f = new File(classPath);
		if(f.isDirectory())
			{
			File[] fs = f.listFiles();
			classPathDirectoryRecurse(fs);
			}
		
		try
			{
			NodeClient.verbose = System.getProperty("com.lanlaria.safe.manager.node.verbose", "false").equalsIgnoreCase("true");
			
			Properties prop = NodeClient.getArguments(in);
			
			boolean localNode = false;
			// Only the exact value "y" makes the node local; the default "n" and any other value
			// do not.
			localNode = prop.getProperty("localNode", "n").equals("y");
			
			// The "e" and "s" arguments override the date pattern used for stderr and stdout.
			if(!localNode)
				{
			System.setErr(new DateAppenderStream(System.err, "ERR><N:" + NodeClient.getNid(),
				prop.getProperty("e", "dd-MMM-yyyy HH:mm:ss.SSS zzz")));
				
			System.setOut(new DateAppenderStream(System.out, "STD><N:" + NodeClient.getNid(),
				prop.getProperty("s", "dd-MMM-yyyy HH:mm:ss.SSS zzz")));
			}

			NodeExecutable nodeClient = new NodeExecutable(NodeClient.verbose, localNode);

			nodeClient.start(prop);
			
			// Blocks until something calls notify on this same object or the thread is
			// interrupted; an interrupt ends main quietly.
			synchronized(nodeClient)
				{
				try
					{
					nodeClient.wait();
					}
				catch(InterruptedException ie)
					{
					}
				}			
			}
		catch(Exception ex)
			{
			// In verbose mode the full stack trace is printed; otherwise only the exception text
			// is.
			if(NodeClient.verbose)
				ex.printStackTrace();
			else
				System.err.println(ex);
			}
		}
	}
