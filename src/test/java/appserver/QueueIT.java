/*
 * Runs one server JVM for all tests, with the example jar uploaded through the CallsIT helpers,
 * which are pointed at this console. Before the tests, an ASYNC Divide call is queued and seen
 * Waiting, the server is restarted, and the call's id is kept for the restart test. The tests make
 * calls through sync and async and read their state from the call elements of the callcontrol
 * pages through row and waitFor. pause brackets the steps where calls must stay queued, and always
 * undoes it in a finally, because every test shares the same queue and worker. Calls are found by
 * id, since the list holds the calls of the other tests too.
 */
package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The queue pages of the console against a server started as the README starts it, with calls
 * of the README's example function made as its Calls section makes them: the call list, call
 * details, the call actions, the archive from the database log, and an ASYNC call queued before
 * a restart (while the worker resource is still paused) that runs after it.
 */
public class QueueIT
{
	/**
	 * Reassigned on the restart, so stop ends the second server.
	 */
	private static Process server;
	private static String console;
	/**
	 * Set only once the call has been seen Waiting.
	 */
	private static String queuedBeforeRestart;

	@BeforeClass
	public static void startQueueAndRestart() throws Exception
	{
		File data = Files.createTempDirectory("safe-queue").toFile();
		Properties cfg = SafeHostIT.config(data);
		console = "http://127.0.0.1:" + cfg.getProperty("http.port") + "/safe/console";
		// The CallsIT helpers read this static field, so it must be set before upload, call and
		// waitForWorker.
		CallsIT.console = console;
		server = SafeHostIT.startServer(cfg);
		assertEquals("200\n<SAFE><RESPONSE>OK</RESPONSE></SAFE>", SafeHostIT.http("POST", console, "PASSWORD=first-Safe-pwd"));
		assertTrue(CallsIT.upload(CallsIT.exampleJar(data)).contains("divide.jar : the file was valid and saved"));
		String xml = "<SAFE><CALL NAME=\"ITCall\" ENCODING=\"UTF-8\"><ASYNC/><TIMEOUT VALUE=\"600000\"/><FUNCTION NAME=\"Divide\" TYPE=\"FUNCTION\">"
			+ CallsIT.divide(9, 3) + "</FUNCTION></CALL></SAFE>";
		Matcher id = Pattern.compile("<CALL ID=\"(\\d+)\">").matcher(SafeHostIT.http("POST", console, "DATA=" + URLEncoder.encode(xml, "UTF-8")));
		// && keeps group(1) from being read when nothing matched; waitFor returns false after 60 s
		// instead of failing.
		assertTrue(id.find() && waitFor(id.group(1), "Waiting"));
		queuedBeforeRestart = id.group(1);
		// The server is stopped with a TERM signal while the call is still queued; the new server
		// has to pick it up.
		SafeHostIT.stopServer(server);
		server = SafeHostIT.startServer(cfg);
		// Tests only start once the worker is ready again.
		CallsIT.waitForWorker();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// Null when the first start threw.
		if (server != null)
			SafeHostIT.stopServer(server);
	}

	@Test
	public void asyncCallQueuedBeforeARestartRunsAfterIt() throws Exception
	{
		// waitFor reports a timeout as false, hence the assert.
		assertTrue(waitFor(queuedBeforeRestart, "Completed"));
	}

	@Test
	public void pagesListShowAndActOnTheCalls() throws Exception
	{
		// sync waits for Completed and async with b = 0 waits for Failed, so these two calls are
		// settled before the resource is paused.
		String done = sync(84, 2);
		String failed = async(84, 0);
		// With the worker resource paused, the next async calls stay Waiting for the checks below.
		pause("pauseResource");
		try
		{
			String waiting = async(84, 2);
			String killed = async(84, 2);
			assertTrue(row(page("callcontrol&FILTER=3"), waiting).contains("CallStatus=\"Waiting\""));
			assertTrue(row(page("callcontrol&FILTER=5"), done).contains("CallStatus=\"Completed\""));
			assertTrue(row(page("callcontrol&FILTER=4"), failed).contains("Status=\"Cannot divide by zero\""));
			// row gives "" when the id is absent, so the completed call must not show in the list
			// that holds the waiting call.
			assertEquals("", row(page("callcontrol&FILTER=3"), done));
			String list = page("callcontrol&ORDER=0&PG=0&SZ=1");
			// SZ=1 must give exactly one call element, counted over all matches.
			assertTrue(list, list.contains("<pageinfo page=\"0\"") && Pattern.compile("<call ").matcher(list).results().count() == 1);
			assertTrue(row(page("callcontrol&DATA=" + waiting), waiting).contains("ProgressData=\"\""));
			assertTrue(row(page("callcontrol&PRIORITY=19&CALLID=" + waiting), waiting).contains("Priority=\"19\""));
			assertTrue(page("callinfo&callid=" + waiting).contains("<td>Waiting</td>"));
			// killCall takes the list filter in the same request, and its reply lists the killed
			// call with the kill status.
			assertTrue(row(page("killCall&DATA=" + killed + "&FILTER=4"), killed).contains("Status=\"Call was killed\""));
			// The removed call must still be listed in this filter; removedCallShowsAsPurged
			// checks its status.
			assertTrue(row(page("removeCall&DATA=" + waiting + "&FILTER=7"), waiting).length() > 0);
			String queued = async(84, 2);
			assertTrue(page("purgeQueue").contains("<H1>Queue Purge</H1>"));
			// After purgeQueue the call queued while paused still shows in this filter.
			assertTrue(row(page("callcontrol&FILTER=7"), queued).length() > 0);
			assertTrue(page("purgeQueueStats").contains("Total Failed</td><td>0<"));
		}
		finally
		{
			// Unpaused even when an assertion failed, so later tests' calls can run.
			pause("unPauseResource");
		}
		// Read after the unpause; the call that completed at the start must be in the archive.
		String archive = page("callarchive&PG=0&SZ=50");
		assertTrue(archive, row(archive, done).contains("CallStatus=\"Completed\""));
	}

