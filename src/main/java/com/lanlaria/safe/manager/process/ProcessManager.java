package com.lanlaria.safe.manager.process;

import com.lanlaria.safe.constants.ProcessStatus;
import com.lanlaria.safe.core.ejblocal.SystemConfigLocal;
import com.lanlaria.safe.core.ejblocal.SystemConfigLocalHome;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeProcessManagerException;
import com.lanlaria.safe.manager.node.NodeManager;
import com.lanlaria.safe.manager.resource.ResourceManager;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.objects.DBProcessObject;
import com.lanlaria.safe.objects.ProcessStatusObject;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.SafeLogger;
import com.lanlaria.safe.utils.SubmitSysMsgInstance;
import com.lanlaria.safe.utils.jms.JMSTopic;
import com.lanlaria.safe.utils.jms.TopicRequestor;
import com.lanlaria.utils.Debug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/** Process Manager An object for managing the Process (ProcessInstances)*/
public class ProcessManager {

    /** Holds value of property db. */
    private Debug m_db;

    /** Flag used to make sure the threads shut down properly */
    private boolean m_flag = true;

    /** String used to run a node manager locally */
    private String m_nodeCMD = "";

    /** Process for local node */
    private Process m_po;

    /** Hash table of the status of each process */
    private Hashtable m_processList = new Hashtable();

    /** Array list of the status objects of removed processes */
    private ArrayList m_archieve = new ArrayList();

    /** JMS Status topic */
    private JMSTopic m_jt;

    /** JMS heartbeat topic */
    private JMSTopic m_jht;

    /** Local System Config object */
    private SystemConfigLocal m_sc;

    /** Process Manager Listener*/
    private ProcessStatusListener m_psl;

    /** Total Killed Processes*/
    private int m_Totalkilled = 0;

    /** Total suspect processes */
    private int m_TotalSuspect = 0;

    /** Total started processes */
    private int m_TotalStarted = 0;

    /** For sending System messages.*/
    private SubmitSysMsgInstance m_SubmitSysMsg = null;

