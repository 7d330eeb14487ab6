package appserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped writers of a server started as the README starts it: the log of the server, the
 * node and the worker process in the files under data/logs and on the message topic; debug
 * output after a level and filter change; stdout on the message topic after the debug page's
 * change without REDIRECTOUTPUT.
 */
public class WritersIT
{
	private static Process server;
	private static String console;
	private static File logs;
	private static TopicConnection topic;
	private static final List<String> messages = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception
	{
		File data = Files.createTempDirectory("safe-writers").toFile();
		Properties cfg = SafeHostIT.config(data);
		console = "http://127.0.0.1:" + cfg.getProperty("http.port") + "/safe/console";
		logs = new File(data, "logs");
		server = SafeHostIT.startServer(cfg);
		topic = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + cfg.getProperty("jms.port")).createTopicConnection();
		TopicSession session = topic.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createSubscriber(new ActiveMQTopic("SafeMessageTopic")).setMessageListener(m -> {
			try
			{
				synchronized (messages)
				{
					messages.add(m.getIntProperty("MESSAGETYPE") + ":" + ((TextMessage) m).getText());
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		});
		topic.start();
		SafeHostIT.http("POST", console, "PASSWORD=first-Safe-pwd");
		CallsIT.console = console;
		CallsIT.waitForWorker();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (topic != null)
			topic.close();
		if (server != null)
			SafeHostIT.stopServer(server);
	}

	private static String log(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(logs, name).toPath()), "UTF-8");
	}

	/** Waits up to 10 s for a message of the type on the topic holding the text, as it is or URL-encoded. */
	private static boolean published(int type, String text) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200))
			synchronized (messages)
			{
				for (String m : messages)
					if (m.startsWith(type + ":") && (m.contains(text) || m.contains(URLEncoder.encode(text, "UTF-8"))))
						return true;
			}
		return false;
	}

	@Test
	public void fileWriterKeepsTheLogOfEachProcess() throws Exception
	{
		CallsIT.call("SYNC", "Divide", CallsIT.divide(84, 2));
		assertTrue(log("Safe.SAFELOG").contains("Log :<Received Sync Call ID - "));
		assertTrue(log("Node127.0.0.1.NODELOG").contains("Log :<Node :127.0.0.1 is up>"));
		assertTrue(log("Isolated127.0.0.1_0.ISOLATEDLOG").contains("Log :<Started Safe Server Isolated Process Manager"));
	}

	@Test
	public void jmsWriterPublishesTheLogOfEachProcess() throws Exception
	{
		CallsIT.call("SYNC", "Divide", CallsIT.divide(84, 2));
		assertTrue(published(2, "Received Sync Call ID - "));
		assertTrue(published(7, "Node :127.0.0.1 is up"));
		assertTrue(published(5, "Started Safe Server Isolated Process Manager"));
	}

	@Test
	public void debugOutputFollowsTheLevelAndTheFilter() throws Exception
	{
		SafeHostIT.http("GET", console + "?PAGE=debugchange&REDIRECTOUTPUT=YES&DEBUGLEVEL=5&DEBUGFILTER=com.lanlaria.safe.manager.queue.QueueManager", null);
		CallsIT.call("SYNC", "Divide", CallsIT.divide(84, 2));
		String debug = log("Safe.SAFEDEBUG");
		assertTrue(debug.contains("com.lanlaria.safe.manager.queue.QueueManager - "));
		assertFalse(debug.contains("com.lanlaria.safe.manager.resource.ResourceManager - "));
	}

	@Test
	public void debugChangeSendsStandardOutputToTheMessageTopic() throws Exception
	{
		SafeHostIT.http("GET", console + "?PAGE=debugchange&DEBUGLEVEL=1&DEBUGFILTER=", null);
		// the system parameters page prints what it reads to standard output
		SafeHostIT.http("GET", console + "?PAGE=systemparameters", null);
		assertTrue(published(2, "optionpageportlet systemparameters GETTING"));
	}
}
