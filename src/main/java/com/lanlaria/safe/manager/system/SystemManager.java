/*
 * Builds and runs the Safe server core as one shared instance. The static initialiser calls init,
 * which does the following in order: loads system properties from a config bean, copies debug
 * settings into JVM properties, opens the JMS topic session, builds message writers by reflection
 * and layers the class loaders. It then sets up the key manager when encryption is on and creates
 * the resource, queue, process and node managers plus background startup and stats threads.
 * Failures in init are stored rather than thrown, so callers read getStartUpException or
 * checkSystem. The key and password fields are shared by the password, key-pair and system-key
 * methods. changeSystemKey and changeSafeKeyPair re-key each listed user in a background
 * UpdateSystemKey thread guarded by the securityUpdating flag.
 */
package com.lanlaria.safe.manager.system;

import com.lanlaria.safe.core.ejb.ResourceServerHome;
import com.lanlaria.safe.core.ejblocal.DBCommsLocal;
import com.lanlaria.safe.core.ejblocal.DBCommsLocalHome;
import com.lanlaria.safe.core.ejblocal.ResourceServerLocalHome;
import com.lanlaria.safe.core.ejblocal.SystemConfigLocal;
import com.lanlaria.safe.core.ejblocal.SystemConfigLocalHome;
import com.lanlaria.safe.exceptions.SafeEngineException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SystemManagerException;
import com.lanlaria.safe.jms.TopicManager;
import com.lanlaria.safe.manager.FunctionJarClassLoader;
import com.lanlaria.safe.manager.node.NodeManager;
import com.lanlaria.safe.manager.process.ProcessManager;
import com.lanlaria.safe.manager.queue.BatchCallLoader;
import com.lanlaria.safe.manager.queue.QueueManager;
import com.lanlaria.safe.manager.resource.ResourceJMSBean;
import com.lanlaria.safe.manager.resource.ResourceManager;
import com.lanlaria.safe.objects.SafeSystemPropertiesObject;
import com.lanlaria.safe.stats.SafeStatistics;
import com.lanlaria.safe.utils.ConvertSafeException;
import com.lanlaria.safe.utils.FileResourceServer;
import com.lanlaria.safe.utils.Logger;
import com.lanlaria.safe.utils.LoggerWriter;
import com.lanlaria.safe.utils.MessageWriter;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.SafeKeyManager;
import com.lanlaria.safe.utils.SafeLogger;
import com.lanlaria.safe.utils.SubmitCall;
import com.lanlaria.safe.utils.writers.MessageWriterInterface;
import com.lanlaria.safe.utils.xsl.Transform;
import com.lanlaria.safe.xml.StringConverterSafe;
import com.lanlaria.safe.xml.Xml2ClassParser;
import com.lanlaria.utils.DateAppenderStream;
import com.lanlaria.utils.Debug;
import com.lanlaria.utils.StrUtils;
import com.lanlaria.utils.WriterOutputStream;
import com.lanlaria.utils.XString;
import com.lanlaria.utils.XStringException;
import com.lanlaria.utils.conv.StringConverter;
import com.lanlaria.utils.conv.converters.ConvPassThrough;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.xalan.Version;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Initialise and manage the running of Safe: system properties, JMS, message
 * writers, encryption keys, resources, queues, processes and nodes.
 */
public class SystemManager
{
	/**
	 * Created during class initialisation by a constructor that does nothing, so the object holds
	 * only field defaults until the static block below runs init.
	 */
	public final static SystemManager INSTANCE = new SystemManager();

	// The work starts once INSTANCE is set, since the parts it starts read INSTANCE.
	static
	{
		// init catches its own exceptions into startUpException, so a bad configuration does not
		// make loading this class fail.
		INSTANCE.init();
	}

	/**
	 * Built by loadClassLoader: a FunctionJarClassLoader over the worker work directory whose
	 * parent loads from the device directory. getSystemClassDetails and ClassRequestBean use it.
	 */
	private ClassLoader m_clsldr;

	private SafeStatistics m_safeStats;

	/**
	 * Topic named by MessageTopicJNDIName, which redirectOutput writes to. It is public so a
	 * writer spec in WritersSafe can pass it by field name, since initMessages resolves bare names
	 * with getField, which only sees public fields.
	 */
	public Topic m_logTopic;

	/**
	 * Non-transacted, auto-acknowledge session from initJMS, shared with SubmitCall and
	 * redirectOutput's writers. It is public for the same field-name lookup in initMessages.
	 */
	public TopicSession m_tsession;

	private TopicConnectionFactory m_tconFactory;

	private TopicConnection m_tcon;

	private ProcessManager m_processMgr;

	/**
	 * JNDI context from initJMS, public so writer specs can name it.
	 */
	public Context m_ctx;

	private ResourceManager m_rceMgr;

	private QueueManager m_queMan;

	private BatchCallLoader m_batchCallLdr;

	private NodeManager m_nm;

	private TopicPublisher m_tpublisher;

	private Topic m_topic;

	/**
	 * Config bean from initSystemSettings. It is the source of m_sysProp and the place parameter
	 * and key changes are written, and saveSystemProperties persists them.
	 */
	private SystemConfigLocal m_sc;

	private SafeSystem m_safeSys;
	
	/**
	 * Error translations parsed from SafeErrorFile by loadErrorLanguage; null until that runs.
	 */
	private Hashtable m_languageTrans = null;
	
	/**
	 * Label translations from SafeTranslationFile, keyed by locale string followed by section
	 * name, and read by translate.
	 */
	private Hashtable m_labelTrans = null;

	private Properties m_sysProp = null;

	private StringConverter m_strConv = null;

	/**
	 * Private key string from the connector's "privatekey" parameter. changeSafePassword
	 * re-encrypts it and changeSafeKeyPair replaces it.
	 */
	private String m_prk64 = null;

	/**
	 * Public key string from the connector's "publickey" parameter, replaced by changeSafeKeyPair.
	 */
	private String m_puk64 = null;

	/**
	 * Value of the connector's "systemkey" parameter, which checkSecurity hands to the key manager
	 * with the key pair and password to derive m_sysKey.
	 */
	private String m_sysPwd64 = null;

	/**
	 * Unlocked system key; null means locked, which haveSysKey reports as false while encryption
	 * is on.
	 */
	private String m_sysKey = null;

	/**
	 * Plain Safe password, decrypted from SafePwd or set by setSafePassword. checkSecurity clears
	 * it together with m_sysKey when derivation fails.
	 */
	private String m_sysPwd = null;

	/**
	 * Default used when the SafePath property is absent.
	 */
	private String m_safePath = "/safe/console";

	/**
	 * Default used when the Theme property is absent.
	 */
	private String m_theme = "axiom";

	private SafeKeyManager m_skm = null;

	/**
	 * True while a key update runs. It is set under this object's lock by the two key-changing
	 * methods and cleared by the worker at the end of run, or by the caller's catch if the worker
	 * could not be started.
	 */
	private volatile boolean securityUpdating = false;

	private JMSStatsResponder m_statsResponder = null;

	/**
	 * Latest key-update job. It stays set after the run ends, so the final progress and errors can
	 * still be read.
	 */
	private UpdateSystemKey m_usk;

