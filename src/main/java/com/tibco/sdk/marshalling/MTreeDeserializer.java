/*
 * Turns an MTree message tree into metadata objects from a class registry. deserialize reads the
 * per-message prefix list and tracking info, then readObject resolves each node's class and
 * dispatches to populateInstance, populateSequence, populateUnion or populateAssocList. Those
 * populate methods convert leaf values with convertValue by data type and recurse into readObject
 * for subtrees, so nested objects are built depth first. The prefix list sits in a field only for
 * the length of one deserialize call and is read by resolvePrefix during the recursion. The root
 * object is created with namespace adjustment on, and every nested object with it off.
 */
package com.tibco.sdk.marshalling;

import com.tibco.sdk.AETypedData.DataType;
import com.tibco.sdk.AETypedData.DataTypes;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNode;
import com.tibco.sdk.MTrackingInfo;
import com.tibco.sdk.MTree;
import com.tibco.sdk.metadata.MAssocList;
import com.tibco.sdk.metadata.MAttributeDescription;
import com.tibco.sdk.metadata.MClassDescription;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.metadata.MData;
import com.tibco.sdk.metadata.MDataFactory;
import com.tibco.sdk.metadata.MInstance;
import com.tibco.sdk.metadata.MModeledClassDescription;
import com.tibco.sdk.metadata.MSequence;
import com.tibco.sdk.metadata.MSequenceDescription;
import com.tibco.sdk.metadata.MUnion;
import com.tibco.sdk.metadata.MUnionDescription;
import com.tibco.sdk.metadata.MUnionMemberDescription;
import com.tibco.tibrv.TibrvMsg;

import java.util.Enumeration;

public class MTreeDeserializer extends BaseTypeConverter {

	MClassRegistry classRegistry = null;
	/**
	 * Holds the current message's '^prefixList^' property only while deserialize runs and is
	 * cleared in its finally block; dataFactory is taken from the constructor's registry and is
	 * not refreshed by setClassRegistry.
	 */
	MTree prefixList = null;
	MDataFactory dataFactory = null;
	
/**
 * The constructor
 * @param cr - the class registry used for creating objects from tibrv messages
 */
	public MTreeDeserializer(MClassRegistry cr) {
		// Seeds the base converter with the Rendezvous string encoding current at construction.
		super(TibrvMsg.getStringEncoding());
		classRegistry = cr;
		dataFactory = cr.getDataFactory();
	}

	@Override
	public synchronized Object deserialize(Object msg) throws MException {

		// Input the base converter does not accept, or a missing registry, yields null rather than
		// an exception.
		if (!acceptsValue(msg))
			return null;

		if (classRegistry == null)
			return null;

		// The inherited encoding is re-read from TibrvMsg on every call, so a change made after
		// construction applies to later messages.
		encoding = TibrvMsg.getStringEncoding();			

		Object retval = null;
		MTree tibrvmsg = (MTree) msg;
		// Stored in a field so resolvePrefix can reach it at every depth of the recursion without
		// passing it along.
		prefixList = (MTree) tibrvmsg.getProperty("^prefixList^");

		MTrackingInfo trackingInfo = null;
		
		if (tibrvmsg.hasTrackingInfo())
			trackingInfo = tibrvmsg.getTrackingInfo();		

		String className = null;
		
		try {
			// true turns namespace adjustment on for the root object only, while nested reads pass
			// false; tracking info, when present, is copied onto the result afterwards.
			retval = readObject(tibrvmsg,true);
			
			if (trackingInfo != null)
				((MData) retval).setTrackingInfo(trackingInfo);
		} catch(MException ex) {
			throw ex;
		} finally {
			className = null;
			prefixList = null;
		}

		return retval;

	}

