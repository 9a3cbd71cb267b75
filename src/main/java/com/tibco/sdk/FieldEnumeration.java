package com.tibco.sdk;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Enumerates the fields of a TibrvMsg as MNodes.
 */

public class FieldEnumeration implements Enumeration {

	// variables

	Enumeration elements;

	// constructors

/**
 * Construct a FieldEnumeration over the fields of the given TibrvMsg.
 */

	FieldEnumeration(TibrvMsg msg) {

		// The fields are captured once here, so later changes to msg are not seen.
		int fieldCount = msg.getNumFields();

		Vector v = new Vector(fieldCount);

		for (int i = 0; i < fieldCount; i++) {

			try {
				v.addElement(msg.getFieldByIndex(i));
			}
			catch(TibrvException e) {
			}
		}

		elements = v.elements();
	}

	// methods

	public boolean hasMoreElements() {
		return elements.hasMoreElements();
	}

/**
 * Fields of type 1 become MTrees, all others MNodes.
 */

	public Object nextElement() {
		// Builds a new node on every call, so two enumerations never return the same objects.
		TibrvMsgField msgField = (TibrvMsgField)elements.nextElement();
		MNode ret = null;
		if (msgField.type == 1) {
			ret = new MTree(msgField.name,msgField.data);
		} else {
			ret = new MNode(msgField.name,msgField.data);
		}
		return ret;
	}
}
