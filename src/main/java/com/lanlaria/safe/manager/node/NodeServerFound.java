/*
 * Receives the server details a NodeTransponder decoded from a reply; returning true stops that
 * transponder's threads.
 */
package com.lanlaria.safe.manager.node;

public interface NodeServerFound {
    public boolean serverFound(String url,
                               String jndiTopic,
                               String jndiQueue,
                               String channel,
                               String contextfactory,
                               long serial);
}
