/*
 * Formats queue manager data from SystemManager.INSTANCE for the queue web interface, either as
 * Properties of translated labels and values or as strings of XML-like elements. The paged views
 * getArchiveCallStats and getCallControl each emit one element per call row, then a single
 * pageinfo element whose startPage and endPage bound a window of page links. Values written into
 * elements pass through HTMLHelper.makeHTMLSafe, and epoch-millisecond timestamps become locale
 * date-times, with "0" shown as empty. The class holds no state, and every method is static and
 * reads live manager data on each call.
 */
package com.lanlaria.safe.manager.queue;

import com.lanlaria.safe.constants.CallConstants;
import com.lanlaria.safe.exceptions.SafeEngineException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.utils.html.HTMLHelper;
import com.lanlaria.utils.DateUtils;
import com.lanlaria.utils.XString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
* This Class is designed to provide the necessary information in a format that can be displayed in the web browser
* for the Queue Web User Interface.
*
**/
public class QueueHTMLHelper
{
    // disable object instance creation
    private QueueHTMLHelper(){}

    /**
     * Pairs each translated label (message number, English default, "Queue" group) under a key
     * ending in _text with the matching counter from getManagerInfo under a key ending in _val.
     * Heading labels such as call_totals_text have no value. Properties rejects null values, so
     * each manager property read here must be present, or put throws NullPointerException.
     */
    public static Properties getPortletDetails( )
    {
        Properties props = new Properties();
        SystemManager s = SystemManager.INSTANCE;
        Properties managerInfo = s.getQueueManager().getManagerInfo();

        // Local language Data
        props.put("queue_man_title", s.translate(  3, "Queue Manager", "Queue"));
        props.put("call_totals_text", s.translate(  4, "Call Totals", "Queue"));
        props.put("completed_text", s.translate(  8, "Completed", "Queue"));
        props.put("completed_val", managerInfo.getProperty("NumberTotalCompleted"));
        props.put("failed_text", s.translate(  6, "Total Failed", "Queue"));
        props.put("failed_val", managerInfo.getProperty("NumberTotalFailed"));
        props.put("failed_in_q_text", s.translate(  5, "Queue Timed Out", "Queue"));
        props.put("failed_in_q_val", managerInfo.getProperty("NumberFailedInQ"));
        props.put("func_failed_text", s.translate(  12, "Function Failed", "Queue"));
        props.put("func_failed_val", managerInfo.getProperty("NumberFailedInFunc"));
        props.put("managed_fail_text", s.translate(  17, "Managed Failure", "Queue"));
        props.put("managed_fail_val", managerInfo.getProperty("NumberFailedByMgr"));
        props.put("retry_text", s.translate(  7, "Retried", "Queue"));
        props.put("retry_val", managerInfo.getProperty("NumberTotalRetry"));
        props.put("retry_complete_text", s.translate(  18, "Retry Completed", "Queue"));
        props.put("retry_complete_val", managerInfo.getProperty("NumberRetryCompleted"));
        props.put("retry_failed_text", s.translate(  19, "Retry Failed", "Queue"));
        props.put("retry_failed_val", managerInfo.getProperty("NumberRetryFailed"));
        props.put("purged_text", s.translate(  9, "Purged", "Queue"));
        props.put("purged_val", managerInfo.getProperty("NumberTotalPurged"));
        props.put("received_http_text", s.translate( 10, "Received via HTTP", "Queue"));
        props.put("received_http_val", managerInfo.getProperty("NumberHTTPCalls"));
        props.put("received_ejb_text", s.translate( 39, "Received via EJB", "Queue"));
        props.put("received_ejb_val", managerInfo.getProperty("NumberEJBCalls"));
        props.put("received_batch_text", s.translate( 42, "Received via Batch", "Queue"));
        props.put("received_batch_val", managerInfo.getProperty("NumberBatchCalls"));
        props.put("active_text", s.translate( 11, "Currently Active", "Queue"));
        props.put("active_q_text", s.translate( 13, "Queued", "Queue"));
        props.put("active_q_val", managerInfo.getProperty("NumberQueued"));
        props.put("active_exec_text", s.translate( 14, "Executing", "Queue"));
        props.put("active_exec_val", managerInfo.getProperty("NumberExecuting"));
        props.put("active_wait_text", s.translate( 15, "Waiting", "Queue"));
        props.put("active_wait_val", managerInfo.getProperty("NumberWaiting"));
        props.put("active_sub_text", s.translate( 16, "Submitted", "Queue"));
        props.put("active_sub_val", managerInfo.getProperty("NumberSubmitted"));
        props.put("active_delay_text", s.translate( 34, "Delayed Run", "Queue"));
        props.put("active_delay_val", managerInfo.getProperty("NumberRunAt"));
        props.put("messages_text", s.translate( 23, "Stats", "Queue"));
        props.put("transactions_text", s.translate( 24, "Transactions", "Queue"));
        props.put("transactions_val", managerInfo.getProperty("NumberTransactions"));
        props.put("jms_msg_text", s.translate( 25, "JMSMessages", "Queue"));
        props.put("jms_msg_val", managerInfo.getProperty("NumberJMSMessages"));
        props.put("tot_jms_text", s.translate( 40, "Total JMSMessages", "Queue"));
        props.put("tot_jms_val", managerInfo.getProperty("NumberTotalJMSMessagesReceived"));
        props.put("tot_sys_text", s.translate( 41, "Total SysMessages", "Queue"));
        props.put("tot_sys_val", managerInfo.getProperty("NumberTotalSYSMessages"));
        props.put("q_started_text", s.translate( 26, "Started", "Queue"));
        props.put("q_started_val", managerInfo.getProperty("ManagerStarted"));
        props.put("q_stat_cache_text", s.translate( 27, "Status Queue", "Queue"));
        props.put("q_stat_cache_val", managerInfo.getProperty("NumberstatusQueue"));
        props.put("timeout_q_text", s.translate( 28, "Timeout Queue", "Queue"));
        props.put("timeout_q_val", managerInfo.getProperty("NumberTimeoutQueue"));
        props.put("q_times_text", s.translate( 29, "Call Process Times", "Queue"));
        props.put("last_time_text", s.translate( 31, "Last", "Queue"));
        props.put("last_time_val", managerInfo.getProperty("LastCallTook"));
        props.put("average_time_text", s.translate( 32, "Average", "Queue"));
        props.put("average_time_val", managerInfo.getProperty("AverageCallTime"));
        props.put("avg_inc_wait_text", s.translate( 33, "Average inc wait", "Queue"));
        props.put("avg_inc_wait_val", managerInfo.getProperty("AvgCallTimeInSystem"));
        return props;
    }


