package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.manager.system.SystemSettings;

import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Boots Safe in its stand-in host, in this JVM: with PreloadNode the server starts the local
 * node JVM, the node takes the default process and starts its worker JVM, the worker becomes
 * accepting, its WORKER resource is unpaused and its heartbeat arrives; stopping the host ends the
 * node and the worker.
 */
public class LocalNodeIT
{
	@Test
	public void localNodeRunsTheDefaultProcessUntilTheServerStops() throws Exception
	{
		Properties cfg = SafeHostIT.config(Files.createTempDirectory("safe-data").toFile());
		SafeHost host = new SafeHost();
		host.start(cfg);
		List<ProcessHandle> children;
		try
		{
			// The worker reads the stored Safe password when it starts.
			assertEquals("200\n<SAFE><RESPONSE>OK</RESPONSE></SAFE>",
				SafeHostIT.http("POST", "http://127.0.0.1:" + cfg.getProperty("http.port") + "/safe/console", "PASSWORD=first-Safe-pwd"));
			Properties process = null;
			for (long end = System.currentTimeMillis() + 120000; process == null && System.currentTimeMillis() < end; Thread.sleep(1000))
				for (Properties p : SystemManager.INSTANCE.getProcessManager().getProcessList())
					if (p.getProperty("0Accepting").equals("true"))
						process = p;
			assertNotNull("the default process did not become accepting", process);
			assertEquals("DefaultProcess", process.getProperty("ProcessName"));
			assertEquals("127.0.0.1", process.getProperty("0NodeID"));
			String pid = "127.0.0.1:" + process.getProperty("0PseudoID");
			assertFalse(SystemManager.INSTANCE.getResourceManager().getInstanciatedResource("WORKER:" + pid).isPaused());
			// The worker's heartbeat reaches the server.
			String pinged = process.getProperty("0LastPinged");
			for (long end = System.currentTimeMillis() + 30000; pinged.equals(SystemManager.INSTANCE.getProcessManager().getProcessStat(pid).getProperty("0LastPinged")) && System.currentTimeMillis() < end;)
				Thread.sleep(1000);
			assertFalse(pinged.equals(SystemManager.INSTANCE.getProcessManager().getProcessStat(pid).getProperty("0LastPinged")));
			children = ProcessHandle.current().descendants().collect(Collectors.toList());
			assertTrue("node and worker JVMs", children.size() >= 2);
			// The server password reaches them out of their command lines.
			for (ProcessHandle child : children)
				assertFalse(child.info().commandLine().get().contains(SystemSettings.getSystemProperty("SafeServerPassword")));
		}
		finally
		{
			host.stop();
		}
		for (long end = System.currentTimeMillis() + 60000; children.stream().anyMatch(ProcessHandle::isAlive) && System.currentTimeMillis() < end;)
			Thread.sleep(1000);
		assertFalse("node or worker still running", children.stream().anyMatch(ProcessHandle::isAlive));
	}
}
