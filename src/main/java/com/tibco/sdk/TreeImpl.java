/*
 * Contract behind MTree: an MTree holds one TreeImpl and forwards appends, lookups, tracking info,
 * representation fields, properties and message access to it. MTree picks the class by format, for
 * example format 3 gives JmsEventMessage and format 5 gives AmxMessageTree. Because
 * replaceContents and forceWireFormat swap the instance, tree state lives here.
 */
package com.tibco.sdk;

import com.tibco.sdk.tools.MGUID;
import com.tibco.tibrv.TibrvMsg;

import java.util.Enumeration;

/**
 * Implementation behind an MTree; one exists per message format.
 */

public interface TreeImpl extends NodeImpl {

	public void appendNode(MNode n) throws MException;

	public void appendValue(String key,Object valueObject) throws MException;

	public void appendBoolean(String key,boolean x) throws MException;

	public void appendByte(String key,byte x) throws MException;

	public void appendShort(String key,short x) throws MException;

	public void appendInt(String key,int x) throws MException;

	public void appendLong(String key,long x) throws MException;

	public void appendFloat(String key,float x) throws MException;

	public void appendDouble(String key,double x) throws MException;

  	public MNode getNode(String key);

  	public Object getValue(String key);

  	public Enumeration getNodes();

 	public boolean containsNode(String key);

	public void setTrackingInfo(MTrackingInfo trackingInfo);

	public MTrackingInfo getTrackingInfo();

	public String toString();

	/**
	 * MTree.forceWireFormat sets all four representation fields to 0 on the old instance just
	 * before discarding it.
	 */
	public void setRepresentationEncoding(short e);

	public short getRepresentationEncoding();

	public void setRepresentationType(short e);

	public short getRepresentationType();

	public void setRepresentationFormat(short e);

	public short getRepresentationFormat();

	public void setRepresentationVersion(short e);

	public short getRepresentationVersion();

	public void setProperty(String key, MNode value);

	public void setJmsPropertyBoolean(String name, boolean value);

	public void setJmsPropertyByte(String name, byte value);

	public void setJmsPropertyDouble(String name, double value);

	public void setJmsPropertyFloat(String name, float value);

	/**
	 * Also receives char values, widened to int by MTree.setJmsProperty(String, char).
	 */
	public void setJmsPropertyInt(String name, int value);

	public void setJmsPropertyLong(String name, long value);

	public void setJmsPropertyShort(String name, short value);

	/**
	 * Reached from both MTree.setProperty(String, String) and setJmsProperty(String, String).
	 */
	public void setPropertyString(String name, String value);

	public MNode getProperty(String key);

	/**
	 * MTree.getJmsProperty calls toString on this result, so a null here becomes a
	 * NullPointerException there.
	 */
	public Object getJmsPropertyObject(String name);

	public Enumeration newPropertyEnumerator();

	public void finalize() throws Throwable;

	public boolean hasTrackingInfo();

	public TibrvMsg getMessage();

	public Object getUnderlyingMsg();

	public void setAssignMsgGUID(MGUID messageID);

	public MGUID getAssignMsgGUID();

	public int getFieldCount();

	public String getFieldName(int nth);

	/**
	 * Backs MTree.use_tibrvMsg; getMessage backs to_tibrvMsg.
	 */
	public void setMessage(TibrvMsg msg);

	public void clear();

	public void setTextBody(String s) throws MException;

	public String getTextBody() throws MException;

	public void useTibamxMsg(com.tibco.sdk.amx.Envelope tibamxMsg);
}
