/*
 * Serves the node pages of the admin web interface. call dispatches on the page name for
 * unregister and nodecontrol, and on the request's PAGE parameter for starting or stopping the
 * local node manager and for quitting all nodes. The page branches return HTML text, while the
 * action branches redirect back to nodecontrol and return an empty string.
 */
package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.exceptions.SafeNodeManagerException;
import com.lanlaria.safe.manager.interfaces.SafeServletPortletInterface;
import com.lanlaria.safe.manager.system.SystemManager;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NodePagePortlet implements SafeServletPortletInterface{

	 
	SystemManager m_sysMgr= null;
	
	/**
	 * Any exception is wrapped as SafeNodeManagerException with code 3, including a missing PAGE
	 * parameter when page matches neither of the first two names; a PAGE value that matches
	 * nothing returns an empty string.
	 */
	public String call(String page,Hashtable dataList, Object resourceServer,
			HttpServletRequest request,HttpServletResponse response	) throws SafeException{
		StringBuffer sbufout= new StringBuffer();
		m_sysMgr = SystemManager.INSTANCE;
		
		try{
			if (page.equals("unregister")){
				String nid= request.getParameter("nid");
				if (nid ==null || nid.length()==0 ){
					sbufout.append("<html><body>nid= not specified or empty</body></html>");
				} else {
					m_sysMgr.getNodeManager().unRegisterNode(nid);
					sbufout.append("<html><body>Node :" +escapeHtml(nid)+" unregistered" + "</body></html>");
				}
			} else if (page.equals("nodecontrol")){
				sbufout.append("<html>"+dataList.get("slowRefresh") +
					 "nodecontrol\">" + dataList.get("langMeta") );
				sbufout.append(NodeHTMLHelper.getStyle());
				sbufout.append("<body>");
				sbufout.append("<H1>"+m_sysMgr.translate(6,"Node Control","Node")+"</H1>");
			    sbufout.append(NodeHTMLHelper.getNodeControl(m_sysMgr.getNodeManager().getNodeIDs(),
								   (request.getParameter("NOREFRESH")!=null?"&NOREFRESH=true":"")));
				sbufout.append("</body></html>");
			} else if (request.getParameter("PAGE").equals("startDefaultNode")){
				m_sysMgr.getProcessManager().startLocalNodeManager(false);
				// The redirect target is svrURL, then the safe path, then ?PAGE=nodecontrol, with
				// &NOREFRESH=true appended when the request carried NOREFRESH.
				response.sendRedirect(dataList.get("svrURL")+""+m_sysMgr.getSafePath()+"?PAGE=nodecontrol" +
						   		(request.getParameter("NOREFRESH")!=null?"&NOREFRESH=true":""));
			} else if (request.getParameter("PAGE").equals("stopDefaultNode")){
				m_sysMgr.getProcessManager().stopLocalNodeManager();
				response.sendRedirect(dataList.get("svrURL")+""+m_sysMgr.getSafePath()+"?PAGE=nodecontrol" +
						   (request.getParameter("NOREFRESH")!=null?"&NOREFRESH=true":""));
			} else if (request.getParameter("PAGE").equals("stopAllNodes")){
				m_sysMgr.getNodeManager().quitAllNodes();
				response.sendRedirect(dataList.get("svrURL")+""+m_sysMgr.getSafePath()+"?PAGE=nodecontrol" +
									   (request.getParameter("NOREFRESH")!=null?"&NOREFRESH=true":""));
			} 
		}catch(Exception ex){
			throw new SafeNodeManagerException(3L,"There was an error while getting the nodePage " +
				 											"portlet",ex);
		}
		return sbufout.toString();
		
	}

	// escapes HTML special characters of a request value echoed into the page
	private static String escapeHtml(String value) {
		// Replaces the five characters less-than, greater-than, ampersand, double quote and single
		// quote with entities and copies all other characters; for example, a<b becomes a&lt;b.
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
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

}
