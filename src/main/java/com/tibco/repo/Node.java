/*
 * Plain node record with id, parent id, name, lock owner, modification time, optional data and
 * cache flags. Ids of zero or less mark directories. Children sit in a growable array whose
 * non-null entries stay packed at the front: addChild appends after the last occupied slot and
 * removeChild shifts later entries left. clone(boolean) and set copy fields and choose whether
 * data is deep-cloned, shared or dropped for later loading. toString renders lastMod through
 * putTimeInBuf.
 */
package com.tibco.repo;

import com.tibco.repo.secure.Rule;

import java.util.Calendar;
import java.util.Date;

/**
 * This is the base class for non-local nodes. Some nodes will have these even
 * for local access.
 */
public class Node implements Cloneable {

    public Node() {
    }

    public Node(int idx, String nodeName, int parentNodeId, String lockOwner, long modTime) {
        id = idx;
        name = nodeName;
        parentId = parentNodeId;

        // Intern lock owner names so that equal names share one instance.
        if (null != lockOwner) {
            lockOwner = lockOwner.intern();
        }

        locker = lockOwner;
        lastMod = modTime;
    }

    @Override
    public String toString() {
        String str = this.getClass().getName();
        // Strip the package name.
        int ndx = str.lastIndexOf('.');
        if (0 < ndx) {
            str = str.substring(ndx + 1);
        }

        StringBuffer buf = new StringBuffer(str);

        buf.append("(id=");
        buf.append(id);
        buf.append(" parent=");
        buf.append(parentId);
        buf.append(" name=");
        buf.append(name);
        buf.append(" locker=");
        buf.append(locker);
        buf.append(" lastMod=");
        Node.putTimeInBuf(lastMod, buf);
        buf.append(" deleted=");
        buf.append(deleted);
        buf.append(" valid=");
        buf.append(valid);
        buf.append(" data=");
        if (null == data) {
            buf.append("null");
        } else {
            buf.append(data.toString());
        }
        buf.append(')');

        return new String(buf);
    }

    /**
     * Clones this node including its data.
     * 
     * @return the cloned object instance
     * @throws CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return clone(true);
    }

    /**
     * Builds the copy through the Node constructor, not super.clone, so unless a subclass
     * overrides this the copy is a plain Node. auth and rules are shared by reference. marked,
     * deleted, valid, visited and children start at their defaults.
     */
    public Node clone(boolean data) {
        Node copy = new Node(this.id, this.name, this.parentId, this.locker, this.lastMod);

        // Bring over other internal info.
        copy.auth = this.auth;
        copy.rules = this.rules;

        // hasSubs is copied only together with data. If cloning the data fails, the copy has no
        // data and hasSubs stays false.
        if (data && null != this.data) {
            try {
                copy.data = (Data) this.data.clone();
                copy.hasSubs = this.hasSubs;
            } catch (CloneNotSupportedException ignore) {
            }
        }

        return copy;
    }

    /**
     * Directories have ids of zero or less.
     * 
     * @return boolean
     */
    protected boolean isDir() {
        return 0 >= id;
    }

    /**
     * Whether the data is present; directories count as loaded.
     * 
     * @return boolean
     */
    protected final boolean isDataLoaded() {
        return null != data || isDir();
    }

    /**
     * Copies the fields of the given node into this one, without regard to an
     * old lock.
     */
    protected void set(Node node, boolean object, boolean byte_array) {
        // id is never changed. When the source has no data and byte_array is false, this node
        // keeps whatever data it already had. When byte_array is true, the data is cleared.
        this.name = node.name;
        this.parentId = node.parentId;
        this.locker = node.locker;
        this.lastMod = node.lastMod;

        if (byte_array) {
            // Let there be no data, we will load it when needed.
            this.data = null;
        } else if (null != node.data) {
            if (object) {
                try {
                    this.data = (Data) node.data.clone();
                } catch (CloneNotSupportedException ignore) {
                }
            } else {
                this.data = node.data;
            }
        }
    }

