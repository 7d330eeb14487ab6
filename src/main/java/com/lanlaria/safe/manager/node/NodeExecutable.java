/*
 * Runs a node manager that finds a server either through multicast transponder callbacks or
 * through a direct URL, logs in over JNDI, opens a JMS topic connection, builds log and debug
 * writers from server settings and registers through a NodeJMSClient. The constructor loads the
 * server-user password, reads timeouts, resolves the node id and starts a ServerTimeoutMonitor
 * thread, and start then picks the transponder or the direct path. serverFound runs the connect
 * sequence: context, JMS, writers, process manager, client, then a register handshake whose reply
 * decides success or a delayed retry. Server pings refresh m_lastPinged and wake the monitor,
 * which calls serverGone when pings stop. The monitor thread reads m_lastPinged and
 * m_connectedToServer while the callbacks write them.
 */
package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.constants.LogType;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.process.RemoteProcessManager;
import com.lanlaria.safe.utils.LoggerWriter;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.SafeKeyManager;
import com.lanlaria.safe.utils.SafeLogger;
import com.lanlaria.safe.utils.writers.MessageWriterInterface;
import com.lanlaria.utils.WriterOutputStream;
import com.lanlaria.utils.XString;
import com.lanlaria.utils.security.PasswordPrompt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InitialContext;

public class NodeExecutable implements NodeServerFound, ServerExceptionListener {
private NodeTransponder m_nt; //multicast pinger object
private NodeJMSClient m_nc;
private String m_serverName;
/**
 * Serial of the accepted server, set by serverFound from its argument; the direct path passes -1,
 * which makes serverPing adopt the first serial it receives.
 */
private long m_serverSerial;

private String m_multicastAddress;
private long m_transpondDelay;
/**
 * Set in the constructor from a system property, default 600000 ms, and compared by the monitor
 * against the time since m_lastPinged.
 */
private long m_serverTimeoutPeriod; //time we wait without a ping from the server before we do a disconnect

private String m_nid;

private RemoteProcessManager m_rpm ; 
private boolean m_connectedToServer = false;

private boolean m_directConnect = false;
private boolean m_transponder = true;
/**
 * True once the transponder has been started, so serverGone stops it before starting it again.
 */
private boolean m_transponderActive = false;

/**
 * Milliseconds serverFound waits after a QUIT reply before returning false.
 */
private long m_reconnectTime = 60000;

/**
 * Counts consecutive QUIT replies to register; reset on a successful registration, and the process
 * exits when it reaches m_maxReconnectAttempts.
 */
private int m_reconnectAttempts = 0;
private int m_maxReconnectAttempts = 10;
private boolean verbose = false; //Allow printStackTraces if in verbose mode
private long delayWait = 0;
/**
 * Read from the UseClientIDs setting; when true, initJMS gives the topic connection a client ID.
 */
private boolean m_userClientIds = false;
	
	/**
	 * Kept public because initMessages resolves bare argument names with getField on this object,
	 * which finds only public fields.
	 */
	public TopicSession m_tsession;
	private TopicConnection m_tcon;
	public Topic m_logTopic;
	public String m_log_topic;
    private String m_writers;
	/**
	 * Only the exact string "true" turns on redirection of stdout and stderr in initMessages.
	 */
	private String m_SafeEngineRedirectOutput = "false";
	private Context m_ctx;
	protected boolean m_localNode = false;
private long m_lastPinged = 0;
/**
 * Milliseconds the monitor waits between checks, set by init with a default of 60000; if it stays
 * 0, Object.wait(0) blocks until a notify.
 */
private int m_heartbeatInterval = 0;
/**
 * Defaults start uses when the properties omit a JNDI name; the prefix is prepended to each of the
 * three names.
 */
private String defJNDIRemotePrefix = "";
private String defFactorytopicjndiname = "jms/safeJMSTopicFactory";
private String defFactoryqueuejndiname = "jms/safeJMSQueueFactory";
private String defNodechanneljndiname = "jms/nodechannel";
private String defContextfactoryclass = "weblogic.jndi.WLInitialContextFactory";
	
