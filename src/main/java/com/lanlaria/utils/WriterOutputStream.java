package com.lanlaria.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * An OutputStream over a Writer: bytes are gathered until a line ends and each whole
 * line (without its line break) goes to the Writer in one write.
 */
public class WriterOutputStream extends OutputStream
{
	private Writer m_writer;
	private ByteArrayOutputStream m_line = new ByteArrayOutputStream();

	public WriterOutputStream(Writer writer)
	{
		m_writer = writer;
	}

	public synchronized void write(int b) throws IOException
	{
		if (b == '\n')
			flush();
		else if (b != '\r')
			m_line.write(b);
	}

	public synchronized void flush() throws IOException
	{
		if (m_line.size() > 0)
		{
			String line = m_line.toString();
			m_line.reset();
			m_writer.write(line);
		}
		m_writer.flush();
	}

	public void close() throws IOException
	{
		flush();
		m_writer.close();
	}
}
