package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlaria.safe.manager.system.SystemSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.h2.tools.RunScript;
import org.junit.Test;

/**
 * A second node, started as the README starts it, on its own address (127.0.0.2): it finds the
 * server by multicast, registers, shows on the node page with the process assigned to it by
 * examples/node/remote-process.sql, runs a call of that process's resource in its worker, and is
 * unregistered once its JVM is killed. Multicast stays inside a network namespace of the test's
 * own: the test runs itself again in one, whose loopback carries multicast.
 */
public class RemoteNodeIT
{
	@Test
	public void remoteNodeIsFoundRunsItsProcessAndIsUnregisteredWhenKilled() throws Exception
	{
		if (System.getProperty("safe.netns") == null)
		{
			Process ns = new ProcessBuilder("unshare", "-rn", "sh", "-c", "ip link set lo up && ip link set lo multicast on"
				+ " && ip route add 224.0.0.0/4 dev lo && ip addr add 127.0.0.2/8 dev lo && exec \"$0\" \"$@\"",
				System.getProperty("java.home") + "/bin/java", "-Dsafe.netns=true", "-cp", System.getProperty("java.class.path"),
				"org.junit.runner.JUnitCore", RemoteNodeIT.class.getName()).inheritIO().start();
			assertEquals("the test in its network namespace", 0, ns.waitFor());
			return;
		}
		File data = Files.createTempDirectory("safe-remote").toFile();
		Properties cfg = SafeHostIT.config(data);
		String console = "http://127.0.0.1:" + cfg.getProperty("http.port") + "/safe/console";
		// First start: the settings of the README, then the process assignment with the server stopped
		SafeHost host = new SafeHost();
		host.start(cfg);
		String password;
		try
		{
			SafeHostIT.http("POST", console, "PASSWORD=first-Safe-pwd");
			SafeHostIT.http("POST", console, "PAGE=updatesystemparameters&MulticastPort=43234&NodeWaitPeriod=40000");
			SafeHostIT.http("GET", console + "?PAGE=savesystemparameters&SAVE=SAVE", null);
			password = SystemSettings.getSystemProperty("SafeServerPassword");
		}
		finally
		{
			host.stop();
			ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
		}
		RunScript.execute("jdbc:h2:" + new File(data, "safe").getPath() + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH", "", "",
			"examples/node/remote-process.sql", StandardCharsets.UTF_8, false);

		Process server = SafeHostIT.startServer(cfg);
		Process node = null;
		try
		{
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DsafeLibs=target/SafeLibs", "-Dsafeusenetwork=127.0.0.2",
				"-DSafeServerPassword=" + password, "-cp", "target/SafeLibs/SafeIsolation.jar", "com.lanlaria.safe.manager.node.NodeClient",
				"servername=SafeServer", "multicastaddress=239.255.41.1:43234").inheritIO();
			// the process's command runs the java of the node's PATH
			pb.environment().put("PATH", System.getProperty("java.home") + "/bin:" + System.getenv("PATH"));
			node = pb.start();
			String page = "";
			for (long end = System.currentTimeMillis() + 60000; !page.contains("RemoteProcess") && System.currentTimeMillis() < end; Thread.sleep(1000))
				page = SafeHostIT.http("GET", console + "?PAGE=nodecontrol", null);
			assertTrue(page, page.contains("127.0.0.2") && page.contains("RemoteProcess"));

			CallsIT.console = console;
			assertTrue(CallsIT.upload(CallsIT.exampleJar(data)).contains("divide.jar : the file was valid and saved"));
			String reply = CallsIT.call("SYNC", "Divide", "<RESOURCE NAME=\"RemoteWork\"/><PARAM NAME=\"a\" TYPE=\"java.lang.IntegerN64\">84</PARAM>"
				+ "<PARAM NAME=\"b\" TYPE=\"java.lang.IntegerN64\">2</PARAM>");
			assertTrue(reply, reply.contains("<PARAM TYPE=\"java.lang.Integer\">NDI=</PARAM>"));
			String id = reply.replaceAll("(?s).*<CALL ID=\"(\\d+)\">.*", "$1");
			String stat = CallsIT.call("CMD", "getCallStat", "<PARAM NAME=\"id\" TYPE=\"java.lang.StringN64\">" + id + "</PARAM>");
			assertTrue(stat, stat.contains("<PROPERTY NAME=\"ProcessID\" VALUE=\"127.0.0.2:0\" RO=\"TRUE\"/>"));

			// Lost: the node stops pinging; NodeMonitor unregisters it after NodeWaitPeriod, at its next check
			List<ProcessHandle> worker = node.descendants().collect(Collectors.toList());
			node.destroyForcibly().waitFor();
			worker.forEach(ProcessHandle::destroyForcibly);
			for (long end = System.currentTimeMillis() + 150000; page.contains("127.0.0.2") && System.currentTimeMillis() < end; Thread.sleep(2000))
				page = SafeHostIT.http("GET", console + "?PAGE=nodecontrol", null);
			assertTrue(page, page.startsWith("200\n") && !page.contains("127.0.0.2"));
		}
		finally
		{
			if (node != null)
				node.destroyForcibly();
			SafeHostIT.stopServer(server);
		}
	}
}