	private ResourceJMSBean rjb = null;

	private ClassRequestBean crb = null;

	/**
	 * Start time in milliseconds, used as this server's serial and handed to NodeManager.
	 */
	private long serverserialID = System.currentTimeMillis();

	/**
	 * Home looked up in initSystemSettings; getConnectorManager creates the DBComms bean from it
	 * on first use.
	 */
	private DBCommsLocalHome m_dbcomm = null;
	
	private Transform m_systemTransfom = null;

	/**
	 * Starts true. init then sets it from DisableEncryption and turns it off when the key manager
	 * cannot be built or the algorithm or provider disagree with the database.
	 */
	private boolean useEncryption = true;

	private DBCommsLocal m_dbComms;

	/**
	 * First startup failure; non-null means part of init did not complete.
	 */
	private Exception startUpException =  null;

	/**
	 * The console streams are captured here and in oldOut by initMessages before any redirection,
	 * so redirectOutput(false) can restore them.
	 */
	private PrintStream oldErr = null;

	private PrintStream oldOut = null;

	/**
	 * Theme resource server chosen by getRServer: a local bean, a remote bean or a file-based
	 * fallback. It is passed into the system Transform.
	 */
	private static Object m_rs;

	private Locale locale = null;
	
	private Debug db;
	
	private SystemManager()
	{
	}

