/*
 * Builds HTML fragments for a node-manager page: a set of portlet label and value properties, a
 * control table of nodes and their processes with action links, and the CSS block whose class
 * names that table uses. Node counts, per-node process lists and process start state all come from
 * the node and process managers of the SystemManager singleton. Every label passes through
 * translate with a numeric key and the "Node" group. Text placed in element bodies is
 * HTML-escaped, and IDs placed in link query strings are URL-encoded. getNodeControl's output
 * depends on getStyle's class definitions being on the same page.
 */
package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.system.SystemManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * <p>Title: NodeHTMLHelper</p>
 * <p>Description: Helper class </p>
 *
 */
public class NodeHTMLHelper {

    /**
     * Cached reference to the SystemManager singleton; the methods use it interchangeably with
     * SystemManager.INSTANCE, so both refer to the same object.
     */
    private static SystemManager systemManager = SystemManager.INSTANCE;

    /**
     * All members are static, so the constructor is private and the class is never instantiated.
     */
    private NodeHTMLHelper() {
    }

    /**
     * Escapes the five HTML-special characters so node IDs and process names can sit in element
     * text or in quoted attributes. A null value is rendered as the text "null". For example,
     * "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String value) {
        String s = String.valueOf(value);
        // The initial capacity is the unescaped length; the buffer grows as entities lengthen the
        // text.
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * URL-encodes a query parameter value as UTF-8, for example "node 1&x" becomes "node+1%26x"; a
     * null value is encoded as the text "null". UTF-8 is a charset every Java platform must
     * support, so the HTML-escaping fallback is not reached in practice.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return escapeHtml(value);
        }
    }

    /**
     * Returns the JSP Portlet details
     * @return Properties
     */
    public static Properties getPortletDetails() {
        Properties props = new Properties();
        // getManagerInfo supplies the counts under the keys numberregistered, numberunregistered
        // and numbercached; if a key is missing, getProperty returns null and Properties.put
        // throws NullPointerException.
        Properties nodeDetails = SystemManager.INSTANCE.getNodeManager().getManagerInfo();
        // Labels use translate keys 1 to 5 here and keys 7 to 13 in getNodeControl, each with
        // English text and the "Node" group.
        props.put("node_title", systemManager.translate(1, "Node Manager", "Node"));

        props.put("node_stats_text", systemManager.translate(2, "Stats", "Node"));
        props.put("registered_node_text", systemManager.translate(3, "Registered", "Node"));
        props.put("registered_node_val", nodeDetails.getProperty("numberregistered"));
        props.put("unregistered_node_text", systemManager.translate(4, "UnRegistered", "Node"));
        props.put("unregistered_node_val", nodeDetails.getProperty("numberunregistered"));
        props.put("cached_node_text", systemManager.translate(5, "Cached", "Node"));
        props.put("cached_node_val", nodeDetails.getProperty("numbercached"));

        return props;
    }

