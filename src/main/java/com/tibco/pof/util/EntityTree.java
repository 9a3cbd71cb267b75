package com.tibco.pof.util;

import com.tibco.pof.entity.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A simple implementation of the Collection interface holding an entity
 * together with a list of child trees.
 */
public class EntityTree implements Collection{

	protected List mChildren=new ArrayList();
	protected Entity mEntity;

	/**
	 * constructor
	 * @param aEntity entity at the root of this tree
	 */
	public EntityTree(Entity aEntity){
		mEntity=aEntity;
	}

	public Entity getEntity() {
		return mEntity;
	}
	/* (non-Javadoc)
	 * @see java.util.Collection#add(java.lang.Object)
	 */
	public boolean add(Object aO) {
		// The duplicate check compares an entity with the entities of the child trees. Anything that is neither an
		// EntityTree nor an Entity fails the cast with ClassCastException.
		boolean success = !mChildren.contains(aO) && (aO instanceof EntityTree || !containsChildEntity(aO));
		if(success){
			if(!(aO instanceof EntityTree)){
				aO=new EntityTree((Entity)aO);
			}
			mChildren.add(aO);
		}
		return success;
	}

	private boolean containsChildEntity(Object aE) {
		Iterator i=mChildren.iterator();
		while(i.hasNext()){
			Object c=i.next();
			if(aE!=null && c instanceof EntityTree && aE.equals(((EntityTree)c).getEntity())){
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#addAll(java.util.Collection)
	 */
	public boolean addAll(Collection aC) {
		if(aC==null){
			return false;
		}
		Iterator i=aC.iterator();
		boolean success=false;
		while(i.hasNext()){
			Object o=i.next();
			// Elements are wrapped by add, since size() casts
			// every child to EntityTree.
			if(add(o)){
				success=true;
			}
		}
		return success;
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#clear()
	 */
	public void clear() {
		mChildren.clear();
		// The root entity is dropped as well, so isEmpty() becomes true.
		mEntity = null;
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#contains(java.lang.Object)
	 */
	public boolean contains(Object aO) {
		if(aO==null){
			return false;
		}
		// Only the root entity and direct children are checked, not deeper levels.
		if(aO.equals(mEntity)){
			return true;
		}
		return mChildren.contains(aO);
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#containsAll(java.util.Collection)
	 */
	public boolean containsAll(Collection aC) {
		if(aC==null || aC.isEmpty()){
			return true;
		}
		Iterator i=aC.iterator();
		while(i.hasNext()){
			if(!contains(i.next())){
				return false;
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#isEmpty()
	 */
	public boolean isEmpty() {
		if(null==mEntity && (null==mChildren || mChildren.isEmpty())){
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#iterator()
	 */
	public Iterator iterator() {
		// Returns a copy holding the root followed by direct children only, so removing through
		// this iterator leaves the tree unchanged.
		ArrayList all=new ArrayList(mChildren.size()+1);
		if(null!=mEntity) all.add(mEntity);
		all.addAll(mChildren);
		return all.iterator();
	}
	/**
	 * Removes the Object specified in <code>aO</code>. if aO is the mEntity this
	 * will <em>not</em> have any effect.
	 * @param aO entitytree to remove
	 * @return true if the element has been removed, false otherwise
	 */
	public boolean remove(Object aO) {
		return mChildren.remove(aO);
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#removeAll(java.util.Collection)
	 */
	public boolean removeAll(Collection aC) {
		return mChildren.removeAll(aC);
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#retainAll(java.util.Collection)
	 */
	public boolean retainAll(Collection aC) {

		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#size()
	 */
	public int size() {
		// Counts non-null entities through the whole tree, unlike iterator(), which goes one level
		// deep.
		int count=0;
		if(mEntity!=null) count++;
		Iterator i=mChildren.iterator();
		while(i.hasNext()){
			count=count+((EntityTree)i.next()).size();
		}
		return count;
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#toArray()
	 */
	public Object[] toArray() {
		return new Object[0];
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#toArray(java.lang.Object[])
	 */
	public Object[] toArray(Object[] aA) {
		return new Object[0];
	}
	
	public void setEntity(Entity aE){
		mEntity=aE;
	}
	public List getChildren(){
		// This is the live list; changes to it change the tree.
		return mChildren;
	}



}