        /** Return the Archive View Details, in an XML formatted string
        */
    public static String getArchiveCallStats(String pg, String sz)  throws SafeException
    {
        // A missing or non-numeric page falls back to 0 and size to 50. The page is not checked
        // against the row count, so pageinfo reports it as given.
        int page = 0;
        try{
            page = Integer.parseInt(pg);
        } catch (Exception ex) {}

        int size = 50;
        try{
            size = Integer.parseInt(sz);
        } catch (Exception ex) {}

        SystemManager s = SystemManager.INSTANCE;
        // Rows whose first element is "stats" carry the total row count in their third element.
        // Every other row describes one call with at least six "key=value" strings.
        String[][] data = s.getQueueManager().getCallArchiveStatsPaged(page, size);

        int j = data.length;
        int c = 0;
        int rowCnt = 0;
        StringBuffer returnData = new StringBuffer("");
        for(int a=0; a<j; a++)
        {
            c = a%2;
            String ele;
            if( !data[a][0].equals("stats") )
            {
                returnData.append("<call ");
                // Only the first six elements of a call row are written, split by
                // XString.getSubstring into the key and value parts around '='.
                for(int b=0; b<6; b++)
                {
                    ele = data[a][b];
                    String key = com.lanlaria.utils.XString.getSubstring(ele,0,"=");
                    String con = com.lanlaria.utils.XString.getSubstring(ele,1,"=");
                    // Elements 3 and 4 hold epoch-millisecond times. "0" becomes an empty string,
                    // and a value that fails to parse keeps its raw text.
                    if( b==3 || b==4)
                    {
                        try
                        {
                            if( "0".equals(con) )
                            {
                                con = "";
                            }
                            else
                            {
                                con = SystemManager.INSTANCE.localeDateTime(Long.parseLong(con));
                            }
                        } catch (Exception ex) {}
                    }

                    returnData.append(key+"=\""+HTMLHelper.makeHTMLSafe(con)+"\" ");
                }
                returnData.append("/>\n");
            }
            else
            {
                // The total row count drives the page math; with no stats row it stays 0, which
                // gives zero pages and no page window.
                rowCnt = Integer.parseInt(data[a][2]);
            }
        }
        // Example: 120 rows at size 50 give ceil(2.4) = 3 pages.
        int numPages = (int)Math.ceil((double)rowCnt/size);
        int st = 0;
        int en = numPages;
        // Above eleven pages the window runs from five before the page to six after. Example with
        // 20 pages: page 2 gives -3..8, shifted to 0..11; page 18 gives 13..24, shifted back to
        // 9..20.
        if( numPages>11 )
        {
            st = page-5;
            en = page+6;
            if( st<0 )
            {
                en = en-st;
                st = 0;
            }
            if( en>numPages )
            {
                st = st-(en-numPages);
                en = numPages;
            }
        }
        returnData.append("<pageinfo page=\""+page+"\" numPages=\""+numPages+"\" startPage=\""+st+"\" endPage=\""+en+"\" />\n");
        return returnData.toString();
    }

