package com.lanlaria.safe.manager.process;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeProcessManagerException;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.objects.ProcessObject;
import com.lanlaria.safe.utils.SafeLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * ProcessMonitor is a class that takes care of keeping in check the running Process within
 * the Safe System. 
 */
public class ProcessMonitor {
    private boolean 			m_accept;
    private ProcessControl 		m_pc;
    private long        		m_pingTime;
    private long				m_pingCount;
    private long				m_waitTime;
    private Thread				m_monitorThread;
    private ProcessTimeoutMonitor 		m_ptm;
    private ProcessManagement 	m_pm;
    

    /**
     * @param pc ProcessControl instance, used to keep track of the running Process being monitored. The ProcessControl instace is shared with ProcessManagement.
     * @param pm ProcessManagement instance, used to maintain all Process up and running within the safe cluster.
     * @throws SafeException
     */
    public ProcessMonitor(ProcessControl pc, ProcessManagement pm) throws SafeException {
        m_pc = pc;
        m_pm = pm;
        // All three settings must be present and numeric, or parseLong throws
        // NumberFormatException. Ping and wait times are milliseconds; a wait time of 0 makes each
        // pause last until shutDown notifies.
        m_pingTime = Long.parseLong(SystemSettings.getSystemProperty("ProcessPollTimeoutValue"));
        m_pingCount = Long.parseLong(SystemSettings.getSystemProperty("ProcessPingCount"));
        m_waitTime = Long.parseLong(SystemSettings.getSystemProperty("ProcessTimeoutWaitTime"));
    }

    /**
     * startUp is a method that starts up the ProcessTimeoutMonitor's Thread
     * @see ProcessTimeoutMonitor
     */
    public void startUp() {
        // Stops any previous monitor first, so repeated startUp calls leave only one thread
        // scanning.
        this.shutDown();
        
        m_ptm = new ProcessTimeoutMonitor();
        m_monitorThread = new Thread(m_ptm);
        m_monitorThread.start();        
    }

    /**
     * shutDown is a method that stops the ProcessTimeoutMonitor's Thread
     * @see ProcessTimeoutMonitor
     */
    public void shutDown()
    {
        // Does nothing before the first startUp.
        if(m_ptm != null)
            synchronized(m_ptm)
            {
                m_ptm.m_run = false;
                // The notify cuts the current pause short so the thread sees m_run false at once.
                // If the thread is mid-scan instead, it finishes the scan and exits after its next
                // pause.
                m_ptm.notify();
            }
    }

    /**
     * ProcessTimeoutMonitor is a class that is being used to monitor all the 
     * Process in the cluster and remove any failing Process
     *
     */
    class ProcessTimeoutMonitor implements Runnable 
    {
        /**
         * Each startUp builds a new instance, so a monitor stopped through this flag is never run
         * again.
         */
        public boolean m_run = true;
        private ProcessSorter psort = new ProcessSorter();

        /**
         * run is a method that is called by the Thread in charge of monitoring
         */
        public void run() {
            while(m_run) {
                // Works on a copy of the current processes, so entries added or removed during the
                // scan do not disturb this iteration.
                List processList = new ArrayList(m_pc.getProcessList().values());
                if(processList.size()>0)
                {
                    try
                    {
                        // ProcessSorter puts the oldest last ping first, which the break below
                        // depends on.
                        Collections.sort(processList, psort);
                    }
                    catch(NoSuchElementException ne)
                    {
                        //this usually happens when process are being removed or added to the process list
                    }
                    ArrayList removeList = new ArrayList();
                    Iterator iterator = processList.iterator();
                    while(iterator.hasNext()) {
                        ProcessObject po = (ProcessObject)iterator.next();
                        // The object's monitor is held while its ping state is read and changed.
                        synchronized(po)
                        {
                            // Milliseconds since the last ping. Pinged at 10000 and checked at
                            // 13500 gives 3500, which counts as overdue when m_pingTime is 3000.
                            long lastPinged = System.currentTimeMillis() - po.getLastedPinged();
                            // Rogue processes are never removed here and do not end the scan.
                            if(!po.isRogue()) {
                                // A killed process is removed once its count passes a fixed 4,
                                // whatever ProcessPingCount says.
                                if(po.isKilled() && po.getPingCount() > 4)
                                    removeList.add(po);
                                else if(lastPinged > m_pingTime) {
                                    // Keeps an exception the process already reported; the
                                    // placeholder is set only when there is none.
                                    if(po.getException() == null)
                                        po.setException(new SafeProcessManagerException(-1, "----------------------->", null));

                                    
                                    po.addPing();
                                    // One increment per overdue pass. With ProcessPingCount 3, the
                                    // process is removed when its count reaches 4.
                                    if(po.getPingCount() > m_pingCount) {
                                        removeList.add(po);
                                    }
                                } else {
                                    //We can break after finding the first object that has not timed out
                                    break;
                                }
                            }
                        }
                    }
                    if(removeList.size()>0)
                    {
                        Iterator removeIterator = removeList.iterator();
                        while(removeIterator.hasNext()) {
                            ProcessObject po = (ProcessObject)removeIterator.next();
                            synchronized(po)
                            {
                                try {
                                    // The pseudo ID is removed from ProcessControl before any
                                    // restart, and the restart uses the original ID.
                                    m_pc.removeProcess(po.getProcessID());
                                    if(!po.isManualKill()) {
                                        
                                        if(po.isSuspect())
                                            SafeLogger.log("Process ID :" + po.getOriginalID() + ": Pseudo ID :" + po.getProcessID() + " killed because it was suspect and need to be removed");
                                        else
                                            SafeLogger.log("Process ID :" + po.getOriginalID() + ": Pseudo ID :" + po.getProcessID() + " killed because it timed out in responding to its ping");
                                        try {
                                            // A failed restart is only logged; the kill below
                                            // still runs.
                                            m_pc.startupProcess(po.getOriginalID());
                                        } catch (SafeException ex) {
                                            SafeLogger.warn(ex, "Error starting up process");
                                        }
                                    }
                                    else {
                                        SafeLogger.log("Process ID :" + po.getOriginalID() + ": Pseudo ID :" + po.getProcessID() + " killed because it was manually killed by a user");
                                    }
                                    // Runs for both timeouts and manual kills; the flag tells
                                    // ProcessManagement which one applies.
                                    m_pm.kill(po.getProcessID(), po.isManualKill());
                                } catch(SafeException sex) {
                                    // A failure here ends handling of this entry only; the
                                    // remaining entries are still processed.
                                    sex.printStackTrace();
                                }
                            }
                        } //End while
                    }
                    
                }
                //This has to happen even when no process are present
                synchronized(this)
                {
                    try {
                        // wait releases this monitor, which lets shutDown take it and notify.
                        this.wait(m_waitTime);
                    } catch (InterruptedException ie) {
                        //If this timeout period was interrupted, the monitor will check
                        // itself to see if it is still required to run
                    }
                }                
            }
        }
    } //End ProcessTimeoutMonitor class    
}
