/*
 * Keeps an isolated process and its node manager in contact over a JMS topic found through JNDI.
 * The constructor reads tuning values from the given properties, builds the JNDI context and
 * raises the shared m_heartbeatUp flag. startupPoller and startupReceiver then each run a thread
 * that opens its own connection through that context. The poller publishes a PING with memory
 * figures and m_isoProc.aliveCnt every polling interval, while the receiver filters incoming
 * messages for this server and turns KILL into m_isoProc.quit and a node PING into
 * m_isoProc.serverAlive. Both threads stop when shutdown clears the flag or after m_pingcount
 * consecutive failures.
 */
package com.lanlaria.safe.manager.isolatedprocess;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeProcessHeartbeatException;
import com.lanlaria.safe.utils.SafeLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * <B>Description :</B>
 * handles the heart beat of the QMFIsolated process
 *
 */

public class IsolatedProcessHeartBeat
{

    /**
     * JNDI context built once by initCTX and shared by both threads for factory and topic lookups.
     */
    private InitialContext m_ctx;
    /**
     * Run flag read by both thread loops; volatile so a shutdown from another thread is seen at
     * the next loop check. Either thread also clears it when its first JMS setup fails, which
     * stops the other one too.
     */
    private volatile boolean m_heartbeatUp;
    private String m_exception;
    private String m_serverName;
    /**
     * Counts pings across all pollers of this instance; reset uses it to rebuild the publisher and
     * message every 500 sends.
     */
    private int m_messagesSend;
    /**
     * Time-to-live in milliseconds given to each published ping; 10000 unless ProcessHeartbeatTTL
     * parses as a long.
     */
    private long m_heartbeatTTL = 10000;
    private Properties m_sysProp;
    private IsolatedProcessManager m_isoProc;
    private String m_pid;
    private String m_nid;
    /**
     * Number of consecutive failed iterations after which a thread's loop ends; 4 unless
     * IsoProcessServerAliveCount parses.
     */
    private int m_pingcount = 4;
    /**
     * Milliseconds a thread waits between pings and before reconnecting after an error; 10000
     * unless HeartbeatPollingTime parses.
     */
    private int m_pollingTime = 10000;

    public IsolatedProcessHeartBeat( Properties p_props, IsolatedProcessManager isoproc ) throws SafeException
    {
        m_sysProp = p_props;
        m_isoProc = isoproc;
        m_pid = p_props.getProperty( "Process_ID" );
        // Process_ID must hold a colon: the text before the first one is the node id, so "3:17"
        // gives m_nid "3". Without a colon indexOf returns -1 and substring throws; a missing
        // Process_ID throws on the indexOf call.
        m_nid = m_pid.substring( 0, m_pid.indexOf( ":" ) );

        try
        {
            // check the configured ttl for the heartbeat
            // and make sure its a valid number
            m_heartbeatTTL = Long.parseLong( p_props.getProperty( "ProcessHeartbeatTTL" ) );
        }
        catch( Exception ex )
        {
            // keep the default ttl
        }

        try
        {
            m_pingcount = Integer.parseInt( m_sysProp.getProperty( "IsoProcessServerAliveCount" ) );
        }
        catch( Exception ex )
        {
            // do nothing
        }

        try
        {
            m_pollingTime = Integer.parseInt( m_sysProp.getProperty( "HeartbeatPollingTime" ) );
        }
        catch( Exception ex )
        {
            // Unlike the other two settings, a missing or malformed value here is logged as a
            // warning, but the 10000 default still stands.
            SafeLogger.warn( new SafeProcessHeartbeatException(2,"Error getting HeartbeatPollingTime",ex), null );
        }

        m_serverName = m_sysProp.getProperty( "SafeServerName" );

        if( m_serverName == null )
        {
            // The server name is required because the receiver accepts only messages whose sid
            // matches it and the poller stamps it on every ping.
            throw new SafeProcessHeartbeatException( 11,"ServerName not set. This is required", null );
        }

        try
        {
            initCTX();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
            // Any failure building the JNDI context, including a null value rejected by the
            // Hashtable in initCTX, surfaces as error code 10 and the flag is never raised.
            throw new SafeProcessHeartbeatException( 10,"Error setting Poller up", ex );

        }

        // Raised only once every check above has passed.
        m_heartbeatUp = true;
    }

