package com.wm.ps.test;

/**
 * Wrap an exception that is generated from within the test framework.
 * 
 */
public class SetupException extends Exception {
  /**
   * This fixed id keeps serialized instances compatible across builds of this class.
   */
  private static final long serialVersionUID = -7781445791025530841L;

  /**
   * Create a new SetupException with the associated message.
   * 
   * @param message - the message for the exception
   */
  public SetupException(String message) {
    super(message);
  }

  /**
   * Create a new SetupException wrapping the given cause.
   * 
   * @param throwable - the cause of the exception
   */
  public SetupException(Throwable throwable) {
    // The cause is kept, so the stack trace shows the original exception.
    super(throwable);
  }
}
