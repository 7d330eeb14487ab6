/*
 * Starts a server JVM, unlocks its console, then acts as a JMS client that looks up its connection
 * factory and topics through an RMI registry JNDI context. Commands go to the system topic through
 * request, which shares the test's session, so the session must exist before the first request.
 * The stats part drives the console over HTTP and reads both the request and the answer from the
 * stats channel. The finally block closes the connection, stops the server and ends its child
 * processes.
 */
package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Test;

/**
 * A management client outside the server, through the stand-in's RMI naming service: SAFESTATS
 * requests on the system topic get the command's return or exception reply, and ?PAGE=stats puts
 * CMD=STATS on the stats channel, which the server answers there with its statistics.
 */
public class ManagementIT
{
	/**
	 * Non-transacted and auto-acknowledging; request builds its temporary topic, subscriber,
	 * message and publisher from it.
	 */
	private TopicSession session;

	@Test
	public void safestatsCommandsAndTheStatsRequestAreAnsweredOverJMS() throws Exception
	{
		Properties cfg = SafeHostIT.config(Files.createTempDirectory("safe-management").toFile());
		String console = "http://127.0.0.1:" + cfg.getProperty("http.port") + "/safe/console";
		Process server = SafeHostIT.startServer(cfg);
		TopicConnection con = null;
		try
		{
			assertEquals("200\n<SAFE><RESPONSE>OK</RESPONSE></SAFE>", SafeHostIT.http("POST", console, "PASSWORD=first-Safe-pwd"));
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
			env.put(Context.PROVIDER_URL, "rmi://127.0.0.1:" + cfg.getProperty("rmi.port"));
			InitialContext ctx = new InitialContext(env);
			con = ((TopicConnectionFactory) ctx.lookup("SafeTopicConnectionFactory")).createTopicConnection();
			session = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			// Without start no message is delivered, so every receive would wait out its 10 s and
			// return null.
			con.start();
			Topic system = (Topic) ctx.lookup("SafeSystemTopic");

			String reply = request(system, "<SAFE><COMMAND NAME=\"getQueueInfo\"/></SAFE>");
			// The values of the reply are Base64, so they are checked after decoded; a fresh
			// server has had no calls yet.
			assertTrue(reply, decoded(reply).contains("NumberOfCalls=0"));
			reply = request(system, "<SAFE><COMMAND NAME=\"getCallStats\"><PARAM NAME=\"id\" TYPE=\"java.lang.IntegerN64\">1</PARAM></COMMAND></SAFE>");
			// The String-array parameter holds Base64 items that are themselves Base64 text, hence
			// the two decoding passes.
			assertTrue(reply, reply.contains("<PARAM TYPE=\"[Ljava.lang.String;\">") && decoded(decoded(reply)).contains("CallID=1"));
			reply = request(system, "<SAFE><COMMAND NAME=\"noSuchCommand\"/></SAFE>");
			// An unknown command still gets a reply, carrying the error code and message, so
			// request does not time out.
			assertTrue(reply, reply.contains("<ERRORCODE>3</ERRORCODE>\n<ERRORMESSAGE>Error executing method noSuchCommand</ERRORMESSAGE>"));

			// Subscribed before the HTTP request, because a non-durable subscriber only gets
			// messages published after it exists.
			TopicSubscriber stats = session.createSubscriber((Topic) ctx.lookup("SafeStatsChannel"));
			assertTrue(SafeHostIT.http("GET", console + "?PAGE=stats", null).startsWith("200\n"));
			// The first message on the channel is the STATS request itself and the second is the
			// server's answer.
			Message request = stats.receive(10000);
			assertNotNull(request);
			assertEquals("STATS", request.getStringProperty("CMD"));
			TextMessage answer = (TextMessage) stats.receive(10000);
			assertNotNull(answer);
			assertTrue(answer.getText(), answer.getText().matches("(?s)<SAFE><SAFESTATS NAME=\"SafeServer\">.*<ITEM NAME=\"isRunning\" TYPE=\"3\">true</ITEM>.*"));
		}
		finally
		{
			if (con != null)
				con.close();
			// the local node is still waiting out its delaystart and would outlive the server
			List<ProcessHandle> children = server.descendants().collect(Collectors.toList());
			// The children are listed before the stop, since a process that outlives its parent is
			// no longer among the server's descendants afterwards.
			SafeHostIT.stopServer(server);
			children.forEach(ProcessHandle::destroy);
		}
	}

	/** Sends a SAFESTATS command as a management client does; returns the reply's text. */
	private String request(Topic system, String command) throws Exception
	{
		// A new reply topic for each command, subscribed before publishing, so the reply cannot be
		// missed or mixed with an earlier one.
		TemporaryTopic replyTo = session.createTemporaryTopic();
		TopicSubscriber sub = session.createSubscriber(replyTo);
		TextMessage msg = session.createTextMessage(command);
		msg.setStringProperty("sid", "SafeServer");
		msg.setStringProperty("pid", "SAFESTATS");
		msg.setJMSReplyTo(replyTo);
		session.createPublisher(system).publish(msg);
		// Null after 10 s, which the assert reports with the command as its message.
		TextMessage reply = (TextMessage) sub.receive(10000);
		assertNotNull(command, reply);
		sub.close();
		return reply.getText();
	}

	/** The decoded text of the Base64 values of the PARAM and ITEM elements. */
	private static String decoded(String xml)
	{
		StringBuilder sb = new StringBuilder();
		// Matches only a bare ITEM tag or a PARAM with just a TYPE attribute, followed by a run of
		// Base64 characters; each match adds its decoded text and a new line.
		for (Matcher m = Pattern.compile("(?:PARAM TYPE=\"[^\"]*\"|ITEM)>([A-Za-z0-9+/=]+)<").matcher(xml); m.find();)
			sb.append(new String(Base64.getDecoder().decode(m.group(1)))).append('\n');
		// Empty when nothing matched.
		return sb.toString();
	}
}
