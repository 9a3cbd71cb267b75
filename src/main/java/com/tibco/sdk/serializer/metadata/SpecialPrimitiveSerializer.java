/*
 * Writes char, binary and fixed primitive class descriptions as scalar property sets. The
 * constructor registers the three type keys that MetaDataDeserializer assigns to these primitives,
 * and writeValue routes each key to its own serializer. Each serializer checks that the object is
 * an MPrimitiveClassDescription with the matching data type. It then stores the description as
 * current and writes fixed values plus the type's size fields under the current path.
 */
package com.tibco.sdk.serializer.metadata;

import com.tibco.sdk.AETypedData.BinaryType;
import com.tibco.sdk.AETypedData.CharType;
import com.tibco.sdk.AETypedData.DataType;
import com.tibco.sdk.AETypedData.FixedType;
import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.metadata.MPrimitiveClassDescription;
import com.tibco.sdk.serializer.MetaDataDeserializer;

/**
 * Writes primitive class descriptions of char, binary and fixed type.
 * SpecialPrimitives amount to a serializeXXX per type
 */
public class SpecialPrimitiveSerializer extends MetaDataBaseSerializer {

    public SpecialPrimitiveSerializer(MClassRegistry cRegistry, MetaDataDeserializer deser)
    throws MException {
	super(cRegistry, deser);
	// These keys have to match the type strings picked in MetaDataDeserializer.serialize, since
	// the context type is what selects this child.
	knownNames.addElement("scalar.char");
	knownNames.addElement("scalar.binary");
	knownNames.addElement("scalar.fixed");
    }
    
    @Override
    public String toString() {
	return "MSpecialPrimitiveSerializer: " + super.toString();
    }
     
    @Override
    synchronized protected void writeValue(String k, Object obj)
    throws MException {
	// A key other than these three writes nothing.
	if      (k.equals("scalar.char")) serializeChar(obj);
	else if (k.equals("scalar.binary")) serializeBinary(obj);
	else if (k.equals("scalar.fixed")) serializeFixed(obj);
    }
    synchronized protected void serializeBinary(Object obj)
    throws MException {
	MPrimitiveClassDescription pcd = null;
	BinaryType bt = null;
	// Both failed checks go to throwWithContext with AESDKJ-0432, naming the object's class and
	// the expected type.
	if (obj instanceof MPrimitiveClassDescription) {
	    pcd = (MPrimitiveClassDescription)obj;
	    DataType dt = pcd.getDataType();
	    if (dt instanceof BinaryType) {
	        bt = (BinaryType)dt;
	    }
	    else {
	        throwWithContext(new MException("AESDKJ-0432",
	                obj.getClass().toString(),
		        "MPrimitiveClassDescription of BinaryType"));
	    }
	}
	else {
	    throwWithContext(new MException("AESDKJ-0432",
	            obj.getClass().toString(),
		    "MPrimitiveClassDescription" ));
	}
	// Keys are relative to the current path. A binary type of length 16 gives objectType "scalar",
	// family "ae", dataTypeName "binary", the javaClass string and length "16".
	setCurrentDescription(pcd);
	setStringProperty("objectType", "scalar");
	setStringProperty("family", "ae");
	setStringProperty("dataTypeName", "binary");
	setStringProperty("javaClass", "java.lang.Byte[]");
	// setIntProperty writes the length as its decimal string.
	setIntProperty("length", bt.getLength());
    }

    synchronized protected void serializeChar(Object obj)
    throws MException {
	MPrimitiveClassDescription pcd = null;
	CharType bt = null;
	if (obj instanceof MPrimitiveClassDescription) {
	    pcd = (MPrimitiveClassDescription)obj;
	    DataType dt = pcd.getDataType();
	    if (dt instanceof CharType) {
	        bt = (CharType)dt;
	    }
	    else {
	        throwWithContext(new MException("AESDKJ-0432",
	                obj.getClass().toString(),
		        "MPrimitiveClassDescription of CharType"));
	    }
	}
	else {
	    throwWithContext(new MException("AESDKJ-0432",
	            obj.getClass().toString(),
		    "MPrimitiveClassDescription" ));
	}
	// Char types use the same layout as binary. For example, a CharType of length 40 is written
	// with dataTypeName "char" and length "40".
	setCurrentDescription(pcd);
	setStringProperty("objectType", "scalar");
	setStringProperty("family", "ae");
	setStringProperty("dataTypeName", "char");
	setStringProperty("javaClass", "java.lang.String");
	setIntProperty("length", bt.getLength());
    }
    
    synchronized protected void serializeFixed(Object obj)
    throws MException {
	MPrimitiveClassDescription pcd = null;
	FixedType bt = null;
	if (obj instanceof MPrimitiveClassDescription) {
	    pcd = (MPrimitiveClassDescription)obj;
	    DataType dt = pcd.getDataType();
	    if (dt instanceof FixedType) {
	        bt = (FixedType)dt;
	    }
	    else {
	        throwWithContext(new MException("AESDKJ-0432",
	        		obj.getClass().toString(),
		        	"MPrimitiveClassDescription of FixedType"));
	    }
	}
	else {
	    throwWithContext(new MException("AESDKJ-0432",
	            obj.getClass().toString(),
		    "MPrimitiveClassDescription" ));
	}
	setCurrentDescription(pcd);
	setStringProperty("objectType", "scalar");
	setStringProperty("family", "ae");
	setStringProperty("dataTypeName", "fixed");
	setStringProperty("javaClass", "java.lang.math.BigDecimal");
	// Fixed types write two numbers instead of a length: precision comes from getPrecision and
	// scale from getLength. For example, precision 10 and length 2 give "precision" "10" and
	// "scale" "2".
	setIntProperty("precision", bt.getPrecision());
	setIntProperty("scale", bt.getLength());
    }
}
