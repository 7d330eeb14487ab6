/*
 * Runs one isolated worker process that takes calls and commands from JMS topics, runs the calls
 * on a pool of workers, and reports results and state changes back over JMS. The constructor reads
 * the required properties and fills the JNDI system properties. It then opens a context and
 * session, starts a listener thread on the system topic, waits for that thread to report JMS is
 * up, and asks for configuration with a PROPERTIES message. When the PROPERTIES reply for this
 * process id arrives, startup merges it, opens the call and class-channel topics, and builds the
 * writers, password converters and worker factory. It then switches to ACCEPTING. Listener threads
 * filter messages by server, destination and process id and pass them to the synchronized
 * onMessage; m_run, m_restart and m_manager_status are shared across these threads, and a listener
 * that leaves its loop ends the process through quit().
 */
package com.lanlaria.safe.manager.isolatedprocess;

import com.lanlaria.safe.constants.CallConstants;
import com.lanlaria.safe.constants.JMSPriorities;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeIsolatedProcessException;
import com.lanlaria.safe.exceptions.SafeRuntimeException;
import com.lanlaria.safe.listeners.TaskEvent;
import com.lanlaria.safe.listeners.TaskListener;
import com.lanlaria.safe.listeners.WorkerEvent;
import com.lanlaria.safe.listeners.WorkerListener;
import com.lanlaria.safe.manager.SafeWorker;
import com.lanlaria.safe.manager.SafeWorkerFactory;
import com.lanlaria.safe.manager.interfaces.FactoryInterface;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.utils.ConvertSafeException;
import com.lanlaria.safe.utils.Logger;
import com.lanlaria.safe.utils.LoggerWriter;
import com.lanlaria.safe.utils.SafeDebug;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.SafeKeyManager;
import com.lanlaria.safe.utils.SafeLogger;
import com.lanlaria.safe.utils.SubmitCall;
import com.lanlaria.safe.utils.SubmitSysMsgInstance;
import com.lanlaria.safe.utils.jms.JMSClassLoader;
import com.lanlaria.safe.utils.jms.JMSHelper;
import com.lanlaria.safe.utils.jms.JMSTopic;
import com.lanlaria.safe.utils.writers.MessageWriterInterface;
import com.lanlaria.safe.xml.Class2XmlParser;
import com.lanlaria.safe.xml.StringConverterSafe;
import com.lanlaria.safe.xml.Xml2ClassParser;
import com.lanlaria.utils.Debug;
import com.lanlaria.utils.StrUtils;
import com.lanlaria.utils.WriterOutputStream;
import com.lanlaria.utils.XString;
import com.lanlaria.utils.XStringException;
import com.lanlaria.utils.conv.StringConverter;
import com.lanlaria.utils.conv.converters.ConvPassThrough;
import com.lanlaria.utils.conv.converters.ConvPassword;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Receives messages from its own listener threads, gets worker and task callbacks from the worker
 * factory, and serves as the FactoryInterface that gives workers properties, class loader and
 * converters.
 */
