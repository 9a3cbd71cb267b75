package com.tibco.sdk.internal;

import java.util.Vector;

class TaskScheduler implements Runnable {
  
  private Vector pending = new Vector();

  private Thread thread;

  /**
   * Reused buffer for due tasks so the lock is not held while they fire. It grows when too small
   * and shrinks when more than twice the queue.
   */
  private ScheduledTask[] firing = new ScheduledTask[128];


  /**
   * Rounds to the nearest millisecond: 1.2344 seconds gives 1234 and 1.2346 gives 1235. Very large
   * values saturate at Long.MAX_VALUE.
   */
  static final
  long toLongMillis(double seconds) {
    if (seconds == 0)
      return 0l;
    seconds = (seconds+0.0005);
    seconds *= 1000.0;
    // convert to long:
    if (seconds >= Long.MAX_VALUE) {
      return Long.MAX_VALUE;
    }
    return (long)seconds;
  }
  
  public synchronized void 
  startThread() {
    thread = new Thread(this);
    try {
      // The thread is made a daemon so it does not keep the JVM alive; a failure to set that is
      // ignored.
      thread.setDaemon(true);
    } catch (Throwable t) {
      /* ignore */
    }
    thread.start();
  }
  
  public synchronized void 
    stopThread() {
      // Clears every pending task, then interrupts the thread so run() returns.
      pending.removeAllElements();
      if (thread != null) {
        thread.interrupt();
        thread = null;
      }
  }

  /**
   * Inserts a new task into the sorted queue of pending tasks.
   * The new task is inserted after any other task
   * which has the same deadline time; no task is replaced.
   */
  protected final synchronized void
  schedule(ScheduledTask task) {
    // The deadline is absolute wall-clock milliseconds, so a system clock change shifts when tasks
    // fire.
    task.deadline = task.delayMillis + System.currentTimeMillis();
    insertSorted(task);
  }

  /**
   * Inserts the task into the pending tasks, ordered by deadline,
   * AFTER any existing tasks with the same deadline time.<br/>
   * Calls notifyAll().<br/>
   * Currently uses a binary search.
   * @param task the task to fire
   */
  private final synchronized void
  insertSorted(ScheduledTask task) {

    int lo = 0;
    // The search narrows to one candidate index, and the check after the loop decides whether to
    // insert before it or after it. Equal deadlines go after existing tasks, so tasks with the
    // same deadline fire in the order they were scheduled.
    int hi = pending.size()-1;
    if (hi >= 0) {           
      while (lo < hi) {      
        int mid = (lo+hi)/2; 
        ScheduledTask midValue = (ScheduledTask) pending.elementAt(mid);
        if (midValue.deadline > task.deadline) {
          hi = mid-1;          
        } else {
          // increase bottom of range
          // and insert AFTER mid - never replace
          lo = mid+1;           
        }
      }
      // pick results

      ScheduledTask bottomValue = (ScheduledTask) pending.elementAt(lo);
      if (bottomValue.deadline <= task.deadline) {
          // new value is above bottom, insert above bottom
          lo++;
        }
    }

    pending.insertElementAt(task, lo);
    // The wakeup lets the sleeping run loop recompute its wait when the new task is now first.
    notifyAll(); // in case we just inserted a new FIRST element!
  }

  protected final synchronized void
  unschedule(ScheduledTask task) {
    pending.removeElement(task);
  }

  public final void
  run() {

    // forever keep running the firing
    while (true) {
      try {
        processDue();
      } catch (InterruptedException x) {
        // An interrupt, which stopThread sends, ends the thread.
        return;  
      } catch (Exception x) {
        x.printStackTrace();
      }
    }
  }
  
  private final void
  processDue() throws InterruptedException {
    int fireCount = 0;
    synchronized (this) {
      long millis;
      // With nothing pending the loop waits until a schedule call notifies it.
      if (pending.isEmpty()) {
        millis = Long.MAX_VALUE;
      } else {
        // going to use doubles to do some arithmetic
        double next  = ((ScheduledTask)pending.firstElement()).deadline;

        double current = System.currentTimeMillis();
        double due = next - current;
        // on overflow, just use MAX_VALUE
        if (due >= Long.MAX_VALUE) {
          millis = Long.MAX_VALUE;
        } else {
          millis = (long)due;
        }
        // bump up to one
        if (millis < 1)
          millis = 1;
      }
      wait(millis);

      // make sure our firing array is big enough ...
      if (firing.length < pending.size()) {
        firing = new ScheduledTask[pending.size()+64];
      } else if (firing.length > 128) {
        // Shrinks only when the queue holds at least 64 tasks and the array is more than twice its
        // size.
        if ((pending.size()*2 >= 128) && firing.length > pending.size()*2) {
          // shrink array
          firing = new ScheduledTask[pending.size()*2];
        }
      }

      double currentTime = System.currentTimeMillis();
      ScheduledTask task;
      // move due tasks from the pending queue to the firing array
      while (!pending.isEmpty()) {
        task = (ScheduledTask)pending.firstElement();
        if (task.deadline <= currentTime) {
          pending.removeElementAt(0);
          firing[fireCount] = task;
          fireCount++;
        } else {
          break; // done
        } 
      }
    } // synchronized            

    // fire the due tasks outside the lock
    for (int i=0; i<fireCount; i++) {
      try {
        firing[i].fire();
      } catch (RuntimeException x) {
        x.printStackTrace();
      }
    }
  }

  /**
   * Efficiently assign the supplied task the given delay.
   * <p>
   * This method combines {@link #unschedule} and {@link #schedule}
   * and removes race conditions.
   */
  final synchronized void
  reschedule(ScheduledTask task, long delayMillis) {
    // If the task is no longer queued, because it was cancelled or has fired, only the delay is
    // stored and the task stays unscheduled.
    int index = pending.indexOf(task);
    if (index < 0) {
      // reschedule after previous cancel
      // just allow the new delay:
      task.delayMillis = delayMillis;
      return;
    }
    pending.removeElementAt(index);
    task.delayMillis = delayMillis;
    schedule(task);
  }
}
