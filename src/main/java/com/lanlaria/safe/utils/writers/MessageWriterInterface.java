package com.lanlaria.safe.utils.writers;

import com.lanlaria.safe.exceptions.SafeException;

/**
 * This interface is to be implemented by all writers
 * to be used by the MessageWriter class.
 * <p>
 * Note: each of these have to add<br>
 * <I>copy(int msgID) throws SafeException</I><br>
 * <I>activate()</I><br>
 * <I>deactivate()</I><br>
 * <I>reset() throws SafeException</I><br>
 * apart from the Writer implementation
 *
 */

public interface MessageWriterInterface {
  /**
   * creates a copy of this writer for the given message type
   * @param msgID
   * @return MessageWriterInterface
   * @throws SafeException
   */
  public MessageWriterInterface copy(int msgID) throws SafeException;

  /**
   * if an error occurs, you can try to reset your writer (make it ready
   * to be written to)
   * @throws SafeException
   */
  public void reset() throws SafeException;
  /**
   * this will instruct this writer to write
   */
  public void activate();
  /**
   * this will instruct this writer not to write
   */
  public void deactivate();
}
