/*
 * Publishes each written text as a JMS text message on one topic. A single message object is
 * reused and tagged with an integer MESSAGETYPE property set to the writer's type. The constructor
 * creates the publisher and the message from the given session. Every write overload then takes
 * the writer lock and the publisher's lock, calls reset, sets the text and publishes. reset
 * recreates the publisher and message on the first write and on every 500th after it, counted in
 * m_cnt; activate and deactivate gate the writes, and flush and close do nothing.
 */
package com.lanlaria.safe.utils.writers;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeMessageWriterException;

import java.io.IOException;
import java.io.Writer;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

public class JMSWriter
	extends Writer
	implements MessageWriterInterface {

	private TopicPublisher m_tp;
	private Topic m_t;
	private TopicSession m_tsession;
	/**
	 * Write counter read by reset; it goes up on every write, including the writes that trigger
	 * recreation.
	 */
	private int m_cnt = 0;
	private TextMessage m_msg;
	private int m_msgID;
	private boolean write = true;

	public JMSWriter(TopicSession topicSession, Topic topic, int msgID)
		throws SafeException {
		try {
			m_tsession = topicSession;
			m_t = topic;
			m_msgID = msgID;
			m_tp = m_tsession.createPublisher(topic);
			m_msg = m_tsession.createTextMessage();
			// Set once on the message object here and again in reset, because every publish reuses
			// that object.
			m_msg.setIntProperty("MESSAGETYPE", msgID);
		} catch (JMSException jex) {
			throw new SafeMessageWriterException(1, "Error setting message queue up", jex);
		}
	}

	public MessageWriterInterface copy(int msgID) throws SafeException {
		// The copy shares this writer's session and topic but has its own publisher, message and
		// counter.
		return new JMSWriter(m_tsession,m_t,msgID);
	}

	public void write(char[] chars, int offset, int length)
		throws IOException {
		if(write){
		 try {
			 // Every write takes the writer lock first, then the publisher lock. Keep that order
			 // in all writes.
			 synchronized(lock) {
					synchronized(m_tp) {
						reset();
						m_msg.setText(new String(chars,offset,length));
						m_tp.publish(m_msg);
					}
			 }
		 } catch ( JMSException jex ) {
			 throw new IOException(jex.getMessage());
		 } catch ( SafeException sex ) {
			 throw new IOException(sex.getMessage());
		 }
		}
	}

	public void write(char[] chars) throws IOException {
		if(write){
		 try {
			synchronized(lock) {
				synchronized(m_tp) {
				 reset();
				 m_msg.setText(new String(chars));
				 m_tp.publish(m_msg);
				}
			}
		 } catch ( JMSException jex ) {
			 throw new IOException(jex.getMessage());
		 } catch ( SafeException sex ) {
			 throw new IOException(sex.getMessage());
		 }
		}
	}

	public void write(String message) throws IOException {
		if(write){
		 try {
				synchronized(lock) {
				 synchronized(m_tp) {
					reset();
					m_msg.setText(message);
					m_tp.publish(m_msg);
				 }
				}
				 } catch ( JMSException jex ) {
					 throw new IOException(jex.getMessage());
				 } catch ( SafeException sex ) {
					 throw new IOException(sex.getMessage());
				}
			 }
	}

	public void write(String message, int offset, int length)
		throws IOException {
		if(write){
		 try {
			synchronized(lock) {
					 synchronized(m_tp) {
						reset();
						m_msg.setText(message.substring(offset,offset+length));
						m_tp.publish(m_msg);
					 }
			}
				 } catch ( JMSException jex ) {
					 throw new IOException(jex.getMessage());
				 } catch ( SafeException sex ) {
					 throw new IOException(sex.getMessage());
				   }
		 	  }
	}

	public void activate() {
		 write=true;
	}

	public void deactivate() {
		 write=false;
	}
	public void flush() throws IOException {
	  }

	public void close() throws IOException { }

	public void reset() throws SafeException {
		try {
			// recreate the publisher and message every 500 writes
			if ( (m_cnt++%500)==0 || m_msg==null ) {
			  try {
					// A failing close is ignored and m_msg then keeps its value; a new publisher
					// and message are created in either case.
					m_tp.close();
					m_msg=null;
				} catch ( Exception ex1 ) {}
					m_tp = m_tsession.createPublisher(m_t);
					m_msg = m_tsession.createTextMessage();
					m_msg.setIntProperty("MESSAGETYPE",m_msgID);
			}
		} catch ( Exception ex ) {
			throw new SafeMessageWriterException(-1,"Error Resetting Message Writer", ex);
		}
	}
}
