/*
 * A mutable XML-style tree node that holds a name, a string value, a list of RepoXMLAttribute
 * objects and two namespace strings. Its children form a singly linked list that starts at
 * mFirstChild and continues through each child's mNextSibling. appendChild adds to the end of that
 * list and sets the child's parent pointer. getXPath, getChildCount and the child iterator all
 * walk these same links. The five-argument constructor sets no parent pointers, so getXPath only
 * sees the ancestors that were joined through appendChild.
 */
package com.tibco.infra.repository.importexport;

import java.util.ArrayList;
import java.util.Iterator;

public class RepoXMLNode 
{
    String mName = null;
    String mValue = null;
    String mDefaultNameSpace = null;
    String mAppNameSpace = null;
    ArrayList mAttributes = null;
    /**
     * Head of the child list; the other children are reached through each child's mNextSibling,
     * not through a collection.
     */
    RepoXMLNode mFirstChild = null;
    RepoXMLNode mNextSibling = null;
    /**
     * Set only by appendChild and null for a root; getXPath stops its upward walk at the first
     * node where this is null.
     */
    RepoXMLNode mParent = null;
    
    public RepoXMLNode()
    {}

    public RepoXMLNode(String nodeName,
                       String nodeValue,
                       ArrayList attributes,
                       RepoXMLNode fristChild, RepoXMLNode nextSibling)
    {
        mName = nodeName;
        mValue = nodeValue;
        mAttributes = attributes;
        mFirstChild = fristChild;
        mNextSibling = nextSibling;
    }
    
    public RepoXMLNode getParent()
    {
        return mParent;
    }
    
    /**
     * Builds the path upward, prepending "/" and the name of each node that has a parent, so the
     * root's own name never appears. Example: root r with child a, which has child b, gives "/a/b"
     * for b, "/a" for a and "" for r.
     */
    public String getXPath()
    {
        StringBuffer sb = new StringBuffer();
        RepoXMLNode curNode = this;
        while (null != curNode.getParent()) {
            sb.insert(0, curNode.getNodeName());
            sb.insert(0, "/");
            curNode = curNode.getParent();
        }
        return sb.toString();
    }
    
    public void setNodeName(String name)
    {
        mName = name;
    }

    public String getNodeName()
    {
        return mName;
    }
    
    public void setNodeValue(String value)
    {
        mValue = value;
    }

    public String getNodeValue()
    {
        return mValue;
    }
    
    public ArrayList getAttributes()
    {
        return mAttributes;
    }

    /**
     * Linear search by exact name, where compareTo equal to 0 counts as a match; returns null when
     * there is no attribute list or no name matches.
     */
    public RepoXMLAttribute getAttribute(String name)
    {
        RepoXMLAttribute attr = null;
        if (null != mAttributes) {
            for (int i=0; i<mAttributes.size(); i++) {
                attr = (RepoXMLAttribute)mAttributes.get(i);
                if (name.compareTo(attr.getName()) == 0) {
                    return attr;
                }
            }
        }
        return null;
    }
    
    /**
     * Same search as getAttribute but returns the stored value. It reads mAttributes without the
     * null check that getAttribute has, so it needs a node whose attribute list has been created.
     */
    public Object getAttributeValue(String name)
    {
        RepoXMLAttribute attr;
        for (int i=0; i<mAttributes.size(); i++) {
            attr = (RepoXMLAttribute)mAttributes.get(i);
            if (name.compareTo(attr.getName()) == 0) {
                return attr.getValue();
            }
        }
        return null;
    }
    
    /**
     * Replacement removes any attribute with the same name and then appends a new one. Names
     * therefore stay unique, and a replaced attribute moves to the end of the list.
     */
    public void setAttribute(String name, Object value)
    {
        if (null == mAttributes) {
            mAttributes = new ArrayList();
        }
        RepoXMLAttribute attr = getAttribute(name);
        if (attr != null) {
            mAttributes.remove(attr);
        }
        attr = new RepoXMLAttribute(name, value);
        mAttributes.add(attr);
    }

    /**
     * A null child is ignored. The child goes after the current last sibling, which takes a walk
     * over all existing children. Its own mNextSibling is kept, so any nodes already chained after
     * it come along but get no parent pointer.
     */
    public void appendChild(RepoXMLNode child)
    {
        if (child == null) {
            return;
        }
        if (mFirstChild == null) {
            mFirstChild = child;
        } else{
            RepoXMLNode curChild = mFirstChild;
            while (null != curChild.mNextSibling) {
                curChild = curChild.mNextSibling;
            }
            curChild.mNextSibling = child;
        }
        child.mParent = this;
    }

    public RepoXMLNode getFirstChild()
    {
        return mFirstChild;
    }
    
    public RepoXMLNode getNextSibling()
    {
        return mNextSibling;
    }
    
    /**
     * Counts by walking the sibling chain from the first child, giving 0 when there is none.
     */
    public int getChildCount()
    {
        RepoXMLNode child = getFirstChild();
        int i;
        for (i = 0; child != null; i++) {
            child = child.getNextSibling();
        }
        return i;
    }
    
    public Iterator getChildNodes() {
        return new RepoXMLNodeListIterator(this);
    }

    public void setDefaultNamespace(String defaultNS)
    {
        mDefaultNameSpace = defaultNS;
    }
    
    public String getDefaultNamespace()
    {
        return mDefaultNameSpace;
    }
    
    public void setAppNamespace(String appNS)
    {
        mAppNameSpace = appNS;
    }
    
    public String getAppNamespace()
    {
        return mAppNameSpace;
    }
    
      /**
       * Walks the parent's live sibling links, so changes made through appendChild during
       * iteration are seen. current is null before the first next(), and both hasNext and next
       * then start from parent.mFirstChild.
       */
      class RepoXMLNodeListIterator implements Iterator {

        RepoXMLNode parent;
        RepoXMLNode current;
        
        RepoXMLNodeListIterator(RepoXMLNode parent) {
            this.parent = parent;
            this.current = null;
        }
        
        public boolean hasNext() {
            return (null == current ? parent.mFirstChild : current.mNextSibling)
                != null;
        }
        
        /**
         * There is no hasNext check. Past the last child this returns null and resets current to
         * null, so a further call starts again at the first child.
         */
        public Object next() {
            if (current == null) {
                current = parent.mFirstChild;
            } else {
                current = current.mNextSibling;
            }
            return current;
        }
        
        /**
         * Unlinks current. A head node is replaced by its next sibling, which is null when it was
         * the only child; otherwise the loop finds its predecessor and bypasses it. current still
         * points at the removed node, whose mNextSibling is unchanged, so the next call to next()
         * continues with the following child.
         */
        public void remove() {
            if (current == parent.mFirstChild) {
                RepoXMLNode first = parent.mFirstChild;
                if (first.mNextSibling == null) {
                    parent.mFirstChild = null;
                } else {
                    parent.mFirstChild = first.mNextSibling;
                }
            } else {
                RepoXMLNode node = parent.mFirstChild;
                while (node.mNextSibling != current) {
                    node = node.mNextSibling;
                }
                node.mNextSibling = current.mNextSibling;
            }
        }
        
    }
}
