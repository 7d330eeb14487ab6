package com.lanlaria.safe.manager.interfaces;

import com.lanlaria.safe.utils.jms.JMSTopic;
import com.lanlaria.utils.conv.StringConverter;

import java.util.Properties;

/**
 * <B>Description :</B>
 * Is the interface that allows the factory
 * to set properties and other objects on the the
 * delegates that compose the QMF manager
 *
 */
public interface FactoryInterface
{

    /**
     * Read-only accessors: a delegate obtains the factory's shared objects through these but
     * cannot replace them here.
     */
    public Properties getSystemProperties();
    public StringConverter getConverter();
    public ClassLoader getClassLoader();
    public JMSTopic getJMSTopic();
    public String getLang();

}
