/*
 * Converts metadata-described data objects (instances, sequences, unions and association lists)
 * into MTree message trees. marshal and marshalArray hand each MData to writeByCategory, which
 * picks a writer by the object's kind. Those writers walk the class description and send each
 * member value through marshalValue. marshalValue recurses for nested MData and otherwise hands
 * values to dispatchValue or the inherited writers. The inherited namespaces collection is read
 * after writing and becomes the prefix list stored on the result. Both entry points are
 * synchronized on the marshaller.
 */
package com.tibco.sdk.marshalling;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.AETypedData.DataType;
import com.tibco.sdk.AETypedData.DataTypes;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.metadata.MAdvisoryDocument;
import com.tibco.sdk.metadata.MAssocList;
import com.tibco.sdk.metadata.MAttributeDescription;
import com.tibco.sdk.metadata.MBusinessDocument;
import com.tibco.sdk.metadata.MClassDescription;
import com.tibco.sdk.metadata.MData;
import com.tibco.sdk.metadata.MInstance;
import com.tibco.sdk.metadata.MModeledClassDescription;
import com.tibco.sdk.metadata.MSequence;
import com.tibco.sdk.metadata.MSequenceDescription;
import com.tibco.sdk.metadata.MUnion;
import com.tibco.sdk.metadata.MUnionMemberDescription;
import com.tibco.sdk.tools.MNameValuePair;
import com.tibco.tibrv.TibrvMsg;

import java.util.Enumeration;

public class TreeMarshaller extends AbstractScalarMarshaller {

   /**
    * Only non-null MData values are accepted; every other object gives false.
    */
   @Override
   public boolean canMarshal(Object aManaged) throws MException {

      if (aManaged == null) {
         return false;
      }
      else if (aManaged instanceof MData)
      {
         return true;
      }
      return false;
   }


   @Override
   public synchronized Object marshal(Object aManaged, int aVersion) throws MException {

      if(!canMarshal(aManaged))
      {
         return null;
      }

      MData managed = (MData) aManaged;

      MTree marshalled = createTree(aVersion);
      int category = managed.getKind();

      writeByCategory(marshalled,managed, null, category);
      MTree prefixList = new MTree(null);

      Enumeration prefixes = namespaces.elements();
      int counter = 0;
      boolean prefixed = false;
      boolean first = true;

      // The first namespace is listed as default and later ones by position, so three namespaces
      // become default, 1 and 2.
      while (prefixes.hasMoreElements()) {
         String prefix = null;
         if (first) {
            prefix = MarshalConstants.DEFAULT_PREFIX;
            first = false;
            counter++;
         }
         else
            prefix = Integer.toString(counter++);

         Object ns = prefixes.nextElement();
         prefixList.append(prefix, ns);
         prefixed = true;
      }

      // The prefix list is set as a property only when at least one namespace exists.
      if (prefixed)
         marshalled.setProperty(MarshalConstants.PREFIX_LIST_KEY, prefixList);

      marshalled.setTrackingInfo(managed.getTrackingInfo());
      return marshalled;
   }


   /**
    * Clears namespaces first, then writes every element into one tree built directly with the
    * version. One element that canMarshal rejects makes the whole call return null. Unlike
    * marshal, no tracking info is copied, and the prefix list is appended as a field.
    */
   public synchronized Object marshalArray(Object arr[], int version) throws MException {

      MTree marshalled = new MTree(null, version);

      namespaces.removeAllElements();
      for (int i = 0; i < arr.length; i++) {
         Object aManaged = arr[i];

         if(!canMarshal(aManaged))
         {
            return null;
         }
         MData managed = (MData) aManaged;
         int category = managed.getKind();
         writeByCategory(marshalled, managed, null, category);
      }

      MTree prefixList = new MTree(null);

      Enumeration prefixes = namespaces.elements();
      int counter = 0;
      boolean prefixed = false;

      // Prefixes here are plain positions starting at 0, with no default entry, so three
      // namespaces become 0, 1 and 2.
      while (prefixes.hasMoreElements()) {
         Integer prefix = new Integer(counter++);
         Object ns = prefixes.nextElement();
         prefixList.append(prefix.toString(), ns);
         prefixed = true;
      }

      if (prefixed)
         marshalled.append(MarshalConstants.PREFIX_LIST_KEY, prefixList);

      return marshalled;
   }

