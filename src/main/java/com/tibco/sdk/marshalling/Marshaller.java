/*
 * Contract for turning managed data objects into a message container. marshal and marshalArray are
 * the entry points, and canMarshal tells whether an object is handled at all. Each write method
 * adds one kind of value to a container under a tag. An implementation picks among them by the
 * value's data type, as TreeMarshaller does.
 */
package com.tibco.sdk.marshalling;

import com.tibco.sdk.MException;

public interface Marshaller {

   /**
    * destType and destName carry the target data type's category code and name. TreeMarshaller
    * passes these through from the attribute or member description, or -1 and null when the type
    * is unknown.
    */
   public void writeAny(Object container,  Object managed, String tag, int destType, String destName) throws MException;
   public void writeSequenceOf(Object container,  Object managed, String tag, String destName) throws MException;
   public void writeArrayOf(Object container,  Object managed, String tag, String destName) throws MException;
   public void writeByteArray(Object container,   Object byteArrayValue, String tag) throws MException;
   public void writeDate(Object container,   Object dateValue, String tag) throws MException;
   public void writeByte(Object container,   Object byteValue, String tag) throws MException;
   public void writeOther(Object container, Object other, String tag) throws MException;
   public void writeTypedNamed(Object container,   Object value, String tag, String destName) throws MException;
   public void writeTime(Object container,   Object timeValue, String tag) throws MException;
   public void writeTree(Object container,   Object treeValue, String tag) throws MException;
   public void writeInterval(Object container,   Object intervalValue, String tag) throws MException;
   public void writeBinary(Object container,   Object binaryValue, String tag) throws MException;
   public void writeTreeValue(Object container,   Object treeValue, String tag) throws MException;
   public void writeAssocList(Object container,   Object assocListValue, String tag) throws MException;
   public void writeSequence(Object container,   Object sequenceValue, String tag) throws MException;
   public void writeInstance(Object mTreeValue,   Object instanceValue, String tag) throws MException;
   public void writeUnion(Object container,   Object unionValue, String tag) throws MException;
   /**
    * TreeMarshaller returns null here, rather than throwing, when canMarshal rejects the object.
    */
   public Object marshal(Object aManaged, int aVersion) throws MException;
   public Object marshalArray(Object arr[], int version) throws MException;
   public boolean canMarshal(Object aManaged) throws MException;
  
}
