package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanlaria.safe.manager.system.SystemManager;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The process and node pages of the console against the local node and its worker process: the
 * process actions reach the node and show on the process list and in the running JVMs, the node
 * actions stop, start and unregister the node; the process list of one node holds neither
 * processes without a database record nor those of a node whose id starts with the same text.
 */
public class ProcessesIT
{
	private static SafeHost host;
	private static String console;

	@BeforeClass
	public static void start() throws Exception
	{
		Properties cfg = SafeHostIT.config(Files.createTempDirectory("safe-processes").toFile());
		console = "http://127.0.0.1:" + cfg.getProperty("http.port") + "/safe/console";
		host = new SafeHost();
		host.start(cfg);
		assertEquals("200\n<SAFE><RESPONSE>OK</RESPONSE></SAFE>", SafeHostIT.http("POST", console, "PASSWORD=first-Safe-pwd"));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		host.stop();
	}

	@Test
	public void processAndNodeActionsShowOnTheListsAndInTheJVMs() throws Exception
	{
		String pid = accepting(null);
		page("?PAGE=killProcess&DATA=127.0.0.1:" + pid);
		waitUntil(() -> jvms("IsolatedProcessManager") == 0 && !page("?PAGE=processcontrol").contains("<process "));
		assertTrue(page("?PAGE=nodecontrol").contains("?PAGE=startupProcess&DATA=127.0.0.1%3A0%3A0"));
		page("?PAGE=startupProcess&DATA=127.0.0.1:0:0");
		pid = accepting(pid);
		page("?PAGE=restartProcess&DATA=127.0.0.1:" + pid);
		pid = accepting(pid);
		assertEquals(1, jvms("IsolatedProcessManager"));
		String xml = "<SAFE><CALL NAME=\"ITCall\" ENCODING=\"UTF-8\"><SYNC/><TIMEOUT VALUE=\"30000\"/><FUNCTION NAME=\"Multiply\" TYPE=\"FUNCTION\"><PARAM NAME=\"a\" TYPE=\"java.lang.IntegerN64\">1</PARAM></FUNCTION></CALL></SAFE>";
		String reply = SafeHostIT.http("POST", console, "DATA=" + URLEncoder.encode(xml, "UTF-8"));
		assertTrue(reply, reply.contains("<ERRORCODE>17</ERRORCODE>"));
		page("?PAGE=shutdownProcess&DATA=127.0.0.1:" + pid);
		waitUntil(() -> jvms("IsolatedProcessManager") == 0 && !page("?PAGE=processcontrol").contains("<process "));
		Thread.sleep(15000);
		assertEquals(0, jvms("IsolatedProcessManager"));

		page("?PAGE=stopDefaultNode");
		waitUntil(() -> jvms("NodeClient") == 0 && !page("?PAGE=nodecontrol").contains(">127.0.0.1<"));
		page("?PAGE=startDefaultNode");
		accepting(pid);
		assertTrue(page("?PAGE=unregister&nid=127.0.0.1").contains("Node :127.0.0.1 unregistered"));
		// the running node registers itself again
		waitUntil(() -> page("?PAGE=nodecontrol").contains(">127.0.0.1<"));
		page("?PAGE=stopAllNodes");
		waitUntil(() -> jvms("NodeClient") == 0 && jvms("IsolatedProcessManager") == 0);
	}

	@Test
	public void processListOfANodeSkipsProcessesWithoutARecord() throws Exception
	{
		SystemManager.INSTANCE.getProcessManager().addProcess("10.0.0.1", 0, 0);
		assertTrue(page("?PAGE=processcontrol&NID=10.0.0.1").contains("<div id=\"xmldata\" style=\"display:none\"></div>"));
	}

	@Test
	public void unregisteringANodeLeavesTheProcessesOfANodeWithALongerId() throws Exception
	{
		SystemManager.INSTANCE.getProcessManager().addProcess("10.0.0.12", 0, 0);
		page("?PAGE=unregister&nid=10.0.0.1");
		assertTrue(Arrays.asList(SystemManager.INSTANCE.getProcessManager().getProcessIDList()).contains("10.0.0.12:0"));
	}

	/** The page's body; fails unless it answers 200. */
	private static String page(String query) throws Exception
	{
		String reply = SafeHostIT.http("GET", console + query, null);
		assertTrue(reply, reply.startsWith("200\n"));
		return reply;
	}

	/** Waits for an accepting process of the local node other than pid; returns its pseudo id. */
	private static String accepting(String pid) throws Exception
	{
		Pattern p = Pattern.compile("pid_value='(\\d+)' \nactive_value='true' \naccepting_value='true'");
		String[] found = new String[1];
		waitUntil(() -> {
			Matcher m = p.matcher(page("?PAGE=processcontrol&NID=127.0.0.1"));
			return m.find() && !(found[0] = m.group(1)).equals(pid);
		});
		return found[0];
	}

	private static long jvms(String mainClass)
	{
		return ProcessHandle.current().descendants().filter(h -> h.info().commandLine().orElse("").contains(mainClass)).count();
	}

	private static void waitUntil(Callable<Boolean> done) throws Exception
	{
		for (long end = System.currentTimeMillis() + 120000; !done.call(); Thread.sleep(1000))
			assertFalse("timed out", System.currentTimeMillis() > end);
	}
}
