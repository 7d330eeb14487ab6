/*
 * Sends one call as XML over a JMS topic and blocks for the reply text. Each execute opens a new
 * connection, session and TopicRequestor through initJMS, then publishes the message tagged with
 * its origin, destination and server name. It waits up to SyncTimeOut milliseconds, and its
 * finally block closes the requestor and the JMS objects. An instance holds no open connection
 * between calls, but its JMS fields are replaced on every execute, so one instance serves one call
 * at a time.
 */
package com.lanlaria.safe.manager.servletsupport;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SingleSynchronousCallException;
import com.lanlaria.safe.manager.queue.QueueManagerStats;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.manager.system.SystemSettings;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.utils.jms.TopicRequestor;
import com.lanlaria.safe.xml.Class2XmlParser;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 *This will be the single call class
 */
public class SingleSynchronousCall {

    private static final String INTERNALVERSION = "1.1";

    private Topic m_topic;
    private TopicSession m_tsession;
    private TopicConnectionFactory m_tconFactory;
    private TopicConnection m_tcon;
    private TopicSubscriber m_tSubscriber;
    /**
     * Created at construction, so SystemManager must already provide a converter.
     */
    private Class2XmlParser m_c2xParser = new Class2XmlParser(SystemManager.INSTANCE.getConverter());
    private TopicRequestor m_tr;

    /**
     * The constructor
     */
    public SingleSynchronousCall() throws SafeException {
    }

    /**
     *This will execute the SingleSynchronousCall
     *@param req The call to be executed
     */
    public Object execute(Call req) throws SafeException {
        try {
            QueueManagerStats.INSTANCE.addControlCenterMessages(); //add stats
            initJMS(req.getId());
            Properties prop = new Properties();
            prop.setProperty("from", "SYNC"); //SYNC
            prop.setProperty("dest", "QUEUE");

            // The message body is the call serialised to XML.
            Message l_syncMsg = m_tsession.createTextMessage(m_c2xParser.parse(req));
            l_syncMsg.setStringProperty("from", "SYNC");
            l_syncMsg.setStringProperty("dest", "QUEUE");
            // sid names this server so the reply can be routed back to it.
            l_syncMsg.setStringProperty("sid", SystemManager.INSTANCE.getSysProps().getProperty("SafeServerName"));

            // SyncTimeOut is read as milliseconds. A missing or non-numeric value raises
            // NumberFormatException, which is wrapped with code 1.
            Message msg = m_tr.request(l_syncMsg, Long.parseLong(SystemManager.INSTANCE.getSysProps().getProperty("SyncTimeOut")));
            // A null reply means the wait timed out, which is reported as code 2.
            if (msg == null) {
                throw new SingleSynchronousCallException(2, "Timed out",null);
            }
            // The reply must be a TextMessage; any other type fails the cast and is reported as
            // code 1.
            return ((TextMessage) msg).getText();
        } catch (SafeException sex) {
            throw sex;
        } catch (Exception ex) {
            throw new SingleSynchronousCallException(1, "Error executing a sync call", ex);
        } finally {

            // Cleanup errors are swallowed so they cannot replace the result or the exception
            // already produced.
            try {
                m_tr.closeLocal();
            } catch (Exception ex) {
            }

            try {
                shutdownJMS();
            } catch (Exception ex) {
            }
        }
    }

    /**
     *Initialises the JMS connection, session, topic and requestor
     *@exception NamingException If naming exceptions occur
     *@exception JMSException If JMS exceptions occur
     */
    private void initJMS(int requestID) throws NamingException, JMSException, SafeException {

        // Only the naming context is closed here; the looked-up factory and topic stay in use.
        Context l_ctx = new InitialContext();
        try {

        m_tconFactory = (TopicConnectionFactory) l_ctx.lookup(new StringBuilder().append(SystemSettings.getSystemProperty("JNDILocalPrefix")).append(SystemSettings.getSystemProperty("JMSTopicFactoryJNDIName")).toString());
        m_tcon = m_tconFactory.createTopicConnection();
        m_tsession = m_tcon.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

        m_topic = (Topic) l_ctx.lookup(new StringBuilder().append(SystemSettings.getSystemProperty("JNDILocalPrefix")).append(SystemSettings.getSystemProperty("CallTopicJNDIName")).toString());

        m_tr = new TopicRequestor(m_tsession, m_topic);
        // The connection is started last, after the requestor exists, so the reply can be
        // delivered to it.
        m_tcon.start();
        } finally {
            l_ctx.close();
        }

    }

    /**
     *This closes JMS elements
     *@exception JMSException If JMS exceptions occur
     */
    private void shutdownJMS() throws JMSException {

        // Each resource is closed in its own try so that one failure does not leave the later ones
        // open.
        try {
            m_tSubscriber.close();
        } catch (Exception ex) {
        }

        try {
            m_tsession.close();
        } catch (Exception ex) {
        }

        try {
            m_tcon.stop();
            m_tcon.close();
        } catch (Exception ex) {
        }
    }
}
