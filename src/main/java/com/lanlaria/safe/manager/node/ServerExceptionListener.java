/*
 * Declares callbacks taking a message, a serial or nothing, plus two boolean queries.
 */
package com.lanlaria.safe.manager.node;

public interface ServerExceptionListener {
public void serverGone(String messagestring);
public void serverPing(long serial) ;
public void quit();
public boolean local();
public boolean connectedToServer();
}
