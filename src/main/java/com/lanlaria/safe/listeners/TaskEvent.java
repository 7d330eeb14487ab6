package com.lanlaria.safe.listeners;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.manager.SafeWorker;
import com.lanlaria.safe.objects.Call;

import java.util.EventObject;

/**
 * Represents an event associated with the status of a task
 */
public class TaskEvent extends EventObject {
  private static final String INTERNALVERSION = "1.0";
  /** Constructor
    * @param source The worker the event represents
    */
  public TaskEvent(SafeWorker source) throws SafeException {
    // The source is always a SafeWorker.
    super(source);
    }
  /** Returns the source worker associated with the event
    * @return The source worker associated with the event
    */
  public SafeWorker getWorker() throws SafeException {
     return (SafeWorker)source;
    }
  /** Returns the source worker's request
    * @return The source worker's request
    */
  public Call getRequest() throws SafeException {
     // Reads the worker's request when called, not when the event was created.
     return ((SafeWorker)source).getRequest();
    }
  }
