/*
 * Builds data trees from DataCallback events. Each container's begin creates a node, attaches it
 * to the node on top of the stack, or keeps it as the top-level value when the stack is empty, and
 * pushes it; the matching end pops it, so values land in the innermost open container. end appends
 * the finished top-level value to the data Vector, so one callback can collect several values in
 * order.
 */
package com.tibco.infra.AETypedData;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

public class DefaultDataCallback implements DataCallback
{
    private Stack nodeStack;
    private Vector data;
    private Object topLevelValue;

    public DefaultDataCallback()
    {
        this.nodeStack = new Stack();
        this.data = new Vector();
        this.topLevelValue = null;
    }

    public Vector getData()
    {
        return data;
    }

    public void begin()
    {
        //nothing to do
    }

    public void end()
    {
        // Clearing the value lets the next begin/end pair start a new top-level value.
        if (topLevelValue != null)
            data.addElement(topLevelValue);
        topLevelValue = null;
    }

    public void addPrimitiveType(String name, DataType type, Object value)
    {
        addAttribute(name, type, value);
    }

    /**
     * Assoc list events push no node, so values reported inside an assoc list go to whichever
     * container was open around it.
     */
    public void beginAssocList(String name)
    {
    }

    public void endAssocList()
    {
    }

    public void beginClass(String name, ClassType type)
    {
        ClassDataNode node = new ClassDataNode(type);
        addAttribute(name, type, node);
        nodeStack.push(node);
    }

    public void endClass(ClassType type)
    {
        nodeStack.pop();
    }

    public void beginUnion(String name, UnionType type)
    {
        UnionDataNode node = new UnionDataNode(type);
        addAttribute(name, type, node);
        nodeStack.push(node);
    }

    public void endUnion(UnionType type)
    {
        nodeStack.pop();
    }

    public void beginSequence(String name, SequenceType type)
    {
        SequenceDataNode node = new SequenceDataNode(type);
        addAttribute(name, type, node);
        nodeStack.push(node);
    }

    public void endSequence(SequenceType type)
    {
        nodeStack.pop();
    }

    void addAttribute(String name, DataType type, Object value)
    {
        DataNode node = null;
        try
        {
            // An empty stack means top level; peek throws rather than returning null, so the
            // exception is caught and node stays null.
            node = (DataNode)nodeStack.peek();
        }
        catch (EmptyStackException e) {}
        if (node == null)
        {
            // Only the first top-level value before end is kept, and later ones are dropped.
            if (topLevelValue == null)
                topLevelValue = value;
        }
        else if (node instanceof ClassDataNode)
        {
            ((ClassDataNode)node).addAttribute(name, new DataAttribute(type, value));
        }
        else if (node instanceof UnionDataNode)
        {
            ((UnionDataNode)node).setMember(name, new DataAttribute(type, value));
        }
        else if (node instanceof SequenceDataNode)
        {
            ((SequenceDataNode)node).add(new DataAttribute(type, value));
        }
    }
}
