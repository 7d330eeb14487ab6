package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Functions of the three template generations (src/test/java/functions: api, core and axiom),
 * uploaded and called as the README shows: each returns its result computed from its parameters
 * and a resource's parameter, hands its log on to the call's logging function, whose result the
 * return function receives, and returns its exception with its code and message.
 */
public class TemplatesIT
{
	private static final String[] GENERATIONS = {"Api", "Core", "Axiom"};
	private static Process server;

	@BeforeClass
	public static void startAndUpload() throws Exception
	{
		File data = Files.createTempDirectory("safe-templates").toFile();
		Properties cfg = SafeHostIT.config(data);
		CallsIT.console = "http://127.0.0.1:" + cfg.getProperty("http.port") + "/safe/console";
		server = SafeHostIT.startServer(cfg);
		assertEquals("200\n<SAFE><RESPONSE>OK</RESPONSE></SAFE>", SafeHostIT.http("POST", CallsIT.console, "PASSWORD=first-Safe-pwd"));
		CallsIT.waitForWorker();
		assertTrue(CallsIT.upload(functionsJar(data)).contains("templates.jar : the file was valid and saved"));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (server != null)
			SafeHostIT.stopServer(server);
	}

	@Test
	public void eachGenerationsFunctionReturnsItsResultAndLogThroughTheCallsFunctions() throws Exception
	{
		for (String gen : GENERATIONS)
		{
			// main: 1 + 2 + 5 logged; logging: returns that log; return (api, core): gets it as the result
			String log = gen.toLowerCase() + " 8\n";
			String expected = gen.equals("Axiom") ? log : "returned " + log;
			String reply = call(gen, 2);
			assertTrue(reply, reply.contains("<PARAM TYPE=\"java.lang.String\">" + Base64.getEncoder().encodeToString(expected.getBytes("UTF-8")) + "</PARAM>"));
		}
	}

	@Test
	public void eachGenerationsExceptionReturnsItsCodeAndMessage() throws Exception
	{
		String[] classes = {"com.lanlaria.safe.api.exceptions", "com.lanlaria.safe.exceptions", "axiom.safe.exceptions"};
		for (int i = 0; i < GENERATIONS.length; i++)
		{
			String reply = call(GENERATIONS[i], -9);
			assertTrue(reply, reply.contains("<ERRORCODE>103</ERRORCODE>\n<ERRORMESSAGE>The sum is negative</ERRORMESSAGE>\n"
				+ "<ERRORCLASS>" + classes[i] + ".ParameterException</ERRORCLASS>"));
		}
	}

	/** A SYNC call of the generation's function with a = 1, b and the resource Rates with c = 5, and the same function as logging and return function. */
	private static String call(String gen, int b) throws Exception
	{
		String xml = "<SAFE><CALL NAME=\"" + gen + "Call\" ENCODING=\"UTF-8\"><SYNC/><TIMEOUT VALUE=\"30000\"/>"
			+ "<FUNCTION NAME=\"" + gen + "Sum\" TYPE=\"FUNCTION\"><PARAM NAME=\"a\" TYPE=\"java.lang.IntegerN64\">1</PARAM>"
			+ "<PARAM NAME=\"b\" TYPE=\"java.lang.IntegerN64\">" + b + "</PARAM><RESOURCE NAME=\"Rates\" UNMANAGED=\"true\">"
			+ "<PARAM NAME=\"c\" TYPE=\"java.lang.IntegerN64\">5</PARAM></RESOURCE></FUNCTION>"
			+ "<FUNCTION NAME=\"" + gen + "Sum\" TYPE=\"LOGGING\"/><FUNCTION NAME=\"" + gen + "Sum\" TYPE=\"RETURN\"/></CALL></SAFE>";
		String reply = SafeHostIT.http("POST", CallsIT.console, "DATA=" + URLEncoder.encode(xml, "UTF-8"));
		assertTrue(reply, reply.startsWith("200\n"));
		return reply;
	}

	/** Builds the functions' jar as the README builds the example's: javac against SafeIsolation.jar, then jar. */
	private static File functionsJar(File dir) throws Exception
	{
		File classes = new File(dir, "functions");
		classes.mkdirs();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-nowarn", "-cp", "target/SafeLibs/SafeIsolation.jar",
			"-d", classes.getPath(), "src/test/java/functions/ApiSum.java", "src/test/java/functions/CoreSum.java", "src/test/java/functions/AxiomSum.java"));
		File jar = new File(dir, "templates.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			for (String gen : GENERATIONS)
			{
				out.putNextEntry(new JarEntry("functions/" + gen + "Sum.class"));
				out.write(Files.readAllBytes(new File(classes, "functions/" + gen + "Sum.class").toPath()));
			}
		}
		return jar;
	}
}