    /** Creates a new instance of ProcessManager
     * @param localStart boolean for if the local node manager should be started
     * @throws SafeException SAFE Exception if there is an error
     * @param rceMgr instance of the resource manager
     */
    public ProcessManager(boolean localStart, final ResourceManager rceMgr) throws SafeException {
        m_db = SafeInternalDebug.getDebug(getClass());
        try {
            InitialContext l_ctx = new InitialContext();
            m_sc = ((SystemConfigLocalHome) l_ctx.lookup("java:comp/env/SystemConfigLocal")).create();
        } catch (CreateException ex) {
            throw new SafeProcessManagerException(26L, "Error creating create", ex);
        } catch (NamingException ex) {
            throw new SafeProcessManagerException(27L, "Error finding config", ex);
        }
        // The listener must exist before init, because both topics deliver to it.
        m_psl = new ProcessStatusListener(this);
        try {
            // Two separate JMSTopic instances share one factory. m_jt handles the system topic and
            // m_jht the heartbeat topic, and both report to the same listener.
            m_jt = new JMSTopic(m_sc.getSystemProperty("JNDILocalPrefix") + m_sc.getSystemProperty("JMSTopicFactoryJNDIName"));
            m_jht = new JMSTopic(m_sc.getSystemProperty("JNDILocalPrefix") + m_sc.getSystemProperty("JMSTopicFactoryJNDIName"));
            m_jt.init(m_sc.getSystemProperty("JNDILocalPrefix") + m_sc.getSystemProperty("SystemTopicJNDIName"), null, m_psl);
            m_jht.init(m_sc.getSystemProperty("JNDILocalPrefix") + m_sc.getSystemProperty("HeartbeatTopicJNDIName"), null, m_psl);
            m_SubmitSysMsg = new SubmitSysMsgInstance(m_sc.getSystemProperty("JNDILocalPrefix") + m_sc.getSystemProperty("SystemTopicJNDIName"), m_sc.getSystemProperty("JNDILocalPrefix") + m_sc.getSystemProperty("JMSTopicFactoryJNDIName"), m_sc.getSystemProperty("SafeServerName"), "SAFE");
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any JMS setup failure aborts construction, so a ProcessManager never exists without
            // its topics and message sender.
            throw new SafeProcessManagerException(-1L, "Error setting up JMS", ex);
        }
        String sep = System.getProperty("path.separator");
        String clientJar = m_sc.getSystemProperty("J2EEClientJar");
        String safeLibs = m_sc.getSystemProperty("SafeLibs");
        // Only a J2EEClientJar value ending in ".jar" is put on the class path. Any other value,
        // ".zip" included, is left out.
        boolean clientDir = !clientJar.endsWith(".jar") || clientJar.endsWith(".zip");
        String safeUseNetwork = m_sc.getSystemProperty("SafeServerIPAddress");
        if (safeUseNetwork != null && safeUseNetwork.length() > 0) {
            // The -Dsafeusenetwork option is added only when SafeServerIPAddress is set and
            // non-empty.
            safeUseNetwork = " -Dsafeusenetwork=" + m_sc.getSystemProperty("SafeServerIPAddress");
        } else {
            safeUseNetwork = "";
        }
        // Runtime.exec(String) splits the command on whitespace, so no value built into this
        // command may contain a space, or it becomes separate arguments.
        m_nodeCMD = m_sc.getSystemProperty("JavaHome") + "/bin/java " + m_sc.getSystemProperty("NodeManagerDefaultVMParam") + safeUseNetwork + " -cp ";
        if (!clientDir) {
            m_nodeCMD += clientJar + sep;
        }
        m_nodeCMD += safeLibs + System.getProperty("file.separator") + "SafeIsolation.jar";
        m_nodeCMD += " -DsafeLibs=" + safeLibs;
        m_nodeCMD += " com.lanlaria.safe.manager.node.NodeClient " + "servername=" + m_sc.getSystemProperty("SafeServerName") + " directconnect=true" + " notransponder=true" + " serverurl=" + m_sc.getSystemProperty("SafeURL") + " factorytopicjndiname=" + m_sc.getSystemProperty("JMSTopicFactoryJNDIName") + " factoryqueuejndiname=" + m_sc.getSystemProperty("JMSQueueFactoryJNDIName") + " nodechanneljndiname=" + m_sc.getSystemProperty("NodeChannelJNDIName") + " contextfactoryclass=" + m_sc.getSystemProperty("JNDIFactory") + " JNDIRemotePrefix=" + m_sc.getSystemProperty("JNDIRemotePrefix") + " localNode=y";
        // The constructor always starts the node with a delay.
        if (localStart) {
            startLocalNodeManager(true);
        }
    }

    /** Stop the local node manager */
    public void stopLocalNodeManager() throws SafeException {
        // The node is addressed by SafeServerIPAddress, or by this host's address when that
        // property is null or empty. Any failure is rethrown as a SafeProcessManagerException.
        try {
            // get the node manager
            NodeManager nm;
            // address of the node to stop
            String svr;
            // get the SafeServerIPAddress
            String safeServerIPAddress = m_sc.getSystemProperty("SafeServerIPAddress");
            // if it is null
            if (safeServerIPAddress == null || safeServerIPAddress.equals("")) {
                // get from inet
                svr = InetAddress.getLocalHost().getHostAddress();
            } else {
                // save it
                svr = safeServerIPAddress;
            }
            // get the NodeManager
            nm = SystemManager.INSTANCE.getNodeManager();
            // quit the node
            m_db.out("stopLocalNodeManager: calling unRegisterNode " + svr, 2);
            nm.quitNode(svr);
        } catch (Exception ex) {
            throw new SafeProcessManagerException(-1L, "Error Stopping local node", ex);
        }
    }

