/*
 * Builds display data for the process manager page from values the process manager supplies.
 * getPortletDetails pairs translated labels with counters read from the process manager's info,
 * putting them into one Properties map under fixed template keys. getProcessControl turns an array
 * of per-process Properties into a series of self-closing process elements, one per entry, whose
 * attributes carry the values, the state flags and which action links are enabled. Both methods
 * are static, and the private constructor stops the class from being instantiated. Name, command
 * and last exception text pass through HTMLHelper.makeHTMLSafe; the other values are inserted as
 * read.
 */
package com.lanlaria.safe.manager.process;

import com.lanlaria.safe.constants.ProcessType;
import com.lanlaria.safe.exceptions.SafeEngineException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.utils.html.HTMLHelper;

import java.util.Properties;

/**
 * ProcessHTMLHelper
 * 
 * This is a helper class to provide some html construction for the
 * process layout
 */
public class ProcessHTMLHelper {

    private static final String INTERNALVERSION = "1.1";

    /**
     * private tor to prevent instance of this class
     */
    private ProcessHTMLHelper() {}


    /**
     * Construct the Portlet details for the process data
     * 
     * @return a Properties list of portlet details for the process layout
     */
    public static Properties getPortletDetails() {
        SystemManager s = SystemManager.INSTANCE;
        Properties props = new Properties();
        // Every value below is read from this map. A missing key yields null, and because
        // Properties is a Hashtable, putting a null value throws NullPointerException.
        Properties processInfo = s.getProcessManager().getManagerInfo();

        // Get the titles where required
        props.put( "process_title",
                   s.translate( 2,
                                "Process Manager",
                                "Process" ) );
        // Each label comes from translate with a message number, a fallback text and the "Process"
        // argument. Numbers 23 and 26 are each requested twice, once for the totals and once for
        // the currently active section.
        props.put( "process_totals_text",
                   s.translate( 25, "Totals",
                                "Process" ) );
        props.put( "process_started_text",
                   s.translate( 26, "Started",
                                "Process" ) );
        props.put( "process_started_val",
                   processInfo.getProperty( "TotalNumberStarted" ) );
        props.put( "process_killed_text",
                   s.translate( 17, "Killed",
                                "Process" ) );
        props.put( "process_killed_val",
                   processInfo.getProperty( "TotalNumberKilled" ) );
        props.put( "process_suspect_text",
                   s.translate( 23, "Suspect",
                                "Process" ) );
        props.put( "process_suspect_val",
                   processInfo.getProperty( "NumberSuspect" ) );
        props.put( "active_process_text",
                   s.translate( 27,
                                "Currently Active", "Process" ) );
        props.put( "active_proc_started_text",
                   s.translate( 26, "Started",
                                "Process" ) );
        // This reads NumberStarted, while the totals section above reads TotalNumberStarted. Both
        // suspect values read the same NumberSuspect key, so they always match.
        props.put( "active_proc_started_val",
                   processInfo.getProperty( "NumberStarted" ) );
        props.put( "accepting_text",
                   s.translate( 6,
                                "Accepting", "Process" ) );
        props.put( "accepting_val",
                   processInfo.getProperty( "NumberAccepting" ) );
        props.put( "current_processes_text",
                   s.translate( 28,
                                "Processes", "Process" ) );
        props.put( "current_processes_val",
                   processInfo.getProperty( "NumberProcesses" ) );
        props.put( "current_suspect_text",
                   s.translate( 23, "Suspect",
                                "Process" ) );
        props.put( "current_suspect_val",
                   processInfo.getProperty( "NumberSuspect" ) );
        return props;
    }


