/*
 * Task callback that only records, by setting used to true, that it ran.
 */
package com.tibco.sdk.jms;

import com.tibco.sdk.internal.TaskHandler;

class FlagListener implements TaskHandler {
  public boolean used = false;

  public FlagListener() {
  }

  public void handle(Object arg) {
    used = true;
  }

}
