/*
 * Event whose source is a Call; getCall casts the source back, returning the Call given to the
 * constructor.
 */
package com.lanlaria.safe.listeners;

import com.lanlaria.safe.objects.Call;

import java.util.EventObject;

public class WorkerEvent extends EventObject {
  private static final String INTERNALVERSION = "1.0";
  public WorkerEvent(Call source) {
    super(source);
    }
  public Call getCall() {
     return (Call)source;
    }
  }
