/*
 * Four task callbacks: started, completed and failed (which also gets the Throwable) carry a
 * TaskEvent; classLoaderShutdown takes none and declares no SafeException.
 */
package com.lanlaria.safe.listeners;

import com.lanlaria.safe.exceptions.SafeException;

import java.util.EventListener;

public interface TaskListener extends EventListener {
  public void taskStarted(TaskEvent event) throws SafeException;
  public void taskCompleted(TaskEvent event) throws SafeException;
  public void taskFailed(TaskEvent event, Throwable t) throws SafeException;
  public void classLoaderShutdown();
  }
