package com.lanlaria.safe.manager.isolatedprocess;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * A worker's standard input carries the node's commands between markers; other lines pass
 * through to its standard output.
 */
public class IsolatedSystemListenerTest
{
	@Test
	public void linesWithoutMarkersPassThrough() throws Exception
	{
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		try
		{
			System.setIn(new ByteArrayInputStream("first line\nsecond line\n".getBytes()));
			System.setOut(new PrintStream(written, true));
			// No sub-process manager: the QUIT at the end of input fails and is only printed.
			new IsolatedSystemListener(null).run();
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
		assertEquals("first line\nsecond line\n", written.toString());
	}
}
