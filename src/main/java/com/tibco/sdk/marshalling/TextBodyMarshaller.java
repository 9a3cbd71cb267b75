/*
 * Serializes SDK data objects (modeled instances, sequences, unions and association lists) as XML
 * and stores the result as the text body of an MTree. marshal and marshalArray dispatch on the
 * object's kind through writeByCategory. Each container writer then calls writeValue for every
 * attribute, item or member, so nesting is handled by recursion. Values that are not MData go to
 * writeByType or writeAny, which are inherited. The inherited typed flag and the subtypeSeen field
 * are set just before a nested value is written and are cleared when that value's start tag is
 * written, which makes that tag carry class information.
 */
package com.tibco.sdk.marshalling;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.AETypedData.DataType;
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
import com.tibco.xml.util.NameMangler;

import java.util.Enumeration;
import java.util.Vector;

public class TextBodyMarshaller extends ScalarMarshaller {
	/**
	 * Set when a nested value's class is a strict descendant of its declared class. The next
	 * instance, sequence or union start tag then uses writeStartTagForClass and resets the flag.
	 * writeAssocList does not read it.
	 */
	protected boolean subtypeSeen = false;
	
	public TextBodyMarshaller() {
		// Hands the Rendezvous string encoding to the scalar base class.
		super(TibrvMsg.getStringEncoding());
	}

	@Override
    public boolean canMarshal(Object obj) throws MException {
		// Anything that is not an MData, including null, is rejected, and marshal then returns
		// null instead of throwing.
		if (obj == null)
			return false;

		if (obj instanceof MData) {
			return true;
		}
		return false;
	}

	@Override
    public synchronized Object marshal(Object obj, int msgType) throws MException {
		if (!canMarshal(obj))
			return null;

		// The tree comes from the inherited newTree, whereas marshalArray builds its MTree
		// directly with a null first argument.
		MTree tree = newTree(msgType);
		// obj is guaranteed to be an MData!
		// It is written into the tree as a text body.

		int cat = ((MData) obj).getKind();

		XmlWriter writer = new XmlWriter();
		// A null name makes the top-level element use writeHeader and writeEndTagForClass with the
		// class description instead of a plain named tag.
		writeByCategory(writer, obj, null, cat);
		tree.setTextBody(writer.toXmlString());

		// get the tracking info from the object and set the tree's tracking
		// info:
		tree.setTrackingInfo(((MData) obj).getTrackingInfo());

		return tree;
	}

	// Marshalls an array of objects into a single MTree.
	public synchronized Object marshalArray(Object[] obj, int msgType)
			throws MException {
		// The text body is built by concatenation. The first element replaces any existing body
		// and each later element appends to it.
		MTree tree = new MTree(null, msgType);
		for (int i = 0; i < obj.length; ++i) {
			// make sure I can handle everything.
			if (!canMarshal(obj[i]))
				return null;

			int cat = ((MData) obj[i]).getKind();
			XmlWriter writer = new XmlWriter();
			writeByCategory(writer, obj[i], null, cat);
			// Each pass appends its element's XML to the text body. If any element is not an MData,
			// the whole call returns null, even when earlier elements were already written.
			tree.setTextBody((i == 0 ? "" : tree.getTextBody()) + writer.toXmlString());
		}
		return tree;
	}

	// Writes a single value, dispatching on its category or type.
	void writeValue(Object writer, Object ob, String name, int type,
			String typename) throws com.tibco.sdk.MException {
		// A negative code means the category is unknown, as with the -1 passed for association
		// list entries. The kind is then read from the object itself.
		if (type < 0) {
			// undefined category...
			if (ob == null)
				return;

			if (ob instanceof MData) {
				int cat = ((MData) ob).getKind();

				// A declared type name of "any" makes the nested element's start tag record its
				// class. typed is cleared right after the write either way.
				if (typename != null && typename.equals("any"))
					typed = true;

				writeByCategory(writer, ob, name, cat);

				typed = false;
			}
			else
				writeAny(writer, ob, name, type, typename);
		} else {
			// Business and advisory documents are unwrapped so that only their instance is
			// serialized.
			if (ob instanceof MBusinessDocument) {
				ob = ((MBusinessDocument) ob).getInstance();
			} else if (ob instanceof MAdvisoryDocument) {
				ob = ((MAdvisoryDocument) ob).getInstance();
			}
			if (ob instanceof MData) {
				writeByCategory(writer, ob, name, ((MData) ob).getKind());
			} else {
				writeByType(writer, ob, name, type, typename);
			}
		}

	}