public class IsolatedSubProcessManager
	implements MessageListener,
		WorkerListener,
		TaskListener,
		FactoryInterface
{

	/**
	 * Principal written into the JNDI system properties, paired with the credential taken from the
	 * startup properties.
	 */
	private static String SAFE_SERVER_USER = "SafeServerUser";

	private Properties m_prop;
	private Context m_ctx;
	private String m_jndi_factory;
	private String m_url;
	private String m_sys_topic;
	private String m_msg_factory;
	private String m_processID;
	private String m_writers;
	/**
	 * Only the exact value "true" makes initMessages send standard output and error into
	 * SafeLogger.
	 */
	private String m_SafeEngineRedirectOutput = "false";
	/**
	 * When true, each JMS connection gets a client id made of server name, process id, a label and
	 * the current time, so ids differ between connections and restarts.
	 */
	private boolean m_userClientIds = false;

	/**
	 * Public because a writer constructor argument given as a bare name is read with
	 * getClass().getField, which only finds public fields; m_tsession and m_logTopic below are
	 * reachable the same way.
	 */
	public String m_log_topic;

	private String m_serverName;
	/**
	 * Holds one of the five constants below: STARTING until startup finishes, then ACCEPTING, and
	 * later SUSPECT, DESTROY or SHUTDOWN; each incoming call is answered according to it.
	 */
	private int m_manager_status;
	private SafeWorkerFactory m_safeWrkFact;
	private int m_factoryPoolSize;
	private ClassLoader m_clsldr = null;

	/**
	 * m_conv is handed to workers through getConverter, m_convrecv parses incoming call XML,
	 * m_convsend serializes outgoing calls and m_convsubmit goes to SubmitCall; all four get the
	 * same password converters.
	 */
	private StringConverter m_conv = new StringConverterSafe();
	private StringConverter m_convrecv = new StringConverterSafe();
	private StringConverter m_convsend = new StringConverterSafe();
	private StringConverter m_convsubmit = new StringConverterSafe();
	/**
	 * Stays null until a password decrypts or is read and checkSecurity accepts it; checkSecurity
	 * resets it to null on failure, and the startup loop depends on that.
	 */
	private String m_sysPwd = null;
	/**
	 * Created only when encryption is enabled at construction; used to decrypt the SafePwd
	 * property.
	 */
	private SafeKeyManager m_skm = null;
	/**
	 * Set by a listener thread after each successful setupJMS; volatile so the constructor's check
	 * after wait sees the write.
	 */
	private volatile boolean m_jmsup = false;
	private int m_keySize;
	private String m_alog;
	private String m_provider;

	private Debug m_db;
	/**
	 * Loop condition of every listener thread; once false, each listener leaves within about one
	 * receive timeout and calls quit().
	 */
	private volatile boolean m_run = true;
	/**
	 * Only chooses which stop message the listener prints; it does not start a new process here.
	 */
	private boolean m_restart = false;
	/**
	 * m_cmd and m_system record the last command and its sender for the stop message printed by
	 * the listener.
	 */
	private String m_cmd = null;
	private String m_system = null;

	/**
	 * Class-channel topics passed to JMSClassLoader: m_jtCldr is initialised with init,
	 * m_jtResponderCldr with initPublisherOnly.
	 */
	private JMSTopic m_jtCldr;
	private JMSTopic m_jtResponderCldr;

	private Xml2ClassParser m_x2cParser;
	private Class2XmlParser m_c2xParser;

	private IsolatedSystemListener m_isl;

	private SubmitSysMsgInstance m_SubmitSysMsg;

	public TopicSession m_tsession;
	public Topic m_logTopic;

	/**
	 * Used only as a lock so that call dispatch in processMessageReceived runs one call at a time.
	 */
	private Boolean m_currentlyProcessing = new Boolean(false);

	/**
	 * The numbers are sent nowhere; ISOPROCSTATUS maps them to names before replying.
	 */
	private static final int ACCEPTING = 0;
	private static final int SUSPECT = 1;
	private static final int DESTROY = 2;
	private static final int STARTING = 3;
	private static final int SHUTDOWN = 4;

	private static final String VERSION = "6.3.0.3";

	public IsolatedSubProcessManager(Properties prop)
		throws SafeException
	{
		try
		{
			m_manager_status = STARTING;
			m_prop = prop;

			// A missing or non-numeric key size throws NumberFormatException, which the final
			// catch wraps with code 7.
			m_keySize = Integer.parseInt(m_prop.getProperty("SecurityKeySize"));
			m_alog = m_prop.getProperty("PBEAlgorithm");
			m_provider = m_prop.getProperty("PBEProvider");

			// If the credential is missing, System.setProperty below throws on the null value and
			// the constructor fails with code 7.
			String plainPassword = m_prop.getProperty("java.naming.security.credentials");


			m_jndi_factory = m_prop.getProperty("JNDIFactory");

			if(m_jndi_factory == null)
			{
				throw new SafeIsolatedProcessException(
					9L,
					"JNDIFactory not set",
					null);
			}

			m_url = m_prop.getProperty("SafeURL");

			if(m_url == null)
			{
				throw new SafeIsolatedProcessException(
					10L,
					"SafeURL not set",
					null);
			}

			// initCTX reads these system properties back, so they must be set before it runs.
			System.setProperty("java.naming.factory.initial", m_jndi_factory);
			System.setProperty("java.naming.provider.url", m_url);
			System.setProperty("java.naming.security.principal", SAFE_SERVER_USER);
			System.setProperty("java.naming.security.credentials", plainPassword);
			System.setProperty("safe.external.provider", "true");

			// The prefix defaults to empty; the name is concatenated before the null check, but a
			// missing name still throws code 12 before the value is used.
			m_sys_topic = m_prop.getProperty("JNDIRemotePrefix", "") + m_prop.getProperty("SystemTopicJNDIName");

			if(m_prop.getProperty("SystemTopicJNDIName") == null)
			{
				throw new SafeIsolatedProcessException(
					12L,
					"SystemTopicJNDIName not set",
					null);
			}

			m_msg_factory = m_prop.getProperty("JNDIRemotePrefix", "") + m_prop.getProperty("JMSTopicFactoryJNDIName");

			if(m_prop.getProperty("JMSTopicFactoryJNDIName") == null)
			{
				throw new SafeIsolatedProcessException(
					13L,
					"JMSTopicFactoryJNDIName not set",
					null);
			}

			m_serverName = m_prop.getProperty("SafeServerName");
			if(m_serverName == null)
			{
				throw new SafeIsolatedProcessException(
					14L,
					"SafeServerName not set",
					null);
			}

			m_processID = m_prop.getProperty("Process_ID");
			if(m_processID == null)
			{
				throw new SafeIsolatedProcessException(
					15L,
					"Process_ID not set",
					null);
			}

			// Only the exact lowercase "true" turns client ids on.
			m_userClientIds = m_prop.getProperty("UseClientIDs", "false").equals("true");

			// Milliseconds the constructor waits for the system-topic listener; the default is
			// 60000.
			int l_jmsUpTimeout = Integer.parseInt(System.getProperty("com.lanlaria.safe.Isoproc.JMSUpTimeout", "60000"));
			m_factoryPoolSize = Integer.parseInt(m_prop.getProperty("RemoteFactoryPoolSize"));

			m_SafeEngineRedirectOutput = m_prop.getProperty("SafeEngineRedirectOutput", "false");

			// DisableEncryption must be present; encryption is used only when it equals "false"
			// ignoring case, and startup reads the property again.
			boolean useEncryption = m_prop.getProperty("DisableEncryption").equalsIgnoreCase("false");

			if(useEncryption)
			{
				try
				{
					// If the key manager cannot be built, the property is set to "true" so that
					// startup takes the pass-through converter path.
					m_skm = new SafeKeyManager(0, m_alog, m_provider);
				}
				catch(Exception ex)
				{
					//disable encryption by setting the property
					m_prop.setProperty("DisableEncryption","true");
					System.out.println("Encryption subsystem failed to start. Disabling Encryption");
					ex.printStackTrace();
				}
			}


	 		m_db = SafeInternalDebug.getDebug(this.getClass());

			// The context must exist before initJMS, which looks up the connection factory through
			// it.
			initCTX();


			//IO initialisation
			initJMS();

			m_SubmitSysMsg = new SubmitSysMsgInstance(m_sys_topic, m_msg_factory, m_serverName, "ISOPROC");


			// This listener opens its own connection and only needs the system topic, so it can
			// run before the PROPERTIES reply arrives.
			JMSMessageListenerClass jmlc =
				new IsolatedSubProcessManager.JMSMessageListenerClass(
					m_prop.getProperty("JNDIRemotePrefix", "") + m_prop.getProperty("SystemTopicJNDIName"),
					m_ctx);

			Thread th = new Thread(jmlc);
			th.start();
			// The flag is checked under the same monitor the listener notifies on, so a notify
			// sent before this point does not cost the full timeout; a wakeup without the flag set
			// is caught by the check below.
			synchronized(this)
			{
				if(!m_jmsup)
					wait(l_jmsUpTimeout);
			}

			if(!m_jmsup)
			{
				throw new SafeIsolatedProcessException(
					16L,
					"JMS Not setup within timeout period. Quitting.",
					null);
			}

			// The reply is a PROPERTIES command for this pid, and receivedCommand passes its text
			// to startup.
			Properties pr = new Properties();
			pr.setProperty("pid", m_processID);
			pr.setProperty("cmd", "PROPERTIES");
			m_SubmitSysMsg.send("PROPERTIES", pr);


			// Started last, after JMS is up and the configuration request has been sent.
			m_isl = new IsolatedSystemListener(this);
			new Thread(m_isl).start();
		}
		catch(SafeException sex)
		{
			// Exceptions that are already SafeExceptions pass through unchanged; all others are
			// wrapped with code 7.
			throw sex;
		}
		catch(Exception ex)
		{
			throw new SafeIsolatedProcessException(
					7L,
					"Error in Isolated Process Manager",
					ex);
		}
	}

	/**
	 * Runs on a listener thread when the PROPERTIES reply arrives; props is text that StrUtils
	 * converts into properties.
	 */
	private void startup(String props)
	{
		try
		{
			m_prop.putAll(StrUtils.covertStringToProperties(props));
			// Process id and pool size come from this process's own arguments and are written back
			// so the merged reply cannot replace them.
			m_prop.setProperty("Process_ID", m_processID);

			m_prop.setProperty("RemoteFactoryPoolSize", String.valueOf(m_factoryPoolSize));
			// Debug system properties are set before any debug object is fetched again below.
			initSysProp();
			SystemSettings.getInstance().addProperty("Process_ID",m_processID);
			SystemSettings.getInstance().addProperty("RemoteFactoryPoolSize", String.valueOf(m_factoryPoolSize));

			// Must come before loadClassLoader, which needs the class-channel topics created here,
			// and before the log topic lookup and writers, which can refer to m_tsession.
			postInitJMS();

			// Looked up without the JNDIRemotePrefix that the other topic names get.
			m_log_topic = m_prop.getProperty("MessageTopicJNDIName");
			m_logTopic = (Topic)m_ctx.lookup(m_log_topic);

			initMessages();

			// Fetched again so the debug object is taken after the writers have been installed.
			m_db = SafeInternalDebug.getDebug(this.getClass());

			loadClassLoader();

			boolean useEncryption = m_prop.getProperty("DisableEncryption").equalsIgnoreCase("false");

			if(useEncryption)
			{
				// On attempt 1 the SafePwd property is tried first; any attempt still without a
				// password reads a line from standard input and tests it. Example: if SafePwd
				// fails and every typed line fails, lines are read on attempts 1 to 4 and the loop
				// ends after the fourth.
				boolean keepAsking = true;
				int attempts = 0;

				BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

				while(keepAsking)
				{
					attempts++;
					if(attempts == 1)
					{
						getSysPasswordFromParameter();
					}

					if(m_sysPwd != null)
					{
						keepAsking = false;
					}
					else
					{
						System.out.println("Waiting for password");
						m_sysPwd = stdin.readLine();
						checkSecurity();
						if(attempts > 3)
						{
							keepAsking = false;
						}
					}
				}

				if(m_sysPwd == null)
				{
					System.out.println("Correct password required");
					// The process ends with status 0 without sending ACCEPTING.
					System.exit(0);
				}
			}
			else
			{
				// With encryption off, password types pass through unconverted on all four
				// converters.
				m_conv.setConverter("Password", ConvPassThrough.INSTANCE);
				m_conv.setConverter("com.lanlaria.utils.security.Password", ConvPassThrough.INSTANCE);

				m_convrecv.setConverter("Password", ConvPassThrough.INSTANCE);
				m_convrecv.setConverter("com.lanlaria.utils.security.Password", ConvPassThrough.INSTANCE);

				m_convsend.setConverter("Password", ConvPassThrough.INSTANCE);
				m_convsend.setConverter("com.lanlaria.utils.security.Password", ConvPassThrough.INSTANCE);

				m_convsubmit.setConverter("Password", ConvPassThrough.INSTANCE);
				m_convsubmit.setConverter("com.lanlaria.utils.security.Password", ConvPassThrough.INSTANCE);
			}

			// Converters are final before SubmitCall and the parsers are given them.
			SubmitCall.setConverter(m_convsubmit);

			m_x2cParser = new Xml2ClassParser(m_convrecv);
			m_c2xParser = new Class2XmlParser(m_convsend);

			m_db.out("********************************************************************************", 1 );
			m_db.out("Safe Server Isolated Process Manager Version :" + VERSION, 1 );
			m_db.out("********************************************************************************", 1 );
			// Status turns ACCEPTING only after the factory exists; calls that arrive earlier get
			// NOTYETACCEPTING.
			m_safeWrkFact = new SafeWorkerFactory(m_factoryPoolSize, this);
			m_manager_status = ACCEPTING;

			Properties prop = new Properties();
			prop.setProperty("pid", m_processID);
			prop.setProperty("cmd", "ACCEPTING");
			m_SubmitSysMsg.send("ACCEPTING", prop);

			SafeLogger.log("Started Safe Server Isolated Process Manager Version :" + VERSION + ": Process ID :" + m_processID );
			System.out.println("Started Safe Server Isolated Process Manager Version :" + VERSION + ": Process ID :" + m_processID );
		}
		catch (Exception ex)
		{
			// Any startup failure stops the listener loops through quit(true), and the listeners
			// then end the process.
			ex.printStackTrace(System.out);
			quit(true);
		}
	}

	private void initMessages()
	{
		try
		{
			// Publishes the process id with each ':' replaced by '_'; a failure is ignored.
			System.setProperty("com.lanlaria.safe.localprocessid", XString.replace(m_processID, ":", "_", true));
		}
		catch(Exception ex)
		{


		}

		 // WritersIsolated holds one writer per line, written as ClassName(arg1,arg2); literal
		 // backslash-n sequences are turned into real newlines first.
		 m_writers = m_prop.getProperty("WritersIsolated");


		 try
		 {
			 m_writers = XString.replace(m_writers,"\\n", "\n", true);
		 }
		  catch(XStringException xe) {System.err.println("Error replacing the \\\\n with \\n in writer list");}

		 Iterator writerIter = StrUtils.vectSplit(m_writers, "\n").iterator();

		 Vector logWriters = new Vector();
		 Vector debugWriters = new Vector();
		 Vector safeLogWriters = new Vector();
		 Vector safeDebugWriters = new Vector();

		while(writerIter.hasNext())
		{
			Constructor construct=null;
			try
			{

				String writerLine=(String)writerIter.next();
				// Text before '(' is the class name; text between '(' and ')' is split on commas
				// into constructor arguments.
				String writerClass=writerLine.substring(0, writerLine.indexOf("("));
				Vector ctorArgs=StrUtils.vectSplit(writerLine.substring(writerLine.indexOf("(") + 1, writerLine.indexOf(")")), ",");
				Class writerCls=this.getClass().getClassLoader().loadClass(writerClass);
				Constructor[] ctors=writerCls.getConstructors();
				construct=null;

				// A constructor is chosen by argument count alone, taking the first match in the
				// order getConstructors returns.
				for(int ci=0; ci < ctors.length; ci++)
				{
					if(ctors[ci].getParameterTypes().length == ctorArgs.size())
					{
						construct = ctors[ci];
						break;
					}
				}

				Iterator argIter = ctorArgs.iterator();
				int argIndex = 0;
				// Records the last Integer constant among the arguments; it decides which writer
				// list the new writer joins, and -1 means none.
				int type = -1;
				Object[] args = new Object[ctorArgs.size()];

				while(argIter.hasNext())
				{
					String arg = (String)argIter.next();

					// A quoted argument loses its first and last characters. A String parameter
					// takes the text as is; a primitive parameter is mapped to its wrapper class
					// and converted through its static valueOf(String), so "5" for an int becomes
					// Integer 5.
					if(arg.startsWith("\""))
					{
						if(construct.getParameterTypes()[argIndex].getName().equals("java.lang.String"))
						{
							args[argIndex] = arg.substring(1, (arg.length() - 1));
						}
						else
						{
							Class paramType = construct.getParameterTypes()[argIndex];

							if(paramType.isPrimitive())
							{
								if(paramType.getName().equals("boolean"))
								{
									paramType = Boolean.class;
								}
								else if(paramType.getName().equals("char"))
								{
									paramType = Character.class;
								}
								else if(paramType.getName().equals("int"))
								{
									paramType = Integer.class;
								}
								else if(paramType.getName().equals("byte"))
								{
									paramType = Byte.class;
								}
								else if(paramType.getName().equals("short"))
								{
									paramType = Short.class;
								}
								else if(paramType.getName().equals("long"))
								{
									paramType = Long.class;
								}
								else if(paramType.getName().equals("float"))
								{
									paramType = Float.class;
								}
								else if(paramType.getName().equals("double"))
								{
									paramType = Double.class;
								}
							}

							args[argIndex] = paramType.getMethod("valueOf", new Class[] {String.class}).invoke(null, new Object[] {arg.substring(1, (arg.length() - 1))});
						}
					}
					else if(arg.indexOf(".") > -1)
					{
						// A dotted argument such as A.B reads the static field B of class A in the
						// com.lanlaria.safe.constants package.
						args[argIndex] = this.getClass().getClassLoader().loadClass("com.lanlaria.safe.constants." + arg.substring(0, arg.indexOf("."))).getField(arg.substring(arg.indexOf(".") + 1)).get(null);

						if(args[argIndex] instanceof Integer)
						{
							type=((Integer)args[argIndex]).intValue();
						}
					}
					else
					{
						// A bare name reads the public field of that name on this manager.
						args[argIndex] = this.getClass().getField(arg).get(this);
					}

					argIndex++;
				}

				Object writerObject=construct.newInstance(args);

				if(writerObject instanceof MessageWriterInterface)
				{
					// Type 3 goes to the log writers, 5 to SafeLogger, 1 to the debug writers and
					// 6 to the internal debug writers; any other value builds the writer but
					// installs it nowhere.
					if(type == 3)
					{
						logWriters.add(writerObject);
					}
					else if(type == 5)
					{
						safeLogWriters.add(writerObject);
					}
					else if(type == 1)
					{
						debugWriters.add(writerObject);
					}
					else if(type == 6)
					{
						safeDebugWriters.add(writerObject);
					}
				}
				else
				{
					System.err.println("Writer was not an implementation of MessageWriterInterface");
				}
			}
			catch(Exception ex)
			{
					// A bad line is printed and skipped, and the remaining lines are still
					// processed.
					ex.printStackTrace();
			}
		}


		// Lists are installed even if empty, replacing any writers set before.
		SafeDebug.setWriters(debugWriters);
		com.lanlaria.safe.api.utils.SafeDebug.setWriters(debugWriters);
		SafeInternalDebug.setWriters(safeDebugWriters);
		SafeLogger.setWriters(safeLogWriters);
		Logger.setWriters(logWriters);
		boolean redirect=false;

		try
		{
			redirect = m_SafeEngineRedirectOutput.equals("true");
		}
		catch(Exception ex) {}

		try
		{
				if(redirect)
				{
						// Both streams write through LoggerWriter into SafeLogger.
						PrintStream errOut = new PrintStream(new WriterOutputStream(new LoggerWriter(SafeLogger.INSTANCE)));
						PrintStream stdOut = new PrintStream(new WriterOutputStream(new LoggerWriter(SafeLogger.INSTANCE)));

						if(errOut != null)
						{
							System.setErr(errOut);
						}

						if(stdOut != null)
						{
							System.setOut(stdOut);
						}
				}
		}
		catch(Exception ex) {System.err.println("Error redirecting output. Using default STD and ERR");}

	}

	/**
	 * Synchronized so messages from the system-topic and call-topic listener threads are handled
	 * one at a time; quit() also takes this monitor before exiting.
	 */
	public synchronized void onMessage(Message msg)
	{
		processMessageReceived(msg);
	}

	/**
	 * Marks the process SUSPECT and sends SUSPECT with the call id at high priority; a send
	 * failure is wrapped with code 1.
	 */
	public void callInLimbo(WorkerEvent e)
		throws SafeException
	{
		try
		{
			m_db.out("Send Suspect worker", 5 );
			m_manager_status = SUSPECT;
			Properties prop = new Properties();
			prop.setProperty("pid", m_processID);
			prop.setProperty("cmd", "SUSPECT");
			prop.setProperty("dest", "QUEUE");
			prop.setProperty("cid", String.valueOf(e.getCall().getId()));
			prop.setProperty("from", "ISOPROC");

			m_SubmitSysMsg.send("SUSPECT", prop, JMSPriorities.HIGH);
		}
		catch(Exception ex)
		{
			throw new SafeIsolatedProcessException(
				1L,
				"Error sending suspect message",
				ex);
		}
	}

	/**
	 * Recognises runtime exceptions from three different SafeRuntimeException classes; null gives
	 * false.
	 */
	public boolean isRuntimeException(Throwable ex)
	{
		return
			(ex instanceof SafeRuntimeException) ||
			(ex instanceof axiom.safe.exceptions.SafeRuntimeException)||
			(ex instanceof com.lanlaria.safe.api.exceptions.SafeRuntimeException);
	}

	/**
	 * Reports the end of a worker's last call in one of three ways: after a runtime exception it
	 * asks to be destroyed and restarted; when SUSPECT, SHUTDOWN or the call status is 11 it sends
	 * the call result and then a stop command; otherwise it sends nothing.
	 */
	public void finalCallCompleted(WorkerEvent e)
		throws SafeException
	{
		try
		{
			Throwable ex = e.getCall().getException();
			m_db.out("IsolatedProcessManager.finalCallCompleted " +
						  "call " + e.getCall().getId() +
						  " status " + CallConstants.toString(e.getCall().getStatus()) +
						  " ex " + ex +
						  " m_manager_status " + m_manager_status, 5);
			if(isRuntimeException(ex))
			{
				m_db.out("IsolatedSubProcessManager.finalCallCompleted: call " + e.getCall().getId() + " exception is a " + ex, 5);
				m_db.out("IsolatedSubProcessManager.finalCallCompleted: call " + e.getCall().getId() + " restarting process", 5);
				Properties prop = new Properties();

				prop.setProperty("pid", m_processID);
				prop.setProperty("cmd", "SHUTDOWNDESTROY");
				prop.setProperty("cid", String.valueOf(e.getCall().getId()));
				// In the restart case the call status sent is 9, and the call itself is not sent
				// back here.
				prop.setProperty("cs", String.valueOf(9));
				prop.setProperty("dest", "QUEUE");
				prop.setProperty("opt", "RESTART");
				m_SubmitSysMsg.send("SHUTDOWNDESTROY", prop, JMSPriorities.CRITICAL);

				m_manager_status = DESTROY;

			}
			else if(
				   (m_manager_status == SUSPECT) ||
				   (m_manager_status == SHUTDOWN) ||
				   (e.getCall().getStatus() == 11)
				  )
			{
				// The status is remapped before it is sent: 7 becomes 15 and 9 becomes 14, and any
				// other value is sent unchanged.
				int stopStatus = e.getCall().getStatus();

				if(stopStatus == 7)
				{
					stopStatus = 15;
				}
				else if(stopStatus == 9)
				{
					stopStatus = 14;
				}

				String cmdName = "";

				// Under SHUTDOWN the cmd property is SHUTDOWNDESTROY; the message text below is
				// "DESTROY" in both cases.
				if(m_manager_status == SHUTDOWN)
				{
					cmdName = "SHUTDOWNDESTROY";
				}
				else
				{
					cmdName = "DESTROY";
				}

				m_db.out("IsolatedSubProcessManager.finalCallCompleted: call " + e.getCall().getId() + " stopping process", 5);

				e.getCall().setCallFinished(System.currentTimeMillis());
				e.getCall().addTiming("ISOS:" + System.currentTimeMillis());
				Properties prop = new Properties();

				prop.setProperty("pid", m_processID);
				prop.setProperty("from", "ISOPROC");
				prop.setProperty("dest", "QUEUE");

				// The call result is sent before the stop command so that it reaches the queue
				// first.
				SubmitCall.send(m_c2xParser.parse(e.getCall()), prop);

				prop = new Properties();

				prop.setProperty("pid", m_processID);
				prop.setProperty("cmd", cmdName);
				prop.setProperty("cid", String.valueOf(e.getCall().getId()));
				prop.setProperty("cs", String.valueOf(stopStatus));
				prop.setProperty("ci", "true");
				prop.setProperty("from", "ISOPROC");
				prop.setProperty("dest", "QUEUE");

				m_SubmitSysMsg.send("DESTROY", prop, JMSPriorities.CRITICAL);

			}

		}
		catch(Exception ex)
		{
			throw new SafeIsolatedProcessException(
				2L,
				"Error sending destroy message",
				ex);
		}
	}

	/**
	 * Delegates to finalCallCompleted and rewraps any failure with code 3.
	 */
	public void aOk(WorkerEvent e)
		throws SafeException
	{
		try
		{
			finalCallCompleted(e);
		}
		catch(Exception ex)
		{
			throw new SafeIsolatedProcessException(
				3L,
				"Error sending accepting message",
				ex);
		}
	}

	/**
	 * Sent when a timeout command names a call id the worker factory does not know.
	 */
	private void sendCallNotFound(int callID)
		throws Exception
	{
		Properties prop = new Properties();
		prop.setProperty("from", "ISOPROC");
		prop.setProperty("dest", "QUEUE");

		prop.setProperty("pid", m_processID);
		prop.setProperty("cmd", "NOTFOUND");
		prop.setProperty("cid", String.valueOf(callID));
		m_SubmitSysMsg.send("NOTFOUND", prop, JMSPriorities.HIGH);
	}

	/**
	 * Announces PROCESSSHUTDOWN with call id -1, ignores JMS send errors, and then starts a
	 * shutdown that asks for a restart.
	 */
	public void classLoaderShutdown()
	{
		try
		{
			Properties prop = new Properties();
			prop.setProperty("pid", m_processID);
			prop.setProperty("cmd", "PROCESSSHUTDOWN");
			prop.setProperty("cid", String.valueOf(-1));
			System.out.println("IsolatedSubProcessManager.classLoaderShutdown cmd PROCESSSHUTDOWN pid " + m_processID + " cid " + String.valueOf(-1));
			m_SubmitSysMsg.send("PROCESSSHUTDOWN", prop);
		}
		catch(javax.jms.JMSException ex)
		{

		}

		shutdown(true);
	}

	//TASK Listener Methods


	public void taskStarted(TaskEvent e)
		throws SafeException
	{
		try
		{
			m_db.out("Send Worker Started", 5);
			// The start time is stamped before STARTED is sent; unlike the system messages, this
			// goes through SubmitCall on the call topic.
			e.getRequest().setCallStarted(System.currentTimeMillis());

			Properties prop = new Properties();
			prop.setProperty("pid", m_processID);
			prop.setProperty("cmd", "STARTED");
			prop.setProperty("from", "ISOPROC");
			prop.setProperty("cid", String.valueOf(e.getRequest().getId()));
			prop.setProperty("dest", "QUEUE");
			SubmitCall.send("STARTED", prop, JMSPriorities.HIGH);
		}
		catch(Exception ex)
		{
			throw new SafeIsolatedProcessException(
				4L,
				"Error sending started message",
				ex);
		}
	}

	public void taskCompleted(TaskEvent e)
		throws SafeException
	{
		try
		{
			m_db.out("Send Call completed", 5);
			e.getRequest().setCallFinished(System.currentTimeMillis());
			e.getRequest().addTiming("ISOS:" + System.currentTimeMillis());

			// Clearing the exception before serializing makes the result read as a success.
			e.getRequest().setException(null);

			Properties prop = new Properties();
			prop.setProperty("pid", m_processID);
			prop.setProperty("from", "ISOPROC");
			prop.setProperty("dest", "QUEUE");

			SubmitCall.send(m_c2xParser.parse(e.getRequest()), prop);
			// Removing this listener means later tasks on the same worker do not call back for
			// this request.
			e.getWorker().removeTaskListener(this); //remove listener
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new SafeIsolatedProcessException(
				5L,
				"Error sending completed message",
				ex);
		}
	}

	public void taskFailed(TaskEvent e, Throwable ex)
		throws SafeException
	{
		try
		{
			m_db.out("Send Call failed", 5);
			Call l_call = e.getRequest();
			boolean sendSuspect = false;

			m_db.out("Isolated{ProcessManager.taskFailed call " + l_call.getId() + " ex " + ex , 5);

			// The result is always sent first; only after that does a runtime exception lead to
			// SUSPECT and a SUSPECT message on the call topic.
			if(isRuntimeException(ex))
			{
				m_db.out("Isolated{ProcessManager.taskFailed call " + l_call.getId() + " set SUSPECT as RuntimeException" , 5);
				sendSuspect = true;
			}

			// Only a SafeException is attached to the call; any other throwable is reported
			// without an exception object.
			if(ex instanceof SafeException)
			{
				l_call.setException((SafeException)ex);
			}

			l_call.setCallFinished(System.currentTimeMillis());
			l_call.addTiming("ISOS:" + System.currentTimeMillis());

			Properties prop = new Properties();
			prop.setProperty("pid", m_processID);
			prop.setProperty("from", "ISOPROC");
			prop.setProperty("dest", "QUEUE");

			SubmitCall.send(m_c2xParser.parse(l_call), prop);
			e.getWorker().removeTaskListener(this);

			if(sendSuspect)
			{
				m_manager_status = SUSPECT;

				prop = new Properties();
				prop.setProperty("from", "ISOPROC");
				prop.setProperty("dest", "QUEUE");
				prop.setProperty("pid", m_processID);
				prop.setProperty("cmd", "SUSPECT");
				prop.setProperty("cid", String.valueOf(e.getRequest().getId()));

				SubmitCall.send("SUSPECT", prop, JMSPriorities.HIGH);
			}
		}
		catch(Exception ex2)
		{
			throw new SafeIsolatedProcessException(
				6L,
				"Error sending failed message",
				ex2);
		}
	}

	/**
	 * Used when dispatching a parsed call throws. Non-Safe exceptions are wrapped with code -1,
	 * the status is forced to 9, and the call is returned at once.
	 */
	public void taskFailed(Call call, Exception ex)
		throws SafeException
	{
		try
		{
			m_db.out("Send Call failed", 5);
			if(ex instanceof SafeException)
			{
				call.setException(ex);
			}
			else
			{
				call.setException(new SafeIsolatedProcessException(
					-1L,
					"Error processing call",
					ex) );
			}

			call.setStatus(9);
			call.setCallFinished(System.currentTimeMillis());
			call.addTiming("ISOS:" + System.currentTimeMillis());

			Properties prop = new Properties();
			prop.setProperty("pid", m_processID);
			prop.setProperty("from", "ISOPROC");
			prop.setProperty("dest", "QUEUE");
			SubmitCall.send(m_c2xParser.parse(call), prop);

		}
		catch(Exception ex2)
		{
			throw new SafeIsolatedProcessException(
				6L,
				"Error sending failed message",
				ex2);
		}
	}

	//Factory INterface Methods
	public Properties getSystemProperties()
	{
		return m_prop;
	}

	public ClassLoader getClassLoader()
	{
		return m_clsldr;
	}

	public JMSTopic getJMSTopic()
	{
		// Returns null; class loading uses the topics built in postInitJMS instead.
		return null;
	}

	public StringConverter getConverter()
	{
		return m_conv;
	}

	public String getLang()
	{
		// Falls back to "en" when DefaultLocale is not set.
		String lang = m_prop.getProperty("DefaultLocale");
		if(lang == null)
		{
			lang = "en";
		}

		return lang;
	}

	/**
	 * Handles commands from IsolatedSystemListener. SubmitCall and the system sender are marked
	 * down first, so later sends go to standard output. SHUTDOWN also stops the worker factory and
	 * prints a marker line; every command ends in quit(false).
	 */
	public void receivedEmergencyCommand(String cmd)
	{
		m_cmd = cmd;
		m_system = "IsolatedSystemListener";
		SubmitCall.jmsDown(System.out);
		m_SubmitSysMsg.jmsDown(System.out);
		System.out.println(cmd + " command received from Emergency Command.");
		if(cmd.equals("KILL") || cmd.equals("QUIT"))
		{
			//close right down.

		}
		else
		if(cmd.equals("SHUTDOWN"))
		{
			m_manager_status = SHUTDOWN;
			m_safeWrkFact.shutdown();
			System.out.println("###SAFEDATASTART###DESTROYED###SAFEDATAEND###");
		}

		quit(false);
	}

	private void receivedCommand(Message msg)
	{
		try
		{
			// Sender and command are kept for the stop message; a missing "from" is recorded as
			// "unknown".
			m_system = msg.getStringProperty("from");

			if(m_system == null)
			{
				m_system = "unknown";
			}

			String cmd = msg.getStringProperty("cmd");
			m_cmd = cmd;
			String pid = null;

			if(msg.propertyExists("pid"))
			{
				pid=msg.getStringProperty("pid");
			}

			// PROPERTIES is accepted in any state but acted on only for this pid; the return stops
			// it reaching the checks below.
			if(cmd.equals("PROPERTIES"))
			{
				if((pid != null) && pid.equals(m_processID))
				{
					try
					{
						startup(((TextMessage)msg).getText());
					}
					catch(Exception ex)
					{
						System.out.println("Exception occured starting up for message received on Safe System Topic.");
						ex.printStackTrace();
						quit(true);
					}
				}
				m_db.out("IsolatedSubProcessManager.receivedCommand " + cmd, 5);
				return;
			}

			m_db.out("IsolatedSubProcessManager.receivedCommand " + cmd, 5);

			// KILL is obeyed with no pid or with this pid, before the STARTING check, so it works
			// during setup.
			if(cmd.equals("KILL"))
			{
				if((pid == null) || pid.equals(m_processID))
				{
					quit(false);
					return;
				}
			}

			// Until startup finishes, every other command is ignored.
			if(m_manager_status == STARTING)
			{
				//still setting up
				return;
			}

			// From here on, commands must name this process explicitly.
			if((pid == null) || !pid.equals(m_processID))
			{
				return;
			}

			if(cmd.equals("ISOPROCSTATUS"))
			{
				Properties prop = new Properties();
				prop.setProperty("pid", m_processID);
				String statusName = "ACCEPTING";

				// An unknown status value would be reported as ACCEPTING, the initial value of
				// statusName.
				switch(m_manager_status)
				{
				case ACCEPTING: statusName = "ACCEPTING";
					break;
				case SUSPECT: statusName = "SUSPECT";
					break;
				case DESTROY: statusName = "DESTROY";
					break;
				case STARTING: statusName = "STARTING";
					break;
				case SHUTDOWN: statusName = "SHUTDOWN";
					break;
				}
				prop.setProperty("cmd", statusName);
				m_SubmitSysMsg.send(statusName, prop);
			}
			else
			if(cmd.equals("QUIT"))
			{
				System.out.println("QUIT command received from Safe System Topic.");
				quit(false);
			}
			else
			if (cmd.equals("RESOURCEKILLED"))
			{
				if (m_manager_status == ACCEPTING)
				{
					m_db.out("Worker has timed out", 5);
				}
				// RESOURCEKILLED passes true and RESOURCE passes false to workerTimedOut; a false
				// result means the call id was unknown, and NOTFOUND is sent.
				if(!m_safeWrkFact.workerTimedOut(Integer.parseInt(msg.getStringProperty("cid")), true))
				{
					//call object not found
					sendCallNotFound(Integer.parseInt(msg.getStringProperty("cid")));
				}
			}
			else
			if (cmd.equals("RESOURCE"))
			{
				if (m_manager_status == ACCEPTING)
				{
					m_db.out("Worker has timed out", 5);
				}
				if(!m_safeWrkFact.workerTimedOut(Integer.parseInt(msg.getStringProperty("cid")), false))
				{
					//call object not found
					sendCallNotFound(Integer.parseInt(msg.getStringProperty("cid")));
				}
			}
			else
			if(cmd.equals("MANAGERSTATUS"))
			{
				try
				{
					// Reports thread count and free and total JVM memory at low priority; failures
					// are ignored.
					int threadCount=Thread.activeCount();
					long freeMem=Runtime.getRuntime().freeMemory();
					long totalMem=Runtime.getRuntime().totalMemory();
					Properties prop = new Properties();
					prop.setProperty("pid", m_processID);
					prop.setProperty("cmd", "SAFEPROCESS");
					prop.setProperty("tc", String.valueOf(threadCount));
					prop.setProperty("fm", String.valueOf(freeMem));
					prop.setProperty("tm", String.valueOf(totalMem));
					m_SubmitSysMsg.send("SAFEPROCESS", prop, JMSPriorities.LOW);
				}
				catch(Exception ignore) {}

			}
			else
			if(cmd.startsWith("PROGRESS"))
			{
				try
				{
					String progress = String.valueOf(m_safeWrkFact.getProgress(Integer.parseInt(msg.getStringProperty("cid"))));

					if(msg.getJMSReplyTo() != null)
					{
						try
						{
							JMSHelper.sendReply(m_tsession, msg.getJMSReplyTo(), progress);
						}
						catch(Exception e)
						{
							System.out.println("Unable to return progress information requested by SAFE.");
						}
					}
					else
					{
						Properties prop = new Properties();
						prop.setProperty("pid", m_processID);
						prop.setProperty("cmd", "CALLPROGRESS");
						m_SubmitSysMsg.send(progress, prop, JMSPriorities.LOW);
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
			if (cmd.equals("CALLSTATUS"))
			{
				try
				{
					// Same reply routing as PROGRESS, answering with the worker factory's status
					// text for the call.
					String status = m_safeWrkFact.getStatus(Integer.parseInt(msg.getStringProperty("cid")));

					if(msg.getJMSReplyTo() != null)
					{
						JMSHelper.sendReply(m_tsession, msg.getJMSReplyTo(), status);
					}
					else
					{
						Properties prop = new Properties();
						prop.setProperty("pid", m_processID);
						prop.setProperty("cmd", "CALLSTATUS");
						m_SubmitSysMsg.send(status, prop, JMSPriorities.LOW);
					}
				}
				catch(Exception ignore) {}
			}
			else
			if(cmd.equals("SHUTDOWN"))
			{
				shutdown(false);
			}
			else
			if(cmd.equals("RESTART"))
			{
				// SUSPECT makes new calls get PROCESSSUSPECT. If idle, DESTROY is sent now;
				// otherwise finalCallCompleted sends it when a call ends, because the status is
				// SUSPECT.
				m_manager_status = SUSPECT;

				if(!m_safeWrkFact.isWorking())
				{
					try
					{
						Properties prop = new Properties();
						prop.setProperty("pid", m_processID);
						prop.setProperty("cmd", "DESTROY");

						m_SubmitSysMsg.send("DESTROY", prop, JMSPriorities.HIGH);
					}
					catch(Exception ex) {}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * With no work running, SHUTDOWNDESTROY is sent at once, with opt RESTART when asked.
	 * Otherwise the factory is shut down, and finalCallCompleted sends SHUTDOWNDESTROY as calls
	 * end under SHUTDOWN.
	 */
	private void shutdown(boolean restart)
	{
		m_manager_status = SHUTDOWN;
		if(!m_safeWrkFact.isWorking())
		{
			try
			{
				Properties prop = new Properties();
				prop.setProperty("pid", m_processID);
				prop.setProperty("cmd", "SHUTDOWNDESTROY");
				if(restart)
				{
					prop.setProperty("opt", "RESTART");
				}
				m_db.out("IsolatedSubProcessManager.shutdown cmd SHUTDOWNDESTROY " +
							  "pid " + m_processID +
							  " restart " + restart, 5);
				m_SubmitSysMsg.send("SHUTDOWNDESTROY", prop, JMSPriorities.HIGH);
			}
			catch(Exception ex)
			{

			}
		}
		else
		{
			System.out.println("IsolatedSubProcessManager.shutdown m_safeWrkFact.shutdown()");
			m_safeWrkFact.shutdown();
		}
	}

	private void quit(boolean restart)
	{
		// Only flags are set; the listener threads notice within their 1000 ms receive timeout and
		// then call quit().
		m_run = false;

		if(restart)
		{
			m_restart = true;
			System.out.println("Quitting process with restart ");
		}
		else
		{
			System.out.println("Quitting process with no restart ");
		}
	}

	private void quit()
	{
		// Exits from a separate thread after 5000 ms, stopping the system listener first. Taking
		// the manager's monitor makes the exit wait for any onMessage still running.
		Thread l_th = new Thread(new Runnable()
				{
					int waittime = 5000;

					public void run()
					{
						System.out.println("IsolatedSubProcessManager.quit waiting " + waittime);
						try{Thread.sleep(waittime);}catch(Exception ex){}
						try{m_isl.shutdown();}catch(Exception ex){}
						synchronized(IsolatedSubProcessManager.this)
						{
							System.out.println("Quit Called on Isolated SUB Process Manager = Exitting.");
							System.exit(0);
						}
					}
				});

		l_th.start();
	}

	private void initCTX()
		throws NamingException
	{
		// Builds the JNDI environment from the system properties the constructor set.
		Hashtable ht = new Hashtable();

		ht.put("java.naming.factory.initial", System.getProperty("java.naming.factory.initial"));
		ht.put("java.naming.provider.url", System.getProperty("java.naming.provider.url"));
		ht.put("java.naming.security.principal", System.getProperty("java.naming.security.principal"));
		ht.put("java.naming.security.credentials", System.getProperty("java.naming.security.credentials"));

		m_ctx = new InitialContext(ht);
	}

	private void initJMS()
		throws NamingException, JMSException
	{
		// I/O Initialisation
		TopicConnectionFactory tconFactory =
			(TopicConnectionFactory)m_ctx.lookup(m_msg_factory);

		TopicConnection tcon =
			tconFactory.createTopicConnection();

		if(m_userClientIds)
		{
			tcon.setClientID(m_serverName + m_processID + "IsolatedSubProcessManagerSystemTopic" + System.currentTimeMillis());
		}

		// This shared session is used for JMSReplyTo answers and by SubmitCall; no subscriber is
		// created on it.
		m_tsession =
			tcon.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

		tcon.start();
	}

	private void postInitJMS()
		throws NamingException, JMSException, SafeException
	{
		// Second listener thread, on the call topic; it feeds the same onMessage as the
		// system-topic listener.
		JMSMessageListenerClass jmlc =
			new IsolatedSubProcessManager.JMSMessageListenerClass(m_prop.getProperty("JNDIRemotePrefix", "") + m_prop.getProperty("CallTopicJNDIName"), m_ctx);

		Thread th = new Thread(jmlc);
		th.start();

		Topic callTopic = (Topic)m_ctx.lookup(m_prop.getProperty("JNDIRemotePrefix", "") + m_prop.getProperty("CallTopicJNDIName"));
		// Results and task messages sent through SubmitCall are published on the call topic using
		// the shared session.
		SubmitCall.setSender(callTopic, m_tsession, m_serverName, "ISOPROC");


		//class loader interface
		m_jtResponderCldr=new JMSTopic();
		// Both objects use the same class-channel name; one is set up only to publish and the
		// other through init, and both go to JMSClassLoader.
		m_jtResponderCldr.initPublisherOnly(
								  m_prop.getProperty("JNDIRemotePrefix", "") + m_prop.getProperty("ClassChannelJNDIName")
									);
		m_jtResponderCldr.setSystemID(m_serverName);

		m_jtCldr=new JMSTopic();
		m_jtCldr.init(
						m_prop.getProperty("JNDIRemotePrefix", "") + m_prop.getProperty("ClassChannelJNDIName"),
						null,
						null
						);

		m_jtCldr.setSystemID(m_serverName);
	}

	private void initSysProp()
	{
		// Each setting is copied in its own try, so a missing property, which makes setProperty
		// throw on the null value, skips only that setting.
		try
		{
			System.setProperty("SafeDebugLevel", m_prop.getProperty("SafeDebugLevel"));
		}
		catch(Exception ex)
		{
		}

		try
		{
			System.setProperty("SafeDebugFilter", m_prop.getProperty("SafeDebugFilter"));
		}
		catch(Exception ex)
		{
		}

		try
		{
			System.setProperty("SafeDebugDisplayDate", m_prop.getProperty("SafeDebugDisplayDate"));
		}
		catch(Exception ex)
		{
		}

		try
		{
			System.setProperty("SafeDebugOutput", m_prop.getProperty("SafeDebugOutput"));
		}
		catch(Exception ex)
		{
		}

		try
		{
			System.setProperty("SafeDebugExcludeFilter", m_prop.getProperty("SafeDebugExcludeFilter"));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void loadClassLoader()
		throws SafeException
	{
		try
		{
			// The class loader is built from this class's loader as parent, the two class-channel
			// topics, this manager and the merged properties; ConvertSafeException is then given
			// the work directory and this loader.
			m_clsldr=new JMSClassLoader(  this.getClass().getClassLoader(),
																		m_jtCldr,
																		m_jtResponderCldr,
																		this,
																		m_prop
																		);
			ConvertSafeException.setFunctionLocation(m_prop.getProperty("SafeWorkerWorkDirectory"));
			ConvertSafeException.setClassLoader(m_clsldr);
		}
		catch(SafeException sex)
		{
			throw sex;
		}
		catch(Exception ex)
		{
			throw new SafeIsolatedProcessException(
				8L,
				"Error loading Classloader",
				ex);
		}
	}

	private void getSysPasswordFromParameter()
	{
		try
		{
			if(m_prop.containsKey("SafePwd"))
			{
				// A result that is not null is tested by checkSecurity, which resets it to null if
				// the converters cannot be built; any exception also leaves it null.
				m_sysPwd = m_skm.decrypt(m_prop.getProperty("SafePwd"), "pass123");
				if(m_sysPwd != null)
				{
					checkSecurity();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			m_sysPwd = null;
		}

	}

	private void checkSecurity()
	{
		try
		{
			// Every converter gets its own ConvPassword built from the same password, key size,
			// algorithm and provider, under both the short and the full Password type names.
			m_conv.setConverter("Password", new ConvPassword(m_sysPwd, m_keySize, m_alog, m_provider));
			m_conv.setConverter("com.lanlaria.utils.security.Password", new ConvPassword(m_sysPwd, m_keySize, m_alog, m_provider));

			m_convsend.setConverter("Password", new ConvPassword(m_sysPwd, m_keySize, m_alog, m_provider));
			m_convsend.setConverter("com.lanlaria.utils.security.Password", new ConvPassword(m_sysPwd, m_keySize, m_alog, m_provider));

			m_convrecv.setConverter("Password", new ConvPassword(m_sysPwd, m_keySize, m_alog, m_provider));
			m_convrecv.setConverter("com.lanlaria.utils.security.Password", new ConvPassword(m_sysPwd, m_keySize, m_alog, m_provider));

			m_convsubmit.setConverter("Password", new ConvPassword(m_sysPwd, m_keySize, m_alog, m_provider));
			m_convsubmit.setConverter("com.lanlaria.utils.security.Password", new ConvPassword(m_sysPwd, m_keySize, m_alog, m_provider));

			if(System.getProperty("com.lanlaria.safe.debug.security", "false").equals("true"))
			{
				// Only a masked marker is printed, never the key.
				System.out.println("ISO System Key  :****");
			}
		}
		catch(Exception ex)
		{
			m_sysPwd = null;
			ex.printStackTrace();
		}
	}



	public void processMessageReceived(Message msg)
	{
		try
		{
			// A message with a cmd property is a command; otherwise only text containing "<SAFE>"
			// is treated as call XML, and anything else is dropped.
			if(msg.propertyExists("cmd"))
			{
				receivedCommand(msg);
			}
			else
			{
				TextMessage l_omsg = (TextMessage)msg;
				String l_data = l_omsg.getText();

				if (l_data != null && l_data.indexOf("<SAFE>")>-1)
				{
					Call[] call = null;
					try
					{
						synchronized(m_currentlyProcessing)
						{
							// parse stores its result inside the parser, so parse and getCall must
							// run under one lock.
							synchronized(m_x2cParser)
							{
								m_x2cParser.parse(l_data, false);
								call = m_x2cParser.getCall();
							}
							// A message holding more than one call is dropped without a reply; an
							// empty array fails on call[0] and ends in the generic catch.
							if(call.length <= 1)//reject if transaction call
							{
								// Only ACCEPTING runs the call; the other states send the call id
								// back with NOTYETACCEPTING, PROCESSSHUTDOWN or PROCESSSUSPECT.
								if (m_manager_status == ACCEPTING)
								{
									m_db.out("Call received callID :" + call[0].getId(), 5);
									call[0].addTiming("ISOR:" + System.currentTimeMillis());
									SafeWorker wrk = m_safeWrkFact.getWorker(this);
									wrk.execute(call[0]);
								}
								else
								if(m_manager_status == STARTING)
								{
									//sub process is not ready
									Properties prop = new Properties();
									prop.setProperty("pid", m_processID);
									prop.setProperty("cmd", "NOTYETACCEPTING");
									prop.setProperty("cid", String.valueOf(call[0].getId()));
									m_SubmitSysMsg.send("NOTYETACCEPTING", prop);
								}
								else
								if(m_manager_status == SHUTDOWN)
								{
									//sub process is not ready
									Properties prop = new Properties();
									prop.setProperty("pid", m_processID);
									prop.setProperty("cmd", "PROCESSSHUTDOWN");
									prop.setProperty("cid", String.valueOf(call[0].getId()));
									m_SubmitSysMsg.send("PROCESSSHUTDOWN", prop);
								}
								else
								{
									//sub process is not ready
									Properties prop = new Properties();
									prop.setProperty("pid", m_processID);
									prop.setProperty("cmd", "PROCESSSUSPECT");
									prop.setProperty("cid", String.valueOf(call[0].getId()));
									m_SubmitSysMsg.send("PROCESSSUSPECT", prop);
								}
							}
						}
					}
					catch(SafeException se)
					{
						// The failed call is taken again from the parser and reported through
						// taskFailed, which marks it with status 9.
						taskFailed(m_x2cParser.getCall()[0], se);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						SafeLogger.log(ex);
					}
				}
				l_omsg = null;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		msg = null;
	}

	/**
	 * Updates the debug level here, in the system property, in the worker factory and in the call
	 * parser.
	 */
	public void changeDebugLevel(int dbLvl)
	{
		m_db.setDebugLevel(dbLvl);
		System.setProperty("SafeDebugLevel", String.valueOf(dbLvl));
		m_safeWrkFact.changeDebugLevel(dbLvl);
		m_x2cParser.changeDebugLevel(dbLvl);
	}

	public void changeDebugFilter(String dbFlt)
	{
		m_db.setFilter(dbFlt);
		System.setProperty("SafeDebugFilter", dbFlt);
		m_safeWrkFact.changeDebugFilter(dbFlt);
		m_x2cParser.changeDebugFilter(dbFlt);
	}

	/**
	 * Unlike the other two, this method does not update a system property.
	 */
	public void changeExcludeDebufFilter(String dbFlt)
	{
		m_db.setExFilter(dbFlt);
		m_safeWrkFact.changeExcludeDebufFilter(dbFlt);
		m_x2cParser.changeExcludeDebufFilter(dbFlt);
	}



	/**
	 * Each instance owns one connection, session and subscriber on one topic, rebuilds them after
	 * errors, and stops the whole process when its loop ends.
	 */
	class JMSMessageListenerClass implements Runnable
	{

		TopicConnectionFactory lcm_tconFactory;
		TopicConnection lcm_tcon;
		TopicSession lcm_tsession;
		TopicSubscriber lcm_tsubscriber;
		Topic lcm_topic;
		String lcm_JNDITopicName;
		Context lcm_ctx;

		public JMSMessageListenerClass(String JNDITopicName, Context ctx)
		{
			lcm_JNDITopicName = JNDITopicName;
			lcm_ctx=ctx;
		}

		private void setupJMS()
			throws Exception
		{
				//get JMS Connection
			lcm_tconFactory =
				(TopicConnectionFactory)lcm_ctx.lookup(m_msg_factory);

			// Uses the outer class's connection factory name and client id setting; the topic
			// itself is looked up through the outer context.
			lcm_tcon =
				lcm_tconFactory.createTopicConnection();

			if(m_userClientIds)
			{
				lcm_tcon.setClientID(m_serverName + m_processID + "IsolatedSubProcessManagerMessageReceiver" + lcm_JNDITopicName + System.currentTimeMillis());
			}
				//create JMS session
			lcm_tsession =
				lcm_tcon.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

			lcm_topic =
				(Topic)m_ctx.lookup(lcm_JNDITopicName);

			lcm_tsubscriber =
				lcm_tsession.createSubscriber(lcm_topic);

			m_db.out("IsolatedProcess.JMSMessageListenerClass listening on " + lcm_JNDITopicName, 5);

			lcm_tcon.start();
		}

		/**
		 * Each close runs in its own try so that one failure does not skip the rest; on the first
		 * setup the fields are still null and the errors are ignored.
		 */
		private void shutdownJMS()
		{
			try
			{
				lcm_tcon.stop();
			}
			catch(Exception ex)
			{}

			try
			{
				lcm_tsubscriber.close();
			}
			catch(Exception ex)
			{}

			try
			{
				lcm_tsession.close();
			}
			catch(Exception ex)
			{}

			try
			{
				lcm_tcon.close();
			}
			catch(Exception ex)
			{}
		}


		public void run()
		{
			Message msg=null;
			int err = 0;
			// error starts true, so the first pass sets up JMS before receiving anything.
			boolean error = true;

			while(m_run)
			{
				try
				{
					if(error)
					{
						shutdownJMS();
						setupJMS();
						// Set after every successful setup, including reconnects; the notify wakes
						// the constructor's wait.
						m_jmsup = true;

						try
						{
							synchronized(IsolatedSubProcessManager.this)
							{
								IsolatedSubProcessManager.this.notify();
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}

						err = 0;
						error = false;
					}

					// A one-second timeout lets the loop check m_run every second even when no
					// messages arrive.
					msg=lcm_tsubscriber.receive(1000);

					// Only messages for this server, destination ISOPROC and this process id get
					// through; everything else is discarded here.
					if(msg != null &&
					    msg.propertyExists("sid") &&
					    msg.propertyExists("dest") &&
					    msg.propertyExists("pid") &&
					    msg.getStringProperty("sid").equals(m_serverName) &&
					    msg.getStringProperty("dest").equals("ISOPROC") &&
					    msg.getStringProperty("pid").equals(String.valueOf(m_processID))
					   )
					{
						onMessage(msg);
					}
				}
				catch(Exception ex)
				{
					err++;
				}

				// The count is reset only by a successful reconnect. For example, three failed
				// receives set err to 3 and ask for a reconnect; if setup then keeps failing, err
				// reaches 7 and the loop stops with restart set.
				if(err == 3)
				{
					error = true;
				}

				if(err > 6)
				{
					// m_run is shared, so a listener that gives up also stops the other listener.
					m_run = false;
					m_restart = true;
				}
			}

			if(m_restart)
			{
				if(err > 6)
				{
					System.out.println("JMSMessageListenerClass class has stopped due to JMS error");
				}
				else
				{
					System.out.println("JMSMessageListenerClass class has stopped due to classloader update required");
				}
				System.out.println("Restarting IsolatedProcess");
				// This marker line on standard output reports lost communication.
				System.out.println("###SAFEDATASTART###LOSTCOMMS###SAFEDATAEND###");
			}
			else
			{
				System.out.println("JMSMessageListenerClass class has been stopped by " + m_cmd + " request from " + m_system);
			}

			// Every listener calls quit() on exit; the first call ends the JVM after its delay.
			quit();
		}//end run
	}//end JMSMessageListenerClass
}
