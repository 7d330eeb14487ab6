package com.lanlaria.safe.manager.isolatedprocess;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Reads standard input and passes emergency commands to the IsolatedSubProcessManager.
 */

public class IsolatedSystemListener implements Runnable
{
  private IsolatedSubProcessManager m_ispm;
  private volatile boolean run = true;
  private Socket skt;
  private PrintWriter sout;

  public IsolatedSystemListener(IsolatedSubProcessManager ispm)
  {
    m_ispm = ispm;
  }

  public void shutdown()
  {
    // Checked only between lines, so it takes effect after the current line is complete.
    run = false;
  }

  public void run()
  {
    // Keeps text across lines until an end marker arrives.
    StringBuffer sbuf = new StringBuffer();
    boolean foundOutput = false;
    try
    {
      InputStream bi = System.in;
      int c=0;
      boolean endFound = false;
      out: while (run)
      {
        // get command from isolatedprocessmgr
        while (!endFound)
        {
          // Reads byte by byte. End of input stops the loop and leads to a QUIT command.
          c = bi.read();
          if (c == -1)
          {
            run = false;
            break out;
          }
          sbuf.append((char)c);
          // 10 is the newline byte; a command is examined one full line at a time.
          endFound = c == 10; // stop when a new line has arrived
        }
        endFound = false;
        if (!foundOutput)
        {
          if (sbuf.toString().indexOf("###SAFEDATASTART###") > -1)
            foundOutput = true;
          else // if we haven't found start of the command pass through
          {
            System.out.write(sbuf.toString().getBytes());
            sbuf = new StringBuffer();
          }
        }

        if (foundOutput) // if we have found the start, keep looking for end
        {
          if (sbuf.toString().indexOf("###SAFEDATAEND###") > -1) // we found a command
          {
            int s=0,e=0;
            // Several commands in the buffer run in order. Text left after the last end marker is
            // written to standard output.
            while ((s=sbuf.toString().indexOf("###SAFEDATASTART###")) > -1) // while commands exist
            {
              s += "###SAFEDATASTART###".length(); // reposition into start
              e = sbuf.toString().indexOf("###SAFEDATAEND###", s); // find the end
              String out = sbuf.toString().substring(s,e); // extract the command
              m_ispm.receivedEmergencyCommand(out); // run the command
              foundOutput = false;
              sbuf = new StringBuffer(sbuf.toString().substring(e+"###SAFEDATAEND###".length()));
            }
            System.out.write(sbuf.toString().getBytes());
            sbuf = new StringBuffer();
          }
        }
      }

      bi.close();
      // Closing standard input always ends with QUIT sent to the sub-process manager.
      m_ispm.receivedEmergencyCommand("QUIT");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

}
