package com.lanlaria.safe.objects;

import com.lanlaria.safe.manager.process.ProcessEmergencyControl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

/**
 * This file internally tracks all SAFE emitted process.
 * SAFE monitors each process through the use of this object.
 */
public class ProcessObject {
  /**
   * Holds one child process plus the flags the monitor sets on it. Two listener threads read its
   * stdout and stderr for as long as m_emFlag stays true.
   */
  private static final String INTERNALVERSION = "2.0";
  private int m_processID, m_originalID;
  private Process m_process;
  private volatile boolean m_flag = true;
  private volatile boolean m_emFlag = true;
  private boolean m_accepting = false;
  private boolean m_suspect = false;
  private boolean m_redirect = true;
  private boolean m_killed = false;
  private boolean m_rogue = false;
  private boolean m_die = false;
  private boolean m_manuallKill;
  private boolean m_manualRestart = false;
  private boolean m_jmsDown;
  private boolean m_pinged = false;
  private boolean m_restart = false;
  private int m_pingCount = 0;
  private long m_fm = 0, m_tm = 0;
  /**
   * Starts at creation time, so a process that has never answered a ping ages from when this
   * object was built.
   */
  private long m_lastedPinged = System.currentTimeMillis();
  private Exception m_lastException;
  private ProcessEmergencyControl m_pec;
  private Thread m_errStreamThread, m_dataStreamThread;
  
	public void getVersion(Properties props){
	  	  // The key joins the package name with getName(), which already includes the package,
	  	  // giving "com.lanlaria.safe.objects.com.lanlaria.safe.objects.ProcessObject".
	  	  props.setProperty(this.getClass().getPackage().getName()+"."+this.getClass().getName(), INTERNALVERSION);
	}

  /**
   * ProcessObject
   *
   * @param processID int
   * @param originalID int
   * @param process Process
   * @param pec ProcessEmergencyControl
   */
  public ProcessObject(int processID, int originalID, Process process, ProcessEmergencyControl pec) {
    this.m_processID = processID;
    this.m_originalID = originalID;
    this.m_process = process;
    this.m_pec = pec;

    //now we attach listeners to the output and error streams of the process
    if (process != null) {
      // The fields are assigned above before the threads start, so the listeners always see
      // m_process, m_processID and m_pec. Both streams must be drained, or the child can block
      // once its output pipe fills. With a null process no threads run and nothing is ever
      // reported.
      m_dataStreamThread = new Thread(new DataListen());
      m_errStreamThread = new Thread(new ErrorListen());
      m_dataStreamThread.start();
      m_errStreamThread.start();
    }
  }

  /**
   * getProcessID
   *
   * @return int
   */
  public int getProcessID() {
    return m_processID;
  }

  /**
   * getOriginalID
   *
   * @return int
   */
  public int getOriginalID() {
    return this.m_originalID;
  }

  /**
   * Forwards information to the standard output of this process.<br>
   * DEFAULT VALUE IS TRUE
   * @param redirect boolean
   */
  public void redirectOutput(boolean redirect) {
    this.m_redirect = redirect;
  }

  /**
   * setManualRestart
   *
   * @param manuallRestart boolean
   */
  public void setManualRestart(boolean manuallRestart) {
    this.m_manualRestart = manuallRestart;
  }

  /**
   * getManualRestart
   *
   * @return boolean
   */
  public boolean getManualRestart() {
    return this.m_manualRestart;
  }

