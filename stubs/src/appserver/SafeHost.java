/*
 * Brings the services up in a fixed order, since each step relies on the one before. First comes
 * the JMS broker, then the H2 database, which is filled from the schema and seed scripts only when
 * its safe.mv.db file is absent. Next come the local bean homes, whose SystemConfig settings
 * decide which names get bound. Each setting naming a data source, connection factory, queue or
 * topic, with a non-empty name, is bound under the local prefix, and all but data sources also
 * under the remote prefix in the RMI registry. A shutdown hook runs stop, which nulls every field
 * so a second call does nothing.
 */
package appserver;

import com.lanlaria.safe.AuthorisationFilter;
import com.lanlaria.safe.SafeConsole;
import com.lanlaria.safe.core.ejb.DBCommsBean;
import com.lanlaria.safe.core.ejb.DBCommsHome;
import com.lanlaria.safe.core.ejb.SystemConfigBean;
import com.lanlaria.safe.core.ejb.SystemConfigHome;
import com.lanlaria.safe.core.ejblocal.DBCommsLocalHome;
import com.lanlaria.safe.core.ejblocal.SystemConfigLocal;
import com.lanlaria.safe.core.ejblocal.SystemConfigLocalHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Scanner;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.DispatcherType;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.util.security.Constraint;
import org.h2.jdbcx.JdbcDataSource;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * STAND-IN, not part of Safe: plays the application server that hosted Safe. It starts a JMS
 * broker, the database, the JNDI naming service (in memory for this JVM, an RMI registry for
 * the node and worker JVMs), the EJB homes of Safe's session beans (EjbContainer), and a
 * servlet container serving SafeConsole, with BASIC login from a realm file and the JSP of the
 * login confirmation (confirm.jsp). The batch calls' DataSource is PostgreSQL's, at the
 * batch.url of the settings file. On a new database it also does the installer's part
 * (Installer). Its settings come from one file: stubs/appserver.properties.
 */
public class SafeHost
{
	/** Every server socket of the stand-in listens on the loopback address only. */
	static final RMIServerSocketFactory LOOPBACK = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

	private BrokerService m_broker;
	private Registry m_registry;
	private Server m_jetty;
	private JdbcDataSource m_ds;

	public static void main(String[] args) throws Exception
	{
		Properties cfg = new Properties();
		try (InputStream is = new FileInputStream(args.length > 0 ? args[0] : "stubs/appserver.properties"))
		{
			cfg.load(is);
		}
		SafeHost host = new SafeHost();
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		host.start(cfg);
	}

