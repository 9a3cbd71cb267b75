package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocKey;
import com.tibco.infra.repository.AssocPair;

/**
 * The AttrNode is an internal data form of a configuration node. It is
 * reflected into a 'users view' of a configuration by a widget. (The
 * reflection typically occurs at creation time and under various
 * User-invoked editing operations.) Configuration edits are performed
 * on nodes of this class and 'pushed' to server/Repository via
 * 'AssocContainer.updateNode'.
 */
class AttrNode {
	/**
	 * Type tags stored in mType. Assoc nodes hold their content as children and keep a null value.
	 */
	static final int TYPE_ASSOC       = 0;
	static final int TYPE_BYTE_ARRAY  = 1;
	static final int TYPE_GLOBAL_NAME = 2;
	static final int TYPE_STRING      = 3;

	int mType;

	/**
	 * Children form a doubly linked list from mHead to mTail through mNext and mPrev, and each
	 * child's mParent points to this node.
	 */
	AttrNode mParent;

	AttrNode mHead;
	AttrNode mTail;

	AttrNode mNext;
	AttrNode mPrev;

	private AttrItem item;
	private String title;
	private Object value;

	/**
	 * Constructor.
	 * @param type the attribute type. This must be one of the type
	 * constants defined in this class.
	 */
	AttrNode( final int type ) {
		super();
		mType = type;
	}

	/**
	 * Constructs a node for the given title and value pair.
	 * @param title the node's title.
	 * @param value the node's value. This must be one of Assoc,
	 * byte[], GlobalName, or String. The type of the attribute is
	 * derived from this type tag. If the given value is an instance
	 * of Assoc, then a child will be inserted for each of the assoc's
	 * elements, and the value of the calling object will be 'null'.
	 */
	AttrNode( final String title
	, Object value
	) {
		super();
		// A null value is typed as a global name, so an unset global-name attribute keeps its
		// type.
		if ( value == null ) {
			mType = TYPE_GLOBAL_NAME;
		} else if ( value instanceof Assoc ) {
			mType = TYPE_ASSOC;
			final Assoc assoc = (Assoc)value;
			for ( int i = 0, n = assoc.getCount(); i < n; ++i ) {
				AssocPair pair = assoc.getNth(i);
				Object v = pair.getValue();
				appendChild(new AttrNode(pair.getName(), v));
			}
			// The assoc's elements now live in the child nodes, so the value itself is not kept.
			value = null;
		} else if ( value instanceof byte[] ) {
			mType = TYPE_BYTE_ARRAY;
		} else if ( value instanceof GlobalName ) {
			mType = TYPE_GLOBAL_NAME;
		} else if ( value instanceof String ) {
			mType = TYPE_STRING;
		} else {
			throw new IllegalArgumentException
			( "value has unexpected type "
			+ value.getClass().getName()
			);
		}
		setTitle(title);
		setValue(value);
		return;
	}

	/**
	 * Appends the argument as a child of this node, updating thix
	 * node's tail, and the child's parent, next, and previous
	 * pointers.
	 * @return the argument.
	 * @throws NullPointerException if the argument is null.
	 */
	AttrNode appendChild( final AttrNode child ) {
		if ( child == null ) {
			throw new NullPointerException("child");
		} else {
			child.mParent = this;
			if ( mTail != null ) {
				child.mPrev = mTail;
				mTail.mNext = child;
				mTail = child;
			} else {
				mTail = child;
				mHead = child;
			}
			return child;
		}
	}

