package com.tibco.sdk.tools;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MTree;
import com.tibco.sdk.hawk.MHawkMicroAgent;

/**
 * This class implements an MSink to write log messages using a Tibco Hawk Micro Agent.
 */
public class MHawkSink extends MSink {
	/**
	 * Only set by the name-based constructor; the agent is then resolved lazily from the app's
	 * Hawk registry on first use.
	 */
	String hmaName;
	MHawkMicroAgent hma;
	
	/**
	 * The agent is given directly here, so hmaName stays null and toString reports the agent's own
	 * name.
	 */
	public MHawkSink(MComponentRegistry a, String sinkName, MHawkMicroAgent hma) {
		super(a, sinkName);
		this.hma=hma;
		// Overrides the type 2 set by the MSink constructor; the superclass call must come first.
		sinkType = 4;
	}
	
	public MHawkSink(MComponentRegistry a, String sinkName, String HmaName) {
		super(a, sinkName);
		this.hmaName=HmaName;
		sinkType = 4;
	}
	
	/**
	 * Resolves and caches the agent on first call; returns null if neither an agent nor a name was
	 * supplied, or the registry has no agent by that name.
	 */
	public MHawkMicroAgent getHawkMicroAgent() {
		if (hma==null) {
			if (hmaName!=null) {
				hma = ((MApp)getRegistry().getApp()).getHawkRegistry().getHawkMicroAgent(hmaName);
			}
		}
		return(hma);
	}
	
	/**
	 * Write a log message to the Tibco Hawk Micro Agent with role 'infoRole'.
	 *
	 *  @param msg - The log message to be written.
	 *  @param flush - Whether to flush the sink.
	 *  @see #write(String msg)
	 */
	public void write(String msg, boolean flush) {
		// Plain writes are sent with the "infoRole" role, which maps to notification type 0.
		this.write(msg,"infoRole",flush);
	}
	
	/**
	 * Write a log message with a role to the Tibco Hawk Micro Agent.
	 *
	 *  @param msg - The log message to be written.
	 *  @param role - The role under which the message should be logged.
	 *  @param flush - Whether to flush the sink.
	 *  @see #write(String msg, MTree tree, String role, boolean flush)
	 */
	public void write(String msg, String role, boolean flush) {
		// A null message or role is dropped silently, nothing is sent and the sink is not flushed.
		if (msg==null) return;
		if (role==null) return;
		MHawkMicroAgent agent = getHawkMicroAgent();
		// An unresolved agent also drops the message silently rather than failing the caller.
		if (agent==null) return;
		// Send failures are printed to stderr and swallowed, so the flush below still runs.
		try { agent.sendNotification(convertRoleToHawkNotificationType(role), msg); }
		catch (Exception e) { e.printStackTrace(); }
		if (flush) this.flushSink();
	}
	
	/**
	 * Write a log message with an MTree to the Tibco Hawk Micro Agent with role 'infoRole'.
	 *
	 *  @param msg - The log message to be written.
	 *  @param tree - An MTree object.
	 *  @param flush - Whether to flush the sink.
	 *  @see #write(String msg, MTree tree, String role, boolean flush)
	 */
	public void write(String msg, MTree tree, boolean flush) {
		this.write(msg,tree,"infoRole",flush);
	}
	
	/**
	 * Write a log message with an MTree to the Tibco Hawk Micro Agent using a specified role.
	 *
	 *  @param msg - The log message to be written.
	 *  @param tree - An MTree object.
	 *  @param role - The role under which the message should be logged.
	 *  @param flush - Whether to flush the sink.
	 *  @see #write(String msg, String role, boolean flush)
	 */
	public void write(String msg, MTree tree, String role, boolean flush) {
		// A null tree drops the whole write, even when msg is non-null.
		if (tree==null) return;
		String treeAsString = tree.toString();
		// Example: msg "start" with a tree printing "{a=1}" becomes "start : {a=1}"; a null msg
		// sends only the tree text.
		if (msg==null) msg = treeAsString;
		else msg+=" : "+treeAsString;
		this.write(msg,role,flush);
	}
	
	/**
	 * Converts a role name to the numeric notification type used by Hawk ( 0=info, 1=warning, 2=error ).
	 *
	 *  @param role - The role name.
	 *  @return The Hawk notification type corresponding to the role name.
	 */
	int convertRoleToHawkNotificationType(String role) {
		// Role names are matched exactly and case-sensitively; any other name, including
		// "infoRole", yields 0.
		if (role.equals("errorRole")) return(2);    // error
		if (role.equals("warnRole")) return(1);     // warning
		return(0);                                  // info
	}
	
	/**
	 * Returns a string specifying the Hawk Micro Agent name.
	 *
	 *  @return String
	 */
	public String toString() {
		// the agent may not have been resolved yet when only its name is known
		return("MicroAgentName = "+(hma!=null ? hma.getName() : hmaName));
	}
	
}