   /**
    * A negative destType means the type is unknown, as writeAssocList passes -1. In that case null
    * values are dropped, MData recurses through writeByCategory, and anything else goes to
    * writeAny. With a known type, business and advisory documents are first unwrapped to their
    * instance, MData recurses, and other values go to dispatchValue by category code.
    */
   void marshalValue(MTree marshalled, Object value, String tag, int destType, String destName) throws MException {

      if (destType < 0) 
      {
         if (value == null)
            return; 

         if (value instanceof MData) 
         {
            MData mProp = (MData) value;
            int category = mProp.getKind(); 
            writeByCategory(marshalled, mProp, tag, category);
         }
         else 
         {
            writeAny(marshalled, value, tag, destType, destName);
         }
      }
      else 
      {
         if (value instanceof MBusinessDocument) 
            value = ((MBusinessDocument) value).getInstance();
         else if (value instanceof MAdvisoryDocument) 
            value = ((MAdvisoryDocument) value).getInstance();

         if (value instanceof MData) 
         {
            MData mProp = (MData) value; 
            int category = mProp.getKind(); 
            writeByCategory(marshalled, mProp, tag, category);
         }
         else 
         {
            dispatchValue(marshalled, value, tag, destType, destName);
         }
      }
      return;

   }

   @Override
   public void writeInstance(Object container,  Object managed, String name) throws MException {

      String tag = name;
      MInstance mInstance = null;

      try {
         if (managed instanceof MBusinessDocument)
            mInstance = ((MBusinessDocument)managed).getInstance();
         else if (managed instanceof MAdvisoryDocument)
            mInstance = ((MAdvisoryDocument)managed).getInstance();
         else
            mInstance = (MInstance)managed;
      }
      catch (Exception e) {
         throw new MException("AESDKJ-0434",e.getMessage());
      }

      if (mInstance == null) {
         return;
      }

      MModeledClassDescription modeledClassDescription = (MModeledClassDescription)mInstance.getClassDescription();
      MTree marshalledObject = new MTree(null);
      // A nonzero namespace index is written under ^idx^; index 0 is not written.
      int idx = namespaceIndex(modeledClassDescription.getFullName());

      if (idx != 0)
         marshalledObject.append(MarshalConstants.INDEX_KEY, idx);

      marshalledObject.append(MarshalConstants.CLASS_KEY, modeledClassDescription.getClassDescriptionShortName());

      if (mInstance.getNullList() != null)
         marshalledObject.append(MarshalConstants.NULL_KEY, mInstance.getNullList());

      Enumeration attrEnum = modeledClassDescription.getAttributes();

      // Each attribute is written under its own name with its declared type's category and name.
      // An attribute without a class description aborts with an MException, and null values are
      // skipped.
      while (attrEnum.hasMoreElements()) {
         MAttributeDescription attrDesc = (MAttributeDescription)attrEnum.nextElement();
         MClassDescription cd = attrDesc.getAttributeClassDescription();
         String attrName = attrDesc.getAttributeName();

         if (cd == null)
            throw new MException("AESDKJ-0420",attrName+'('+attrDesc.toString()+')');

         DataType dataType = cd.getDataType();
         Object attrValue = mInstance.get(attrName);

         if (attrValue != null)
            marshalValue(marshalledObject, attrValue, attrName, dataType.getCategory(), dataType.getName());
      }
      // With a tag the object becomes a nested field of the container. With a null tag, as at the
      // root from marshal, its content is passed to the container through use_tibrvMsg.
      if (tag != null)
         ((MTree)container).append(tag, marshalledObject);
      else
         ((MTree)container).use_tibrvMsg(marshalledObject.to_tibrvMsg());
   }


