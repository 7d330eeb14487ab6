/*
 * Receives JMS messages and routes them by their string properties "from", "dest" and "cmd".
 * Messages from ISOPROC carrying PING, ACCEPTING, SUSPECT or EXCEPTION are passed to the
 * ProcessManager keyed by their "pid" property. Messages from NODEMANAGER addressed to ISOPROC
 * with PING are re-sent to the heartbeat topic marked as RELAY, and ASSIGN or UNASSIGN add or
 * remove a process entry for a node. A JMSException is printed and swallowed.
 */
package com.lanlaria.safe.manager.process;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.jms.TopicManager;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.utils.Debug;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

/**
 * This class is the JMS Message listener for ProcesStatus Topic of the SAFE System. It listens
 * to the messages being sent through the Topic and processes the appropriate ones
 * 
 */
public class ProcessStatusListener implements MessageListener {
    ProcessManager m_pm;
    /**
     * The debug channel is created per class, and the trace below is written at level 5.
     */
    private Debug m_db = null;
    
    /**
     * @param pm An instance of ProcessManager
     * @throws com.lanlaria.safe.exceptions.SafeException
     */
    public ProcessStatusListener(ProcessManager pm) throws SafeException {
        m_pm = pm;
        m_db = SafeInternalDebug.getDebug(this.getClass()); 
    }
    
    /**
     * onMessage is the invoked method upon receiving a message from the Topic
     * @param msg the received JMS message
     */
    public void onMessage(final Message msg) {
        // Empty defaults let the trace line and the relay test run without a null check when a
        // property is absent.
        String cmd = "";
        String from = "";
        String dest = "";
        try {
            if(msg.propertyExists("from"))
                from = msg.getStringProperty("from");
            if(msg.propertyExists("dest"))
                dest = msg.getStringProperty("dest");
            if(msg.propertyExists("cmd"))
                cmd = msg.getStringProperty("cmd");
            // PING messages are left out of the trace; every other command is logged with its
            // sender and destination.
            if(!cmd.equals("PING"))
                m_db.out("ProcessStatusListener.onMessage : cmd " + cmd + " from " + from + " dest " + dest, 5);
            // The properties are read again here, so a null "from" skips all routing.
            if(msg.propertyExists("from")) {
                if((from = msg.getStringProperty("from")) != null) {
                    if(from.equals("ISOPROC")) {
                        if(msg.propertyExists("cmd")) {
                            if((cmd = msg.getStringProperty("cmd")) != null) {
                                String pid = msg.getStringProperty("pid");
                                if(cmd.equals("PING")) {
                                    // "tm" and "fm" are parsed from strings, and processPinged
                                    // receives them in the order fm, then tm.
                                    long tm = Long.parseLong(msg.getStringProperty("tm"));
                                    long fm = Long.parseLong(msg.getStringProperty("fm"));
                                    m_pm.processPinged(pid, fm, tm);
                                } else if (cmd.equals("ACCEPTING")) {
                                    m_pm.processAccepting(pid);
                                } else if(cmd.equals("SUSPECT")) {
                                    m_pm.processSuspect(pid);
                                } else if(cmd.equals("EXCEPTION")) {
                                    String exmsg = msg.getStringProperty("ERRORMSG");
                                    // The stack text is taken from the message body, so an
                                    // EXCEPTION message has to be a TextMessage.
                                    String stack = ((TextMessage)msg).getText();
                                    m_pm.processException(pid, exmsg, stack);
                                }
                            }
                        }
                    } else if(from.equals("NODEMANAGER")) {
                        //Relay node manager pings meant for the processes to the heartbeat topic
                        if(dest.equals("ISOPROC") && cmd.equals("PING"))
                        {
                            // The relayed message copies "sid" and "nid", sets "from" to RELAY and
                            // keeps "dest" and "cmd". The body text is forwarded unchanged.
                            Properties props = new Properties();
                            props.put("sid", msg.getStringProperty("sid"));
                            props.put("nid", msg.getStringProperty("nid"));
                            props.put("from","RELAY");
                            props.put("dest",dest);
                            props.put("cmd",cmd);
                            TopicManager.getInstance().sendMessage("HeartbeatTopicJNDIName", ((TextMessage)msg).getText(), props);
                        }
                        // After any relay the same message is still tested for ASSIGN or UNASSIGN,
                        // and a PING matches neither.
                        if(msg.propertyExists("cmd")) {
                            if((cmd = msg.getStringProperty("cmd")) != null) {
                                if(cmd.equals("ASSIGN")) {
                                    // Here "pid" and "oid" are parsed as ints, while the ISOPROC
                                    // branch passes "pid" on as a string.
                                    int ppid = Integer.parseInt(msg.getStringProperty("pid"));
                                    int oid = Integer.parseInt(msg.getStringProperty("oid"));
                                    String nid = msg.getStringProperty("nid");
                                    m_pm.addProcess(nid, ppid, oid);
                                } else if(cmd.equals("UNASSIGN")) {
                                    int ppid = Integer.parseInt(msg.getStringProperty("pid"));
                                    int oid = Integer.parseInt(msg.getStringProperty("oid"));
                                    String nid = msg.getStringProperty("nid");
                                    m_pm.removeProcess(nid, ppid, oid);
                                }
                            }
                        }
                    }
                }
            }
        } catch(JMSException ex) {
            // Failures reading properties are printed and dropped, so onMessage always returns
            // normally for a JMSException.
            ex.printStackTrace();
        }
    }
}
