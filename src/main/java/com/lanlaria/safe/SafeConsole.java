/*
 * Runs a servlet web console. init builds a map of shared page values and an ordered list of page
 * portlets. doPost handles file uploads into configured directories, password submission and DATA
 * calls, and passes anything else to doGet. doGet serves named theme resources. Otherwise it asks
 * for a password until a system key exists, or shows why startup failed, or joins every portlet's
 * output for a PAGE request, or returns a frames template. m_dataList is shared across requests:
 * each PAGE request works on a copy and writes only pageSize back.
 */
package com.lanlaria.safe;

import com.lanlaria.safe.client.AllResourcePortlet;
import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.FunctionJarClassLoader;
import com.lanlaria.safe.manager.interfaces.SafeServletPortletInterface;
import com.lanlaria.safe.manager.node.NodePagePortlet;
import com.lanlaria.safe.manager.process.ProcessPagePortlet;
import com.lanlaria.safe.manager.queue.QueuePagePortlet;
import com.lanlaria.safe.manager.resource.ResourcePagePortlet;
import com.lanlaria.safe.manager.system.DebugPagePortlet;
import com.lanlaria.safe.manager.system.OptionPagePortlet;
import com.lanlaria.safe.manager.system.SafeHTMLHelper;
import com.lanlaria.safe.manager.system.SystemManager;
import com.lanlaria.safe.manager.system.SystemPagePortlet;
import com.lanlaria.safe.manager.xml.XMLManager;
import com.lanlaria.safe.utils.ResourceServerSupport;
import com.lanlaria.safe.utils.SafeInternalDebug;
import com.lanlaria.safe.utils.SafeLogger;
import com.lanlaria.utils.Debug;
import com.lanlaria.utils.StrUtils;
import com.lanlaria.utils.XString;
import com.lanlaria.utils.servlet.FileDataObject;
import com.lanlaria.utils.servlet.FileUpload;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the main servlet seen by the user. It is done through the servlet so
 * that the user will have a skinnable interface. The pages are built by the
 * registered page portlets.
 */
public class SafeConsole extends HttpServlet {
    /**
     * Stays null if the debug lookup in init fails, so every use is guarded by a null check.
     */
    private Debug db=null;
    
    /**
     * Template values shared by all requests: langMeta, charSet, VERSION and pageSize from init,
     * with pageSize overwritten after each PAGE request.
     */
    private Hashtable m_dataList=new Hashtable();
    /**
     * Ordered page portlets; for a PAGE request each one is called in this order and their outputs
     * are appended one after another.
     */
    private ArrayList m_pagePortlets=null;
    
    /**
     * Meta header block built once in init and put straight into the upload result page, besides
     * being stored in m_dataList.
     */
    private String langMeta=null;
    /**
     * Replaced in init by the DefaultCharSet system property when set; also used to decode the
     * frames template bytes in doGet.
     */
    private String charSet = "UTF-8";
    
    private static final String CONTENT_TYPE = "text/html";

    /**
     * Exposed to the page portlets through m_dataList under the key "VERSION".
     */
    private static final String VERSION="CISCO PRIME FULLFILLMENT ACTIVATION V6.3.0.3";
    
