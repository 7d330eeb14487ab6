/*
 * Renders the queue administration pages of the web console for one request. The call-control,
 * archive and call-info pages load a theme HTML template, fill a Properties map with translated
 * labels and request values, substitute it into the template and return the markup. Other actions
 * are chosen by the PAGE request parameter: remove, kill and nudge act on one call,
 * purgeQueueStats clears statistics, and each then redirects; purgeQueue returns a short
 * confirmation page. Any exception is wrapped in a SafeQueueException with code 36.
 */
package com.lanlaria.safe.manager.queue;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeQueueException;
import com.lanlaria.safe.manager.interfaces.SafeServletPortletInterface;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.utils.ResourceServerSupport;
import com.lanlaria.safe.utils.html.HTMLHelper;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class QueuePagePortlet implements SafeServletPortletInterface
{
   /**
    * This is reassigned to the shared SystemManager on every call.
    */
   SystemManager m_sysMgr = null;

   @Override
   public String call(String page, Hashtable dataList, Object resourceServer, HttpServletRequest request, HttpServletResponse response) throws SafeException
   {
      StringBuffer sbufout = new StringBuffer();
      m_sysMgr = SystemManager.INSTANCE;
      try
      {
         // The defaults are page 0, the page size from dataList, filter 0 and order 1.
         if (page.equals("callcontrol"))
         {
            String priority = request.getParameter("PRIORITY");
            String callId = request.getParameter("CALLID");
            String pg = request.getParameter("PG");
            String size = request.getParameter("SZ");
            String filter = request.getParameter("FILTER");
            String order = request.getParameter("ORDER");
            if (pg == null)
               pg = "0";
            if (size == null)
               size = String.valueOf(dataList.get("pageSize"));
            if (filter == null)
               filter = "0";
            if (order == null)
               order = "1";
            // The priority changes only when both parameters are present; a non-numeric value
            // throws and is wrapped below.
            if (priority != null && callId != null)
            {
               // need to update the call info with the new priority
               m_sysMgr.getResourceManager().updatePriority(Integer.parseInt(callId), Integer.parseInt(priority));
            }
            // The template is the theme directory plus /html/callcontrol.html, decoded with the
            // platform default charset.
            String content = new String(ResourceServerSupport.getBytes(m_sysMgr.getTheme() + "/html/callcontrol.html",SystemManager.INSTANCE.getResourceServer()));
            Properties props = new Properties();
            /* Keep data if passed in */
            if (request.getParameter("DATA") != null && request.getParameter("DATA").length() > 0)
            {
               // The refresh tag is the slowRefresh prefix plus a query string that keeps paging,
               // filter and order, closed by the quote and bracket before langMeta. The values are
               // URL-encoded as UTF-8 so they survive inside the link.
               props.put("metadata", dataList.get("slowRefresh") + "callcontrol" + "&DATA=" + URLEncoder.encode(request.getParameter("DATA"), "UTF-8") + "&PG=" + URLEncoder.encode(pg, "UTF-8") + "&SZ=" + URLEncoder.encode(size, "UTF-8") + "&FILTER=" + URLEncoder.encode(filter, "UTF-8") + "&ORDER=" + URLEncoder.encode(order, "UTF-8") + "\">" + dataList.get("langMeta"));
            } else
            {
               props.put("metadata", dataList.get("slowRefresh") + "callcontrol" + "&PG=" + URLEncoder.encode(pg, "UTF-8") + "&SZ=" + URLEncoder.encode(size, "UTF-8") + "&FILTER=" + URLEncoder.encode(filter, "UTF-8") + "&ORDER=" + URLEncoder.encode(order, "UTF-8") + "\">" + dataList.get("langMeta"));
            }
            // Order "1" shows the up arrow; any other value shows the down arrow.
            if (order.equals("1"))
            {
               props.put("order_image", "sort_up.gif");
            } else
            {
               props.put("order_image", "sort_down.gif");
            }
            // This builds eight filter options numbered 0 to 7 and marks the one equal to the
            // filter as SELECTED.
            for (int fi = 0; fi < 8; fi++)
            {
               if (filter.equals(String.valueOf(fi)))
               {
                  props.put("filter_select_" + fi, "SELECTED");
               } else
               {
                  props.put("filter_select_" + fi, " ");
               }
               // The label's text code is 16 plus the index; for example, option 3 uses 19, while
               // option 7 uses 26.
               int code=16 + fi;
               if (fi==7) {
                 code=26;  // the run-at status text is not next to the other status texts
               }
               props.put("filter_text_" + fi, m_sysMgr.translate(code, String.valueOf(fi), "Call"));
            }
            String progress = request.getParameter("DATA");
            if (progress == null)
            {
               progress = "";
            }
            // dataList must contain "norefresh", or equals throws and the request fails through
            // the catch below.
            props.put("refresh_attr", dataList.get("norefresh").equals("true") ? "NOREFRESH" : "REFRESH");
            // Values taken from the request are HTML-escaped before going into the template.
            props.put("filter_val", escapeHtml(filter));
            props.put("progress_val", escapeHtml(progress));
            props.put("order_val", escapeHtml(order));
            // The toggle value is "0" when order is "1" and "1" for anything else, so the header
            // link flips the sort.
            props.put("order_val_toggle", order.equals("1") ? "0" : "1");
            props.put("page_val", escapeHtml(pg));
            props.put("pageSize_val", escapeHtml(size));
            props.put("callcontrol_title", m_sysMgr.translate(1, "Call Control", "Call"));
            props.put("view_archive_text", m_sysMgr.translate(12, "View Call Archive", "Call"));
            props.put("ID_text", m_sysMgr.translate(28, "ID", "Call"));
            props.put("name_text", m_sysMgr.translate(3, "Name", "Call"));
            props.put("status_text", m_sysMgr.translate(7, "Status", "Call"));
            props.put("type_text", m_sysMgr.translate(4, "Type", "Call"));
            props.put("%_text", m_sysMgr.translate(35, "%", "Call"));
            props.put("timeout_text", m_sysMgr.translate(8, "TimeOut", "Call"));
            props.put("resource_text", m_sysMgr.translate(9, "Resource", "Call"));
            props.put("push_text", m_sysMgr.translate(5, "Push", "Call"));
            props.put("del_text", m_sysMgr.translate(10, "Del", "Call"));
            props.put("kill_text", m_sysMgr.translate(6, "Kill", "Call"));
            props.put("exception_text", m_sysMgr.translate(11, "Call Status/Exception", "Call"));
            props.put("priority_text", m_sysMgr.translate(25, "Priority", "Call"));
            props.put("timestamp_text", m_sysMgr.translate(34, "End Time", "Call"));
            props.put("low_text", m_sysMgr.translate(35, "Low", "Queue"));
            props.put("normal_text", m_sysMgr.translate(36, "Normal", "Queue"));
            props.put("high_text", m_sysMgr.translate(37, "High", "Queue"));
            props.put("prev_page_text", m_sysMgr.translate(23, "Previous", "Call"));
            props.put("next_page_text", m_sysMgr.translate(24, "Next", "Call"));
            // The queue list is fetched already filtered and ordered; DATA is passed through raw
            // and may be null.
            props.put("xmldata", QueueHTMLHelper.getCallControl(m_sysMgr.getQueueManager().getQueueList(filter, order), request.getParameter("DATA"), pg, size));
            props.put("safepath", SystemManager.INSTANCE.getSafePath());
            content = HTMLHelper.replacePropertiesInContent(content, props);
            // ##NF## placeholders left in the filled template become the translated "Not Found"
            // text.
            content = content.replaceAll("##NF##", m_sysMgr.translate(50, "Not Found", "Call"));
            sbufout.append(content);
         } else if (page.equals("callarchive"))
         {
            // The archive page pages the same way but has no filter or order.
            String pg = request.getParameter("PG");
            String size = request.getParameter("SZ");
            if (pg == null)
               pg = "0";
            if (size == null)
               size = String.valueOf(dataList.get("pageSize"));
            String content = new String(ResourceServerSupport.getBytes(m_sysMgr.getTheme() + "/html/callarchive.html",SystemManager.INSTANCE.getResourceServer()));
            Properties props = new Properties();
            props.put("metadata", dataList.get("langMeta"));
            props.put("page_val", escapeHtml(pg));
            props.put("pageSize_val", escapeHtml(size));
            props.put("prev_page_text", m_sysMgr.translate(23, "Previous", "Call"));
            props.put("next_page_text", m_sysMgr.translate(24, "Next", "Call"));
            props.put("callarchive_title", m_sysMgr.translate(13, "Call Archive", "Call"));
            props.put("name_text", m_sysMgr.translate(3, "Name", "Call"));
            props.put("status_text", m_sysMgr.translate(7, "Status", "Call"));
            props.put("exception_text", m_sysMgr.translate(11, "Call Status/Exception", "Call"));
            props.put("timestamp_text", m_sysMgr.translate(34, "End Time", "Call"));
            props.put("date_logged", m_sysMgr.translate(14, "DateLogged", "Call"));
            props.put("xmldata", QueueHTMLHelper.getArchiveCallStats(pg, size));
            props.put("safepath", SystemManager.INSTANCE.getSafePath());
            content = HTMLHelper.replacePropertiesInContent(content, props);
            content = content.replaceAll("##NF##", m_sysMgr.translate(50, "Not Found", "Call"));
            sbufout.append(content);
         } else if (page.equals("callinfo"))
         {
            String content = new String(ResourceServerSupport.getBytes(m_sysMgr.getTheme() + "/html/callinfo.html",SystemManager.INSTANCE.getResourceServer()));
            Properties props = new Properties();
            props.put("metadata", dataList.get("langMeta"));
            props.put("callinfo_title", m_sysMgr.translate(2, "Call Details", "Call"));
            props.put("timeout_text", m_sysMgr.translate(27, "Timeouts", "Call"));
            props.put("CallID_text", m_sysMgr.translate(28, "ID", "Call"));
            props.put("CallName_text", m_sysMgr.translate(3, "Name", "Call"));
            props.put("CallStatus_text", m_sysMgr.translate(7, "Status", "Call"));
            props.put("CurrentFunction_text", m_sysMgr.translate(29, "CurrentFunction", "Call"));
            props.put("Retry_text", m_sysMgr.translate(30, "Retry", "Call"));
            props.put("ProcessID_text", m_sysMgr.translate(31, "ProcessID", "Call"));
            props.put("Timeout_text", m_sysMgr.translate(8, "Timeout", "Call"));
            props.put("Resources_text", m_sysMgr.translate(32, "Resources", "Call"));
            props.put("Progress_text", m_sysMgr.translate(33, "Progress", "Call"));
            props.put("Status_text", m_sysMgr.translate(7, "Status", "Call"));
            props.put("Finished_text", m_sysMgr.translate(22, "Finished", "Call"));
            props.put("Priority_text", m_sysMgr.translate(25, "Priority", "Call"));
            props.put("CallTimestamp_text", m_sysMgr.translate(34, "End Time", "Call"));
            // The callid parameter is required and trimmed; if it is missing or non-numeric the
            // exception is wrapped below. putAll lets the call's values override any label with
            // the same key.
            Properties values = QueueHTMLHelper.getInfo(Integer.parseInt(request.getParameter("callid").trim()));
            props.putAll(values);
            props.put("xmldata", QueueHTMLHelper.getResourceInfo(m_sysMgr.getResourceManager().getTimeoutsForCall(Integer.parseInt(request.getParameter("callid").trim()))));
            props.put("safepath", SystemManager.INSTANCE.getSafePath());
            content = HTMLHelper.replacePropertiesInContent(content, props);
            content = content.replaceAll("##NF##", m_sysMgr.translate(50, "Not Found", "Call"));
            sbufout.append(content);
         } else if (request.getParameter("PAGE").equals("removeCall"))
         {
            m_sysMgr.getQueueManager().purgeCall(Integer.parseInt(request.getParameter("DATA")));
            // The redirect returns to call control with PG, SZ and FILTER copied raw and NOREFRESH
            // reduced to true; ORDER is not carried over. The returned string stays empty.
            response.sendRedirect(dataList.get("svrURL") + "" + m_sysMgr.getSafePath() + "?PAGE=callcontrol" + (request.getParameter("PG") != null ? "&PG=" + request.getParameter("PG") : "") + (request.getParameter("SZ") != null ? "&SZ=" + request.getParameter("SZ") : "") + (request.getParameter("FILTER") != null ? "&FILTER=" + request.getParameter("FILTER") : "") + (request.getParameter("NOREFRESH") != null ? "&NOREFRESH=true" : ""));
         } else if (request.getParameter("PAGE").equals("killCall"))
         {
            m_sysMgr.getQueueManager().killCall(Integer.parseInt(request.getParameter("DATA")));
            response.sendRedirect(dataList.get("svrURL") + "" + m_sysMgr.getSafePath() + "?PAGE=callcontrol" + (request.getParameter("PG") != null ? "&PG=" + request.getParameter("PG") : "") + (request.getParameter("SZ") != null ? "&SZ=" + request.getParameter("SZ") : "") + (request.getParameter("FILTER") != null ? "&FILTER=" + request.getParameter("FILTER") : "") + (request.getParameter("NOREFRESH") != null ? "&NOREFRESH=true" : ""));
         } else if (request.getParameter("PAGE").equals("nudgeCall"))
         {
            m_sysMgr.getQueueManager().nudgeCall(Integer.parseInt(request.getParameter("DATA")));
            response.sendRedirect(dataList.get("svrURL") + "" + m_sysMgr.getSafePath() + "?PAGE=callcontrol" + (request.getParameter("PG") != null ? "&PG=" + request.getParameter("PG") : "") + (request.getParameter("SZ") != null ? "&SZ=" + request.getParameter("SZ") : "") + (request.getParameter("FILTER") != null ? "&FILTER=" + request.getParameter("FILTER") : "") + (request.getParameter("NOREFRESH") != null ? "&NOREFRESH=true" : ""));
         } else if (request.getParameter("PAGE").equals("purgeQueueStats"))
         {
            m_sysMgr.getQueueManager().purgeQueueStats();
            // After the statistics are cleared, the browser goes to the status page.
            response.sendRedirect(dataList.get("svrURL") + "" + m_sysMgr.getSafePath() + "?PAGE=status");
         } else if (request.getParameter("PAGE").equals("purgeQueue"))
         {
            m_sysMgr.getQueueManager().purgeQueue();
            // purgeQueue does not redirect; it returns a minimal page with a translated heading.
            sbufout.append("<html>" + dataList.get("langMeta") + "<body><H1>" + m_sysMgr.translate(2, "Queue Purge", "Queue") + "</H1>");
            sbufout.append("</body></html>");
         }
      } catch (Exception ex)
      {
         throw new SafeQueueException(36, "There was an error while getting the queuePage portlet", ex);
      }
      // The result is empty for the redirecting branches and for an unmatched PAGE value.
      return sbufout.toString();
   }

   /**
    * This escapes the five HTML-significant characters, so "a<b" becomes "a&lt;b"; null returns
    * null.
    */
   private static String escapeHtml(String s)
   {
      if (s == null)
         return null;
      StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         switch (c)
         {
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

}
