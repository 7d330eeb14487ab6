/*
 * Serves the resource pages of the manager from one call method: it picks a branch from the page
 * argument or the request's PAGE parameter, then either builds an HTML string or sends a redirect.
 * Info and control branches read resources through the SystemManager singleton's resource manager.
 * The delete and add/update branches change resources there, build a one-element XML status,
 * render it with the theme's StatusAndUpdateResourceTree.xsl and replace ##...## placeholders with
 * translated text. Add/update input is checked field by field, and all errors are gathered into
 * one message and thrown before anything is saved.
 */
package com.lanlaria.safe.manager.resource;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeResourceException;
import com.lanlaria.safe.manager.interfaces.SafeServletPortletInterface;
import com.lanlaria.safe.manager.system.SafeHTMLHelper;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.objects.Resource;
import com.lanlaria.safe.utils.ResourceServerSupport;
import com.lanlaria.safe.utils.html.HTMLHelper;

import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the portlet for the resources of the Safe
 */
public class ResourcePagePortlet implements SafeServletPortletInterface {
	/**
	 * Set to SystemManager.INSTANCE at the start of every call, so all branches of a call use the
	 * same manager reference.
	 */
	SystemManager m_sysMgr = null;
	
	@Override
	public String call(String page, Hashtable dataList, Object resourceServer, HttpServletRequest request, HttpServletResponse response) throws SafeException {
		StringBuffer sbufout = new StringBuffer();
		m_sysMgr = SystemManager.INSTANCE;

		try {
			// This branch, like the rescontrol/resource, purge-loaded, pause and unpause tests,
			// reads the page argument, while the other branches read the PAGE request parameter;
			// when PAGE is absent those equals calls throw, and the catch below wraps that as
			// error 52.
			if (page.equals("resourceinfo")) {
				sbufout.append("<html>" + dataList.get("langMeta"));
				sbufout.append(SafeHTMLHelper.getResourceStyle());
				// The script defines cS, which returns the user's answer to a translated delete
				// confirmation; the HTML comment markers keep the script body out of the visible
				// text.
				sbufout.append("<script>");
				sbufout.append("<!--\n");
				sbufout.append("function cS()\n");
				sbufout.append("{\n");
				sbufout.append("return confirm(\"" + m_sysMgr.translate(59, "Are you sure you wish to delete this item?", "SafeEngine") + "\");\n");
				sbufout.append("}\n");
				sbufout.append("//-->");
				sbufout.append("</script>");											
				// The resource named by the DATA parameter is fetched as an instantiated resource
				// and rendered by ResourceHTMLHelper.getResourceInfo inside the body.
				sbufout.append("<body>" + ResourceHTMLHelper.getResourceInfo(m_sysMgr.getResourceManager().getInstanciatedResource(request.getParameter("DATA"))) + "</body></html>");
			} else if (request.getParameter("PAGE").equals("editresource")) {
				// Returns a page that holds only the language meta data and an empty body.
				sbufout.append("<html>" + dataList.get("langMeta") + "<body>");
				sbufout.append("</body></html>");
			} else if (request.getParameter("PAGE").equals("delresource")) {
				// A non-empty NAME wins over PATH; deleteResource returns the path that the tree
				// reload should use.
				String name = request.getParameter("NAME");
				String path = request.getParameter("PATH");
				if (name != null && name.length() > 0) {
					path = m_sysMgr.getResourceManager().deleteResource(name);
				} else if (path != null && path.length() > 0) {
					// Strips the prefix, e.g. "Safe/Group/Res" becomes "Group/Res"; startsWith
					// guarantees indexOf returns 0, so the substring starts at 5.
					if (path.startsWith("Safe/")) {
						path = path.substring(path.indexOf("Safe/") + 5);
					}
					m_sysMgr.getResourceManager().deleteResourceWithPath(path);
					// The reload path is asked for after the deletion, using the stripped path.
					path = m_sysMgr.getResourceManager().getReloadPath(path);
				}
				// With no usable path, "_top" asks the tree to reload from its root.
				if (path == null || path.length() == 0) {
					path = "_top";
				}
				
				String reloadType = "top";
				// Any path that does not start with "_top" reloads only the local part of the
				// tree.
				if (!(path.startsWith("_top"))) {
					reloadType = "local";
				}
				
				// The PATH attribute carries the path twice, joined by a colon, e.g. "_top"
				// becomes "_top:_top"; escaping keeps quotes or ampersands in the path from
				// breaking the XML.
				String xml = "<SAFE STATUS=\"DEL\" PATH=\"" + escapeXmlAttribute(path + ":" + path) + "\" RELOAD=\"" + reloadType + "\"/>";
				// The stylesheet text is loaded through the given resourceServer, and the
				// transform receives both its theme path and its text.
				String xsl = ResourceServerSupport.getString(m_sysMgr.getTheme() + "/xsl/StatusAndUpdateResourceTree.xsl", resourceServer);
				String content = m_sysMgr.getTransform().transform((m_sysMgr.getTheme() + "/xsl/StatusAndUpdateResourceTree.xsl"), xsl, xml, dataList);
				// replaceFirst changes only the first occurrence of each placeholder and reads the
				// translated text as a regex replacement, so a translation must not contain $ or
				// backslash unescaped.
				content = content.replaceFirst("##RESET_ERROR##", m_sysMgr.translate(36, "Error while trying to reset Resource Tree. Please refresh manually", "Resource")).
								  replaceFirst("##RESOURCES_ADDED##", m_sysMgr.translate(37, "Resource/s successfully added", "Resource")).
								  replaceFirst("##RESOURCES_UPDATED##", m_sysMgr.translate(38, "Resource/s successfully updated", "Resource")).
								  replaceFirst("##RESOURCES_DELETED##", m_sysMgr.translate(39, "Resource/s successfully deleted", "Resource"));
				sbufout.append(content);
			} else if (request.getParameter("PAGE").equals("addresource")) {
				Resource rce = null;
				
				// Only CMD "add" or "update" submits the form; any other CMD value, or none, shows
				// the edit form instead.
				if (request.getParameter("CMD") != null && (request.getParameter("CMD").equals("add") || request.getParameter("CMD").equals("update"))) {
					Properties prop = new Properties();
					StringBuffer sbuf = new StringBuffer();
					
					request.getParameter("NAME");
					// A field left out is taken as empty (field), so it gets the default or the message below.
					prop.setProperty("ID", field(request, "ID"));
					prop.setProperty("NAME", field(request, "NAME"));
					// The check uses the raw parameter, so a missing or empty NAME both count as
					// empty.
					if (request.getParameter("NAME") == null || request.getParameter("NAME").length() == 0) {
						sbuf.append(m_sysMgr.translate(53, "Name cannot be empty", "Resource") + "\n");
					}
					
					// A missing group path becomes "", "_top" alone becomes "", and "_top/Group"
					// becomes "Group" because substring(5) drops "_top" and the following
					// character; any other value is kept and marks a local reload.
					String path = request.getParameter("GROUPPATH");
					String reloadType = "top";
					
					if (path == null) {
						prop.setProperty("GROUPPATH", "");
					} else 	if (path.startsWith("_top")) {
						prop.setProperty("GROUPPATH", path.length() > 5 ? path.substring(5) : "");
					} else {
						reloadType = "local";
						prop.setProperty("GROUPPATH", path);
					}
					
					prop.setProperty("TARGET", field(request, "TARGET"));
					if (request.getParameter("TARGET") == null || request.getParameter("TARGET").length() == 0) {
						sbuf.append(m_sysMgr.translate(40, "Target cannot be empty", "Resource") + "\n");
					}
					
					// MAXCONN and TIMEOUT are required: an empty or missing value adds the empty
					// message and, since parseInt fails on null and "", the number message as
					// well.
					prop.setProperty("MAXCONN", field(request, "MAXCONN"));
					if (request.getParameter("MAXCONN") == null || request.getParameter("MAXCONN").length() == 0) {
						sbuf.append(m_sysMgr.translate(41, "Maximum Connection cannot be empty", "Resource") + "\n");
					}
					// The parsed value is discarded; this only checks the format, so values beyond
					// the int range such as "3000000000" are reported as not a number.
					try {
                       Integer.parseInt(request.getParameter("MAXCONN"));
                    } catch (NumberFormatException nfe) {
						sbuf.append(m_sysMgr.translate(42, "Maximum Connection can only contain a number", "Resource") + "<\n");
					}

					prop.setProperty("TIMEOUT", field(request, "TIMEOUT"));
					if (request.getParameter("TIMEOUT") == null || request.getParameter("TIMEOUT").length() == 0) {
						sbuf.append(m_sysMgr.translate(43, "Resource Timeout cannot be empty", "Resource") + "\n");
					}
					try {
                       Integer.parseInt(request.getParameter("TIMEOUT"));
                    } catch (NumberFormatException nfe) {
						sbuf.append(m_sysMgr.translate(44, "Resource Timeout can only contain a number", "Resource") + "\n");
					}

					// This and the optional numeric fields below become "0" when missing or empty;
					// otherwise they are checked with parseInt but stored exactly as sent.
					prop.setProperty("RESPONSE", field(request, "RESPONSE"));
					if (request.getParameter("RESPONSE") == null || request.getParameter("RESPONSE").length() == 0) {
						prop.setProperty("RESPONSE", "0");
					} else {
						try {
						   Integer.parseInt(request.getParameter("RESPONSE"));
						} catch (NumberFormatException nfe) {
							sbuf.append(m_sysMgr.translate(45, "Response Timeout can only contain a number", "Resource") + "\n");
						}
					}

					prop.setProperty("CONNECT", field(request, "CONNECT"));
					if (request.getParameter("CONNECT") == null || request.getParameter("CONNECT").length() == 0) {
						prop.setProperty("CONNECT", "0");
					} else {
						try {
						   Integer.parseInt(request.getParameter("CONNECT"));
						} catch (NumberFormatException nfe) {
							sbuf.append(m_sysMgr.translate(46, "Connect Timeout can only contain a number", "Resource") + "\n");
						}
					}

					prop.setProperty("CRETRY", field(request, "CRETRY"));
					if (request.getParameter("CRETRY") == null || request.getParameter("CRETRY").length() == 0) {
						prop.setProperty("CRETRY", "0");
					} else {
						try {
						   Integer.parseInt(request.getParameter("CRETRY"));
						} catch (NumberFormatException nfe) {
							sbuf.append(m_sysMgr.translate(47, "Connect Timeout can only contain a number", "Resource") + "\n");
						}
					}

					prop.setProperty("RRETRY", field(request, "RRETRY"));
					if (request.getParameter("RRETRY") == null || request.getParameter("RRETRY").length() == 0) {
						prop.setProperty("RRETRY", "0");
					} else {
						try {
						   Integer.parseInt(request.getParameter("RRETRY"));
						} catch (NumberFormatException nfe) {
							sbuf.append(m_sysMgr.translate(48, "Response Retry can only contain a number", "Resource") + "\n");
						}
					}

					prop.setProperty("SERVER", field(request, "SERVER"));
					if (request.getParameter("SERVER") == null || request.getParameter("SERVER").length() == 0) {
						prop.setProperty("SERVER", "0");
					} else {
						try {
						   Integer.parseInt(request.getParameter("SERVER"));
						} catch (NumberFormatException nfe) {
							sbuf.append(m_sysMgr.translate(49, "Server Port can only contain a number", "Resource") + "\n");
						}
					}

					prop.setProperty("LOCAL", field(request, "LOCAL"));
					if (request.getParameter("LOCAL") == null || request.getParameter("LOCAL").length() == 0) {
						prop.setProperty("LOCAL", "0");
					} else {
						try {
						   Integer.parseInt(request.getParameter("LOCAL"));
						} catch (NumberFormatException nfe) {
							sbuf.append(m_sysMgr.translate(50, "Local Port can only contain a number", "Resource") + "\n");
						}
					}
					// PROCESSLEVEL and PROCESSID are stored only after they parse; an invalid
					// value leaves the property unset, but the added error makes the request fail
					// before the properties are used.
					if (request.getParameter("PROCESSLEVEL") != null && request.getParameter("PROCESSLEVEL").length() != 0) {
						try {
						   Integer.parseInt(request.getParameter("PROCESSLEVEL"));
						   prop.setProperty("PROCESSLEVEL", request.getParameter("PROCESSLEVEL"));
						} catch (NumberFormatException nfe) {
							sbuf.append(m_sysMgr.translate(51, "Process Level can only contain a number", "Resource") + "\n>");
						}
					} else {
						prop.setProperty("PROCESSLEVEL", "0");
					}
					if (request.getParameter("PROCESSID") != null && request.getParameter("PROCESSID").length() != 0) {
						try {
						   Integer.parseInt(request.getParameter("PROCESSID"));
						   prop.setProperty("PROCESSID", request.getParameter("PROCESSID"));
						} catch (NumberFormatException nfe) {
							sbuf.append(m_sysMgr.translate(52, "Process Level can only contain a number", "Resource") + "\n");
						}
					} else {
						prop.setProperty("PROCESSID", "0");
					}
					// Any non-empty value, such as a checkbox's "on", counts as pauseable.
					if (request.getParameter("PAUSEABLE") != null && request.getParameter("PAUSEABLE").length() != 0) {
						prop.setProperty("PAUSEABLE", "1");
					} else {
						prop.setProperty("PAUSEABLE", "0");
					}
					if (request.getParameter("PARENT") != null && request.getParameter("PARENT").length() != 0) {
						prop.setProperty("PARENT", request.getParameter("PARENT"));
					} else {
						prop.setProperty("PARENT", "");
					}
					// Only a missing PROTOCOL defaults to "0"; an empty value is stored as "".
					if (request.getParameter("PROTOCOL") == null) {
						prop.setProperty("PROTOCOL", "0");
					} else {
						prop.setProperty("PROTOCOL", request.getParameter("PROTOCOL"));
					}

					// A leading newline is put before the collected messages, which become the
					// single argument of error 49; nothing is added or updated in that case.
					if (sbuf.length() > 0) {
						sbuf.insert(0, "\n");
						throw new SafeResourceException(49L, 
															   "There where errors:", 
															   new String[] { sbuf.toString() }, 
															   null, 
															   -1, 
															   null);
					} else {
						// The reload type is decided again here from the stored group path,
						// replacing the value set while reading GROUPPATH.
						String reloadPath = m_sysMgr.getResourceManager().getReloadPath(prop.getProperty("GROUPPATH"));
						
						if (reloadPath == null || reloadPath.length() == 0) {
							reloadType = "top";
						} else {
							reloadType = "local";
						}
						
						// The resource returned by the manager supplies the parent used in the
						// status path below.
						rce = m_sysMgr.getResourceManager().addUpdateResource(prop);
						String xml = "";
						String rcePath = reloadPath;
						if (rcePath == null || rcePath.length() == 0) {
							rcePath = "_top";
						}
						// Trims and drops one leading and one trailing slash, e.g. " /A/B/ "
						// becomes "A/B".
						rcePath = rcePath.trim();
						if (rcePath.startsWith("/")) {
							rcePath = rcePath.substring(1);
						}
						if (rcePath.endsWith("/")) {
							rcePath = rcePath.substring(0, rcePath.length() - 1);
						}
						
						// With a parent P the path becomes "A/B:P"; without one, the part after
						// the first slash is appended, so "A/B/C" gives "A/B/C:B/C", while "A"
						// gives "A:A" and "_top" gives "_top:_top".
						if (rce.getParent() != null && rce.getParent().length() != 0) {
							rcePath += ":" + rce.getParent();
						} else {
							int i = rcePath.indexOf("/");
							if (i==-1){
								rcePath += ":" + rcePath;
							} else {
								rcePath += ":" + rcePath.substring(i+1);
							}
						}
						// ID comes from field, so it is never null; any ID other than "" or "0"
						// means an existing resource was updated.
						if (!prop.getProperty("ID").equals("0") && !prop.getProperty("ID").equals("")) {
							xml = "<SAFE STATUS=\"UPDATE\" PATH=\"" + escapeXmlAttribute(rcePath) + "\" RELOAD=\"" + reloadType + "\"/>";
						} else {
							xml = "<SAFE STATUS=\"ADD\" PATH=\"" + escapeXmlAttribute(rcePath) + "\" RELOAD=\"" + reloadType + "\"/>";
						}
						
						String xsl = ResourceServerSupport.getString(m_sysMgr.getTheme() + "/xsl/StatusAndUpdateResourceTree.xsl", resourceServer);
						String content = m_sysMgr.getTransform().transform((m_sysMgr.getTheme() + "/xsl/StatusAndUpdateResourceTree.xsl"), xsl, xml, dataList);
						content = content.replaceFirst("##RESET_ERROR##", m_sysMgr.translate(36, "Error while trying to reset Resource Tree. Please refresh manually", "Resource")).
										  replaceFirst("##RESOURCES_ADDED##", m_sysMgr.translate(37, "Resource/s successfully added", "Resource")).
										  replaceFirst("##RESOURCES_UPDATED##", m_sysMgr.translate(38, "Resource/s successfully updated", "Resource")).
										  replaceFirst("##RESOURCES_DELETED##", m_sysMgr.translate(39, "Resource/s successfully deleted", "Resource"));
						sbufout.append(content);
					}
				} else {
					// "edit" loads the stored resource by NAME; otherwise a new resource is
					// prefilled with PARENT and PATH and is pauseable by default.
					if (request.getParameter("CMD") != null && request.getParameter("CMD").equals("edit")) {
						rce = m_sysMgr.getResourceManager().getResource(request.getParameter("NAME"));
					} else {
						rce = new Resource();
						if (request.getParameter("PARENT") != null) {
							rce.setParent(request.getParameter("PARENT"));
						}
						if (request.getParameter("PATH") != null) {
							rce.setGroupPath(request.getParameter("PATH"));
						}
						
						rce.setPauseable(true);
					}

					// Any CMD, including "edit", makes the form submit as an update; the value is
					// put into the caller's dataList, which the transform also receives.
					if (request.getParameter("CMD") != null) {
						dataList.put("cmd", "update");
					} else {
						dataList.put("cmd", "add");
					}
					
					String xsl = ResourceServerSupport.getString(m_sysMgr.getTheme() + "/xsl/EditResource.xsl", resourceServer);
					// The form is produced by transforming the resource's own XML with the theme's
					// EditResource.xsl.
					String content = m_sysMgr.getTransform().transform((m_sysMgr.getTheme() + "/xsl/EditResource.xsl"), xsl, rce.toXML(), dataList);
					content = content.replaceFirst("##MANDATORY_FIELDS##", m_sysMgr.translate(33, "Mandatory Fields", "Resource")).
									  replaceFirst("##SUBMIT##", m_sysMgr.translate(34, "Submit", "Resource")).
									  replaceFirst("##RESET##", m_sysMgr.translate(35, "Reset", "Resource"));
					sbufout.append(content);
				}
			} else if (request.getParameter("PAGE").equals("rescontrol") || page.equals("resource")) {
				// This template is read through SystemManager's resource server, not the
				// resourceServer argument, and its bytes are decoded with the platform's default
				// charset.
				String content = new String(ResourceServerSupport.getBytes(m_sysMgr.getTheme() + "/html/resourcecontrol.html", SystemManager.INSTANCE.getResourceServer()));
				
				Properties props = new Properties();
				// The slowRefresh text is followed directly by the literal rescontrol">, so it has
				// to end where that literal completes it.
				props.put("metadata", (dataList.get("slowRefresh") + "rescontrol\">" + dataList.get("langMeta")));

				// The "resource" page shows the single resource named by DATA; the rescontrol page
				// lists every resource from the manager.
				boolean oneResource = (page.equals("resource") );
				
				if(oneResource){
					props.put("rescontrol_title", m_sysMgr.translate(1, "Resource Info", "Resource"));					
				} else {
					props.put("rescontrol_title", m_sysMgr.translate(28, "Resource Control", "Resource"));
				}

				props.put("name_text", m_sysMgr.translate(4, "Name", "Resource"));
				props.put("target_text", m_sysMgr.translate(5, "Target", "Resource"));		
				props.put("connections_text", m_sysMgr.translate(10, "Num Con", "Resource"));
				props.put("process_level_text", m_sysMgr.translate(6, "Proc Lvl", "Resource"));
				props.put("group_path_text", m_sysMgr.translate(11, "Group Path", "Resource"));
				props.put("calls_text", m_sysMgr.translate(7, "Calls", "Resource"));
				props.put("block_text", m_sysMgr.translate(8, "Blk", "Resource"));
				props.put("unblock_text", m_sysMgr.translate(12, "Un Blk", "Resource"));
				props.put("pause_text", m_sysMgr.translate(9, "Pse", "Resource"));
				props.put("unpause_text", m_sysMgr.translate(13, "Un Pse", "Resource"));
							
				if(oneResource){
					props.put("xmldata", ResourceHTMLHelper.getResControl(request.getParameter("DATA")));
				} else {
					props.put("xmldata", ResourceHTMLHelper.getResControl(m_sysMgr.getResourceManager().getResourceList()));
				}				
				
				props.put("safepath", SystemManager.INSTANCE.getSafePath());
				
				// Placeholders in the HTML template are filled from props by HTMLHelper.
				content = HTMLHelper.replacePropertiesInContent(content, props);				
				sbufout.append(content);
			
			} else if(page.equals("purgeLoadedResource")) {
				m_sysMgr.getResourceManager().purgeLoadedResources();
				// Purges the loaded resources, then redirects to the status page and keeps the
				// NOREFRESH flag when it is present.
				response.sendRedirect(dataList.get("svrURL") + "" + m_sysMgr.getSafePath() + "?PAGE=status" + (request.getParameter("NOREFRESH") != null ? "&NOREFRESH=true" : ""));
			}
			else if(page.equals("pauseResource")) {
				// The pause, unpause, block and unblock branches act on the resource named by DATA
				// and then redirect back to the control page.
				m_sysMgr.getResourceManager().pauseResource(request.getParameter("DATA"));
				response.sendRedirect(dataList.get("svrURL") + "" + m_sysMgr.getSafePath() + "?PAGE=rescontrol" + (request.getParameter("NOREFRESH") != null ? "&NOREFRESH=true" : ""));
			}
			else if(page.equals("unPauseResource")) {
				m_sysMgr.getResourceManager().unPauseResource(request.getParameter("DATA"));
				response.sendRedirect(dataList.get("svrURL") + "" + m_sysMgr.getSafePath() + "?PAGE=rescontrol" + (request.getParameter("NOREFRESH") != null ? "&NOREFRESH=true" : ""));
			}
			else if (request.getParameter("PAGE").equals("blockResource")) {
				m_sysMgr.getResourceManager().blockResource(request.getParameter("DATA"));
				response.sendRedirect(dataList.get("svrURL") + "" + m_sysMgr.getSafePath() + "?PAGE=rescontrol" + (request.getParameter("NOREFRESH") != null ? "&NOREFRESH=true" : ""));
			}
			else if (request.getParameter("PAGE").equals("unBlockResource")) {
				m_sysMgr.getResourceManager().unBlockResource(request.getParameter("DATA"));
				response.sendRedirect(dataList.get("svrURL") + "" + m_sysMgr.getSafePath() + "?PAGE=rescontrol" + (request.getParameter("NOREFRESH") != null ? "&NOREFRESH=true" : ""));
			} else if (request.getParameter("PAGE").equals("purgeResource")) {
				// Purges all resources and returns a short confirmation page.
				m_sysMgr.getResourceManager().purgeResources();
				sbufout.append("<html>" + dataList.get("langMeta") + "<body><H1>"+ m_sysMgr.translate(2, "Resource Purged", "Resource") + "</H1>");		
				sbufout.append("</body></html>");
			}
		} catch (SafeException sex) {
			// Rethrown as is, so error 49 and other SafeExceptions keep their codes instead of
			// being wrapped as 52.
			throw sex;
		} catch (Exception ex) {
			throw new SafeResourceException(52L, "There was an error while getting the resourcePage portlet", ex);
		}

		return sbufout.toString();
	}// end of call

	/** A form field, or "" when the request leaves it out. */
	private static String field(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		return value == null ? "" : value;
	}

	/**
	 * Replaces the five XML special characters, e.g. a"b&c becomes a&quot;b&amp;c, so the value
	 * fits in a quoted attribute of either quote kind; the value must not be null.
	 */
	private static String escapeXmlAttribute(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}// end of ResourcePagePortlet
