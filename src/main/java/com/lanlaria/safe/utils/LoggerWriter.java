/*
 * Adapts a SafeLogger to the Writer API: the write variants of Writer funnel into write(char[],
 * int, int), so each write call becomes one log call with exactly that text. flush and close do
 * nothing, because nothing is buffered here.
 */
package com.lanlaria.safe.utils;

import java.io.IOException;
import java.io.Writer;

public class LoggerWriter
   extends Writer
{
   SafeLogger m_logger;
   public LoggerWriter(SafeLogger logger)
   {
      m_logger = logger;
   }
   public void    write(char cbuf[], int off, int len) throws IOException
   {
      m_logger.log(new String(cbuf,off,len));
   }
   public void flush() throws IOException
   {
   }
   public void close() throws IOException
   {
   }
}
