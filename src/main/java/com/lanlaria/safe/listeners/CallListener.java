/*
 * Callback interface that receives a CallEvent when a call's status changes.
 */
package com.lanlaria.safe.listeners;

import com.lanlaria.safe.exceptions.SafeException;

import java.util.EventListener;

public interface CallListener extends EventListener {
  public void changed(CallEvent event) throws SafeException;
  }
