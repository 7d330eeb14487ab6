/*
 * Answers two kinds of request for this server. The converter constructor looks up the
 * SystemConfig bean, subscribes to the system topic, and registers a stats-channel listener
 * filtered on CMD = 'STATS'. run polls the system subscriber every 5 seconds and passes each
 * message to onMessage, which executes SAFESTATS commands aimed at this server and replies to the
 * sender. Stats requests arrive on the JMS listener thread and go to sendStats. The EJB path
 * through ejbCreate sets up only the parser and configuration bean.
 */
package com.lanlaria.safe.manager.system;

import com.lanlaria.safe.core.ejblocal.SystemConfigLocal;
import com.lanlaria.safe.core.ejblocal.SystemConfigLocalHome;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeSystemSettingsException;
import com.lanlaria.safe.manager.xml.XMLManager;
import com.lanlaria.safe.objects.CommandObject;
import com.lanlaria.safe.stats.MemoryStats;
import com.lanlaria.safe.stats.ResourceStats;
import com.lanlaria.safe.stats.SafeStats;
import com.lanlaria.safe.stats.SafeStatsLogger;
import com.lanlaria.safe.utils.jms.JMSTopic;
import com.lanlaria.safe.utils.jms.JMSHelper;
import com.lanlaria.safe.xml.XMLParser;
import com.lanlaria.utils.conv.StringConverter;

import javax.ejb.CreateException;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 *This class listens on the system JMS topic for SAFESTATS system commands addressed to this server and replies with their results,
 *and on the stats channel for CMD=STATS requests, which it answers with this server's statistics through SafeStatsLogger
 */
public class JMSStatsResponder implements Runnable {

    private static final String INTERNALVERSION = "1.0";

    private XMLParser m_xmlParser;
    private TopicSession m_tsession;
    private TopicConnection m_tconn;
    private TopicSubscriber m_Subscriber;
    private SystemConfigLocal m_sc;
    private JMSTopic m_statsTopic;
    private SafeStatsLogger m_statsLogger;

    private boolean run = true;

    private StringConverter m_conv;

    //no-arg constructor for EJB use
    public JMSStatsResponder() {
    }

    /**
     *The constructor of this class
     *@param converter The String converter
     *@exception SafeException If we cannot get the system settings object
     */
    public JMSStatsResponder(StringConverter converter) throws SafeException {
        m_xmlParser = new XMLParser(converter);
        m_conv = converter;
        initJMS();
        initJMSListener();
        initStatsListener();
    }

    public void run() {
        // Counts consecutive failed receives: it is incremented before each attempt and reset
        // after success. For example, 11 exceptions in a row give 11, which is over 10 and stops
        // the loop. A receive that simply times out returns null and resets the count.
        int failures = 0;
        while (run) {
            try {
                failures++;
                onMessage(m_Subscriber.receive(5000)); //get a single message
                failures = 0;
            } catch (Exception ex) {
                if (failures > 10) {
                    run = false;
                }
            }
        }
    }

