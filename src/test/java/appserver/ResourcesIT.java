/*
 * Runs one server JVM for all tests and drives its resource pages with GET requests. add sends the
 * resource form built from FORM and its arguments, and page returns the status line and body
 * without checking the status, so each assertion checks the body itself. The resources stay on the
 * server between tests, so each test uses names and group paths of its own.
 */
package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource pages of the console of a server started as the README starts it: resources added
 * in two group paths and an alias, edited, paused, blocked and deleted show on the info page, the
 * control page and the tree; the portlet's own checks come back as its messages.
 */
public class ResourcesIT
{
	/**
	 * The form fields that add never varies; PAGE=addresource opens the query.
	 */
	private static final String FORM = "PAGE=addresource&SERVER=5&LOCAL=0&MAXCONN=2&TIMEOUT=30000&CONNECT=0&RESPONSE=0"
		+ "&CRETRY=0&RRETRY=0&PROCESSLEVEL=0&PROCESSID=-1&PAUSEABLE=1";
	private static Process server;
	private static String console;

	@BeforeClass
	public static void start() throws Exception
	{
		File data = Files.createTempDirectory("safe-resources").toFile();
		Properties cfg = SafeHostIT.config(data);
		console = "http://127.0.0.1:" + cfg.getProperty("http.port") + "/safe/console";
		server = SafeHostIT.startServer(cfg);
		// The console is unlocked before any resource page is requested.
		assertEquals("200\n<SAFE><RESPONSE>OK</RESPONSE></SAFE>", SafeHostIT.http("POST", console, "PASSWORD=first-Safe-pwd"));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (server != null)
			SafeHostIT.stopServer(server);
	}

	@Test
	public void resourcesAreAddedEditedPausedBlockedAndDeleted() throws Exception
	{
		assertTrue(add("add", "0", "R1", "grpA", "", "t1", "0").contains("Resource/s successfully added"));
		assertTrue(add("add", "0", "R2", "grpB/sub", "", "t2", "0").contains("Resource/s successfully added"));
		// PARENT=R1 makes R1al an alias of R1 in the same group path.
		assertTrue(add("add", "0", "R1al", "grpA", "R1", "ta", "0").contains("Resource/s successfully added"));
		// Only a few fields are given here; an empty NAME comes back as an error message on the
		// page.
		assertTrue(page("PAGE=addresource&CMD=add&NAME=&TARGET=t3&MAXCONN=2&TIMEOUT=30000").contains("There where errors:</br>Name cannot be empty</br></h4>"));
		// Name, group path, target, MAXCONN and TIMEOUT are enough for an add.
		assertTrue(page("PAGE=addresource&CMD=add&NAME=R3&GROUPPATH=grpB&TARGET=t3&MAXCONN=2&TIMEOUT=30000").contains("Resource/s successfully added"));
		// A second add under an existing name is refused.
		assertTrue(add("add", "0", "R1", "grpA", "", "t1", "0").contains("Resource already exsists with supplied Name"));
		String edit = page("PAGE=addresource&CMD=edit&NAME=R2");
		assertTrue(edit, edit.matches("(?s).*value=\"update\".*value=\"t2\".*"));
		// The id comes from the edit form's ID input. With no match replaceAll leaves the whole
		// page, and the update below would fail.
		String id = edit.replaceAll("(?s).*<input value=\"(\\d+)\" name=\"ID\".*", "$1");
		// An update needs CMD=update and the resource's id.
		assertTrue(add("update", id, "R2", "grpB/sub", "", "t2b", "0").contains("Resource/s successfully updated"));
		assertTrue(page("PAGE=resourceinfo&DATA=R2").contains(">t2b</TD>"));

		String tree = page("PAGE=Tree");
		// Top-level groups show as delay-loaded nodes named path:name.
		assertTrue(tree, tree.contains("DelayLoadNode('grpA:grpA','-1')") && tree.contains("DelayLoadNode('grpB:grpB','-1')"));
		// The node of a subgroup has its full path before the colon and only its last segment
		// after it.
		assertTrue(page("PAGE=TreeNodeData&id=grpB:grpB&pg=1").contains("DelayLoadNode('grpB/sub:sub','-1')"));
		String grpA = page("PAGE=TreeNodeData&id=grpA:grpA&pg=-1");
		// The alias's pause control id joins pause, the group path, the parent and the alias, as
		// in pausegrpA/R1:R1al.
		assertTrue(grpA, grpA.contains("?PAGE=resourceinfo&DATA=R1'") && grpA.contains("id='pausegrpA/R1:R1al'"));

		page("PAGE=pauseResource&DATA=R2");
		page("PAGE=blockResource&DATA=R2");
		// Both flags show on the resource page while set.
		assertTrue(page("PAGE=resource&DATA=R2").contains("ISBLOCKED=\"true\" ISPAUSED=\"true\""));
		String sub = page("PAGE=TreeNodeData&id=grpB/sub:sub&pg=-1");
		assertTrue(sub, sub.contains("checked='true' type=checkbox name=\"pause\"") && sub.contains("checked='true' type=checkbox name=\"block\""));
		page("PAGE=unBlockResource&DATA=R2");
		page("PAGE=unPauseResource&DATA=R2");
		assertTrue(page("PAGE=resource&DATA=R2").contains("ISBLOCKED=\"false\" ISPAUSED=\"false\""));

		// Deleting R1 removes its alias R1al too, and with them the last entries of grpA, which
		// leaves the tree.
		assertTrue(page("PAGE=delresource&NAME=R1").contains("Resource/s successfully deleted"));
		assertTrue(page("PAGE=resourceinfo&DATA=R1al").contains("Error finding the resource R1al"));
		assertFalse(page("PAGE=Tree").contains("grpA:grpA"));
		assertTrue(page("PAGE=purgeResource").contains("Resource Purged"));
		// Only the status is checked.
		assertTrue(page("PAGE=purgeLoadedResource").startsWith("200\n"));
	}

