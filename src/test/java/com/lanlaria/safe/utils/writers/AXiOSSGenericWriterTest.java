/*
 * Builds an in-memory H2 database in Oracle mode from the schema script and binds its data source
 * into an in-memory JNDI context. The writer then finds the data source by its bound name and
 * writes one line. The test reads T_LOG back over the same connection.
 */
package com.lanlaria.safe.utils.writers;

import static org.junit.Assert.assertEquals;

import com.lanlaria.safe.constants.LogType;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Scanner;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/** The database log writer against the shipped schema: a log line longer than the column is cut to 4000 characters. */
public class AXiOSSGenericWriterTest
{
	@Test
	public void longLineIsStoredCutTo4000Characters() throws Exception
	{
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database open while connections close, so the
		// writer's own connection sees the tables created through con.
		ds.setURL("jdbc:h2:mem:safe;MODE=Oracle;DB_CLOSE_DELAY=-1");
		try (Connection con = ds.getConnection())
		{
			// The \A delimiter makes the Scanner return the whole script as one token.
			String sql = new Scanner(getClass().getResourceAsStream("/sql/safe-schema.sql"), StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
			// Each piece ends at a semicolon that is followed by a line break. Pieces left with
			// only comment lines or whitespace are skipped rather than executed.
			for (String statement : sql.split(";\\s*\n"))
				if (statement.replaceAll("(?m)^\\s*--.*$", "").trim().length() > 0)
					con.createStatement().execute(statement);
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
			Context ctx = new InitialContext(env);
			ctx.bind("SafeDS", ds);
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < 5000; i++)
				line.append(i % 10);
			// Digits pass URLEncoder unchanged, so the encoded text is the same 5000 digits that
			// the assertion compares against.
			new AXiOSSGenericWriter(ctx, "SafeDS", LogType.SAFELOG).write(URLEncoder.encode(line.toString(), "UTF-8"));
			ResultSet rs = con.createStatement().executeQuery("select LOG_TYPE, LOG_TEXT from T_LOG");
			rs.next();
			assertEquals("SAFELOG", rs.getString(1));
			// The expected value is "0123456789" repeated 400 times.
			assertEquals(line.substring(0, 4000), rs.getString(2));
		}
	}
}