    /**
     *Called once we have received a message
     *@param msg The message object
     */
    public void onMessage(Message msg) {

        TextMessage txtmess = null;

        if (msg != null) {
            try {
                // Both properties are required; messages without them are ignored.
                if (msg.propertyExists("sid") && msg.propertyExists("pid")) {
                    if (msg.getStringProperty("sid").equals(m_sc.getSystemProperty("SafeServerName")) && msg.getStringProperty("pid").equals("SAFESTATS")) {
                        txtmess = (TextMessage) msg;

                        // Requests with no reply destination are dropped silently, since there is
                        // nowhere to answer.
                        if (txtmess.getJMSReplyTo() != null) {

                            m_xmlParser.determinAndParse(txtmess.getText());
                            // Parse errors are rethrown so the generic catch below sends them back
                            // as an error reply.
                            if (m_xmlParser.getException() != null) {
                                throw m_xmlParser.getException();
                            }

                            Object obj = m_xmlParser.getData();
                            // Empty data still gets an empty reply so the requester is not left
                            // waiting.
                            if (obj == null) {
                                JMSHelper.sendReply(m_tsession, txtmess.getJMSReplyTo(), "");
                            } else if (obj instanceof com.lanlaria.safe.objects.CommandObject) {
                                //the command was passed
                                CommandObject cobj = (CommandObject) obj;
                                // Only CommandObject data is executed; other parsed types get no
                                // reply.
                                Object returnobj = SystemManager.INSTANCE.getSafeSystem().executeSystemCommand(cobj.getCommand(), cobj.getParameters());
                                String returnString = XMLManager.getReturnResponse(returnobj);
                                JMSHelper.sendReply(m_tsession, txtmess.getJMSReplyTo(), returnString);
                            }

                        }
                    }

                }
            } catch (JMSException ex) {
                // JMS failures are only printed, and no reply is attempted.
                ex.printStackTrace();
            } catch (Exception ex) {
                try {
                    // If the failure came before txtmess was set, the reply below throws and is
                    // only printed.
                    String errorResponse = XMLManager.getExceptionResponse(ex, null);
                    JMSHelper.sendReply(m_tsession, txtmess.getJMSReplyTo(), errorResponse);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    /**
     *This looks up the system configuration bean
     */
    private void initJMS() throws SafeException {
        try {

            Context l_ctx = new InitialContext();
            // The config bean supplies every property used later, so this lookup must run before
            // the listener setup.
            SystemConfigLocalHome SystemConfigLocalHome = (SystemConfigLocalHome) l_ctx.lookup("java:comp/env/SystemConfigLocal");
            m_sc = SystemConfigLocalHome.create();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SafeSystemSettingsException(1, "Cannot get the system settings object", ex);
        }
    }

    /**
     * this creates a topic connection for this class to use
     */
    private void initJMSListener() {
        try {
            Context l_ctx = new InitialContext();

            // JNDI names are built from JNDILocalPrefix plus the configured name.
            TopicConnectionFactory l_tconfac = (TopicConnectionFactory) l_ctx.lookup(m_sc.getSystemProperty("JNDILocalPrefix") + m_sc.getSystemProperty("JMSTopicFactoryJNDIName"));
            m_tconn = l_tconfac.createTopicConnection();
            Topic l_topic = (Topic) l_ctx.lookup(m_sc.getSystemProperty("JNDILocalPrefix") + m_sc.getSystemProperty("SystemTopicJNDIName"));

            m_tsession = m_tconn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

            m_Subscriber = m_tsession.createSubscriber(l_topic);

            // Started after the subscriber exists so no message arrives before it can be received.
            m_tconn.start();

        } catch (Exception ex) {
            // Failures are only printed, leaving m_Subscriber null; run then fails every receive
            // and stops after 11 attempts.
            ex.printStackTrace();
        }
    }

    /**
     * this subscribes to the stats channel, where SafeStatistics (?PAGE=stats) publishes CMD=STATS
     */
    private void initStatsListener() {
        try {
            m_statsLogger = new SafeStatsLogger(true, getClass().getName());
            m_statsTopic = new JMSTopic(m_sc.getSystemProperty("JNDILocalPrefix") + m_sc.getSystemProperty("JMSTopicFactoryJNDIName"));
            // The selector passes only messages whose CMD property is 'STATS'; matching messages
            // are handed to sendStats on the JMS delivery thread.
            m_statsTopic.init(m_sc.getSystemProperty("JNDILocalPrefix") + m_sc.getSystemProperty("StatsChannelJNDIName"), "CMD = 'STATS'", new MessageListener() {
                public void onMessage(Message msg) {
                    sendStats(msg);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     *Answers a CMD=STATS request with the resource and memory statistics: to its JMSReplyTo, or else published on the stats channel
     *@param msg The request
     */
    private synchronized void sendStats(Message msg) {
        // Synchronized because all requests share one logger: each request adds its values and
        // then submits them as one set.
        try {
            ResourceStats rs = SafeStats.getResourceStats();
            MemoryStats ms = SafeStats.getMemoryStats();
            m_statsLogger.add("isRunning", rs.isRunning());
            m_statsLogger.add("totalDevices", rs.totalDevices());
            m_statsLogger.add("totalWorkers", rs.totalWorkers());
            m_statsLogger.add("totalWorking", rs.totalWorking());
            m_statsLogger.add("totalCheckedOut", rs.totalCheckedOut());
            m_statsLogger.add("totalReserved", rs.totalReserved());
            m_statsLogger.add("totalRequested", rs.totalRequested());
            m_statsLogger.add("totalPaused", rs.totalPaused());
            m_statsLogger.add("totalBlocked", rs.totalBlocked());
            m_statsLogger.add("freeMemory", ms.getFree());
            m_statsLogger.add("totalMemory", ms.getTotal());
            // The server name tags the statistics so the requester can tell which server answered.
            m_statsLogger.submit(msg, m_sc.getSystemProperty("SafeServerName"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void shutdown() {

        // The stats topic and logger share one try, so if tearing down the topic throws, the
        // logger is not torn down.
        try {
            m_statsTopic.tear();
            m_statsLogger.tear();
        } catch (Exception ex) {
        }

        try {
            m_tsession.close();
        } catch (Exception ex) {
        }

        try {
            m_tconn.stop();
        } catch (Exception ex) {
        }

        try {
            m_tconn.close();
        } catch (Exception ex) {
        }

    }

    MessageDrivenContext messageDrivenContext;

    public void setMessageDrivenContext(MessageDrivenContext messageDrivenContext) {
        this.messageDrivenContext = messageDrivenContext;
    }

    /**
     * Unlike the converter constructor, this sets up no subscriber or stats listener.
     */
    public void ejbCreate() throws CreateException {

        try {
            m_conv = SystemManager.INSTANCE.getConverter();
            m_xmlParser = new XMLParser(m_conv);
            initJMS();
        } catch (Exception ex) {
            throw new CreateException(ex.getMessage());
        }
    }

    public void ejbRemove() {
        // Fields left unset are tolerated, because shutdown swallows each failure.
        shutdown();
    }
}
