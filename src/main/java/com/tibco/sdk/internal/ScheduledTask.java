/*
 * Pairs a TaskHandler and its argument with a delay, and queues itself in one shared TaskScheduler
 * whose thread starts when the class loads. A new task is queued at now plus delayMillis; firing
 * runs the handler and requeues a repeating task with the same delay.
 */
package com.tibco.sdk.internal;

public class ScheduledTask {

  long deadline;
  long delayMillis;
  Object argument;
  TaskHandler handler;
  boolean repeating;

  static TaskScheduler scheduler;

  static {
    scheduler = new TaskScheduler();
    startScheduler();
  }
    
  public static synchronized
  void startScheduler() {
    scheduler.startThread();
  }

  public static synchronized
  void stopScheduler() {
    scheduler.stopThread();
  }

  public
  ScheduledTask(TaskHandler handler, long delayMillis, Object argument, boolean repeating ) {
    this.handler = handler;
    this.delayMillis = delayMillis;
    this.argument = argument;
    this.repeating = repeating;
    updateDeadline();
  }

  public void finalize() throws Throwable {
    cancel();
    super.finalize();
  }

  /**
   * If the task is no longer queued, the scheduler only records the new delay and does not queue
   * the task again.
   */
  public synchronized void
  reschedule(long delayMillis) {
    scheduler.reschedule(this, delayMillis);
    this.delayMillis = delayMillis;
  }

  public long
  getDelay() {
    return delayMillis;
  }

  public Object
  getHandler() {
    return handler;
  }

  /**
   * Queues the task again at the current time plus delayMillis without removing any entry already
   * queued.
   */
  public void
  refreshDeadline() {
    updateDeadline();
  }

  public void
  cancel() {
    scheduler.unschedule(this);
  }

  public void
  fire() {
    handler.handle(argument);
    if (repeating)
      updateDeadline();
  }

  private
  void updateDeadline() {
    scheduler.schedule(this);
  }
}
