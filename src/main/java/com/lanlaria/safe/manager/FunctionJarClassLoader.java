/*
 * Loads classes and resources from an ordered list of directories and jar or zip files, which the
 * inherited loadClass consults only after the parent loader fails. addPathAndJars adds a directory
 * plus the archives directly inside it, while addPath adds a single entry. findResource,
 * findResources and findClass all go through the private findResources, which walks the list in
 * insertion order. findClass turns the class name into a .class path, reads the first match into
 * bytes and defines it. The path list is an unsynchronized ArrayList shared by all these methods.
 */
package com.lanlaria.safe.manager;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.utils.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FunctionJarClassLoader extends SecureClassLoader {

  /**
   * Backing array for an ArrayEnumeration built from null, so it reports no elements.
   */
  private static final Object[]   EMPTY_ENUM    = new Object[]{};
  private static final String INTERNALVERSION = "2.1";

  private Debug db;    

    /**
     * Matches by case-sensitive suffix only, so "lib.JAR" is not picked up.
     */
    private static final FilenameFilter JAR_FILTER = new FilenameFilter() {
        public boolean accept(File f, String s) {
            return (s.endsWith(".jar") || s.endsWith(".zip"));
        }
    };

    private static final URL[]      EMPTY_URL_ARRAY = new URL[]{};

    public FunctionJarClassLoader(ClassLoader parent) throws SafeException {
        super(parent);
        db = SafeInternalDebug.getDebug(this.getClass());
        db.out("Function classloader constructed with parent classloader",5);
    }

    /**
     * this(parent) sets db first, so the logging inside addPathAndJars already has a logger.
     */
    public FunctionJarClassLoader(ClassLoader parent, String dir) throws SafeException {
        this(parent);
        addPathAndJars(dir);
        db = SafeInternalDebug.getDebug(this.getClass());
        db.out("Function classloader constructed with parent classloader and path",5);
    }

    /**
     * Adds the entry alone, without scanning for archives; duplicates are kept and searched again.
     */
    public void addPath(File path) {
        m_lstPaths.add(path);
        db.out("Path added " + path,5);
    }

    /**
     * File.equals compares path strings, so "lib" and "./lib" count as different entries.
     */
    public boolean containsPath(File path) {
      return m_lstPaths.contains(path);
    }

    public void addPathAndJars(String path) {
    	db.out("Adding path :" + path,5);
        addPathAndJars(new File(path));
    }

    /**
     * Ignores null or empty paths but still adds a path that does not exist. The directory goes in
     * before its archives, so loose files in it win. listFiles returns null for a non-directory
     * and lists archives in no guaranteed order.
     */
    public void addPathAndJars(File path) {
        if (path == null || path.getPath() == null || path.getPath().length() == 0)
            return;
        m_lstPaths.add(path);

        File [] jars = path.listFiles(JAR_FILTER);
        if (jars != null) {
            for (int i=0; i < jars.length; i++) {
            	db.out("Adding jar " + jars[i],5);
                m_lstPaths.add(jars[i]);
            }
        }
    }

    /**
     * A maxSize of 0 or less means no limit, and 1 stops at the first hit. Any entry that is not a
     * directory, including a missing one, is opened as an archive; failures are logged and
     * skipped. Each archive is reopened on every lookup.
     */
    private URL [] findResources(String name, int maxSize) throws IOException {
        List lst = new ArrayList();
        db.out("Finding Resource " + name,5);
        Iterator it = m_lstPaths.iterator(); 
        while (it.hasNext() && (maxSize <= 0 || lst.size() < maxSize)) {
            File root = (File)it.next();

            if (root.isDirectory()) {
                File f = new File(root, name);
                if (f.exists())
                    lst.add(f.toURL());
            } else {
                JarFile jar = null;
                try {
                    jar = new JarFile(root, false, JarFile.OPEN_READ);
                    JarEntry je = jar.getJarEntry(name);
                    if (je != null) {
                    	db.out("Found resource " + name + " in " + root.toURL(),5);
                    	// For example, root /lib/a.jar and name x/Y.class give
                    	// jar:file:/lib/a.jar!/x/Y.class.
                    	lst.add(new URL("jar:" + root.toURL() + "!/" + name));
                    }
                } catch (IOException e) {
                    db.out("Skipping unreadable path " + root,5);
                } finally {
                    if (jar != null) {
                        try { 
                            jar.close(); 
                        } catch (Exception e) { 
                        }
                    } 
                }
            }
        }
        return (URL []) lst.toArray(EMPTY_URL_ARRAY);
    }

    protected Enumeration findResources(String name) throws IOException {
        return new ArrayEnumeration(findResources(name, 0));
    }

    /**
     * Returns the first match in path order, or null when none is found or the search throws.
     */
    protected URL findResource(String resourceName) {
        try {
            URL [] u = findResources(resourceName, 1);
            return u.length == 0 ? null : u[0]; 
            }
        catch (IOException e)   { 
        		e.printStackTrace(); 
        }
        return null;
    }

    protected Class findClass(String className) throws ClassNotFoundException {
      InputStream in = null;
      ByteArrayOutputStream byos = null;

      try {
        StringBuffer sb = new StringBuffer(className);
        // For example, "a.b.C$D" becomes "a/b/C$D.class".
        for (int i=0; i<sb.length(); i++)
          if (sb.charAt(i)=='.')
            sb.setCharAt(i,'/');
  
        URL [] u = findResources(sb.toString()+".class", 1);
        if (u.length == 0)
          throw new ClassNotFoundException("Class: " + className + ": cannot be found");
        in = u[0].openStream();
        
        // convert the bytestream to a byte array
        byos = new ByteArrayOutputStream();
        int i = 0;
        while ((i=in.read()) != -1)
          byos.write(i);
  
        byte[] data = byos.toByteArray();
        return defineClass(className, data, 0, data.length, (CodeSource) null);
      }
      catch(ClassNotFoundException e) { 
      	throw e; 
      } catch (Exception e) {
          throw new ClassNotFoundException(className,e);
      } finally {
        // Either stream may still be null if the lookup failed first; the resulting
        // NullPointerException is swallowed here.
        try {
          byos.close();
        } catch (Exception e) {}
        try {
          in.close();
        } catch (Exception e) {}
      }
   }

    public String toString() {
        StringBuffer sb = new StringBuffer("com.lanlaria.common.util.DynamicClassLoader - {");
        Iterator it = m_lstPaths.iterator(); 
        while (it.hasNext()) {
            sb.append(it.next()).append(File.pathSeparatorChar);
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Declared last, but its initializer runs right after super(parent), before either constructor
     * body adds paths.
     */
    private List m_lstPaths = new ArrayList();

    /**
     * Non-static inner class that hands out the array elements in order; its index only moves
     * forward.
     */
    public class ArrayEnumeration implements Enumeration {

        private Object[] m_array     = EMPTY_ENUM;
        private int      m_index     = 0;

        public ArrayEnumeration(Object[] array) {
            if (array != null)    m_array = array;
        }

        public synchronized boolean hasMoreElements() {
            return m_index < m_array.length;
        }

        public synchronized Object nextElement() {
            return m_array[m_index++];
        }
    } // ArrayEnumeration
}