    /**
     * This JVM's environment with name set to value, for a child process that must get the value
     * out of its command line. A null value is passed as the text "null".
     */
    static String[] environmentWith(String name, String value) {
        Hashtable env = new Hashtable(System.getenv());
        env.put(name, String.valueOf(value));
        String[] pairs = new String[env.size()];
        int i = 0;
        for (Enumeration e = env.keys(); e.hasMoreElements(); i++) {
            String key = (String) e.nextElement();
            pairs[i] = key + "=" + env.get(key);
        }
        return pairs;
    }

    /** Start the local node with a delay period
     * @param delay boolean for if the node should be delayed before startup
     */
    public void startLocalNodeManager(boolean delay) {
        try {
            m_db.out("Starting :" + m_nodeCMD, 5);
            // The server password goes to the node in its environment, out of its command line.
            String[] env = environmentWith(SAFE_SERVER_PWD_PROP, SystemSettings.getSystemProperty(SAFE_SERVER_PWD_PROP));
            if (delay) {
                // "delaystart=60000" is passed to NodeClient as one more argument.
                m_po = Runtime.getRuntime().exec(m_nodeCMD + " delaystart=60000", env);
            } else {
                m_po = Runtime.getRuntime().exec(m_nodeCMD, env);
            }
        } catch (Exception ex) {
            SafeLogger.warn(new SafeProcessManagerException(28L, "Error starting local Node", ex), m_nodeCMD);
        }
        // Stdout and stderr of the child are each drained by their own thread. A child process can
        // stall once its output pipe buffers fill up.
        new Thread(new Runnable() {

            private boolean lrun = true;

            @Override
            public void run() {
                // "<LN>" stays as the line prefix only if reading SafeServerIPAddress throws.
                String NID = "<LN>";
                try {
                    NID = "<N:" + m_sc.getSystemProperty("SafeServerIPAddress") + ">";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(m_po.getInputStream()));
                    String data = "";
                    // m_flag is only checked between lines, so after shutdown a thread blocked in
                    // readLine waits until the next line or the end of the stream.
                    while (m_flag && lrun) {
                        data = br.readLine();
                        // readLine returns null once the stream has ended. exitValue then throws
                        // IllegalThreadStateException while the child is still running, which is
                        // swallowed so the loop reads again. Once the child has exited, the loop
                        // ends.
                        if (data != null) {
                            System.out.println(NID + data);
                        } else {
                            // Check to see if the process died
                            try {
                                m_po.exitValue();
                                lrun = false;
                                break;
                            } catch (Exception ex) {
                            }
                        }
                    }
                    br.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
        new Thread(new Runnable() {

            private boolean lrun = true;

            @Override
            public void run() {
                String NID = "<LN>";
                try {
                    NID = "<N:" + m_sc.getSystemProperty("SafeServerIPAddress") + ">";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(m_po.getErrorStream()));
                    String data = "";
                    while (m_flag && lrun) {
                        data = br.readLine();
                        if (data != null) {
                            System.err.println(NID + data);
                        } else {
                            // Check to see if the process died
                            try {
                                m_po.exitValue();
                                lrun = false;
                                break;
                            } catch (Exception ex) {
                            }
                        }
                    }
                    br.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /** Returns String array of process ids*/
    public String[] getProcessIDList() throws SafeException {
        synchronized (m_processList) {
            // Returns a copy of the keys, taken under the lock, so callers can loop over it
            // without holding the lock.
            return (String[]) m_processList.keySet().toArray(new String[0]);
        }
    }

    /**
     * get the process stats
     * @return always null
     * @param nodeID string of the node to get the stats for
     * @throws SafeException Safe Exception if there is an error
     */
    public Properties[] getProcessStats(String nodeID) throws SafeException {
        TopicRequestor tr = null;
        try {
            tr = m_jt.getRequestor();
            TextMessage tMsg = m_jt.getMessage();
            tMsg.setStringProperty("cmd", "PROCESSSTATS");
            tMsg.setStringProperty("nid", nodeID);
            tMsg.setStringProperty("sid", m_sc.getSystemProperty("SafeServerName"));
            tMsg.setStringProperty("dest", "NODEPROCESS");
            // The request waits up to 10000 ms for a reply, but the reply is not used. Every path
            // returns null.
            TextMessage msg = (TextMessage) tr.request(tMsg, 10000L);
        } catch (JMSException ex) {
            return null;
        } catch (SafeException ex) {
            return null;
        } finally {
            try {
                // The requestor is closed on every path, and close failures are ignored.
                tr.closeLocal();
            } catch (Exception ex1) {
                // nothing here just cleaning up
            }
        }
        return null;
    }

    /**
     * get the process statistic for the given process
     * @return a properties object with process stats
     * @param processID string of the process
     * @throws SafeException SAFE Exception if there is an error
     */
    public Properties getProcessStat(String processID) throws SafeException {
        synchronized (m_processList) {
            // If processID is no longer a key, no stats are given.
            ProcessStatusObject pso = (ProcessStatusObject) m_processList.get(processID);
            if (pso == null) {
                return null;
            }
            // The database record is looked up by node and original id. If there is no record, no
            // stats are given.
            DBProcessObject dpo = SystemManager.INSTANCE.getNodeManager().getProcessObject(pso.getNodeID(), pso.getOriginalID());
            if (dpo == null) {
                return null;
            }
            Properties prop = new Properties();
            prop.setProperty("ProcessID", String.valueOf(pso.getOriginalID()));
            prop.setProperty("ProcessName", dpo.getName());
            prop.setProperty("Command", dpo.getCommand());
            prop.setProperty("Type", String.valueOf(dpo.getProcessType()));
            prop.setProperty("Location", String.valueOf(dpo.getProcessLocation()));
            prop.setProperty("Factory", String.valueOf(dpo.getFactorySize()));
            prop.setProperty("ClusterSize", String.valueOf(dpo.getMaxSize()));
            // Each Properties describes a single instance, stored under the index prefix "0".
            // shutDownAllProcesses and restartAllProcesses rebuild the process key from 0NodeID
            // and 0PseudoID, so those two names must stay in step with it.
            prop.setProperty("NextProcess", "0");
            prop.setProperty("0NodeID", pso.getNodeID());
            // PseudoID is the pid part of the list key, not the original id.
            prop.setProperty("0PseudoID", String.valueOf(pso.getProcessID()));
            // Status codes used in this class are: 0 started (set by addProcess), 1 accepting, 2
            // suspect, 3 killed by the system, 4 killed manually. Only 0 and 1 count as active.
            prop.setProperty("0Active", String.valueOf(pso.getStatus() == ProcessStatus.STARTING || pso.getStatus() == ProcessStatus.ACCEPTING));
            prop.setProperty("0Accepting", String.valueOf(pso.getStatus() == ProcessStatus.ACCEPTING));
            prop.setProperty("0Suspect", String.valueOf(pso.getStatus() == ProcessStatus.SUSPECT));
            prop.setProperty("0Died", String.valueOf(pso.getStatus() == ProcessStatus.KILLED));
            prop.setProperty("0Rogue", String.valueOf(false));
            // The byte count is split into whole gigabytes, megabytes and kilobytes, and any
            // leftover bytes are dropped. For example 3222276096 bytes gives "3G 1M 2k". The G
            // part is only shown when it is above zero, so 512 MiB gives "512M 0k".
            long gig = pso.getTotalMemory() / 1073741824L;
            long meg = (pso.getTotalMemory() - (gig * 1024 * 1024 * 1024)) / 1048576L;
            long k = (pso.getTotalMemory() - ((gig * 1024 + meg) * 1024 * 1024)) / 1024;
            String tmen = meg + "M " + k + "k";
            if (gig > 0) {
                tmen = gig + "G " + tmen;
            }
            prop.setProperty("0TotalMemory", String.valueOf(tmen));
            gig = pso.getFreeMemory() / 1073741824L;
            meg = (pso.getFreeMemory() - (gig * 1024 * 1024 * 1024)) / 1048576L;
            k = (pso.getFreeMemory() - ((gig * 1024 + meg) * 1024 * 1024)) / 1024;
            tmen = meg + "M " + k + "k";
            if (gig > 0) {
                tmen = gig + "G " + tmen;
            }
            prop.setProperty("0FreeMemory", String.valueOf(tmen));
            // A blank string is stored when there is no error message, so the property is always
            // present. Properties does not accept null values.
            if (pso.getErrorMsg() != null && pso.getErrorMsg().length() > 0) {
                prop.setProperty("0LastException", pso.getErrorMsg());
            } else {
                prop.setProperty("0LastException", " ");
            }
            // PingCount is always reported as 0, and Rogue as false.
            prop.setProperty("0PingCount", String.valueOf(0));
            prop.setProperty("0LastPinged", String.valueOf(pso.getLastPinged()));
            return prop;
        }
    }

    /**
     * @return Properties array of process stats
     * @throws SafeException SAFE exception if there is an error
     */
    public Properties[] getProcessList() throws SafeException {
        ArrayList al = new ArrayList();
        String[] str = getProcessIDList();
        for (int a = 0; a < str.length; a++) {
            // Processes with no database record come back as null and are skipped here.
            Properties p = getProcessStat(str[a]);
            if (p != null) {
                al.add(p);
            }
        }
        return (Properties[]) al.toArray(new Properties[0]);
    }

    /**
     * @return Properties array process stats
     * @param nid string of the node to get the stats for
     * @throws SafeException SAFE exception if there is an error
     */
    public Properties[] getProcessList(String nid) throws SafeException {
        ArrayList al = new ArrayList();
        String[] str = getProcessIDList();
        for (int a = 0; a < str.length; a++) {
            // Keys are chosen by the node id before the ':'; processes with no database record
            // are skipped, as in getProcessList().
            if (str[a].startsWith(nid + ":")) {
                Properties p = getProcessStat(str[a]);
                if (p != null) {
                    al.add(p);
                }
            }
        }
        return (Properties[]) al.toArray(new Properties[0]);
    }

    /** get the total Manger info
     * @return Properties object of manage info
     */
    public Properties getManagerInfo() {
        int l_accepting = 0;
        int l_started = 0;
        int l_suspect = 0;
        int l_process = 0;
        synchronized (m_processList) {
            Iterator i = m_processList.values().iterator();
            while (i.hasNext()) {
                l_process++;
                ProcessStatusObject pso = (ProcessStatusObject) i.next();
                // Statuses 0, 1 and 2 count as started. Killed statuses 3 and 4 count only towards
                // NumberProcesses.
                switch(pso.getStatus()) {
                    case ProcessStatus.STARTING:
                        l_started++;
                        break;
                    case ProcessStatus.ACCEPTING:
                        l_started++;
                        l_accepting++;
                        break;
                    case ProcessStatus.SUSPECT:
                        l_started++;
                        l_suspect++;
                        break;
                    default:
                }
            }
        }
        Properties prop = new Properties();
        prop.setProperty("NumberAccepting", String.valueOf(l_accepting));
        prop.setProperty("NumberStarted", String.valueOf(l_started));
        prop.setProperty("NumberSuspect", String.valueOf(l_suspect));
        prop.setProperty("NumberProcesses", String.valueOf(l_process));
        // The totals are running counters since construction. They are never reset, and removing a
        // process does not reduce them.
        prop.setProperty("TotalNumberStarted", String.valueOf(m_TotalStarted));
        prop.setProperty("TotalNumberKilled", String.valueOf(m_Totalkilled));
        prop.setProperty("TotalNumberSuspect", String.valueOf(m_TotalSuspect));
        return prop;
    }

    /** Stop this whole object */
    public void shutdown() {
        m_flag = false;
    }

    /**
     * is the given process started
     *@param pid string of the process
     *@return a boolean for if the process is started
     *@throws SafeException SAFE exception if there is an error
     */
    public boolean isStarted(String pid) throws SafeException {
        // The node id is the text before the first ':'. The original id is the number after the
        // last ':', and it is compared with getOriginalID, not with the pseudo id. A pid with no
        // ':' throws StringIndexOutOfBoundsException, and a non-numeric tail throws
        // NumberFormatException.
        String nid = pid.substring(0, pid.indexOf(":"));
        int oid = Integer.parseInt(pid.substring(pid.lastIndexOf(":") + 1));
        synchronized (m_processList) {
            Enumeration e = m_processList.keys();
            while (e.hasMoreElements()) {
                String str = (String) e.nextElement();
                if (str.startsWith(nid + ":")) {
                    ProcessStatusObject pso = (ProcessStatusObject) m_processList.get(str);
                    if (pso.getOriginalID() == oid) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** set the debug level
     * @param dbLvl int debug level
     */
    public void changeDebugLevel(int dbLvl) {
    }

    /**
     * change the debug filter
     * @param dbFlt debug filer string
     */
    public void changeDebugFilter(String dbFlt) {
    }

    /**
     *change the exclude debug filter
     * @param dbFlt Debug filter
     */
    public void changeExcludeDebufFilter(String dbFlt) {
    }

    /**
     * a given process has been pinged
     * @param pid String id of the process that has bee ping'd
     * @param fm long free memory
     * @param tm long total memory
     */
    public void processPinged(String pid, long fm, long tm) {
        synchronized (m_processList) {
            ProcessStatusObject pso = (ProcessStatusObject) m_processList.get(pid);
            // Reports for unknown pids are ignored, here and in the other status methods.
            if (pso == null) {
                return;
            }
            // ping takes total memory first and then free memory, the reverse of this method's
            // parameter order.
            pso.ping(tm, fm);
        }
    }

    /**
     * Process is now accepting clients
     * @param pid String id of the process
     */
    public void processAccepting(String pid) {
        synchronized (m_processList) {
            ProcessStatusObject pso = (ProcessStatusObject) m_processList.get(pid);
            if (pso == null) {
                return;
            }
            pso.setStatus(ProcessStatus.ACCEPTING);
        }
    }

    /**
     * Process is suspect
     * @param pid string process id
     */
    public void processSuspect(String pid) {
        synchronized (m_processList) {
            ProcessStatusObject pso = (ProcessStatusObject) m_processList.get(pid);
            if (pso == null) {
                return;
            }
            pso.setStatus(ProcessStatus.SUSPECT);
            // The suspect total grows on every report, including repeated reports for the same
            // process.
            m_TotalSuspect++;
        }
    }

    /** Process had an exception
     @param pid string process id
     @param msg string exception message
     @param stacktrace stack trace
     */
    public void processException(String pid, String msg, String stacktrace) {
        synchronized (m_processList) {
            ProcessStatusObject pso = (ProcessStatusObject) m_processList.get(pid);
            if (pso == null) {
                return;
            }
            pso.exceptionHappend(msg, stacktrace);
        }
    }

    /** Add additional process
     * @param nid String id of this node
     * @param pid processID
     * @param oid int original id
     */
    public void addProcess(String nid, int pid, int oid) {
        m_db.out("ProcessManager.addProcess nid " + nid + " pid " + pid + " oid " + oid, 5);
        synchronized (m_processList) {
            ProcessStatusObject pso = new ProcessStatusObject(nid, pid, oid);
            pso.setStatus(ProcessStatus.STARTING);
            m_TotalStarted++;
            // Keys are always "nid:pid". Every lookup by pid, the node prefix matching, and the
            // substring before the first ':' used in the command methods all depend on this
            // format.
            m_processList.put(nid + ":" + pid, pso);
        }
    }

    /**One of the process has been killed
     * @param pid String ID of the process
     * @param manual is it manual
     */
    public void processKilled(String pid, boolean manual) {
        String m = (manual) ? "manually" : "system";
        m_db.out("ProcessManager.processKilled pid " + pid + " " + m, 5);
        synchronized (m_processList) {
            ProcessStatusObject pso = (ProcessStatusObject) m_processList.get(pid);
            if (pso == null) {
                return;
            }
            if (manual) {
                // Manual kills are marked 4 and system kills 3. Both add to the killed total.
                pso.setStatus(ProcessStatus.MANUALKILLED);
            } else {
                pso.setStatus(ProcessStatus.KILLED);
            }
            m_Totalkilled++;
        }
    }

    /**Shut down one of the process
     * @param processID String form of process ID
     * @throws SafeException SAFE exception if there is an error
     */
    public void shutdownProcess(String processID) throws SafeException {
        m_db.out("ProcessManager.shutdownProcess processID " + processID, 5);
        try {
            // setup the messaage properties
            Properties prop = new Properties();
            // set the fromID
            prop.setProperty("from", "SAFE");
            // set the destination
            prop.setProperty("dest", "NODEMANAGER");
            // set the command
            prop.setProperty("cmd", "SHUTDOWN");
            // set the option
            prop.setProperty("option", "MANUAL");
            // set the processID
            prop.setProperty("pid", processID);
            // create the NID
            prop.setProperty("nid", processID.substring(0, processID.indexOf(":")));
            // The node id is the text before the first ':'. A processID with no ':' throws inside
            // the try, so nothing is sent and only a warning is logged.
            m_db.out("ProcessManager.shutdownProcess from SAFE dest NODEMANAGER cmd SHUTDOWN option MANUAL pid " + processID, 5);
            // submit the command
            m_SubmitSysMsg.send("SHUTDOWN", prop);
        } catch (Exception ex) {
            // log the error
            SafeLogger.warn(ex, "Error Shutting process down");
        }
    }

    /** Kill one of the process
     * @param processID String form of the process ID
     * @throws SafeException SAFE exception if there is an error
     */
    public void killProcess(String processID) throws SafeException {
        // Unlike shutdown and restart, a failure here is logged without a message, and nothing is
        // thrown to the caller.
        try {
            // setup the messaage properties
            Properties prop = new Properties();
            // set the fromID
            prop.setProperty("from", "SAFE");
            // set the destination
            prop.setProperty("dest", "NODEMANAGER");
            // set the command
            prop.setProperty("cmd", "DESTROY");
            // set the option
            prop.setProperty("option", "MANUAL");
            // set the processID
            prop.setProperty("pid", processID);
            // create the NID
            prop.setProperty("nid", processID.substring(0, processID.indexOf(":")));
            // submit the command
            m_SubmitSysMsg.send("DESTROY", prop);
        } catch (Exception ex) {
            // log the error
            SafeLogger.log(ex);
        }
    }

    /**Start up one of the process
     * @param processID String form of the process ID
     * @throws SafeException SAFE exception if there is an error
     */
    public void startUpProcess(String processID) throws SafeException {
        // START is sent without an "option" property, unlike the other commands.
        try {
            // setup the messaage properties
            Properties prop = new Properties();
            // set the fromID
            prop.setProperty("from", "SAFE");
            // set the destination
            prop.setProperty("dest", "NODEMANAGER");
            // set the command
            prop.setProperty("cmd", "START");
            // set the processID
            prop.setProperty("pid", processID);
            // create the NID
            prop.setProperty("nid", processID.substring(0, processID.indexOf(":")));
            m_db.out("ProcessManager.startUpProcess from SAFE dest NODEMANAGER cmd START pid " + processID, 5);
            // submit the command
            m_SubmitSysMsg.send("START", prop);
        } catch (Exception ex) {
            // log the error
            SafeLogger.log(ex);
        }
    }

    /**Restart one of the process
     * @param processID String form of the process ID
     * @throws SafeException SAFE exception if there is an error
     */
    public void restartProcess(String processID) throws SafeException {
        try {
            // setup the messaage properties
            Properties prop = new Properties();
            // set the fromID
            prop.setProperty("from", "SAFE");
            // set the destination
            prop.setProperty("dest", "NODEMANAGER");
            // set the command
            prop.setProperty("cmd", "RESTART");
            // set the option
            prop.setProperty("option", "MANUAL");
            // set the processID
            prop.setProperty("pid", processID);
            // create the NID
            prop.setProperty("nid", processID.substring(0, processID.indexOf(":")));
            m_db.out("ProcessManager.restartProcess from SAFE dest NODEMANAGER cmd RESTART option MANUAL pid " + processID, 5);
            // submit the command
            m_SubmitSysMsg.send("RESTART", prop);
        } catch (Exception ex) {
            // log the error
            SafeLogger.warn(ex, "Error restarting Process");
        }
    }

    /**Shut down all the process
     * @param kind - nicly? or brute force
     * @throws SafeException SAFE exception if there is an error
     */
    public void shutDownAllProcesses(boolean kind) throws SafeException {
        // get all the process
        Properties[] prop = SystemManager.INSTANCE.getProcessManager().getProcessList();
        // loop through the process
        for (int a = 0; a < prop.length; a++) {
            // get the pid
            String pid = prop[a].getProperty("0NodeID") + ":" + prop[a].getProperty("0PseudoID");
            // are we nice?
            if (kind) {
                // yes shut down
                shutdownProcess(pid);
            } else {
                // no Kill now
                killProcess(pid);
            }
        }
    }

    /**restart all the process
     * @throws SafeException SAFE exception if there is an error
     */
    public void restartAllProcesses() throws SafeException {
        // get all the process
        Properties[] prop = SystemManager.INSTANCE.getProcessManager().getProcessList();
        // loop through each of the process
        for (int a = 0; a < prop.length; a++) {
            // get the process ID
            String pid = prop[a].getProperty("0NodeID") + ":" + prop[a].getProperty("0PseudoID");
            // restart the process
            restartProcess(pid);
        }
    }

    /**
     * This names the system property whose value is passed to the node command and masked in the
     * log.
     */
    private static final String SAFE_SERVER_PWD_PROP = "SafeServerPassword";

    /**remove the process
     * @param process string process to be removed
     */
    private void remove(String process) {
        // give the node a chance to do its work first
        try {
            m_db.out("ProcessManager.remove process " + process + " sleeping 2 seconds to give node chance to do work", 5);
            // The entry is only taken out after this five second pause, and the caller is blocked
            // for that whole time. The pause runs before the lock is taken, but when called from
            // removeNodeProcesses the lock is already held for every pause.
            Thread.sleep(5000);
        } catch (Exception e) {
            // nothing here just cleaning up
        }
        synchronized (m_processList) {
            ProcessStatusObject pso = (ProcessStatusObject) m_processList.remove(process);
            if (pso == null) {
                m_db.out("ProcessManager.remove pso is null " + process, 5);
                return;
            }
            synchronized (m_archieve) {
                // The archive is capped. Once it holds more than 10000 entries, the oldest is
                // dropped before each add, so it never exceeds 10001.
                if (m_archieve.size() > 10000) {
                    m_archieve.remove(0);
                }
                m_archieve.add(pso);
            }
            // increment the total ones killed
            m_db.out("ProcessManager.remove increment m_Totalkilled ", 5);
            // Removal adds to TotalNumberKilled on top of any count already made by processKilled
            // for the same process.
            m_Totalkilled++;
        }
    }

    /**Remove process from list of process
     * @param nid String id of the node
     * @param pseudoID int pseduoID of the process
     * @param oid int original ID of the process
     */
    public void removeProcess(String nid, int pseudoID, int oid) {
        // handle the remove
        remove(nid + ":" + pseudoID);
    }

    /**Remove all process from list of process
     * @param nid String id of the node
     */
    public void removeNodeProcesses(String nid) {
        synchronized (m_processList) {
            Enumeration e = m_processList.keys();
            while (e.hasMoreElements()) {
                String pid = (String) e.nextElement();
                if (pid.startsWith(nid + ":")) {
                    // remove is called while m_processList is held. The nested lock on the same
                    // object is reentrant in Java, but other callers wait through every five
                    // second pause.
                    remove(pid);
                }
            }
        }
    }
}
