/*
 * Each test writes through a FileWriter into a fresh temporary directory. The writer's log type is
 * appended to the base path as the file suffix. Each message is stored as " : {" + text + "}\n"
 * after a prefix, so the tests match only the end of the file.
 */
package com.lanlaria.safe.utils.writers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanlaria.safe.constants.LogType;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.utils.Debug;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/**
 * The file writer's slips and those of the debug output that reaches it: the part of a buffer
 * written, the name of a copy, debug text with '+' and '%', and Debug objects made before the
 * writers are set.
 */
public class FileWriterTest
{
	/**
	 * Reads the whole file as UTF-8.
	 */
	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void writesOnlyTheGivenPartOfTheBuffer() throws Exception
	{
		File base = new File(Files.createTempDirectory("fw").toFile(), "log");
		Writer w = new FileWriter(base.getPath(), false, LogType.SAFELOG);
		// A count of 12 ends at '>', so "|rest" must not appear. The expected "+" shows that the
		// writer decodes "%2B".
		w.write("Log :<a%2Bb>|rest".toCharArray(), 0, 12);
		assertTrue(read(new File(base.getPath() + ".SAFELOG")).endsWith(" : {Log :<a+b>}\n"));
	}

	@Test
	public void copyWritesTheFileOfItsOwnType() throws Exception
	{
		File base = new File(Files.createTempDirectory("fw").toFile(), "log");
		((Writer) new FileWriter(base.getPath(), false, LogType.SAFELOG).copy(LogType.SAFEDEBUG)).write("x");
		// Drops everything up to and including " : {", leaving only the message and the closing
		// brace.
		assertEquals("x}\n", read(new File(base.getPath() + ".SAFEDEBUG")).replaceAll("^.* : \\{", ""));
		assertFalse(new File(base.getPath() + ".SAFELOG.SAFEDEBUG").exists());
	}

	@Test
	public void debugTextKeepsPlusAndPercent() throws Exception
	{
		File base = new File(Files.createTempDirectory("fw").toFile(), "log");
		// The expected "200%\n}" shows that Debug output keeps '+' and '%' as written and ends the
		// message with its own line break.
		new Debug(getClass(), new FileWriter(base.getPath(), false, LogType.SAFEDEBUG)).out("1+1 is 200%", 1);
		assertTrue(read(new File(base.getPath() + ".SAFEDEBUG")).endsWith(" : {1+1 is 200%\n}\n"));
	}

	@Test
	public void debugMadeBeforeTheWritersAreSetWritesToThem() throws Exception
	{
		// The Debug is taken before setWriters runs. The assertion therefore expects it to use
		// writers that are set later.
		Debug db = SafeInternalDebug.getDebug(getClass());
		File base = new File(Files.createTempDirectory("fw").toFile(), "log");
		Vector writers = new Vector();
		writers.add(new FileWriter(base.getPath(), false, LogType.SAFEDEBUG));
		SafeInternalDebug.setWriters(writers);
		db.out("started", 1);
		assertTrue(read(new File(base.getPath() + ".SAFEDEBUG")).endsWith(" : {started\n}\n"));
	}
}
