/*
 * Serves the process control web pages, plus four actions run from them. For the "processcontrol"
 * page, `call` loads the theme's process.html template and fills its placeholders from a
 * Properties map with titles, refresh metadata, the rendered process list and translated column
 * and link labels, for one node when NID is given and otherwise for the unfiltered list. The
 * action pages shut down, kill, start or restart the process named by the DATA parameter and then
 * redirect the browser. Any exception inside `call` is rethrown as a SafeProcessManagerException
 * with code 29.
 */
package com.lanlaria.safe.manager.process;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeProcessManagerException;
import com.lanlaria.safe.manager.interfaces.SafeServletPortletInterface;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.utils.ResourceServerSupport;
import com.lanlaria.safe.utils.html.HTMLHelper;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ProcessPagePortlet. This class implements the SafeServletPortletInterface and it is used to
 * display information of the Process within the cluster.
 *
 */
public class ProcessPagePortlet implements SafeServletPortletInterface {
    SystemManager m_sysMgr = null;
    
    public ProcessPagePortlet() {
    }

    /**
    * call method of the SafeServletPortletInterface, only page that can be viewed is
    * processcontrol
    * @param page of the requested page
    * @param dataList data necessary for the page, as a Hashtable
    * @param resourceServer resource server object, not used here
    * @param request HttpServletRequest of the request
    * @param response HttpServletResponse of the request
    * @return A String representation of the HTML or XML requested. 
    * @throws com.lanlaria.safe.exceptions.SafeException
    */
    public String call(String page, Hashtable dataList, Object resourceServer, HttpServletRequest request, HttpServletResponse response) throws SafeException {
        // Only the processcontrol branch appends here, so the action branches return an empty
        // string after sending their redirect.
        StringBuffer sbufout = new StringBuffer();
        // The field is set again from the singleton on every call before any use, so it never
        // holds a stale manager.
        m_sysMgr = SystemManager.INSTANCE;
        try
        {
            if(page.equals("processcontrol"))
            {
                // The template path is the theme name followed by "/html/process.html", and new
                // String(byte[]) decodes it with the platform default charset.
                String content = new String(ResourceServerSupport.getBytes(m_sysMgr.getTheme() + "/html/process.html", SystemManager.INSTANCE.getResourceServer()));
                // Each key names a placeholder that replacePropertiesInContent fills in the
                // template.
                Properties props = new Properties();
                if(request.getParameter("NID")!=null)
                {
                    String nid = request.getParameter("NID");
                    // NID is used two ways: URL-encoded for query strings and HTML-escaped for the
                    // title. For NID "a b&c" that gives "a+b%26c" in links and "a b&amp;c" in the
                    // title.
                    String encodedNid = URLEncoder.encode(nid, "UTF-8");
                    props.put("process_title",m_sysMgr.translate(24,"Process Control For Node :","Process") + escapeHtml(nid));
                    // slowRefresh is spliced in as-is, and the "\">" here closes the quoted
                    // attribute that its text leaves open, so both values must stay consistent
                    // with the template.
                    props.put("metadata", "" + dataList.get("slowRefresh") + "processcontrol" + "&NID=" + encodedNid + "\">" + (String)dataList.get("langMeta"));
                    // Only this node's processes are rendered, through the overload of
                    // getProcessList that takes the node ID.
                    props.put("xmldata", ProcessHTMLHelper.getProcessControl(m_sysMgr.getProcessManager().getProcessList(nid)));
                    // NOREFRESH is checked only for presence, so any value, even an empty one, is
                    // passed on as "&NOREFRESH=true".
                    props.put("extraParameter","&NID=" + encodedNid + (request.getParameter("NOREFRESH")!=null?"&NOREFRESH=true":""));
                }
                else
                {
                    props.put("process_title",m_sysMgr.translate(1,"Process Control","Process"));
                    props.put("metadata", "" + dataList.get("slowRefresh") + "processcontrol\">" + (String)dataList.get("langMeta"));
                    props.put("xmldata", ProcessHTMLHelper.getProcessControl(m_sysMgr.getProcessManager().getProcessList()));
                    // With no NID the suffix is an empty string, never null, so the placeholder is
                    // always replaced.
                    props.put("extraParameter",request.getParameter("NOREFRESH")!=null?"&NOREFRESH=true":"");
                }
                props.put("safepath", SystemManager.INSTANCE.getSafePath());
                // Each label takes a numeric key, the English fallback text and the "Process"
                // group, and the template's column headers come from these entries.
                props.put("id_text",m_sysMgr.translate(29,"ID","Process"));
                props.put("name_text",m_sysMgr.translate(30,"Name","Process"));
                props.put("command_text",m_sysMgr.translate(31,"CMD","Process"));
                props.put("type_text",m_sysMgr.translate(32,"Type","Process"));
                props.put("loc_text",m_sysMgr.translate(33,"Loc","Process"));
                props.put("factorysize_text",m_sysMgr.translate(21,"Factory Size","Process") );
                props.put("nid_text",m_sysMgr.translate(22,"Next ID","Process") );
                props.put("pc_text",m_sysMgr.translate(10,"Node ID","Process") );
                props.put("pid_text",m_sysMgr.translate(4,"pseudo ID","Process") );
                props.put("pngd_text",m_sysMgr.translate(18,"Last Pinged","Process") );
                props.put("exception_text",m_sysMgr.translate(9,"Exceptions","Process") );
                props.put("active_text",m_sysMgr.translate(5,"Active","Process") );
                props.put("accepting_text",m_sysMgr.translate(6,"Accepting","Process") );
                props.put("totmem_text",m_sysMgr.translate(8,"Total Memory","Process") );
                props.put("freemem_text",m_sysMgr.translate(16,"Free Memory","Process") );
                props.put("suspect_text",m_sysMgr.translate(23,"Suspect","Process") );
                props.put("died_text",m_sysMgr.translate(7,"Died","Process") );
                props.put("rogue_text",m_sysMgr.translate(15,"Rogue","Process") );
                props.put("clustersize_text",m_sysMgr.translate(14,"Cluster Size","Process") );
                props.put("shutd_link_text",m_sysMgr.translate(19,"Shutdown","Process") );
                props.put("restart_link_text", m_sysMgr.translate(12,"Restart","Process") );
                props.put("kill_link_text", m_sysMgr.translate(20,"Kill","Process") );
                props.put("purge_link_text", m_sysMgr.translate(13,"Purge","Process") );
                content = HTMLHelper.replacePropertiesInContent(content,props);
                sbufout.append(content);                
            }
            else if(page.equals("shutdownProcess"))
            {
                // DATA is passed through unchanged as the process identifier. The redirect goes to
                // svrURL plus the safe path plus the page name, keeping NOREFRESH.
                m_sysMgr.getProcessManager().shutdownProcess(request.getParameter("DATA"));
                response.sendRedirect(dataList.get("svrURL") + "" + m_sysMgr.getSafePath() + "?PAGE=processcontrol" + (request.getParameter("NOREFRESH")!=null?"&NOREFRESH=true":"" ));
            }            
            else if(page.equals("killProcess"))
            {
                m_sysMgr.getProcessManager().killProcess(request.getParameter("DATA"));
                response.sendRedirect(dataList.get("svrURL") + "" + m_sysMgr.getSafePath() + "?PAGE=processcontrol" + (request.getParameter("NOREFRESH")!=null?"&NOREFRESH=true":"" ));
            }
            else if(page.equals("startupProcess"))
            {
                m_sysMgr.getProcessManager().startUpProcess(request.getParameter("DATA"));
                // Unlike the other actions, startup redirects to the nodecontrol page rather than
                // back to processcontrol.
                response.sendRedirect(dataList.get("svrURL") + "" + m_sysMgr.getSafePath() + "?PAGE=nodecontrol"  + (request.getParameter("NOREFRESH")!=null?"&NOREFRESH=true":"" ));
            }
            else if(request.getParameter("PAGE").equals("restartProcess"))
            {
                m_sysMgr.getProcessManager().restartProcess(request.getParameter("DATA"));
                response.sendRedirect(dataList.get("svrURL") + "" + m_sysMgr.getSafePath() + "?PAGE=processcontrol" + (request.getParameter("NOREFRESH")!=null?"&NOREFRESH=true":"" ));
            }
        }
        catch(Exception ex)
        {
            // This also wraps URL-encoding errors, failed redirects and null lookups, keeping the
            // original as the cause.
            throw new SafeProcessManagerException(29, "There was an error while getting the ProcessPage portlet", ex);
        }
        // A page that matches no branch runs no action, sends no redirect and yields an empty
        // string.
        return sbufout.toString();
    }

    /**
     * Replaces the five characters that are special in HTML text and quoted attributes. For
     * example, "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". A null argument throws
     * NullPointerException.
     */
    private static String escapeHtml(String s) {
        // The starting capacity is the input length, and the buffer grows as entities lengthen the
        // text.
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
