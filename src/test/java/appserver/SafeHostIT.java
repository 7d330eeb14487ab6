package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.junit.Test;

/**
 * Boots Safe in its stand-in host, in this JVM, on free loopback ports and a data folder of its
 * own: the console asks for the Safe password, refuses a wrong one with 998, opens with the
 * right one, then serves the frames page and theme files; after a restart it is open at once.
 */
public class SafeHostIT
{
	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	static Properties config(File data) throws Exception
	{
		Properties cfg = new Properties();
		cfg.setProperty("http.port", String.valueOf(freePort()));
		cfg.setProperty("jms.port", String.valueOf(freePort()));
		cfg.setProperty("rmi.port", String.valueOf(freePort()));
		cfg.setProperty("data.dir", data.getPath());
		cfg.setProperty("safe.files", "src/main/safe");
		cfg.setProperty("safe.libs", "target/SafeLibs");
		cfg.setProperty("safe.password", "first-Safe-pwd");
		cfg.setProperty("realm.file", "stubs/realm.properties");
		return cfg;
	}

	/** The console user of the tests, from the stand-in's realm (stubs/realm.properties). */
	static final String USER = "admin:admin";

	static
	{
		// the session cookie carries the login confirmation from request to request
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	/** Opens a connection that logs in as user ("name:password"), or not at all if it is null. */
	static HttpURLConnection open(String url, String user) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (user != null)
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
		return con;
	}

	/** Sends a request as USER, confirming the login first where the console asks for it. */
	static String http(String method, String url, String form) throws Exception
	{
		String reply = http(method, url, form, USER);
		if (reply.contains("?CONFIRM=YES\")"))
		{
			http("GET", url.replaceFirst("\\?.*", "") + "?CONFIRM=YES", null, USER);
			reply = http(method, url, form, USER);
		}
		return reply;
	}

	/** Sends a request as user; returns the status code followed by a new line and the body. */
	static String http(String method, String url, String form, String user) throws Exception
	{
		HttpURLConnection con = open(url, user);
		con.setRequestMethod(method);
		if (form != null)
		{
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream())
			{
				out.write(form.getBytes("UTF-8"));
			}
		}
		int code = con.getResponseCode();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream())
		{
			byte[] buf = new byte[4096];
			for (int len; in != null && (len = in.read(buf)) > 0;)
				body.write(buf, 0, len);
		}
		return code + "\n" + body.toString("UTF-8");
	}

	@Test
	public void consoleUnlocksWithTheSafePasswordAndStaysUnlocked() throws Exception
	{
		Properties cfg = config(Files.createTempDirectory("safe-data").toFile());
		String console = "http://127.0.0.1:" + cfg.getProperty("http.port") + "/safe/console";
		SafeHost host = new SafeHost();
		host.start(cfg);
		try
		{
			assertTrue(http("GET", console, null).matches("(?s)200\n.*NAME='PASSWORD'.*"));
			assertTrue(http("POST", console, "PASSWORD=wrong").startsWith("998\n"));
			assertEquals("200\n<SAFE><RESPONSE>OK</RESPONSE></SAFE>", http("POST", console, "PASSWORD=first-Safe-pwd"));
			assertTrue(http("GET", console, null).matches("(?s)200\n.*/safe/console\\?PAGE=.*"));
			assertTrue(http("GET", console + "?THEME=axiom/html/frames.html", null).matches("(?s)200\n.*\\$\\{safepath\\}.*"));
		}
		finally
		{
			host.stop();
			// the local node, still in its start delay, does not stop with the server
			ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
		}
		Process server = startServer(cfg);
		try
		{
			assertTrue(http("GET", console, null).matches("(?s)200\n.*/safe/console\\?PAGE=.*"));
		}
		finally
		{
			stopServer(server);
		}
	}

	/** Starts the server as the README does, in a JVM of its own, and waits for its console. */
	static Process startServer(Properties cfg) throws Exception
	{
		File file = new File(cfg.getProperty("data.dir") + ".properties");
		try (OutputStream out = new java.io.FileOutputStream(file))
		{
			cfg.store(out, null);
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/SafeLibs/SafeIsolation.jar", file.getPath())
			.inheritIO().start();
		String console = "http://127.0.0.1:" + cfg.getProperty("http.port") + "/safe/console";
		for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(1000))
		{
			try
			{
				http("GET", console + "?THEME=axiom/html/frames.html", null);
				return p;
			}
			catch (java.io.IOException notYet)
			{
			}
		}
		p.destroyForcibly();
		throw new AssertionError("The server did not start");
	}

	/** Stops the server as a user does (a TERM signal runs its shutdown hook). */
	static void stopServer(Process p) throws Exception
	{
		java.util.List<ProcessHandle> children = p.descendants().collect(java.util.stream.Collectors.toList());
		p.destroy();
		if (!p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS))
			p.destroyForcibly();
		// a local node still in its start delay does not stop with the server
		children.forEach(ProcessHandle::destroy);
	}
}