	@Test
	public void deletingByPathKeepsOtherPaths() throws Exception
	{
		add("add", "0", "D1", "dp", "", "t", "0");
		add("add", "0", "D2", "dp/in", "", "t", "0");
		add("add", "0", "D3", "xdpx", "", "t", "0");
		// Deleting the path dp also removes dp/in, but not xdpx, which merely contains the text
		// dp.
		assertTrue(page("PAGE=delresource&PATH=dp").contains("Resource/s successfully deleted"));
		assertTrue(page("PAGE=resourceinfo&DATA=D2").contains("Error finding the resource D2"));
		assertTrue(page("PAGE=Tree").contains("DelayLoadNode('xdpx:xdpx','-1')"));
	}

	@Test
	public void updateKeepsTheProtocol() throws Exception
	{
		add("add", "0", "P1", "pp", "", "t", "0");
		String id = page("PAGE=addresource&CMD=edit&NAME=P1").replaceAll("(?s).*<input value=\"(\\d+)\" name=\"ID\".*", "$1");
		// The protocol changes from 0 to 1; the edit form must then show UDP as selected.
		add("update", id, "P1", "pp", "", "t", "1");
		assertTrue(page("PAGE=addresource&CMD=edit&NAME=P1").contains("<option value=\"1\" selected>UDP"));
	}

	@Test
	public void resourceAndAliasAddedAtTheTopShowInTheTree() throws Exception
	{
		// With the group path _top, the tree ids have an empty path, as in pause:T1 and
		// pauseT1:T1al.
		assertTrue(add("add", "0", "T1", "_top", "", "t", "0").contains("Resource/s successfully added"));
		assertTrue(add("add", "0", "T1al", "_top", "T1", "t", "0").contains("Resource/s successfully added"));
		String tree = page("PAGE=Tree");
		assertTrue(tree, tree.contains("id='pause:T1'") && tree.contains("id='pauseT1:T1al'"));
	}

	/** Submits the resource form as the EditResource page does. */
	private static String add(String cmd, String id, String name, String path, String parent, String target, String protocol) throws Exception
	{
		// Only the group path is URL-encoded, so the other values must not hold &, = or spaces.
		return page(FORM + "&CMD=" + cmd + "&ID=" + id + "&NAME=" + name + "&GROUPPATH=" + URLEncoder.encode(path, "UTF-8")
			+ "&PARENT=" + parent + "&TARGET=" + target + "&PROTOCOL=" + protocol);
	}

	private static String page(String query) throws Exception
	{
		// The status is not checked here; callers match the body, and startsWith("200\n") where
		// the status matters.
		return SafeHostIT.http("GET", console + "?" + query, null);
	}
}