   @Override
   public void writeSequence(Object container, Object managed, String name) throws MException {

      String tag = name;
      // A null sequence writes nothing.
      MSequence mSeq = (MSequence) managed;
      if (mSeq == null)
         return;

      MSequenceDescription seqDescription = (MSequenceDescription) mSeq.getClassDescription();
      MClassDescription cd = seqDescription.getContainedClassDescription();
      String seqDescriptionName = null;
      MTree seq = new MTree(null);
      int idx = namespaceIndex(seqDescription.getFullName());

      if (idx != 0)
         seq.append(MarshalConstants.INDEX_KEY, idx);

      seqDescriptionName = seqDescription.getClassDescriptionShortName();

      // strip a "-1" bound that follows the first comma from the short name
      int commaPos = seqDescriptionName.indexOf(",");
      // Only the part after the first comma is searched, and the comma itself is not kept. For
      // example, "name,-1" becomes "name", since its tail is just -1.
      if (commaPos > 0) {
         String values = seqDescriptionName.substring(commaPos + 1);
         int fLoc = values.indexOf("-1");
         if (fLoc >= 0) {
            String resStr = "";
            if (fLoc - 1 > 0) resStr = values.substring(0, fLoc - 1);
            seqDescriptionName = seqDescriptionName.substring(0, commaPos) + resStr + values.substring(fLoc + 2);
         }
      }

      seq.append(MarshalConstants.CLASS_KEY, seqDescriptionName);

      DataType dataType = cd.getDataType();
      boolean isScalarType = false;

      if (dataType.isScalar()) 
      {
         isScalarType = true;
      }

      int sz = mSeq.itemCount();
      Object element = null;

      // Items are tagged by 1-based position, so the third item goes under ^3^. Null items are
      // skipped, and later items keep their positions.
      for (int i = 0; i < sz; i++) {
         element = mSeq.getAt(i, null);

         if (element != null)
            marshalValue(seq, element, "^" + (i + 1) + "^", dataType.getCategory(), dataType.getName());
      }

      if (tag != null)
         ((MTree)container).append(tag, seq);
      else
         ((MTree)container).use_tibrvMsg(seq.to_tibrvMsg());

   }


   @Override
   public void writeUnion(Object container, Object managed, String name) throws MException {

      String tag = name;
      MUnion mUnion = (MUnion) managed ;

      if (null == mUnion)
         return;

      MUnionMemberDescription member = mUnion.getMember();

      if (null == member)
         return;

      MClassDescription mcd = member.getMemberClassDescription();
      DataType dataType = mcd.getDataType();
      String valueTag = member.getMemberName();
      MTree marshalledObject = new MTree(null);
      String unionName = mUnion.getClassDescription().getFullName();
      int idx = namespaceIndex(unionName);

      if (idx != 0) marshalledObject.append(MarshalConstants.INDEX_KEY, idx);

      marshalledObject.append(MarshalConstants.UNION_KEY, mUnion.getClassDescription().getShortName());

      Object value = mUnion.getValue();

      // A failure while writing the value gets the tag, union name and member name appended to its
      // message and is rethrown.
      try
      {
         if (value != null)
            marshalValue(marshalledObject, value, valueTag, dataType.getCategory(), dataType.getName());
      }
      catch(MException e)
      {
         e.appendMessage(" Ocurred during serialization of MUnion value for "+tag+", Union Name = "+unionName+", Member Name = "+valueTag+'.');
         throw e;
      }

      if (tag != null)
         ((MTree)container).append(tag, marshalledObject);
      else
         ((MTree)container).use_tibrvMsg(marshalledObject.to_tibrvMsg());
   }


