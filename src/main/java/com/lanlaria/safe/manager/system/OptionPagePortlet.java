/*
 * Builds and handles the console's option pages: call picks a branch by page name, and each branch
 * either returns an HTML string or sends a redirect and returns an empty string. Several pages
 * chain through their forms. systemparameters posts to updatesystemparameters, which applies the
 * values, restarts processes and asks whether to keep them. savesystemparameters then stores the
 * values or not and redirects. The optionsecurity form posts PAGE=changepassword, and the debug
 * form submits PAGE=debugchange, which redirects back to debug with FLAG=true. Any exception in
 * any branch is rethrown as SafeEngineException code 14.
 */
package com.lanlaria.safe.manager.system;

import com.lanlaria.safe.exceptions.SafeEngineException;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.interfaces.SafeServletPortletInterface;
import com.lanlaria.safe.manager.xml.XMLManager;
import com.lanlaria.safe.utils.ResourceServerSupport;

import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OptionPagePortlet implements SafeServletPortletInterface  {

	/**
	 * Set to SystemManager.INSTANCE at the start of each call, so every branch and every
	 * concurrent call on this instance use the same singleton.
	 */
	SystemManager   m_sysMgr = null;
	
	public OptionPagePortlet()
	{
		
	}

	//-- Escapes a value for use inside an HTML attribute
	private static String escapeHtml(Object value)
	{
		// Ampersand is replaced first so the entities added by the later replacements are not
		// escaped a second time; for example a<"b" becomes a&lt;&quot;b&quot;, and null becomes
		// the text null.
		return String.valueOf(value).replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");
	}

	/**
	 * The first five branches match on the page argument; the rest match on the request's PAGE
	 * parameter. A page that matches nothing and has no recognised PAGE returns an empty string.
	 */
	public String call(String page,Hashtable dataList,Object resourceServer,HttpServletRequest request, HttpServletResponse response) throws SafeException
	{
		StringBuffer sbufout 		= new StringBuffer();
		m_sysMgr = SystemManager.INSTANCE; 
		try
		{
			if(page.equals("systemparameters"))
			{
				//-- Show the main configuration parameters that the user can change
				System.out.println("########## optionpageportlet systemparameters GETTING "+m_sysMgr.getTheme()+"/xsl/SafeSystemProperties.xsl");
				// The stylesheet is read from the theme folder through resourceServer and passed
				// with its path to the transform, which renders the current parameters as XML.
				String xsl = ResourceServerSupport.getString(m_sysMgr.getTheme()+"/xsl/SafeSystemProperties.xsl",resourceServer);
				System.out.println("########## optionpageportlet systemparameters xsl "+xsl);
				String content			= m_sysMgr.getTransform().transform(m_sysMgr.getTheme()+"/xsl/SafeSystemProperties.xsl",xsl,m_sysMgr.getSafeParametersAsXML());
				// replaceFirst treats the replacement as a regex replacement string, so a $ or
				// backslash in the translated label is read as a group reference.
				content					= content.replaceFirst("##SAVE##",m_sysMgr.translate(2,"SAVE',","OptionPortlet"));
				sbufout.append(content);
			}
			else
				if(page.equals("updatesystemparameters"))
				{
					//-- Apply every safe parameter the user has passed in
					//-- except the page and version fields
					Iterator		i 			= request.getParameterMap().keySet().iterator();
					// Every request parameter except PAGE and VERSION becomes a system parameter
					// with its first value; for example ?PAGE=updatesystemparameters&X=5 sets X to
					// 5.
					while(i.hasNext())
					{
						String key			= (String)i.next();
						if(!key.equals("PAGE") && !key.equals("VERSION"))
							m_sysMgr.setSafeSystemParameter(key,request.getParameter(key));
					}
					// Processes restart only after the whole loop has run, so no restart sees a
					// partly applied set; propertiesChanged is called after the restart.
					m_sysMgr.getProcessManager().restartAllProcesses();
					m_sysMgr.propertiesChanged();
					System.out.println("########## optionpageportlet updatesystemparameters GETTING "+m_sysMgr.getTheme()+"/xsl/SaveSafeSystemProperties.xsl");
					String xsl = ResourceServerSupport.getString(m_sysMgr.getTheme()+"/xsl/SaveSafeSystemProperties.xsl",resourceServer);
					// The input is a bare SAFE element, so this page's content comes from the
					// stylesheet and the three placeholders filled in below.
					String content			= m_sysMgr.getTransform().transform(m_sysMgr.getTheme()+"/xsl/SaveSafeSystemProperties.xsl",xsl,"<SAFE/>");
					content					= content.replaceFirst("##MAKE PERMANENT##",m_sysMgr.translate(1,"Do you want to make the changes made to your properties Permanent","OptionPortlet"));
					content					= content.replaceFirst("##SAVE##",m_sysMgr.translate(2,"SAVE',","OptionPortlet"));
					content					= content.replaceFirst("##DO NOT SAVE##",m_sysMgr.translate(3,"Do NOT save',","OptionPortlet"));
					sbufout.append(content);
				}
			else
				if(page.equals("savesystemparameters"))
				{
					//-- Store the changed parameters if the user chose to save them
					//-- then return to the main page
					if(request.getParameter("SAVE")!= null)
						m_sysMgr.storeSafeParameters();
					// Values are stored only when a SAVE parameter is present, whatever its value.
					// The redirect happens either way, so this branch returns an empty string.
					response.sendRedirect(m_sysMgr.getSafePath() );
				}
			else
				if(page.equals("option"))
				{
					// The template bytes are decoded with the platform default charset.
					String content = new String(ResourceServerSupport.getBytes(m_sysMgr.getTheme()+"/html/options.html",SystemManager.INSTANCE.getResourceServer()));
					// Each ${safepath} is replaced, but only the first of each other placeholder.
					// dataList must hold norefresh and langMeta: a missing norefresh throws
					// NullPointerException, wrapped below. norefresh equal to true adds
					// &NOREFRESH=true to the links.
					content					= content.replaceAll("\\$\\{safepath\\}",SystemManager.INSTANCE.getSafePath())
											.replaceAll("\\$\\{refreshstatus\\}",(dataList.get("norefresh").equals("true")?"&NOREFRESH=true":""))
											.replaceFirst("\\$\\{metadata\\}",(String)dataList.get("langMeta"))
											.replaceFirst("\\$\\{security_text\\}",m_sysMgr.translate(4,"Security","OptionPortlet"))
											.replaceFirst("\\$\\{sys_params_text\\}",m_sysMgr.translate(5,"System Parameters","OptionPortlet"))
											.replaceFirst("\\$\\{class_loader_text\\}",m_sysMgr.translate(6,"Class Loader Controls","OptionPortlet"));
					
					sbufout.append(content);
				}
			else
				if(page.equals("classloaderoptions"))
				{
					// Same substitutions as the option page, plus three labels for the class
					// loader links.
					String content = new String(ResourceServerSupport.getBytes(m_sysMgr.getTheme()+"/html/classloaderoptions.html",SystemManager.INSTANCE.getResourceServer()));
					content					= content.replaceAll("\\$\\{safepath\\}",SystemManager.INSTANCE.getSafePath())
											.replaceAll("\\$\\{refreshstatus\\}",(dataList.get("norefresh").equals("true")?"&NOREFRESH=true":""))
											.replaceFirst("\\$\\{metadata\\}",(String)dataList.get("langMeta"))
											.replaceFirst("\\$\\{security_text\\}",m_sysMgr.translate(4,"Security","OptionPortlet"))
											.replaceFirst("\\$\\{sys_params_text\\}",m_sysMgr.translate(5,"System Parameters","OptionPortlet"))
											.replaceFirst("\\$\\{class_loader_text\\}",m_sysMgr.translate(6,"Class Loader Controls","OptionPortlet"))
											.replaceFirst("\\$\\{loader_status_text\\}",m_sysMgr.translate(7,"Status and Statistics","OptionPortlet"))
											.replaceFirst("\\$\\{class_versions_text\\}",m_sysMgr.translate(8,"Class Versions","OptionPortlet"))
											.replaceFirst("\\$\\{class_rescan_text\\}",m_sysMgr.translate(9,"Rescan Class Paths","OptionPortlet"));
					
					sbufout.append(content);
				}
			else
				if(page.equals("optionsecurity"))
				{
					// A numeric SZ such as 07 is stored as pageSize 7. A non-numeric SZ such as
					// abc leaves pageSize unchanged and sets error, which adds the defaulting
					// notice further down.
					boolean error			= false;
					if(request.getParameter("SZ") != null)
					{
						try{
							dataList.put("pageSize",String.valueOf(Integer.parseInt(request.getParameter("SZ"))));
						}
						catch(Exception ex){error = true;}
					}
					sbufout.append("<HTML>");
					// While a security update runs, the refresh prefix from dataList is completed
					// with this page name, a closing quote and a bracket.
					if(m_sysMgr.isSecurityUpdating())
						sbufout.append(dataList.get("refresh")+"optionsecurity\">");
					sbufout.append(dataList.get("langMeta")+"<BODY>");
					sbufout.append("<script LANGUAGE=\"JavaScript\">");
					sbufout.append("<!--\n");
					sbufout.append("function cS()\n");
					sbufout.append("{\n");
					sbufout.append("return confirm(\""+ m_sysMgr.translate(46,"Changing the system key will make any and all current encrypted data on the database unencryptable. Are you sure?","SafeEngine")+"\");\n");
					sbufout.append("}\n");
					sbufout.append("function cK()\n");
					sbufout.append("{\n");
					sbufout.append("return confirm(\""+ m_sysMgr.translate(48,"Generating a new Safe Key pair will require a complete re generation of the Key Aggreement for all users. This could take several hours. Are you sure?","SafeEngine")+"\");\n");
					sbufout.append("}\n");
					sbufout.append("function check()\n");
					sbufout.append("{\n");
					// check blocks the submit when the current password field is empty; cK asks
					// for confirmation when the keypair box is clicked.
					sbufout.append("var a=pwdform.cpwd.value;\n");
					sbufout.append("if (a.length==0) {\n");
					sbufout.append("alert(\""+ m_sysMgr.translate(51,"You need to specify the current safe password before any securtiy and encrytion data can be updated","SafeEngine")+"\");\n");
					sbufout.append("return false;\n");
					sbufout.append("} else return true;\n");
					sbufout.append("}\n");
					sbufout.append("//-->\n");
					sbufout.append("</SCRIPT>");
					if(error)
						sbufout.append("<BR>"+ m_sysMgr.translate(34,"Unable to set page size defaulting","SafeEngine")+"<BR>");  
					sbufout.append("<H1>"+ m_sysMgr.translate(37,"Service Activation Console Options","SafeEngine")+"</H1>");
					// Submits by GET with PAGE=optionsecurity, so a new SZ comes back into this
					// same branch.
					sbufout.append("<FORM TARGET='_top' METHOD='GET' ACTION='"+m_sysMgr.getSafePath()+"'>"); 
					// Only the page size is escaped; the translated labels are inserted as they
					// are.
					sbufout.append(m_sysMgr.translate(35,"Page Size","SafeEngine")+" :<INPUT NAME='SZ' TYPE='TEXT' VAlUE='"+escapeHtml(dataList.get("pageSize"))+"' SIZE=3><INPUT VALUE='"+ m_sysMgr.translate(36,"Update","SafeEngine")+"' TYPE='SUBMIT'>");
					sbufout.append("<INPUT TYPE='HIDDEN' NAME='PAGE' VALUE='optionsecurity'></FORM>");
					// During an update, progress and errors are shown instead of the password
					// form, so no password or key change can be started then.
					if(m_sysMgr.isSecurityUpdating())
					{
						sbufout.append(m_sysMgr.translate(54,"Safe is currently updating its Encryption and security details. It has ","SafeEngine")+m_sysMgr.getSecurityProgress()+m_sysMgr.translate(55," completed","SafeEngine")+"<br>");
						if(m_sysMgr.getSecurityErrorList() != null && m_sysMgr.getSecurityErrorList().size()>0)
						{
							sbufout.append(m_sysMgr.translate(56,"The following errors where detected will performing the security update","SafeEngine")+"<br>");
							Iterator i = m_sysMgr.getSecurityErrorList().iterator();
							while(i.hasNext())
							{
								Object obj = i.next();
								// SafeException entries are turned into their error message
								// through XMLManager; any other object is shown by its toString.
								if(obj instanceof SafeException)
									sbufout.append(XMLManager.translateException((SafeException)obj,null).getErrorMessage()+"<br>");
								else
									sbufout.append(obj+"<br>");
								
							}
						}
					}
					else
					{
						//-- Form for changing the safe password and generating a new keypair
						sbufout.append("<br>"+m_sysMgr.translate(39,"Change Safe's Password","SafeEngine"));
						// Posts cpwd, npwd, vpwd, store and keypair with PAGE=changepassword to
						// the changepassword branch below.
						sbufout.append("<FORM NAME=\"pwdform\" METHOD='POST' ACTION='"+m_sysMgr.getSafePath()+"'>");
						sbufout.append("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>"); 
						sbufout.append("<TR><TD>");
						sbufout.append("<INPUT NAME='PAGE' TYPE='HIDDEN' VALUE='changepassword'>");
						sbufout.append(m_sysMgr.translate(41,"Current Password","SafeEngine")+"</TD><TD><INPUT NAME='cpwd' TYPE='PASSWORD'></TD></TR>");
						sbufout.append("<TR><TD colspan=2><hr width=10%></TD></TR>");
						sbufout.append("<TR><TD>"+ m_sysMgr.translate(40,"New Password","SafeEngine")+"</TD><TD><INPUT NAME='npwd' TYPE='PASSWORD'></TD></TR>");  
						sbufout.append("<TR><TD>"+ m_sysMgr.translate(42,"Confirm Password","SafeEngine")+"</TD><TD><INPUT NAME='vpwd' TYPE='PASSWORD'></TD></TR>");
						sbufout.append("<TR><TD colspan=2>"+ m_sysMgr.translate(50,"Store password for fast startup?","SafeEngine")+"<INPUT NAME='store' TYPE='CHECKBOX' VALUE='STORE'/></TD></TR>");
						sbufout.append("<TR><TD colspan=2><hr width=10%></TD></TR>");
						sbufout.append("<TR><TD colspan=2>"+ m_sysMgr.translate(47,"Generate new Safe Encryption Keypair","SafeEngine")+"<INPUT NAME='keypair' TYPE='CHECKBOX' VALUE='GENERATE' onclick=\"return cK()\"></TD></TR>");
						sbufout.append("<TR><TD colspan=2><INPUT onclick=\"return check()\" TYPE='SUBMIT' VALUE='"+m_sysMgr.translate(36,"UPDATE","SafeEngine")+"'><INPUT TYPE='RESET' VALUE='"+m_sysMgr.translate(49,"Clear","SafeEngine")+"'></TD></TR></TABLE></FORM>");
					}
					sbufout.append("<BR>"+ m_sysMgr.translate(60,"If you change the password or system key, All the Isolated Process will be killed. Any currently running calls will be killed. You will then have to manually restart your prefered Isolated processes","SafeEngine"));
					sbufout.append("</BODY></HTML>");
				}
			else	
				if(request.getParameter("PAGE").equals("changepassword"))
				{
					request.getParameter("csyskey");
					// From here on the match is on the PAGE request parameter. If PAGE is absent,
					// equals throws NullPointerException, which is wrapped as code 14.
					String l_genKeyPair			= request.getParameter("keypair");
					String l_store				= request.getParameter("store");
					String l_cpwd 				= request.getParameter("cpwd");
					String l_npwd				= request.getParameter("npwd");
					String l_vpwd				= request.getParameter("vpwd");
					request.getParameter("vsyskey");
		
					// The new and confirm passwords are compared before the current password is
					// checked. npwd abc with vpwd absent gives the mismatch page, and nothing is
					// changed.
					if(l_npwd != null && !l_npwd.equals(l_vpwd))
					{
						sbufout.append("<HTML>"+dataList.get("langMeta")+"<BODY>"+ m_sysMgr.translate(61,"Supplied password does not match confirm password","SafeEngine")+"</BODY></HTML>");
					}
					else
						if(m_sysMgr.isPasswordValid(l_cpwd))
						{
							// Keypair regeneration runs only when the checkbox sends GENERATE, and
							// only once cpwd has been accepted.
							if(l_genKeyPair!=null && l_genKeyPair.equals("GENERATE"))
							{
								sbufout.append("<HTML>"+dataList.get("slowRefresh")+"option\">"+dataList.get("langMeta")+"<BODY>");
								// A new password shorter than four characters is dropped: abc
								// becomes null, so only the keypair changes, while abcd is passed
								// on with it.
								if(l_npwd!= null && l_npwd.length()<4)
									l_npwd = null;
								//-- Generate a new keypair, optionally with a new password
								m_sysMgr.changeSafeKeyPair(null,l_npwd);
								//-- do we have an passsword change to go with this
								if(l_npwd != null)
									sbufout.append(m_sysMgr.translate(53,"Password Changed","SafeEngine"));
								sbufout.append("<br>").append(m_sysMgr.translate(64,"New Keypair have been generated.","SafeEngine")).append("<br>");
								// All processes are shut down after the keypair change, as the
								// notice at the bottom of the security page warns.
								m_sysMgr.getProcessManager().shutDownAllProcesses(false);
							}
							else
							{
								sbufout.append("<HTML>"+dataList.get("refresh")+"option\">"+dataList.get("langMeta")+"<BODY>");
								// Same four-character minimum as the keypair path. A shorter new
								// password is ignored, but processes are still shut down.
								if(l_npwd!= null && l_npwd.length()>3)
								{
									m_sysMgr.changeSafePassword(l_cpwd,l_npwd);
									sbufout.append(m_sysMgr.translate(53,"Password Changed","SafeEngine"));
								}
								m_sysMgr.getProcessManager().shutDownAllProcesses(false); 
							}
							// Parameters are stored only after the key or password change, and
							// only when the box sends STORE.
							if(l_store!= null&&l_store.equals("STORE"))
								m_sysMgr.storeSafeParameters();
							sbufout.append("</BODY></HTML>");
						}
						else
							sbufout.append("<HTML>"+dataList.get("langMeta")+"<BODY>"+ m_sysMgr.translate(52,"Supplied current password was incorrect. No changes were made","SafeEngine")+"</BODY></HTML>");
				}
				else if(request.getParameter("PAGE").equals("debug"))
				{
					sbufout.append("<html>"+dataList.get("langMeta")+"<body><H1>Debug Info</H1>");
					if("true".equals(request.getParameter("FLAG")))
						sbufout.append("<H3>Updated</H3>");
					sbufout.append("<FORM method='get' action=\""+m_sysMgr.getSafePath()+"\">");
					sbufout.append("<INPUT TYPE=HIDDEN NAME=PAGE VALUE='debugchange'\">");
					// Prefilled from the SafeDebugLevel and SafeDebugFilter system properties; an
					// unset property shows as null.
					sbufout.append("Debug Level<INPUT TYPE='TEXT' NAME='DEBUGLEVEL' VALUE='"+System.getProperty("SafeDebugLevel")+"'><br>");
					sbufout.append("Debug Filter<INPUT TYPE='TEXT' NAME='DEBUGFILTER' VALUE='"+System.getProperty("SafeDebugFilter")+"'><br>");
					sbufout.append("No Redirect Output<INPUT TYPE='CHECKBOX' NAME='REDIRECTOUTPUT' VALUE='YES'><br>");
					sbufout.append("<INPUT TYPE='SUBMIT' VALUE='SUBMIT'><INPUT TYPE='RESET' VALUE='Reset'></FORM>");
					sbufout.append("</body></html>");
				}
				else if(request.getParameter("PAGE").equals("debugchange"))
				{
					// A ticked box, sending YES, calls redirectOutput(false); an unticked box
					// calls redirectOutput(true).
					if("YES".equals(request.getParameter("REDIRECTOUTPUT")))
						SystemManager.INSTANCE.redirectOutput(false);
					else
						SystemManager.INSTANCE.redirectOutput(true);
					// DEBUGLEVEL must be an integer after trimming. Otherwise
					// NumberFormatException is wrapped after redirectOutput has already run and
					// before the filter is changed.
					SystemManager.INSTANCE.changeDebugLevel(Integer.parseInt(request.getParameter("DEBUGLEVEL").trim()));
					SystemManager.INSTANCE.changeDebugFilter(request.getParameter("DEBUGFILTER"));
					// Redirects to the debug page with FLAG=true, so it shows Updated.
					response.sendRedirect(dataList.get("svrURL") + "" + m_sysMgr.getSafePath()+"?PAGE=debug&FLAG=true") ;
				}
		}
		catch(Exception ex)
		{
			// All failures, SafeException included, are wrapped with code 14 and the cause kept.
			throw new SafeEngineException(14L,"There was an error while getting the optionPage portlet",ex);
		}
		// Redirect branches leave sbufout empty, so they return an empty string.
		return sbufout.toString();
	}

}
