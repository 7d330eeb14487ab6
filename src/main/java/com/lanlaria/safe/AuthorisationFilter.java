/*
 * Servlet filter that, for a logged-in user whose session lacks the AUTHORISATION_ACCEPTED
 * attribute, answers with /confirm.jsp rendered as JavaScript instead of passing the request on.
 * The public doFilter makes this check, and the private overload writes the page and reports
 * whether the chain should continue.
 */
package com.lanlaria.safe;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AuthorisationFilter implements Filter {
	public static final String AUTHORISATION_ACCEPTED = "com.lanlaria.common.jsp.auth.authorisationAccepted";

	private String m_sRole = null;
	
	public void init(FilterConfig config) throws ServletException {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest hreq = (HttpServletRequest)req;
		// getSession() creates a session when none exists, so sess is never null in the attribute
		// check below.
		HttpSession sess = hreq.getSession();
		Principal p = hreq.getUserPrincipal();
		boolean b = true;
		// Check if have logged in and not already authorised.
		if (p != null && sess.getAttribute(AUTHORISATION_ACCEPTED) == null) {
			b = doFilter(hreq, p, sess, (HttpServletResponse)resp);
		}
		// Continue with servlet chain.
		if (b) {
			chain.doFilter(req, resp);
		}
	}

	/**
	 * Returns false only when the principal has a non-null name, after including the page, so the
	 * caller skips chain.doFilter.
	 */
	private boolean doFilter(HttpServletRequest req, Principal p, HttpSession sess, HttpServletResponse resp) throws IOException, ServletException {
		boolean b = true;
		// Process authorisation request if required.
		String user = (p == null)
				? null
				: p.getName();
		if (user != null) {
			// Include the confirmation page instead of continuing the chain.
			resp.setContentType("text/javascript");
			RequestDispatcher rd = req.getRequestDispatcher("/confirm.jsp");
			rd.include(req, resp);
			b = false;
		}
		return b;
	}
}
