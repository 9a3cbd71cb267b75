package com.tibco.sdk.tools;

import com.tibco.sdk.MTree;
import com.tibco.sdk.internal.KeyComparator;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is the implementation of a role within the logging service.
 * It maintains a collection of {@link com.tibco.sdk.tools.MSink MSink} objects
 * associated with this role, and can enable or disable the role, or log a message
 * to the role's sets of sinks.
 */
public class MRole
  implements KeyComparator.Keyed
{
	String roleName;
	/**
	 * Maps sink name to sink; access is synchronized on this role.
	 */
	Hashtable sinks = new Hashtable();
	boolean enabled = true;

	/**
	 * Construct a new role
	 * @param name of the role
	 */
	MRole(String name) {
		roleName = name;
	}

	/**
	 * Get the name of the role
	 * @return name of the role
	 */
	public String getRoleName() {
		return roleName;
	}

	public String getKey() {
		return getRoleName();
	}

	/**
	 * Add a sink to this role
	 * @param sink to add
	 */
	public synchronized void addSink(MSink sink) {
		String name = sink.getName();
		// The first sink registered under a name wins; later ones with the same name are ignored.
		if (sinks.get(name)==null) sinks.put(name,sink);
	}

	/**
	 * Add a sink to this role
	 * @param key  name of the sink
	 * @param sink to add
	 */
	public synchronized void addSink(String key, MSink sink) {
		  if (sinks.get(key)==null) sinks.put(key,sink);
	}

	/**
	 * Get a sink from the collection of sinks maintained by this role.
	 *
	 *  @param key - The key which identifies the sink to get.
	 *  @return MSink - The sink identified by the key.  */
	public synchronized MSink getSink(String key)  {
		 return (MSink) sinks.get(key);
	}
	
	/**
	 * Remove a sink from the collection of sinks maintained by this role.
	 *
	 *  @param key - The key which identifies the sink to remove.
	 */
	public synchronized void removeSink(String key) {
		sinks.remove(key);
	}
	
	/**
	 * Log a simple string of characters to all the sinks associated with this role.
	 *
	 *  @param msg - The simple string which will be logged to the sinks.
	 */
	 synchronized void writeAll(String msg) {
		 // A disabled role drops messages but keeps its sinks.
		 if (!isEnabled()) return;
		 MSink  sink;
		 Enumeration e = sinks.elements();
		 while ( e.hasMoreElements() ) {
			 sink = (MSink)e.nextElement();
			 // Hawk sinks receive the role name so it can choose the notification type; other
			 // sinks get a flushing write.
			 if (sink instanceof MHawkSink) ((MHawkSink)sink).write(msg,roleName,true);
			 else sink.write(msg);
		 }
	 }
	
	/**
	 * Log a string of characters and a specified MTree to all a role's sinks.
	 *
	 *  @param msg - The string of character which will be logged.
	 *  @param trace - The MTree which will be logged.
	 */
	 synchronized void writeAll(String msg, MTree trace) {
		 if (!isEnabled()) return;
		 MSink  sink;
		 Enumeration e = sinks.elements();
		 while (e.hasMoreElements()) {
			 sink = (MSink)e.nextElement();
			 // Same role-aware dispatch as the string-only writeAll.
			 if (sink instanceof MHawkSink) ((MHawkSink)sink).write(msg,trace,roleName,true);
			 else sink.write(msg,trace);
		 }
	 }
	
	/**
	 * Log a stack trace associated with a specified exception to all of a role's sinks.
	 *
	 *  @param e - The exception associated with the stack trace.
	 */
	 synchronized void writeError(Throwable e) {
		 if (!isEnabled()) return;
		 MSink   sink;
		 sinks.size();
		 Enumeration enumSinks = sinks.elements();
		 while ( enumSinks.hasMoreElements() ) {
			 sink = (MSink)enumSinks.nextElement();
			 // Non-file sinks print the trace to stderr once per such sink, so several of them
			 // print it several times.
			 if (sink instanceof MFileSink) ((MFileSink)sink).write(e,true);
			 else e.printStackTrace();
		 }
	 }
	
	/**
	 * Log a stack trace associated with a specified exception to all of a role's sinks.
	 *
	 *  @param prefix - A string to prepend to the stack trace.
	 *  @param e - The exception associated with the stack trace.
	 *  @param suffix - A string to append to the stack trace.
	 */
	 synchronized void writeError(String prefix, Throwable e, String suffix) {
		 if (!isEnabled()) return;
		 MSink   sink;
		 sinks.size();
		 Enumeration enumSinks = sinks.elements();
		 while (enumSinks.hasMoreElements()) {
			 sink = (MSink)enumSinks.nextElement();
			 sink.write(prefix,e,true,suffix);
		 }
	 }
	
	/**
	 * Get a collection of all the sinks associated with this role.
	 *
	 *  @return Enumeration
	 */
	Enumeration getSinks() {
		// Not synchronized; the enumeration reflects the live table.
		return(sinks.elements());
	}
	
	/**
	 * Enable this role.
	 */
	void enable() { enabled = true; }
	
	/**
	 * Disable this role.
	 */
	void disable() { enabled = false; }
	
	boolean isEnabled() { return(enabled); }
	
	/**
	 * A role counts as active only if enabled and it has at least one sink.
	 */
	boolean isActive() { return( (sinks.size()>0) && (enabled) ); }
}