    /**
     * Thread body that listens on the heartbeat topic and hands matching messages to onMessage,
     * using its own connection, session and subscriber.
     */
    class HeartbeatReceiver implements Runnable
    {
        private Topic lm_heartbeatTopic;
        private TopicSession lm_heartbeatSession;
        private TopicConnectionFactory lm_heartbeatFactory;
        private TopicConnection lm_heartbeatConnection;
        private TopicSubscriber lm_heartbeatSubscriber;


        /*
         * <B>Description :</B>
         * Internal method that is used to set up the required
         * JMS structures
         *
        */

        private void setupJMS() throws Exception
        {
            // Names are JNDIRemotePrefix (empty by default) followed by the configured JNDI name;
            // the topic uses HeartbeatTopicPollerJNDIName when set, else HeartbeatTopicJNDIName,
            // the same lookup the poller makes.
            lm_heartbeatFactory = (TopicConnectionFactory)m_ctx.lookup(
                                    m_sysProp.getProperty( "JNDIRemotePrefix", "" ) +
                                    m_sysProp.getProperty( "JMSTopicFactoryJNDIName" ) );

            lm_heartbeatConnection = lm_heartbeatFactory.createTopicConnection();

            // decide whether to use clients ids or not
            if( m_sysProp.getProperty( "UseClientIDs", "false" ).equals( "true" ) )
            {
                // The timestamp suffix gives each reconnect a different client id, since setupJMS
                // runs again after every error.
                lm_heartbeatConnection.setClientID( m_serverName + m_pid + "IsolatedProcessHeartBeat" + "Receiver" + System.currentTimeMillis() );
            }

            lm_heartbeatSession = 
                lm_heartbeatConnection.createTopicSession( false, javax.jms.Session.AUTO_ACKNOWLEDGE );

            lm_heartbeatTopic = (Topic)m_ctx.lookup(
                m_sysProp.getProperty( "JNDIRemotePrefix", "" ) + 
                m_sysProp.getProperty( "HeartbeatTopicPollerJNDIName", 
                                       m_sysProp.getProperty( "HeartbeatTopicJNDIName" ) ) );

            lm_heartbeatSubscriber = 
                lm_heartbeatSession.createSubscriber( lm_heartbeatTopic );

            // Delivery to the subscriber begins only after start, so it comes last once the
            // subscriber exists.
            lm_heartbeatConnection.start();
        }

        /*
         * <B>Description :</B>
         * Internal method that is used to shut down the internal
         * JMS sstructures
        */
        private void shutdownJMS()
        {
            // Each close sits in its own try, so a null field from a half-finished setup or a
            // failing close does not skip the rest. Factory and topic stay set and are overwritten
            // on the next setup.
            try { lm_heartbeatSubscriber.close(); } catch( Exception ex ) { /*do nothing */ }
            try { lm_heartbeatSession.close();    } catch( Exception ex ) { /*do nothing */ }
            try { lm_heartbeatConnection.close(); } catch( Exception ex ) { /*do nothing */ }

            lm_heartbeatConnection = null;
            lm_heartbeatSession = null;
            lm_heartbeatSubscriber = null;
        }

        /*
         * <B>Description :</B>
         * The run method for the thread that implements the
         * heartbeat receiver
        */

