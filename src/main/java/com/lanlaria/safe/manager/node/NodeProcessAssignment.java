package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeNodeProcessAssignmentException;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.objects.DBProcessObject;
import com.lanlaria.safe.objects.NodeObject;

import java.net.InetAddress;
import java.util.Properties;

/**
 * Looks up and stores the processes assigned to nodes
 * 
 */

public class NodeProcessAssignment {
    DBAccessor m_dba;
    NodeCache m_nc;

    private static final String INTERNALVERSION = "1.0";

    public void getVersion(Properties p) {
        p.setProperty(this.getClass().getName(), INTERNALVERSION);
        if (m_dba != null) {
            m_dba.getVersion(p);
        }
        if (m_nc != null) {
            m_nc.getVersion(p);
        }
    }

    /**
     * Checks if this process is owned by this node
     * 
     * @param nid
     * @return
     * @throws SafeException
     */
    public boolean isOwned(String nid, int pid) throws SafeException {
        // find the node
        m_nc = NodeCache.INSTANCE;
        NodeObject no = m_nc.getNode(nid);
        if (no == null) {
            throw new SafeNodeProcessAssignmentException(1, "Node not found",
                    null);
        }

        // if local the node owns the process
        if (no.isLocal()) {
            return true;
        }

        // get the list of processes assigned to this node
        if (m_dba == null) {
            m_dba = new DBAccessor();
        }

        DBProcessObject[] dbo = m_dba.getProcesses(nid);
        if (dbo == null) {
            return false;
        }
        for (int i = 0; i < dbo.length; i++) {
            if (dbo[i].getprocessID() == pid) {
                return true;
            }
        }
        return false;
    }

    /**
     * 
     * @param nid
     * @return a list of processes assigned to this node
     * @throws SafeException
     */
    public String[] getAndStoreProcessAssignment(String nid)
            throws SafeException {
        // find the node
        m_nc = NodeCache.INSTANCE;
        NodeObject no = m_nc.getNode(nid);
        if (no == null) {
            throw new SafeNodeProcessAssignmentException(1, "Node not found",
                    null);
        }

        // get the list of processes assigned to this node
        if (m_dba == null) {
            m_dba = new DBAccessor();
        }

        DBProcessObject[] dbo = m_dba.getProcesses(nid);
        if (isLocal(nid) && SystemSettings.getSystemProperty("PreloadNode")
                .equals("true")) {
            dbo = addDefaultProcess(dbo);
        }

        if (dbo == null) {
            // take the unassigned processes
            dbo = m_dba.getUnassignedProcesses();
        }
        // none left
        if (dbo == null) {
            return null;
        }
        String[] rtn = new String[dbo.length];

        // assign to node
        no.assignProcesses(dbo);
        // return processes back to the node too
        for (int i = 0; i < dbo.length; i++) {
            rtn[i] = Mattertransporter.deMaterialize(dbo[i]);
        }
        return rtn;
    }
    
    private DBProcessObject[] addDefaultProcess(DBProcessObject[] dbo) throws SafeException{
        if (dbo==null){
            dbo = new DBProcessObject[0];
        }
        DBProcessObject ddbo = new DBProcessObject(0, "DefaultProcess");
        // need to add a default process!
        ddbo.setClassToExecute(SystemSettings.getSystemProperty("IsoProcessDefaultClass"));
        ddbo.setClusterSize(1);
        ddbo.setMaxSize(1);
        String sep = System.getProperty("path.separator");
        String clientJar = SystemSettings.getSystemProperty("J2EEClientJar");
        String safeLibs = SystemSettings.getSystemProperty("SafeLibs");
        // this detects that a directory is being used instead of a single file
        boolean clientDir = (!(clientJar.endsWith(".jar") ||  
                    clientJar.endsWith(".zip")));
        String processCMD = SystemSettings.getSystemProperty("JavaHome") + "/bin/java " + 
                            SystemSettings.getSystemProperty("IsoProcessDefaultVMParam") + " -cp ";        
        if (!clientDir)
            processCMD += clientJar + sep;
        processCMD += safeLibs + System.getProperty("file.separator") + "SafeIsolation.jar";
        processCMD += " -DsafeLibs=" + safeLibs;
        processCMD += " com.lanlaria.safe.manager.isolatedprocess.IsolatedProcessManager";
        
        ddbo.setCommand(processCMD);
        ddbo.setFactorySize(Integer.parseInt(SystemSettings.getSystemProperty("SafeWorkerFactoryPoolSize")));
        ddbo.setProcessLocation(1);
        ddbo.setProcessType(3);
        
        // insert default process as new DBO
        DBProcessObject[] rdbo = new DBProcessObject[dbo.length+1];

        if(dbo.length==0)
            rdbo[0]=ddbo;
        else
            System.arraycopy(dbo, 0, rdbo, 0, dbo.length);
        
        rdbo[dbo.length]=ddbo;
        
        return rdbo;
        
    }
    
    private boolean isLocal(String nid){
      // is server IP address 127.0.0.1 or set to our IP? 
      if (nid.startsWith("127.0.0.1")){
          return true;
      }
      try{
          String safeServerIPAddress = SystemSettings.getSystemProperty("SafeServerIPAddress");
          if (safeServerIPAddress != null && safeServerIPAddress.equals(nid)){
              return true;
          }
          if (InetAddress.getLocalHost().getHostAddress().equals(nid)){
              return true;
          }
      }catch(Exception ex){}
      return false;
    }
}