  /**
   * isStopped
   *
   * @return boolean true if the process has terminated, false otherwise.
   */
  public boolean isStopped() {
    try {
      // exitValue throws while the process is still running, so reaching the return below means it
      // has ended. With a null process the NullPointerException is caught as well, and the result
      // is false.
      m_process.exitValue();
    }
    catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * exit
   */
  public void exit() {
    if (m_process != null) {
      //tell the process to stop
      try {
        // Clearing m_emFlag ends the listener loops, but only after their current readLine
        // returns.
        m_flag = false;
        m_emFlag = false;

        OutputStream out = m_process.getOutputStream();
        // ETX (Ctrl-C) characters
        out.write(3);
        out.write(3);
        out.write(3);

        out.flush();
        out.close();

      }
      catch (Exception ex) {
      }
      //If still here force process to die
      m_process.destroy();
    }
  }

  /**
   * send
   *
   * @param data String
   */
  public void send(String data) {

    try {
      OutputStream bout = m_process.getOutputStream();
      byte[] bytes;
      // Frames the payload between the same markers the listeners look for. The trailing newline
      // lets the other side's line reader return it. "PING" becomes
      // "###SAFEDATASTART###PING###SAFEDATAEND###\n". Only IOException is caught, so with no
      // process this throws.
      String msg = "###SAFEDATASTART###";
      msg += data + "###SAFEDATAEND###" + "\n";

      // Encoded with the platform default charset.
      bytes = msg.getBytes();
      int j = bytes.length;
      for (int i = 0; i < j; i++) {
        bout.write(bytes[i]);
      }
      bout.flush();

    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * setAccepting
   *
   * @param accepting boolean
   */
  public void setAccepting(boolean accepting) {
    this.m_accepting = accepting;

  }

  /**
   * setManualKill
   */
  public void setManualKill() {
    this.m_manuallKill = true;
  }

  /**
   * Marks this process as needing a restart.
   */
  public void setRestart() {
    this.m_restart = true;
  }

  /**
   * Returns whether this process has been marked for restart.
   * @return boolean
   */
  public boolean needsRestarting() {
    return this.m_restart;
  }

  /**
   * isManualKill
   *
   * @return boolean
   */
  public boolean isManualKill() {
    return this.m_manuallKill;
  }

  /**
   * setPinged
   */
  public void setPinged() {
    this.m_pinged = true;

    // A killed or died process keeps its count growing, so a late ping does not reset it.
    if (!(m_killed || m_die)) {
      this.m_pingCount = 0;
    }
    this.m_lastedPinged = System.currentTimeMillis();
  }

  /**
   * wasPinged
   */
  public void wasPinged() {
    this.m_pinged = false;
    // Counts one more ping as outstanding until setPinged resets the count.
    m_pingCount++;
  }

  /**
   * increasePing
   */
  public void addPing() {
    this.m_lastedPinged = System.currentTimeMillis();
    m_pingCount++;
  }

  /**
   * getPingStatus
   *
   * @return boolean
   */
  public boolean getPingStatus() {
    return this.m_pinged;
  }

  /**
   * Returns time in milliseconds of when this  SAFE Process was last pinged.<br>
   * Time is equal to System.currentTimeMillis() - time.
   * @return long Time in milliseconds of when this  SAFE Process was last pinged. Time is equal to System.currentTimeMillis()-time.
   */
  public long getLastedPinged() {
    // This is an absolute time from System.currentTimeMillis(). Elapsed time is now minus this
    // value.
    return this.m_lastedPinged;
  }

  /**
   * Returns the number of pings outstanding for this process.
   * @return int
   */
  public int getPingCount() {
    return this.m_pingCount;
  }

  /**
   * Set the internal value for tracking Free Memory for this process.<br>
   * Value is provided by information ping from process.
   * @param fm long
   */
  public void setFreeMemory(long fm) {
    this.m_fm = fm;
  }

  /**
   * Set the internal value for tracking Total Memory for this process.<br>
   * Value is provided by information ping from process.
   * @param tm long
   */
  public void setTotalMemory(long tm) {
    this.m_tm = tm;
  }

  /**
   * Gets the amount of free memory in this process JVM.<br>
   * Value is provided by information ping from process.
   * @return long
   */
  public long getFreeMemory() {
    return this.m_fm;
  }

  /**
   * Get the total memory allowed on this process JVM.<br>
   * Value is provided by information ping from process.
   * @return long
   */
  public long getTotalMemory() {
    return this.m_tm;
  }

  /**
   * Set the last exception this process received.<br>
   * Value is provided by information ping from process.
   * @param ex Exception
   */
  public void setException(Exception ex) {
    this.m_lastException = ex;
  }

  /**
   * Get the last exception this process received.<br>
   * Value is provided by information ping from process.
   * @return Exception
   */
  public Exception getException() {
    return this.m_lastException;
  }

  /**
   * Tells this process that JMS is down.<br>
   * Will send "JMSDOWN" to the monitored process the first time it is called.
   */
  public void setJMSDown() {

    // Only the first call sends JMSDOWN. The flag is set afterwards, so repeat calls stay silent.
    if (!m_jmsDown) {
      send("JMSDOWN");
    }
    this.m_jmsDown = true;
  }

  /**
   * isJMSDown.
   * @return boolean
   */
  public boolean isJMSDown() {
    return this.m_jmsDown;
  }

  /**
   * Marks this process as rogue.
   */
  public void setRogue() {
    this.m_rogue = true;
  }

  /**
   * Marks this process as died.
   */
  public void setDie() {
    this.m_die = true;
  }

  /**
   * hasDied
   * @return boolean
   */
  public boolean hasDied() {
    return this.m_die;
  }

  /**
   * Tracked internal to lock down process Thread monitoring.
   */
  public void setKilled() {
    this.m_killed = true;
  }

  /**
   * Tracked internal to unlock process Thread monitoring.
   */
  public void unSetKilled() {
    this.m_killed = false;
  }

  /**
   * isKilled
   * @return boolean
   */
  public boolean isKilled() {
    return this.m_killed;
  }

  /**
   * isRogue
   *
   * @return boolean
   */
  public boolean isRogue() {
    return this.m_rogue;
  }

  /**
   * isAccepting
   *
   * @return boolean
   */
  public boolean isAccepting() {
    return this.m_accepting;
  }

  /**
   * setSuspect
   *
   * @param suspect boolean
   */
  public void setSuspect(boolean suspect) {
    this.m_suspect = suspect;
  }

  /**
   * isSuspect
   *
   * @return boolean
   */
  public boolean isSuspect() {
    return this.m_suspect;
  }

  /**
   * DataListen
   */
  class DataListen
      implements Runnable {

    /**
     * run
     */
    public void run() {
      // Reads the child's stdout line by line. Plain lines are echoed with a "<IP:id>" prefix, so
      // id 7 gives "<IP:7>hello". From a start marker on, lines are joined with no separator until
      // the end marker arrives. Text before the start marker is dropped, the payload goes to
      // dataAvailable, and any text after the end marker is echoed.
      StringBuffer sbuf = new StringBuffer();
      boolean foundOutput = false;
      try {
        BufferedReader br = new BufferedReader(new InputStreamReader(m_process.getInputStream()));
        String PID = "<IP:"+m_processID+">";
        String data = "";
        while (m_emFlag) {
          // Blocks until a line or end of stream arrives, so m_emFlag is only checked between
          // lines.
          data = br.readLine();
          if (data != null) {
            sbuf.append(data);
            if (sbuf.toString().indexOf("###SAFEDATASTART###") > -1) {
              foundOutput = true;
            }
            else {
              System.out.println(PID + sbuf.toString());
              sbuf = null;
              sbuf = new StringBuffer();
            }
            if (foundOutput) {
              if ((sbuf.toString().indexOf("###SAFEDATAEND###") > -1)) {
                // "###SAFEDATASTART###PING###SAFEDATAEND###tail" gives out "PING" and echoes
                // "<IP:7>tail".
                String out = sbuf.substring(sbuf.toString().indexOf("###SAFEDATASTART###") + "###SAFEDATASTART###".length(), sbuf.toString().indexOf("###SAFEDATAEND###"));
                String s = sbuf.toString().substring(sbuf.toString().indexOf("###SAFEDATAEND###") + "###SAFEDATAEND###".length());
                if (s.length() > 0) {
                  System.out.println(PID + s);
                }
                m_pec.dataAvailable(m_processID, out);
                foundOutput = false;
                sbuf = new StringBuffer();
              }
            }
          }
          else {
            //means process has gone away
            if (!m_die) {
              // End of stream reports GONE, or DIED if setDie was already called. Either way the
              // process is then marked died. Only this listener reports the loss.
              m_pec.dataAvailable(m_processID, "GONE");
            }
            else {
              m_pec.dataAvailable(m_processID, "DIED");
            }
            setDie();
            m_emFlag = false;
            break;
          }
        }
        br.close();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * ErrorListen
   */
  class ErrorListen
      implements Runnable {

    /**
     * run
     */
    public void run() {
      // Same framing as DataListen, applied to stderr and reported through errorAvailable. End of
      // stream only stops the loop; it does not mark the process died.
      StringBuffer sbuf = new StringBuffer();
      boolean foundOutput = false;
      try {
        BufferedReader br = new BufferedReader(new InputStreamReader(m_process.getErrorStream()));
        String PID = "<IP:"+m_processID+">";
        String data = "";
        while (m_emFlag) {
          data = br.readLine();
          if (data != null) {
            sbuf.append(data);
            if (sbuf.toString().indexOf("###SAFEDATASTART###") > -1) {
              foundOutput = true;
            }
            else {
              System.err.println(PID + sbuf.toString());
              sbuf = null;
              sbuf = new StringBuffer();
            }
            if (foundOutput) {
              if ((sbuf.toString().indexOf("###SAFEDATAEND###") > -1)) {
                String out = sbuf.substring(sbuf.toString().indexOf("###SAFEDATASTART###") + "###SAFEDATASTART###".length(), sbuf.toString().indexOf("###SAFEDATAEND###"));
                String s = sbuf.toString().substring(sbuf.toString().indexOf("###SAFEDATAEND###") + "###SAFEDATAEND###".length());
                if (s.length() > 0) {
                  System.err.println(PID + s);
                }
                m_pec.errorAvailable( ( (m_processID)), out);
                foundOutput = false;
                sbuf = new StringBuffer();
              }
            }
          }
          else {
            //means process has gone away
            break;
          }
        }
        br.close();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

}
