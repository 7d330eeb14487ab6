package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Test;

/**
 * The batch call loader against the PostgreSQL database that .ci/run sets up (the batch.url of
 * stubs/appserver.properties): with the batch system enabled on the settings page and the server
 * restarted, the README's Divide call put into safe.t_batch_calls by hand, in two rows under an
 * id other than the one Safe gives it, runs, shows on the status page as received via batch, and
 * its rows are removed; a row that does not parse, fetched ahead of it, is removed too and does not
 * hold it up.
 */
public class BatchIT
{
	static final String BATCH_URL = "jdbc:postgresql://127.0.0.1:20185/safe?user=safe&password=safe";

	@Test
	public void aCallPutIntoTheBatchTableRunsAndItsRowsAreRemoved() throws Exception
	{
		File data = Files.createTempDirectory("safe-batch").toFile();
		Properties cfg = SafeHostIT.config(data);
		cfg.setProperty("batch.url", BATCH_URL);
		String console = "http://127.0.0.1:" + cfg.getProperty("http.port") + "/safe/console";
		Process server = SafeHostIT.startServer(cfg);
		try
		{
			assertEquals("200\n<SAFE><RESPONSE>OK</RESPONSE></SAFE>", SafeHostIT.http("POST", console, "PASSWORD=first-Safe-pwd"));
			SafeHostIT.http("GET", console + "?PAGE=updatesystemparameters&EnableBatchSystem=true&BatchCallsInitialStartUpDelay=1000&BatchCallsPollingInterval=1000", null);
			SafeHostIT.http("GET", console + "?PAGE=savesystemparameters&SAVE=SAVE", null);
		}
		finally
		{
			SafeHostIT.stopServer(server);
		}
		server = SafeHostIT.startServer(cfg);
		try (Connection db = DriverManager.getConnection(BATCH_URL))
		{
			CallsIT.console = console;
			assertTrue(CallsIT.upload(CallsIT.exampleJar(data)).contains("divide.jar : the file was valid and saved"));
			db.createStatement().execute("DELETE FROM safe.t_batch_calls");
			db.createStatement().execute("INSERT INTO safe.t_batch_calls (call_id, seq, server_name, data) VALUES (99, 1, 'SafeServer', '<SAFE><CALL NAME=\"Broken\">')");
			PreparedStatement ps = db.prepareStatement("INSERT INTO safe.t_batch_calls (call_id, seq, server_name, data) VALUES (100, ?, 'SafeServer', ?)");
			String[] rows = {"<SAFE><CALL NAME=\"BatchDivide\" ENCODING=\"UTF-8\"><ASYNC/><TIMEOUT VALUE=\"60000\"/>",
				"<FUNCTION NAME=\"Divide\" TYPE=\"FUNCTION\"><PARAM NAME=\"a\" TYPE=\"java.lang.IntegerN64\">84</PARAM>"
				+ "<PARAM NAME=\"b\" TYPE=\"java.lang.IntegerN64\">2</PARAM></FUNCTION></CALL></SAFE>"};
			for (int i = 0; i < rows.length; i++)
			{
				ps.setInt(1, i + 1);
				ps.setString(2, rows[i]);
				ps.executeUpdate();
			}
			String status = "";
			for (long end = System.currentTimeMillis() + 120000; !status.contains("<td>Completed</td><td>1</td>") && System.currentTimeMillis() < end; Thread.sleep(1000))
				status = SafeHostIT.http("GET", console + "?PAGE=status", null);
			assertTrue(status, status.contains("<td>Completed</td><td>1</td>"));
			assertTrue(status, status.contains("<td>Received via Batch</td><td>1</td>"));
			ResultSet left = db.createStatement().executeQuery("SELECT count(*) FROM safe.t_batch_calls");
			left.next();
			assertEquals(0, left.getInt(1));
		}
		finally
		{
			SafeHostIT.stopServer(server);
		}
	}
}
