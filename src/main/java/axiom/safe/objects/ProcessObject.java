package axiom.safe.objects;

import java.io.BufferedInputStream;
import java.io.OutputStream;

/**
 * Process Object, contains basic process related settings
 */

public class ProcessObject
{
   
   private static final String INTERNALVERSION = "1.0";
   
/** ID of process returned from Safe */
   private int m_processID;

/** ID of process returned from OS */
   private int m_originalID;

/** Used to tell redirector threads to close */
   private volatile boolean m_flag = true;

/** Is the VM still accepting pings? */
   private boolean m_accepting = false;

/** Is process suspect? */
   private boolean m_suspect = false;

/** Should the StdOut/StdErr be redirected */
   private volatile boolean m_redirect = true;

/** Has process been killed? */
   private boolean m_killed = false;

/** Is it a rouge process? */
   private boolean m_rouge = false;

/** Has process exited, but I estill have a problem? */
   private boolean m_die = false;
   
/** Did I get killed manually? */   
   private boolean m_manuallKill;

/** Optional ListeningPort */
   private int m_listenPort;

/** Was the Process Pinged */
   private boolean m_pinged = false;
   
/** Count of how many times did we not receive pings */
   private int m_pingCount = 0;
   
/** FreeMemory */
   private long m_fm = 0L;
   
/** Total Memory */
   private long m_tm = 0L;

/** Last received Ping */
   private long m_lastedPinged = System.currentTimeMillis();
   
/** last exception occured on this process */
   private Exception m_lastException;

/** Process object */
   private Process m_process;
   
   /**
    * When a process is given, starts two threads that read its stderr and stdout in 128-byte
    * chunks and, unless redirectOutput(false) was called, copy them into this VM's System.err and
    * System.out. With a null process no threads start, and
    * isStopped() then returns false.
    */
   public ProcessObject(int processID, int originalID, Process process)
   {
      m_processID = processID;
      m_originalID = originalID;
      m_process = process;

      if(m_process!=null)
      {
         Thread myErrThread = new Thread(new Runnable() {
            public void run(){
               
               try
               {
                  BufferedInputStream bi = new BufferedInputStream(m_process.getErrorStream());
                  byte[] buf = new byte[128];
                  int len=0;
                  
                  // m_flag is only checked between reads, so after exit() clears it this thread
                  // leaves only once its blocking read returns or throws.
                  while(m_flag)
                  {
                     len=bi.read(buf);
                     // At end of stream read returns -1, so the loop ends and the stream is closed.
                     if(len<0) break;
                     if(m_redirect) System.err.write(buf,0,len);
                  }
                  bi.close();
               }catch(Exception ex)
               {
               }
            };
         });
         
         Thread myStdThread = new Thread(new Runnable() {
            public void run(){
               
               try
               {
                  BufferedInputStream bi = new BufferedInputStream(m_process.getInputStream());
                  byte[] buf = new byte[128];
                  int len=0;
                  
                  while(m_flag)
                  {
                     len=bi.read(buf);
                     if(len<0) break;
                     if(m_redirect) System.out.write(buf,0,len);
                  }
                  bi.close();
               }catch(Exception ex)
               {
               }
            };
         });
         
         myErrThread.start();
         myStdThread.start();
      }
   }

/**
 * Gets process ID
 * @return integer representation of process object
 */
   public int getProcessID()
   { return m_processID; }

/**
 * Gets original process ID
 * @return integer representation of original process object
 */
   public int getOriginalID()
   { return m_originalID; }

/**
 * Set the redirection of stdout/stderror streams
 * @param redirect boolean
 */
   public void redirectOutput(boolean redirect)
   { m_redirect = redirect; }

/**
 * Returns status value using exitValue Java Process
 * object method
 * @return true when process object stopped executing
 * @return false when process object is still running
 */
   public boolean isStopped()
   {
      // exitValue throws IllegalThreadStateException while the process is running. That exception,
      // or a NullPointerException for a null process, means "not stopped".
      try
      { m_process.exitValue(); }catch(Exception ex)
      { return false; }

      return true;  
   }

/**
 * Sets status flag for redirect thread to close,
 * sends Ctrl-C to input stream of the process object
 * thus terminating that process
 */
   public void exit()
   {
       if(m_process!=null)
       {
           try
           {
               // Cleared first so the redirect threads stop copying once their current read
               // completes.
               m_flag=false;
               OutputStream out = m_process.getOutputStream();
               // Three 0x03 (Ctrl-C) bytes go to the process's stdin as a stop request before the
               // forced destroy.
               out.write(3);
               out.write(3);
               out.write(3);
			   
			   // Flush data, then close output stream below
			   out.flush();
               out.close();
           }catch(Exception ex)
           { }
           
           // Runs even if writing to stdin failed, so destroy is always attempted for a non-null
           // process.
           m_process.destroy();
       }
   }

/**
 * Sets VM accepting pings 
 * @param accepting boolean value representing accepted pings
 */
   public void setAccepting(boolean accepting)
   { m_accepting = accepting; }

