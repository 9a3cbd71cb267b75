package com.tibco.sdk.events;

import com.tibco.sdk.MBaseComponent;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.tools.MTrace;

import java.util.Enumeration;
import java.util.Vector;

/**
   MEventSource base class for emitting and managing events.
<pre>
* MEventSource manages the delivery of events.  Anyone that needs to
* notify the availability of events, such as MSubscriber and MPublisher,
* extends MEventSource.  On the other hand, classes that need to respond
* to events implement MEventListener and then register themselves with
* the MEventSource that emits the desired events.
</pre>
*/
public
class MEventSource extends MBaseComponent
{
	/**
	 * listeners and listenerWrappers are parallel: index i of one always matches index i of the
	 * other.
	 */
	protected Vector listeners = new Vector();
	protected Vector listenerWrappers = new Vector();
	
	protected MEventSource(MComponentRegistry registry, String name)
	{
		super(registry, name);
	}

	protected MEventSource(String name)
	{
		super(name);
	}

	/**
	   Register the listener with this object so that it is notified
	   on events.
	   @param listen the listener to be added.
	*/
	public synchronized void addListener(MEventListener listen)
	{
		if (listen == null)
		{
			MTrace.getDefaultTrace().sdkTrace("Warning: listener to be added to " + getName() + " is null");
			return;
		}

		// Duplicate adds are ignored, so a listener receives each event once.
		if (listeners.indexOf(listen) < 0)
		{
			listeners.addElement(listen);
			// The wrapper is appended in the same synchronized step as the listener, keeping both
			// vectors aligned.
			listenerWrappers.addElement(new AsyncEventDispatcher(listen));
		}
	}


	/**
	   Unregister the listener with this object so that it will not be
	   notified for events.
	   @param listen the listener to be removed.
	   @return the listener removed; null if the listener has not been
	   attached.
	*/
	public synchronized MEventListener removeListener(MEventListener listen)
	{
		if (listen == null)
			return null;
		
		int i = listeners.indexOf(listen);
		
		if (i < 0)
			return null;
		
		// Removal goes by the index found above, so the wrapper removed next is the one created
		// for this listener.
		listeners.remove(i);

		try
		{
			// the wrapper list is kept at the same indexes as the listener list
			listenerWrappers.remove(i);
		}
		catch (ArrayIndexOutOfBoundsException oob)
		{
			// ignoring exception
		}
		
		return listen;
	}


	/**
	   Get all the listeners attached to the event source.

	   @return an enumeration of listeners
	*/
	public Enumeration getListeners()
	{
		// The enumeration reads the live vector, so concurrent add or remove calls can change what
		// it yields.
		return listeners.elements();
	}
	

	public boolean hasListeners()
	{
		// True when at least one listener is attached; an empty vector yields false.
		return listeners.elements().hasMoreElements();
	}

	/**
	   Notify all listeners with an event.
	   @param event the event to be notified.
	*/
	public void notify(MEvent event)
	{
		// iterate over a copy so the list may change while notifying
		Enumeration e = ((Vector)listenerWrappers.clone()).elements();
		// Each event is only enqueued on every wrapper, so notify returns before the listeners
		// run.
		while (e.hasMoreElements())
			((AsyncEventDispatcher)e.nextElement()).enqueue(event);
	}
}