        public void run()
        {
            // l_errNo counts consecutive failed iterations, and error tells the next iteration to
            // reconnect first.
            int l_errNo = 0;
            boolean  error = false;

            try
            {
                setupJMS();
            }
            catch( Exception ex )
            {
                shutdownJMS();
                // Clearing the shared flag skips the loop here and also ends the poller's loop.
                m_heartbeatUp = false;
            }

            // With m_pingcount 4, failures push l_errNo to 1, 2, 3, 4 and the check 4 < 4 then
            // ends the loop; any successful iteration resets it to 0.
            while( m_heartbeatUp && l_errNo < m_pingcount )
            {
                try
                {
                    if( error )
                    {
                        shutdownJMS();
                        
                        synchronized( this )
                        {
                            // Timed wait used as a pause before reconnecting; an interrupt here
                            // lands in the outer catch and counts as another failure.
                            wait( m_pollingTime );
                        }
                        
                        setupJMS();
                        error  = false;
                    }

                    Message msg = null;

                    try
                    {
                        // Returns null after 5000 ms with no message, so the loop re-checks
                        // m_heartbeatUp at least that often.
                        msg = lm_heartbeatSubscriber.receive( 5000 );
                    }
                    catch(JMSException e)
                    {
                        Exception ex  = e.getLinkedException();
                        // A JMSException whose linked cause is a NullPointerException is logged
                        // with the length of its stack trace and swallowed; msg stays null and the
                        // iteration counts as a success. Any other JMSException goes to the outer
                        // catch.
                        if( ex instanceof NullPointerException )
                        {
                            StringWriter sw=null;
                            PrintWriter pw =null;
                            try
                            {
                                sw = new StringWriter();
                                pw = new PrintWriter(sw);
                                ex.printStackTrace(pw);
                                SafeLogger.warn(Thread.currentThread().toString()+" JMSException with null pointer :"+sw.toString().length());
                            }
                            catch(Exception e2)
                            {
                                //Do nothing
                            }
                            finally
                            {
                                try { sw.close(); } catch(Exception e4) {}
                                try { pw.close(); } catch(Exception e5) {}
                                sw=null;
                                pw=null;
                            }
                        }
                        else
                        {
                            throw e;
                        }
                    }

                    // if full message parts are had then process the message
                    if( msg != null )
                    {
                        // Only messages carrying both sid and dest, addressed to this server name
                        // and to ISOPROC, reach onMessage; others are dropped without error.
                        if( msg.propertyExists("sid") && msg.propertyExists( "dest" ) )
                        {
                            if( msg.getStringProperty( "sid" ).equals(m_serverName) &&
                                msg.getStringProperty( "dest" ).equals("ISOPROC") )
                                {
                                    //process the message
                                    onMessage( msg );
                                }
                        }
                    }

                    // Any completed iteration, including a receive timeout with no message, clears
                    // the failure count.
                    l_errNo = 0;
                }
                catch( Exception ex )
                {
                    // Each failure is logged, marks the connection for rebuild and bumps the
                    // count; the loop condition is what ends the thread.
                    if( l_errNo < m_pingcount )
                    {
                        l_errNo = l_errNo+1;
                        error  = true;
                        SafeLogger.warn( ex, Thread.currentThread().toString() + "Error in Heartbeat receiver("+m_pid+")" );
                    }
                    else
                    {
                        error  = true;
                        SafeLogger.log( ex, Thread.currentThread().toString() + "Heartbeat receiver stopped("+m_pid+")" );
                    }
                }
            }


            // Reached on shutdown or after too many failures; closes whatever JMS objects are
            // still open.
            shutdownJMS();
        }

        /**
         * Acts on two commands: KILL, which needs cmd, pid and nid all set, and PING, matched on
         * node id alone. A JMSException while reading properties is ignored.
         */
        public void onMessage( javax.jms.Message msg )
        {
            try
            {
                //Look for KILL signals or Ping messages
                if( msg.getStringProperty( "cmd" ) != null && msg.getStringProperty( "pid" ) != null && msg.getStringProperty("nid") != null )
                {
                    String cmd = msg.getStringProperty( "cmd" );
                    String pid = msg.getStringProperty( "pid" );
                    String nid = msg.getStringProperty( "nid" );
                    if( cmd.equals( "KILL" ) )
                    {
                        // A KILL targets every process when pid is ALL, or this one when nid and
                        // pid rebuild m_pid; for example nid "3" and pid "17" match m_pid "3:17".
                        if( pid.equals("ALL") || m_pid.equals(nid+":"+pid) )
                        {
                            synchronized(m_isoProc)
                            {
                                // Wakes one thread waiting on the manager object before quit is
                                // called; notify requires holding that object's monitor, hence the
                                // synchronized block.
                                m_isoProc.notify();
                            }
                            m_isoProc.quit();
                        }
                    }
                }

                // A PING is accepted by node id alone, so every process on node m_nid reports the
                // server alive whatever pid the message carries.
                if( msg.propertyExists("nid") && msg.getStringProperty("nid").equals( m_nid ) )
                {
                    String cmd = msg.getStringProperty( "cmd" );

                    if( cmd.equals( "PING" ) )
                    {
                        m_isoProc.serverAlive();
                    }
                }
            }
            catch( JMSException jex )
            {
                //Ignore
            }

        }


    }

