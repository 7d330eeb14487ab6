/*
 * Wraps one JMS queue for receiving and sending. init looks up a queue connection factory through
 * JNDI, either by the name given to the constructor or by a name joined from a system-settings
 * prefix and factory name, then opens a non-transacted auto-acknowledge session. Given a queue
 * name, it creates a receiver and, with a listener, a polling thread that hands each message to
 * that listener; that thread and tear share the run flag. send does nothing until createPublisher
 * has been called after init, and tear closes the receiver, sender, session and connection.
 */
package com.lanlaria.safe.utils.jms;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeJMSException;
import com.lanlaria.safe.manager.system.SystemSettings;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JMSQueue {
  private QueueConnectionFactory m_conFactory;
  private String m_connectionFactory;
  private QueueConnection m_con;
  private QueueSession m_session;
  private QueueReceiver m_receiver;
  private Queue m_queue;
  private QueueSender m_sender;
  private Message m_msg;
  private int m_sentCount = 0;
  /**
   * The polling thread keeps looping while this is true; tear, a failed init or more than ten
   * consecutive receive failures clear it.
   */
  private boolean run = true;
  private MessageListener m_lsnr;

  private static final String INTERNALVERSION = "1.0";

  /**
   * Records this class's version under its fully qualified name, e.g.
   * com.lanlaria.safe.utils.jms.JMSQueue mapped to 1.0.
   */
  public void getVersion(Properties props) {
    props.setProperty(this.getClass().getName(), "1.0");
  }

  public JMSQueue() {
  }

  public JMSQueue(String connectionFactory) {
    m_connectionFactory = connectionFactory;
  }

  public void init(String queueJNDIName, String selector, final MessageListener listener) throws SafeException {
    try {
      Context l_ctx = new InitialContext();
      if (m_connectionFactory != null) {
        m_conFactory = (QueueConnectionFactory) l_ctx.lookup(m_connectionFactory);
      } else {
        if (SystemSettings.INSTANCE.isLocal()) {
          m_conFactory = (QueueConnectionFactory) l_ctx.lookup(SystemSettings.INSTANCE.getSystemProperty("JNDILocalPrefix") + SystemSettings.INSTANCE.getSystemProperty("JMSQueueFactoryJNDIName"));
        } else {
          m_conFactory = (QueueConnectionFactory) l_ctx.lookup(SystemSettings.INSTANCE.getSystemProperty("JNDIRemotePrefix", "") + SystemSettings.INSTANCE.getSystemProperty("JMSQueueFactoryJNDIName"));
        }
      }

      m_con = m_conFactory.createQueueConnection();
      m_session = m_con.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);

      // With a null queue name only the connection and session exist, so m_queue and the receiver
      // stay unset and no polling thread starts.
      if (queueJNDIName != null) {
        m_queue = (Queue) l_ctx.lookup(queueJNDIName);
        if (selector != null) {
          m_receiver = m_session.createReceiver(m_queue, selector);
        } else {
          m_receiver = m_session.createReceiver(m_queue);
        }

        if (listener != null) {
          m_lsnr = listener;
          // The listener runs on this thread rather than being registered with JMS, so a slow
          // onMessage delays the next receive.
          Thread th = new Thread(new Runnable() {
            public void run() {
              int errCount = 0;
              while (run) {
                Message msg = null;
                try {
                  // Waits at most one second, so a cleared run flag is noticed within about a
                  // second; a timeout returns null and still resets the error count.
                  msg = m_receiver.receive(1000);
                  errCount = 0;
                }
                catch (Exception ex) {
                  errCount++;
                }
                // Eleven failures in a row end the loop and the thread; any successful receive or
                // timeout sets the count back to zero.
                if (errCount > 10) {
                  run = false;
                }
                if (msg != null) {
                  m_lsnr.onMessage(msg);
                }
              }
            }

          });
          th.start();
        }
      }
      // Until the connection is started no messages are delivered, so the polling thread, already
      // running, only times out before this point.
      m_con.start();
    }
    catch (JMSException ex) {
      closeAfterFailedInit();
      throw new SafeJMSException(5L, "Error while creating JMS Queue", ex);
    }
    catch (NamingException ex) {
      closeAfterFailedInit();
      throw new SafeJMSException(6L, "Error while looking up JMS Queue details", ex);
    }
  }

  // Closing the connection also closes the session and receiver created from it.
  private void closeAfterFailedInit() {
    run = false;
    if (m_con != null) {
      try {
        m_con.close();
      }
      catch (JMSException _jex) {
      }
    }
  }

  /**
   * Each close is wrapped separately so a failure in one still lets the later ones run; the
   * polling thread stops after its current receive returns.
   */
  public void tear() {
    run = false;
    try {
      if (m_receiver != null) {
        m_receiver.close();
      }
    }
    catch (JMSException _jex) {
    }
    try {
      if (m_sender != null) {
        m_sender.close();
      }
    }
    catch (JMSException _jex) {
    }
    try {
      m_session.close();
    }
    catch (JMSException _jex) {
    }
    try {
      m_con.close();
    }
    catch (JMSException _jex) {
    }
  }

  public void createPublisher() throws SafeException {
    try {
      m_sender = m_session.createSender(m_queue);
      m_msg = m_session.createMessage();
    }
    catch (JMSException ex) {
      throw new SafeJMSException(3L, "Error creating topic publisher", ex);
    }
  }

  // Recreates the sender every 500 sends, starting with the first one.
  private void reset() throws JMSException {
    // The count is read before it is incremented, so sends 1, 501 and 1001 see 0, 500 and 1000 and
    // rebuild; the blank message returned by getMessage is replaced at the same time.
    if (m_sentCount++ % 500 == 0) {
      try {
        m_sender.close();
      }
      catch (Exception ex) {
      }
      m_msg = null;
      m_sender = m_session.createSender(m_queue);
      m_msg = m_session.createMessage();
    }
  }

  /**
   * Without a sender, because createPublisher was never called, the message is dropped without
   * error and not counted; otherwise reset raises the count before sending, so a send that throws
   * is still counted.
   */
  public void send(Message msg) throws SafeException {
    try {
      if (m_sender != null) {
        reset();
        m_sender.send(msg);
      }
    }
    catch (JMSException ex) {
      throw new SafeJMSException(4L, "Error publishing message", ex);
    }
  }

  public QueueSession getSession() {
    return m_session;
  }

  public QueueReceiver getReceiver() {
    return m_receiver;
  }

  public QueueSender getSender() {
    return m_sender;
  }

  /**
   * Returns the shared blank message made by createPublisher or by the latest rebuild in reset;
   * null before createPublisher.
   */
  public Message getMessage() throws SafeException {
    return m_msg;
  }

  public int getNumberMessagesSent() {
    return m_sentCount;
  }
}
