package com.lanlaria.safe.listeners;

import com.lanlaria.safe.exceptions.SafeException;
import com.lanlaria.safe.objects.Call;

import java.util.EventObject;

/**
 * Represents an event associated with the status of a call
 */
public class CallEvent extends EventObject {
  private static final String INTERNALVERSION = "1.0";
  /** Constructor
    * @param source The busines object the event represents
    */
  public CallEvent(Call source) throws SafeException {
    // The source is either a Call or a SafeException.
    super(source);
    }
  /** Constructor
    * @param source An SafeException that caused the event
    */
  public CallEvent(SafeException source) throws SafeException {
    super(source);
    }
  /** Returns the call associated with the event
    * @return The call associated with the event
    */
  public Call getCall() throws SafeException {
     // Throws ClassCastException if the event was built from a SafeException.
     return (Call)source;
    }
  /** Returns the companent exception associated with the event
    * @return The exception that caused the event
    */
  public SafeException getException() throws SafeException {
     // Throws ClassCastException if the event was built from a Call.
     return (SafeException)source;
    }

  }
