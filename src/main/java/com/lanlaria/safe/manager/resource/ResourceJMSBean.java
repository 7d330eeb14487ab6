/*
 * Bridges the system JMS topic to the ResourceManager. The constructor subscribes with a selector
 * that admits only messages whose sid equals this server's SafeServerName, registers the bean as
 * listener and creates a publisher. onMessage then turns message properties into calls: ACCEPTING
 * from ISOPROC reports a new process. ASSIGN and UNASSIGN sent to RESOURCE change worker
 * assignments, and the call IDs an unassign returns are removed from the queue manager as dead
 * calls. tear releases the topic.
 */
package com.lanlaria.safe.manager.resource;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.jms.JMSTopic;
import com.lanlaria.utils.Debug;

import java.util.ArrayList;
import java.util.Iterator;

import javax.jms.Message;
import javax.jms.MessageListener;

public class ResourceJMSBean
  implements MessageListener
{
  private ResourceManager m_rm;
  private JMSTopic m_jt;
  private Debug m_db = null;
  public ResourceJMSBean(ResourceManager rm) throws SafeException
  {
    m_db = SafeInternalDebug.getDebug(getClass());
    m_rm = rm;
    m_jt = new JMSTopic();
    
    // The topic name is the JNDILocalPrefix setting, empty if unset, followed by
    // SystemTopicJNDIName.
    m_jt.init(SystemSettings.getSystemProperty("JNDILocalPrefix", "") + SystemSettings.getSystemProperty("SystemTopicJNDIName"),
              "sid = '" + SystemSettings.getSystemProperty("SafeServerName") + "'", this);
    m_jt.createPublisher();
  }

  public void tear() {
    m_jt.tear();
  }
  
  public void onMessage(Message msg){
    // Missing properties leave these as empty strings, so a message without cmd matches no branch
    // below.
    String cmd = "";
    String from = "";
    String dest = "";
    
    try{

      if (msg.propertyExists("from")) from = msg.getStringProperty("from");
      if (msg.propertyExists("dest")) dest = msg.getStringProperty("dest");
      if (msg.propertyExists("cmd")) cmd = msg.getStringProperty("cmd");
      
      // PING messages are left out of the level-5 debug output.
      if (!cmd.equals("PING"))
           m_db.out("ResourceJMSBean.onMessage : cmd " + cmd + " from " + from + " dest " + dest, 5);
      
      // Tested apart from the dest check below, so it runs whatever dest says.
      if (cmd.equals("ACCEPTING") && msg.propertyExists("from") && "ISOPROC".equals(msg.getStringProperty("from"))) {
        //--get the process id of the new ISO process
        String id = msg.getStringProperty("pid");
        m_rm.processAccepting(id);
      }
      
      if (msg.propertyExists("dest") && msg.getStringProperty("dest").equals("RESOURCE")) {
        if (msg.propertyExists("cmd")) {
          ArrayList al;
          
          if(cmd.equals("ASSIGN")) {
            String nid = msg.getStringProperty("nid");
            // pid, oid and wrk must be decimal integers; a missing or malformed one throws, and
            // the catch below drops the message.
            int pid = Integer.parseInt(msg.getStringProperty("pid"));
            int oid = Integer.parseInt(msg.getStringProperty("oid"));
            int factSize = Integer.parseInt(msg.getStringProperty("wrk"));
            
            m_rm.assignWorkers(nid, pid, oid, factSize);
          }
          else if (cmd.equals("UNASSIGN")){
            String nid = msg.getStringProperty("nid");
            int pid = Integer.parseInt(msg.getStringProperty("pid"));
            int oid = Integer.parseInt(msg.getStringProperty("oid"));
            al = m_rm.unAssignWorkers(nid, pid, oid);
            Iterator il = al.iterator();
            //--cleanup all of the dead calls
            while (il.hasNext()) {
              // Each element of the returned list is an Integer call ID.
              int id = ((Integer)il.next()).intValue();
              SystemManager.INSTANCE.getQueueManager().removeDeadCall(id);
            }
          }
        }
      }
    }catch (Exception ex) {
      // Failures are printed and swallowed, so onMessage never throws back to the JMS provider.
      ex.printStackTrace();
    }
    
  }
}