	@Override
	public void writeInstance(Object writer, Object ob, String name)
			throws com.tibco.sdk.MException {
		MModeledClassDescription desc = null;
		MInstance inst = null;
		try {
			// Anything else must be an MInstance. A failed cast is rethrown as MException
			// AESDKJ-0434.
			if (ob instanceof MBusinessDocument)
				inst = ((MBusinessDocument) ob).getInstance();
			else if (ob instanceof MAdvisoryDocument)
				inst = ((MAdvisoryDocument) ob).getInstance();
			else
				inst = (MInstance) ob;
		} catch (Exception exc) {
			throw new MException("AESDKJ-0434", exc.getMessage());
		}

		if (inst == null)
			return;

		desc = (MModeledClassDescription) inst.getClassDescription();
		if (name != null) {
			// The class-bearing start tag is used when either flag is set. Both flags are cleared
			// here, so they affect only this element and not its children.
			if (typed || subtypeSeen) {
				((XmlWriter) writer).writeStartTagForClass(name,
						desc);
				if (typed)
					typed = false;
				if (subtypeSeen)
					subtypeSeen = false;
			} else {
				((XmlWriter) writer).writeStartTag(name);
			}
		} else {
			((XmlWriter) writer).writeHeader(desc);
		}

		writeAttributes(desc, inst, writer);

		if (name != null) {
			((XmlWriter) writer).writeEndTag(name);
		} else {
			((XmlWriter) writer).writeEndTagForClass(desc);
		}
	}


	/**
	 * Recurses to the parent description first, so inherited attributes come out before local
	 * ones. For C extending B extending A, A's attributes are written first, then B's, then C's.
	 */
	private void writeAttributes(MModeledClassDescription desc, MInstance inst, Object writer)
			throws MException {
		MClassDescription parentDesc = desc.getParentClassDescription();
		if (parentDesc != null
				&& parentDesc instanceof MModeledClassDescription) {
			writeAttributes(((MModeledClassDescription) parentDesc), inst, writer);
		}
		Enumeration attribs = desc.getLocalAttributes();
		while (attribs.hasMoreElements()) {
			MAttributeDescription attribute = (MAttributeDescription) attribs.nextElement();
			MClassDescription attrDesc = attribute.getAttributeClassDescription();

			String name = attribute.getAttributeName();
			String mangledName = attribute.getMangledAttributeName();

			// Null data becomes a nil element under the mangled name. This check runs before the
			// description check, so a null attribute never raises AESDKJ-0420.
			if (inst.isNullData(name)){
				((XmlWriter)writer).writeNil(mangledName);
				continue;
			}
			if (attrDesc == null) {
				throw new MException("AESDKJ-0420",
						name + '(' + attribute.toString() + ')');
			}
			DataType datatype = attrDesc.getDataType();
			Object value = inst.get(name);
			// A null value that is not flagged as null data is left out entirely rather than
			// written as nil.
			if (value != null) {
				// Category 0 is a modeled instance. The flag is set only when the value's class
				// descends from the declared class; an exact match leaves it unset.
				if (datatype.getCategory() == 0) {
					if ((value instanceof MInstance)) {
						MClassDescription subDesc = ((MInstance) value)
								.getClassDescription();
						if (isSubclassOf(attrDesc, subDesc)) {
							subtypeSeen = true;
						}
					}
				}
				writeValue(writer, value,
						mangledName,datatype.getCategory(), datatype.getName());
			}
		}
	}

