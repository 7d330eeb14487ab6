package com.lanlaria.safe.listeners;

import com.lanlaria.safe.exceptions.SafeException;

import java.util.EventListener;

/**
 * This interface is implemented by classes that wish to be notified of events
 * that are emitted by a worker
 * @see com.lanlaria.safe.manager.SafeWorker
 */
public interface WorkerListener extends EventListener {

  /**
   * Called when the call is in limbo as determined by the worker.
   */
  public void callInLimbo(WorkerEvent event) throws SafeException;
  /**
   * Called when the final transition for the worker completes
   */
  public void finalCallCompleted(WorkerEvent event) throws SafeException;

  /**
   * Implementers must provide this alongside the two callbacks above; the event carries the Call
   * and the method may throw SafeException.
   */
  public void aOk(WorkerEvent event) throws SafeException;
  }
