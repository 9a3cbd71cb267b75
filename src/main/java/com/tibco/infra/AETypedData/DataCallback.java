/*
 * Receives a typed value as a stream of events: begin and end bracket each whole value, primitives
 * arrive one by one, and every container's begin call is matched by its end call with nested
 * events in between.
 */
package com.tibco.infra.AETypedData;

public interface DataCallback
{
    public void begin();
    public void end();
    public void addPrimitiveType(String name, DataType type, Object value);

    public void beginAssocList(String name);
    public void endAssocList();

    public void beginClass(String name, ClassType type);
    public void endClass(ClassType type);

    public void beginUnion(String name, UnionType type);
    public void endUnion(UnionType type);

    public void beginSequence(String name, SequenceType type);
    public void endSequence(SequenceType type);
}
