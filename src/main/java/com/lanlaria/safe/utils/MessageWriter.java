/*
 * Each write call publishes exactly the given text as one message, with no buffering, so writing a
 * single character produces a message of its own. Every message carries the int property
 * MESSAGETYPE set to the writer's msgID so receivers can tell writers apart, and copy creates a
 * writer on the same session and topic with another msgID. The publisher and message object are
 * reused across writes and periodically recreated by reset, and each write holds locks on both
 * this writer and the publisher.
 */
package com.lanlaria.safe.utils;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeMessageWriterException;

import java.io.IOException;
import java.io.Writer;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * Writer that publishes everything written to it as a text message on a JMS
 * topic.  If publishing fails the text is printed to standard output instead.
 *
 */
public class MessageWriter extends Writer
{
   private static final String INTERNALVERSION = "1.0";
   private TopicPublisher m_tp;
   private Topic m_t;
   private TopicSession m_tsession;
   private TextMessage m_msg;
   /**
    * Counts writes; reset uses it to decide when to recreate the publisher.
    */
   private int m_cnt = 0;
   private int m_msgID;

   public MessageWriter(TopicSession topicSession, Topic topic, int msgID) throws SafeException{
      try
      {
         m_tsession = topicSession;
         m_t = topic;
         m_msgID = msgID;
         // Because m_cnt starts at 0, the first write's reset replaces this publisher and message
         // straight away.
         m_tp = m_tsession.createPublisher(topic);
         m_msg = m_tsession.createTextMessage();
         m_msg.setIntProperty ("MESSAGETYPE", msgID);
      }
      catch (JMSException jex)
      {
         throw new SafeMessageWriterException(1L, "Error setting message queue up", jex);
      }
   }

   public MessageWriter copy(int msgID) throws SafeException
   {
      return new MessageWriter(m_tsession, m_t, msgID);
   }
   public void    write(char cbuf[], int off, int len) throws IOException
   {
      try
      {
         synchronized (this)
         {
            synchronized (m_tp)
            {
               // reset runs before setText so the text goes into whichever message object is
               // current; the same TextMessage is refilled and published each time.
               reset();
               m_msg.setText(new String(cbuf,off,len));
               m_tp.publish(m_msg);
            }
         }
      }
      catch (JMSException jex)
      {
         // On a JMS failure the text goes to standard output and no IOException is thrown, so the
         // caller is not told.
         System.out.println(new String(cbuf,off,len));
      }
   }
   public void    write(char cbuf[]) throws IOException
    {
       try
       {
          synchronized (this)
          {
             synchronized (m_tp)
             {
                reset();
                m_msg.setText(new String(cbuf));
                m_tp.publish(m_msg);
             }
          }
       }
       catch (JMSException jex)
       {
          System.out.println(new String(cbuf));
       }
    }
   public void    write(String str) throws IOException
   {
      try
      {
         synchronized (this)
         {
            synchronized (m_tp)
            {
               reset();
               m_msg.setText(str);
               m_tp.publish(m_msg);
            }
         }
      }
      catch (JMSException jex)
      {
         System.out.println(str);
      }
   }
   public void    write(String str, int off, int len) throws IOException
   {
      try
      {
         synchronized (this)
         {
            synchronized (m_tp)
            {
               reset();
               // For example, off 2 and len 3 on "abcdefg" publish "cde".
               m_msg.setText(str.substring(off,off+len));
               m_tp.publish(m_msg);
            }
         }
      }
      catch (JMSException jex)
      {
         System.out.println(str.substring(off,off+len));
      }
   }

   public void    flush() throws IOException
   {
   }
   public void    close() throws IOException
   {
   }

   // recreates the publisher and message every 500 writes
   private void reset() throws JMSException
   {
      // The post-increment makes the test succeed on the 1st, 501st and 1001st calls (counter
      // values 0, 500, 1000); m_msg is null when a previous reset failed after closing, so the
      // next call tries again.
      if ( m_cnt++ % 500 == 0 || m_msg == null)
      {
         // Errors from closing are ignored, and m_msg is cleared so that a failure in the two
         // creations below triggers a new reset on the next write.
         try { m_tp.close(); m_msg = null; } catch (Exception ex) {}
         m_tp = m_tsession.createPublisher(m_t);
         m_msg = m_tsession.createTextMessage();
         m_msg.setIntProperty ("MESSAGETYPE", m_msgID);
      }
      return;
   }

}