	private void init()
	{

		try
		{
			// Order matters: properties must be loaded before initSysProp, initJMS and
			// initMessages read them, and the debug object is fetched only after initMessages has
			// registered the debug writers.
			initSystemSettings(); 
			initSysProp();
			initJMS(); 
			initMessages();
			
			db = SafeInternalDebug.getDebug(this.getClass());

			loadClassLoader(); 
			
			// Encryption stays on only when the value equals "false" ignoring case. If the
			// property is absent, getProperty returns null, the call throws, and init records a
			// startup exception.
			useEncryption = m_sysProp.getProperty("DisableEncryption").equalsIgnoreCase("false");

			if (useEncryption)
			{
				// The key pair and system key come from the connector bean's stored parameters,
				// not from the properties.
				Properties prop = this.getConnectorManager().getInitialParameters();

				this.setPublicKey(prop.getProperty("publickey"));

				this.setPrivateKey(prop.getProperty("privatekey"));

				this.setSystemKey(prop.getProperty("systemkey"));


				int keySize = Integer.parseInt(m_sysProp.getProperty("SecurityKeySize"));

				String alog = m_sysProp.getProperty("PBEAlgorithm");

				String provider = m_sysProp.getProperty("PBEProvider");


				// Collects one line per mismatch between the stored and configured algorithm and
				// provider, and empty means both match. For example, the same algorithm with a
				// different provider leaves one line and encryption is turned off.
				String checkDB = "";

				if (!prop.getProperty("algorithm").equals(alog))
				{
					checkDB = "Algorithm in Safe System Properties do not match DB\n";
				}

				if (!prop.getProperty("provider").equals(provider))
				{
					checkDB += "Provider in Safe System Properties do not match DB\n";
				}

				if (checkDB.length() == 0)
				{

					db.out("Getting initial parameters", 5);

					if (m_prk64 != null)
					{
						db.out("Keys set", 5);
					}
					else
					{
						db.out("Keys not set", 5);
					}


					// Stays true only when the key manager was built, so the password step never
					// runs without m_skm.
					boolean dontSkip = true;

					try
					{
						m_skm = new SafeKeyManager(keySize, alog, provider);
					} 
					catch (Exception ex)
					{
						Logger.log(ex, "Encryption subsystem failed to start. Disabling Encryption");
						m_sysProp.setProperty("DisableEncryption", "true");
						useEncryption = false;
						dontSkip = false;
					}


					if (dontSkip)
					{
						try
						{
							// Decrypts SafePwd if present and tries to unlock the system key. On
							// failure only the DisableEncryption property is set, and
							// useEncryption stays true.
							getSysPasswordFromParameter();

							db.out("Getting password from parameter and key is " + (haveSysKey()?"Set":"Not set"), 5);
						}
						catch (SafeException sex)
						{
							SafeLogger.log(sex, "Encryption Disabled");
							m_sysProp.setProperty("DisableEncryption", "true");
						}
					}

				}
				else
				{
					SafeLogger.log("Encryption Disabled because " + checkDB);
					m_sysProp.setProperty("DisableEncryption", "true");
					useEncryption = false;
				}
			}
			else
			{
				SafeLogger.log("Safe System Property DisableEncryption set to true. Disabling Encryption.");
			}

			// Password types pass through the converter unchanged; the key-changing methods set
			// the same converters again before re-keying users.
			m_strConv = new StringConverterSafe();
			m_strConv.setConverter("Password", ConvPassThrough.INSTANCE);
			m_strConv.setConverter("com.lanlaria.utils.security.Password", ConvPassThrough.INSTANCE);

			m_rceMgr = new ResourceManager(m_sysProp);

			try
			{
				// A queue manager failure becomes the startup exception, but init carries on with
				// the remaining parts.
				m_queMan = new QueueManager(m_rceMgr, this);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				startUpException = new SystemManagerException(2, "Error initiating SafeManager", ex);
			}


			// The batch loader is created only when EnableBatchSystem is exactly "true";
			// StartupClass and stopSafe check the same property before using it.
			if (m_sysProp.getProperty("EnableBatchSystem", "false").equals("true"))
			{
				try
				{
					m_batchCallLdr = new BatchCallLoader(this); 
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}


			try
			{
				// Failures here and for the process and node managers are only printed, leaving
				// the field null for its getter.
				m_safeSys = new SafeSystem();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			

			try 
			{
				// A missing or non-"true" PreloadNode value gives a Boolean false.
				m_processMgr = new ProcessManager(new Boolean(m_sysProp.getProperty("PreloadNode")), m_rceMgr);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}

			// Configured path and theme override the field defaults only when present.
			m_safePath = m_sysProp.getProperty("SafePath", m_safePath);

			m_theme = m_sysProp.getProperty("Theme", m_theme);

			
			try
			{
				m_nm = new NodeManager(serverserialID);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			

			// StartupClass holds this object's monitor while it runs, so changeSystemKey and
			// changeSafeKeyPair wait for it to finish before they can start.
			StartupClass sc = new StartupClass(m_queMan);

			m_statsResponder = new JMSStatsResponder(m_strConv);

			Thread th2 = new Thread(m_statsResponder);

			Thread th = new Thread(sc);

			th.start();

			th2.start();

			rjb = new ResourceJMSBean(m_rceMgr);

			crb = new ClassRequestBean(m_clsldr);

			startup(); 

			loadErrorLanguage(); 

			loadLabelLanguage(); 

			// Must come before the Transform is built, because the Transform receives m_rs.
			getRServer(); 

			m_systemTransfom = new Transform(m_rs);
			
		} 
		catch (SafeException sex)
		{
			sex.printStackTrace();
			startUpException = sex;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			startUpException = new SystemManagerException(2, "Error initiating SafeManager", ex);
		}
	}

	public String getTheme()
	{
		return m_theme;
	}

	public Exception getStartUpException()
	{
		return startUpException;
	}

	/**
	 * Returns the startup exception's full stack trace plus a newline, or an empty string when
	 * startup succeeded.
	 */
	public String checkSystem()
	{
		StringBuffer sb = new StringBuffer();
		
		
		if (startUpException != null)
		{
			StringWriter sw = new StringWriter();
			
			startUpException.printStackTrace(new PrintWriter(sw));
			
			sb.append(sw.toString() +"\n");
		}
		
		return sb.toString();
	}

	public Properties getSystemProperties()
	{
		return m_sysProp;
	}
	
	public Transform getTransform()
	{
		return m_systemTransfom;
	}
	
	public Object getResourceServer()
	{
		return m_rs;
	}
	
	/**
	 * Tries a local ResourceServer bean, then a remote one narrowed through RMI-IIOP, then a
	 * FileResourceServer over SafeThemesDir, and each failure falls through to the next.
	 */
	private void getRServer()
			throws SafeException
	{

		try
		{
			InitialContext l_ctx =  new InitialContext();

			 

			try
			{
				m_rs = ((ResourceServerLocalHome) l_ctx.lookup("java:comp/env/ResourceServerLocal")).create();
			}
			catch (Exception ex)
			{

				try
				{
					m_rs = null;

					Object obj = l_ctx.lookup("ResourceServer");

					m_rs = ((ResourceServerHome) PortableRemoteObject.narrow(obj, ResourceServerHome.class)).create();
				}
				catch (Exception ex2)
				{
					m_rs = null;
					m_rs = new FileResourceServer(m_sysProp.getProperty("SafeThemesDir"));
				}
			}

		}
		catch (Exception ex)
		{
			// Reached when the InitialContext cannot be created or the file-based fallback itself
			// throws.
			throw new SafeEngineException(12, "Error finding themes", ex);
		}

		return;
	}

	public ClassLoader getClassLoader()
	{
		return m_clsldr;
	}

	public long getServerSerial()
	{
		return serverserialID;
	}

	public ResourceManager getResourceManager()
	{
		return m_rceMgr;
	}

	public ProcessManager getProcessManager()
	{
		return m_processMgr;
	}

	public QueueManager getQueueManager()
	{
		return m_queMan;
	}

	public SafeSystem getSafeSystem()
	{
		return m_safeSys;
	}

	/**
	 * Unlike getSystemProperties this never returns null. Before config is loaded it hands back a
	 * fresh, unshared Properties, so writes to it are not kept.
	 */
	public Properties getSysProps()
	{
		if (m_sysProp == null)
		{
			return new Properties();
		}
		else
		{
			return m_sysProp;
		}
	}


	/**
	 * Creates the DBComms bean once and caches it. Any failure, including a home that was never
	 * looked up, is wrapped as SystemManagerException -1.
	 */
	public DBCommsLocal getConnectorManager()
			throws SafeException
	{

		try
		{

			if (m_dbComms == null)
			{
				m_dbComms = m_dbcomm.create();
			}

			return m_dbComms;

		}
		catch (Exception ex)
		{
			throw new SystemManagerException(-1, "Error getting DBComms session bean", ex);
		}
	}

	public void setPublicKey(String pubk)
	{
		m_puk64 = pubk;
	}

	public void setPrivateKey(String prik)
	{
		m_prk64 = prik;
	}

	public void setSystemKey(String sysk)
	{
		m_sysPwd64 = sysk;
	}

	/**
	 * Sets the password and rederives the system key. Only when that succeeds does it store the
	 * password, encrypted by the key manager, as SafePwd locally and in the config bean, and then
	 * persist the config.
	 */
	public void setSafePassword(String safePwd)
			throws Exception
	{

		m_sysPwd = safePwd;

		checkSecurity();

		if (m_sysKey != null)
		{
			m_sysProp.setProperty("SafePwd", m_skm.encrypt(safePwd, "pass123"));

			m_sc.setParameter("SafePwd", m_skm.encrypt(safePwd, "pass123"));

			m_sc.saveSystemProperties();
		}
	}

	public String getSafeParametersAsXML()
			throws Exception
	{
		return m_sc.getSystemDefaultsAndValuesAsXML();
	}

	public void setSafeSystemParameter(String key, String data)
			throws Exception
	{
		m_sc.setParameter(key, data);
	}

	public void storeSafeParameters()
			throws Exception
	{

		m_sc.saveSystemProperties();
	}

	/**
	 * Reloads properties from the config bean, reapplies the stored password, then the debug level
	 * and both filters. A missing or non-numeric SafeDebugLevel is skipped without a message.
	 */
	public void propertiesChanged()
			throws Exception
	{
		m_sysProp = m_sc.getProperties();

		getSysPasswordFromParameter();

		try
		{
			this.changeDebugLevel(Integer.parseInt(m_sysProp.getProperty("SafeDebugLevel")));
		}
		catch (Exception ex)
		{
		}

		try
		{
			this.changeDebugFilter(m_sysProp.getProperty("SafeDebugFilter"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			this.changeExcludeDebufFilter(m_sysProp.getProperty("SafeDebugExcludeFilter"));
		}
		catch (Exception ex)
		{
		}

	}

	/**
	 * True when the key is unlocked or encryption is off, since no key is then needed; false only
	 * when encryption is on and the key is locked.
	 */
	public boolean haveSysKey()
	{

		if (m_sysKey != null)
		{
			return true;
		}
		else
		{
			if (useEncryption)
			{
				return false;
			}
			else
			{
				return true;
			}
		}	

	}

	public void resetSysKey()
	{
		m_sysKey = null;

		m_sysPwd = null;
	}


	public int getCallID()
			throws SafeException
	{

		return getConnectorManager().getCallID();
	}

	public StringConverter getConverter()
	{
		return m_strConv;
	}
	
	/**
	 * Accepts a two-character language such as "en" or a five-character form such as "en_GB".
	 * Characters 0-1 become the language and 3-4 the country, so "en_GB" gives en and GB. Any
	 * other length returns null.
	 */
	public Locale getLocale(String language) {
		Locale locale = null;
		if (language.length() == 2) {
			locale = new Locale(language.substring(0, 2)); }
		if (language.length() == 5) { 
			locale = new Locale(language.substring(0, 2),
					language.substring(3, 5)); }
		return locale;
	}
	
	public Locale getDefaultLocale() {
		String lang = getSysProps().getProperty("DefaultLocale");
		return getLocale(lang);
	}
	
	/**
	 * Falls back to DefaultLocale when InternalLocale is unset; getConsoleLocale follows the same
	 * rule.
	 */
	public Locale getInternalLocale() {
		String lang = getSysProps().getProperty("InternalLocale");
		if (lang == null) {
			return getLocale(getSysProps().getProperty("DefaultLocale"));
		}
		return getLocale(lang);
	}
	
	public Locale getConsoleLocale() {
		String lang = getSysProps().getProperty("ConsoleLocale");
		if (lang == null) {
			return getLocale(getSysProps().getProperty("DefaultLocale"));
		}
		return getLocale(lang);
	}
	
	/**
	 * Locale.toString gives forms like "en_GB", which getLocale reads back. Before config is
	 * loaded getSysProps returns a throwaway object and the value is lost.
	 */
	public void setConsoleLocale(Locale loc) {
		getSysProps().setProperty("ConsoleLocale", loc.toString());
	}
	
	public void setInternalLocale(Locale loc) {
		getSysProps().setProperty("InternalLocale", loc.toString());
	}
	
	public String getLangType() {
		return getConsoleLocale().getLanguage();
	}
	
	/**
	 * Short date with medium time in the console locale, in the JVM default time zone.
	 */
	public String localeDateTime(long timeMillis) {
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, getConsoleLocale());
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(timeMillis);
		return dateFormat.format(calendar.getTime());
	}
	
	/**
	 * Stores the console locale, then chooses the internal locale from the selectable
	 * DefaultLocale values. An exact match wins and ends the search; otherwise the last entry with
	 * the same language is taken. With none, the current default stays. Example: selectables en_US
	 * and en_GB with console en_AU give en_GB.
	 */
	public void checkLocale(Locale consoleLocale) {
		Locale defaultLocale = getDefaultLocale();
		setConsoleLocale(consoleLocale);
		
		try {
			Hashtable props = m_sc.getSystemDefaultsAndValues();
			SafeSystemPropertiesObject languagesProp = (SafeSystemPropertiesObject) props.
			get("DefaultLocale");
			ArrayList<String> languages = languagesProp.getSelectable();
			for (String language: languages) {
				Locale tmpLocale = getLocale(language);
				if (consoleLocale.equals(tmpLocale)) {
					defaultLocale = tmpLocale;
					break;
				}
				if (consoleLocale.getLanguage().equals(tmpLocale.getLanguage())) {
					defaultLocale = tmpLocale;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		setInternalLocale(defaultLocale);
	}

	/**
	 * Derives the system key from the stored key strings and the current password. Any failure
	 * clears both key and password, so a wrong password leaves the system locked.
	 */
	public void checkSecurity()
	{
		try
		{
			m_sysKey = m_skm.getSysKey(m_sysPwd64, m_puk64, m_prk64, m_sysPwd);

			// Prints only whether each value is set, never the value, and only when this JVM
			// property is "true".
			if (System.getProperty("com.lanlaria.safe.debug.security", "false").equals("true"))
			{
				System.out.println("Safe Passwd:" + (m_sysPwd != null ? "set" : "not set"));
				System.out.println("System Key :" + (m_sysKey != null ? "set" : "not set"));
			}

		}
		catch (Exception ex)
		{
			m_sysKey = null;
			m_sysPwd = null;
		}
	}

	/**
	 * Acts only when SafePwd exists. It decrypts SafePwd with the key manager, copies the three
	 * key strings into the properties and config bean, then tries to unlock. Any failure clears
	 * the password and throws error -1.
	 */
	private void getSysPasswordFromParameter()
			throws SafeException
	{

		try
		{
			if (m_sysProp.containsKey("SafePwd"))
			{

				m_sysPwd = m_skm.decrypt(m_sysProp.getProperty("SafePwd"), "pass123");

				m_sysProp.setProperty("SafeSystemKey", m_sysPwd64);

				m_sysProp.setProperty("SafePublicKey", m_puk64);

				m_sysProp.setProperty("SafePrivateKey", m_prk64);

				m_sc.setParameter("SafeSystemKey", m_sysPwd64);

				m_sc.setParameter("SafePublicKey", m_puk64);

				m_sc.setParameter("SafePrivateKey", m_prk64);


				if (m_sysPwd != null)
				{
					checkSecurity();
				}

			}

		}
		catch (Exception ex)
		{
			m_sysPwd = null;
			throw new SystemManagerException(-1, "System Password not Decrypted", ex);
		}

		return;
	}

	/**
	 * On success this also replaces m_sysKey, so checking a password unlocks the system with it.
	 * On failure the exception comes before the assignment and m_sysKey is unchanged.
	 */
	public boolean isPasswordValid(String pwd)
	{
		try
		{
			m_sysKey = m_skm.getSysKey(m_sysPwd64, m_puk64, m_prk64, pwd);


			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	public boolean isSecurityUpdating()
	{
		return securityUpdating;
	}

	// Warms up SecureRandom seeding in a background thread
	public void startUpSecurRandom()
	{
		Thread th = new Thread(new Runnable()
			{
				public void run()
				{
					// Drawing 8 bytes makes the generator seed now, off the caller's thread,
					// rather than on first real use.
					SecureRandom sc = new SecureRandom();

					byte[] iv = new byte[8];

					sc.nextBytes(iv);
				}
			});

		th.start();
	}

	/**
	 * Re-encrypts the same private key under the new password; the public key and the system key
	 * stay as they were. The pair goes to the connector bean and SafePwd to the config bean;
	 * storeSafeParameters persists the config.
	 */
	public void changeSafePassword(String pwd, String newPwd)
			throws SafeException
	{

		if (useEncryption)
		{

			try
			{
				// Decrypting with the old password fails on a wrong one, which becomes error 5
				// before any field has changed.
				String prik = m_skm.decrypt(m_prk64, pwd);

				m_prk64 = m_skm.encrypt(prik, newPwd);

				m_sysProp.setProperty("SafePrivateKey", m_prk64);

				m_sc.setParameter("SafePrivateKey", m_prk64);

				getConnectorManager().setKeyPair(m_prk64, m_puk64);

				m_sysProp.setProperty("SafePwd", m_skm.encrypt(newPwd, "pass123"));

				m_sc.setParameter("SafePwd", m_skm.encrypt(newPwd, "pass123"));

				m_sysPwd = newPwd;
			}
			catch (Exception ex)
			{
				throw new SystemManagerException(5, "Error changing the safe password", ex);
			}
		}

		else
		{
			throw new SystemManagerException(9, "Encryption System has been disabled by the user. Please enable this prior to doing this operation", null);
		}

	}

	/**
	 * The flag check and set happen under this object's lock, so only one key update can start at
	 * a time; a second caller gets error 7.
	 */
	public void changeSystemKey(String sysKey)
			throws SafeException
	{

		if (useEncryption)
		{

			synchronized (this)
			{
				if (securityUpdating)
				{
					throw new SystemManagerException(7, "Safe is currently updating the encyption details. Try again later", null);
				}

				securityUpdating = true;
			}

			try
			{

				Vector userList = getConnectorManager().getUserList();

				m_strConv.setConverter("Password", ConvPassThrough.INSTANCE);

				m_strConv.setConverter("com.lanlaria.utils.security.Password", ConvPassThrough.INSTANCE);

				// The constructor decrypts the private key with the current password, so a bad
				// password fails here and the catch resets the flag.
				m_usk = new UpdateSystemKey(userList);

				// Set before the thread starts, because run reads m_sysKey for every user.
				m_sysKey = sysKey;

				Thread th = new Thread(m_usk);

				th.start();

			}
			catch (Exception ex)
			{
				securityUpdating = false;

				m_usk = null;

				throw new SystemManagerException(6, "Error changing the system key", ex);
			}

		}
		else
		{
			throw new SystemManagerException(9, "Encryption System has been disabled by the user. Please enable this prior to doing this operation", null);
		}

	}

	/**
	 * A null argument keeps the current system key or password. A new password is stored as
	 * SafePwd and becomes m_sysPwd before the new key pair is generated with it.
	 */
	public void changeSafeKeyPair(String sysKey, String newPwd)
			throws SafeException
	{

		if (useEncryption)
		{

			synchronized (this)
			{
				if (securityUpdating)
				{
					throw new SystemManagerException(7, "Safe is currently updating the encyption details. Try again later", null);
				}

				securityUpdating = true;
			}

			try
			{

				String[] puk = new String[1];

				String[] prk = new String[1];


				if (sysKey == null)
				{
					sysKey = m_sysKey;
				}

				if (newPwd == null)
				{
					newPwd = m_sysPwd;
				}
				else
				{

					m_sysProp.setProperty("SafePwd", m_skm.encrypt(newPwd, "pass123"));

					m_sc.setParameter("SafePwd", m_skm.encrypt(newPwd, "pass123"));

					m_sysPwd = newPwd;
				}


				// Fills the one-element arrays with the new public and private key strings.
				m_skm.createKeyPair(newPwd, puk, prk);


				m_prk64 = prk[0];

				m_puk64 = puk[0];


				m_sysProp.setProperty("SafePrivateKey", m_prk64);

				m_sysProp.setProperty("SafePublicKey", m_puk64);

				m_sc.setParameter("SafePrivateKey", m_prk64);

				m_sc.setParameter("SafePublicKey", m_puk64);

				// The connector receives the new pair first; UpdateSystemKey below then decrypts
				// the new m_prk64 with the m_sysPwd set above.
				getConnectorManager().setKeyPair(m_prk64, m_puk64);

				Vector userList = getConnectorManager().getUserList();

				m_strConv.setConverter("Password", ConvPassThrough.INSTANCE);

				m_strConv.setConverter("com.lanlaria.utils.security.Password", ConvPassThrough.INSTANCE);

				m_usk = new UpdateSystemKey(userList);

				m_sysKey = sysKey;

				Thread th = new Thread(m_usk);

				th.start();

			}
			catch (Exception ex)
			{

				securityUpdating = false;

				m_usk = null;

				throw new SystemManagerException(8, "Error changing Safe's keypair", ex);
			}

		}
		else
		{
			throw new SystemManagerException(9, "Encryption System has been disabled by the user. Please enable this prior to doing this operation", null);
		}
	}

	/**
	 * Returns -1 before any key update has been started, otherwise the worker's percentage.
	 */
	public int getSecurityProgress()
	{
		if (m_usk == null)
		{
			return -1;
		}
		else
		{
			return m_usk.getProgress();
		}

	}

	public Vector getSecurityErrorList()
	{
		if (m_usk == null)
		{
			return null;
		}
		else
		{
			return m_usk.getErrors();
		}
	}

	/**
	 * Re-keys each user in the list. For each it fetches the user's public key, has the key
	 * manager build that user's copy of the system key using the decrypted private key, and stores
	 * it through the connector. The list itself is the lock for done and errorList.
	 */
	private class UpdateSystemKey
			implements Runnable
	{

		Vector userList;

		Vector errorList = new Vector();

		int count;

		int done = 0;

		String priK;

		public UpdateSystemKey(Vector userList)
				throws Exception
		{
			this.userList = userList;

			this.count = userList.size();

			priK = m_skm.decrypt(m_prk64, m_sysPwd);
		}

		public int getProgress()
		{
			synchronized (userList)
			{
				// Truncated percentage of successes, e.g. 3 of 8 gives 37. An empty list gives
				// 0/0, which is NaN and casts to 0.
				return (int) (((double) done / (double) count) * 100.00);
			}
		}

		public Vector getErrors()
		{
			synchronized (userList)
			{
				// Returns the live list, so entries the worker adds later appear in it.
				return errorList;
			}
		}

		public void run()
		{
			try
			{
				Iterator i = userList.iterator();

				while (i.hasNext())
				{
					// A failure for one user is recorded and the loop moves on. Only successes
					// count, so 10 users with 2 failures end at 80.
					String uname = (String) i.next();

					try
					{
						String pubK = getConnectorManager().getPublicKey(uname);

						String sysKey = m_skm.setSysKey(m_sysKey, pubK, priK);

						getConnectorManager().setSystemKey(sysKey, uname);

						synchronized (userList)
						{
							done++;
						}
					}
					catch (Exception ex)
					{
						synchronized (userList)
						{
							errorList.add(ex);
						}
					}

				}

			}
			catch (Exception ex)
			{

			}

			// Cleared after the loop whether or not individual users failed, allowing the next key
			// change to start.
			securityUpdating = false;
		}
	}

	public NodeManager getNodeManager()
	{
		return m_nm;
	}

	/**
	 * Parses SafeErrorFile into m_languageTrans. A missing file makes FileInputStream throw, which
	 * becomes error 3.
	 */
	public void loadErrorLanguage()
			throws SafeException
	{
		try
		{
			InputStream is = new FileInputStream(m_sysProp.getProperty("SafeErrorFile"));

			if (is != null)
			{
				Xml2ClassParser xmlParse = new Xml2ClassParser(is, true, this.getConverter());
				m_languageTrans = xmlParse.getMsg();
			}
			else
			{
				m_languageTrans = new Hashtable();
				SafeLogger.log(new SystemManagerException(3, "Error loading Exception language Translation", null));
			}


		}
		catch (SafeException sex)
		{
			throw sex;
		}
		catch (Exception ex)
		{
			throw new SystemManagerException(3, "Error loading Exception language Translation", ex);
		}
	}

	public Hashtable getLangTrans()
	{
		return m_languageTrans;
	}

	/**
	 * Looks up the label table for the internal locale string plus section, e.g. "en_GB" and
	 * "Menu" give "en_GBMenu", then the code as text. A missing table, missing entry or empty text
	 * returns msg.
	 */
	public String translate(int code, String msg, String sectionName)
	{
		String transMsg = null;
		try {
			transMsg = ((Properties)m_labelTrans.get(getInternalLocale() + sectionName)).getProperty(String.valueOf(code));
		} catch(Exception ex) {
			transMsg = msg;
		}

		if (transMsg == null || transMsg.length() == 0)
		{
			transMsg = msg;
		}

		return transMsg;
	}


	/**
	 * Publishes an UPDATED command carrying this server's name and the file name on the class
	 * channel.
	 */
	public void notifyClassRequestBean(String fileName)
			throws SafeException
	{
		try
		{
			Properties properties = new Properties();

			properties.setProperty("cmd", "UPDATED");

			properties.setProperty("sid", m_sysProp.getProperty("SafeServerName"));

			properties.setProperty("filename", fileName);

			TopicManager topicManager = TopicManager.getInstance();

			topicManager.sendMessage("ClassChannelJNDIName", fileName, properties);

		}
		catch (Exception ex)
		{
			throw new SystemManagerException(3, "Error hot deploying file", ex);
		}

	}

	/**
	 * Sends RESCAN on the class channel and then restarts all processes; failures are only
	 * printed.
	 */
	public void reloadClassRequestPath()
	{
		try
		{
			Properties properties = new Properties();

			properties.setProperty("cmd", "RESCAN");

			properties.setProperty("sid", m_sysProp.getProperty("SafeServerName"));

			TopicManager topicManager = TopicManager.getInstance();

			topicManager.sendMessage("ClassChannelJNDIName", "RESCAN", properties);

			m_safeSys.restartAllProcsses();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Waits up to 5000, in TopicManager's units, for a STATUS reply and returns its text. If the
	 * request fails it returns an empty string.
	 */
	public String getClassRequestStats()
	{
		try
		{
			Properties properties = new Properties();

			properties.setProperty("cmd", "STATUS");

			properties.setProperty("sid", m_sysProp.getProperty("SafeServerName"));

			TopicManager topicManager = TopicManager.getInstance();

			return ((TextMessage) topicManager.makeRequest("ClassChannelJNDIName", "STATUS", properties, 5000)).getText();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return "";
	}

	/**
	 * Builds an XML report inside SAFE and SAFESTATS with one ITEM per library: fixed entries
	 * first, then each class and version pair the node manager supplies.
	 */
	public String getSystemClassVersions()
	{
		StringBuffer sbuf = new StringBuffer();

		sbuf.append("<SAFE><SAFESTATS NAME=\"SystemClassVersions\">\n");

		sbuf.append(getSystemClassDetails("Bouncy Castle", "bouncycastle.org", String.valueOf(new BouncyCastleProvider().getVersion()), "org/bouncycastle/jce/provider/BouncyCastleProvider.class"));

		// Xalan and Xerces share one try that catches Throwable, so a missing library only drops
		// entries; if Xalan fails, Xerces is skipped too.
		try {
			sbuf.append(getSystemClassDetails("Xalan", "apache.org", Version.getVersion(), "org/apache/xalan/processor/TransformerFactoryImpl.class"));
			
			sbuf.append(getSystemClassDetails("Xerces", "apache.org", org.apache.xerces.impl.Version.getVersion(), "org/apache/xerces/parsers/SAXParser.class"));
		} catch (Throwable ex) {}
		
		sbuf.append(getSystemClassDetails("Java", "Sun Microsystems", System.getProperty("java.vm.version"), "java/lang/Object.class"));


		Properties p = new Properties();

		m_nm.getVersion(p);

		Enumeration e = p.keys();


		while (e.hasMoreElements())
		{
			String s = (String) e.nextElement();

			try
			{
				// A class name such as a.b.C maps to the resource path a/b/C.class.
				sbuf.append(this.getSystemClassDetails(s, "Lanlaria Ltd.", p.getProperty(s), XString.replace(s, ".", "/", true) + ".class"));
			}
			catch (XStringException ex)
			{
			}
		}

		sbuf.append("</SAFESTATS></SAFE>");

		return sbuf.toString();
	}

	/**
	 * Finds where the class was loaded from. For jar:file:/opt/x.jar!/a/B.class, cutting at '!'
	 * leaves jar:file:/opt/x.jar and cutting after file:/ leaves opt/x.jar. A plain file: URL
	 * starts at index 0 and is kept whole. If the resource is not found, PATH is N/A.
	 */
	private String getSystemClassDetails(String name, String author, String version, String classPath)
	{

		StringBuffer sbuf = new StringBuffer();

		String p = null;

		sbuf.append("<ITEM NAME=\"" + name + "\" TYPE=\"0\">\n");

		try
		{
			p = this.getClassLoader().getResource(classPath).toString();
			
			if (p.indexOf("!") > 0)
			{
				p = p.substring(0, p.indexOf("!"));
			}
			
			if (p.indexOf("file:/") > 0)
			{
				p = p.substring(p.indexOf("file:/") + 6);
			}
			
		}
		catch (Exception ex)
		{
		}

		sbuf.append("<JAR NAME=\"" + name + "\">\n");

		sbuf.append("\t<VERSION>" + version + "</VERSION>\n");

		sbuf.append("\t<AUTHOR>" + author + "</AUTHOR>\n");

      if (p != null)
      {
  			sbuf.append("\t<PATH>" + p + "</PATH>\n");
      }
      else
      {
         sbuf.append("\t<PATH>N/A</PATH>\n");
      }

		sbuf.append("</JAR>\n</ITEM>\n");

		return sbuf.toString();
	}

	/**
	 * Same request pattern as getClassRequestStats with the VERSIONS command.
	 */
	public String getClassVersions()
	{
		try
		{
			Properties properties = new Properties();

			properties.setProperty("cmd", "VERSIONS");

			properties.setProperty("sid", m_sysProp.getProperty("SafeServerName"));

			TopicManager topicManager = TopicManager.getInstance();

			return ((TextMessage) topicManager.makeRequest("ClassChannelJNDIName", "VERSIONS", properties, 5000)).getText();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return "";
	}

	/**
	 * Creates SafeStatistics on first use and reuses it afterwards; failures become error 3.
	 */
	public void getStats()
			throws SafeException
	{
		try
		{

			if (m_safeStats == null)
			{
				m_safeStats = new SafeStatistics();

			}

			m_safeStats.getStats();

		}
		catch (Exception ex)
		{
			throw new SystemManagerException(3, "Error hot deploying file", ex);
		}

	}
	
	/**
	 * Parses SafeTranslationFile into m_labelTrans. A missing file throws and becomes error 4.
	 */
	public void loadLabelLanguage()
	throws SafeException
	{
		try
		{
			InputStream is = new FileInputStream(m_sysProp.getProperty("SafeTranslationFile"));

			if (is != null)
			{
				Xml2ClassParser xmlParse = new Xml2ClassParser(is, true, this.getConverter());
				m_labelTrans = xmlParse.getMsg();
			}
			else
			{
				m_labelTrans = new Hashtable();
				SafeLogger.log(new SystemManagerException(4, "Error loading Label language Translation", null));
			}


		}
		catch (SafeException sex)
		{
			throw sex;
		}
		catch (Exception ex)
		{
			throw new SystemManagerException(4, "Error loading Label language Translation", ex);
		}
		
	}

	public String getSafePath()
	{
		return m_safePath;
	}

	/**
	 * Each JNDI name is JNDILocalPrefix followed by the configured name.
	 */
	private void initJMS()
			throws NamingException, JMSException
	{
		m_ctx = new InitialContext(); 
		m_tconFactory = (TopicConnectionFactory) m_ctx.lookup(m_sysProp.getProperty("JNDILocalPrefix") + m_sysProp.getProperty("JMSTopicFactoryJNDIName")); 
		m_tcon = m_tconFactory.createTopicConnection(); 

		if (m_sysProp.getProperty("UseClientIDs", "false").equals("true"))
		{
			// Server name, "SystemManager" and the current time together give a client ID that
			// differs on each start.
			m_tcon.setClientID(m_sysProp.getProperty("SafeServerName") + "SystemManager" + System.currentTimeMillis());
		}

		m_tsession = m_tcon.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

		m_logTopic = (Topic) m_ctx.lookup(m_sysProp.getProperty("JNDILocalPrefix")+ m_sysProp.getProperty("MessageTopicJNDIName"));

		m_topic = (Topic) m_ctx.lookup(m_sysProp.getProperty("JNDILocalPrefix") + m_sysProp.getProperty("CallTopicJNDIName"));

		// Registers the call topic and session with SubmitCall under this server's name.
		SubmitCall.setSender(m_topic, m_tsession, m_sysProp.getProperty("SafeServerName"), "SAFE");
	}

	private void startup()
	{
	}

	public void startSafe()
	{
	}

	/**
	 * Each step has its own try, so one failure does not stop the rest. The order is batch loader,
	 * local node manager, stats responder, process, queue and resource managers, own JMS objects,
	 * node manager, the two beans, then every TopicManager topic.
	 */
	public void stopSafe()
	{
		try
		{
			SafeLogger.log("Safe SystemManager and system have been stopped");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		
		if (m_sysProp.getProperty("EnableBatchSystem", "false").equals("true"))
		{
			try
			{
				m_batchCallLdr.stop();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}	

		
		try
		{
			getProcessManager().stopLocalNodeManager();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		

		try
		{
			this.m_statsResponder.shutdown();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}			

		try
		{
			m_processMgr.shutdown();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			m_queMan.shutdown();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		try
		{
			m_rceMgr.shutdown();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			shutdown();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			m_nm.shutdown();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		try
		{
			rjb.tear();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			crb.tear();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}


		TopicManager.getInstance().closeAll();
	}

	/**
	 * Closes publisher, session, then connection, ignoring errors so each close is still
	 * attempted.
	 */
	private void shutdown()
	{

		try
		{
			m_tpublisher.close();
		}
		catch (Exception ex)
		{
		}

		try
		{
			m_tsession.close();
		}
		catch (Exception ex)
		{
		}

		try
		{
			m_tcon.close();
		}
		catch (Exception ex)
		{
		}


		return;
	}

	/**
	 * Reads WritersSafe, a newline-separated list of writer specs in which a literal backslash-n
	 * is first turned into a newline, and builds each writer by reflection. Writers whose constant
	 * argument resolves to 2 go to SafeLogger and those resolving to 0 go to SafeInternalDebug;
	 * any other writer is discarded.
	 */
	private void initMessages() 
	{
		String writersSafe = m_sysProp.getProperty("WritersSafe");


		try
		{
			writersSafe = XString.replace(writersSafe, "\\n", "\n", true);
		}
		catch (XStringException xe)
		{
			System.err.println("Error replacing the \\\\n with \\n in writer list");
		}


		if (writersSafe.indexOf("\n") == -1)
		{
			SafeLogger.warn("No Char 10 found in writer list. Assuming only one writer");
		}
		

		Iterator i = StrUtils.vectSplit(writersSafe, "\n").iterator();

		Vector logWriters = new Vector();
		Vector debugWriters = new Vector();

		while (i.hasNext())
		{
			String writerClass = "";

			try
			{
				String s = (String) i.next();

				// Each entry has the form ClassName(arg1,arg2,...)
				writerClass = s.substring(0, s.indexOf("("));

				// Arguments run from the first "(" to the first ")" and are split on commas with
				// no quoting, so a quoted value cannot contain a comma or ")".
				Vector params = StrUtils.vectSplit(s.substring(s.indexOf("(") + 1, s.indexOf(")")), ","); 

				// Writer classes may also come from jars in SafeExtDir.
				FunctionJarClassLoader fjcl = new FunctionJarClassLoader(this.getClass().getClassLoader(), m_sysProp.getProperty("SafeExtDir"));

				Class cls = fjcl.loadClass(writerClass);

				Constructor[] constructors = cls.getConstructors();

				Constructor construct = null;

				// The first public constructor with a matching parameter count is used, whatever
				// its parameter types.
				for (int index = 0; index < constructors.length; index++)
				{
					if (constructors[index].getParameterTypes().length == params.size())
					{
						construct = constructors[index];
						break;
					}
				}

				Iterator argIter = params.iterator();

				int argIndex = 0;

				int type = -1;

				Object[] argValues = new Object[params.size()];

				while (argIter.hasNext())
				{
					String arg = (String) argIter.next();

					// Three argument forms: "text" is a literal; Class.FIELD is a static field of
					// a class in com.lanlaria.safe.constants; a bare name is a public field of
					// this object, such as m_logTopic.
					if (arg.startsWith("\""))
					{
						if (construct.getParameterTypes()[argIndex].getName().equals("java.lang.String"))
						{
							// Strips the first and last characters, the quotes.
							argValues[argIndex] = arg.substring(1, arg.length() -1);
						}
						else
						{
							// Primitive types are swapped for their wrapper so valueOf(String) can
							// parse the literal, e.g. an int parameter with "5" becomes
							// Integer.valueOf("5").
							Class paramType = construct.getParameterTypes()[argIndex];

							if (paramType.isPrimitive())
							{
								if (paramType.getName().equals("boolean"))
								{
									paramType = Boolean.class;
								}
								else if (paramType.getName().equals("char"))
								{
									paramType = Character.class;
								}
								else if (paramType.getName().equals("int"))
								{
									paramType = Integer.class;
								}
								else if (paramType.getName().equals("byte"))
								{
									paramType = Byte.class;
								}
								else if (paramType.getName().equals("short"))
								{
									paramType = Short.class;
								}
								else if (paramType.getName().equals("long"))
								{
									paramType = Long.class;
								}
								else if (paramType.getName().equals("float"))
								{
									paramType = Float.class;
								}
								else if (paramType.getName().equals("double"))
								{
									paramType = Double.class;
								}

							}


							argValues[argIndex] = paramType.getMethod("valueOf", String.class).invoke(null, arg.substring(1, arg.length() -1)); 
						}

					}
					else if (arg.indexOf(".") > -1)
					{

						try
						{
							argValues[argIndex] = this.getClass().getClassLoader().loadClass("com.lanlaria.safe.constants." + arg.substring(0, arg.indexOf("."))). getField(arg.substring(arg.indexOf(".") + 1)).get(null); 
						}
						catch (Exception ex)
						{
							System.out.println("Error parsing field " + arg);
							throw ex;
						}

						// An Integer constant sets the writer's type; if several are given, the
						// last wins.
						if (argValues[argIndex] instanceof Integer)
						{
							type = ((Integer)argValues[argIndex]).intValue();
						}

					}
					else
					{
						try
						{
							argValues[argIndex] = this.getClass().getField(arg).get(this); 
						}
						catch (Exception ex)
						{
							System.out.println("Error parsing field " + arg);
							throw ex;
						}
					}

					argIndex++;
				}

				Object writerObject = construct.newInstance(argValues); 


				if (writerObject instanceof MessageWriterInterface)
				{
					if (type == 2)
					{
						logWriters.add(writerObject);
					}
					else if (type == 0)
					{
						debugWriters.add(writerObject);
					}
				}
				else
				{
					System.err.println("Writer was not an implementation of MessageWriterInterface");
				}

			}
			catch (Throwable ex)
			{
				// Any failure drops only this writer; the loop continues with the next spec.
				System.out.println("Error while initiating writer : " + writerClass);
				ex.printStackTrace();
			}

		}


		SafeInternalDebug.setWriters(debugWriters);

		SafeLogger.setWriters(logWriters);

		PrintStream errOut = null;

		PrintStream stdOut = null;

		boolean rd = false;

		try
		{
			rd = m_sysProp.getProperty("SafeEngineRedirectOutput", "false").equals("true");
		}
		catch (Exception ex)
		{
		}

		oldErr = System.err;
		oldOut = System.out;
		
		try
		{

			// When SafeEngineRedirectOutput is "true", both console streams feed SafeLogger.
			// Otherwise they are replaced only to add timestamp prefixes, and only when
			// SystemStreamTimeStampEnable is "true".
			if (rd)
			{
				errOut = new PrintStream(new WriterOutputStream(new LoggerWriter(SafeLogger.INSTANCE)));
				stdOut = new PrintStream(new WriterOutputStream(new LoggerWriter(SafeLogger.INSTANCE)));


				if (errOut != null)
				{
					System.setErr(errOut);
				}

				if (stdOut != null)
				{
					System.setOut(stdOut);
				}
			}
			else
			{
				if (m_sysProp.getProperty("SystemStreamTimeStampEnable", "false").equals("true"))
				{
					// Each stream gets its own date pattern property, with the same default
					// pattern.
					System.setErr(new DateAppenderStream(oldErr, "ERR", m_sysProp.getProperty("SystemErrLogDateFormat", "dd-MMM-yy HH:mm:ss.SSS zzz")));

					System.setOut(new DateAppenderStream(oldOut, "STD", m_sysProp.getProperty("SystemOutLogDateFormat", "dd-MMM-yy HH:mm:ss.SSS zzz")));
				}
			}
		}
		catch (Exception ex)
		{
			System.err.println("Error redirecting output. Using default STD and ERR");
		}

	}

	/**
	 * true sends both console streams to the log topic through MessageWriter with type 2, the
	 * number initMessages uses for log writers. false restores the streams captured in
	 * initMessages.
	 */
	public void redirectOutput(boolean redirect)
			throws SafeException
	{

		if (redirect)
		{
			System.setErr(new PrintStream(new WriterOutputStream(new MessageWriter(m_tsession, m_logTopic, 2))));

			System.setOut(new PrintStream(new WriterOutputStream(new MessageWriter(m_tsession, m_logTopic, 2))));
		}
		else
		{
			System.setErr(oldErr);

			System.setOut(oldOut);
		}

	}

	public PrintStream getSystemErr()
	{
		return oldErr;
	}

	public PrintStream getSystemOut()
	{
		return oldOut;
	}



	/**
	 * Two-level chain: jars in the device directory load through this class's loader, and jars in
	 * the worker work directory sit on top. ConvertSafeException is given the top loader and the
	 * worker directory.
	 */
	private void loadClassLoader()
			throws SafeException
	{
		try
		{
			ClassLoader l_cldr;

			l_cldr = new FunctionJarClassLoader(this.getClass().getClassLoader(), m_sysProp.getProperty("SafeDeviceDirectory"));

			m_clsldr = new FunctionJarClassLoader(l_cldr, m_sysProp.getProperty("SafeWorkerWorkDirectory"));

			ConvertSafeException.setFunctionLocation(m_sysProp.getProperty("SafeWorkerWorkDirectory"));
			
			ConvertSafeException.setClassLoader(m_clsldr);
		}
		catch (SafeException sex)
		{
			throw sex;
		}
		catch (Exception ex)
		{
			throw new SystemManagerException(1, "Error loading Classloader. Have you specified the correct paths to the worker directory and device directory?", ex);
		}


	}

	/**
	 * Copies debug settings into JVM system properties. System.setProperty throws on a null value,
	 * so an absent property is printed and skipped, and SafeProductionMode is skipped without
	 * printing.
	 */
	private void initSysProp()
	{
		try
		{
			System.setProperty("SafeDebugLevel", m_sysProp.getProperty("SafeDebugLevel"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			System.setProperty("SafeProductionMode", m_sysProp.getProperty("SafeProductionMode"));
		}
		catch (Exception ex)
		{
		}

		try
		{
			System.setProperty("SafeDebugFilter", m_sysProp.getProperty("SafeDebugFilter"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		try
		{
			System.setProperty("SafeDebugDisplayDate", m_sysProp.getProperty("SafeDebugDisplayDate"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		

		try
		{
			System.setProperty("SafeDebugOutput", m_sysProp.getProperty("SafeDebugOutput"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			System.setProperty("SafeDebugExcludeFilter", m_sysProp.getProperty("SafeDebugExcludeFilter"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}


	/**
	 * Must run first. It creates the config bean, loads m_sysProp from it and looks up the DBComms
	 * home; any failure becomes SafeException 4 and ends init.
	 */
	private void initSystemSettings()
			throws SafeException
	{

		try
		{

			InitialContext l_ctx = new InitialContext();

			m_sc = ((SystemConfigLocalHome) l_ctx.lookup("java:comp/env/SystemConfigLocal")).create();

			m_sysProp = m_sc.getProperties();

			m_dbcomm = (DBCommsLocalHome) l_ctx.lookup("java:comp/env/DBCommsLocal");
		}
		catch (Exception ex)
		{
			throw new SafeException(4, "Error finding config", ex);
		}

		return;
	}

	/**
	 * Applies the level to this object's debug, the SafeDebugLevel JVM property, and the process,
	 * queue and resource managers; the two filter methods below follow the same pattern.
	 */
	public void changeDebugLevel(int dbLvl)
	{
			db.setDebugLevel(dbLvl);

			System.setProperty("SafeDebugLevel", String.valueOf(dbLvl));

			m_processMgr.changeDebugLevel(dbLvl);

			m_queMan.changeDebugLevel(dbLvl);

			m_rceMgr.changeDebugLevel(dbLvl);
	}
	
	public void changeDebugFilter(String dbFlt)
	{
		db.setFilter(dbFlt);

		System.setProperty("SafeDebugFilter", dbFlt);

		m_processMgr.changeDebugFilter(dbFlt);

		m_queMan.changeDebugFilter(dbFlt);

		m_rceMgr.changeDebugFilter(dbFlt);
	}

	public void changeExcludeDebufFilter(String dbFlt)
	{
		db.setExFilter(dbFlt);

		System.setProperty("SafeDebugExcludeFilter", dbFlt);

		m_processMgr.changeExcludeDebufFilter(dbFlt);

		m_queMan.changeExcludeDebufFilter(dbFlt);

		m_rceMgr.changeExcludeDebufFilter(dbFlt);
	}


	/**
	 * Runs once on its own thread from init. It checks queues, warms SecureRandom and starts the
	 * batch loader when enabled; any failure is only printed.
	 */
	public class StartupClass
			implements Runnable
	{

		private QueueManager lm_qm;

		public StartupClass(QueueManager qm)
		{
			lm_qm = qm;
		}

		public void run()
		{
			synchronized (SystemManager.this)
			{
				try
				{
					lm_qm.checkQueues();

					startUpSecurRandom();

					if (m_sysProp.getProperty("EnableBatchSystem", "false").equals("true"))
					{
						m_batchCallLdr.start();
					}

				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}


	}


}
