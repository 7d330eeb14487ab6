package com.lanlaria.safe.manager.process;

import com.lanlaria.safe.constants.JMSPriorities;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeProcessManagerException;
import com.lanlaria.safe.manager.node.ServerExceptionListener;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.objects.DBProcessObject;
import com.lanlaria.safe.objects.ProcessCallBackupObject;
import com.lanlaria.safe.objects.ProcessObject;
import com.lanlaria.safe.utils.SafeLogger;
import com.lanlaria.safe.utils.SubmitCall;
import com.lanlaria.safe.utils.SubmitSysMsgInstance;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * The top level class for a node manager. This class handles comms with the
 * server and represents the NodeManager to processes. The class maintaines the
 * system processes.
 */
public class RemoteProcessManager implements ProcessEmergencyControl,
        ProcessAssign {

    /**
     * Indicates that the polling system is processing a poll.
     */
    private boolean m_poll;
    private boolean m_pollTimeout;
    /**
     * The amount of consecutive pings before an event occurs.
     */
    private int m_pingCount;
    /**
     * The ping time.
     */
    private long m_pingTime;
    /**
     * The time it waits for a ping to respond
     */
    private long m_waitTime;
    /**
     * The process back end
     */
    private ProcessControl m_pc;
    /**
     * The JNDI lookup and Safe accessor
     */
    private ProcessManagement m_pman;
    private ProcessJMSServer m_pjs;
    /**
     * The writer to isoproc that monitors pings and auto restart functionality
     */
    private ProcessHeartBeat m_phb;
    /**
     * The monitoring thread
     */
    private ProcessMonitor m_pm;
    /**
     * The ID of this node
     */
    private String m_nodeID;
    /**
     * Whether the server is currently available
     */
    private boolean m_server = false;
    /**
     * Listener told when the server is lost
     */
    private ServerExceptionListener m_sel;
    /**
     * Sends system messages to the safe server.
     */
    private SubmitSysMsgInstance m_SubmitSysMsg;
    /**
     * Cache of call backups. When a call backup is recieved, it is cached until
     * safe is up. In that case, the callbackup is sent to safe, and removed
     * from cache.
     */
    private Vector m_callBackupCache = new Vector();

    /**
     * Takes in a node ID.
     */
    public RemoteProcessManager(String nodeID, ServerExceptionListener sel)
            throws SafeException {
        m_nodeID = nodeID;
        m_sel = sel;
    }

    /**
     * Relies on serverFound having run, because m_phb, m_pm and m_pjs are only created there. The
     * heartbeat is shut down even if it was never started.
     */
    public void serverGone() {
        m_server = false;
        if (m_SubmitSysMsg != null) {
            m_SubmitSysMsg.tear();
        }

        m_phb.shutdown();

        m_pm.shutDown();
        m_pjs.tear();

        // Goes last and uses each process's console, because the system message channel has just
        // been torn down.
        shutdownProcessesViaConsole();
        
    }

    private boolean checkComms() {
        return m_SubmitSysMsg.isUp();
    }

    public void shutdownProcessesViaConsole() {
        synchronized (m_pc) {

            // If sending SHUTDOWN fails, the process is exited directly. The list is cleared
            // afterwards in either case.
            Iterator i = m_pc.getProcessList().values().iterator();
            ProcessObject po;

            while (i.hasNext()) {
                po = (ProcessObject) i.next();
                try {
                    po.setJMSDown();
                    po.send("SHUTDOWN");
                } catch (Exception ex) {
                    po.exit();
                }
            }
            m_pc.removeProcesses();
        }
    }

    /**
     * Does nothing before the first serverFound. The pid has the form nodeID:pseudoID, for example
     * "N1:4". Send failures are printed, not thrown.
     */
    public void shutdownProcess(int pseudoID) {
        if (m_SubmitSysMsg != null) {
            try {
                Properties prop = new Properties();
                prop.setProperty("cmd", "SHUTDOWN");
                prop.setProperty("dest", "ISOPROC");
                prop.setProperty("from", "NODEMANAGER");
                prop.setProperty("pid", m_nodeID + ":" + pseudoID);
                m_SubmitSysMsg.send("shutdown", prop);
            } catch (JMSException je) {
                je.printStackTrace();
            }
        }
    }

    public void shutdownProcesses() {

        synchronized (m_pc) {
            // The keys are Integer pseudo IDs. The lock keeps the map from changing during the
            // loop.
            Iterator i = m_pc.getProcessList().keySet().iterator();

            while (i.hasNext()) {
                shutdownProcess(((Integer) i.next()).intValue());
            }
        }
    }

    /**
     * Called when the server is found. Looks up JNDI objects and starts the
     * process services.
     * 
     * @throws SafeException
     *             If there is a problem at startup
     */
    public synchronized void serverFound() throws SafeException {

        // toString value of properties to pass into ProcessControl
        StringBuffer prop = new StringBuffer();

        // Builds a space-separated key=value list with a trailing space. A missing setting still
        // yields its key, for example "u= ".
        prop.append("u=").append(
                SystemSettings.getSystemProperty("SafeURL", "")).append(" ");
        prop.append("f=").append(
                SystemSettings.getSystemProperty("JNDIFactory", ""))
                .append(" ");

        prop.append("s=").append(
                SystemSettings.getSystemProperty("SystemTopicJNDIName", ""))
                .append(" ");
        prop.append("t=").append(
                SystemSettings
                        .getSystemProperty("JMSTopicFactoryJNDIName", ""))
                .append(" ");
        prop.append("n=")
                .append(SystemSettings.getSystemProperty("SafeServerName", ""))
                .append(" ");
        prop.append("j=").append(
                SystemSettings.getSystemProperty("JNDIRemotePrefix", ""))
                .append(" ");

        // Set before the channels are built. If a constructor below throws, the flag stays true.
        m_server = true;
        try {

            // Tears down the previous instance so that a repeated serverFound does not leave the
            // old channel open.
            if (m_SubmitSysMsg != null) {
                m_SubmitSysMsg.tear();
            }

            m_SubmitSysMsg = new SubmitSysMsgInstance(SystemSettings
                    .getSystemProperty("JNDIRemotePrefix")
                    + SystemSettings
                            .getSystemProperty("SystemTopicJNDIName"),
                    SystemSettings.getSystemProperty("JNDIRemotePrefix")
                            + SystemSettings
                                    .getSystemProperty("JMSTopicFactoryJNDIName"),
                    SystemSettings.getSystemProperty("SafeServerName", ""),
                    "NODEMANAGER");
        } catch (Exception ex) {
            throw new SafeProcessManagerException(-1,
                    "Error while starting up remote Process Manager", ex);
        }

        try {
            m_pc = new ProcessControl(m_nodeID, prop.toString(), this,
                    SystemSettings.getSystemProperty("JNDIRemotePrefix")
                            + SystemSettings
                                    .getSystemProperty("JMSTopicFactoryJNDIName"),
                    SystemSettings.getSystemProperty("JNDIRemotePrefix")
                            + SystemSettings
                                    .getSystemProperty("SystemTopicJNDIName"),
                    SystemSettings.getSystemProperty("SafeServerName", ""));
        } catch (Exception ex) {
            throw new SafeProcessManagerException(-1,
                    "Error while starting up Process Control", ex);
        }

        m_pman = new ProcessManagement(m_pc, m_nodeID, SystemSettings
                .getSystemProperty("JNDIRemotePrefix")
                + SystemSettings.getSystemProperty("SystemTopicJNDIName"),
                SystemSettings.getSystemProperty("JNDIRemotePrefix")
                        + SystemSettings
                                .getSystemProperty("JMSTopicFactoryJNDIName"),
                SystemSettings.getSystemProperty("SafeServerName", ""));

        // Needs both m_pc and m_pman, so it is created after both of them.
        m_pm = new ProcessMonitor(m_pc, m_pman);
        m_pc.setStartUpProp(prop.toString());

        m_pjs = new ProcessJMSServer(m_pman, m_nodeID);
        m_phb = new ProcessHeartBeat(this);
        m_pingCount = Integer.parseInt(SystemSettings.getSystemProperty("ProcessPingCount"));

        m_pm.startUp();

        // Only the exact, case-sensitive string "true" enables the ping listener or the poller.
        if (SystemSettings.getSystemProperty("ProcessPingResponseListen")
                .equals("true")) {
            m_phb.startup();
        }

        if (SystemSettings.getSystemProperty("ProcessPolling")
                .equals("true")) {
            m_phb.startupPoller();
        }

        // Runs last so cached calls go out only after every channel is built. Calls whose send
        // failed on JMS are printed and kept in the cache for a later send.
        sendCachedCalls();

    }

    /**
     * Called when information is sent from a process to the <b> Processconsole
     * </b>
     *
     */
    @Override
    public void dataAvailable(int processID, String data) {

        // Sometimes messages need to be handles by Safe core
        if (data.startsWith("<SAFE>")) {
            // Sent at once when the server is up; otherwise held until the next serverFound.
            m_callBackupCache.add(new ProcessCallBackupObject(processID, data));
            if (m_server) {
                sendCachedCalls();
            }
        } else if (!m_server) {
            remove(processID);
        }
        else if (data.equals("DESTROYED")) {
            remove(processID);
        } else if (data.equals("LOSTCOMMS")) {
            // If this node's own channel is still up, the fault lies with the process, so it is
            // restarted under its original ID. Otherwise the whole server is reported lost.
            if (checkComms()) {
                System.out.println("RemoteProcessManager.dataAvailable calling ProcessManagement.unAssign pid " + processID);
                m_pman.unAssign(processID);
                    System.out.println("RemoteProcessManager m_pc.getProcess(processID) " + m_pc.getProcess(processID));

                if (m_pc.getProcess(processID) != null) {
                    // The original ID is read before remove, which takes the process out of m_pc.
                    int id = m_pc.getProcess(processID).getOriginalID();
                    remove(processID);
                    System.out.println("RemoteProcessManager.dataAvailable remove " + processID);
                    try {
                    System.out.println("RemoteProcessManagerdataAvailable startupProcess " + id);                      

                        m_pc.startupProcess(id);
                    } catch (SafeException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                m_sel.serverGone("A Process reported the comms Failure");
            }
        } else if (data.indexOf("DESTROY") > -1) {
            killViaConsole(processID);
        } else if (data.equals("DIED")) {
            remove(processID);
        } else if (data.equals("GONE")) {
            // Same restart as LOSTCOMMS, but with no comms check. The restart waits
            // ProcessTimeoutWaitTime ms, so a process that dies at startup is not respawned at once.
            m_pman.unAssign(processID);

            if (m_pc.getProcess(processID) != null) {
                int id = m_pc.getProcess(processID).getOriginalID();
                remove(processID);
                try {
                    Thread.sleep(Long.parseLong(SystemSettings.getSystemProperty("ProcessTimeoutWaitTime")));
                    m_pc.startupProcess(id);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Called when information is sent from a process to the <b> Processconsole
     * (StandardError) </b> Passes to dataAvailable.
     */
    @Override
    public void errorAvailable(int processID, String data) {
        // Standard error lines are handled exactly like standard output, including the control
        // words.
        dataAvailable(processID, data);
    }

    /**
     * Called by ProcessAssign if in DB a process has been assigned to he
     * process
     */
    @Override
    public synchronized void assigned(DBProcessObject dbpo)
            throws SafeException {
        // Takes this, then m_pc. A process that is already assigned only has its resource manager
        // reassigned; otherwise it is added and started under its DB process ID.
        synchronized (m_pc) {
            if (m_pc.isAssigned(dbpo)) {
                m_pc.reAssignResourceManager(dbpo);
            } else {
                m_pc.addDBProcess(dbpo);
                m_pc.startupProcess(dbpo.getprocessID());
            }
        }
    }

    /**
     * Called by ProcessAssign if in DB a process has been unassigned to he
     * process
     */
    @Override
    public void unAssigned(DBProcessObject dbpo) throws SafeException {

    }

    /**
     * Returns the node ID
     */
    public String getNodeID() {
        return m_nodeID;
    }

    /**
     * sends the cached calls to SAFE
     *
     */
    private void sendCachedCalls() {

        synchronized (m_callBackupCache) {
            Iterator i = m_callBackupCache.iterator();
            ProcessCallBackupObject pcbo;
            // Every cached call is sent with the same routing properties.
            Properties prop = new Properties();
            prop.setProperty("dest", "SAFE");
            prop.setProperty("from", "NODEMANAGER");
            prop.setProperty("nid", m_nodeID);

            while (i.hasNext()) {
                pcbo = (ProcessCallBackupObject) i.next();

                try {
                    SubmitCall.send(pcbo.getCallData(), prop);
                    i.remove();
                } catch (JMSException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    // Cannot be sent from here at all, so it is not kept
                    ex.printStackTrace();
                    i.remove();
                }

            }
        }

    }

    /**
     * Checks the ProcessPolling and ProcessPingTimeouts settings; starts
     * nothing.
     */
    private void startUpMonitoringServices() throws SafeException {

        if (SystemSettings.getSystemProperty("ProcessPolling")
                .equals("true")) {
        }
        if (SystemSettings.getSystemProperty("ProcessPingTimeouts")
                .equals("true")) {
        }
    }

    /**
     * Sent by the ProcessMonitor
     */
    void pollProcess(int pid, long fm, long tm, int status) {

        try {
            // Locks m_pc before the process, the same order as remove, kill and killViaConsole, so
            // these never hold the two locks in opposite orders.
            synchronized (m_pc) {
                ProcessObject po = m_pc.getProcess(pid);
                if (po != null) {
                    synchronized (po) {

                        po.setFreeMemory(fm);
                        po.setTotalMemory(tm);

                        // A process that has already been killed gets the kill resent on every
                        // further missed poll. A poll that answers clears the stored exception and
                        // marks the process pinged.
                        if (po.hasDied()) {

                            po.addPing();
                            if (po.isKilled()) {

                                try {
                                    m_phb.sendKill(po.getProcessID());
                                } catch (JMSException jex) {
                                    po
                                            .setException(new SafeProcessManagerException(
                                                    13,
                                                    "Error sending a kill command to ISOPROC. Rouging ISOPROC",
                                                    jex));
                                    SafeLogger
                                            .log(new SafeProcessManagerException(
                                                    13,
                                                    "Error sending a kill command to ISOPROC. Rouging ISOPROC",
                                                    jex));
                                    po.setRogue();
                                }
                            }
                        } else {
                            po.setException(null);
                            po.setPinged();
                        }

                        // A kill is sent only after more than m_pingCount consecutive missed
                        // polls; with m_pingCount at 2, the third missed poll in a row triggers
                        // it. A failed kill marks the process rogue.
                        if (po.hasDied() && po.getPingCount() > m_pingCount) {

                            po.setKilled();
                            po.setPinged();

                            try {
                                m_phb.sendKill(po.getProcessID());
                            } catch (JMSException jex) {
                                po
                                        .setException(new SafeProcessManagerException(
                                                13,
                                                "Error sending a kill command to ISOPROC. Rouging ISOPROC",
                                                jex));
                                SafeLogger.log(new SafeProcessManagerException(
                                        13,
                                        "Error sending a kill command to ISOPROC. Rouging ISOPROC",
                                        jex));
                                po.setRogue();
                            }

                        }

                        if (po.isKilled() && po.getPingCount() > m_pingCount) {
                            po.setRogue();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure during a poll is logged as a warning and swallowed, so one bad process
            // does not stop the monitor's polling.
            SafeLogger.warn(new SafeProcessManagerException(15,
                    "Error processing a poll", ex), ex.getMessage());
        }

    }

    /**
     * Removes the process. Called from dataAvailable.
     *
     */
    public void remove(int pid) {

        synchronized (m_pc) {
            ProcessObject po = m_pc.getProcess(pid);

            // An unknown pid is ignored.
            if (po != null) {
                synchronized (po) {

                    // The flags are set while the process lock is held, so another thread holding
                    // the process sees it as dying before it is removed. A removal failure is only
                    // printed.
                    po.setAccepting(false);
                    po.setDie();
                    po.setKilled();

                    try {
                        m_pc.removeProcess(pid);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Kills the process by sending KILL over its console.
     *
     */
    public void killViaConsole(int pid) {

        synchronized (m_pc) {
            ProcessObject po = m_pc.getProcess(pid);

            // pid must be present in m_pc. Synchronizing on a missing process throws
            // NullPointerException, because there is no null check here, unlike in remove.
            synchronized (po) {
                po.setAccepting(false);
                po.setDie();
                po.setKilled();
                po.setJMSDown();
                po.send("KILL");
            }

        }
    }

    /**
     * Kills the process via kill command
     */
    public void kill(int pseudoProcessID, boolean manual) {

        synchronized (m_pc) {
            ProcessObject po = m_pc.getProcess(pseudoProcessID);

            synchronized (po) {

                po.setAccepting(false);
                po.setDie();
                po.setKilled();

                if (manual) {
                    po.setManualKill();
                }

                // An exception that is already set is kept, so the first recorded cause survives.
                // Code 10 means a manual kill and 11 means a suspect process.
                if (po.getException() == null) {
                    if (manual) {
                        po
                                .setException(new SafeProcessManagerException(
                                        10, "Process was manually Killed", null));
                    } else {
                        po
                                .setException(new SafeProcessManagerException(
                                        11, "Process was suspect and killed",
                                        null));
                    }
                }

                Properties prop = new Properties();
                prop.setProperty("cmd", "KILL");
                prop.setProperty("dest", "ISOPROC");
                prop.setProperty("from", "NODEMANAGER");
                // Uses the process's own ID, not the pseudo ID passed in. The process stays in
                // m_pc after the kill is sent.
                prop.setProperty("pid", m_nodeID + ":" + po.getProcessID());

                try {
                    SubmitCall.send("kill", prop, JMSPriorities.CRITICAL);
                } catch (JMSException ex) {
                    ex.printStackTrace();
                    po.setException(new SafeProcessManagerException(13,
                            "Error sending a kill command to ISOPROC. Rouging ISOPROC",
                            ex));
                    SafeLogger.log(new SafeProcessManagerException(13,
                            "Error sending a kill command to ISOPROC. Rouging ISOPROC",
                            ex));
                    po.setRogue();
                }

            }
        }
    }
}