	@Test
	public void nudgeCallTriesTheWaitingCallAgain() throws Exception
	{
		pause("pauseResource");
		try
		{
			String id = async(84, 2);
			// Lets time pass before the first read of the queue timeout.
			Thread.sleep(3000);
			// replaceAll swaps the whole element for the captured QueueTimeout value.
			String before = row(page("callcontrol&FILTER=3"), id).replaceAll("(?s).*QueueTimeout=\"([^\"]*)\".*", "$1");
			String after = row(page("nudgeCall&DATA=" + id + "&FILTER=3"), id).replaceAll("(?s).*QueueTimeout=\"([^\"]*)\".*", "$1");
			// The values are compared as text: the nudged value must sort after the earlier one.
			assertTrue(before + " -> " + after, after.compareTo(before) > 0);
		}
		finally
		{
			pause("unPauseResource");
		}
	}

	@Test
	public void removedCallShowsAsPurged() throws Exception
	{
		pause("pauseResource");
		try
		{
			String id = async(84, 2);
			// A removed call stays in the list with the status Purge.
			assertTrue(row(page("removeCall&DATA=" + id + "&FILTER=7"), id).contains("CallStatus=\"Purge\""));
		}
		finally
		{
			pause("unPauseResource");
		}
	}

	@Test
	public void callArchiveWithoutPageAndSizeShowsTheFirstPage() throws Exception
	{
		String id = sync(84, 2);
		// Neither PG nor SZ is given.
		assertTrue(row(page("callarchive"), id).length() > 0);
	}

	@Test
	public void callsLogLinesReachTheDatabaseAndTheArchiveShowsTheirState() throws Exception
	{
		String done = sync(84, 2);
		String failed = async(84, 0);
		String archive = page("callarchive&PG=0&SZ=50");
		// The archive row keeps the call's name, final state and, for the failed call, the
		// exception text.
		assertTrue(archive, row(archive, done).contains("CallName=\"ITCall\" CallStatus=\"Completed\""));
		assertTrue(archive, row(archive, failed).contains("CallName=\"ITCall\" CallStatus=\"Failed\""));
		assertTrue(archive, row(archive, failed).contains("Exception=\"com.lanlaria.safe.api.exceptions.ParameterException: Cannot divide by zero\""));
	}

	@Test
	public void progressToggleKeepsTheOtherCallIds() throws Exception
	{
		String id = sync(84, 2);
		// For a call 42, DATA is "42,420"; afterwards the row of 42 must show ProgressData="420",
		// so the id that shares its prefix is kept.
		assertTrue(row(page("callcontrol&DATA=" + id + "," + id + "0"), id).contains("ProgressData=\"" + id + "0\""));
	}

	@Test
	public void lastPageOfTheListShowsItsCalls() throws Exception
	{
		sync(84, 2);
		// Counts the calls on a single page of up to 1000.
		long calls = Pattern.compile("<call ").matcher(page("callcontrol&SZ=1000")).results().count();
		// For example, with 5 calls listed, SZ=1&PG=5 must still hold a call.
		assertTrue(page("callcontrol&SZ=1&PG=" + calls).contains("<call "));
	}

	private static void pause(String command) throws Exception
	{
		// The command name, pauseResource or unPauseResource, goes as a CMD call with
		// CallsIT.WORKER as its parameters.
		CallsIT.call("CMD", command, CallsIT.WORKER);
	}

	private static String sync(int a, int b) throws Exception
	{
		// With no id in the reply the result is "none", and waitFor then polls its full 60 s
		// without a match.
		Matcher m = Pattern.compile("<CALL ID=\"(\\d+)\">").matcher(CallsIT.call("SYNC", "Divide", CallsIT.divide(a, b)));
		String id = m.find() ? m.group(1) : "none";
		waitFor(id, "Completed");
		return id;
	}

	private static String async(int a, int b) throws Exception
	{
		// The id counts only when <OK/> follows it, with any whitespace in between.
		Matcher m = Pattern.compile("<CALL ID=\"(\\d+)\">\\s*<OK/>").matcher(CallsIT.call("ASYNC", "Divide", CallsIT.divide(a, b)));
		assertTrue(m.find());
		// Only a divisor of 0 is waited for, so other async calls may still be queued when their
		// id returns.
		if (b == 0)
			waitFor(m.group(1), "Failed");
		return m.group(1);
	}

	/** Waits until the call list shows the call in the given state. */
	private static boolean waitFor(String id, String state) throws Exception
	{
		// Polls the unfiltered list every 500 ms for at most 60 s.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(500))
		{
			if (row(page("callcontrol"), id).contains("CallStatus=\"" + state + "\""))
				return true;
		}
		return false;
	}

	private static String page(String query) throws Exception
	{
		String reply = SafeHostIT.http("GET", console + "?PAGE=" + query, null);
		// Any status other than 200 fails the test.
		assertTrue(reply, reply.startsWith("200\n"));
		return reply;
	}

	/** The call's element in a page's call data, or "". */
	private static String row(String page, String id)
	{
		// The space after the id keeps 42 from matching the call 420; only the opening tag is
		// returned.
		Matcher m = Pattern.compile("<call CallID=\"" + id + "\" [^>]*>").matcher(page);
		return m.find() ? m.group() : "";
	}
}
