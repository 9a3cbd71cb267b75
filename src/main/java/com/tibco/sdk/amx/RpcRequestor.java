/*
 * Sends MTree data out through AmxHelper, either as a one-way publish in send or as a blocking
 * request that returns the converted reply. Both paths first call prepareMessage, which runs the
 * registered filters and converts the tree to an Envelope. They then record the body length in the
 * registry's stats tracker and take the subject from the data's class short name. Each outbound
 * call bumps a per-requestor count and the registry-wide sent total, and finalize releases the
 * stats id.
 */
package com.tibco.sdk.amx;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MTimeoutException;
import com.tibco.sdk.MTransformationPlugin;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.metadata.MInstance;
import com.tibco.sdk.tools.StatsTracker;

import java.util.Vector;

public class RpcRequestor
{
    /**
     * Only send takes this lock, so concurrent sends are serialized while request runs without it.
     */
    protected Object lock = new Object();
    protected MSession session;
    protected String destination;
    protected RpcEndpointSpec endpointSpec;
    protected static AmxMessageConverter codec = new AmxMessageConverter();
    protected MComponentRegistry registry;
    /**
     * Stays INVALID_ID when the registry has no stats tracker at construction.
     */
    protected int perfId = StatsTracker.INVALID_ID;
    private long sentCount;
    /**
     * Class names of filters, created lazily by addFilter; null until the first one is added, and
     * passed to runTransformations as it is.
     */
    protected Vector filters;
    private String name;
    protected String replySubject;
    protected int priority = 4;

    protected RpcRequestor(MComponentRegistry registry,
    	String name,
	MSession session,
	RpcEndpointSpec endpointSpec)
    {
	this.session = session;
	this.endpointSpec = endpointSpec;
	this.name = name;
	this.registry = registry;
	if (registry.getPerfMon() != null)
	    this.perfId = registry.getPerfMon().getId(name);
    }

    public void send(MTree data)
    throws MException
    {
    	try
    	{
	    synchronized( lock )
	    {
		Envelope message = prepareMessage(data);
		// A filter rejected the data, so nothing is sent and no error is raised.
		if (message == null)
		    return;
		recordMessageSize(registry, perfId, message);
		// Subject is the data type's short name after its last '^'; if that lookup fails, it is
		// null and the null is passed on.
		String subject = getMessageType(data);
		// The spec timeout is passed along, but sendMessage in this class does not use it.
		sendMessage(subject, message, endpointSpec.timeout);
	    }
    	}
    	catch(MException e)
    	{
    	    // Any MException from preparing or sending is rethrown wrapped under one fixed code.
    	    throw new MNestedException("AESDKJ-0518", e);
    	}
    }

    public void onSubscribe(MTree msg, MSubscriber sub)
    throws MException
    {
        return;
    }

    public MTree request(MTree data, long timeout)
    throws MException
    {
	// A null request yields null rather than an exception, unlike a missing reply.
	if(data == null)
	    return null;

	Envelope message = prepareMessage(data);
	if (message == null)
	    return null;
	recordMessageSize(registry, perfId, message);
	String subject = getMessageType(data);
	// The timeout argument is not passed here; it appears only in the timeout exception text.
	Envelope reply = AmxHelper.request(((MApp)registry.getApp()).getAppParameters(), name, subject, message);
	incrementSentCount();
	 
	// A null reply is reported as a timeout; for example, a timeout of 5000 gives the detail text
	// (5000).
	if (reply == null)
	    throw new MTimeoutException("AESDKJ-0454", '(' + Long.toString(timeout) + ')');
	else
	    return codec.fromMessage(reply);
    }

    public void setDestination(String subject)
    {
	destination = subject;
    }

    String getDestination()
    {
	return destination;
    }

   /*
    * ----------------------------------------------------------
    * Local Stuff
    * ----------------------------------------------------------
    */

    /*
    * Applies local processing to data.
    * @returns processed data, or null if filtered.
    */
    protected final Envelope prepareMessage(MTree data)
    throws MException
    {
	// Runs the configured filters over data with the last argument true, whereas extractTree
	// passes false; a false result means the data was filtered out.
	if (!MTransformationPlugin.runTransformations(registry,
	    name,
	    filters,
	    data,
	    true))
	    return null;

	return codec.toMessage(data);
    }

    /**
    * Publishes the message under the given subject.
    */
    protected void sendMessage(
	String subject,
	Envelope msg,
	long timeout)
	throws MException
    {
        AmxHelper.publish(((MApp)registry.getApp()).getAppParameters(), name, subject, msg);
        incrementSentCount();
    }

    public long getSentCount()
    {
	return sentCount;
    }

    /**
     * Synchronized on this object rather than on lock, so counts from send and request do not
     * race; each call also bumps the registry total.
     */
    protected synchronized long incrementSentCount()
    {
	registry.incrementTotalMessageSent();
	return ++sentCount;
    }

    public void addFilter(String className)
    {
	if (filters == null)
	    filters = new Vector();
	// Duplicates are not checked, so adding a class name twice lists it twice.
	filters.add(className);
    }

    protected MTree extractTree(Envelope msg)
    throws MException
    {
	MTree data = codec.fromMessage(msg);
	// Returns null when the filters reject the converted data.
	if (!MTransformationPlugin.runTransformations(registry,
	    name,
	    filters,
	    data, false))
	    return null;
	return data;
    }

   /*
    	* finalize
    	*/
    public void finalize()
    throws Throwable
    {
    	// Releases this requestor's stats id when the object is collected; with no tracker,
    	// nothing is removed.
    	super.finalize();
    	if (registry != null)
    	{
    	    StatsTracker pm = registry.getPerfMon();
    		if (pm != null)
	    		pm.removeById(perfId);
    	}
    }
        
    public void setReplySubject (String subject){
    	replySubject = subject;
    }
    
    public void setPriority(int priority)
    {
	this.priority = priority;
    }

    public void unsupported(String message)
    throws MException
    {
	// The message argument is ignored; the exception always carries one fixed code.
	throw new MException("AESDKJ-0428");
    }
    

    protected static void recordMessageSize(MComponentRegistry registry,
	    int perfId,
	    Envelope message)
    {
	StatsTracker pm = registry.getPerfMon();
	// Size is the body's character count, so a 120-character body records 120; any tracker error
	// is swallowed and sending proceeds.
	if (pm != null) try
	{
	    // this is where we measure the message size
	    pm.recordValue(perfId, message.getBody().length());
	}
	catch (Exception e)
	{
	}
    }
    
    /**
     *  Gets the name of datatype of the input MTree
     *  @param input the MTree for which class name is desired
     *  @return the name of the data type
     */
    public String getMessageType(MTree input)
    {
        String returnValue = null;
        try
        {
            // Wraps the tree as a typed instance through the app's class registry so its class
            // description can be read.
            MInstance idata = (MInstance)
            ((MApp)registry.getApp()).getClassRegistry().getDataFactory().newData(input);
            returnValue = idata.getClassDescription().getShortName();
            // Keeps the part after the last '^', so a^b^Order gives Order; with no '^',
            // lastIndexOf is -1 and the whole name stays.
            int index = returnValue.lastIndexOf('^');
            returnValue = returnValue.substring(index + 1);
        }
        catch (Exception exception)
        {
            // Errors are printed and null is returned, and callers then use that null as the
            // subject.
            exception.printStackTrace();
        }
        return returnValue;
    }
}
