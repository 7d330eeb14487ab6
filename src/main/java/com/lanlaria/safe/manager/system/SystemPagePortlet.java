/*
 * Renders the system section's admin pages as HTML strings. call picks a branch by page name,
 * loads a themed HTML template or XSL stylesheet, fills placeholders from Properties built out of
 * dataList, the request and translated texts, and returns the result. Template pages are read
 * through SystemManager's resource server and filled with HTMLHelper.replacePropertiesInContent.
 * The class-loader and class-version pages instead transform XML from SystemManager with a
 * stylesheet read through the resourceServer argument, then swap ##TOKEN## markers for translated
 * labels. call stores SystemManager.INSTANCE in a field before any branch runs, and getMemStatus
 * depends on that field for its label.
 */
package com.lanlaria.safe.manager.system;

import com.lanlaria.safe.exceptions.SafeEngineException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.interfaces.SafeServletPortletInterface;
import com.lanlaria.safe.manager.node.NodeHTMLHelper;
import com.lanlaria.safe.manager.process.ProcessHTMLHelper;
import com.lanlaria.safe.manager.queue.QueueHTMLHelper;
import com.lanlaria.safe.manager.resource.ResourceHTMLHelper;
import com.lanlaria.safe.utils.ResourceServerSupport;
import com.lanlaria.safe.utils.html.HTMLHelper;

