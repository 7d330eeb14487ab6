/*
 * Wraps one JMS topic for publishing, listening and request/reply. initConnection builds a JNDI
 * context, using explicit provider settings from system properties when EXTERNAL_PROVIDER_KEY is
 * set, resolves the factory and opens the connection and session shared by publishing, message
 * creation and requestors. initPublisherOnly adds a publisher; init records the topic and selector
 * and, given a listener, starts a JMSTopicReceiver thread with its own lookups, connection and
 * subscriber. That receiver reads the outer run and shutdown flags: run keeps it polling, and
 * shutdown marks a deliberate tear so it stays quiet when it stops.
 */
package com.lanlaria.safe.utils.jms;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeJMSException;
import com.lanlaria.safe.manager.system.SystemSettings;

import java.util.Hashtable;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JMSTopic {
	/**
	 * Only the presence of this system property is checked; its value is ignored.
	 */
	public static final String EXTERNAL_PROVIDER_KEY = "safe.external.provider";
	private TopicConnectionFactory m_tconFactory;
	private TopicConnection m_tcon;
	private TopicSession m_tSession;
	private Topic m_tTopic;
	private TopicPublisher m_tPublisher;
	private String m_connectionFactory;
	private String m_topicName;
	private String m_selector;

	public JMSTopic() {
	}

	private int m_sentCount = 0;
	private String m_sid;
	private String m_nid;

	/**
	 * True while a receiver thread is meant to poll; setListener sets it, and tear or repeated
	 * receive failures clear it.
	 */
	private boolean run = false;
	/**
	 * Set only by tear, so the receiver can tell a deliberate stop from a failure.
	 */
	private boolean shutdown = false;
	private JMSTopicReceiver m_jtr;
	private static final String INTERNALVERSION = "1.0";

	public void getVersion(Properties props) {
		// The key is the package name followed by the fully qualified class name, e.g.
		// "com.lanlaria.safe.utils.jms.com.lanlaria.safe.utils.jms.JMSTopic".
		props.setProperty(this.getClass().getPackage().getName() + "." + this.getClass().getName(), INTERNALVERSION);
	}

	public JMSTopic(String connectionFactory) {
		m_connectionFactory = connectionFactory;
	}

	private Context initConnection() throws NamingException, JMSException {

		Context l_ctx = null;
		if (System.getProperty(EXTERNAL_PROVIDER_KEY) != null) {
			Hashtable ht = new Hashtable();

			// When an external provider is flagged, all four of these system properties must be
			// set, since Hashtable rejects null values.
			ht.put(Context.INITIAL_CONTEXT_FACTORY, System
					.getProperty(Context.INITIAL_CONTEXT_FACTORY));
			ht.put(Context.PROVIDER_URL, System.getProperty(Context.PROVIDER_URL));
			ht.put(Context.SECURITY_PRINCIPAL, System.getProperty(Context.SECURITY_PRINCIPAL));
			ht.put(Context.SECURITY_CREDENTIALS, System
					.getProperty(Context.SECURITY_CREDENTIALS));

			l_ctx = new InitialContext(ht);
		} else {
			l_ctx = new InitialContext();
		}
		if (m_connectionFactory != null) {
			m_tconFactory = (TopicConnectionFactory) l_ctx.lookup(m_connectionFactory);
		} else {
			if (SystemSettings.getInstance().isLocal()) {
				// The derived name is kept in m_connectionFactory so a receiver started later by
				// setListener looks up the same factory.
				m_connectionFactory = SystemSettings.getSystemProperty("JNDILocalPrefix", "")
						+ SystemSettings.getSystemProperty("JMSTopicFactoryJNDIName");
			} else {
				m_connectionFactory = SystemSettings.getSystemProperty("JNDIRemotePrefix", "")
						+ SystemSettings.getSystemProperty("JMSTopicFactoryJNDIName");
			}

			m_tconFactory = (TopicConnectionFactory) l_ctx.lookup(m_connectionFactory);
		}

		m_tcon = m_tconFactory.createTopicConnection();
		m_tSession = m_tcon.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		return l_ctx;
	}

	/**
	 * Creates a publisher only when a topic name is given; with null the connection starts, but
	 * send then throws because no publisher exists.
	 */
	public void initPublisherOnly(String topicJNDIName) throws SafeException {
		try {

			Context l_ctx = initConnection();

			if (topicJNDIName != null) {

				m_tTopic = (Topic) l_ctx.lookup(topicJNDIName);

				this.createPublisher();
			}
			m_tcon.start();
		} catch (JMSException ex) {
			ex.printStackTrace();
			throw new SafeJMSException(5L,
					"Error while creating JMS Topic", ex);
		} catch (SafeException ex) {
			// A SafeException from createPublisher passes through unchanged after its trace is
			// printed.
			ex.printStackTrace();
			throw ex;
		} catch (NamingException ex) {
			ex.printStackTrace();
			throw new SafeJMSException(4L,
					"Error while looking up JMS Topic details", ex);
		}
	}

	/**
	 * Does not create a publisher, so sending needs a later createPublisher call; the stored topic
	 * name and selector are what setListener passes to the receiver.
	 */
	public void init(String topicJNDIName, String selector, MessageListener listener)
			throws SafeException {
		try {

			Context l_ctx = initConnection();

			if (topicJNDIName != null) {
				this.m_topicName = topicJNDIName;
				m_tTopic = (Topic) l_ctx.lookup(topicJNDIName);
				this.m_selector = selector;
				if (listener != null) {
					setListener(listener);
				}

			}
			m_tcon.start();
		} catch (JMSException ex) {
			ex.printStackTrace();
			throw new SafeJMSException(5L,
					"Error while creating JMS Topic", ex);
		} catch (SafeException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (NamingException ex) {
			ex.printStackTrace();
			throw new SafeJMSException(4L,
					"Error while looking up JMS Topic details", ex);
		}
	}

	public void setListener(MessageListener mlsnr) throws SafeException {
		// While a receiver is polling, further calls are ignored; once run has been cleared, the
		// old receiver's resources are closed and a new receiver replaces it.
		if (!run) {
			if (m_jtr != null) {
				m_jtr.tear();
			}
			try {
				// The receiver's constructor performs its JNDI lookups and opens its connection
				// here, on the calling thread, so setup errors surface as this exception rather
				// than inside the thread.
				m_jtr = new JMSTopicReceiver(m_connectionFactory, m_topicName, m_selector, mlsnr);
				// Set before the thread starts, which polls only while run is set.
				run = true;
				new Thread(m_jtr).start();
			} catch (Exception ex) {
				throw new SafeJMSException(-1L,
						"Error while setting up a listener", ex);
			}

		}
	}

	public void setNodeID(String nid) {

		m_nid = nid;
	}

	public void setSystemID(String sid) {

		m_sid = sid;
	}

	/**
	 * Starts from a fresh TextMessage and adds the sid and nid string properties only for the IDs
	 * that have been set.
	 */
	public TextMessage getPrePopulatedMessage() throws SafeException {
		TextMessage txtMsg = this.getMessage();
		try {
			if (m_sid != null) {
				txtMsg.setStringProperty("sid", m_sid);
			}

			if (m_nid != null) {
				txtMsg.setStringProperty("nid", m_nid);
			}
			return txtMsg;
		} catch (JMSException jex) {
			throw new SafeJMSException(6L,
					"Error prepopulated message", jex);
		}
	}

	public void tear() {
		// shutdown is set before run is cleared and resources are closed, so a receiver that stops
		// as a result prints neither a stack trace nor a warning.
		shutdown = true;
		run = false;
		if (m_jtr != null) {
			m_jtr.tear();
		}
		try {
			if (m_tPublisher != null) {
				m_tPublisher.close();
			}
		} catch (Exception _jex) {
		}

		try {
			m_tSession.close();
		} catch (Exception _jex) {
		}
		try {
			m_tcon.close();
		} catch (Exception _jex) {
		}
	}

	public TopicSession getSession() {
		return m_tSession;
	}

	public void createPublisher() throws SafeException {
		try {
			m_tPublisher = m_tSession.createPublisher(m_tTopic);
		} catch (JMSException ex) {
			throw new SafeJMSException(7L,
					"Error creating topic publisher", ex);
		}
	}

	// Recreates the publisher every 500 sends, starting with the first one.
	private void reset() throws JMSException {
		// Here reset runs after publish, so the first publish uses the publisher from
		// createPublisher and the rebuilds come right after sends 1, 501 and 1001; a publish that
		// throws is not counted.
		if (m_sentCount++ % 500 == 0) {
			try {
				m_tPublisher.close();
			} catch (Exception ex) {
			}
			m_tPublisher = m_tSession.createPublisher(m_tTopic);
		}
	}

	public void send(Message msg) throws SafeException {
		try {
			if (m_tPublisher != null) {
				m_tPublisher.publish(msg);
				reset();
			} else {
				throw new SafeJMSException(-1L,
						"Could not send message as publisher was not initalized", null);
			}
		} catch (JMSException ex) {
			throw new SafeJMSException(8L,
					"Error publishing message", ex);
		}
	}

	public TopicPublisher getPublisher() {
		return m_tPublisher;
	}

	public Topic getTopic() {
		return m_tTopic;
	}

	/**
	 * Creates a new TextMessage from the shared session on each call, and returns null before
	 * initConnection has run.
	 */
	public TextMessage getMessage() throws SafeException {

		try {
			TextMessage m_msg = null;
			if (m_tSession != null) {
				m_msg = m_tSession.createTextMessage();
			}
			return m_msg;
		} catch (Exception ex) {
			throw new SafeJMSException(9L,
					"Error creating a message", ex);
		}
	}

	public int getNumberMessagesSent() {
		return m_sentCount;
	}

	public TopicRequestor getRequestor() throws SafeException {
		try {
			// Each requestor gets its own session on the shared connection, so closing that
			// session leaves m_tSession open; replies arrive only once init or initPublisherOnly
			// has started the connection.
			return new TopicRequestor(m_tcon.createTopicSession(false, Session.AUTO_ACKNOWLEDGE),
					m_tTopic);
		} catch (JMSException jex) {
			throw new SafeJMSException(10L,
					"Error getting topic requestor", jex);
		}
	}

	/**
	 * As an inner class it can read and clear the outer run flag and read shutdown; it owns a
	 * connection, session and subscriber separate from the outer ones.
	 */
	class JMSTopicReceiver implements Runnable {
		private TopicSubscriber mic_tSubscriber;
		private TopicSession mic_tSession;
		private TopicConnection mic_tcon;

		private String mic_connectionFactoryName;
		private String mic_topicName;
		private String mic_selector;
		private MessageListener mic_mlsnr;

		public JMSTopicReceiver(String connectionFactoryName, String topicName, String selector,
				MessageListener mlsnr) throws NamingException, JMSException {
			this.mic_connectionFactoryName = connectionFactoryName;
			this.mic_topicName = topicName;
			this.mic_selector = selector;
			this.mic_mlsnr = mlsnr;

			initJMS();

		}

		private void initJMS() throws NamingException, JMSException {
			Context l_ctx = null;
			Hashtable ht = null;
			ht = new Hashtable();
			if (System.getProperty(EXTERNAL_PROVIDER_KEY) != null) {

				ht.put(Context.INITIAL_CONTEXT_FACTORY, System
						.getProperty(Context.INITIAL_CONTEXT_FACTORY));
				ht.put(Context.PROVIDER_URL, System.getProperty(Context.PROVIDER_URL));
				ht.put(Context.SECURITY_PRINCIPAL, System.getProperty(Context.SECURITY_PRINCIPAL));
				ht.put(Context.SECURITY_CREDENTIALS, System
						.getProperty(Context.SECURITY_CREDENTIALS));

				l_ctx = new InitialContext(ht);
			} else {
				l_ctx = new InitialContext();
			}
			TopicConnectionFactory l_tcf = (TopicConnectionFactory) l_ctx
					.lookup(mic_connectionFactoryName);

			// ht is never null here, so the topic lookup always uses a context built from ht,
			// which is empty unless an external provider is flagged.
			if (ht != null) {
				l_ctx = new InitialContext(ht);
			} else {
				l_ctx = new InitialContext();
			}

			Topic t = (Topic) l_ctx.lookup(mic_topicName);

			mic_tcon = l_tcf.createTopicConnection();

			mic_tSession = mic_tcon.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			if (mic_selector != null) {
				// With a selector, noLocal is true, which drops only messages published over this
				// receiver's own connection, not those sent through the outer publisher.
				mic_tSubscriber = mic_tSession.createSubscriber(t, mic_selector, true);
			} else {
				mic_tSubscriber = mic_tSession.createSubscriber(t);
			}
			mic_tcon.start();
		}

		public void tear() {
			try {
				mic_tSubscriber.close();
			} catch (JMSException _jex) {
			}
			try {
				mic_tSession.close();
			} catch (JMSException _jex) {
			}
			try {
				mic_tcon.close();
			} catch (JMSException _jex) {
			}
		}

		/**
		 * Polls with a one-second timeout until run is cleared. Eleven receive failures in a row
		 * clear it, and a RuntimeException from the listener also ends the loop. The finally block
		 * closes this receiver's resources however the loop ends, and the trace and warning print
		 * only when tear did not ask for the stop.
		 */
		public void run() {
			int errCount = 0;

			Exception ex2 = null;

			try {
				while (run) {
					Message msg = null;
					try {
						msg = mic_tSubscriber.receive(1000);
						errCount = 0;
					} catch (Exception ex) {
						errCount++;
						ex2 = ex;
					}

					if (errCount > 10) {
						run = false;

					}
					if (msg != null) {
						mic_mlsnr.onMessage(msg);
					}
				}
			} catch (RuntimeException ex) {
				run = false;
				ex2 = ex;
			} finally {
				tear();
			}

			if (ex2 != null && !shutdown) {
				ex2.printStackTrace();
			}

			if (!shutdown) {
				System.out.println("WARNING!!: JMSTopic Listener stopped listening");
			}
		}
	}
}
