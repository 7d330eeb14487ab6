package com.lanlaria.safe;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Utility class used to load JAR or other files into classpath
 * programmatically.  Otherwise, use command line option -cp to
 * load JARs.
 */
public class ClassPathHandler {
	private static final String ADD_URL_FAILED = "Error, unable to add URL to system classloader";
	
	private static final Class[] classParameters = new Class[]{URL.class};
	
	public static void loadFile(String filename)
		throws IOException
		{
		File file = new File(filename);
		loadFile(file);
	}
	
	public static void loadFile(File file)
		throws IOException
	{
		loadFileURL(file.toURL());
	}
	
	public static void loadFileURL(URL fileURL)
		throws IOException
	{
		// Get the system ClassLoader instance.
		URLClassLoader systemClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
		Class systemClass = URLClassLoader.class;
		
		try
			{
			Method addURLmethod = systemClass.getDeclaredMethod("addURL",classParameters);
			// addURL is protected, so it is opened through reflection.
			addURLmethod.setAccessible(true);
			addURLmethod.invoke(systemClassLoader,new Object[] {fileURL});
		}
		catch (Throwable throwableException)
			{
			throwableException.printStackTrace();
			// The cause is only printed; the thrown IOException carries just the fixed message.
			throw new IOException(ADD_URL_FAILED);
		}
	}
}