import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SystemPagePortlet implements SafeServletPortletInterface {

    /**
     * Shared between call and getMemStatus; it stays null until the first call assigns it, so
     * getMemStatus must only run from inside call.
     */
    SystemManager m_sysMgr = null;

    public SystemPagePortlet() {
    }

    /**
     * Returns the filled page for the first matching branch, or an empty string when no branch
     * matches. dataList must hold the entries each branch reads, such as langMeta, refresh,
     * norefresh, pageSize and VERSION.
     */
    public String call(String page, Hashtable dataList, Object resourceServer, HttpServletRequest request, HttpServletResponse response) throws SafeException {
        String content = "";
        StringBuffer sbufout = new StringBuffer();
        Properties props = null;
        // Set on every call so that getMemStatus, which reads the field rather than the singleton,
        // sees a value.
        m_sysMgr = SystemManager.INSTANCE;

        try {
            if (page.equals("status")) {
                content = new String(ResourceServerSupport.getBytes(m_sysMgr.getTheme() + "/html/status.html", SystemManager.INSTANCE.getResourceServer()));

                props = new Properties();
                props.put("safepath", SystemManager.INSTANCE.getSafePath());
                // The refresh entry is completed by the page name "status" and a closing quote and
                // bracket before the language metadata is appended, so the metadata placeholder
                // receives both pieces as one string.
                props.put("metadata", ((String) dataList.get("refresh")) + "status\">" + (String) dataList.get("langMeta"));

                // Each replacePropertiesInContent pass fills only the placeholders whose keys its
                // Properties holds, so queue, resource, process and node details, then page-level
                // values, then memory figures are applied in turn to the same string.
                content = HTMLHelper.replacePropertiesInContent(content, QueueHTMLHelper.getPortletDetails());
                content = HTMLHelper.replacePropertiesInContent(content, ResourceHTMLHelper.getResourceStats());
                content = HTMLHelper.replacePropertiesInContent(content, ProcessHTMLHelper.getPortletDetails());
                content = HTMLHelper.replacePropertiesInContent(content, NodeHTMLHelper.getPortletDetails());
                content = HTMLHelper.replacePropertiesInContent(content, props);
                // Memory figures are computed at request time from the JVM runtime, so each status
                // page shows the heap as it stood when the page was built.
                content = HTMLHelper.replacePropertiesInContent(content, getMemStatus());

                sbufout.append(content);
            } else if (page.equals("upload")) {
                content = new String(ResourceServerSupport.getBytes(m_sysMgr.getTheme() + "/html/uploadcall.html", SystemManager.INSTANCE.getResourceServer()));

                props = new Properties();
                props.put("safepath", SystemManager.INSTANCE.getSafePath());
                props.put("metadata", (String) dataList.get("langMeta"));
                props.put("upload_text", m_sysMgr.translate(6, "Service Activation data :", "FileUpload"));
                props.put("send_button", m_sysMgr.translate(15, "Send", "FileUpload"));
                props.put("clear_button", m_sysMgr.translate(16, "Clear", "FileUpload"));
                props.put("upload_title", m_sysMgr.translate(17, "Upload a Call", "FileUpload"));

                content = HTMLHelper.replacePropertiesInContent(content, props);

                sbufout.append(content);
            } else if (page.equals("uploadfile")) {
                content = new String(ResourceServerSupport.getBytes(m_sysMgr.getTheme() + "/html/uploadfile.html", SystemManager.INSTANCE.getResourceServer()));

                props = new Properties();
                props.put("safepath", SystemManager.INSTANCE.getSafePath());
                props.put("metadata", (String) dataList.get("langMeta"));
                // TYPE comes straight from the request and is echoed into the page, so it is
                // entity-escaped first; the comparisons below use the raw value.
                props.put("upload_type", escapeHtml(request.getParameter("TYPE")));
                props.put("send_button", m_sysMgr.translate(14, "Send Files", "FileUpload"));

                // The FunctionPrefix system property is shown only for Functions; every other type
                // gets a single space, so the placeholder is still replaced.
                if (request.getParameter("TYPE").equals("Functions")) {
                    props.put("upload_title", m_sysMgr.translate(10, "Upload function classes", "FileUpload"));
                    props.put("upload_text", m_sysMgr.translate(7, "Please choose the function classes to be uploaded. Class files will be uploaded to package : ", "FileUpload"));
                    props.put("function_prefix", m_sysMgr.getSysProps().getProperty("FunctionPrefix"));
                } else {
                    props.put("function_prefix", " ");

                    // A TYPE that matches none of the four names leaves upload_title and
                    // upload_text unset, and those placeholders are left as they are.
                    if (request.getParameter("TYPE").equals("DeviceAdapters")) {
                        props.put("upload_title", m_sysMgr.translate(11, "Upload device jars", "FileUpload"));
                        props.put("upload_text", m_sysMgr.translate(18, "Please choose the device or function jars to be uploaded.", "FileUpload"));
                    } else if (request.getParameter("TYPE").equals("Support")) {
                        props.put("upload_title", m_sysMgr.translate(12, "Upload third party support files", "FileUpload"));
                        props.put("upload_text", m_sysMgr.translate(19, "Please choose the support files to be uploaded. Support files are typically used by Isolated Processes to load classes or files.", "FileUpload"));
                    } else if (request.getParameter("TYPE").equals("Protocols")) {
                        props.put("upload_title", m_sysMgr.translate(13, "Upload protocol jars", "FileUpload"));
                        props.put("upload_text", m_sysMgr.translate(20, "Please choose the protocol jars to be uploaded. Protocol files are typically used by function to load classes or files.", "FileUpload"));
                    }

                }

                content = HTMLHelper.replacePropertiesInContent(content, props);

                sbufout.append(content);
            } else if (page.equals("classloaderstatus")) {
                // The class-loader statistics arrive as XML and become HTML only through the
                // theme's ClassLoaderStatus stylesheet.
                String xml = m_sysMgr.getClassRequestStats();
                System.out.println("########## systempageportlet classloaderstatus GETTING " + m_sysMgr.getTheme() + "/xsl/ClassLoaderStatus.xsl");
                // The stylesheet is read through the resourceServer argument, whereas the HTML
                // templates in the other branches are read through SystemManager's own resource
                // server.
                String xsl = ResourceServerSupport.getString(m_sysMgr.getTheme() + "/xsl/ClassLoaderStatus.xsl", resourceServer);
                // The transform receives the stylesheet path, its text, the XML and dataList.
                content = m_sysMgr.getTransform().transform(m_sysMgr.getTheme() + "/xsl/ClassLoaderStatus.xsl", xsl, xml, dataList);

                // replaceFirst swaps only the first occurrence of each marker, so every label is
                // expected once in the transformed output.
                content = content.replaceFirst("##BYTES_SENT##", m_sysMgr.translate(19, "Bytes sent", "OptionPortlet")).replaceFirst("##BYTES_COMPRESSED##", m_sysMgr.translate(20, "Bytes compressed", "OptionPortlet")).replaceFirst("##JARS_LOADED##", m_sysMgr.translate(21, "Jars loaded", "OptionPortlet")).replaceFirst("##FILES_REQUESTED##", m_sysMgr.translate(22, "Files requested", "OptionPortlet"));

                sbufout.append(content);
            } else if (page.equals("stats")) {
                m_sysMgr.getStats();

                // The stats template is filled only with the language metadata.
                content = new String(ResourceServerSupport.getBytes(m_sysMgr.getTheme() + "/html/stats.html", SystemManager.INSTANCE.getResourceServer()));
                props = new Properties();
                props.put("metadata", (String) dataList.get("langMeta"));

                content = HTMLHelper.replacePropertiesInContent(content, props);

                sbufout.append(content);
            } else if (page.equals("classversions")) {

                // Same pattern as the class-loader page: XML from SystemManager, transformed with
                // a theme stylesheet, then markers replaced by translated column labels.
                String xml = m_sysMgr.getClassVersions();

                System.out.println("########## systempageportlet classversions GETTING " + m_sysMgr.getTheme() + "/xsl/ClassVersions.xsl");
                String xsl = ResourceServerSupport.getString(m_sysMgr.getTheme() + "/xsl/ClassVersions.xsl", resourceServer);
                content = m_sysMgr.getTransform().transform(m_sysMgr.getTheme() + "/xsl/ClassVersions.xsl", xsl, xml, dataList);

                content = content.replaceFirst("##JAR_OR_PATH##", m_sysMgr.translate(13, "Jar or Path", "OptionPortlet")).replaceFirst("##AUTHOR##", m_sysMgr.translate(12, "Author", "OptionPortlet")).replaceFirst("6.3.0.3", m_sysMgr.translate(11, "Version", "OptionPortlet")).replaceFirst("##SIGNED##", m_sysMgr.translate(14, "Signed", "OptionPortlet")).replaceFirst("##SAFE_SIGNED##", m_sysMgr.translate(15, "SafeSigned", "OptionPortlet")).replaceFirst("##USEABLE##", m_sysMgr.translate(16, "Useable", "OptionPortlet")).replaceFirst("##LICENSABLE##", m_sysMgr.translate(17, "Licensable", "OptionPortlet"));

                sbufout.append(content);
            } else if (page.equals("systemclassversion")) {

                // Same XML-plus-stylesheet flow as the previous branch, for the system class
                // libraries, with four label markers.
                String xml = m_sysMgr.getSystemClassVersions();

                System.out.println("########## systempageportlet systemclassversion GETTING " + m_sysMgr.getTheme() + "/xsl/SystemClassVersions.xsl");
                String xsl = ResourceServerSupport.getString(m_sysMgr.getTheme() + "/xsl/SystemClassVersions.xsl", resourceServer);
                content = m_sysMgr.getTransform().transform(m_sysMgr.getTheme() + "/xsl/SystemClassVersions.xsl", xsl, xml, dataList);

                content = content.replaceFirst("##CLASS_LIBRARY_NAME##", m_sysMgr.translate(10, "Class Library Name", "OptionPortlet")).replaceFirst("6.3.0.3", m_sysMgr.translate(11, "Version", "OptionPortlet")).replaceFirst("##AUTHOR##", m_sysMgr.translate(12, "Author", "OptionPortlet")).replaceFirst("##JAR_OR_PATH##", m_sysMgr.translate(13, "Jar or Path", "OptionPortlet"));

                sbufout.append(content);
            } else if (page.equals("classloaderreload")) {
                // The confirmation page is built before the reload runs.
                content = new String(ResourceServerSupport.getBytes(m_sysMgr.getTheme() + "/html/reloaded.html", SystemManager.INSTANCE.getResourceServer()));

                props = new Properties();
                props.put("metadata", (String) dataList.get("langMeta"));
                props.put("text", m_sysMgr.translate(11, "Version", "OptionPortlet"));

                content = HTMLHelper.replacePropertiesInContent(content, props);

                sbufout.append(content);

                // Because the reload comes after the page is assembled, an exception from it still
                // reaches the catch below and the built page is discarded rather than returned.
                m_sysMgr.reloadClassRequestPath();
            } else if (request.getParameter("PAGE").equals("control")) {
                content = new String(ResourceServerSupport.getBytes(m_sysMgr.getTheme() + "/html/control.html", SystemManager.INSTANCE.getResourceServer()));

                props = new Properties();
                props.put("safepath", SystemManager.INSTANCE.getSafePath());
                // The norefresh entry drives three values, and it must be present in dataList.
                // Example: norefresh "true" gives refreshstatus "&NOREFRESH=true", toggle_refresh
                // "" and the "Switch Refresh On" label; any other value gives "",
                // "?NOREFRESH=true" and "Switch Refresh Off".
                props.put("refreshstatus", (dataList.get("norefresh").equals("true") ? "&NOREFRESH=true" : ""));
                props.put("page_size", (String) dataList.get("pageSize"));
                props.put("metadata", (String) dataList.get("langMeta"));
                props.put("are_you_sure_purge_text", m_sysMgr.translate(3, "Are you sure you wish to purge this item?", "SafeEngine"));
                props.put("are_you_sure_purge_item_text", m_sysMgr.translate(38, "Purging this item can leave the system in an unstable state. Are you sure you wish to purge this item?", "SafeEngine"));
                props.put("status_text", m_sysMgr.translate(25, "Status", "SafeEngine"));
                props.put("list_text", m_sysMgr.translate(27, "List", "SafeEngine"));
                props.put("all_resources_text", m_sysMgr.translate(26, "all resources", "SafeEngine"));
                props.put("control_text", m_sysMgr.translate(4, "Control", "SafeEngine"));
                props.put("calls_text", m_sysMgr.translate(5, "calls", "SafeEngine"));
                props.put("resource_text", m_sysMgr.translate(6, "resources", "SafeEngine"));
                props.put("process_text", m_sysMgr.translate(7, "processes", "SafeEngine"));
                props.put("node_text", m_sysMgr.translate(0, "node", "SafeEngine"));
                props.put("purge_text", m_sysMgr.translate(8, "Purge", "SafeEngine"));
                props.put("queue_text", m_sysMgr.translate(9, "queue", "SafeEngine"));
                props.put("queue_stats_text", m_sysMgr.translate(10, "queue stats", "SafeEngine"));
                props.put("resource_text", m_sysMgr.translate(11, "resource", "SafeEngine"));
                props.put("load_resource_text", m_sysMgr.translate(12, "loaded Resources", "SafeEngine"));
                props.put("upload_text", m_sysMgr.translate(13, "Upload", "SafeEngine"));
                props.put("upload_call_text", m_sysMgr.translate(14, "a call", "SafeEngine"));
                props.put("function_classes_text", m_sysMgr.translate(15, "function Classes", "SafeEngine"));
                props.put("device_jars_text", m_sysMgr.translate(16, "devices Jars", "SafeEngine"));
                props.put("support_jars_text", m_sysMgr.translate(17, "third party Support Jars", "SafeEngine"));
                props.put("protocols_jars_text", m_sysMgr.translate(18, "protocols Jars", "SafeEngine"));
                props.put("admin_text", m_sysMgr.translate(19, "Admin", "SafeEngine"));
                props.put("options_text", m_sysMgr.translate(33, "options", "SafeEngine"));
                props.put("change_password_text", m_sysMgr.translate(68, "Change Password", "SafeEngine"));
                props.put("logout_text", m_sysMgr.translate(69, "Logout", "SafeEngine"));
                props.put("toggle_refresh", (dataList.get("norefresh").equals("true") ? "" : "?NOREFRESH=true"));
                props.put("refresh_text", (dataList.get("norefresh").equals("true") ? m_sysMgr.translate(23, "Switch Refresh On", "SafeEngine") : m_sysMgr.translate(24, "Switch Refresh Off", "SafeEngine")));

                content = HTMLHelper.replacePropertiesInContent(content, props);

                sbufout.append(content);
            } else if (request.getParameter("PAGE").equals("version")) {
                content = new String(ResourceServerSupport.getBytes(m_sysMgr.getTheme() + "/html/version.html", SystemManager.INSTANCE.getResourceServer()));

                props = new Properties();
                props.put("safepath", SystemManager.INSTANCE.getSafePath());
                props.put("metadata", (String) dataList.get("langMeta"));
                // VERSION is taken from dataList, not from the request.
                props.put("version", (String) dataList.get("VERSION"));

                content = HTMLHelper.replacePropertiesInContent(content, props);

                sbufout.append(content);
            }
        }catch (Exception ex) {
            // Every failure, including SafeExceptions raised by the helpers, is wrapped as
            // SafeEngineException code 15 with the cause attached.
            throw new SafeEngineException(15, "There was an error while getting the SystemPage portlet", ex);
        }

        return sbufout.toString();
    }

    /**
     * Escapes the five markup-significant characters, for example a<b" becomes a&lt;b&quot;. Null
     * passes through unchanged. The buffer starts at the input length and grows as entities are
     * added.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer(value.length());

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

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
     * Returns human-readable total, free and used heap sizes plus two bar widths out of 400. Any
     * exception is wrapped as SafeEngineException code 1.
     */
    private Properties getMemStatus() throws SafeException {
        Properties props;

        try {
            String fmem = "";
            String umem = "";
            String tmem = "";

            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            // Used memory is derived as total minus free at one moment; both calls are made back
            // to back, so the three figures stay consistent with each other.
            long um = tm - fm;

            // gig is the whole number of GiB, and meg is the whole MiB left over. They only pick
            // the unit: G from 1 GiB, M from 1 MiB, otherwise K.
            long gig = tm / (1024 * 1024 * 1024);
            long meg = (tm - (gig * 1024 * 1024 * 1024)) / (1024 * 1024);

            if (gig > 0) {
                tmem = String.valueOf(tm / (double) (1024 * 1024 * 1024));

                // Pads to two decimal digits and then truncates without rounding. Example:
                // 1610612736 bytes gives "1.5", padded to "1.50", then cut to "1.50G"; 1.999 would
                // give "1.99G".
                if (tmem.indexOf(".") + 3 > tmem.length()) {
                    tmem += "0";
                }

                tmem = tmem.substring(0, tmem.indexOf(".")) + "." + tmem.substring(tmem.indexOf(".") + 1, tmem.indexOf(".") + 3) + "G";
            } else if (meg > 0) {
                tmem = String.valueOf(tm / (double) (1024 * 1024)) + "000";

                if (tmem.indexOf(".") + 3 > tmem.length()) {
                    tmem += "0";
                }

                tmem = tmem.substring(0, tmem.indexOf(".")) + "." + tmem.substring(tmem.indexOf(".") + 1, tmem.indexOf(".") + 3) + "M";
            } else {
                // Below 1 MiB the value is shown in whole KiB with the fraction cut off, for
                // example 512000 bytes gives 500.0 and then "500K".
                tmem = String.valueOf(tm / (double) 1024);
                tmem = tmem.substring(0, tmem.indexOf(".")) + "K";
            }

            // Free memory goes through the same unit choice and two-decimal truncation as total
            // memory.
            gig = fm / (1024 * 1024 * 1024);
            meg = (fm - (gig * 1024 * 1024 * 1024)) / (1024 * 1024);

            if (gig > 0) {
                fmem = String.valueOf(fm / (double) (1024 * 1024 * 1024));

                if (fmem.indexOf(".") + 3 > fmem.length()) {
                    fmem += "0";
                }

                fmem = fmem.substring(0, fmem.indexOf(".")) + "." + fmem.substring(fmem.indexOf(".") + 1, fmem.indexOf(".") + 3) + "G";
            } else if (meg > 0) {
                fmem = String.valueOf(fm / (double) (1024 * 1024));

                if (fmem.indexOf(".") + 3 > fmem.length()) {
                    fmem += "0";
                }

                fmem = fmem.substring(0, fmem.indexOf(".")) + "." + fmem.substring(fmem.indexOf(".") + 1, fmem.indexOf(".") + 3) + "M";
            } else {
                fmem = String.valueOf(fm / (double) 1024);
                fmem = fmem.substring(0, fmem.indexOf(".")) + "K";
            }

            // Used memory is formatted the same way.
            gig = um / (1024 * 1024 * 1024);
            meg = (um - (gig * 1024 * 1024 * 1024)) / (1024 * 1024);

            if (gig > 0) {
                umem = String.valueOf(um / (double) (1024 * 1024 * 1024));

                if (umem.indexOf(".") + 3 > umem.length()) {
                    umem += "0";
                }

                umem = umem.substring(0, umem.indexOf(".")) + "." + umem.substring(umem.indexOf(".") + 1, umem.indexOf(".") + 3) + "G";
            } else if (meg > 0) {
                umem = String.valueOf(um / (double) (1024 * 1024));

                if (umem.indexOf(".") + 3 > umem.length()) {
                    umem += "0";
                }

                umem = umem.substring(0, umem.indexOf(".")) + "." + umem.substring(umem.indexOf(".") + 1, umem.indexOf(".") + 3) + "M";
            } else {
                umem = String.valueOf(um / (double) 1024);
                umem = umem.substring(0, umem.indexOf(".")) + "K";
            }

            // free is the free share scaled to 400 and truncated. Used width is the remainder, so
            // the two widths always add up to 400. Example: 100 MiB free of 400 MiB gives free 100
            // and used 300.
            int free = (int) ((((double) fm / (double) tm) * ((double) 400)));

            props = new Properties();

            props.put("usedwidth", Integer.toString(400 - free));
            props.put("freewidth", Integer.toString(free));
            props.put("umem", umem);
            props.put("fmem", fmem);
            props.put("tmem", tmem);

            props.put("memory_text", m_sysMgr.translate(57, "System Memory", "SafeEngine"));
        } catch (Exception ex) {
            throw new SafeEngineException(1, "Error getting status info", ex);
        }

        return props;
    }
}