	/**
	 * Chooses the class from the '^class^' field, falling back to '^union^', and throws
	 * AESDKJ-0419 if neither is there.
	 */
	private Object readObject(MTree obj, boolean doNSAdj) throws MException {

		String className = (String)obj.getValue("^class^");
		
		if (className == null)
			className = (String)obj.getValue("^union^");

		if (className == null)
			throw new MException("AESDKJ-0419", "Union/Class");

		MClassDescription cDesc = null;
		DataType dt = null;

		// Association lists are matched by the bare type name and built without prefix resolution
		// or a registry lookup.
		if (className.equals(DataTypes.assocList_type.getName())) {
			MAssocList ret_val = classRegistry.getDataFactory().newAssocListChecked(doNSAdj);
			
			try
			{	
				populateAssocList(ret_val, obj);
			}
			catch (MException ex) {
				throw ex;	
			}
			catch (Exception ex) { 	
				throw new MException("AESDKJ-0464", className); 
			}
				
			return ret_val;
		}

		// Qualifies the class name with the namespace prefix, so prefix 'a/b' and class 'C' give
		// 'a/b/C'; with no prefix list the name is used as is.
		String prefix = resolvePrefix(obj);
		String fullName = prefix + className;

		cDesc = classRegistry.getClassDescription(fullName);

		if (null == cDesc) {
			throw new MException("AESDKJ-0420", fullName + "(MClassDescription)");
		}
		
		dt = cDesc.getDataType();

		// A scalar class carries its content in the '^value^' field and returns the converted
		// value itself instead of a new object.
		if (null != dt && dt.isScalar())
		{
			// An MException keeps its code and gets the attribute and class names appended, while
			// any other exception is wrapped as AESDKJ-0434 with the same details; the branches
			// below follow the same pattern.
			try
			{
				Object value = obj.getValue("^value^");
				return convertValue(value, dt);
			}
			catch (MException ex)	//Add attribute name and class name
			{
				ex.appendMessage(" Attribute name: " + obj.getName() + ", class name: " + dt.getName());
				throw ex;
			}
			catch (Exception ex)
			{
				throw new MException("AESDKJ-0434", ex.getMessage() + ", attribute name: " + obj.getName() + ", class name: " + dt.getName());
			}
		}

		Object ret_val = null;
		
		// The description's kind decides the object: sequence and union descriptions get their own
		// factory calls, and anything else is built as a modeled class instance.
		if (cDesc instanceof MSequenceDescription)
		{
			ret_val = dataFactory.newSequenceCheckedByName(cDesc.getFullName(), doNSAdj);
			
			try
			{
				populateSequence((MSequence)ret_val, obj);
			}
			catch (MException ex)
			{
				ex.appendMessage(" Attribute name: " + obj.getName() + ", class name: " + dt.getName());
				throw ex;
			}
			catch (Exception ex)
			{
				throw new MException("AESDKJ-0434", ex.getMessage() + ", attribute name: " + obj.getName() + ", class name: " + fullName);
			}
		}
		else if (cDesc instanceof MUnionDescription)
		{
			ret_val = dataFactory.newUnionCheckedByName(cDesc.getFullName(), doNSAdj);
						
			try
			{
				populateUnion((MUnion)ret_val, obj);
			}
			catch (MException ex)
			{
				ex.appendMessage(" Attribute name: " + obj.getName() + ", class name: " + fullName);
				throw ex;
			}
			catch (Exception ex)
			{
				throw new MException("AESDKJ-0434", ex.getMessage() + ", attribute name: " + obj.getName()
						 + ", class name: " + fullName);
			}
		}
		else	//class
		{
			ret_val = dataFactory.newInstanceCheckedByName(cDesc.getFullName(), doNSAdj);
			
			try
			{
				populateInstance((MInstance)ret_val, obj);
			}
			catch (MException ex)
			{
				ex.appendMessage(" Attribute name: " + obj.getName() + ", class name: " + fullName);
				throw ex;
			}
			catch (Exception ex)
			{
				throw new MException("AESDKJ-0434", ex.getMessage() + ", attribute name: " + obj.getName()
						+ ", class name: " + fullName);
			}
		}
		
		return ret_val;
	}	

