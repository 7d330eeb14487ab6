/*
 * Static helpers that turn resource-manager data into markup and property sets for the management
 * pages. They build resource tags from ResourceManager info strings, a per-resource HTML table
 * with edit, delete and call links, pager links for a paged list, and two Properties views of the
 * current ResourceStats. Resource names, targets and attribute values pass through htmlEncode
 * before they reach the markup, and several classes used in getResourceInfo (t0, t1, c1, c3) are
 * defined by getStyle. Nothing is cached; each call reads SystemManager.INSTANCE and SafeStats
 * afresh.
 */
package com.lanlaria.safe.manager.resource;

import com.lanlaria.safe.exceptions.SafeEngineException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.objects.Resource;
import com.lanlaria.safe.stats.ResourceStats;
import com.lanlaria.safe.stats.SafeStats;
import com.lanlaria.utils.XString;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class ResourceHTMLHelper
{
  private static final String INTERNALVERSION = "1.0";

  /**
   * Private so the class is used only through its static methods.
   */
  private ResourceHTMLHelper()
  {
  }

  /**
   * Escapes the five characters special in HTML text and quoted attributes (&, <, >, double and
   * single quote); e.g. a<b becomes a&lt;b. A null input returns null.
   */
  private static String htmlEncode(String s)
  {
    if (s == null) {
      return null;
    }
    // The initial capacity is only a starting size; the buffer grows as entities lengthen the
    // text.
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Returns one style element with bold header-cell classes t0 and t1 and value-cell classes c1 to
   * c4, d3 and d4, which differ only in background shade.
   */
  public static String getStyle()
  {
    StringBuffer sbuf = new StringBuffer();
    sbuf.append("<style>.t0 {font: bolder 10pt tahoma;color: #666366;text-decoration:none;background-color: #EEEEEE;text-align: center;}");

    sbuf.append(".t1 {font: bolder 10pt tahoma;color: #666366;text-decoration:none;background-color: #F8F8F8;text-align: center;}");

    sbuf.append(".c1 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #E0E0E0;text-align: center;}");

    sbuf.append(".c2 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #EEEEEE;text-align: center;}");

    sbuf.append(".c3 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #F0F0F0;text-align: center;}");

    sbuf.append(".c4 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #F8F8F8;;text-align: center;}");

    sbuf.append(".d3 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #F0F0F0;text-align: center;}");

    sbuf.append(".d4 {font: 10pt tahoma;color: #666366;text-decoration:none;background-color: #F8F8F8;;text-align: center;}");

    sbuf.append("</style>");
    return sbuf.toString();
  }

  /**
   * Concatenates each named resource's tag in array order. Any exception, including a null array
   * or a failed lookup of one name, is wrapped in a SafeEngineException with code 10, so one bad
   * name loses the whole result.
   */
  public static String getResControl(String[] names)
    throws SafeException
  {
    try
    {
      StringBuffer returnData = new StringBuffer("");
      for (int i = 0; i < names.length; i++) {
        returnData.append(getResControl(names[i]));
      }
      return returnData.toString();
    } catch (Exception ex) {
      throw new SafeEngineException(10L, "Error getting resource Control", ex);
    }
  }

  /**
   * Builds one self-closing resource element: NAME holds the encoded resource name, and each info
   * entry adds an attribute from pieces 0 and 1 of the entry split on "="; e.g. PORT=8080 becomes
   * PORT="8080". Only the value is encoded, not the attribute name.
   */
  public static String getResControl(String rname)
    throws SafeException
  {
    StringBuffer returnData = new StringBuffer("<resource NAME=\"" + htmlEncode(rname) + "\" ");

    String con = "";
    String key = "";

    String[] list = SystemManager.INSTANCE.getResourceManager().getResourceInfo(rname);

    int colCnt = list.length;
    for (int i = 0; i < colCnt; i++) {
      String ele = list[i];
      key = XString.getSubstring(ele, 0, "=");
      con = XString.getSubstring(ele, 1, "=");
      // A missing key abandons the element and returns an empty string, dropping attributes
      // already appended, so the array version contributes nothing for this resource.
      if (key == null) {
        return "";
      }
      returnData.append(key + "=\"" + htmlEncode(con) + "\" ");
    }
    returnData.append(" />\n");
    return returnData.toString();
  }

  /**
   * Returns display-ready pairs: each *_text key holds a label from translate(id, default,
   * "Resource"), and its matching *_val key holds the count. The snapshot time is formatted by
   * localeDateTime, and the status is the translated Started or Stopped.
   */
  public static Properties getResourceStats()
  {
    ResourceStats resStats = SafeStats.getResourceStats();
    SystemManager sysMgr = SystemManager.INSTANCE;
    Properties props = new Properties();

    props.put("resources_title", sysMgr.translate(3, "Resource Manager", "Resource"));

    props.put("res_totals_text", sysMgr.translate(24, "Totals", "Resource"));
    props.put("devices_text", sysMgr.translate(15, "Devices", "Resource"));
    props.put("devices_val", Integer.toString(resStats.totalDevices()));
    props.put("workers_text", sysMgr.translate(16, "Workers", "Resource"));
    props.put("workers_val", Integer.toString(resStats.totalWorkers()));

    props.put("active_res_text", sysMgr.translate(25, "Currently Active", "Resource"));
    props.put("checked_out_text", sysMgr.translate(18, "Checked Out", "Resource"));
    props.put("checked_out_val", Integer.toString(resStats.totalCheckedOut()));
    props.put("reserved_text", sysMgr.translate(19, "Reserved", "Resource"));
    props.put("reserved_val", Integer.toString(resStats.totalReserved()));
    props.put("requested_text", sysMgr.translate(20, "Requested", "Resource"));
    props.put("requested_val", Integer.toString(resStats.totalRequested()));
    props.put("paused_text", sysMgr.translate(17, "Paused", "Resource"));
    props.put("paused_val", Integer.toString(resStats.totalPaused()));
    props.put("blocked_text", sysMgr.translate(26, "Blocked", "Resource"));
    props.put("blocked_val", Integer.toString(resStats.totalBlocked()));
    props.put("res_stats_text", sysMgr.translate(27, "Stats", "Resource"));
    props.put("last_update_text", sysMgr.translate(14, "Last Update", "Resource"));
    props.put("last_update_val", sysMgr.localeDateTime(resStats.getTimeAt()));
    props.put("res_status_text", sysMgr.translate(21, "Status", "Resource"));
    props.put("res_status_val", resStats.isRunning() ? sysMgr.translate(22, "Started", "Resource") : sysMgr.translate(23, "Stopped", "Resource"));

    return props;
  }

  /**
   * Same figures as getResourceStats, but keyed by fixed English labels such as Devices and
   * Checked Out, with an untranslated Started or Stopped.
   */
  public static Properties getResourceStatsAsProperties()
  {
    Properties prop = new Properties();
    ResourceStats resStats = SafeStats.getResourceStats();
    prop.setProperty("Devices", String.valueOf(resStats.totalDevices()));
    prop.setProperty("Workers", String.valueOf(resStats.totalWorkers()));
    prop.setProperty("Checked Out", String.valueOf(resStats.totalCheckedOut()));
    prop.setProperty("Reserved", String.valueOf(resStats.totalReserved()));
    prop.setProperty("Requested", String.valueOf(resStats.totalRequested()));
    prop.setProperty("Paused", String.valueOf(resStats.totalPaused()));
    prop.setProperty("Blocked", String.valueOf(resStats.totalBlocked()));
    prop.setProperty("Last Update", SystemManager.INSTANCE.localeDateTime(resStats.getTimeAt()));
    prop.setProperty("Status", resStats.isRunning() ? "Started" : "Stopped");
    return prop;
  }

  /**
   * Renders one resource as a four-column table: a title row with the name and translated edit and
   * delete links, labelled rows for target, port, connection count, maximum connections and
   * process ID, then one linked row per call. A null resource still yields the table with only its
   * closing spacer row.
   */
  public static String getResourceInfo(Resource rce)
    throws SafeException
  {
    String html = "<TABLE CELLSPACING=0 CELLPADDING=0 width=300>";
    if (rce != null) {
      String name = htmlEncode(rce.getName());
      // Edit opens in the rcalldata frame; delete targets the ou frame and runs the page's cS()
      // first, whose false return cancels the click.
      html = html + "<TR><TD class=tbold colspan=3>" + name + "</TD>" + "<TD class=tbold style='align: right;'>" + "<A HREF=\"" + SystemManager.INSTANCE.getSafePath() + "?PAGE=addresource&CMD=edit&NAME=" + name + "\" target=rcalldata " + "class=tbold>" + SystemManager.INSTANCE.translate(31, "edit", "Resource") + "</A>" + "&nbsp;" + "<A HREF=\"" + SystemManager.INSTANCE.getSafePath() + "?PAGE=delresource&NAME=" + name + "\" target=ou " + "onclick='return cS()' class=tbold>" + SystemManager.INSTANCE.translate(32, "del", "Resource") + "</A></TD></TR>";

      // The target goes through XString.splitWithDelimiter with 40 and a newline delimiter and is
      // then encoded. Newlines become <BR> only after encoding, so those tags are not escaped.
      String target = htmlEncode(XString.splitWithDelimiter(rce.getResourceName(), 40, "\n"));
      // htmlEncode returns null for null input, so the replacement is skipped in that case.
      if (target != null) {
        target = target.replaceAll("\n", "<BR>");
      }
      html = html + "<TR><TD class=t0>Target&nbsp;</TD><TD class=tbold width=5></TD>" + "<TD class=d1 colspan=2>" + target + "</TD></TR>";

      html = html + "<TR><TD class=t1>Port&nbsp;</TD><TD class=tbold width=5></TD>" + "<TD class=c3 colspan=2>&nbsp;" + rce.getServerPort() + "</TD></TR>";

      html = html + "<TR><TD class=t0>No Conn&nbsp;</TD><TD class=tbold width=5></TD>" + "<TD class=c1 colspan=2>&nbsp;" + rce.getConnections() + "</TD></TR>";

      html = html + "<TR><TD class=t1>Max No Conn&nbsp;</TD><TD class=tbold width=5></TD>" + "<TD class=c3 colspan=2>&nbsp;" + rce.getMaximumNumberOfConnections() + "</TD></TR>";

      html = html + "<TR><TD class=t0>Process ID&nbsp;</TD><TD class=tbold width=5></TD>" + "<TD class=c1 colspan=2>&nbsp;" + rce.getProcessID() + "</TD></TR>";

      // a flips before each row, so the first call row uses t1 with c3, the second t0 with c1, and
      // so on, striping the rows.
      int a = 0;
      Iterator i = rce.getCallVector().iterator();
      while (i.hasNext()) {
        // Call vector entries are read as Integer call IDs; the ID is both the link text and the
        // callid parameter.
        Integer cid = (Integer)i.next();
        if (a == 0) a = 1;
        else a = 0;
        html = html + "<TR><TD class=t" + a + ">Call&nbsp;</TD><TD class=tbold width=5></TD>" + "<TD class=c" + (a == 0 ? 1 : 3) + " colspan=2>&nbsp;" + "<a class=c" + (a == 0 ? 1 : 3) + " href=\"" + SystemManager.INSTANCE.getSafePath() + "?PAGE=callinfo&callid=" + cid + "\" target=\"rcalldata\">" + cid + "</a></TD></TR>";
      }

    }

    // Closing spacer row, written whether or not a resource was given.
    html = html + "<TR height=5><TD class=tbold></TD><TD class=tbold></TD><TD class=tbold></TD><TD class=tbold></TD></TR></TABLE>";
    return html;
  }

  /**
   * Builds pager links for len items shown size per page, with page as the 1-based current page;
   * each link calls DelayLoadNode(path, pageNumber, true) with a 1-based number. It returns an
   * empty string for fewer than two pages, and size must be non-zero because the page index
   * divides by it.
   */
  public static String pageHtml(int page, int size, int len, String path)
  {
    System.out.println("Page Size :" + size + " Page Len :" + len + ": page no :" + page);
    // Switches to a 0-based index for the arithmetic below.
    page--;

    int start = page * size;
    int end = start + size;

    // Rounds up; e.g. len 95 and size 10 give 10 pages.
    int numPages = (int)Math.ceil((double)len / size);

    // A page past the end is clamped to the last one: page 20 of those 10 pages gives start 90.
    if (start >= len) {
      start = (numPages - 1) * size;
    }
    // Recomputed from start so the index reflects any clamping; with start 90 it becomes 9.
    page = start / size;
    // A negative start, from len 0 or a requested page below 1, is raised to 0 after page has
    // already been derived from it.
    if (start < 0) start = 0;

    if (end > len) end = len;
    if (numPages < 0) numPages = 1;
    StringBuffer returnData = new StringBuffer();
    if (numPages > 1)
    {
      if (page > 0) {
        // page now holds the 0-based index, which equals the 1-based number of the previous page;
        // e.g. on page 3 this links to 2.
        returnData.append("<a href=\"javascript:DelayLoadNode('" + path + "','" + page + "',true);");
        returnData.append("\" class='ttb'>&lt;</a>&nbsp;&nbsp;");
      }

      int st = 0;

      int en = numPages;

      // With more than 11 pages, only an 11-page window shows: five before the current index and
      // five after, shifted to stay in range. E.g. with 30 pages, index 20 shows 16 to 26, index 0
      // shows 1 to 11, and index 29 shows 20 to 30.
      if (numPages > 11) {
        st = page - 5;
        en = page + 6;
        if (st < 0) {
          en -= st;
          st = 0;
        }
        if (en > numPages) {
          st -= en - numPages;
          en = numPages;
        }
      }

      // The 1.. shortcut appears only when the window starts at index 2 or later.
      if (st > 1) {
        returnData.append("<a href=\"javascript:DelayLoadNode('" + path + "','1',true);");
        returnData.append("\" class='ttb'>1..&nbsp;</a>&nbsp;");
      }

      for (int a = st; a < en; a++) {
        // The current page gets class ttr and no href, so it is not clickable.
        if (a == page) {
          returnData.append("<a class='ttr'>" + (a + 1) + "</a>&nbsp;");
        } else {
          returnData.append("<a href=\"javascript:DelayLoadNode('" + path + "','" + (a + 1) + "',true);");
          returnData.append("\" class='ttb'>" + (a + 1) + "</a>&nbsp;");
        }

      }

      // The ..N shortcut links to the last page when the window ends before it.
      if (en < numPages) {
        returnData.append("<a href=\"javascript:DelayLoadNode('" + path + "','" + numPages + "',true);");
        returnData.append("\" class='ttb'>..").append(numPages).append("&nbsp;").append("</a>&nbsp;");
      }

      // page + 2 turns the 0-based index into the 1-based number of the next page.
      if (page < numPages - 1) {
        returnData.append("&nbsp;&nbsp;<a href=\"javascript:DelayLoadNode('" + path + "','" + (page + 2) + "',true);");
        returnData.append("\" class='ttb'>&gt;</a>");
      }

    }

    return returnData.toString();
  }

  /**
   * Public-field holder with no methods; code that uses it sets and reads the fields directly.
   */
  public static class ResourceTreeObject
  {
    public String name;
    public boolean isAlias;
    public boolean paused;
    public boolean blocked;
    public boolean pausable;
    public String target;
    public Hashtable alias;
    public boolean isNode;
    public String path;
  }
}
