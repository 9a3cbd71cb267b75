package com.tibco.sdk.internal;

/**
 * Receives notification when a {@link com.tibco.sdk.internal.ScheduledTask} fires.
 */

public interface TaskHandler {
  /**
   * Called on the scheduler thread with the task's argument; a slow handler delays every other
   * task.
   */
  void 
  handle(Object payload);

}
