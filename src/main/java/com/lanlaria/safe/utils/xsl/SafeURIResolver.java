package com.lanlaria.safe.utils.xsl;

import javax.xml.transform.URIResolver;

/**
 * The Safe Resource Server URI Resolver.
 * <p>
 * The Safe XSL Utiltiy public class using the Safe resource server.
 * <p>
 * <b>Safe XSL Utility</b>
 * <p>Description: System Utilities to Safe
 */
public class SafeURIResolver
    implements URIResolver
{
    /**
     * The object to use to dermine how to resolve the resource. This must be a resouce server type object.
     */
    private Object m_resourceServer = null;
    /**
     * Create the URI r4esolver setting up the resourece server to use.
     * @param p_resourceServer Object the resource server
     */
    public SafeURIResolver(Object p_resourceServer) {
        // Each resolver keeps its own resource server.
        m_resourceServer = p_resourceServer;
    }

    /**
     * Resolve the resource, we dont use the base but just pass the href to the resource server to resolve it.
     *
     * @param p_href The resource to find and resolve
     * @param p_base String Not used
     * @throws javax.xml.transform.TransformerException if an error occurs.
     * @return A Source created
     */
    public javax.xml.transform.Source resolve(String p_href, String p_base) throws javax.xml.transform.TransformerException {
        try {
             // The base is ignored and the href goes to the resource server unchanged; the whole
             // resource is read into a string before the processor parses it.
             return new javax.xml.transform.stream.StreamSource(new java.io.StringReader(com.lanlaria.safe.utils.ResourceServerSupport.getString(p_href, m_resourceServer)));
        } catch (Exception e) {
            // Any failure, including a missing resource, is wrapped so the processor reports it as
            // a transform error naming the href.
            throw new javax.xml.transform.TransformerException("Error resolving "+p_href, e);
        }
    }
}