    /**
     * Init is called when the servlet is loaded
     *
     * @throws ServletException
     */
    @Override
    public void init() throws ServletException {
        try {
            // A SafeException here only prints its trace, leaving db null; the servlet still
            // starts.
            db=SafeInternalDebug.getDebug(getClass());
        } catch (SafeException e) {
            e.printStackTrace();
        }
        // Falls back to 50 whenever the property is missing or not an integer: parseInt on null or
        // "abc" throws, and the empty catch keeps 50.
        int pageSize=50;
        try {
            pageSize=Integer.parseInt(SystemManager.INSTANCE.getSysProps().getProperty("SafeConsolePageSize"));
        } catch (Exception e) {
        }
        
        charSet = SystemManager.INSTANCE.getSysProps().getProperty("DefaultCharSet", charSet);
        // The Content-Type meta uses the charset resolved on the line above, e.g. "text/html;
        // charset=UTF-8" when no DefaultCharSet is configured.
        langMeta = "<meta http-equiv=\"Content-Language\" content=\""
                + SystemManager.INSTANCE.getLangType()
                + "\">\n"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset="+charSet+"\">";
        m_dataList.put("langMeta", langMeta);
        m_dataList.put("charSet", charSet);
        m_dataList.put("VERSION", VERSION);
        
        // Stored as a string, e.g. "50", like the other map values handed to the portlets.
        m_dataList.put("pageSize", pageSize+"");
        // The list is built once per servlet instance and never changed after init.
        m_pagePortlets=new ArrayList();
        m_pagePortlets.add(new ProcessPagePortlet());
        m_pagePortlets.add(new QueuePagePortlet());
        m_pagePortlets.add(new ResourcePagePortlet());
        m_pagePortlets.add(new DebugPagePortlet());
        m_pagePortlets.add(new NodePagePortlet());
        m_pagePortlets.add(new OptionPagePortlet());
        m_pagePortlets.add(new SystemPagePortlet());
        m_pagePortlets.add(new AllResourcePortlet());
    }

    /**
     * Destroy is called when the servlet is unloaded: Safe is stopped with it
     */
    @Override
    public void destroy() {
        // Unloading the servlet also stops the Safe system through SystemManager.
        SystemManager.INSTANCE.stopSafe();
    }

