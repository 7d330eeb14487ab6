package com.lanlaria.safe.manager.isolatedprocess;

import com.lanlaria.safe.ClassPathHandler;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.utils.SafeKeyManager;
import com.lanlaria.utils.XString;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NoInitialContextException;

/**
 * Wraps and launches an isolated process.
 */

public class IsolatedProcessManager
{
  /**
   * Key under which the possibly encrypted server password is kept in m_prop; initCTXProps reads
   * it from here.
   */
  private static final String SAFE_SERVER_PWD_PROP = "SafeServerPassword";
  private Thread m_isoThread;
  private Thread m_aliveThread;
  public boolean m_listen=true;
  public boolean m_alive=false;
  public InetAddress m_server;
  public int m_processID;
  public int m_timeout;
  public int m_serverAliveCount;
  public int aliveCnt = 0;
  public String m_executeClass;
  public String[] m_args;
  public boolean m_serverAlivePolled = false;
  public Object m_lock = new Object();
  public static boolean m_runFlag = true;
  public static Properties m_prop;
  public static int m_listenPort;
  public static int m_responsePort;

  /**
   * The constructor parses the commandline for key=value pairs
   * and places the values in m_prop.
   * <DL>
   * <DT><B>Masks on Command Line</B></DT>
   * <DD>u = m_prop(SafeURL)</DD>
   * <DD>f = m_prop(JNDIFactory)</DD>
   * <DD>s = m_prop(SystemTopicJNDIName)</DD>
   * <DD>t = m_prop(JMSTopicFactoryJNDIName)</DD>
   * <DD>r = m_prop(RemoteFactoryPoolSize)</DD>
   * <DD>i = m_prop(Process_ID)</DD>
   * <DD>e = m_prop(Execute)</DD>
   * <DD>j = m_prop(JNDIRemotePrefix)</DD>
   * <DD>n = m_prop(SafeServerName)</DD>
   * <DD>p = m_prop(SafeServerPassword)</DD>
   * <DD>h = m_prop(PBEProvider)</DD>
   * <DD>a = m_prop(PBEAlgorithm)</DD>

   * <DD>Others = m_prop(key=value)</DD>
   * </DL>
   * It then connects to the server and exits if that fails.
   */
  public IsolatedProcessManager(String args[])
  {
    System.out.println("Isolated Process Wrapper Version 6.3.0.3");
    // m_prop is static, so each construction replaces the table that startup, the heartbeat and
    // the loaded class all read.
    m_prop = new Properties();
    m_args = args;

// Parses command line into m_prop datastructure
    for (int a=0; a<args.length; a++)
    {
      try
      {
        // Each argument is key=value; single-letter keys map to named properties. The password
        // value is everything after its first two characters rather than the split part, so it is
        // not cut at a later '='. A failing argument is printed and skipped, and parsing goes on.
        if (XString.getSubstring(args[a],0,"=").equals("u"))
          m_prop.setProperty("SafeURL",XString.getSubstring(args[a],1,"="));
        else if (XString.getSubstring(args[a],0,"=").equals("f"))
          m_prop.setProperty("JNDIFactory",XString.getSubstring(args[a],1,"="));
        else if (XString.getSubstring(args[a],0,"=").equals("s"))
          m_prop.setProperty("SystemTopicJNDIName",XString.getSubstring(args[a],1,"="));
        else if (XString.getSubstring(args[a],0,"=").equals("t"))
          m_prop.setProperty("JMSTopicFactoryJNDIName",XString.getSubstring(args[a],1,"="));
        else if (XString.getSubstring(args[a],0,"=").equals("r"))
          m_prop.setProperty("RemoteFactoryPoolSize",XString.getSubstring(args[a],1,"="));
        else if (XString.getSubstring(args[a],0,"=").equals("i"))
          m_prop.setProperty("Process_ID",XString.getSubstring(args[a],1,"="));
        else if (XString.getSubstring(args[a],0,"=").equals("e"))
          m_prop.setProperty("Execute",XString.getSubstring(args[a],1,"="));
        else if (XString.getSubstring(args[a],0,"=").equals("j"))
          m_prop.setProperty("JNDIRemotePrefix",XString.getSubstring(args[a],1,"="));
        else if (XString.getSubstring(args[a],0,"=").equals("n"))
          m_prop.setProperty("SafeServerName",XString.getSubstring(args[a],1,"="));
        else if (XString.getSubstring(args[a],0,"=").equals("p"))
          m_prop.setProperty("SafeServerPassword", args[a].substring(2));
        else if (XString.getSubstring(args[a],0,"=").equals("h"))
          m_prop.setProperty("PBEProvider",XString.getSubstring(args[a],1,"="));
        else if (XString.getSubstring(args[a],0,"=").equals("a"))
          m_prop.setProperty("PBEAlgorithm",XString.getSubstring(args[a],1,"="));
        else
          m_prop.setProperty(XString.getSubstring(args[a],0,"="),XString.getSubstring(args[a],1,"="));
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

// Without a valid processID the process is not polled
    try
    {
      // Process_ID is "node:pseudoID"; the number after the last ':' is used. A missing or
      // non-numeric Process_ID turns polling off. IsoProcessPoll in the system settings can turn it
      // back on in startup.
      m_processID = Integer.parseInt(m_prop.getProperty("Process_ID").substring(m_prop.getProperty("Process_ID").lastIndexOf(":") + 1));
    }
    catch (Exception ex)
    {
      m_listen = false;
    }

    
// Connect to the server; shut down if that is not possible
   try
   {
      // Needs m_prop filled first. Any failure ends the JVM, and the exit status is still 0.
      initCTXProps();
   }
   catch (Exception ex)
   {
      System.err.println("Failed to get system settings. Shutting down!!");
      ex.printStackTrace();
      System.exit(0);
   }
  }

  /**
   * starts up the various threads
   */
  public void startup()
  {
    // System settings overwrite command-line values with the same key.
    m_prop.putAll(SystemSettings.getInstance().getProperties());

// should the process be polled, or flip the polling switch
    if (m_prop.get("IsoProcessPoll") != null)
    {
      // Any value other than "true" disables polling. If the key is absent, the constructor's
      // choice stands.
      if (m_prop.get("IsoProcessPoll").equals("true"))
        m_listen = true;
      else
        m_listen = false;
    }

// What our timeout is
    try
    {
      // Milliseconds per watchdog wait; defaults to 60000 when missing or not a number.
      m_timeout = Integer.parseInt(m_prop.getProperty("IsoProcessServerAliveTimeout"));
    }
    catch(Exception ex)
    {
      m_timeout = 60000;
    }

// How many times do we allow a poll to fail
    try
    {
      // Number of silent windows tolerated. With the defaults (60000 ms, 3), the fourth
      // consecutive window without serverAlive halts the process, after about 240 s.
      m_serverAliveCount = Integer.parseInt(m_prop.getProperty("IsoProcessServerAliveCount"));
    }
    catch(Exception ex)
    {
      m_serverAliveCount = 3;
    }

// Creates an instance of ISPM, otherwise creates an instance
// the user specifies.
    try
    {
      m_executeClass = m_prop.getProperty("Execute");
    }
    catch (Exception ex)
    {
      m_executeClass = "com.lanlaria.safe.manager.isolatedprocess.IsolatedSubProcessManager";
    }
    // A missing or empty Execute falls back to IsolatedSubProcessManager.
    if ((m_executeClass == null) || (m_executeClass.length() == 0))
      m_executeClass = "com.lanlaria.safe.manager.isolatedprocess.IsolatedSubProcessManager";

    if (m_executeClass.equals(IsolatedProcessManager.class.getName()))
      throw new RuntimeException("Critical Exception: You can't wrap this class with itself!!");
      
    boolean l_alive = false;
    try
    {
      // Only the exact value "true" enables the server-alive watchdog.
      if (m_prop.getProperty("IsoProcessCheckServerAlive") != null)
      {
        if (m_prop.getProperty("IsoProcessCheckServerAlive").equals("true"))
          l_alive = true;
        else
          l_alive = false;
      }
    }
    catch (Exception ex)
    {
    }

// Monitors the server heartbeat and halts the process when it stops
    if (l_alive)
    {
      m_aliveThread = new Thread(new ServerAliveClass());
      m_aliveThread.start();
    }

// starts up the instance of ISPM
    m_isoThread = new Thread(new IsolatedSubClass());
    // The loaded class runs at minimum priority, so the watchdog and heartbeat threads are
    // favoured over it.
    m_isoThread.setPriority(Thread.MIN_PRIORITY);
    m_isoThread.start();
    
    try
    {
// These lines startup the Isolated system heartbeat receiver/poller
      if (l_alive || m_listen)
      {
        // The receiver starts if either the watchdog or polling is on; the poller starts only when
        // polling is on.
        IsolatedProcessHeartBeat iphb = new IsolatedProcessHeartBeat(m_prop, this);
        iphb.startupReceiver();

        if (m_listen)
         iphb.startupPoller();
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }


  private static String SAFE_SERVER_USER = "SafeServerUser";

  /**
   * Sets System properties needed to connect to server.
   * Attempts to connect and lookup jmstopicconnectionfactory
   */
  public void initCTXProps() throws Exception
  {

    // The password may arrive encrypted, as p= or else in the environment. If no SafeKeyManager can
    // be built, it is used exactly as given.
    String encPassword = m_prop.getProperty(SAFE_SERVER_PWD_PROP, System.getenv(SAFE_SERVER_PWD_PROP));
    String pbeAlogorithm = m_prop.getProperty("PBEAlgorithm");
    String pbeProvider = m_prop.getProperty("PBEProvider");
    SafeKeyManager keyManager = null;
    try{
	    keyManager = new SafeKeyManager(0,pbeAlogorithm,pbeProvider);
    } catch (Exception e) {
	    System.out.println("WARN: Could not create Safe Key Manager.");
	    // will attempt to load without decryption
    }
    String plainPassword = encPassword;
    if (keyManager != null)
      plainPassword = keyManager.decrypt(encPassword, "CHANGE_ME_PASSPHRASE");

    // modify the m_prop properties the password in decrypted form.
    m_prop.setProperty("java.naming.security.credentials", plainPassword);
    // System.setProperty throws NullPointerException on a null value, so a missing f= or u= fails
    // here and the constructor exits.
    System.setProperty("java.naming.factory.initial", m_prop.getProperty("JNDIFactory"));
    System.setProperty("java.naming.provider.url", m_prop.getProperty("SafeURL"));
    System.setProperty("java.naming.security.principal", SAFE_SERVER_USER);
    System.setProperty("java.naming.security.credentials", plainPassword);
    System.setProperty("safe.external.provider", "true");

    // Passing the same four values explicitly keeps InitialContext on these settings rather than
    // on any other environment source.
    Hashtable ht = new Hashtable();
    ht.put("java.naming.factory.initial",System.getProperty("java.naming.factory.initial"));
    ht.put("java.naming.provider.url",System.getProperty("java.naming.provider.url"));
    ht.put("java.naming.security.principal",System.getProperty("java.naming.security.principal"));
    ht.put("java.naming.security.credentials",System.getProperty("java.naming.security.credentials"));

    System.out.println("connecting so endpoint "+m_prop.getProperty("SafeURL")+" as user "+SAFE_SERVER_USER);
    System.out.println("now checking access to SafeServer "+m_prop.getProperty("SafeServerName"));

    // Up to 5 attempts with a 10 s wait after each failure, so about 50 s of waiting before giving
    // up.
    int CONNECT_RETRIES = 5;
    System.out.println("will check "+CONNECT_RETRIES+" times before failing");
    Context l_ctx = null;
    Exception ex = null;
    for (int a=0; a < CONNECT_RETRIES; a++)
    {
      try
      {
        l_ctx = new InitialContext(ht);
        System.out.println("connection obtained looking up "+m_prop.getProperty("JMSTopicFactoryJNDIName"));
        l_ctx.lookup(m_prop.getProperty("JMSTopicFactoryJNDIName"));
        // Pushes the counter to the limit so the loop ends after a successful lookup.
        a = CONNECT_RETRIES;
      }
      catch (NoInitialContextException cnf)
      {
         // A missing JNDI factory is not retried; it is rethrown at once.
         System.out.println("Please make sure that SafeIsolation.jar is last in your classpath");
         throw cnf;
      }
      catch (Exception ce)
      {
        System.out.println("If running from a remote node please make sure the SafeURL contains the hostname of the SafeServer in the SafeSystemProperties.txt of the SafeServer");
        if (a==0)
          ce.printStackTrace();
        System.out.println("retrying in 10 seconds");
        // Used as a 10 s sleep; a notify on this object would cut the wait short.
        synchronized(this)
        {
          try
          {
            this.wait(10000);
          }
          catch (Exception e)
          {
          }
        }
        ex = ce;
        l_ctx = null;
      }
    }
    if (l_ctx == null)
    {
       throw ex;
    }
  }


  /**
   * Loads every file under the tree through ClassPathHandler, depth first. A null listing returns
   * quietly, and a file that fails to load is skipped.
   */
  private static void classPathDirectoryRecurse(File[] f)
  {
	  if (f==null || f.length==0)
	  {
		  return;
	  }

	  for (int a=0;a<f.length;a++)
	  {
		  if (f[a].isDirectory())
		  {
			  classPathDirectoryRecurse(f[a].listFiles());
		  }
		  else
		  {
			  try
			  {
				  ClassPathHandler.loadFile(f[a]);
			  }
			  catch (Exception ex)
			  {
			  }
		  }
	  }
  }

  /**
   * Loads the libraries, parses out command line arguments
   * and runs main logic code
   */
  public static void main (String args[])
  {
	  // Precedence is safeLibs, then useClassPath, then ./SafeLibs. The choice is published as the
	  // SafeLibs system property.
	  String classPath = "./SafeLibs";
	  classPath = System.getProperty("useClassPath", classPath);
	  classPath = System.getProperty("safeLibs", classPath);
	  System.setProperty("SafeLibs", classPath);
	  File f = new File(classPath);
	  if (f.isDirectory())
	  {
		  File[] fs = f.listFiles();
		  classPathDirectoryRecurse(fs);
	  }


    IsolatedProcessManager l_ipm = new IsolatedProcessManager(args);
    l_ipm.startup();

    // The main thread parks here until IsolatedSubClass clears m_runFlag and notifies. The loop
    // re-checks the flag after every wakeup.
    while (m_runFlag)
    {
      try
      {
        synchronized (l_ipm)
        {
          if (m_runFlag)
            l_ipm.wait();
        }
      }
      catch (InterruptedException ie)
      {
      }
    }
    System.exit(0);
  }

  public void quit()
  {
    System.exit(0);
  }

  /**
   * This method is called when the server signals that it's alive
   */
  public void serverAlive()
  {
    // Set the flag under m_lock before notifying. A heartbeat that arrives while the watchdog is
    // not waiting is still seen through the flag.
    synchronized (m_lock)
    {
      m_serverAlivePolled = true;
      m_lock.notify();
    }
  }
  /**
   * Enabled by the IsoProcessCheckServerAlive property. Halts the process
   * when the server heartbeat has been missing too many times.
   */
  class ServerAliveClass implements Runnable
  {
    public void run()
    {
      while (true)
      {
        synchronized (m_lock)
        {
          try
          {
            // Returns on notify or after m_timeout ms; either way, the flag decides whether this
            // window counts as missed.
            m_lock.wait(m_timeout);
          }
          catch (InterruptedException ie)
          {
          }

          if (m_serverAlivePolled)
          {
            aliveCnt = 0;
            m_serverAlivePolled = false;
          }
          else
          {
            if (aliveCnt < m_serverAliveCount)
            {
              aliveCnt++;
              continue;
            }
            else
            {
              System.out.println("Isolated Process heartbeat has stopped. Exiting Isolated Process.");
              // halt skips shutdown hooks, so nothing else gets a chance to run cleanup.
              Runtime.getRuntime().halt(0);
            }
          }
        }
      }
    }
  }
  /**
   * Just a loader for the IsolatedSubProcessManager
   * or what ever class the user specified in the e= argument
   * on the command line
   */
  class IsolatedSubClass implements Runnable
  {
    public void run()
    {
      try
      {
        try
        {
          // Loaded with this class's loader, which sees the libraries added in main.
          Class cls = (getClass().getClassLoader()).loadClass(m_executeClass);
          Object l_exe = null;

          Class[] concls = new Class[1];
          Object[] obj = new Object[1];

          try
          {
            concls[0] = Properties.class;
            obj[0] = m_prop;
            // A public constructor taking Properties is preferred. Without one, static
            // main(String[]) is called with the raw command-line arguments.
            l_exe = cls.getConstructor(concls).newInstance(obj);
          }
          catch (NoSuchMethodException ex1)
          {
            concls[0] = String[].class;
            obj[0] = m_args;
            l_exe = cls.getMethod("main", concls).invoke(null, obj);
            if (l_exe == null)
              l_exe = new Object();
          }

          // Keeps this thread alive while the process runs, parked on the created object.
          while (m_runFlag)
          {
            try
            {
              synchronized (l_exe)
              {
                l_exe.wait();
              }
            }
            catch (InterruptedException ie)
            {
            }
          }
        }
        catch (InvocationTargetException ite)
        {
          // Unwraps the reflective wrapper. For a SafeException, its nested exception is printed
          // too before rethrowing.
          Throwable ex = ite.getTargetException();
          if (ex instanceof SafeException)
          {
            SafeException se = (SafeException)ex;
            if (se.getException() != null)
              se.getException().printStackTrace();
          }
          throw ex;
        }
      }
      catch (Throwable ex)
      {
        ex.printStackTrace();
        // Any failure clears the run flag and wakes main, which then exits the JVM.
        IsolatedProcessManager.m_runFlag = false;

        synchronized (IsolatedProcessManager.this)
        {
          IsolatedProcessManager.this.notify();
        }
      }
    }
  }
}
