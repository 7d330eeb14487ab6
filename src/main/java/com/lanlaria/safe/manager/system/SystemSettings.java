/*
 * Holds the system configuration as a process-wide singleton whose Properties are loaded once,
 * when the class initializes. loadProperties first looks up a local configuration bean under
 * java:comp/env. If that name is not found, it builds a JNDI context from the JVM's system
 * properties, loads the node properties from the remote configuration bean, and adds three keys
 * fetched from the DBComms bean. m_local records which path succeeded. Any other failure is only
 * printed, so the instance then holds whatever was loaded before it.
 */
package com.lanlaria.safe.manager.system;

import com.lanlaria.safe.core.ejb.DBComms;
import com.lanlaria.safe.core.ejb.DBCommsHome;
import com.lanlaria.safe.core.ejb.SystemConfigHome;
import com.lanlaria.safe.core.ejblocal.SystemConfigLocalHome;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class SystemSettings {

    /**
     * The same Properties object is returned to all callers, so changes through addProperty or
     * setProperties are seen by everyone holding it.
     */
    private Properties                      m_sysProp   = new Properties();
    private boolean m_local;

    /**
     * Created during class initialization, so the lookups in loadProperties run on first use of
     * the class.
     */
    public static final SystemSettings INSTANCE = new SystemSettings();

    private SystemSettings() {
        loadProperties();
    }

    public static SystemSettings getInstance() {
        return SystemSettings.INSTANCE;
    }

    public Properties getProperties() {
        return m_sysProp;
    }

    public boolean isLocal(){
        return m_local;
    }

    public void addProperty(String key, String value) {
        m_sysProp.setProperty(key, value);
    }

    /**
     * Clears before copying, so keys missing from prop do not survive; the object itself is kept,
     * so existing references stay valid.
     */
    public void setProperties(Properties prop) {
        m_sysProp.clear();
        m_sysProp.putAll(prop);
    }

    public static String getSystemProperty(String keyName){
        return SystemSettings.getInstance().getProperties().getProperty(keyName);
    }

    public static String getSystemProperty(String keyName, String defaultValue){
        return SystemSettings.getInstance().getProperties().getProperty(keyName, defaultValue);
    }

    private void loadProperties() {
        try {
            InitialContext      l_ctx = null;
            try {
                l_ctx = new InitialContext();
                SystemConfigLocalHome my_localHome = (SystemConfigLocalHome) l_ctx.lookup("java:comp/env/SystemConfigLocal");
                // m_local is set only after the properties were copied, so a failure in create or
                // getProperties leaves it false.
                setProperties(my_localHome.create().getProperties());
                m_local = true;
            } catch (NamingException any) {
                // No local bean available: fall back to the remote beans using JNDI settings from system properties
                Hashtable ht = new Hashtable();
                // Hashtable rejects null values, so an unset JVM property here throws
                // NullPointerException, which ends up in the outer catch.
                ht.put(Context.INITIAL_CONTEXT_FACTORY, System.getProperty(Context.INITIAL_CONTEXT_FACTORY));
                ht.put(Context.PROVIDER_URL, System.getProperty(Context.PROVIDER_URL));
                ht.put(Context.SECURITY_PRINCIPAL, System.getProperty(Context.SECURITY_PRINCIPAL));
                ht.put(Context.SECURITY_CREDENTIALS, System.getProperty(Context.SECURITY_CREDENTIALS));

                l_ctx = new InitialContext(ht);

                Object obj = l_ctx.lookup("SystemConfig");
                SystemConfigHome sch = (SystemConfigHome) PortableRemoteObject.narrow(obj, SystemConfigHome.class);
                setProperties(sch.create().getNodeProperties());

                // The first context is closed before a fresh one with the same environment is
                // opened for DBComms; the finally block closes only this second context.
                l_ctx.close();
                l_ctx = new InitialContext(ht);
                obj = l_ctx.lookup("DBComms");

                DBCommsHome dch = (DBCommsHome) PortableRemoteObject.narrow(obj, DBCommsHome.class);
                DBComms dc = dch.create();
                // A null key from getKey would make Properties.put throw, leaving the remaining
                // keys and m_local unset.
                m_sysProp.put("SafePublicKey", dc.getKey("public"));
                m_sysProp.put("SafePrivateKey", dc.getKey("private"));
                m_sysProp.put("SafeSystemKey", dc.getKey("system"));
                m_local = false;
            } finally {
                if (l_ctx != null) {
                    try {
                        l_ctx.close();
                    } catch (NamingException ignore) {
                    }
                }
            }
        } catch (Exception any) {
            // Errors are printed, not rethrown, so INSTANCE is still created, possibly with an
            // empty or partial property set.
            System.err.println("Failed to get system settings.");
            any.printStackTrace();
        }
    }
}