	@Override
	public void writeSequence(Object writer, Object ob, String name)
			throws com.tibco.sdk.MException {
		MSequenceDescription desc = null;

		MSequence seq = null;
		seq = (MSequence) ob;

		if (seq == null)
			return;

		desc = (MSequenceDescription) seq.getClassDescription();

		MClassDescription elemDesc = desc.getContainedClassDescription();

		String seqDesc = desc.getClassDescriptionShortName();
		// remove the -1 occurrence bound from the short name if present
		int index = seqDesc.indexOf(",");
		if (index > 0) {
			String afterIndex = seqDesc.substring(index + 1);
			int minusOneIndex = afterIndex.indexOf("-1");
			if (minusOneIndex >= 0) {
				String beforeIndex = "";
				if (minusOneIndex - 1 > 0){
					beforeIndex = afterIndex.substring(0, (minusOneIndex -1 ));
				}
				StringBuilder builder = new StringBuilder();
				String begin = seqDesc.substring(0,index);		
				builder.append(begin);
				builder.append(beforeIndex);
				builder.append(afterIndex.substring(minusOneIndex + 2));
				seqDesc = builder.toString();	
			}
		}
		if (name != null) {
			if (typed || subtypeSeen) {
				((XmlWriter) writer).writeStartTagForClass(name, desc);
				if (typed)
					typed = false;
				if (subtypeSeen)
					subtypeSeen = false;
			} else {
				((XmlWriter) writer).writeStartTag(name);
			}
		} else {
			((XmlWriter) writer).writeHeader(desc);
		}

		boolean isNillable = false;
		boolean isDefaultable = false;

		DataType elemtype = elemDesc.getDataType();
		
		if (elemtype.isScalar())
			isDefaultable = true;

        int count = seq.itemCount();

		for (int i = 0; i < count; i++) {
			// Null items are skipped rather than written as nil. Every element is written under
			// the fixed name "item".
			Object value = seq.getAt(i,null);
			if (value != null) {
				if (elemtype.getCategory() == 0) {
					if ((value instanceof MInstance)) {
						MClassDescription subDesc = ((MInstance) value)
								.getClassDescription();
						// This is the same subtype check as for attributes, made per item. The
						// flag is consumed by that item's start tag.
						if (isSubclassOf(elemDesc, subDesc)) {
							subtypeSeen = true;
						}
					}
				}
				writeValue(writer, value, "item",elemtype.getCategory(),
						elemtype.getName());
			}
		}
		if (name != null) {
			((XmlWriter) writer).writeEndTag(name);
		} else {
			((XmlWriter) writer).writeEndTagForClass(desc);
		}
	}


	@Override
	public void writeUnion(Object writer, Object ob, String name)
			throws com.tibco.sdk.MException {
		MUnion union = null;

		union = (MUnion) ob;

		if (null == union)
			return;

		MClassDescription desc = union.getClassDescription();

		MUnionMemberDescription memberDesc = null;
		MClassDescription realDesc = null;

		DataType realType = null;

		memberDesc = union.getMember();

		// With no selected member the union produces no output at all, not even its enclosing
		// tags.
		if (null == memberDesc)
			return;

		realDesc = memberDesc.getMemberClassDescription();
		realType = realDesc.getDataType();

		String memberName = memberDesc.getMemberName();
		
		String mangledName = memberDesc.getMangledMemberName();
		String unionClassDescName = union.getClassDescription().getFullName();

		if (name != null) {
			if (typed || subtypeSeen) {
				((XmlWriter) writer).writeStartTagForClass(name,
						desc);
				if (typed)
					typed = false;
				if (subtypeSeen)
					subtypeSeen = false;
			} else {
				((XmlWriter) writer).writeStartTag(name);
			}
		} else {
			((XmlWriter) writer).writeHeader(desc);
		}

		Object value = union.getValue();

		if (value != null) {
			try {
				if (realType.getCategory() == 0) {
					MClassDescription subDesc = ((MInstance) value)
							.getClassDescription();
					if (isSubclassOf(realDesc, subDesc)) {
						subtypeSeen = true;
					}
				}
				// The member value is written under the member's mangled name inside the union's
				// element.
				writeValue(writer, value, mangledName, 
						realType.getCategory(), realType.getName());

			} catch (MException ex) {
					// The same exception is rethrown after context is added to its message: the
					// element name, the union's full class name and the member name.
					ex.appendMessage(" Ocurred during serialization of MUnion value for "+name+", Union Name = "+unionClassDescName+", Member Name = "+memberName+".");
					throw ex;
			}
		}
		if (name != null) {
			((XmlWriter) writer).writeEndTag(name);
		} else {
			((XmlWriter) writer).writeEndTagForClass(desc);
		}
	}