    /**
     * Thread body that publishes a ping on the heartbeat topic once per polling interval, using
     * its own connection, session, publisher and a reused text message.
     */
    class HeartbeatPoller implements Runnable
    {
        private Topic lm_heartbeatTopic;
        private TopicSession lm_heartbeatSession;
        private TopicConnectionFactory lm_heartbeatFactory;
        private TopicConnection lm_heartbeatConnection;
        private TopicPublisher lm_heartbeatPublisher;
        private TextMessage lm_heartbeatMessage;

        /*
         * <B>Description :</B>
         * Internal method that is used to set up the required
         * JMS structures
         *
        */

        private void setupJMS() throws Exception
        {
            lm_heartbeatFactory = (TopicConnectionFactory)m_ctx.lookup(
                                    m_sysProp.getProperty( "JNDIRemotePrefix", "" ) +
                                    m_sysProp.getProperty( "JMSTopicFactoryJNDIName" ) );

            lm_heartbeatConnection = lm_heartbeatFactory.createTopicConnection();

            // decide whether to use clients ids or not
            if( m_sysProp.getProperty( "UseClientIDs", "false" ).equals( "true" ) )
            {
                // As in the receiver, the timestamp makes each reconnect's client id different.
                lm_heartbeatConnection.setClientID( m_serverName + m_pid + "IsolatedProcessHeartBeat" + "Poller" + System.currentTimeMillis() );
            }

            lm_heartbeatSession = 
                lm_heartbeatConnection.createTopicSession( false, javax.jms.Session.AUTO_ACKNOWLEDGE );

            lm_heartbeatTopic = (Topic)m_ctx.lookup(
                m_sysProp.getProperty( "JNDIRemotePrefix", "" ) + 
                m_sysProp.getProperty( "HeartbeatTopicPollerJNDIName", 
                                       m_sysProp.getProperty( "HeartbeatTopicJNDIName" ) ) );


            lm_heartbeatPublisher =
                lm_heartbeatSession.createPublisher( lm_heartbeatTopic );

            lm_heartbeatConnection.start();
        }

        /*
         * <B>Description :</B>
         * Internal method that is used to shut down the internal
         * JMS structures
         *
        */

        private void shutdownJMS()
        {
            try { lm_heartbeatPublisher.close(); } catch( Exception ex ) { /*do nothing */ }
            try { lm_heartbeatSession.close();    } catch( Exception ex ) { /*do nothing */ }
            try { lm_heartbeatConnection.close(); } catch( Exception ex ) { /*do nothing */ }

            lm_heartbeatConnection = null;
            lm_heartbeatSession = null;
            lm_heartbeatPublisher = null;
        }

        public void sendPing() throws JMSException
        {
            // reset must run first: on the very first send it creates lm_heartbeatMessage, which
            // is null until then.
            reset();

            lm_heartbeatMessage.setLongProperty("fm", Runtime.getRuntime().freeMemory());
            lm_heartbeatMessage.setLongProperty("tm", Runtime.getRuntime().totalMemory());
            lm_heartbeatMessage.setStringProperty( "from", "ISOPROC" );
            lm_heartbeatMessage.setStringProperty( "cmd", "PING" );
            lm_heartbeatMessage.setStringProperty( "dest", "NODEMANAGER" );
            // These properties change on every send, while sid, pid and the text are set once per
            // message in reset; from and dest are set in both places.
            lm_heartbeatMessage.setIntProperty( "stat", m_isoProc.aliveCnt );
            // Sent persistent with default priority and m_heartbeatTTL as time-to-live in
            // milliseconds, so a ping not consumed within that time expires.
            lm_heartbeatPublisher.publish( lm_heartbeatMessage,
                                           javax.jms.DeliveryMode.PERSISTENT,
                                           javax.jms.Message.DEFAULT_PRIORITY,
                                           m_heartbeatTTL );
        }

        private void reset() throws JMSException
        {
            // the publisher and the message are re-created on the first call
            // and then every 500 messages sent
            if( m_messagesSend++ % 500 == 0 )
            {
                try
                {
                    // On the first call this closes the publisher made by setupJMS; a failed close
                    // is ignored and a new publisher is made regardless.
                    lm_heartbeatPublisher.close();
                    lm_heartbeatMessage = null;
                }
                catch( Exception ex )
                {
                    // do nothing
                }
                
                lm_heartbeatPublisher = 
                    lm_heartbeatSession.createPublisher( lm_heartbeatTopic );

                // the message is re-created together with the publisher
                lm_heartbeatMessage = lm_heartbeatSession.createTextMessage();
                lm_heartbeatMessage.setStringProperty( "sid", m_serverName );
                lm_heartbeatMessage.setStringProperty( "pid", m_pid );
                lm_heartbeatMessage.setStringProperty( "from", "ISOPROC" );
                lm_heartbeatMessage.setStringProperty( "dest", "NODEMANAGER" );
                lm_heartbeatMessage.setText( "Ping" );
            }
        }

