package com.lanlaria.safe.manager.system;

import com.lanlaria.safe.exceptions.SafeEngineException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.interfaces.SafeServletPortletInterface;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** This is used for debug */
public class DebugPagePortlet implements SafeServletPortletInterface {

	SystemManager m_sysMgr = null;

	/**
	 *  Builds the debug page.
	 *
	 * @param  page Is the screen that is to be called
	 * @param keyvalue The key -value relationships
	 * @param resourceServer is a SafePortalServer object for accessing other resources
	 * @param request An instance of javax.servlet.http.HttpServletRequest
	 * @param response An instance of javax.servlet.http.HttpServletResponse
	 * @return The HTML to be added
	 * @exception SafeException thown is there was a problem in getting the page
	 */
	public String call(String page, Hashtable keyvalue, Object resourceServer, HttpServletRequest request, HttpServletResponse response) throws SafeException {
		StringBuffer sbufout = new StringBuffer();
        
		this.m_sysMgr = SystemManager.INSTANCE;
		try{
		
			if(page.equals("n")) {
				sbufout.append("<HTML>Notified</HTML>");
				
				SystemManager.INSTANCE.getQueueManager().notifyTimeoutQueue();
			}

			else if(request.getParameter("PAGE").equals("r")) {
				sbufout.append("<HTML>" + keyvalue.get("langMeta") + "<BODY>");

				sbufout.append(SystemManager.INSTANCE.getResourceManager().getResourceManagerStores());

				sbufout.append("</BODY></HTML>");
			}
			else if(request.getParameter("PAGE").equals("getversion")) {
				sbufout.append("<html><body>");
				sbufout.append("<table><tr><td>class</td><td></td><td>Version</td></tr>");
                             
				Properties prop = new Properties();
				SystemManager.INSTANCE.getNodeManager().getVersion(prop);
 

 				String  k;
				for(Enumeration e = prop.keys();e.hasMoreElements();){
					k = (String)e.nextElement();
					sbufout.append("<TR><TD>" + k + "</TD><TD> : </TD><TD>" + prop.getProperty(k) + "</TD></TR>");
				}
 				sbufout.append("</table><body></html>");
			}

			return(sbufout.toString());
		}

		catch(Exception ex) {
			throw new SafeEngineException(13, "There was an error while getting the DebugPage portlet", ex);
		}
	}
}