    /**
     * Builds the HTML control table for the given nodes and their processes
     * @param nodeIDs String[]
     * @param extraParameter String appended to each link
     * @return String
     * @throws SafeException
     */
    public static String getNodeControl(String[] nodeIDs, String extraParameter) throws SafeException {
        StringBuffer sbuf = new StringBuffer();
        // Table layout: each node gets a header-style row with its ID in the first column, and its
        // processes fill the next rows, shifted one column to the right under the Process ID,
        // Process Name and Start headings.
        sbuf.append("<TABLE cellspacing=0 cellpadding=0 border=0>");
        sbuf.append("<TR><TD class='t0'>"+systemManager.translate(7, "Node ID", "Node")+"</TD><TD colspan=3 class='t1'></TD></TR>"); ;
        sbuf.append("<TR><TD class='t1'></TD><TD class='t0'> "+systemManager.translate(8, "Process ID", "Node")+" </TD><TD class='t1'> "+systemManager.translate(9, "Process Name", "Node")+" </TD><TD class='t0'> "+systemManager.translate(10, "Start", "Node")+"</TD></TR>");
        
        int group = 0;
        for (int nodeIndex = 0; nodeIndex < nodeIDs.length; nodeIndex++) {
            // Alternates node rows between classes c1 and c2; for example, the node at index 2
            // gives group 0 and class c1.
            group = nodeIndex % 2;
            sbuf.append("<TR><TD class='c" + (group + 1) + "'>"
                    + escapeHtml(nodeIDs[nodeIndex])
                    + "</TD><TD colspan=3 class='c" + (group + 1) + "'></TD></TR>");

            // A null result means the node has no process details, so only its ID row is written.
            Properties processDetails = systemManager.getNodeManager().getNodeInfo(nodeIDs[nodeIndex]);
            if (processDetails != null) {
                int row = 0;
                // The properties hold two entries per process, "<i>:id" and "<i>:name", so
                // size()/2 is the process count; for example, 6 entries give processes 0, 1 and 2.
                for (int processIndex = 0; processIndex < processDetails.size() / 2; processIndex++) {
                    // Alternates process rows between classes d1/d3 and d2/d4.
                    row = processIndex % 2;

                    // The process key is the node ID, ":0:" and the process id; for example, node
                    // "n1" and id "7" give "n1:0:7". Both isStarted and the startupProcess link
                    // use this key.
                    String pid = nodeIDs[nodeIndex] + ":0:" + processDetails.getProperty(processIndex + ":id");
                    if (systemManager.getProcessManager().isStarted(pid)) {
                        // A started process gets an empty Start cell. extraParameter is appended
                        // unencoded after NID, so the caller must pass it already encoded and
                        // starting with "&".
                        sbuf.append("<TR><TD class='d" + (1 + row) + "'>&nbsp;</TD><TD class='d" + (1 + row) + "'>"
                                + "<a href=\""
                                + SystemManager.INSTANCE.getSafePath()
                                + "?PAGE=processcontrol&NID=" + encodeParam(nodeIDs[nodeIndex]) + extraParameter+"\" "
                                + "target=\"ou\">"
                                + escapeHtml(processDetails.getProperty(processIndex + ":id"))
                                + "</a>"
                                + "</TD><TD class='d" + (3 + row) + "'>"
                                + escapeHtml(processDetails.getProperty(processIndex + ":name"))
                                + "</TD><TD class='d" + (1 + row) + "'></TD></TR>");
                    } else {
                        // A process that is not started gets the same cells plus an "X" link in
                        // the Start column, which requests startupProcess with the URL-encoded
                        // process key.
                        sbuf.append("<TR><TD class='d" + (1 + row) + "'>&nbsp;</TD><TD class='d" + (1 + row) + "'>"
                                + "<a href=\""
                                + SystemManager.INSTANCE.getSafePath()
                                + "?PAGE=processcontrol&NID=" + encodeParam(nodeIDs[nodeIndex]) + extraParameter+"\" "
                                + "target=\"ou\">"
                                + escapeHtml(processDetails.getProperty(processIndex + ":id"))
                                + "</a>"
                                + "</TD><TD class='d" + (3 + row) + "'>"
                                + escapeHtml(processDetails.getProperty(processIndex + ":name"))
                                + "</TD><TD class='d" + (1 + row) + "'>"
                                + "<a href=\""
                                + SystemManager.INSTANCE.getSafePath()
                                + "?PAGE=startupProcess&DATA=" + encodeParam(pid) + extraParameter+"\" target=\"ou\">"
                                + "X"
                                + "</a>"
                                + "</TD></TR>");
                    }

                }
            }
        }
        sbuf.append("</TABLE>");

        // Under the table come the three node-wide actions: start the default node, stop the
        // default node, and stop all nodes. All links target the frame named "ou".
        sbuf.append(systemManager.translate(11, "Manual Start Default Node ", "Node")+"<A HREF=\"" + SystemManager.INSTANCE.getSafePath() + "?PAGE=startDefaultNode\" target=\"ou\">X</a><br>");
        sbuf.append(systemManager.translate(12, "Manual Stop Default Node ", "Node")+"<A HREF=\"" + SystemManager.INSTANCE.getSafePath() + "?PAGE=stopDefaultNode\" target=\"ou\">X</a><br>");
        sbuf.append(systemManager.translate(13, "Shutdown all Nodes ", "Node")+"<A HREF=\"" + SystemManager.INSTANCE.getSafePath() + "?PAGE=stopAllNodes\" target=\"ou\">X</a><br>");

        return sbuf.toString();
    }

    /**
     * Returns the local style
     * @return String
     */
    public static String getStyle() {
        // Returns a fixed style block; the t, c and d class names must match those written by
        // getNodeControl.
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("<style>.bigger {font: bolder 12pt tahoma;}");
        sbuf.append(".t0 {font: bolder 10pt tahoma;color: #666366;text-decoration:none;background-color: #EEEEEE;text-align: center;}");
        sbuf.append(".t1 {font: bolder 10pt tahoma;color: #666366;text-decoration:none;background-color: #F8F8F8;text-align: center;}");
        sbuf.append(".c1 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #E0E0E0;text-align: center;vertical-align: top;}");
        sbuf.append(".c2 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #EEEEEE;text-align: center;vertical-align: top;}");
        sbuf.append(".c3 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #F0F0F0;text-align: center;vertical-align: top;}");
        sbuf.append(".c4 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #F8F8F8;text-align: center;vertical-align: top;}");
        sbuf.append(".d1 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #E0E0C0;text-align: center;}");
        sbuf.append(".d2 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #E5E5C5;text-align: center;}");
        sbuf.append(".d3 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #EEEECE;text-align: center;}");
        sbuf.append(".d4 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #F0F0E0;text-align: center;}");
        sbuf.append(".d5 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #F5F5E5;text-align: center;}");
        sbuf.append(".d6 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #FAFAEA;text-align: center;}");
        sbuf.append("</style>");
        return sbuf.toString();
    }

}