        /*
         * <B>Description :</B>
         * The run method for the thread that implements the
         * heartbeat poller
         *
        */

        public void run()
        {
            // Same failure counting as the receiver: consecutive errors up to m_pingcount end the
            // loop, and a successful ping resets the count.
            int l_errNo = 0;
            boolean  error = false;

            try
            {
                setupJMS();
            }
            catch( Exception ex )
            {
                shutdownJMS();
                // Clearing the shared flag also stops the receiver.
                m_heartbeatUp = false;
            }

            while( m_heartbeatUp && l_errNo<m_pingcount )
            {
                try
                {
                    if( error )
                    {
                        shutdownJMS();
                        synchronized( this )
                        {
                            // After an error this pause before reconnecting replaces the normal
                            // wait at the end of the iteration, so each iteration waits once.
                            wait( m_pollingTime );
                        }
                        setupJMS();
                        error = false;
                    }

                    sendPing();

                    l_errNo = 0;
                }
                catch( Exception ex )
                {
                    if( l_errNo < m_pingcount )
                    {
                        SafeLogger.warn( ex, Thread.currentThread().toString() + " Error sendig a poll("+m_pid+")" );
                        l_errNo = l_errNo+1;
                        error = true;
                    }
                    else
                    {
                        SafeLogger.log( ex, Thread.currentThread().toString() + " Error sending a poll. Poller has now stopped("+m_pid+")" );
                        error = true;
                    }
                }

                // Only after a successful ping; a failed one waits in the reconnect step instead.
                // The flag is checked only at the loop top, so shutdown takes effect after this
                // wait, up to m_pollingTime later.
                if( !error )
                {
                    try
                    {
                        synchronized( this )
                        {
                            this.wait( m_pollingTime );
                        }
                    }
                    catch( InterruptedException ex )
                    {
                        //Do nothing. We don't do anything when the HB is interrupted.
                    }
                }
            }

            shutdownJMS();
        }
    }



    /**
     * <P> <B>Description :</B>
     *     Starts the poller thread
    */

    public void startupPoller()
    {
        // Each call starts another thread with its own connection; it relies on m_ctx, which the
        // constructor has built.
        new Thread( new HeartbeatPoller() ).start();
    }

    /**
     * <B>Description :</B>
     * starts the receiver thread
     *
    */

    public void startupReceiver()
    {
        // Each call starts another receiver thread with its own connection and subscriber on the
        // shared context.
        new Thread( new HeartbeatReceiver() ).start();
    }

    /**
     * <B>Description :</B>
     * shutdown the heartbeat
     *
    */

    public void shutdown()
    {
        // Neither interrupts nor notifies the threads: the poller stops after its current wait and
        // the receiver after its current receive timeout, each then closing its JMS objects.
        m_heartbeatUp = false;
        m_exception = "Isolated process heartbeat Shutdown";
        SafeLogger.warn( m_exception );
    }

    /*
     * <B>Description :</B>
     * Sets up the JNDI context for the QMF process
     *
    */

    private void initCTX() throws javax.naming.NamingException
    {
        // The environment comes from JVM system properties, not m_sysProp. Hashtable rejects null
        // values, so each of the four must be set or put throws NullPointerException, which the
        // constructor reports as code 10.
        Hashtable l_env = new Hashtable();
        l_env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY,
                  System.getProperty("java.naming.factory.initial"));

        l_env.put(javax.naming.Context.PROVIDER_URL,
                  System.getProperty("java.naming.provider.url"));

        l_env.put(javax.naming.Context.SECURITY_PRINCIPAL,
                  System.getProperty("java.naming.security.principal"));

        l_env.put(javax.naming.Context.SECURITY_CREDENTIALS,
                  System.getProperty("java.naming.security.credentials"));

        m_ctx = new InitialContext( l_env );
    }
}
