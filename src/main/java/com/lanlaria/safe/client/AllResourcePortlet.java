/*
 * Builds the HTML for the resource browser and picks one of three pages by the page argument.
 * "Tree" returns a full document that loads the theme's stylesheet and tree script, defines
 * delete-confirmation functions and writes the whole resource tree from the root plus a legend.
 * "TreeNode" returns a frameset that loads the Tree page in its left frame. "TreeNodeData" returns
 * only the child markup of the node named by the request's id, for a given page. Every page reads
 * its paths, theme and translated text from the shared SystemManager singleton.
 */
package com.lanlaria.safe.client;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.interfaces.SafeServletPortletInterface;
import com.lanlaria.safe.manager.system.SystemManager;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Used to browse resources and query them.
 */
public class AllResourcePortlet implements SafeServletPortletInterface
{
    /**
     * The shared singleton, reused across calls; every path, theme and translation on these pages
     * comes from it.
     */
    SystemManager m_sysMgr = SystemManager.INSTANCE;
    
    /**
     * page must not be null, because page.equals is called on it first; any name other than the
     * three handled ones falls through and yields an empty string.
     */
    public String call(final String page,final Hashtable dataList,final Object userData,
                        HttpServletRequest req, HttpServletResponse resp)throws SafeException
    {
       StringBuffer sbufout = new StringBuffer();
       
       if(page.equals("Tree"))
       {
           sbufout.append("<html>");
           sbufout.append("<head>");
           // Theme files are fetched through the safe path with the theme in the THEME parameter,
           // so a path "/safe" with theme "blue" gives
           // "/safe?THEME=blue/html/resourceclientstyle.css".
           sbufout.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + m_sysMgr.getSafePath() + "?THEME=" + m_sysMgr.getTheme() + "/html/resourceclientstyle.css\">");
           
           sbufout.append("<script>\n");
           sbufout.append("<!--\n");
           sbufout.append("var serverPath='"+ m_sysMgr.getSafePath() +"';\n");
           sbufout.append("var theme='"+ m_sysMgr.getTheme() +"'\n");
           // Asks twice and returns true only when both confirms are accepted; cancelling the
           // first returns false without showing the second.
           sbufout.append("function doublecS()\n");
           sbufout.append("{\n");
           sbufout.append("var first=false;\n");
           sbufout.append("first = confirm(\"" + m_sysMgr.translate(59,"Are you sure you wish to delete this item?","SafeEngine") +"\");\n");
           sbufout.append("if (first) {\n");
           sbufout.append("return confirm(\"" + m_sysMgr.translate(67,"IF YOU CONTINUE ALL DATA WILL BE UNRECOVERABLE. Are you Sure?","SafeEngine") +"\");\n");
           sbufout.append("} else {\n");
           sbufout.append("return false;\n");
           sbufout.append("}\n");
           sbufout.append("}\n");
           // A single-confirm variant of the function above, using the same translated message.
           sbufout.append("function cS()\n");
           sbufout.append("{\n");
           sbufout.append("return confirm(\"" + m_sysMgr.translate(59,"Are you sure you wish to delete this item?","SafeEngine") +"\");\n");
           sbufout.append("}\n");
           sbufout.append("//-->\n");
           sbufout.append("</script>\n");
           
           // The tree markup calls Toggle and DelayLoadNode, and neither is defined by the inline
           // script above.
           sbufout.append("<script language=\"javascript\" type=\"text/javascript\" src=\"" + m_sysMgr.getSafePath() + "?THEME=" + m_sysMgr.getTheme() + "/html/TreeToggle.js\"></script>");
           sbufout.append("</head>");
           sbufout.append("<body class=tb>");
           
           
           // A null id with page -1 fetches from the root. WriteNode(true,true,false) writes the
           // root row and its direct children. Because of delayLoad, deeper branches flagged as
           // nodes are not written now; they wait for DelayLoadNode.
           TreeNodeInterface tn =  m_sysMgr.getResourceManager().getAllResourcesByPath(null,-1);
           sbufout.append(tn.WriteNode(true,true,false));
           sbufout.append("<table cellspacing=0 cellpadding=0>"); 
           // The legend matches the checkbox classes TreeNode writes: tc0 for pause and tc1 for
           // block.
           sbufout.append("<TR><TD style=\"font: bolder;\">Key</TD></TR>");
           sbufout.append("<TR><TD class=tc0><input class=tc0 type=checkbox readonly>&nbsp;</TD><TD>-").append(m_sysMgr.translate(29,"Pause","Resource")).append("</TD><TD width=10></TD>");
           sbufout.append("<TD class=tc1><input class=tc1 type=checkbox readonly>&nbsp;</TD><TD>-").append(m_sysMgr.translate(30,"Block","Resource")).append("</TD></TR></TABLE>");
           sbufout.append("</body>");
           sbufout.append("</html>");
       }
       else if (page.equals("TreeNode"))
       {    
           // The left column is 425 pixels wide, enough for the 400-pixel rows TreeNode writes.
           // The right side is split 33% to the top for rdata and the rest to rcalldata; neither
           // frame has a src, so both start empty.
           sbufout.append("<HTML><FRAMESET cols=\"425,*\" border=\"0\">");
           sbufout.append("<frame src=\"").append(m_sysMgr.getSafePath()).append("?PAGE=Tree\" name=\"rinfo\" frameborder=\"0\" noresize scrolling=\"auto\">");
           sbufout.append("<frameset rows=\"33%,*\" border=0>");
           sbufout.append("<frame name=\"rdata\" frameborder=\"0\" noresize scrolling=\"auto\">");
           sbufout.append("<frame name=\"rcalldata\" frameborder=\"0\" noresize scrolling=\"auto\">");
           sbufout.append("</frameset></frameset>");
           sbufout.append("</html>");
          
       }
       else if(page.equals("TreeNodeData"))
       {
           // Handles the partial request made by delay loading: id picks the node and pg picks the
           // page.
           String id = req.getParameter("id");
           
           String p = req.getParameter("pg");
           // A missing pg means -1, the same default TreeNode passes. A non-numeric value makes
           // Integer.parseInt throw NumberFormatException out of this method.
           int pg=-1;
           if (p != null)
                pg = Integer.parseInt(p);
            
           TreeNodeInterface tn =  m_sysMgr.getResourceManager().getAllResourcesByPath(id,pg);
           // ignoreParent true writes no row and no wrapping div for this node, only its
           // children's markup. The method returns here without building sbufout.
           String data = tn.WriteNode(true,true,true);
           return data;
       }
       return sbufout.toString();
    }    
}
