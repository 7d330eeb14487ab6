/*
 * Feeds a multipart body to FileUpload through a ServletInputStream that reads from an in-memory
 * byte array. The tests then check the file parts it returns.
 */
package com.lanlaria.utils.servlet;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.junit.Test;

public class FileUploadTest
{
	private static final String PART = "--xyz\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.jar\"\r\n"
		+ "Content-Type: application/java-archive\r\n\r\nPK-data\r\n";

	private static FileDataObject[] parse(String body) throws Exception
	{
		// ISO-8859-1 maps each character to exactly one byte.
		final ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes("ISO-8859-1"));
		return new FileUpload().getData(new ServletInputStream()
		{
			public int read()
			{
				return in.read();
			}

			public boolean isFinished()
			{
				// The stream counts as finished once every byte has been read.
				return in.available() == 0;
			}

			public boolean isReady()
			{
				return true;
			}

			public void setReadListener(ReadListener l)
			{
			}
		}, "--xyz", 1);
	}

	@Test
	public void contentTypeIsKeptWhole() throws Exception
	{
		FileDataObject[] fdo = parse(PART + "--xyz--\r\n");
		assertEquals("a.jar", fdo[0].getFileName());
		// The content type contains '/' and '-', and is expected to be kept whole.
		assertEquals("application/java-archive", fdo[0].getContentType());
		assertEquals("PK-data", fdo[0].getData());
	}

	@Test
	public void truncatedUploadYieldsNoFile() throws Exception
	{
		// Without the closing "--xyz--" boundary, the part is not returned as a file.
		assertEquals(0, parse(PART).length);
	}
}