    /**
     * doPost handles file uploads, password entry and data calls,
     * everything else is passed on to doGet
     * @param request HTTP request
     * @param response HTTP response
     *
     * @throws ServletException
     * @throws IOException
     */
    @Override
    public void doPost(
                HttpServletRequest request,
                HttpServletResponse response)
    throws
                ServletException, IOException {
        // The default encoding must be set before any getParameter call, since the servlet API
        // only applies it to parameters not yet read.
        String rCharSet = request.getCharacterEncoding();
        if( rCharSet == null)
        { // Set to default if null
            rCharSet = SystemManager.INSTANCE.getSysProps().getProperty("DefaultCharSet", charSet);
            request.setCharacterEncoding(rCharSet);
        } // End if
        
        SystemManager.INSTANCE.checkLocale(request.getLocale());
        
        // Read again after the default was applied, so the null branch below only runs if
        // setCharacterEncoding had no effect.
        String respCharSet = request.getCharacterEncoding();
        if( respCharSet == null)
        { // Set to default if null
            respCharSet = SystemManager.INSTANCE.getSysProps().getProperty("DefaultCharSet", charSet);
        } // End if   
        response.setContentType(CONTENT_TYPE
                + ";  charset=" +respCharSet );
        
        // Parameters are tested in a fixed order (UPLOAD, then PASSWORD, then DATA), so a request
        // carrying several is handled only by the first match.
        if (request.getParameter("UPLOAD")!=null) {
            try {
                if (db!=null) db.out("Uploaded a file",5);
                FileUpload fu=new FileUpload();
                String location=null;
                FileDataObject fdo[]=null;
                // For Functions the target directory is the worker work directory plus
                // FunctionPrefix with dots turned into slashes, e.g. prefix "a.b" gives
                // "<work>/a/b/".
                if (request.getParameter("UPLOAD").equals("Functions")) {
                    location=
                        SystemManager.INSTANCE.getSysProps().getProperty("SafeWorkerWorkDirectory")+
                        "/"+XString.replace(SystemManager.INSTANCE.getSysProps().getProperty("FunctionPrefix"),".","/",true)+"/";
                    fdo=fu.upload(request,location,1024);
                } else if (request.getParameter("UPLOAD").equals("DeviceAdapters")) {
                    location=
                        SystemManager.INSTANCE.getSysProps().getProperty("SafeWorkerWorkDirectory")+
                        "/";
                    fdo=fu.upload(request,location,1024);
                } else if (request.getParameter("UPLOAD").equals("Support")) {
                    location=
                        SystemManager.INSTANCE.getSysProps().getProperty("SafeSupportDirectory")+
                        "/";
                    fdo=fu.upload(request,location,8*1024);
                } else if (request.getParameter("UPLOAD").equals("Protocols")) {
                    location=
                        SystemManager.INSTANCE.getSysProps().getProperty("SafeDeviceDirectory")+
                        "/";
                    fdo=fu.upload(request,location,4*1024);
                }
                StringBuffer outSB = new StringBuffer();
                // The writer is taken before the page is built; the body is printed once at the
                // end so its byte length can be set first.
                PrintWriter out = response.getWriter();

                outSB.append("<html>"+langMeta+"<body>" +
                            "<h1>"+
                            SystemManager.INSTANCE.translate(1,"File upload status","FileUpload")
                            +"</h1>");
                
                outSB.append(SystemManager.INSTANCE.translate(2,"The following file/s were received and validated","FileUpload")+"<br>");
                    for (int fileIndex=0;fileIndex<fdo.length;fileIndex++) {
                        // Entries with no file name are skipped entirely and produce no line in
                        // the status page.
                        if (fdo[fileIndex].getFileName()!=null) {
                            outSB.append(fdo[fileIndex].getFileName()+SystemManager.INSTANCE.translate(3," : the file was ","FileUpload"));
                            if (fdo[fileIndex].isValid()) {
                                try{
                                // A valid file is first reported to SystemManager; a SafeException
                                // here puts its error message in the page instead of "valid and
                                // saved" and logs it.
                                SystemManager.INSTANCE.notifyClassRequestBean(fdo[fileIndex].getFileName());
                                outSB.append(SystemManager.INSTANCE.translate(4,"valid and saved<br>","FileUpload"));
                                outSB.append("<br>");
                                // Only Functions and DeviceAdapters uploads are added to the
                                // FunctionJarClassLoader, using the same directory they were saved
                                // to.
                                if (request.getParameter("UPLOAD").equals("Functions") ||request.getParameter("UPLOAD").equals("DeviceAdapters")) {
                                    ((FunctionJarClassLoader)SystemManager.INSTANCE.getClassLoader()).addPathAndJars(location+fdo[fileIndex].getFileName());
                                }
                                }catch(SafeException ex){
                                    outSB.append(ex.getErrorMessage());
                                    SafeLogger.log(ex);
                                }
                            } else {
                                // An invalid file gets a line with the reason that FileDataObject
                                // reports for the failure.
                                outSB.append(SystemManager.INSTANCE.translate(5,"invalid and not saved ","FileUpload"));
                                outSB.append("<br>&nbsp;&nbsp;&nbsp;");
                                outSB.append(SystemManager.INSTANCE.translate(21,"The failure was ","FileUpload"));
                                outSB.append(fdo[fileIndex].getFailureReason());
                                outSB.append("<br>");
                            }
                        }
                    }
                outSB.append("</body></html>");
                String dataS = outSB.toString();
                // The content length is the byte count in the response charset, not the character
                // count; e.g. "é" counts as 2 bytes in UTF-8.
                byte[] data = dataS.getBytes(respCharSet);
                int size = data.length;
                response.setContentLength(size);
                out.print(dataS); 
            } catch (Exception e) {
                // Any failure during upload or page building ends in a 500 response.
                e.printStackTrace();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else
        if (request.getParameter("PASSWORD")!=null) {
            try {
                // The password is applied first, and whether a system key now exists decides
                // success; the result is a small XML reply rather than HTML.
                SystemManager.INSTANCE.setSafePassword(request.getParameter("PASSWORD"));
                if (SystemManager.INSTANCE.haveSysKey()) {
                    PrintWriter out = response.getWriter();
                    out.print("<SAFE><RESPONSE>OK</RESPONSE></SAFE>");
                    out.flush();
                    out.close();
                } else {
                    // A failed attempt is logged with the remote host and remote user before the
                    // error is sent.
                    SafeLogger.log(SystemManager.INSTANCE.translate(1,"Incorrect password enter from -","Password")+
                                request.getRemoteHost()+
                                SystemManager.INSTANCE.translate(2," by ","Password")+
                                request.getRemoteUser());
                    // Status 998 is a custom code; its message carries an XML error element for
                    // the caller.
                    response.sendError(998,"<SAFE><ERROR>"+SystemManager.INSTANCE.translate(3,"Incorrect Password","Password")+"</ERROR></SAFE>");
                    
                }
            } catch (Exception e) {
                e.printStackTrace();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else 
        if (request.getParameter("DATA")!=null) {
            // DATA requests are handed whole to SafeEngine.sendCall, which writes the response
            // itself.
            SafeEngine.sendCall(request,response);
        } else {
            // doGet repeats the charset setup, but the request encoding set above makes its null
            // branch a no-op.
            doGet(request,response);
        }
    }
    
    /**
     * Handles a GET request: theme resources, the password page and the console pages
     * @param request HTTP request
     * @param response HTTP response
     *
     * @throws ServletException
     * @throws IOException
     */
    public void doGet(
                HttpServletRequest request,
                HttpServletResponse response)
    throws            ServletException, IOException {
        // Used only to ignore THEME requests whose URI ends with "/".
        String uri=request.getRequestURI();
        //Setup the charset on the request
        String rCharSet = request.getCharacterEncoding();
        if( rCharSet == null)
        { // Set to default if null
            rCharSet = SystemManager.INSTANCE.getSysProps().getProperty("DefaultCharSet", charSet);
            request.setCharacterEncoding(rCharSet);
        } // End if
        String respCharSet = request.getCharacterEncoding();
        
        SystemManager.INSTANCE.checkLocale(request.getLocale());
        
        
        
        if( respCharSet == null)
        { // Set to default if null
            respCharSet = SystemManager.INSTANCE.getSysProps().getProperty("DefaultCharSet", charSet);
        } // End if
        //Setup other content of the response
        response.setContentType(CONTENT_TYPE
                + ";  charset=" + respCharSet );
        //do the work
        if (request.getParameter("THEME")!=null) {
            // A THEME request for a URI ending in "/" gets an empty response with no status
            // change.
            if (!uri.endsWith("/")) {
                String classURI=request.getParameter("THEME");
                if (db!=null) db.out("Looking for class :"+classURI,5);
                try {
                    // The THEME parameter is the resource name fetched from the resource server;
                    // its raw bytes are written unchanged.
                    byte data[]=ResourceServerSupport.getBytes(classURI,SystemManager.INSTANCE.getResourceServer());
                    ServletOutputStream out=response.getOutputStream();
                    // The length is set before writing, since headers can no longer change once
                    // the stream starts.
                    response.setContentLength(data.length);
                    out.write(data);

                    out.flush();
                    out.close();
                } catch (SocketException soc) {
                    // the client closed the connection, nothing more to send
                } catch(Exception ex) {
                    // Any failure other than a closed socket is reported as 404, whatever its
                    // cause.
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        } else  {
            // The key is reset before the key check below, so the same request falls into the
            // no-key branch and shows the password form or the startup error.
            if(request.getParameter("ResetSystemKey")!=null) {
                SystemManager.INSTANCE.resetSysKey();
            }
            PrintWriter out = response.getWriter();
            StringBuffer outSB = new StringBuffer();
            try {
                URL u=new URL(request.getRequestURL().toString());
                String svrURL="";
                if (u!=null) {
                    if (u.getProtocol()!=null) {
                        svrURL=u.getProtocol()+"://";
                    } else {
                        svrURL="http://";
                    }
                    if (u.getHost()!=null) {
                        svrURL=svrURL+u.getHost();
                    } else {
                        svrURL=svrURL+request.getServerName();
                    }
                    if (u.getPort()>0) {
                        svrURL=svrURL+":"+u.getPort();
                    } else {
                        svrURL=svrURL+":"+request.getServerPort();
                    }
                } else {
                    svrURL="http://"+request.getServerName()+":"+request.getServerPort();
                }
                // Both refresh tags end in "?PAGE=" and are left unclosed, to be completed by the
                // portlets that receive them; the reload delay is 2 seconds here and 10 in the
                // slow one.
                String refresh= "<META HTTP-EQUIV=Refresh CONTENT=\"2; URL=" +svrURL+""+SystemManager.INSTANCE.getSafePath()+"?PAGE=";
                String slowRefresh= "<META HTTP-EQUIV=Refresh CONTENT=\"10; URL=" +svrURL+""+SystemManager.INSTANCE.getSafePath()+"?PAGE=";
                boolean norefresh=false;
                if (request.getParameter("NOREFRESH")!=null) {
                    // With NOREFRESH the prefixes become a named meta tag, so the portlets'
                    // completion no longer makes a refresh directive.
                    refresh = "<META NAME=\"";
                    slowRefresh= "<META NAME=\"";
                    norefresh=true;
                }
                // On a GET with PASSWORD, success appends nothing, so the reply is an empty page;
                // failure logs the source and sends status 998.
                if (request.getParameter("PASSWORD")!=null) {
                    SystemManager.INSTANCE.setSafePassword(request.getParameter("PASSWORD"));
                    if (! SystemManager.INSTANCE.haveSysKey()) {
                        SafeLogger.log(SystemManager.INSTANCE.translate(1,"Incorrect password enter from -","Password")+
                                    request.getRemoteHost()+
                                    SystemManager.INSTANCE.translate(2," by ","Password")+
                                    request.getRemoteUser());
                        response.sendError(998,SystemManager.INSTANCE.translate(3,"Incorrect Password","Password"));
                    }
                } else if (!SystemManager.INSTANCE.haveSysKey()) {
                    // checkSystem returns an empty string when nothing is wrong; only then is the
                    // password form shown, posting back to the Safe path where doPost handles
                    // PASSWORD.
                    String cs="";
                    if ((cs=SystemManager.INSTANCE.checkSystem()).length()==0) {
                        outSB.append("<HTML>"+m_dataList.get("langMeta") + "<BODY>");
                        outSB.append("<H1>"+SystemManager.INSTANCE.translate(5,"Password Required","Password")+"</H1>");
                        outSB.append(SystemManager.INSTANCE.translate(7,"Password required to startup safe","Password"));
                        outSB.append("<FORM method='post' action=\""+SystemManager.INSTANCE.getSafePath()+"\">" );
                        outSB.append("<INPUT TYPE='PASSWORD' NAME='PASSWORD'>");
                        outSB.append("<INPUT TYPE='SUBMIT' VALUE='"+SystemManager.INSTANCE.translate(8,"Submit","Password")+"'>");
                        outSB.append("<INPUT TYPE='RESET' VALUE='"+SystemManager.INSTANCE.translate(9,"Reset","Password")+"'>");
                        outSB.append("</FORM>");
                        outSB.append("</BODY></HTML>");
                    } else {
                        //Test to see if our own exception or a real one
                        if (SystemManager.INSTANCE.getStartUpException() instanceof SafeException) {
                            // The raw message is the fallback; the translated message replaces it
                            // unless translation throws, which the empty catch ignores.
                            String msg=SystemManager.INSTANCE.getStartUpException().getMessage();
                            try{
                                msg=XMLManager.translateException((SafeException)SystemManager.INSTANCE.getStartUpException(),null,SystemManager.INSTANCE).getErrorMessage();
                            }catch(Exception ex){}
                            SafeLogger.log((SafeException)SystemManager.INSTANCE.getStartUpException());
                            outSB.append(SafeHTMLHelper.getException((SafeException)SystemManager.INSTANCE.getStartUpException(),msg));
                        } else {
                            
                            //This is just an error with its own message so send a different message
                            outSB.append("<HTML>"+m_dataList.get("langMeta") + "<BODY>");
                            // For a startup failure that is not a SafeException, the checkSystem
                            // text is shown with each newline turned into a BR tag.
                            outSB.append(SystemManager.INSTANCE.translate(6,"An internal error occured because of the following :","Password")+"<BR>");
                            outSB.append(StrUtils.replace(cs,"\n","<BR>\n"));
                            outSB.append("</BODY></HTML>");
                        }
                    }
                } else if (request.getParameter("PAGE")!=null) {
                    //do the work
                    String page=request.getParameter("PAGE");
                    // Each PAGE request gets its own copy of the shared map plus request-specific
                    // URLs and refresh values, so portlets can change it without affecting other
                    // requests.
                    Iterator i=m_pagePortlets.iterator();
                    Hashtable dataList=new Hashtable(m_dataList);
                    dataList.put("svrURL", svrURL);
                    dataList.put("safeURL", svrURL + SystemManager.INSTANCE.getSafePath());
                    dataList.put("refresh", refresh);
                    dataList.put("slowRefresh", slowRefresh);
                    // Stored as the strings "true" or "false", matching the string values held in
                    // the rest of the map.
                    dataList.put("norefresh", (norefresh ? "true":"false") );
                    while (i.hasNext()) {
                        SafeServletPortletInterface pp=(SafeServletPortletInterface)i.next();
                        outSB.append(pp.call(page,dataList,SystemManager.INSTANCE.getResourceServer(),request, response));
                    }
                    // The page size that the options page sets holds for the whole console
                    m_dataList.put("pageSize", dataList.get("pageSize"));
                } else {
                    //Load the pages
                    String content= new String(ResourceServerSupport.getBytes(SystemManager.INSTANCE.getTheme()+"/html/frames.html",SystemManager.INSTANCE.getResourceServer()), charSet);
                    
                    //Fill in the variables
                    content=content.replaceAll( "\\$\\{safepath\\}", SystemManager.INSTANCE.getSafePath());
                    // The placeholder becomes "&NOREFRESH=true" or nothing, so links in the frames
                    // keep the no-refresh choice; the template was decoded with charSet.
                    content=content.replaceAll( "\\$\\{refreshstatus\\}",(norefresh ? "&NOREFRESH=true":"") );
                    outSB.append(content);
                }
            } catch(SafeException ex) {
                String msg=ex.getMessage();
                String transMsg=null;
                try{
                    // The translated message is used only when translation succeeds and returns
                    // non-null; otherwise the exception's own message is shown.
                    transMsg=XMLManager.translateException(ex,null,SystemManager.INSTANCE).getErrorMessage();
                    if (transMsg!=null) {
                        msg=transMsg;
                    }
                }catch(Exception mex){}
                // The exception is logged as well as rendered as an HTML error page in the body.
                SafeLogger.log(ex);
                outSB.append(SafeHTMLHelper.getException(ex,msg));
            } catch(Exception ex) {
                // Any other exception is logged and rendered through the single-argument helper,
                // with no message translation.
                SafeLogger.log(ex);
                outSB.append(SafeHTMLHelper.getException(ex));
            }
            //Turn the string
            String dataS = outSB.toString();
            // Every non-THEME branch ends here, including the failed-password case that already
            // sent status 998; the length again counts encoded bytes.
            byte[] data = dataS.getBytes(respCharSet);
            int size = data.length;
            response.setContentLength(size);
            out.print(dataS);
            out.flush();
            out.close();
        }
    }

}
