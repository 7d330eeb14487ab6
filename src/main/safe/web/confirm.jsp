<%@ page import="com.lanlaria.safe.AuthorisationFilter" %><%--
  The login confirmation that AuthorisationFilter includes (as text/javascript) for a logged-in
  user whose session has not yet accepted. The request that carries CONFIRM=YES accepts it, and
  the later requests of the session reach the console.
--%><%
    String user = request.getRemoteUser();
    String target = request.getRequestURI();
    if ("YES".equals(request.getParameter("CONFIRM"))) {
        session.setAttribute(AuthorisationFilter.AUTHORISATION_ACCEPTED, user);
%>// Safe: access confirmed for <%= user %>.
location.replace("<%= target %>");
<%  } else { %>// Safe: you are logged in as <%= user %>. Confirm once for this session: <%= target %>?CONFIRM=YES
if (confirm("Continue to Safe as <%= user %>?")) location.replace("<%= target %>?CONFIRM=YES");
<%  } %>