   @Override
   public void writeAssocList(Object container,  Object managed, String name) throws MException {
      String tag = name;
      MAssocList mList = null;

      try {
         mList = (MAssocList)managed;
      }
      catch (Exception e) {
         throw new MException("AESDKJ-0434",e.getMessage());
      }

      if (mList == null)
         return;

      MTree trivialPair = new MTree(null);

      trivialPair.append(MarshalConstants.CLASS_KEY, DataTypes.assocList_type.getName());
      if (mList.serializeTree() != null)
         trivialPair.append(MarshalConstants.NULL_KEY, mList.serializeTree());

      int sz = mList.getCount();
      for (int i = 0; i < sz; i++) {
         MNameValuePair actual = mList.getAt(i);
         String key = actual.getName();
         Object value = actual.getValue();

         // GlobalName values are written as their string form.
         if (value instanceof GlobalName)
            value = ((GlobalName)value).toString();

         marshalValue(trivialPair, value, key, -1, null);
      }

      // The namespace index comes from the fixed path /tibco/public/scalar/ae/ followed by the
      // association list type name. It is appended after the pairs, not first as in the other
      // writers.
      int idx = namespaceIndex(MarshalConstants.SLASH + "tibco" + MarshalConstants.SLASH + "public" + MarshalConstants.SLASH + "scalar" + MarshalConstants.SLASH + "ae" + MarshalConstants.SLASH + DataTypes.assocList_type.getName());

      if (idx != 0)
         trivialPair.append(MarshalConstants.INDEX_KEY, idx);

      if (tag != null)
         ((MTree)container).append(tag, trivialPair);
      else
         ((MTree)container).use_tibrvMsg(trivialPair.to_tibrvMsg());
   }


   // category codes: 0 instance, 1 sequence, 2 union, 3 association list
   public void writeByCategory(Object container, Object value, String tag, int category) throws MException {

      // Any kind code other than 0 to 3 writes nothing.
      switch (category) {

         case 1:
            writeSequence(container, value, tag);
            break;

         case 0:
            writeInstance(container, value, tag);
            break;

         case 2:
            writeUnion(container, value, tag);
            break;

         case 3:
            writeAssocList(container, value, tag);
            break;

         default:
            break;
      }
   }

   /**
    * Chooses a writer from the data type's category code, and any unlisted code falls to writeAny.
    * Only the array, typed-named and sequence-of writers and writeAny also receive the type name.
    */
   public void dispatchValue(MTree marshalled, Object propValue, String valueTag, int valueType, String valueName) throws MException {

      int dt = valueType;           

      switch (dt) {

         case 16:
            writeOther(marshalled, propValue, valueTag);
            break;

         case 6:
            writeByte(marshalled, propValue, valueTag);
            break;

         case 10:
            writeDate(marshalled, propValue, valueTag);
            break;

         case 14:
            writeInterval(marshalled, propValue, valueTag);
            break;

         case 12:
            writeTime(marshalled, propValue, valueTag);
            break;

         case 13:
            writeBinary(marshalled, propValue, valueTag);
            break;

         case 7:
            writeArrayOf(marshalled, propValue, valueTag, valueName);
            break;

         case 8:
            writeTypedNamed(marshalled, propValue, valueTag, valueName);
            break;

         case 4:
            writeTree(marshalled, propValue, valueTag);
            break;

         case 5:
            writeTreeValue(marshalled, propValue, valueTag);
            break;

         case 9:
            writeSequenceOf(marshalled, propValue, valueTag, valueName);
            break;

         case 11:
            writeByteArray(marshalled, propValue, valueTag);
            break;

         default:
            writeAny(marshalled, propValue, valueTag, valueType, valueName);
            break;
      }
   }
   /**
    * Passes the string encoding reported by TibrvMsg at construction time to the base class.
    */
   public TreeMarshaller() {
      super(TibrvMsg.getStringEncoding());
   }

}