	/**
	 * Names listed under the '^null^' subtree are marked null first, which makes the later set
	 * call skip those attributes even when the tree also carries a value for them.
	 */
	public void populateInstance(MInstance obj, MTree tree) throws MException {
	
		if (obj == null)
			return;
	
		MTree nullList = (MTree)tree.getValue("^null^");
		
		if (nullList != null)
		{
			Enumeration nullEnum = nullList.getNodes();
			while (nullEnum.hasMoreElements())
			{
				MNode nullobj = (MNode) nullEnum.nextElement();
				obj.setNullData(nullobj.getName());
			}
		}
		
		MModeledClassDescription modobj = (MModeledClassDescription) obj.getClassDescription();
				
		MAttributeDescription ad;
		Object value;

		int fieldCount = tree.getFieldCount();
		
		for (int idx = 0; idx < fieldCount; ++idx)
		{
			String fieldName = tree.getFieldName(idx);
			
			value = tree.getValue(fieldName);
			
			// Fields with no matching attribute in the class description are ignored.
			ad = modobj.getAttribute(fieldName);
			
			if (ad == null)
				continue;
				
			Object newValue = null;	
				
			// Leaf values are converted with the attribute's own data type; subtrees are read as
			// objects without namespace adjustment.
			if (!(value instanceof MTree))
			{
				DataType dt = ad.getAttributeClassDescription().getDataType();
				newValue = convertValue(value, dt);
			}
			else
			{
				newValue = readObject((MTree)value, false);
			}
			try
			{
				// A null converted value leaves the attribute untouched.
				if (newValue != null && !obj.isNullData(fieldName))
					obj.set(fieldName, newValue);
			}
			catch (Exception ex)
			{
				throw new MException("AESDKJ-0434", ex.getMessage() + "attribute name: " + fieldName 
										+ ", class name: " + modobj.getFullName());
			}
		}
	}

	/**
	 * Reads elements under consecutive index keys starting at 1 and stops at the first missing
	 * index, so a gap ends the sequence; the element at key n is inserted at position n - 1, e.g.
	 * keys 1, 2, 3 fill positions 0, 1, 2.
	 */
	public void populateSequence(MSequence obj, MTree tree) throws MException {
	
		int tokenIdx = 0;
		if (obj == null)
			return;
		
		Object value = null;
			
		MSequenceDescription seqDesc = (MSequenceDescription) obj.getClassDescription();

		if (null == seqDesc)
			throw new MException("AESDKJ-0420", obj.toString() + "(MSequenceDescription)");
		
		while (true)
		{
			value = null;
			tokenIdx++;

			// Indexes below 1024 use the predefined MSequence.INDEX_TOKENS keys; larger ones build
			// the key as '^' + index + '^'.
			if (tokenIdx < 1024)
				value = tree.getValue(MSequence.INDEX_TOKENS[tokenIdx]);
			else	//index beyond the predefined tokens
			{
				String idx = "^" + tokenIdx + "^";
				
				value = tree.getValue(idx);
			}
			
			if (value == null)
				break;
				
			Object newValue = null;
			
			if (!(value instanceof MTree))
			{
				// Leaf elements need the contained class description to pick a converter; without
				// it the read fails with AESDKJ-0420.
				if (null == seqDesc.getContainedClassDescription())
					throw new MException("AESDKJ-0420", seqDesc.getFullName() + "(MSequence contained class description)");
				
				newValue = convertValue(value, seqDesc.getContainedClassDescription().getDataType());				
			}
			else
			{
				newValue = readObject((MTree)value, false);
			}
				
			try
			{
				if (newValue != null)
					obj.insertAt(tokenIdx-1, newValue);
			}
			catch (Exception ex)
			{
				throw new MException("AESDKJ-0434", ex.getMessage() + " sequence name = " + 
				seqDesc.getFullName() + ", index = " + Integer.toString(tokenIdx - 1));
			}
		}
	}	

	/**
	 * Scans members in the description's order and takes the first whose name has a value in the
	 * tree, so at most one member is set; if none has a value, the union is left unset.
	 */
	public void populateUnion(MUnion obj, MTree tree) throws MException {
	
		if (obj == null)
			return;

		Object value = null;
		MUnionDescription unionDesc = (MUnionDescription) obj.getClassDescription();
		
		if (null == unionDesc)
			throw new MException("AESDKJ-0420", obj.toString() + "(MUnionDescription)");

		Enumeration members = unionDesc.getMembers();
		MUnionMemberDescription temp;
		String memberName = null;
		MUnionMemberDescription foundMember = null;
			
		while (members.hasMoreElements())
		{
			temp = (MUnionMemberDescription)members.nextElement();
			
			memberName = temp.getMemberName();
			value = tree.getValue(memberName);
			
			if (value != null)
			{
				foundMember = temp;
				break;
			}
		}

		if (value == null)
			return;

		Object newValue = null;
		
		if (!(value instanceof MTree))
		{
			MClassDescription cd = foundMember.getMemberClassDescription();
			
			if (null == cd)
				throw new MException("AESDKJ-0420", foundMember.toString() + "(MUnionMember class description)");
				
			newValue = convertValue(value, cd.getDataType());
		}
		else
		{
			newValue = readObject((MTree)value, false);
		}
		
		try
		{
			obj.setValue(memberName, newValue);
		}
		catch (MException ex)	//Add name of the member and union name
		{
			ex.appendMessage(" Union name = " + unionDesc.getFullName() + ", member= " + memberName);
			throw ex;
		}
		catch (Exception ex)
		{
			throw new MException("AESDKJ-0434", ex.getMessage() + " union name = " + 
					unionDesc.getFullName() + ", member= " + memberName);
		}
	}
	