	private static String SAFE_SERVER_USER = "SafeServerUser";
    private int m_requestTimeout;
	/**
	 * Also serves as the lock that serverPing and serverFound notify to wake the monitor early.
	 */
	ServerTimeoutMonitor stm;
	/**
	 * Decrypted or typed server-user password, filled by loadPassword and passed as the JNDI
	 * credentials.
	 */
	private String plainPassword;	
	private static final String SAFE_SERVER_PWD_PROP = "SafeServerPassword";


private static final String INTERNALVERSION="1.0";
	private static final String VERSION = "6.3.0.3";
	
/**
 * The key joins the package name with getName(), which is already fully qualified, so the package
 * appears twice; the transponder and client add their own entries only once they exist.
 */
public void getVersion(Properties p) {
	p.setProperty(this.getClass().getPackage().getName()+"."+this.getClass().getName(),this.INTERNALVERSION);
	if (m_nt!=null)
	  m_nt.getVersion(p);
	if (m_nc!=null)
	  m_nc.getVersion(p);
}

/**
 * The password is loaded first, init then sets m_nid before it is printed, and m_lastPinged is set
 * just before the monitor starts so its first check measures from now rather than from 0.
 */
public NodeExecutable(boolean verbose,boolean localNode) throws com.lanlaria.safe.exceptions.SafeException {
	this.verbose=verbose;
	
	
	loadPassword();
	m_localNode = localNode;
	
	// A non-numeric property value throws NumberFormatException out of the constructor.
	m_serverTimeoutPeriod =Integer.parseInt(System.getProperty("com.lanlaria.safe.manager.node.serverTimeout","600000"));
	m_requestTimeout = Integer.parseInt(System.getProperty("com.lanlaria.safe.manager.node.requestTimeout","10000"));
	
	if (verbose) {
		System.out.println("serverTimeout "+m_serverTimeoutPeriod);
		System.out.println("requestTimeout "+m_requestTimeout);
	}
	
	this.init();
	System.out.println("Safe NodeManager Version :" +VERSION+" Using Node ID :"+m_nid);
	
	// m_nid is the loopback address when safeusenetwork is unset and the host name resolves to
	// loopback.
	if (m_nid.equals("127.0.0.1")) {
	System.out.println("Running using localhost.\n It is not recommending to run this node using localhost.\n"+
				" If you are running this node manager on linux you will need to enter the correct IP address"  +
				" in the /etc/hosts file for the NodeManager to use the correct IP address or overide the " +
				"addess using -Dsafeusenetwork option.");
	}

	m_lastPinged = System.currentTimeMillis();
	
	// The monitor runs before any server is known; while unconnected, a timeout only triggers
	// checkNoIsoProcs.
	stm = new ServerTimeoutMonitor();
	new Thread(stm).start();
}


/**
 * The encrypted password is taken from the system property first, then from node.properties in the
 * SafeLibs directory, and otherwise the user is prompted. The encrypted form, when one is
 * available, is published as a system property at the end.
 */
private void loadPassword() {
	
	
	String encPassword = null; //encrypted password
	Properties props = new Properties();
	
	// A missing or unreadable file only prints a warning, leaving props empty so the later lookups
	// fall through to the prompt.
	try {
		File file = new File(System.getProperty("SafeLibs"), "node.properties");
    	FileInputStream fis = new FileInputStream(file);
		try {
			props.load(fis);
		} finally {
			fis.close();
		}
	} catch(FileNotFoundException e) {
		System.out.println("WARNING: node.properties file not found.");
	} catch(IOException e) {
		System.out.println("WARNING: node.properties could not be loaded.");
	}
	 
	String pbeAlogorithm = props.getProperty("PBEAlgorithm");
	String pbeProvider = props.getProperty("PBEProvider");
	
	// System.setProperty rejects a null value, so PBEAlgorithm and PBEProvider are each set only
	// when node.properties provides them.
	if (pbeAlogorithm != null)
		System.setProperty("PBEAlgorithm",pbeAlogorithm);
	if (pbeProvider != null)
		System.setProperty("PBEProvider",pbeProvider);
	plainPassword = null;
	SafeKeyManager keyManager = null;
	try {
		// If construction fails, keyManager stays null, and the encrypt or decrypt call below
		// fails inside its own try, leaving encPassword or plainPassword null.
		keyManager = new SafeKeyManager(0, pbeAlogorithm, pbeProvider);
	} catch (Exception e2) {
		System.out.println("WARN: Could not create Safe Key Manager.");
		e2.printStackTrace();
	}

	// load password value into encPassword, from -D or else the environment
	
	encPassword = System.getProperty(SAFE_SERVER_PWD_PROP, System.getenv(SAFE_SERVER_PWD_PROP));
	
	// try loading from file
	if (encPassword == null) 
	{
		encPassword = props.getProperty(SAFE_SERVER_PWD_PROP);
	}
	
	if (encPassword == null) 
	{
		System.out.println("A Safe Server User password is required to startup the Node.");
		// Reached only when neither the system property, the environment nor node.properties holds
		// an encrypted password.
		plainPassword = PasswordPrompt.readPassword("Please enter the Safe Server User password: ");
		
		System.out.println("");
		System.out.println("Would you like store this password (y/n)? ");
		
		String ans = null;
		// Only the answers "y" or "yes", in any case, store the password; a failed read leaves ans
		// null, which counts as no.
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try{
			ans = in.readLine();
		} catch (IOException ioe) {
			System.out.println("WARNING: Password input failed.");
		}
		
		try {
			// The encrypted form is computed even when the user declines, so it can still be
			// published as a system property at the end.
			encPassword = keyManager.encrypt(plainPassword, "CHANGE_ME_PASSPHRASE");
		} catch (Exception e1) {
			System.out.println("WARNING: Could not encrypt password.");
		} 
		
		
		if (encPassword != null && ("y".equalsIgnoreCase(ans) || "yes".equalsIgnoreCase(ans))) 
		{
			
			props.put(SAFE_SERVER_PWD_PROP,encPassword);
			
			try {
				File file = new File(System.getProperty("SafeLibs"), "node.properties");
		    	// Opening with false truncates the file, so store rewrites every key read earlier
		    	// plus the new password.
		    	FileOutputStream fos = new FileOutputStream(file, false);
				try {
					props.store(fos, "Generated by Remote Node");
				} finally {
					fos.close();
				}
			} catch(FileNotFoundException e) {
				System.out.println("INFO: node.properties file not found.");
			} catch(IOException e) {
				System.out.println("WARNING: Could not write to node.properties file.");
			}
		}
	} else {
		try {
			plainPassword = keyManager.decrypt(encPassword, "CHANGE_ME_PASSPHRASE");
		} catch (Exception e) {
			System.out.println("WARNING: Could not decrypt password.");
			e.printStackTrace();
		} 
	}
	
	if (encPassword != null)
		System.setProperty(SAFE_SERVER_PWD_PROP,encPassword);
}


public void start(Properties prop) throws SafeException
{
	if (verbose) {
		System.out.println(prop);
	}

	// The value comes from the system property when set, else from the properties; for example
	// delaystart=5000 with no system property waits 5 seconds, while 0 skips the wait.
	if (prop.containsKey("delaystart")) {
		String delayPeriod = prop.getProperty("delaystart","1");
		delayWait = Long.parseLong(System.getProperty("com.lanlaria.safe.manager.node.delaystart",delayPeriod));
		//if string was set to zero do not attempt delay still
		if (delayWait>0){
			if (verbose) {
					System.out.println("LocalNode waiting "+delayWait+ " milliseconds before attempting to talk to SafeServer ");
			}

			// Timed wait on this object's monitor, with any interruption ignored, so the delay can
			// end early without an error.
			synchronized(this) {
				try {
					wait(delayWait);
				} 
				catch (Exception ex) {
				}

			}
		}
	}
	m_serverName = prop.getProperty("servername","SafeServer01");
	if (prop.containsKey("notransponder")) {
			m_transponder = false;
	}
	if (prop.containsKey("directconnect")) {
			m_directConnect = true;
	}
	// At least one discovery path is needed; returning here leaves only the monitor thread
	// running.
	if (!m_directConnect && !m_transponder) {
			System.out.println("If you have 'notransponder' set you must set 'directconnect' options");
			
			return;
	}

	
	// Registered before any connection, so a JVM exit at any later point unregisters through
	// exitNode.
	Runtime.getRuntime().addShutdownHook(new Thread(){//Add a shutdown hook to get called if the JVM exits unexpectedly
		public void run()
		{
			exitNode();
		}
	 });
	if (m_transponder) {
			// The address is given as host:port, and the delay in milliseconds is passed to the
			// transponder.
			m_multicastAddress=prop.getProperty("multicastaddress","225.0.64.64:43234");
			m_transpondDelay = Long.parseLong(prop.getProperty("transponddelay","10000"));
			//this remote node is passed to the transponder to allow them to communicate
			m_nt = new NodeTransponder(m_serverName,m_multicastAddress,m_transpondDelay,this);
	  
	}
	// In transponder-only mode, start ends here and the connection happens when the transponder
	// calls serverFound.
	if (!m_directConnect) {
		if (m_nt!=null) {
				m_nt.start(); // start pinging
				m_transponderActive = true; //might be here after closing this transponder then restartig it up
		}
		return;
	}
  //else try a direct connection
  
    if (!this.serverFound(prop.getProperty("serverurl"),prop.getProperty("JNDIRemotePrefix", this.defJNDIRemotePrefix)+
                          prop.getProperty("factorytopicjndiname",this.defFactorytopicjndiname),
                          prop.getProperty("JNDIRemotePrefix", this.defJNDIRemotePrefix)+
                          prop.getProperty("factoryqueuejndiname",this.defFactoryqueuejndiname),
                          prop.getProperty("JNDIRemotePrefix", this.defJNDIRemotePrefix)+
                          prop.getProperty("nodechanneljndiname",this.defNodechanneljndiname),
                          prop.getProperty("contextfactoryclass",this.defContextfactoryclass), -1))
				serverGone("Direct connection to node, but no server found.");
}
public boolean connectedToServer() {

	return m_connectedToServer;
}
public boolean local()
{
	return m_localNode;
	}
/**
 * Serial -1 means none is accepted yet, so the first ping sets it; for example, with 42 expected,
 * a ping from 43 calls serverGone, while a ping from 42 refreshes m_lastPinged and wakes the
 * monitor.
 */
public void serverPing(long serverSerial) {
	
		if (m_serverSerial==-1)
		  m_serverSerial = serverSerial;

		if (m_serverSerial != serverSerial) {
			serverGone("Received PING from wrong server. Received id:" + 
			         serverSerial +" expected id:"+
			         m_serverSerial);
		} else {
			m_lastPinged =  System.currentTimeMillis();
			synchronized (stm) {
	           stm.notify();
			}
		}

}

/**
 * System.exit runs the shutdown hook registered in start, so exitNode runs as part of this call.
 */
public void quit() {
	System.exit(0);
}

/**
 * Called from the shutdown hook, where System.exit would block, so halt ends the JVM without
 * running further hooks; stop only ends the monitor loop after its current wait.
 */
private void exitNode()
{
	
	shutdownNode("Node exiting");
	stm.stop();
	System.out.println("Halting JVM");
	Runtime.getRuntime().halt(0);
}

/**
 * Unregisters, shuts the client, closes JMS, then tells the process manager, each in its own try
 * so one failure does not skip the later steps; local nodes skip unregistering.
 */
private void shutdownNode(String message)
{
	//Reset all attributes to a unconnected state
	System.out.println(message);
	m_connectedToServer = false;
	System.out.println("Node is shutting down");
	
	try {
		if ((!m_localNode) && (m_nc!=null)) {
			System.out.println("Node "+m_nid+" unregistering from "+m_serverName);
			m_nc.sendCmd("unregister"); //tell SafeServer to remove this registered node
			}
	} catch (Exception ex) {
		if (verbose)
		  ex.printStackTrace();
		else
			System.out.println(ex.getMessage());
	}

	try
	{ 
		if (m_nc!=null) //m_nc may have been null if we never get registered
			m_nc.shutdown();
	} catch(Exception ex)
	{
		if (verbose)
		  ex.printStackTrace();
		else
			System.out.println(ex.getMessage());
	}
	
	tearJMS(); //close jms down
	try {
		if (m_rpm != null)   // may not have registered and so its null 
		  m_rpm.serverGone();
	} catch(Exception ex)
	{
		if (verbose)
		  ex.printStackTrace();
		else
			System.out.println(ex.getMessage());
	}

	System.out.println("shutdownNode: Node has been shutdown");
}
/**
 * Prints the threads and subgroups of a group; the arrays are doubled because activeCount is only
 * an estimate, and the count that enumerate returns bounds each loop, while level is only passed
 * on.
 */
public static void visit(ThreadGroup group, int level) {

    // Get threads in `group'
    int numThreads = group.activeCount();
    System.out.println(numThreads+" threads are running ");
    Thread[] threads = new Thread[numThreads*2];
    numThreads = group.enumerate(threads, false);

    // Enumerate each thread in `group'
    for (int i=0; i<numThreads; i++) {
        // Get thread
        Thread thread = threads[i];
        System.out.println(" Thread "+thread);
    }

    // Get thread groups in `group'
    int numGroups = group.activeGroupCount();
    ThreadGroup[] groups = new ThreadGroup[numGroups*2];
    numGroups = group.enumerate(groups, false);
    System.out.println(numGroups+" numGroups are running ");

    // Recursively visit each subgroup
    for (int i=0; i<numGroups; i++) {
        visit(groups[i], level+1);
    }
}
/**
 * With no transponder the node exits through quit; otherwise it shuts down and restarts the
 * transponder, whose next discovery calls serverFound again.
 */
public void serverGone(String message)
{
	System.out.println(message);
	if (!m_transponder) {
		System.out.println("No Transponder quitting "+this.m_nid);
		 quit(); //no point running this node if no way to reconnect
	}
	//Server has disappeared
	System.out.println("Transponder restarting RemoteNodeManager "+this.m_nid+" as heartbeat failed");
	shutdownNode(message);
	if (m_transponderActive && m_nt!=null) {
		m_nt.stop(); //refresh transponder
	}
	m_nt.start();
	m_transponderActive = true;
	System.out.println("Started RemoteNodeManager "+this.m_nid);
}


/**
 * Called by the monitor on a timeout while not connected, so the process manager hears of the lost
 * server each interval.
 */
private void checkNoIsoProcs() 
{
		if (m_rpm!=null)
			m_rpm.serverGone();

}

/**
 * Any failure is swallowed: m_nid stays "" if the local host lookup throws, and
 * m_heartbeatInterval stays 0 if parsing fails.
 */
private void init()
{

	
  try
  {
	this.m_nid = System.getProperty("safeusenetwork","");
	if (this.m_nid.equals(""))
    	this.m_nid=InetAddress.getLocalHost().getHostAddress();
	
	this.m_heartbeatInterval = Integer.parseInt(System.getProperty("com.lanlaria.safe.manager.node.HeartbeatInterval","60000"));
  } catch(Exception ex)
  {
	  if (verbose)
		ex.printStackTrace();
  }
}


/**
 * Sets the JNDI settings both as JVM system properties and in the environment table, then tries up
 * to five times, 60 seconds apart, to open a context and look up the topic factory.
 */
private void initCTXProperties(String factoryname,String url, String topicFactory) throws Exception{
	
	
	System.setProperty("java.naming.factory.initial", factoryname);
	System.setProperty("java.naming.provider.url", url);
	System.setProperty("java.naming.security.principal", this.SAFE_SERVER_USER);
	System.setProperty("java.naming.security.credentials", plainPassword);
	System.setProperty("safe.external.provider","true");

	Hashtable ht = new Hashtable();
	ht.put("java.naming.factory.initial", factoryname);
	ht.put("java.naming.provider.url", url);
	ht.put("java.naming.security.principal", this.SAFE_SERVER_USER);
	ht.put("java.naming.security.credentials", plainPassword);
	
	
	closeContext();
	Exception ex=null;
	int tries = 0;
	// Success sets tries to 5 to leave the loop; an authentication error exits the process instead
	// of retrying.
	while (tries<5) {
		try {
			
		System.out.println("Connecting to "+url+" as user "+this.SAFE_SERVER_USER);
		m_ctx = new InitialContext(ht);
		
		System.out.println("Getting topicFactory "+topicFactory);

	    m_ctx.lookup(topicFactory);
	    
	    tries = 5; // break out of the loop
		} catch(AuthenticationException ae) { // Check for an authentication error.
			// Print a warning and quit.  
			if (verbose)
				ae.printStackTrace();
			
			System.out.println("An authentication error has occurred. The most likely cause for this is an that an invalid password has been supplied for the Safe Server User.");
			System.out.println("Please reset the Safe Server User Password and restart the Node.");
			quit();
			
		}
		catch (Exception ce) { //delay and try again
				// The failed context is closed and cleared, so m_ctx is non-null only when the
				// lookup succeeded.
				closeContext();
				//wait around 60 secs
				if (verbose){
					ce.printStackTrace();
					System.out.println("Trying context again in 60 seconds");
				} else {
					System.out.println(ce.getMessage());
					System.out.println("Trying context again in 60 seconds");
				}
				// Waits 60000 ms on this object's monitor before the next attempt and keeps the
				// last exception.
				synchronized (this){
					try {
						this.wait(60000);
					} catch (Exception _ex){}
					ex = ce;
					tries++;
				}
				continue;
			}
	}
		
	// After five failures, the last exception propagates to serverFound, which returns false.
	if (m_ctx==null) 
		throw ex;
}

private void closeContext() {
	if (m_ctx!=null) {
		try {
			m_ctx.close();
		} catch (Exception _e) {}
		m_ctx = null;
	}
}


/**
 * Called by the transponder with the server's serial or by start with -1, and runs entirely under
 * this object's lock. It returns true only after a successful register, and false on a QUIT reply
 * or on any exception from the connect steps.
 */
public boolean serverFound(String serverURL,String factoryTopicJNDIName, String factoryQueueJNDIName,
                          String nodeChannel, String factoryName, long serial)
{
    
  
	System.out.println("Found Server: "+serverURL);
	synchronized (this) {
		try
		{
			m_serverSerial = serial;

		initCTXProperties(factoryName, serverURL, factoryTopicJNDIName);
		
			initJMS(factoryTopicJNDIName);
		m_userClientIds = com.lanlaria.safe.manager.system.SystemSettings.getSystemProperty("UseClientIDs","false").equals("true");
		initMessages();
		// The process manager is created once and reused across reconnects, while the client is
		// replaced each time.
		if (m_rpm==null)
			m_rpm = new RemoteProcessManager(m_nid,this);
		
		if (m_nc != null)
		  m_nc.shutdown();
		
		m_nc = new NodeJMSClient(nodeChannel,factoryTopicJNDIName,factoryQueueJNDIName,
		                                m_serverName, m_nid, this,m_rpm);
		m_rpm.serverFound();
		m_nc.setRequestTimeout(m_requestTimeout); //set the request timeout
		String response = null;
		int attempts = 0;
		System.out .println("Node attempting to register with server "+m_serverName);
		// Retries register up to three times while the reply is null.
		while (response == null && attempts++ < 3)
			response = m_nc.sendCmdAndWait("register", m_localNode);
		if (response == null){
			System.out .println("Connection to server was made but server did not respond to a register.\n" +
								"Is this node registered to Safe Server "+m_serverName+"?");
			this.quit();
		}
		/*A QUIT response means this node id is still registered with the server,
		 * possibly from a previous run of this node.
		 * Local nodes quit, remote nodes keep trying.
		 */
		
		if (!response.equals("QUIT")) {
				m_reconnectAttempts = 0;
				System.out .println("Node successfully registered with server "+m_serverName);
				m_nc.start(); //we only do this if we register correctly
				m_nc.sendCmd("assignment");
				m_lastPinged = System.currentTimeMillis();
				m_connectedToServer = true;
				//cause the monitor to stop waiting and resume timeout mon process
				
				synchronized (stm) {
					stm.notify();
				}
				
				SafeLogger.log( "Node :"+m_nid+" is up");
				return true;
		} 
		else { //node was already registered!
				if (this.m_localNode)
					this.quit(); //LocalNodes should quit now if we do not register
					
					System.out.println("An instance of "+(this.m_localNode?"local ":"remote ")+"node nid "+this.m_nid+" is registered with safe - maybe from a previous existence");
			
			// For example, the tenth consecutive QUIT exits the process; earlier ones wait
			// m_reconnectTime and return false.
			m_reconnectAttempts++;
			if (m_reconnectAttempts==this.m_maxReconnectAttempts){
				if (this.m_localNode)
				  System.out.println("local  node failed connect to server - exitting");
				else
					System.out.println("remote  node failed connect to server - exitting");
				System.out.println("Is there another Node already running on this machine?");
				quit(); //no point running this node if no way to reconnect
			}
				
		     
			System.out.println("Will try again after "+m_reconnectTime+"millisecond wait for Safe to resync its node managers");
			//wait before the next registration attempt
			synchronized (this){
				try {
					this.wait(m_reconnectTime);
				} catch (Exception _ex){} // ignore exception trying to reconnect
			}
		}
	
	} catch (Exception ex)
	{
		if (verbose)
		  ex.printStackTrace();
		//do nothing -retry
		
		
	}
	return false;
}
}

/**
 * Needs m_ctx from initCTXProperties; the client ID ends with the current time, so each connection
 * gets a distinct ID, and the connection starts only after the session exists.
 */
private void initJMS(String msg_factory) throws javax.naming.NamingException,
                                                javax.jms.JMSException
     {
		TopicConnectionFactory tconFactory =
		                     (TopicConnectionFactory)m_ctx.lookup(msg_factory);
		m_tcon = tconFactory.createTopicConnection();
		if (m_userClientIds)
			m_tcon.setClientID(m_serverName+m_nid+"NodeManagerMessageTopic"+System.currentTimeMillis());
			
		m_tsession = m_tcon.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		m_tcon.start();
	  
     }

/**
 * Closes the session before its connection and ignores errors; the fields keep their closed
 * objects until initJMS replaces them.
 */
private void tearJMS() {
	try {
		if (m_tsession!=null) {
			m_tsession.close();
		}
	} catch (Exception ex) {}//catch to silent errors so none are printed to log
	
	try {
		if (m_tcon!=null) {
			m_tcon.close();
		}
	} catch (Exception ex) {}//catch to silent errors so none are printed to log
}
/**
 * Each line of WritersNode has the form Class("literal",Const.FIELD,field). A quoted argument
 * becomes a String, or the parameter type's valueOf(String) result; a dotted name reads a public
 * static field of that class in com.lanlaria.safe.constants; a bare name reads a public field
 * of this object, so only public fields such as m_tsession or m_logTopic can be passed.
 */
private void initMessages() throws Exception {

	// Publishes the node id as a system property before the writers are built.
	System.setProperty("com.lanlaria.safe.localprocessid",m_nid);
  m_writers = com.lanlaria.safe.manager.system.SystemSettings.getSystemProperty("WritersNode");
  m_SafeEngineRedirectOutput= com.lanlaria.safe.manager.system.SystemSettings.getSystemProperty("SafeEngineRedirectOutput","false");
	m_logTopic = (Topic)m_ctx.lookup(com.lanlaria.safe.manager.system.SystemSettings.getSystemProperty("MessageTopicJNDIName"));

	//each line is <writerClass>(<arg>[,<arg>]*)
	m_writers = XString.replace(m_writers,"\\n","\n",true);
    Iterator i = com.lanlaria.utils.StrUtils.vectSplit(m_writers,"\n").iterator();
 
  Vector logWriters = new Vector();
  Vector debugWriters = new Vector();
  Class cls;
  Object[] obj;
 
  while (i.hasNext()) {
	try{
	   String s1 = (String)i.next();
	   // The class name is the text before the first "(" and the arguments lie between the first
	   // "(" and the first ")", split on commas, so an argument cannot contain a comma or ")".
	   String writerClass = s1.substring(0,s1.indexOf("("));
	   Vector v = com.lanlaria.utils.StrUtils.vectSplit(s1.substring(s1.indexOf("(")+1,s1.indexOf(")")),",");
	   cls = this.getClass().getClassLoader().loadClass(writerClass);
	   java.lang.reflect.Constructor[] c = cls.getConstructors();
	   java.lang.reflect.Constructor construct = null;
	   // Uses the first public constructor whose parameter count matches the argument count; among
	   // overloads of equal count, the order of getConstructors decides.
	   for (int k=0;k<c.length;k++){
	         if (c[k].getParameterTypes().length==v.size()){
	      	   construct = c[k];
	      	   break;
	         }
       }
	   Iterator j = v.iterator();
	   int paramIndex = 0;
	   int type = -1;
	   obj = new Object[v.size()];
	   while (j.hasNext()){
	   	   String met = (String)j.next();
	   	   if (met.startsWith("\"")) {
	   	   		if (construct.getParameterTypes()[paramIndex].getName().equals("java.lang.String"))
	   	   			obj[paramIndex]=met.substring(1,met.length()-1);
				else {
					Class cl = construct.getParameterTypes()[paramIndex];
					// Primitives map to their wrapper so its static valueOf(String) can be called;
					// for example "true" for a boolean parameter becomes Boolean.valueOf("true"),
					// which newInstance unwraps.
					if (cl.isPrimitive()) {
						if (cl.getName().equals("boolean"))
							cl=Boolean.class;
						else if (cl.getName().equals("char"))
							cl=Character.class;
						else if (cl.getName().equals("int"))
							cl=Integer.class;
						else if (cl.getName().equals("byte"))
							cl=Byte.class;
						else if (cl.getName().equals("short"))
							cl=Short.class;
						else if (cl.getName().equals("long"))
							cl=Long.class;
						else if (cl.getName().equals("float"))
							cl=Float.class;
						else if (cl.getName().equals("double"))
							cl=Double.class;
					}

		   	        obj[paramIndex]=cl.getMethod("valueOf",new Class[]{String.class}).
				        invoke(null,new Object[]{met.substring(1,met.length()-1)});
				}
		   } else if (met.indexOf(".")>-1) {
			   obj[paramIndex]=this.getClass().getClassLoader().loadClass("com.lanlaria.safe.constants."+
				   met.substring(0,met.indexOf("."))).getField(met.substring(met.indexOf(".")+1)).get(null);
			   // An Integer constant such as LogType.NODELOG marks the writer's list; if several
			   // appear, the last one wins.
			   if (obj[paramIndex] instanceof Integer)
				   type = ((Integer)obj[paramIndex]).intValue();
		   } else {
			 obj[paramIndex]=this.getClass().getField(met).
			  get(this);
		   }
	       paramIndex++;
	   }
	   Object writerObject = construct.newInstance(obj);
	   // A writer whose type is neither NODELOG nor NODEDEBUG is built but kept in neither list; a
	   // failing line only skips that writer.
	   if (writerObject instanceof MessageWriterInterface) {
		   if(type==LogType.NODELOG)
			   logWriters.add(writerObject);
		   else if (type==LogType.NODEDEBUG)
			   debugWriters.add(writerObject);
	   }
	   else
		 System.err.println("Writer was not an implementation of MessageWriterInterface");
	}catch (Exception ex){
		if (verbose)
		  ex.printStackTrace();
	}
  }
  
  // The collected lists replace the debug and log writers even when every line failed.
  SafeInternalDebug.setWriters(debugWriters);
  
  SafeLogger.setWriters(logWriters);
	boolean rd = false;
	try {
		rd = m_SafeEngineRedirectOutput.equals("true");
	} catch (Exception ex) {
	} //ignore
	try {
		
		/*
		 * Redirect stdout and stderr to SafeLogger
		 */
		if (rd) {
			// Both streams feed SafeLogger.INSTANCE, so after redirection this class's console
			// output reaches the log writers.
			PrintStream errOut = new PrintStream(new WriterOutputStream(new LoggerWriter(SafeLogger.INSTANCE)));
			PrintStream stdOut = new PrintStream(new WriterOutputStream(new LoggerWriter(SafeLogger.INSTANCE)));
			
			if (errOut!=null)
				System.setErr(errOut);
			if (stdOut!=null)
				System.setOut(stdOut);
	    }
	} catch(Exception ex) {System.err.println("Error redirecting output. Using default STD and ERR");}
}

/**
 * Checks every m_heartbeatInterval whether the time since m_lastPinged exceeds
 * m_serverTimeoutPeriod; for example, at 600000 ms timeout, a connected node last pinged 650000 ms
 * ago calls serverGone. serverPing and serverFound notify it so it rechecks at once, and stop
 * takes effect only after the current wait.
 */
class ServerTimeoutMonitor implements Runnable
{
	boolean running = true;
	public void stop() {	
		this.running =false;}
	
	public void run() {
		while(running) {
			long elaspedTime = (System.currentTimeMillis()-m_lastPinged);
			boolean timedout =  elaspedTime > m_serverTimeoutPeriod;
			//Call server timedout if it has
			if (timedout) {
				if (m_connectedToServer)
					serverGone("Safe heartbeat not received. Last ping was:" +elaspedTime + " ms Ago. Timeout is currently set to:" + m_serverTimeoutPeriod);
				else
					checkNoIsoProcs();
			}
			
			//wait until next check is needed
			synchronized (stm) {
				try {
					stm.wait(m_heartbeatInterval);
				} catch (InterruptedException ie){}
			}
		}
	}
}
}
