/*
 * Handles the "inp" URI scheme for InputStream objects. Create, update, delete and rename calls
 * become notifications queued on the shared transaction notification, rather than changes applied
 * immediately. The store and domain are only passed through to the base class.
 */
package com.tibco.pof.entitystore;

import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.notification.InputStreamNotification;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.notification.impl.CreateInputStreamNotificationImpl;
import com.tibco.pof.notification.impl.DeleteInputStreamNotificationImpl;
import com.tibco.pof.notification.impl.RenameNotificationImpl;
import com.tibco.pof.notification.impl.UpdateInputStreamNotificationImpl;

import java.io.InputStream;

public abstract class AbstractInputStreamObjectFactory
	extends AbstractObjectFactory
{
    private static final String SCHEME = "inp";
    
    protected AbstractInputStreamObjectFactory(
	    EntityStore entityStore,
	    TransactionNotification txnNotification,
	    MutableDomain entityDomain)
    {
	super(entityStore, txnNotification, entityDomain);
    }
    
    
    //
    // ObjectFactory interface
    //
    @Override
    public String getScheme() {
	return SCHEME;
    }
    
    @Override
    public boolean handles(Object o) {
	// Accepts raw streams as well as notifications about streams.
	if (o instanceof InputStream ||
	    o instanceof InputStreamNotification) return true;
	return false;
    }
    
    @Override
    public void onCreate(String uri, Object object) {
	if (!(object instanceof InputStream))
	    throw new IllegalArgumentException("object must implement the InputStream interface");
	
	// This is a prefix check only: "inp:x" and "input/x" both pass, while "file:x" throws. Both
	// checks run before anything is queued, so a rejected call adds no notification.
	if (!uri.startsWith(SCHEME))
	    throw new IllegalArgumentException("uri not correctly specified for an inputStream object");
	getTransactionNotification().add(new CreateInputStreamNotificationImpl(uri, (InputStream)object));
    }

    @Override
    public void onUpdate(String uri, Object object) {
	if (!(object instanceof InputStream))
	    throw new IllegalArgumentException("object must implement the InputStream interface");
	
	if (!uri.startsWith(SCHEME))
	    throw new IllegalArgumentException("uri not correctly specified for an inputStream object");
	getTransactionNotification().add(new UpdateInputStreamNotificationImpl(uri, (InputStream)object));
    }

    @Override
    public void onDelete(String uri, Object object) {
	if (!uri.startsWith(SCHEME))
	    throw new IllegalArgumentException("uri not correctly specified for an inputStream object");
	// Deletion needs only the URI; the object argument is not checked or used.
	getTransactionNotification().add(new DeleteInputStreamNotificationImpl(uri));
    }

    @Override
    public void onRename(String oldUri, String newUri) {
	// Only the new URI is checked, so the old URI may have any scheme.
	if (!newUri.startsWith(SCHEME))
	    throw new IllegalArgumentException("uri not correctly specified for an inputStream object");
	getTransactionNotification().add(new RenameNotificationImpl(oldUri, newUri));
    }
}