    /**
     * Writes one call element for each ID in the requested page of list, then pageinfo. progress
     * is a comma-separated list of call IDs whose details are expanded. Each call's stats are
     * fetched with that flag, and each row carries a ProgressData string holding the list with
     * that call toggled. Any failure, including a non-numeric ID in list, is rethrown as
     * SafeEngineException code 9.
     */
    public static String getCallControl(String[] list, String progress, String pg, String sz) throws SafeException
    {
        try{

            ArrayList pl = new ArrayList();
            int page = 0;
            int size = 50;
            // A null or non-numeric page or size keeps the default of 0 or 50.
            if( pg!=null )
            {
                try{
                    page = Integer.parseInt(pg);
                } catch (Exception ex) {}
            }
            if( sz!=null )
            {
                try{
                    size = Integer.parseInt(sz);
                } catch (Exception ex) {}
            }
            try{
                if( progress==null || progress.length()<=0 ){
                    progress = "";
                } else {
                    int cols = com.lanlaria.utils.XString.getSubstringCount(progress, ",");
                    // Entries that do not parse as integers are skipped, so the expanded set holds
                    // only numeric IDs.
                    for(int a=0; a<cols; a++){
                        try{
                            pl.add(new Integer(com.lanlaria.utils.XString.getSubstring(progress,a,",")));
                        } catch (Exception ex) {}
                    }
                }
            } catch (Exception ex) {
                progress = "";
            }

            SystemManager s = SystemManager.INSTANCE;
            StringBuffer returnData = new StringBuffer("");
            String key = "";
            String con = "";

            int len = list.length;
            // A page at or past the end moves to the last page. Example: 120 IDs, size 50, page 5
            // gives start 100, page 2 and rows 100 to 119.
            int start = page*size;
            int end = start+size;

            int numPages = (int)Math.ceil((double)len/size);
            if( start>0 && start>=len )
            {
                start = (numPages-1)*size;
            }
            // page is recomputed from the clamped start, so pageinfo and the link window use the
            // page actually shown.
            page = start/size;
            // With an empty list, numPages is 0 and no rows are written. A requested page above 0
            // then sets start to -size, reported as page -1, before start is reset to 0.
            if( start<0 )
            {
                start = 0;
            }
            // end is cut to the list length, so the last page may hold fewer than size rows.
            if( end>len )
            {
                end = len;
            }
            if( numPages<0 )
            {
                numPages = 1;
            }

            String[] cInfo;
            for(int a=start; a<end; a++)
            {
                // Get the information for the call to draw the line
                int callID = Integer.parseInt(list[a].trim());
                // Boxed Integer equality against the parsed progress list decides whether this row
                // is expanded.
                boolean isProgressed = pl.contains(new Integer(callID));
                cInfo = s.getQueueManager().getCallStats(callID, isProgressed);
                int colCnt = cInfo.length;
                returnData.append("<call ");
                for(int b=0; b<colCnt; b++)
                {
                    String ele = cInfo[b];
                    // A limit of 2 keeps any later '=' inside the value. An element without '='
                    // gives a one-element array, and reading res[1] then throws, which ends as
                    // SafeEngineException.
                    String[] res = ele.split("=",2);

                    // Only CallTimestamp is converted, and it is skipped when it equals "##NF##"
                    // or is empty.
                    if(( "CallTimestamp".equals(res[0]) ) && (( !"##NF##".equals(res[1])) && ( !"".equals(res[1])) ))
                    {
                            try
                            {
                                if( "0".equals(res[1]) )
                                {
                                    res[1] = "";
                                }
                                else
                                {
                                    res[1] = SystemManager.INSTANCE.localeDateTime(Long.parseLong(res[1]));
                                }
                            } catch (Exception ex) {}
                    }
                    returnData.append(res[0]+"=\""+HTMLHelper.makeHTMLSafe(res[1])+"\" ");
                }
                // Now have to add in the progress details
                String tprogress = progress;
                // Example with progress "3,7": call 7 yields ",3" (itself removed), trimmed below
                // to "3"; call 9 yields "3,7,9".
                if(isProgressed)
                {
                    tprogress = "";
                    for(int p=0; p<pl.size(); p++)
                    {
                        if( ((Integer)pl.get(p)).intValue()!=callID )
                        {
                            tprogress = tprogress+","+pl.get(p);
                        }
                    }
                }
                else
                {
                    tprogress = tprogress+ ","+callID;
                }


                // Trimming the end commas and collapsing doubled ones keeps the string in the form
                // parsed above on the next request. Example: an empty progress plus call 9 gives
                // ",9", then "9".
                if( tprogress.endsWith(",") )
                {
                    tprogress = tprogress.substring(0,tprogress.length()-1);
                }

                if( tprogress.startsWith(",") )
                {
                    tprogress = tprogress.substring(1);
                }
                if( tprogress.indexOf(",,")>-1 )
                {
                    tprogress = com.lanlaria.utils.XString.replace(tprogress,",,",",",true);
                }
                returnData.append("ProgressData=\""+HTMLHelper.makeHTMLSafe(tprogress)+"\" ");



                returnData.append("/>\n");
            }
            int st = 0;
            int en = numPages;
            // Same eleven-page window as in getArchiveCallStats, but built from the clamped page.
            if( numPages>11 )
            {
                st = page-5;
                en = page+6;
                if( st<0 )
                {
                    en = en-st;
                    st = 0;
                }
                if( en>numPages )
                {
                    st = st-(en-numPages);
                    en = numPages;
                }
            }
            returnData.append("<pageinfo page=\""+page+"\" numPages=\""+numPages+"\" startPage=\""+st+"\" endPage=\""+en+"\" />\n");
            return returnData.toString();
        } catch (Exception ex)
        {
            throw new SafeEngineException(9, "Error getting call Control", ex);
        }
    }


