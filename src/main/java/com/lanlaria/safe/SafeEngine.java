package com.lanlaria.safe;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.servletsupport.ControlCenter;
import com.lanlaria.safe.manager.xml.XMLManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs the XML calls that a client posts to the console in its DATA parameter.
 */
public class SafeEngine {

    /** The one user allowed system calls: the user that Safe's own JVMs log in as. */
    private static String SAFE_SERVER_USER = "SafeServerUser";

    /**
     * Hands the DATA of the request to a ControlCenter and writes its XML answer.
     * System calls are allowed to the system user alone.
     * @param request HTTP request with the DATA parameter
     * @param response HTTP response
     * @throws ServletException
     * @throws IOException
     */
    public static void sendCall(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        String user = request.getRemoteUser();
        String xml;
        String encoding = null;
        try {
            ControlCenter cc = new ControlCenter(request.getParameter("DATA"), user, SAFE_SERVER_USER);
            xml = cc.getResponse();
            encoding = cc.getEncodingType();
        } catch (SafeException ex) {
            try {
                xml = XMLManager.getExceptionResponse(ex, null);
            } catch (SafeException ex2) {
                throw new ServletException(ex2);
            }
        }
        response.setContentType("text/xml; charset=" + (encoding == null ? response.getCharacterEncoding() : encoding));
        PrintWriter out = response.getWriter();
        out.print(xml);
        out.flush();
    }
}
