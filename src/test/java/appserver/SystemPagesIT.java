package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlaria.utils.conv.converters.ConvPassword;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The system, option and debug console pages of a server started as the README starts it: the four
 * uploads are saved where the code puts them and a device jar is callable at once, every page
 * renders, debug settings change; then a saved setting, a new key pair and a changed password
 * hold: after a restart the console opens with the new password only, the setting is in force and
 * the README call runs with a Password parameter that decrypts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemPagesIT
{
	/**
	 * Kept for the whole class because the restart reuses it, so the new process gets the same
	 * ports and data directory.
	 */
	private static Properties cfg;
	/**
	 * Upload destinations are checked as paths relative to this directory.
	 */
	private static File data;
	/**
	 * Reassigned on restart; null if startServer threw, which stop() checks.
	 */
	private static Process server;
	private static String console;

	@BeforeClass
	public static void start() throws Exception
	{
		data = Files.createTempDirectory("safe-system").toFile();
		cfg = SafeHostIT.config(data);
		console = "http://127.0.0.1:" + cfg.getProperty("http.port") + "/safe/console";
		// CallsIT's helpers read this static, so it must be set before upload or waitForWorker
		// target this server.
		CallsIT.console = console;
		server = SafeHostIT.startServer(cfg);
		// Replies from the http helper start with the status, then a newline, then the body; the
		// first login must answer exactly OK.
		assertEquals("200\n<SAFE><RESPONSE>OK</RESPONSE></SAFE>", SafeHostIT.http("POST", console, "PASSWORD=first-Safe-pwd"));
		// Waits for the worker process so later function calls have somewhere to run.
		CallsIT.waitForWorker();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (server != null)
			SafeHostIT.stopServer(server);
	}

	@Test
	public void a_uploadsAreSavedAndPagesRender() throws Exception
	{
		File jar = CallsIT.exampleJar(data);
		assertTrue(CallsIT.upload(console, "DeviceAdapters", jar).contains("divide.jar : the file was valid and saved"));
		// The divide jar is callable straight after upload, with no restart in between.
		String reply = divide("");
		assertTrue(reply, reply.contains("NDI="));
		File text = new File(data, "notes.txt");
		Files.write(text.toPath(), "notes\n".getBytes("UTF-8"));
		// Pairs of upload type and the path under data where the file must land. Only Functions
		// takes the jar; the other types take the text file.
		String[] uploads = {"Functions", "work/functions/divide.jar", "Support", "support/notes.txt", "Protocols", "device/notes.txt"};
		for (int i = 0; i < uploads.length; i += 2)
		{
			CallsIT.upload(console, uploads[i], uploads[i].equals("Functions") ? jar : text);
			assertTrue(uploads[i + 1], new File(data, uploads[i + 1]).isFile());
		}
		// Pairs of a PAGE query value and a fragment its page must contain. For example,
		// optionsecurity&SZ=abc sends a non-numeric page size and must report "Unable to set page
		// size".
		String[] pages = {"status", "Queue Manager", "upload", "name=\"DATA\"", "uploadfile&TYPE=Protocols", "UPLOAD=Protocols", "stats", "<body>",
			"control", "PAGE=optionsecurity", "version", "PAGE=systemclassversion", "systemclassversion", "node.NodeManager</td><td>1.0",
			"classloaderstatus", "Bytes sent", "classversions", "functions/divide.jar", "systemparameters", "name=\"SafeDebugLevel\"",
			"option", "PAGE=classloaderoptions", "classloaderoptions", "PAGE=classloaderreload", "optionsecurity&SZ=abc", "Unable to set page size",
			"n", "Notified", "r", "max conn", "getversion", "node.NodeManager</TD>", "classloaderreload", "rescanned"};
		for (int i = 0; i < pages.length; i += 2)
		{
			String page = SafeHostIT.http("GET", console + "?PAGE=" + pages[i], null);
			assertTrue(page, page.startsWith("200\n") && page.contains(pages[i + 1]));
		}
		// The reply echoes the new level and filter in its form fields, which is what the
		// assertion reads.
		String debug = SafeHostIT.http("GET", console + "?PAGE=debugchange&DEBUGLEVEL=3&DEBUGFILTER=Queue&REDIRECTOUTPUT=YES", null);
		assertTrue(debug, debug.contains("<H3>Updated</H3>") && debug.contains("NAME='DEBUGLEVEL' VALUE='3'") && debug.contains("VALUE='Queue'"));
	}

	@Test
	public void b_settingKeyPairAndPasswordHoldAfterARestart() throws Exception
	{
		// None of these three requests may change the password, so first-Safe-pwd stays valid
		// below: there is no current password, then a wrong one, then new and verify values that
		// differ.
		assertTrue(changePassword("").contains("Supplied current password was incorrect"));
		assertTrue(changePassword("&cpwd=wrong&npwd=abcd&vpwd=abcd").contains("Supplied current password was incorrect"));
		assertTrue(changePassword("&cpwd=first-Safe-pwd&npwd=abcd&vpwd=abce").contains("does not match"));
		// Sets level 4 over the 3 set in the first test. Saving on the next line is what must make
		// it survive the restart.
		assertTrue(SafeHostIT.http("POST", console + "?PAGE=updatesystemparameters", "SafeDebugLevel=4").contains("Permanent"));
		assertTrue(SafeHostIT.http("GET", console + "?PAGE=savesystemparameters&SAVE=SAVE", null).startsWith("200\n"));
		assertTrue(changePassword("&cpwd=first-Safe-pwd&keypair=GENERATE").contains("New Keypair have been generated"));
		String changed = changePassword("&cpwd=first-Safe-pwd&npwd=second-Safe-pwd&vpwd=second-Safe-pwd");
		// Equal first and last index means at most one <HTML> in the reply, so the page is not
		// written twice.
		assertTrue(changed, changed.contains("Password Changed") && changed.indexOf("<HTML>") == changed.lastIndexOf("<HTML>"));

		SafeHostIT.stopServer(server);
		// Same config, so the restarted server reads the saved settings and password from the same
		// data directory.
		server = SafeHostIT.startServer(cfg);
		assertTrue(SafeHostIT.http("GET", console, null).contains("NAME='PASSWORD'"));
		// The old password is refused with status 998.
		assertTrue(SafeHostIT.http("POST", console, "PASSWORD=first-Safe-pwd").startsWith("998\n"));
		assertEquals("200\n<SAFE><RESPONSE>OK</RESPONSE></SAFE>", SafeHostIT.http("POST", console, "PASSWORD=second-Safe-pwd"));
		// Level 4 shows the saved setting outlived the restart, not the 3 from the debugchange
		// page.
		assertTrue(SafeHostIT.http("GET", console + "?PAGE=debug", null).contains("NAME='DEBUGLEVEL' VALUE='4'"));
		CallsIT.waitForWorker();
		// Encrypts the value with the new password using 256, the PBE algorithm and the Bouncy
		// Castle provider. The call only succeeds if the server decrypts with the changed
		// password.
		String secret = new ConvPassword("second-Safe-pwd", 256, "PBEWithSHAAndTwofish-CBC", "org.bouncycastle.jce.provider.BouncyCastleProvider")
			.convert((Object) "s3cret", null);
		String reply = divide("<PARAM NAME=\"p\" TYPE=\"Password\">" + secret + "</PARAM>");
		assertTrue(reply, reply.contains("NDI="));
	}

	private static String changePassword(String fields) throws Exception
	{
		// The fields are appended raw to the query string, so callers pass them with their leading
		// "&".
		return SafeHostIT.http("GET", console + "?PAGE=changepassword" + fields, null);
	}

	/** Posts the README's SYNC call of Divide (84 / 2), with more parameters if given. */
	private static String divide(String more) throws Exception
	{
		String xml = "<SAFE><CALL NAME=\"DivideCall\" ENCODING=\"UTF-8\"><SYNC/><TIMEOUT VALUE=\"30000\"/><FUNCTION NAME=\"Divide\" TYPE=\"FUNCTION\">"
			+ "<PARAM NAME=\"a\" TYPE=\"java.lang.IntegerN64\">84</PARAM><PARAM NAME=\"b\" TYPE=\"java.lang.IntegerN64\">2</PARAM>" + more
			+ "</FUNCTION></CALL></SAFE>";
		// The call XML is sent as the URL-encoded form field DATA to the console URL.
		return SafeHostIT.http("POST", console, "DATA=" + URLEncoder.encode(xml, "UTF-8"));
	}
}