   public void setManualKill ()
   {
      m_manuallKill = true;
   }
   
   public boolean isManualKill()
   {
      return m_manuallKill;
   }
/**
 * Called when ping has been received from this Process object;
 * resets the ping count unless the process was killed or has died
 */
   public void setPinged()
   { 
      m_pinged = true; 
      // A ping from a process already marked killed or died leaves the missed count unchanged. The
      // flag and the timestamp are still updated.
      if(!m_killed && !m_die)
      {
          m_pingCount = 0;
      }
      
      m_lastedPinged = System.currentTimeMillis();
   }

/**
 * Clears the pinged flag and increments the ping count
 */
   public void wasPinged()
   {
      // This and addPing both increment the count. Only this one clears the flag, and only addPing
      // moves the last-ping time.
      m_pinged = false;
      m_pingCount++;
   }

/**
 * Adds Ping - updates the time of last ping and increments
 * the ping count
 */
   public void addPing()
   {
       m_lastedPinged = System.currentTimeMillis();
       m_pingCount++;
   }

   public boolean getPingStatus()
   { return m_pinged; }
   
/**
 * Get Time of last received ping
 * @return long value with milliseconds representing last ping 
 * in time
 */
   public long getLastedPinged()
   { return m_lastedPinged; }

   /**
 * Get PingCount
 * @return int value representing number of pings
 */
   public int getPingCount()
   { return m_pingCount; }

   public void setFreeMemory(long fm)
   { m_fm = fm; }

   public void setTotalMemory(long tm)
   { m_tm = tm; }

   /**
 * Get freeMemory used by VM
 * @return long value representing number freeMemory.
 */
   public long getFreeMemory()
   { return m_fm; }


   /**
 * Get totalMemory used by VM
 * @return long value representing number totalMemory.
 */
   public long getTotalMemory()
   { return m_tm; }
   
/**
 * Sets last Exception occured within
 * process
 * @param ex Exception
 */
   public void setException(Exception ex)
   { m_lastException = ex; }
   
/**
 * Used to retrieve last exception
 * @return last exception
 */
   public Exception getException()
   { return m_lastException; }

   public void setListenPort(int listenPort)
   { m_listenPort = listenPort; }

   public int getListenPort()
   { return m_listenPort; }
   
/**
 * Marks the process as rouge
 */ 
   public void setRouge()
   { m_rouge = true; }

/**
 * Marks the process as died
 */
   public void setDie()
   { m_die = true; }

/**
 * Get status determinating whether process has died or not
 */
   public boolean hasDied()
   { return m_die; }
   
/**
 * Kill flag set 
 */
   public void setKilled()
   { m_killed = true; }

   public void unSetKilled()
   { m_killed = false; }

   public boolean isKilled()
   { return m_killed; }
   
/**
 * Get status of process that is rouge
 * @return true when the process has been marked as rouge
 */
   public boolean isRouge()
   { return m_rouge; }
   
/**
 * Is process accepting pings or is it terminating
 */
   public boolean isAccepting()
   { return m_accepting; }
   
/**
 * Sets the status of process, whether it is suspect
 * to be rouge or stop type
 */
   public void setSuspect(boolean suspect)
   { this.m_suspect = suspect; }

/**
 * Returns a suspect flag of process
 */
   public boolean isSuspect()
   { return this.m_suspect; }

   
}