    /**
     * Get the process control layout in XML format
     * 
     * @param propertyList the properties list to use to build the content
     * @return a String containing the xml representation of the process control
     *            layout
     * @throws SafeException if there is a problem getting the process control
     *             layout
     */
    public static String getProcessControl( Properties propertyList[] )
        throws SafeException {
        try {
            StringBuffer returnData = new StringBuffer();
            Properties prop = null;
            // One element is written per array entry, so an empty array gives an empty string. A
            // null array or a null entry raises NullPointerException, which the catch at the end
            // converts.
            for ( int i = 0; i < propertyList.length; i++ ) {
                returnData.append( "<process " );
                prop = propertyList[i];
                // Each attribute ends with a newline, so one process element spans several lines
                // of output.
                returnData.append( "id_value='"
                                   + prop.getProperty( "ProcessID", "" )
                                   + "' \n" );
                returnData.append( "name_value='"
                                   + HTMLHelper.makeHTMLSafe( prop.getProperty( "ProcessName", "" ) )
                        + "' \n" );
                returnData.append( "command_value='"
                                   + HTMLHelper.makeHTMLSafe( prop.getProperty( "Command", "" ) )
                                   + "' \n" );
                // -1 is kept when Type is missing or not an integer, because parseInt throws
                // NumberFormatException for both null and bad text. ProcessType.getType then
                // chooses the text shown. For example, "3" becomes 3, and "x" leaves -1.
                int type = -1;
                try {
                    type =  Integer.parseInt(prop.getProperty("Type"));
                } catch ( Exception ignore ) {
                    // Swallow it and try set to null (-1)
                }
                returnData.append( "type_val='"
                                   + ProcessType.getType( type ) + "' \n" );
                
                // Get the location type and display it
                type = -1;
                // type is reset to -1 just before this, so a missing or malformed Location does
                // not reuse the value parsed from Type.
                try {
                    type =  Integer.parseInt(prop.getProperty("Location"));
                } catch ( Exception ignore ) {
                    // Swallow it and try set to null (-1)
                }
                returnData.append( "loc_value='"
                                   + ProcessType.getType( type ) + "' \n" );
                returnData.append( "factorysize_value='"
                                   + prop.getProperty( "Factory", "" )
                                   + "' \n" );
                returnData.append( "clustersize_value='"
                                   + prop.getProperty( "ClusterSize", "" ) + "' \n" );
                returnData.append( "nid_value='"
                                   + prop.getProperty( "NextProcess", "" ) + "' \n" );
                // index is fixed at 0, so every per-instance key below is read with the prefix
                // "0", such as "0Active" or "0LastPinged". Only that first instance appears in the
                // element.
                int index = 0;
                String pseudoID = "";
                if ( pseudoID != null ) {
                    // If "0PseudoID" is absent, an empty pid value is written.
                    pseudoID = prop.getProperty( index + "PseudoID", "" );
                }
                returnData.append( "pid_value='" + pseudoID
                                   + "' \n" );
                // Each flag is true only when its property equals "true" ignoring case. A missing
                // key or any other text gives false.
                boolean isUp = ( "true".equalsIgnoreCase( prop.getProperty( index
                                                                            + "Active" ) ) );
                returnData.append( "active_value='"
                                   + ( isUp ? "true" : "false" ) + "' \n" );
                boolean isAccept = ( "true".equalsIgnoreCase( prop.getProperty( index
                                                                                + "Accepting" ) ) );
                returnData.append( "accepting_value='"
                                   + ( isAccept ? "true" : "false" ) + "' \n" );
                boolean isSuspect = ( "true".equalsIgnoreCase( prop.getProperty( index
                                                                                 + "Suspect" ) ) );
                returnData.append( "suspect_value='"
                                   + ( isSuspect ? "true" : "false" ) + "' \n" );
                boolean isDied = ( "true".equalsIgnoreCase( prop.getProperty( index
                                                                              + "Died" ) ) );
                returnData.append( "died_value='"
                                   + ( isDied ? "true" : "false" ) + "' \n" );
                boolean isRogue = ( "true".equalsIgnoreCase( prop.getProperty( index
                                                                               + "Rogue" ) ) );
                returnData.append( "rogue_value='"
                                   + ( isRogue ? "true" : "false" ) + "' \n" );
                // The shutdown, restart and kill links are enabled together, only when the process
                // is active and neither rogue nor died. For example, Active "true" with Died
                // "TRUE" disables all three.
                returnData.append( "shutd_link_enabled='"
                                   + ( ( isUp && !isRogue && !isDied ) ? "true" : "false" )
                                   + "' \n" );
                returnData.append( "restart_link_enabled='"
                                   + ( ( isUp && !isRogue && !isDied ) ? "true" : "false" )
                                   + "' \n" );
                returnData.append( "kill_link_enabled='"
                                   + ( ( isUp && !isRogue && !isDied ) ? "true" : "false" )
                                   + "' \n" );
                // Purge depends only on the rogue flag, so a rogue process can be purged even when
                // it is not active.
                returnData.append( "purge_link_enabled='"
                                   + ( isRogue ? "true" : "false" ) + "' \n" );
                returnData.append( "totmem_value='"
                                   + prop.getProperty( index
                                                       + "TotalMemory", "" ) + "' \n" );
                returnData.append( "freemem_value='"
                                   + prop.getProperty( index
                                                       + "FreeMemory", "" ) + "' \n" );
                returnData.append( "exception_value='"
                                   + HTMLHelper.makeHTMLSafe( prop.getProperty( index + "LastException", "" ) ) + "' \n" );
                // LastPinged is parsed as a long and formatted by localeDateTime; when the key is
                // absent, the value stays empty. Non-numeric text throws NumberFormatException,
                // which aborts the whole call through the catch below.
                String ping = "";
                if ( prop.getProperty( index + "LastPinged" ) != null ) {
                    ping = SystemManager.INSTANCE.localeDateTime( Long.parseLong( prop.getProperty(
                                                                                                   index
                                                                                                           + "LastPinged" ) ) );
                }
                returnData.append( "pngd_value='" + ping + "' \n" );
                returnData.append( "pc_value='"
                                   + prop.getProperty( index + "NodeID", "" ) + "' \n" );
                // Closing each element here keeps entries separate when the caller concatenates
                // the returned string into a larger document.
                returnData.append( "/>\n" );
            }
            return returnData.toString();
        } catch ( Exception ex ) {
            throw new SafeEngineException( 9L,
                                           "Error getting call Control", ex );
        }
    }
}
