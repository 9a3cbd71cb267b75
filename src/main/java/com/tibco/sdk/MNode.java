/*
 * A named data node that forwards its name, key, value, string form and finalization to a NodeImpl
 * delegate. The constructors build that delegate as a MessageField, either from a name and value
 * or from a Rendezvous message.
 */
package com.tibco.sdk;

import com.tibco.sdk.internal.KeyComparator.Keyed;
import com.tibco.tibrv.TibrvMsg;

import java.io.Serializable;

public class MNode implements Keyed, Serializable
{
    public MNode(String name, Object data)
    {
        delegate = new MessageField(name, data);
    }

    public MNode(TibrvMsg msg, boolean isRVMessage)
            throws MException
    {
        delegate = new MessageField(msg, isRVMessage);
    }


    protected MNode(String name, int type)
    {
        // Only type 2 builds a delegate. For any other type it stays null until setDelegate is
        // called, and every accessor dereferences it.
        if (type == 2) {
            delegate = new MessageField(name, new TibrvMsg());
        }
    }


    public void setDelegate(NodeImpl delegate)
    {
        this.delegate = delegate;
    }

    public String getName()
    {
        return delegate.getLabel();
    }

    public String getKey()
    {
        return delegate.getKey();
    }

    public Object getData()
    {
        return delegate.getValueObject();
    }

    protected void finalize() throws Throwable
    {
        delegate.finalize();
    }

    public String toString()
    {
        return delegate.toString();
    }


    // --- protected instance variables ---

    protected NodeImpl delegate;
}