	public void start(Properties cfg) throws Exception
	{
		File data = new File(cfg.getProperty("data.dir")).getAbsoluteFile();
		int rmiPort = Integer.parseInt(cfg.getProperty("rmi.port"));
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		System.setProperty("org.osjava.sj.jndi.ignoreClose", "true");
		System.setProperty("jndi.syntax.direction", "flat");

		m_broker = new BrokerService();
		m_broker.setDataDirectoryFile(new File(data, "broker"));
		m_broker.setUseJmx(false);
		m_broker.setUseShutdownHook(false);
		m_broker.addConnector("tcp://127.0.0.1:" + cfg.getProperty("jms.port"));
		m_broker.start();

		boolean newDatabase = !new File(data, "safe.mv.db").exists();
		m_ds = new JdbcDataSource();
		m_ds.setURL("jdbc:h2:" + new File(data, "safe").getPath() + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_ON_EXIT=FALSE");
		if (newDatabase)
		{
			runScript("/sql/safe-schema.sql");
			runScript("/sql/safe-seed.sql");
		}

		InitialContext ctx = new InitialContext();
		ctx.bind("java:comp/env/jdbc/SafeDS", m_ds);
		ctx.bind("java:comp/env/SystemConfigLocal", EjbContainer.home(SystemConfigLocalHome.class, SystemConfigBean.class, false));
		ctx.bind("java:comp/env/DBCommsLocal", EjbContainer.home(DBCommsLocalHome.class, DBCommsBean.class, false));
		SystemConfigLocal sc = ((SystemConfigLocalHome) ctx.lookup("java:comp/env/SystemConfigLocal")).create();
		if (newDatabase)
			Installer.install(cfg, data, sc, m_ds);

		m_registry = LocateRegistry.createRegistry(rmiPort, null, LOOPBACK);
		m_registry.rebind("SystemConfig", (java.rmi.Remote) EjbContainer.home(SystemConfigHome.class, SystemConfigBean.class, true));
		m_registry.rebind("DBComms", (java.rmi.Remote) EjbContainer.home(DBCommsHome.class, DBCommsBean.class, true));
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
		env.put(Context.PROVIDER_URL, "rmi://127.0.0.1:" + rmiPort);
		InitialContext remote = new InitialContext(env);
		// Replies go to temporary topics of other connections: without advisory watching a client
		// publishes to them at once, instead of refusing one it has not yet heard created.
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + cfg.getProperty("jms.port")
			+ "?jms.prefetchPolicy.queuePrefetch=0&jms.watchTopicAdvisories=false");
		Properties settings = sc.getProperties();
		for (Enumeration e = settings.propertyNames(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			String name = settings.getProperty(key);
			Object obj = null;
			// The order of tests matters. BatchDataSource with a batch.url gets PostgreSQL, and
			// any other key containing DataSource or Datasource gets the H2 source. A key such as
			// ReplyQueueJNDIName meets the queue test before the plain JNDIName test, so it
			// becomes a queue, not a topic.
			if (key.equals("BatchDataSource") && cfg.getProperty("batch.url", "").length() > 0)
			{
				PGSimpleDataSource batch = new PGSimpleDataSource();
				batch.setURL(cfg.getProperty("batch.url"));
				obj = batch;
			}
			else if (key.matches(".*Data[Ss]ource.*"))
				obj = m_ds;
			else if (key.endsWith("FactoryJNDIName"))
				obj = factory;
			else if (key.endsWith("QueueJNDIName"))
				obj = new ActiveMQQueue(name);
			else if (key.endsWith("JNDIName"))
				obj = new ActiveMQTopic(name);
			if (obj == null || name.length() == 0)
				continue;
			ctx.rebind(settings.getProperty("JNDILocalPrefix", "") + name, obj);
			if (!(obj instanceof DataSource))
				remote.rebind(settings.getProperty("JNDIRemotePrefix", "") + name, obj);
		}

		m_jetty = new Server();
		ServerConnector http = new ServerConnector(m_jetty);
		http.setHost("127.0.0.1");
		http.setPort(Integer.parseInt(cfg.getProperty("http.port")));
		m_jetty.addConnector(http);
		ServletContextHandler web = new ServletContextHandler(ServletContextHandler.SESSIONS);
		web.setContextPath("/");
		String safePath = settings.getProperty("SafePath", "/safe/console");
		ServletHolder console = new ServletHolder(new SafeConsole());
		console.setInitOrder(0);
		web.addServlet(console, safePath);
		web.addFilter(AuthorisationFilter.class, safePath, EnumSet.of(DispatcherType.REQUEST));
		// the login that the application server asked for, and the JSP engine for confirm.jsp
		Constraint login = new Constraint(Constraint.__BASIC_AUTH, "safe");
		login.setAuthenticate(true);
		ConstraintMapping everything = new ConstraintMapping();
		everything.setPathSpec("/*");
		everything.setConstraint(login);
		ConstraintSecurityHandler security = new ConstraintSecurityHandler();
		security.setAuthenticator(new BasicAuthenticator());
		security.setLoginService(new HashLoginService("Safe", cfg.getProperty("realm.file")));
		security.addConstraintMapping(everything);
		web.setSecurityHandler(security);
		web.setResourceBase(new File(cfg.getProperty("safe.files"), "web").getAbsolutePath());
		web.setClassLoader(new URLClassLoader(new URL[0], SafeHost.class.getClassLoader()));
		web.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
		File jspDir = new File(data, "jsp");
		jspDir.mkdirs();
		ServletHolder jsp = new ServletHolder("jsp", JettyJspServlet.class);
		jsp.setInitParameter("scratchdir", jspDir.getPath());
		web.addServlet(jsp, "*.jsp");
		m_jetty.setHandler(web);
		m_jetty.start();
	}

	/** Stopping the servlet container stops Safe (SafeConsole.destroy), then the rest. */
	public synchronized void stop()
	{
		try
		{
			if (m_jetty != null)
				m_jetty.stop();
			if (m_registry != null)
				UnicastRemoteObject.unexportObject(m_registry, true);
			if (m_broker != null)
				m_broker.stop();
			if (m_ds != null)
				try (Connection con = m_ds.getConnection())
				{
					con.createStatement().execute("SHUTDOWN");
				}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		m_jetty = null;
		m_registry = null;
		m_broker = null;
		m_ds = null;
	}

	private void runScript(String resource) throws Exception
	{
		String sql = new Scanner(SafeHost.class.getResourceAsStream(resource), StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
		try (Connection con = m_ds.getConnection())
		{
			for (String statement : sql.split(";\\s*\n"))
			{
				if (statement.replaceAll("(?m)^\\s*--.*$", "").trim().length() > 0)
					con.createStatement().execute(statement);
			}
		}
	}
}
