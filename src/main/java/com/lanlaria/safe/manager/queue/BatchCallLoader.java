package com.lanlaria.safe.manager.queue;

import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.objects.Call;
import com.lanlaria.safe.objects.Function;
import com.lanlaria.safe.utils.SafeLogger;
import com.lanlaria.safe.xml.Xml2ClassParser;

import java.util.Collection;
import java.util.Iterator;

/**
 * 
 * Background thread that fetches batch calls from the database and loads them to the queues
 *
 *
 */
public class BatchCallLoader implements Runnable
{
    /**
     * Counts run() invocations across every instance in this JVM; only the first run waits out the
     * initial start-up delay.
     */
    private static long m_startupCount = 0;

    private SystemManager m_sysMgr;
    private QueueManagerDatabaseHelper m_dbh;

    private String m_SafeServerName;
    private long m_pollInterval;
    private long m_batchSize;
    private long m_loadThreshold;
    private long m_batchCallsInitialStartUpDelay;
    private String m_batchDataSourceName;

    private boolean m_run = false;

    public BatchCallLoader( SystemManager sysMgr )
    {
        m_sysMgr = sysMgr;

        try {
            m_SafeServerName = m_sysMgr.getSysProps().getProperty("SafeServerName", "SafeServer01");
        } catch ( Exception ex ) {
            m_SafeServerName = "SafeServer01";
        }

        // A missing or non-numeric property makes parseLong throw, so the default in the catch
        // applies; the same holds for the numeric settings below.
        try {
            m_pollInterval = Long.parseLong(m_sysMgr.getSysProps().getProperty("BatchCallsPollingInterval"));
        } catch ( Exception ex ) {
            m_pollInterval = 60000L; // milliseconds
        }

        try {
            m_loadThreshold = Long.parseLong(m_sysMgr.getSysProps().getProperty("BatchCallsPollingThreshold"));
        } catch ( Exception ex ) {
            m_loadThreshold = 50; // max number of waiting calls allowed
        }

        try {
            m_batchSize = Long.parseLong(m_sysMgr.getSysProps().getProperty("BatchSizeEnqueued"));
        } catch ( Exception ex ) {
            m_batchSize = 100; // Number of Batch Calls enqueued at a time to the SAFE queues
        }

        try {
            m_batchCallsInitialStartUpDelay = Long.parseLong(m_sysMgr.getSysProps().getProperty("BatchCallsInitialStartUpDelay"));
        } catch ( Exception ex ) {
            m_batchCallsInitialStartUpDelay = 60000L;
        }

        try {
        	m_batchDataSourceName = m_sysMgr.getSysProps().getProperty("JNDILocalPrefix", "") + m_sysMgr.getSysProps().getProperty("BatchDataSource", "SAFE_QUEUE_DATASOURCE");
        } catch (Exception e) {
        	m_batchDataSourceName = "SAFE_QUEUE_DATASOURCE";
        }
        try {
            m_dbh = new QueueManagerDatabaseHelper(m_SafeServerName, m_batchDataSourceName);
        } catch (Exception ex) {
            SafeLogger.log(ex, "Failed to setup QueueManagerDatabaseHelper");
            // With m_run already true, start() does nothing, so no polling thread is launched
            // without a database helper.
            m_run = true;
        }
    }

    public void start()
    {
        // Only a loader whose m_run is false starts a thread; a second call to start() while
        // running is ignored.
        if (!m_run) 
        {
            m_run = true;
            new Thread(this).start();
        }
    }

    public void stop()
    {
        synchronized( this ) 
        {
            m_run = false;
            // Wakes the wait() in run() so the loop sees m_run false at once instead of after the
            // poll interval; it does not cut short the start-up sleep.
            notify();
        }
    }

    public void run() 
    {
        m_startupCount++;

        if ( m_startupCount == 1 ) 
        {
            try{
                SafeLogger.log("Wait for " + m_batchCallsInitialStartUpDelay + "ms at Start-up (BatchCallsInitialStartUpDelay)");
                Thread.sleep(m_batchCallsInitialStartUpDelay);
            } catch ( InterruptedException ie ){ }
        }

        while(m_run)  
        {

            // wait for the poling interval - or until notified
            synchronized( this ) 
            {
                try 
                {
                    // The monitor is released while waiting, which lets stop() get in and notify.
                    wait (m_pollInterval); // milliseconds
                } catch ( InterruptedException ie ) {}
            }
            
            // If the system has been shut down
            if (!m_run) {
                break; 
            } else if ( QueueManagerStats.INSTANCE.getWating() < m_loadThreshold ) 
            { // Sanity Threshold Test - do not load if system is busy

                // Poll the batch tables
                try 
                {
                    int batchSize = 0;
                    // Fetches at most m_batchSize rows per poll, and only when fewer than
                    // m_loadThreshold calls are waiting.
                    Collection calls = m_dbh.fetchBatchCalls((int)m_batchSize);

                    // Parse it on the fly
                    Xml2ClassParser l_x2cParser = new Xml2ClassParser(m_sysMgr.getConverter());
                    Iterator it = calls.iterator();
                    while( it.hasNext() ) 
                    {
                        // One fetched string can parse into several calls.
                        Object[] row = (Object[])it.next();
                        try
                        {
                            l_x2cParser.parse((String)row[1], false);
                            Call[] call = l_x2cParser.getCall();

                            // Each call is queued before its row is deleted; a row whose parsing
                            // or queueing fails is logged and deleted, and the fetch carries on
                            // with the next row.
                            for( int a=0; a<call.length; a++ )  
                            {
                                batchSize++;
                                Function[] func = call[a].getFunctions();
                                if( func!=null ) 
                                {
                                    // Functions carry their parent call's ID before the call is
                                    // queued.
                                    for( int b=0; b<func.length; b++ ) 
                                        func[b].setCallID( call[a].getId() );
                                    call[a].setFunctions( func );
                                }

                                // Load it to the queue
                                m_sysMgr.getQueueManager().batchLoaderCall( call[a] );
                            }
                        } catch ( Exception rowEx )
                        {
                            SafeLogger.log(rowEx, "Failed to process batch call row " + row[0]);
                        }

                        // Remove it from the database post queue acknowledgement, by the id
                        // of its rows
                        m_dbh.deleteBatchCall(((Long)row[0]).longValue());
                    }
                } catch ( Exception ex ) 
                {
                    // The failure is logged and the loop carries on with the next poll.
                    SafeLogger.log(ex, "Failed to process batch call");
                }
            }
        }
    }
}