    /**
     * Add java timestamp as human readable MM/dd/yy HH:mm:ss, or NEVER if the
     * time is not positive.
     */
    public static void putTimeInBuf(long time, StringBuffer buf) {
        
        if( time <= 0 ) {
            buf.append( "NEVER");
            return;
        }
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));

        // Month is 0 indexed.
        appendPaddedNumber(buf, cal.get(Calendar.MONTH) + 1, 2);
        buf.append('/');
        appendPaddedNumber(buf, cal.get(Calendar.DAY_OF_MONTH), 2);
        buf.append('/');
        // Width 2 keeps only the last two digits of the year.
        appendPaddedNumber(buf, cal.get(Calendar.YEAR), 2);

        buf.append(' ');
        appendPaddedNumber(buf, cal.get(Calendar.HOUR_OF_DAY), 2);
        buf.append(':');
        appendPaddedNumber(buf, cal.get(Calendar.MINUTE), 2);
        buf.append(':');
        appendPaddedNumber(buf, cal.get(Calendar.SECOND), 2);
    }

    /**
     * Append the lowest digits of the value to the given buffer, padded with
     * leading zeros to the given width. Assumes value greater than or equal to zero.
     */
    private static void appendPaddedNumber(StringBuffer buf, final int val, int width) {
        // Grows the buffer by width and fills digits from the right. For "ab" with val 7 and width
        // 2, the length becomes 4, '7' goes to index 3 and '0' to index 2, giving "ab07". Digits
        // beyond the width are dropped, so 123 gives "23".
        int pos = buf.length();
        buf.setLength(pos + width);
        pos += (width - 1);
        int value = val;
        while (pos >= buf.length() - width) {
            buf.setCharAt(pos--, (char) ('0' + (value % 10)));
            value /= 10;
        }
    }

    public void addChild(Node node) {
        // check if deleted too if yes add deleted to all the children
        if (node != null && this.deleted) {
            node.deleted = true;
        }
        if (children == null) {
            children = new Node[4];
        }
        // Scans back to the last occupied slot. For an empty array, i ends at -1, so the first
        // child goes to index 0.
        int i = children.length - 1;
        for (; i >= 0; i--) {
            if (children[i] != null) {
                break;
            }
        }
        // A full array grows to i*2, which is twice its length minus one, so a full 4-slot array
        // becomes 6 slots.
        if (i == children.length - 1) { // must expand array
            Node[] newChildren = new Node[i * 2];
            for (int j = 0; j <= i; j++) {
                newChildren[j] = children[j];
            }
            children = newChildren;
        }
        children[i + 1] = node;
    }

    public void removeChild(Node node) {
        if (children == null) {
            return;
        }
        int c = -1;
        int i = 0;
        for (; i < children.length && children[i] != null; i++) {
            // Matches by id, not by reference, and stops at the first null, which marks the end of
            // the packed entries.
            if (children[i].id == node.id) {
                c = i;
                break;
            }
        }
        if (c >= 0) { // found and remove
            for (i = c; i < children.length - 1 && children[i] != null; i++) {
                children[i] = children[i + 1];
            }
            // Clears the last slot after the shift, so the vacated position reads null.
            children[children.length - 1] = null;
        }
    }

    public Node[] getChildren() {
        // Creates an empty 4-slot array if needed. The live array is returned with trailing nulls,
        // so callers must stop at the first null.
        if (children == null) {
            children = new Node[4];
        }
        return children;
    }

    protected boolean hasSubstitutions() {
        // Reports false while data is not loaded, whatever hasSubs says.
        return (null == data) ? false : hasSubs;
    }

    /** flag marking whether this Obj has any substitutions */
    protected boolean hasSubs = false;
    /**
     * children objs to make traversing nodetree easier
     */
    Node[] children = null;

    public String name;
    public int id;
    public int parentId;
    public String locker;
    public long lastMod;
    public Data data;
    public boolean marked; // used for internal cache updates
    public boolean deleted = false;
    /*
     * Marks whether the node is still valid.
     */
    public boolean valid = true;
    public Object auth = null;
    public Rule[] rules = null;
    public boolean visited = false;

    /**
     * Shared static node with a positive id, Integer.MAX_VALUE, so isDir is false for it.
     */
    public static final int unAuthNodeId = Integer.MAX_VALUE;
    public static final String unAuthNodeName = "|NodeUnAuthorizedTosee";
    public static final Node unAuthNode = new Node(unAuthNodeId, unAuthNodeName, 0, "nobody", 0L);
} // Node
