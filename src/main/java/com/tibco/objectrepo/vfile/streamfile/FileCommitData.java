/*
 * Records pending changes to the transport file system as an ordered list of add, update, delete
 * and rename records. Each record carries an integer id and one or two paths, and is appended by
 * operations such as BaseFileImpl.delete, moveTo and renameTo. Records can be dropped by path
 * prefix or by id, or all at once with clear. The record classes are inner, non-static classes, so
 * each one belongs to an enclosing FileCommitData. Every method that reads or changes the list is
 * synchronized.
 */
package com.tibco.objectrepo.vfile.streamfile;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This element represents a set of changes made to the transport file system.
 */
final class FileCommitData implements Cloneable {
	private String rootPath;
	private ArrayList events;
	
	FileCommitData(String rootPath) {
		this.rootPath = rootPath != null ? rootPath.intern() : rootPath;
		this.events = new ArrayList();
	}
	
	synchronized void clear() {
		events.clear();
	}
	
	/**
	 * Builds a record without appending it; the same holds for the other create methods.
	 */
	AddEventRec createAddedRec(int key, String path) {
		return new AddEventRec(key, path);
	}
	
	DeleteEventRec createDeleteRec(int key, String path) {
		return new DeleteEventRec(key, path);
	}
	
	UpdateEventRec createUpdatedRec(int key, String path, byte[] data) {
		return new UpdateEventRec(key, path, data);
	}
	
	/**
	 * The parentId argument becomes the record's id.
	 */
	synchronized void appendAdded(int parentId, String path) {
		events.add(new AddEventRec(parentId, path));
	}
	
	synchronized void appendUpdated(int eventId, String path, byte[] data) {
		events.add(new UpdateEventRec(eventId, path, data));
	}
	
	synchronized void appendDeleted(int eventId, String path) {
		events.add(new DeleteEventRec(eventId, path));
	}
	
	synchronized void appendRenamed(int eventId, String origPath, String renamedPath) {
		events.add(new RenameEventRec(eventId, origPath, renamedPath));
	}
	
	/**
	 * Drops every record whose path starts with the given prefix. A rename record matches if
	 * either of its paths does, and a null prefix matches every record.
	 */
	synchronized void removePath(String path) {
		Iterator iterator = events.iterator();
		EventRec event;
		while (iterator.hasNext()) {
			event = (EventRec) iterator.next();
			if (event.matchesPath(path)) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Returns a new array in append order; later appends or removals do not change it, though the
	 * records themselves are shared.
	 */
	synchronized EventRec[] getEvents() {
		EventRec[] eventArray = new EventRec[events.size()];
		events.toArray(eventArray);
		return eventArray;
	}
	
	// removes all events recorded for the given id
	synchronized void refresh(int beginId) {
		if (events != null) {            
			// Matches are collected first and removed in a second pass, because removing from
			// events while iterating it would break the iterator. Since EventRec does not override
			// equals, each remove drops the same record object that was collected.
			ArrayList res = new ArrayList();
			Iterator iterator = events.iterator();
			EventRec event;
    		while (iterator.hasNext()) {
    			event = (EventRec) iterator.next();
    			if (event.getId() == beginId) {
    				res.add(event);
    			}
    		}
			
    		iterator = res.iterator();
    		while (iterator.hasNext()) {
    			event = (EventRec) iterator.next();
    			events.remove( event);
    		}
    	}
	}
	
	
	/**
	 * The meaning of the id depends on the caller, for example an object id for renames and
	 * deletes, or a parent id for adds.
	 */
	abstract class EventRec {
		private int eventId;
		
		public EventRec(int eventId) {
			this.eventId = eventId;
		}
		
		int getId() {
			return eventId;
		}
		
		public abstract boolean matchesPath(String path);
	}
	
	final class AddEventRec extends EventRec {
		private String path;
		
		AddEventRec(int id, String path) {
			super(id);
			this.path = path;
		}
		
		public boolean matchesPath(String path) {
			if (null == path) {
				// A record with a null path never matches a non-null prefix.
				return true;
			} else {
				return this.path != null ? this.path.startsWith(path) : false;
			}
		}
		
		String getPath() {
			return path;
		}
	}

	
	final class UpdateEventRec extends EventRec {
		private String path;
		private byte[] data;
		
		UpdateEventRec(int id, String path, byte[] data) {
			super(id);
			this.path = path;
			this.data = data;
		}
		
		public boolean matchesPath(String path) {
			if (null == path) {
				return true;
			} else {
				return this.path != null ? this.path.startsWith(path) : false;
			}
		}
		
		String getPath() {
			return path;
		}
		
		byte[] getData() {
			return data;
		}
	}
	
	final class RenameEventRec extends EventRec {
		private String origPath;
		private String renamedPath;
		
		RenameEventRec(int id, String origPath, String renamedPath) {
			super(id);
			this.origPath = origPath;
			this.renamedPath = renamedPath;
		}
		
		String getOrigPath() {
			return origPath;
		}
		
		String getRenamedPath() {
			return renamedPath;
		}
		
		public boolean matchesPath(String path) {
			if (null == path) {
				return true;
			} else {
				// Either path can match: a prefix finds the rename both under its old location and
				// under its new one.
				boolean matches = false;
				if (null != origPath) {
					matches = origPath.startsWith(path);
				}
				if (null != renamedPath) {
					matches = matches || renamedPath.startsWith(path);
				}
				return matches;
			}
		}
		

	}
	
	final class DeleteEventRec extends EventRec {
		private String path;
		
		DeleteEventRec(int id, String path) {
			super(id);
			this.path = path;
		}
		
		public boolean matchesPath(String path) {
			if (null == path) {
				return true;
			} else {
				return this.path != null ? this.path.startsWith(path) : false;
			}
		}
		
		String getPath() {
			return path;
		}
	}
	
}
