/*
 * Callbacks for node registration with a local flag, unregistration and pings, each keyed by node
 * id.
 */
package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.exceptions.SafeException;

public interface RegistrationListener {

    public void register(String ipaddr,boolean islocal) throws SafeException;

    public void unregister(String ipddr);

    public void ping(String ipaddr);
}