        /** Return the statistics of a call as display properties,
        * keyed by the statistic name followed by "_value".
        */
    public static Properties getInfo(int callId) throws SafeException
    {
        SystemManager s = SystemManager.INSTANCE;
        Properties props = new Properties();

        // Passes true, the same flag getCallControl passes for a call that is listed in progress.
        String[] stats = s .getQueueManager().getCallStats(callId, true);

        try{
            for(int e=0; e<stats.length; e++)
            {
                String ele = stats[e];

                String key = com.lanlaria.utils.XString.getSubstring(ele,0,"=");
                String con = com.lanlaria.utils.XString.getSubstring(ele,1,"=");

                // The priority number is named by CallConstants.toString, and the names NONE, LOW,
                // NORMAL and HIGH are then translated. Any other name is kept as it is, and a
                // non-numeric priority stays as given.
                if( key.equals("Priority") )
                {
                    try{
                        con = com.lanlaria.safe.constants.CallConstants.toString(Integer.parseInt(con));
                        if( con.equals("NONE") )
                        {
                            con = SystemManager.INSTANCE.translate( 51, con, "Call");
                        }
                        if( con.equals("LOW") )
                        {
                            con = SystemManager.INSTANCE.translate( 52, con, "Call");
                        }
                        if( con.equals("NORMAL") )
                        {
                            con = SystemManager.INSTANCE.translate( 53, con, "Call");
                        }
                        if( con.equals("HIGH") )
                        {
                            con = SystemManager.INSTANCE.translate( 54, con, "Call");
                        }
                    } catch (NumberFormatException nfe) {

                    }
                }
                else if( key.equals("CallTimestamp") && (( !"##NF##".equals(con)) && ( !"".equals(con)) ) )
                {
                        try
                        {
                            if( "0".equals(con) )
                            {
                                con = "";
                            }
                            else
                            {
                                con = SystemManager.INSTANCE.localeDateTime(Long.parseLong(con));
                            }
                        } catch (Exception ex) {}
                }

                // Finished is shown as message 55 when it is "true" and as message 56 for any
                // other value.
                if( key.equals("Finished") )
                {
                    if( con.equals("true") ){
                        con = SystemManager.INSTANCE.translate( 55, con, "Call");
                    } else {
                        con = SystemManager.INSTANCE.translate( 56, con, "Call");
                    }
                }

                // A key repeated in stats keeps its last value.
                props.put(key+"_value", HTMLHelper.makeHTMLSafe(con));
            }
            return props;
        } catch (Exception ex)
        {
            throw new SafeEngineException(3, "Error getting a string from the info data", ex);
        }
    }


    /** Return the LockedResource information, HTML formated
    */
    public static String getResourceInfo(Properties p) throws SafeException
    {
        // Writes one resource element per entry of p. Keys are resource names, and values must be
        // Long millisecond timeouts formatted by DateUtils.millisToTime. A value of another type
        // fails the cast and is rethrown as SafeEngineException code 3. Element order follows the
        // Properties key set, which is unsorted.
        StringBuffer sbuf;
        try{
            sbuf = new StringBuffer();
            Iterator i = p.keySet().iterator();
            int e = 0;
            while( i.hasNext() )
            {
                String rceName = (String)i.next();
                String timeout = com.lanlaria.utils.DateUtils.millisToTime(((Long)p.get(rceName)));
                sbuf.append("<resource name=\"").append(HTMLHelper.makeHTMLSafe(rceName)).append("\" timeout=\"");
                sbuf.append(timeout);
                sbuf.append("\" />\n");
                e++;
            }
            return sbuf.toString();
        } catch (Exception ex)
        {
            throw new SafeEngineException(3, "Error getting a string from the info data", ex);
        }
    }
}