	/**
	 * Returns null for null input and passes the value through unchanged when no data type is
	 * known; each listed category code selects one reader from the base converter, and any other
	 * category also passes through.
	 */
	public Object convertValue(Object value, DataType dt) throws MException {
		
		if (value == null) {
			return null;
		}
		
		if (dt == null)	//do not know converter to use
			return passThrough(value);
			
		Object newValue = null;
		
		switch (dt.getCategory()) {
		case 10:
			newValue = readBoolean(value);
			break;
		case 6:
			newValue = readDate(value);
			break;
		case 16:
			newValue = readDateTime(value);
			break;
		case 14:
			newValue = readFloat(value);                            
			break;
		case 12:
			newValue = readInteger(value);                    
			break;
		case 4:
			newValue = readInterval(value);
			break;
		case 8:
			newValue = readDecimal(value);                     
			break;
		case 9:
			newValue = readBinary(value);                      
			break;
		case 7:
			newValue = readString(value);                      
			break;
		case 13:
			newValue = readPlainString(value);                      
			break;
		case 5:
			newValue = readTime(value);                        
			break;
		case 11:
			newValue = readByte(value);
			break;
		default:
			newValue = passThrough(value);
		}
		
		return newValue;
	}
	
	/**
	 * Unlike populateInstance, this reads the null list as a property of the tree rather than as a
	 * field value.
	 */
	public void populateAssocList(MAssocList obj, MTree tree) throws MException {
	
		if (obj == null)
			return;		
		
		MTree nullList = (MTree)tree.getProperty("^null^");
		
		if (nullList != null)
		{
			Enumeration nullEnum = nullList.getNodes();
			while (nullEnum.hasMoreElements())
			{
				MNode nullobj = (MNode) nullEnum.nextElement();
				obj.setNullData(nullobj.getName());
			}
		}
				
		Object value = null;
		
		Enumeration e = tree.getNodes();
		MNode n;

		while (e.hasMoreElements())
		{
			value = null;
			n = (MNode)e.nextElement();
			String fieldName = n.getName();
			
			// The class and prefix-index markers are metadata, not entries.
			if (fieldName.equals("^class^") || fieldName.equals("^idx^"))
				continue;
			
			if (!(n instanceof MTree))
			{
				// Leaf entries have no declared type, so they are converted as the any type;
				// entries are appended in node order under their field name, including null
				// results.
				value = convertValue(n.getData(), DataTypes.any_type);
			}
			else
			{
				value = readObject((MTree)n, false);
			}
			
			obj.append(fieldName, value);
		}
	}

	public MClassRegistry getClassRegistry() {
		return classRegistry;
	}

	/**
	 * Replaces only the registry: sequences, unions and instances are still created through the
	 * dataFactory taken at construction, while association lists use the new registry's factory.
	 */
	public void setClassRegistry(MClassRegistry classRegistry) {
		this.classRegistry = classRegistry;
	}
	
	/**
	 * Looks up the prefix under the node's '^idx^' value, or under 'default' when the node has
	 * none; a missing entry or any lookup error gives an empty prefix.
	 */
	private String resolvePrefix(MTree obj)
	{
		String prefix = "";
		
		if (null != prefixList)
		{
			try
			{
				String idxStr = "default";
				Object idx = obj.getValue("^idx^");
				
				if (null != idx)
					idxStr = idx.toString();

				prefix = (String) prefixList.getValue(idxStr);
				
				if (null == prefix)
					prefix = "";
			}
			catch (Exception exc)
			{}		
			
			// A non-empty prefix always ends in '/', so 'a/b' becomes 'a/b/' while 'a/b/' stays as
			// is.
			if ((null != prefix) && (!prefix.endsWith("/")) && (!prefix.equals("")))
				prefix += "/";
		}
		
		return prefix;
	}
	
}
