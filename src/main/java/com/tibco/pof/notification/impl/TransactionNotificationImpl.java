/*
 * Collects the notifications of one transaction in an ordered list and keeps three lookup indexes
 * in step with it: one by relative URI, one by loaded entity and one by entity class. add and
 * addAll append to the list and then index each notification, while the removeNotification
 * variants and removeAllNotifications take entries out of both the list and the indexes. An entity
 * notification's class comes from its loaded entity when there is one, otherwise from the domain's
 * entity type named in its URI. updateNotifications re-keys the URI index when an entity's URI
 * changes, and destroy nulls every collection.
 */
package com.tibco.pof.notification.impl;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.notification.EntityNotification;
import com.tibco.pof.notification.Notification;
import com.tibco.pof.notification.TransactionNotification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransactionNotificationImpl implements TransactionNotification {
    protected String mTid;
	/**
	 * Holds notifications in the order they were added; the three maps below index these same
	 * objects.
	 */
	private List notifications = new ArrayList();
	/**
	 * Maps each loaded entity to its notification; a later notification for the same entity
	 * replaces the earlier one, since put overwrites.
	 */
	private Map entityNotifications = new HashMap();
	/**
	 * Maps a relative URI to its notifications in add order, so getNotification(String) returns
	 * the most recent one.
	 */
	private Map notificationsByUri = new HashMap();
	/**
	 * Maps an entity Class to its notifications, which getNotifications(Class) returns.
	 */
	private Map notificationsByClass = new HashMap();
	protected boolean mLocal = false;
	protected EntityDomain mDomain = null;
	protected transient AuthenticationContext mAuthenticationContext = null;
	protected int mCommitNumber;

	public TransactionNotificationImpl
	(String tid, AuthenticationContext ctx, boolean isLocal, EntityDomain domain) {
		mTid = tid;
		mAuthenticationContext = ctx;
		mLocal = isLocal;
		mDomain = domain;
	}
	
	/**
	 * After this, add, lookups and removals throw NullPointerException; among the collection
	 * methods, only clearNotifications and isNotificationEmpty check for null.
	 */
	protected void destroy() {
		notifications 			= null;
		entityNotifications 	= null;
		notificationsByUri 		= null;
		notificationsByClass 	= null;		
	}
	
	/**
	 * Indexing happens only when the list accepted the notification.
	 */
	public boolean add(Notification notification) {
		boolean result = notifications.add(notification);
		if (result)
			indexNotification(notification);
		return result;
	}

	/**
	 * Every element of the argument is indexed whatever addAll returned.
	 */
	public boolean addAll(Collection notifications) {
		boolean result = this.notifications.addAll(notifications);
		for (Iterator it = notifications.iterator(); it.hasNext(); )
			indexNotification((Notification) it.next());
		return result;
	}
	
	private void indexNotification(Notification notification) {
		
		String uri = notification.getRelativeURI();
		
		List notificationList = (List) notificationsByUri.get(uri);
		if(null == notificationList){
			notificationList = new ArrayList();
			notificationsByUri.put(uri,notificationList);
		}
		notificationList.add(notification);
		
		// Notifications that are not entity notifications are indexed by URI only.
		if (!(notification instanceof EntityNotification))
			return;
		
		Class c = null;
		// The entity is read only when already loaded, and read failures are ignored so the URI
		// fallback below still applies.
		if (((EntityNotification) notification).isEntityLoaded()) {
			try {
				Entity entity = ((EntityNotification) notification).getEntity();
				if (null != entity) {
				  entityNotifications.put(entity, notification);
				  c = entity.getClass();
				}
			} catch ( ClassNotFoundException | IOException ignore ) {
			}
		}
		
		if (null == c) {
				try {
					c = getClassForUri(uri, c);
				} catch (Exception e) {
				  ;
				}
		}
		
		// With no class resolved, the notification is not in the class index, and
		// getNotifications(Class) will not return it.
		if (null == c)
			return;
		List l = (List) notificationsByClass.get(c);
		if (null == l) {
			l = new ArrayList();
			notificationsByClass.put(c, l);
		}
		l.add(notification);	   		
	}
    
	/**
	 * Skips KeyByName entities and unchanged URIs; otherwise it moves the whole list from the old
	 * URI to the new one, replacing any list already stored under the new URI, and points each
	 * EntityNotificationImpl at the given entity.
	 */
	public void updateNotifications(Entity entity, String originalID) {
		 if (entity instanceof KeyByName) {
			 return;
		 } else { 
		 String newID = entity.getURI();
		 
		 if (newID.equals(originalID))
			 return; // no change;
		 List l = (List) notificationsByUri.remove(originalID);
		 if (null != l) {
			 for (int i =0; i < l.size(); i++) {
			 Notification n = (Notification) l.get(i);
			 if (n instanceof EntityNotificationImpl) {
				 ((EntityNotificationImpl) n).setEntity(entity);
			 }
		  }
		 notificationsByUri.put(newID, l);		 
	   }
	  }
	}
 
	public String getTransactionID() {
		return mTid;
	}
	
	public List getNotifications() {
		return notifications;
	}

	/**
	 * Returns the live indexed list, or a fresh empty list that is not stored.
	 */
	public List getNotifications(Class clazz) {
		List result = (List) notificationsByClass.get(clazz);
		if (null == result)
			result = new ArrayList();
		return result;
	}

	protected void clearNotifications() {
		if (notifications != null)
			notifications.clear();
		if (null != entityNotifications)
			entityNotifications.clear();
		if (null != notificationsByUri)
			notificationsByUri.clear();
		if (null != notificationsByClass)
			notificationsByClass.clear();
	}

	protected boolean isNotificationEmpty ( ) {
		return notifications == null || notifications.isEmpty();
	}
	
	public AuthenticationContext getAuthenticationContext() {
		return mAuthenticationContext;
	}

	/**
	 * Returns null when the URI has no notifications.
	 */
	public Notification getNotification(String dataId) {
		Notification n = null;
		List l = (List) notificationsByUri.get(dataId);
		if (null != l)
		  n = (Notification) l.get(l.size() - 1);
		return n;
	}

	/**
	 * Tries the entity index first, then falls back to the entity's current URI.
	 */
	public Notification getNotification(Entity e) {
		Notification n =  (Notification) entityNotifications.get(e);
		if (null != n)
			return n;
		return getNotification(e.getURI());
	}
	
	public boolean isLocal() {
	     return mLocal;
	   }

	public void removeNotification(String relativeURI) {
		List notifications = (List) notificationsByUri.get(relativeURI);
		if (null != notifications) {
		// Iterates a copy, because each removal also shrinks the indexed list being read.
		Iterator it =new ArrayList(notifications).iterator();
		   for (;it.hasNext();) {
			   Notification notification = (Notification) it.next();
			   this.removeNotification(notification);
		  }	
		}
   }
	
    /**
     * Unlike removeNotification, this also drops, from the URI-resolved class list, every entry
     * with this URI.
     */
    protected void removeAllNotifications(String relativeURI) {
      List notifications = (List) notificationsByUri.get(relativeURI);
      if (null == notifications) {
    	  return;
      }
      
      Class c = null;
      
      // Notifications are removed from the main list and the entity index. Loaded entities are
      // also removed from the class list of their runtime class; the class resolved from the URI
      // is cleared below.
      for (int i = 0; i<notifications.size(); i++) {
          Notification notification = (Notification) notifications.get(i);
          this.notifications.remove(notification);
          if (notification instanceof EntityNotification) {
          if (((EntityNotification) notification).isEntityLoaded()) {
          try {
    		Entity e = ((EntityNotification) notification).getEntity();
    		if (null != e) {
    		  List cl = (List) notificationsByClass.get(e.getClass());
    		  if (null != cl) {
    		    cl.remove(notification);
    		    if (cl.isEmpty())
    		      notificationsByClass.remove(e.getClass());
    		  }
    		}
    		if (null != e)
    		  entityNotifications.remove(e);                  
           } catch (IOException | ClassNotFoundException ignore) {
         }
      }
     // Because c stays set once it is non-null, the URI lookup runs only until one lookup
     // succeeds.
     if (null == c)
      c = getClassForUri(relativeURI, c);
   }
  }      
    	  
    	 notificationsByUri.remove(relativeURI);        
    	 if (null != c) {
    		 List l = (List) notificationsByClass.get(c);     		
    		 if (null != l) {
    			 for (Iterator i = l.iterator(); i.hasNext(); ) {
    				 Notification n = (Notification) i.next();
    				 if (n.getRelativeURI().equals(relativeURI))
    					 i.remove();
    			 }
    			 
    			 if (l.isEmpty())
    				 notificationsByClass.remove(c);   				    			
    		 }
    		 
    	 }        	  
    }

	/**
	 * Returns the given c unchanged when the type is not found; callers pass null, so a failed
	 * lookup yields null.
	 */
	protected Class getClassForUri(String uri, Class c) {
		  try {
			   String cname = UriFactory.getEntityTypeClassName(uri);
			   c = mDomain.getEntityType(cname);
			   } catch (ClassNotFoundException ignore) {

		  }
		   return c;
     }
    
    /**
     * Unindexes before removing, so the indexes are cleared even when the notification is not in
     * the list.
     */
    protected boolean removeNotification(Notification notification) {
    	unindexNotification(notification);
      return notifications.remove(notification);
    }
    
    /**
     * An out-of-range index throws from List.remove before any index is touched.
     */
    protected Object removeNotification(int i) {
     Object o =  notifications.remove(i);
     unindexNotification((Notification) o);
     return o;
    }    

	private void unindexNotification(Notification notification) {
	
		if (null == notification)
			return;
		
		if (notification instanceof EntityNotification) {
			Class c = null;
			if (((EntityNotification) notification).isEntityLoaded()) {
				try {
					Entity entity = ((EntityNotification) notification).getEntity();
					// Removal runs even when the entity is null.
					entityNotifications.remove(entity);
					if (null != entity)
						c = entity.getClass();
				} catch ( IOException | ClassNotFoundException ignore ) {
				}
			}
			if (null == c) {
				c = getClassForUri(notification.getRelativeURI(), c);
			}
			// A null class finds no list here, so nothing is removed from the class index.
			List l = (List) notificationsByClass.get(c);
			if (null != l) {
				l.remove(notification);
				if (l.isEmpty())
					notificationsByClass.remove(c);
			}
		}
		
		String uri = notification.getRelativeURI();
		List l = (List) notificationsByUri.get(uri);
		if (null != l) {
			l.remove(notification);
			// The URI key is dropped once its list empties, so getNotification returns null
			// afterwards.
			if (l.isEmpty())
				notificationsByUri.remove(uri);
		}		
	}
	
	public EntityDomain getDomain() {
		return mDomain;
	}

	public int getCommitNumber() throws UnsupportedOperationException {
		return mCommitNumber;
	}
	
	public void setCommitNumber(int commitNumber) {
		mCommitNumber = commitNumber;
	}

}