	/**
	 * Loads the argument with the elements of this object. This
	 * object's type must be 'Assoc'.
	 */
	void loadAssoc( final Assoc dst ) {
		if ( mType == TYPE_ASSOC ) {
			// Assoc children are rebuilt recursively; every other type passes its stored value
			// through unchanged.
			for ( AttrNode child = mHead; child != null; child = child.mNext ) {
				dst.append
				( child.title
				, child.mType == TYPE_ASSOC
					? child.getAssoc() : child.value
				);
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns a new Assoc loaded with this object's elements. This
	 * object's type must be 'Assoc'.
	 */
	Assoc getAssoc() {
		if ( mType == TYPE_ASSOC ) {
			Assoc tmp = new Assoc();
			for ( AttrNode child = mHead; child != null; child = child.mNext ) {
				tmp.append
				( child.title
				, child.mType == TYPE_ASSOC
					? child.getAssoc() : child.value
				);
			}
			return tmp;
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns the client representation of the association key of
	 * this node, relative to null root.
	 */
	AssocKey getAssocKey() {
		AssocKey prefix = null;

		// A node with no parent has a null key, so top-level children get a key of their own name
		// only.
		if ( mParent != null ) {
			// Count earlier siblings with the same title
			int count = 0;
			// Duplicate titles are told apart by position. For example, the third sibling titled
			// "a", after two earlier "a" siblings, gets the key name "a[2]", while the first one
			// stays plain "a". Sibling titles must be non-null here.
			for ( AttrNode sibling = mParent.mHead
			; sibling != null && sibling != this
			; sibling = sibling.mNext
			) {
				if ( sibling.title.equals(title) ) {
					++count;
				}
			}
			String keyName = title;
			if ( count > 0 ) {
          	keyName = keyName + "[" + count + "]";
			}

			AssocKey childKey = new AssocKey(keyName);
			AssocKey parentKey = mParent.getAssocKey();

			prefix = parentKey != null
				? parentKey.append(childKey) : childKey;
		}

		return prefix;
	}

	AttrItem getItem() {
		return item;
	}

	/**
	 * Returns the node's string title.
	 * @see #getValue
	 */
	String getTitle() {
		return title;
	}

	/**
	 * Returns the node's value. The class of the result will be a
	 * concrete subclass of Object appropriate for the node's
	 * attribute type. Note that association nodes return a null value.
	 * @see #getTitle()
	 */
	Object getValue() {
		return value;
	}

	AttrNode insertChildAfter( final AttrNode child, final AttrNode before ) {
		if ( child == null ) {
			throw new NullPointerException("child");
		}

		// With an empty list or a null anchor the child goes at the end; insertChildBefore puts it
		// at the front in the same case.
		if ( mHead == null || before == null ) {
			return appendChild(child);
		}

		boolean found = false;
		AttrNode cursor = mHead;
		while ( cursor != null ) {
			if ( cursor == before ) {
				found = true;
				break;
			}
			cursor = cursor.mNext;
		}
		// The anchor must already be a child of this node; otherwise the list is left unchanged
		// and an exception is thrown.
		if ( ! found ) {
			throw new IllegalArgumentException("before");
		}

		child.mParent = this;
		child.mNext = before.mNext;
		child.mPrev = before;
		if ( before.mNext == null ) {
			mTail = child;
		} else {
			before.mNext.mPrev = child;
		}
		before.mNext = child;

		return child;
	}

	AttrNode insertChildBefore( final AttrNode child, final AttrNode before ) {
		if ( child == null ) {
			throw new NullPointerException("child");
		}

		if ( mTail == null || before == null ) {
			return prependChild(child);
		}

		boolean found = false;
		AttrNode cursor = mTail;
		while ( cursor != null ) {
			if ( cursor == before ) {
				found = true;
				break;
			}
			cursor = cursor.mPrev;
		}
		if ( ! found ) {
			throw new IllegalArgumentException("before");
		}

		child.mParent = this;
		child.mPrev = before.mPrev;
		child.mNext = before;
		if ( before.mPrev == null ) {
			mHead = child;
		} else {
			before.mPrev.mNext = child;
		}
		before.mPrev = child;

		return child;
	}


	/**
	 * Prepends the argument as a child of this node, updating this
	 * object's head, and the argument's next, previous, and parent
	 * pointers.
	 * @return the argument.
	 */
	AttrNode prependChild( final AttrNode child ) {
		if ( child == null ) {
			throw new NullPointerException("child");
		} else {
			child.mParent = this;
			if ( mHead != null ) {
				mHead.mPrev = child;
				child.mNext = mHead;
				mHead = child;
			} else {
				mTail = child;
				mHead = child;
			}
			return child;
		}
	}

	/**
	 * Updates the previous and next siblings of this node, as well as
	 * the parent's head and tail pointers. Removes this object's
	 * previous, next, and parent pointers.
	 */
	void removeFromParent() {
		// A node without a parent is left as it is, so calling this twice is harmless.
		if ( mParent == null ) {
			return;
		} else {
			if ( mPrev != null ) {
				mPrev.mNext = mNext;
			} else {
				mParent.mHead = mNext;
			}
			if ( mNext != null ) {
				mNext.mPrev = mPrev;
			} else {
				mParent.mTail = mPrev;
			}
			mNext = null;
			mPrev = null;
			mParent = null;
		}
	}

	void setItem( final AttrItem item ) {
		this.item = item;
	}

	/**
	 * Sets the node's string title.
	 * @see #setValue
	 */
	void setTitle( final String title ) {
		this.title = title;
	}

	/**
	 * Sets the node's value. The className of the result must be
	 * appropriate for the node's attribute type.
	 * @see #setTitle
	 */
	void setValue( final Object value ) {
		this.value = value;
	}


	/**
	 * Prints debug info for this node and all its children in a
	 * manner suitable for diagnostic information.
	 */
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("AttrNode@");
		sb.append(Integer.toString(hashCode()));
		sb.append("[");
		sb.append("key=");
		sb.append(getAssocKey());
		sb.append(",title=");
		sb.append(title);
		// Any node with a null value lists its children, which is empty for an unset global name.
		if ( value != null ) {
			sb.append(",value=");
			sb.append(value);
		} else {
			sb.append(",children={");
			for ( AttrNode child = mHead; child != null; child = child.mNext ) {
				if ( child != mHead ) {
					sb.append(",");
				}
				sb.append(child.toString());
			}
			sb.append("}");
		}
		sb.append("]");

		return sb.toString();
	}

   void updateReference( GlobalName oldreference, GlobalName newreference ) {
        // Only global-name leaves are compared; assoc nodes recurse, and byte-array and string
        // nodes are skipped.
        if (mType == TYPE_GLOBAL_NAME) {
          GlobalName global_name = (GlobalName) value;
          if (global_name != null && global_name.equals(oldreference)) {
            setValue(newreference);
            // The tree is told to redraw only when this node has an item attached.
            if (item != null) {
              item.getTreeModel().nodeChanged(item);
            }
          }
        } else if (mType == TYPE_ASSOC) {
          AttrNode child = mHead;
          while (child != null) {
        	 child.updateReference(oldreference,newreference);
        	 child = child.mNext;
          }
        }
   }

}
