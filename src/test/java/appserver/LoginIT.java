package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * The console's login, as the application server asked for it: no credentials get 401, a user
 * first gets the confirmation and then the console, and a SYS call runs for the system user
 * alone.
 */
public class LoginIT
{
	@Test
	public void consoleAsksForLoginThenConfirmationAndSysCallsAreForTheSystemUserAlone() throws Exception
	{
		Properties cfg = SafeHostIT.config(Files.createTempDirectory("safe-login").toFile());
		String console = "http://127.0.0.1:" + cfg.getProperty("http.port") + "/safe/console";
		SafeHost host = new SafeHost();
		host.start(cfg);
		try
		{
			assertTrue(SafeHostIT.http("GET", console, null, null).startsWith("401\n"));
			assertTrue(SafeHostIT.http("GET", console, null, "admin:wrong").startsWith("401\n"));
			assertTrue(SafeHostIT.http("GET", console, null, SafeHostIT.USER).contains("?CONFIRM=YES\")"));
			assertTrue(SafeHostIT.http("GET", console + "?CONFIRM=YES", null, SafeHostIT.USER).contains("confirmed for admin"));
			assertEquals("200\n<SAFE><RESPONSE>OK</RESPONSE></SAFE>", SafeHostIT.http("POST", console, "PASSWORD=first-Safe-pwd", SafeHostIT.USER));

			String sys = "DATA=" + URLEncoder.encode("<SAFE><CALL NAME=\"Sys\"><SYS/><FUNCTION NAME=\"getQueueInfo\" TYPE=\"SYSTEM\"/></CALL></SAFE>", "UTF-8");
			String refused = SafeHostIT.http("POST", console, sys, SafeHostIT.USER);
			assertTrue(refused, refused.contains("<ERRORCODE>10</ERRORCODE>\n<ERRORMESSAGE>User not authorised to issue systems commands"));

			((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
			String system = "SafeServerUser:changeit";
			assertTrue(SafeHostIT.http("POST", console, sys, system).contains("?CONFIRM=YES\")"));
			SafeHostIT.http("GET", console + "?CONFIRM=YES", null, system);
			String info = SafeHostIT.http("POST", console, sys, system);
			assertTrue(info, info.contains("<PROPERTY NAME=\"NumberWaiting\" VALUE=\"0\" RO=\"FALSE\"/>"));
			// a lone resource without a group path shows in the tree; its values come back escaped
			// in the XML of getAllResources
			SafeHostIT.http("GET", console + "?PAGE=addresource&CMD=add&NAME=Top&TARGET=a%26%22b&MAXCONN=2&TIMEOUT=30000", null, system);
			assertTrue(SafeHostIT.http("GET", console + "?PAGE=Tree", null, system).contains("id='pause:Top'"));
			String all = SafeHostIT.http("POST", console, "DATA=" + URLEncoder.encode("<SAFE><CALL NAME=\"Sys\"><SYS/><FUNCTION NAME=\"getAllResources\" TYPE=\"SYSTEM\"/></CALL></SAFE>", "UTF-8"), system);
			assertTrue(all, all.contains("<RESOURCE NAME=\"Top\" GROUPPATH=\"null\">\n<PAUSEABLE VALUE=\"0\"/>\n<TARGET VALUE=\"a&amp;&quot;b\"/>"));
			// a SYS call with no result, after one with a result, in the same post: both answer
			String shutdown = SafeHostIT.http("POST", console, "DATA=" + URLEncoder.encode("<SAFE><CALL NAME=\"Sys\"><SYS/><FUNCTION NAME=\"getQueueInfo\" TYPE=\"SYSTEM\"/></CALL>"
				+ "<CALL NAME=\"Sys\"><SYS/><FUNCTION NAME=\"shutDownAllProcesses\" TYPE=\"SYSTEM\"><PARAM NAME=\"kind\" TYPE=\"java.lang.BooleanN64\">true</PARAM>"
				+ "</FUNCTION></CALL></SAFE>", "UTF-8"), system);
			assertTrue(shutdown, shutdown.contains("<OK/>") && shutdown.contains("\"NumberWaiting\""));
		}
		finally
		{
			host.stop();
			// the local node, still in its start delay, does not stop with the server
			ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
		}
	}
}
