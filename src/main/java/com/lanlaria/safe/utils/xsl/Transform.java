package com.lanlaria.safe.utils.xsl;

import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * The Transform class perfoms a Transformation using XSL and XML it returns the
 * resultant string.
 * <p>
 * The Transform Class uses a SafeURIResolver when perfoming the transform. THis
 * class will try to use the Apache Transformer Factory, failing
 * this the default one will be used.
 * <p>
 * <b>Safe XSL Utility</b>
 * <p>Description: System Utilities to Safe
 */
public class Transform {
    /**
     * Cache of TransForormer objects
     */
    private Hashtable m_cache = null;
    /**
     * Transformer Factory to use
     */
    private TransformerFactory m_tf = null;
    /**
     * Flag set once the Apache transformer factory could not be loaded, so that
     * the default one is used thereafter.
     */
    private static boolean useDefaultFactory = false;
    /**
     * Create the Transfrom resource setting up an SafeURIResolver and creating a hashtable for holding the
     * transfrom objecst
     *
     * @param resourceServer Object The resouce server function
     *
     */
    public Transform(Object resourceServer) {
        // If no factory can be built, the failure is swallowed and m_cache stays null, so a later
        // transform call throws NullPointerException.
        try {
            // The flag is static: once the Xalan class fails to load, every later Transform goes
            // straight to the default factory.
            if (! useDefaultFactory) {
                // Throwable is caught so that a NoClassDefFoundError, when Xalan is not on the
                // classpath, also falls back.
                try {
                    // Get the factory, we use the apache one.
                    Class cls = Class.forName("org.apache.xalan.processor.TransformerFactoryImpl");
                    m_tf = (TransformerFactory)cls.newInstance();
                } catch (Throwable thr) {
                    // Use the default one instead
                    useDefaultFactory = true;
                }
            }
            if (useDefaultFactory) {
                m_tf = TransformerFactory.newInstance();
            }
            // Set on the factory so that xsl:import and xsl:include in every compiled stylesheet
            // are fetched through the resource server.
            m_tf.setURIResolver(new SafeURIResolver(resourceServer));
            // Create the transform storage
            m_cache = new Hashtable();
            try {
                // The identity transformer shares the cache with compiled stylesheets, so a
                // transform call with xslName "copy" uses it and ignores the xsl text.
                m_cache.put("copy", m_tf.newTransformer());
            } catch (Exception e) {
                // no copy transformer available
            }
        } catch (Exception e) {
            // no transformer factory available
        }
    }
    /**
     * Transfrom the XLML using the XSL passed to the TransFormer resolve anyu imported XML using the
     * URIResolver. If the Transform does not contain the xsl signature well then cache it against this.
     *
     * @param xslName String The xsl name
     * @param xsl String The XSL to use
     * @param xml String The XML to process
     * @throws Exception if an error occurs
     * @throws javax.xml.transform.TransformerConfigurationException if an error occurs
     * @throws javax.xml.transform.TransformerException if an error occurs
     * @return String the trsnformed xml
     */
    public String transform(String xslName, String xsl, String xml) throws Exception {
        // With no parameter table, parameters set by an earlier call on the cached transformer
        // stay in force.
        return transform(xslName, xsl, xml, null);
    }

    /**
     * Transfrom the XLML using the XSL passed to the TransFormer resolve any imported XML using the
     * URIResolver. If the Transform does not contain the xsl signature well then cache it against this.
     * Pass any params down to the processor.
     *
     * @param xslName String The xsl name
     * @param xsl String The XSL to use
     * @param xml String The XML to process
     * @param xslparameters Hashtable the variables / parameters to pass to XSL
     * @throws Exception if an error occurs
     * @throws javax.xml.transform.TransformerConfigurationException if an error occurs
     * @throws javax.xml.transform.TransformerException if an error occurs
     * @return String the trsnformed xml
     */
    public String transform(String xslName, String xsl, String xml, Hashtable xslparameters) throws Exception {
        javax.xml.transform.Transformer t = null;
        System.out.println("com.lanlaria.safe.utils.xsl.Transform.transform xslName = "+xslName);
        // See if we have it already cached
        if (! m_cache.containsKey(xslName) ) {
            // No Tranformer so create one
            StreamSource s = new StreamSource( new java.io.StringReader(xsl),xslName);
            // The cache is keyed on xslName alone, so a later call with the same name but
            // different xsl text reuses the first compiled stylesheet. The name is also the system
            // id for relative references.
            t = m_tf.newTransformer(s);
            m_cache.put(xslName, t);
        } else {
            // Get it
            t = (javax.xml.transform.Transformer)m_cache.get(xslName);
        }
        // Now run
        StringWriter sw = new StringWriter();

        // Parameters are cleared only when a new table is passed.
        if (xslparameters != null) {
            t.clearParameters();
            Enumeration e = xslparameters.keys();
            while (e.hasMoreElements()) {
                // Keys must be Strings, otherwise a ClassCastException is thrown.
                String key = (String)e.nextElement();
                t.setParameter(key, xslparameters.get(key));
            }
        }

        t.transform(new StreamSource(new java.io.StringReader(xml)),new StreamResult(sw));
        return sw.toString();
    }
}