	@Override
	public void writeAssocList(Object writer, Object ob, String name)
			throws com.tibco.sdk.MException {
		MAssocList assoclist = null;
        try {
			assoclist = (MAssocList) ob;
		} catch (Exception e) {
			throw new MException("AESDKJ-0434", e.getMessage());
		}
		if (assoclist == null)
			return;
        MClassDescription desc = assoclist.getClassDescription();
		
	    // Only typed decides the start tag form here. subtypeSeen is not consulted or cleared.
	    if (name != null) {
	        if (typed)
	            ((XmlWriter)writer).writeStartTagForClass(name, desc);
	        else
	            ((XmlWriter)writer).writeStartTag(name);
	    }
	    else {
	        ((XmlWriter)writer).writeHeader(desc);
	    }
		
        int count = assoclist.getCount();
			
		for (int i = 0; i < count; i++) {
			// typed is raised before each entry, so an MData value's start tag carries its class
			// because writeValue with a null type name leaves typed unchanged. It is raised again
			// after the write because writeValue clears it after any MData value.
			typed = true;
			
            MNameValuePair pair = assoclist.getAt(i);
                	
            String key = pair.getName();
            // Entry keys are passed through NameMangler so they can serve as XML element names.
            String mangledName = NameMangler.mangle(key);
               
            Object value = pair.getValue();
               
            if (assoclist.isNullData(key)){
                ((XmlWriter)writer).writeNil(mangledName);
            }
            else {
           	 	// GlobalName values are written as their string form.
           	 	if(value instanceof GlobalName){
           	 		value=((GlobalName)value).toString();
           	 	}
                writeValue(writer, value, mangledName, -1,
                                   null);
                typed=true;
            }
		}
		
		// write out the empty entries as nil elements
		Vector empty = assoclist.getEntries();
		String emptyName;
		// Each name is mangled the same way as entry keys and written as a nil element after all
		// populated entries.
		for (int i=0; i<empty.size(); i++) {
			emptyName = NameMangler.mangle((String)empty.get(i));
			((XmlWriter)writer).writeNil(emptyName);
		}

	    if (name != null) {
	        ((XmlWriter)writer).writeEndTag(name);
	    }
	    else {
	        ((XmlWriter)writer).writeEndTagForClass(desc);
	    }
	}

	public void writeByCategory(Object writer, Object ob, String name, int type)
			throws com.tibco.sdk.MException {
		// Kind codes map as follows: 0 is an instance, 1 a sequence, 2 a union and 3 an
		// association list. Any other code writes nothing.
		switch (type) {
		case 0:
			writeInstance(writer, ob, name);
			break;
		case 3:
			writeAssocList(writer, ob, name);
			break;
		case 1:
			writeSequence(writer, ob, name);
			break;
		case 2:
			writeUnion(writer, ob, name);
			break;
		default:
			break;
		}
	}

	/**
	 * Walks cd2's parent chain starting from its parent and compares by reference. The result is
	 * true only when cd1 is a proper ancestor: if cd2 equals cd1 the answer is false, and a null
	 * argument also gives false.
	 */
	public boolean isSubclassOf(MClassDescription cd1, MClassDescription cd2) {
		MModeledClassDescription cd = null;
		MModeledClassDescription supercd = (MModeledClassDescription) cd1;
		MModeledClassDescription subcd = (MModeledClassDescription) cd2;
		if ((supercd == null) || (subcd == null))
			return false;
		cd = (MModeledClassDescription) subcd
				.getParentClassDescription();
		while (cd != null) {
			if (cd == supercd)
				return true;
			cd = (MModeledClassDescription) cd
					.getParentClassDescription();
		}
		return false;
	}

	public void writeByType(Object writer, Object ob, String name, int type,
			String typename) throws com.tibco.sdk.MException {
		// Each listed type code goes to its own inherited writer. Codes 7, 8 and 9 also receive
		// the type name, and any unlisted code falls through to writeAny.
		switch (type) {
		case 4:
			writeTree(writer, ob, name);
			break;
		case 5:
			writeTreeValue(writer, ob, name);
			break;
		case 13:
			writeBinary(writer, ob, name);
			break;
		case 7:
			writeArrayOf(writer, ob, name, typename);
			break;
		case 8:
			writeTypedNamed(writer, ob, name, typename);
			break;
		case 9:
			writeSequenceOf(writer, ob, name, typename);
			break;
		case 16:
			writeOther(writer, ob, name);
			break;
		case 6:
			writeByte(writer, ob, name);
			break;
		case 11:
			writeByteArray(writer, ob, name);
			break;
		case 10:
			writeDate(writer, ob, name);
			break;
		case 12:
			writeTime(writer, ob, name);
			break;
		case 14:
			writeInterval(writer, ob, name);
			break;
		default:
			writeAny(writer, ob, name, type, typename);
			break;
		}
	}
}
