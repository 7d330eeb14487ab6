/*
 * Renders one resource tree entry as a 400-pixel HTML table row, followed by a div that holds its
 * children, and recurses through each child's WriteNode. The row shows plus/minus and open/closed
 * folder images, or a spacer and icon for leaves, then the name, a refresh link, pause and block
 * checkboxes and raw delete and add markup. Browser-side Toggle and DelayLoadNode calls are keyed
 * by the escaped guid. All display data comes from fields filled through the setters before
 * WriteNode runs. The guid is escaped for HTML attributes and for JavaScript strings.
 */
package com.lanlaria.safe.client;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TreeNode implements TreeNodeInterface
{
    /**
     * Shared by every node; encoding names the charset URLEncoder uses for the checkbox values.
     */
    private static int num=0;
    private static String encoding="UTF-8";
    
    private String  guid;
    private String  name;
    private String  url;
    private String  addurl;
    private String  delurl;
    private String  imageClosed;
    private String  imageOpen;
    private String  icon;
    private boolean isAlias;
    private boolean paused;
    private boolean blocked;
    private boolean pausable;
    private String  target;
    private String  themePath;
    private Map     alias;
    private boolean isNode;
    private String  path;
    /**
     * Stays null until setChildren is called; WriteNode treats null and empty the same way.
     */
    private List    children = null;
    private boolean expanded;
    private boolean isPaged;
    private String  plusImg;
    private String  minusImg;
    private boolean noRefresh=false;
    private String  vertImg;
    /**
     * Passed as the second argument of every DelayLoadNode call. The default of -1 matches the
     * portlet's default when pg is absent.
     */
    private int page=-1;
    /**
     * Depth used for the indent: 25 pixels per level, and each row's spacer shrinks by the same
     * amount.
     */
    private int level;
    
    /**
     * Null path or name become "" before the guid is built as path + ":" + name, so path "a" with
     * name "b" gives the guid "a:b".
     */
    public TreeNode(String path,String name)
    {
        if (path ==null) path="";
        if (name ==null) name="";
        
        this.path  = path; 
        this.name  = name;
        this.guid  = path+":"+name;
        
    }
    
    /**
     * Unlike the path/name constructor, this one keeps nulls as given. A null guid suppresses the
     * child div and the toggle link in WriteNode.
     */
    public TreeNode(String guid,String name,String url,String imageOpen,String imageClosed)
    {
        this.guid         = guid;
        this.name         = name;
        this.url          = url;
        this.imageOpen    = imageOpen;
        this.imageClosed  = imageClosed;
        this.expanded     = false;
        
    }
    
    /**
     * Control flags: delayLoad makes collapsed nodes fetch children from the server. dochildren
     * forces this node's own children to be written. ignoreParent omits this node's row and
     * wrapper div so only the children markup is returned. Children are always written with
     * dochildren and ignoreParent false.
     */
    public String WriteNode(boolean delayLoad,boolean dochildren,boolean ignoreParent)
    {
        StringBuffer writer = new StringBuffer();
        
        // The plus image shows while collapsed and the minus image while expanded.
        String pStatus = "block";
        String mStatus = "none";
        String vStatus = "none";
        
        if (expanded )
        {
            pStatus = "none";
            mStatus = "block";
            vStatus = "none";
        }
        
        // The child div is hidden unless the node is expanded, so a collapsed node's children are
        // in the page but invisible until toggled.
        String displayChild = "block";
        if (!expanded)
            displayChild = "none";
        
        // The guid appears both inside HTML attributes and inside single-quoted JavaScript strings
        // within href attributes, so each context gets its own escaped form.
        String guidAttr = htmlEscape(guid);
        String guidJs = jsEscape(guid);
        String nameHtml = htmlEscape(name);
        
        String expand = "";
        
        if (guid != null)
        {    
            // With a null guid, expand stays "" and every link in the row gets an empty href.
            expand = "javascript:Toggle('"+guidJs+"');";
            
            // collapsed nodes fetch their children from the server when opened
            if (!expanded && delayLoad)
                expand = "javascript:DelayLoadNode('"+guidJs+"','"+ page +"');";    
        }
        // Everything up to the matching closing table is the node's own row, skipped entirely when
        // ignoreParent is set.
        if (!ignoreParent)
        {
            writer.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"400\"><tr>\n"); 
            
            // Level 2, for example, gives a 50-pixel blank cell before the images.
            if (level > 0)
                writer.append("<td width=\""+ 25*level +"\">&nbsp;</td>");
            
            //PlusMinusImage
            writer.append("<td width=\"25\">");
        
            // Treated as a leaf only when not flagged as a node and it has no children. A leaf
            // gets the vertical spacer instead of plus/minus and its icon, or the spacer again
            // when the icon is null or empty.
            if (!this.isNode  && (children == null || children.size() <= 0))
            {
                writer.append("<img src='").append(vertImg).append("' hspace='0' vspace='0' border='0'/>");
                writer.append("</td>\n");
                writer.append("<td width=\"25\">");
                
                if (icon != null && icon.length() > 0)    
                    writer.append("<img src='").append(icon).append("' hspace='0' vspace='0' border='0'/>");
                else
                    writer.append("<img src='").append(vertImg).append("' hspace='0' vspace='0' border='0'/>");
                        
            }
            else
            {
                
                    // The plus image (PO) and minus image (PC) sit in the same cell; only one is
                    // displayed at a time, as set by pStatus and mStatus.
                    writer.append("<a id=\"P").append(guidAttr).append("\" href=\"").append(expand).append("\">");
                        writer.append("<img id=\"PO").append(guidAttr).append("\" style='display:").append(pStatus).append("' src='").append(plusImg).append("' hspace='0' vspace='0' border='0'/>");
                    writer.append("</a>");
                    writer.append("<a id=\"P").append(guidAttr).append("\" href=\"").append(expand).append("\">");
                        writer.append("<img id=\"PC").append(guidAttr).append("\" style='display:").append(mStatus).append("' "+"src='"+minusImg).append("' hspace='0' vspace='0' border='0'/>");
                    writer.append("</a>");
                
                writer.append("</td>\n");
                // The open (O) and closed (C) folder images use the same expand link, and expanded
                // decides which is displayed.
                writer.append("<td width=\"25\"><a id=\"I").append(guidAttr).append("\" href=\"").append(expand).append("\">\n");
                        writer.append("<img id='O"+guidAttr).append("' style='display:").append( expanded ? "block" : "none").append("' src='").append(imageOpen).append("' hspace='0' vspace='0' border='0'/>");
                        writer.append("<img id='C"+guidAttr).append("' style='display:").append( expanded ? "none" : "block").append("' src='").append(imageClosed).append("' hspace='0' vspace='0' border='0'/>");
                    writer.append("</a>");
                
            }
            
            writer.append("</td>\n");   
            //End
            
            //Row Name
            writer.append("<td width=\"150\" nowrap=\"true\">");
      
                                
                // url is appended as raw markup, and "</a>" follows the name, so url must itself
                // carry the opening anchor tag. The name is HTML-escaped.
                if (url != null)
                    writer.append(url).append(nameHtml).append("</a>");
                else
                    writer.append("<div class=\"txt\">").append(nameHtml);
                
                // Only branches get a refresh link. By default it reloads the node through
                // DelayLoadNode with a third argument of true. With noRefresh set, it reloads the
                // whole document instead.
                if (isNode || (children != null && children.size() > 0))
                    if (!noRefresh)
                        writer.append("&nbsp;<a href=\"javascript:DelayLoadNode('"+guidJs+"','"+ page +"',true);\"><img src='"+ themePath  +"/graphics/refresh.gif' hspace='0' vspace='0' border='0'></a>");
                    else
                        writer.append("&nbsp;<a href=\"javascript:document.location.reload();\"><img src='"+ themePath  +"/graphics/refresh.gif' hspace='0' vspace='0' border='0'></a>");
                
            writer.append("</div>").append("</td>\n");
                
            //End Row
            
            if (isNode)  
                writer.append("<td width=\""+ (150-25*level) +"\"></td>");
            
            else{
                // Both spacer choices give the same total width: a node gets 150-25*level, and a
                // leaf gets 100-25*level plus two 25-pixel checkbox cells. At level 1 both come to
                // 125.
                String isPaused  = isPaused()  ? "checked='true'" : "";
                String isBlocked = isBlocked() ? "checked='true'" : "";
                writer.append("<td width=\""+ (100-25*level) +"\"></td>");
                
                // Each checkbox value is the name URL-encoded with the static encoding. Any
                // exception while building these cells, including one from a null name, is printed
                // and the row goes on; a pause cell already appended stays.
                try{
                    // The pause box is disabled when the node is not pausable; the block box has
                    // no such condition.
                    writer.append("<td width=\"25\" class=\"tc0\"><input class=\"tc0\" onclick='clickedPause(this)' "+ isPaused + " type=checkbox name=\"pause\" id='pause"+ guidAttr +"'" + ((!isPausable()) ?" disabled=\"disabled\"" : "") + " value='" + URLEncoder.encode(name,encoding)  +"'></td>");                
                    writer.append( "<td width=\"25\" class=\"tc1\"><input class=\"tc1\" onclick='clickedBlock(this)' "+ isBlocked +" type=checkbox name=\"block\" id='block"+ guidAttr + "' value='"+ URLEncoder.encode(name,encoding)  +"'></td>");
                
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
                
            writer.append("<td width=\"25\" class=\"txtr\">");

                // delurl and addurl are raw markup. When null or empty, a non-breaking space keeps
                // the cell.
                if (delurl != null && delurl.length() > 0)
                    writer.append(delurl);
                else
                    writer.append("&nbsp;");
                
            writer.append("</td><td width=\"25\" class=\"txt\">");
                
                if (addurl != null && addurl.length() > 0)
                    writer.append(addurl);
                else
                    writer.append("&nbsp;");
                
            writer.append("</td></tr></table>");
                    
        }
        
        // The children wrapper id is "D" plus the escaped guid, the same suffix used by the P, PO,
        // PC, I, O and C elements.
        if (guid!=null){
            
            if (!ignoreParent)
                writer.append("<div style=\"display:"+ displayChild).append(";\" id=\"D"+ guidAttr).append("\">\n");
            
            // Children are written when the list is non-null and delay loading is off, or
            // dochildren is set, or this is a non-node with children. So under delayLoad, a node
            // flagged isNode writes its children only at the top-level call, and deeper ones wait
            // for DelayLoadNode.
            if ((!delayLoad || dochildren || (children != null && children.size() > 0 && !isNode)) && children != null)
            {
                Iterator i = children.iterator();
                while (i.hasNext())
                {
                    // Every list element must implement TreeNodeInterface, or the cast throws
                    // ClassCastException. SearchNode entries render as paging controls here.
                    writer.append(((TreeNodeInterface)i.next()).WriteNode(delayLoad,false,false));
                } 
            }
            if (!ignoreParent)
                writer.append("</div>\n");
        }
        
        return writer.toString();
    }
    
    /**
     * Null gives null. The five markup characters become entities, e.g. "a<b" becomes "a&lt;b".
     */
    private static String htmlEscape(String s)
    {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }
    
    private static String jsEscape(String s)
    {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c == '%' || c < 0x20 || c == '\u2028' || c == '\u2029')
            {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) sb.append('0');
                sb.append(hex);
            }
            else
                sb.append(c);
        }
        return sb.toString();
    }
    
    public void setLevel(int level)
    {
        this.level = level;
    }
    
    public String getGuid()
    {
        return this.guid; 
    }
    
    public void setPlusImg(String plusImg)
    {
        this.plusImg = plusImg;
    }
    
    public void setMinusImg(String minusImg)
    {
        this.minusImg = minusImg;
    }
    
    public void setVertImg(String vertImg)
    {
        this.vertImg = vertImg;
    }
    
    /**
     * Returns the stored list itself, so callers can add children through it, as TreeTestClient
     * does.
     */
    public List getChildren()
    {
        return children;
    }
    
    public void setChildren(List children)
    {
        this.children = children;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public void setPath(String path)
    {
        this.path = path;
    }
    
    public String getPath()
    {
        return this.path;
    }
    
    public void setIcon(String icon)
    {
        this.icon = icon;
    }
    
    public String getIcon()
    {
        return this.icon;
    }
    
    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }
    
    public boolean isPaused(){
        return this.paused;
    }
    
    public void setPausable(boolean pausable)
    {
        this.pausable = pausable;
    }
    
    public boolean isPausable(){
        return this.pausable;
    }
    
    public void setBlocked(boolean blocked)
    {
        this.blocked = blocked;
    }
    
    public boolean isBlocked(){
        return this.blocked;
    }
    
    public void setNode(boolean isNode)
    {
        this.isNode = isNode;
    }
    
    public boolean isNode(){
        return this.isNode;
    }
    
    public void setAliases(Map alias)
    {
        this.alias = alias;
    }
    
    public Map getAliases()
    {
        return this.alias;
    }
    
    public void setAlias(boolean alias)
    {
       this.isAlias = alias; 
    }
    
    public boolean isAlias()
    {
        return this.isAlias;
    }
    
    public void setTarget(String target)
    {
        this.target = target;
    }
    
    public String getTarger()
    {
        return this.target;
    }
    
    public void setUrl(String url)
    {
        this.url = url;   
    }
    
    public String getUrl()
    {
        return this.url;
    }
    
    public void setThemePath(String themePath)
    {
        this.themePath = themePath;
    }
    
    public String getThemePath()
    {
        return this.themePath;
    }
    
    public void setImageClosed(String imageClosed)
    {
        this.imageClosed =  imageClosed;
    }
    
    public String getImageClosed()
    {
        return this.imageClosed;
    }

    public void setImageOpen(String imageOpen)
    {
        this.imageOpen = imageOpen;
    }
    
    public String getImageOpen()
    {
        return this.imageOpen;
    }
    
    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }
    
    public boolean isExpanded()
    {
        return this.expanded;
    }
    
    public void setAddUrl(String addUrl)
    {
        this.addurl = addUrl;
    }
    
    public void setDelUrl(String delUrl)
    {
        this.delurl = delUrl;
    }
    
    public String getAddUrl()
    {
        return this.addurl;
    }
    
    public String getDelUrl()
    {
        return this.delurl;
    }
    
    /**
     * Used only in the DelayLoadNode calls; it changes no other markup.
     */
    public void setPage(int page)
    {
        this.page = page;
    }
    
    public int getPage()
    {
        return this.page;
    }
    
    public void setNoRefresh(boolean noRefresh)
    {
        this.noRefresh = noRefresh;
    }
    
    public void setPaged(boolean isPaged)
    {
        this.isPaged = isPaged;
    }

    public boolean isPaged()
    {
        return this.isPaged;
    }

}
