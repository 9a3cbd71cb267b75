package com.tibco.infra.repository;

/**
   Monitors are objects attached to repositories that export specific attributes
   as specified by <code>MonitorInfo</code> objects attached to the monitor.
   Monitor methods should return the items requested, and will get called
   at intervals specified by a property in the monitor.
 */

public interface Monitor /* mixed-in */ {

  /**
     Return string-typed monitor values.
     Values are returned via the StringBuffer parameter, where the
     syntax for return values is:
     string of: &lt;monitorname> &lt;propValue> [monitorname value]* [js]
     where value is a return value.
     (js optional and ignored at client)
     @param info string buffer of MonitorInfo objects in sequence - see desc
   */
  public void onCollectData(StringBuffer info);

  /**
     Return the interval in seconds desired for this monitor.
   */
  public int getInterval();

}
