package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.tools.Base64;
import com.tibco.objectrepo.NotSupportedException;
import com.tibco.objectrepo.tool.Repo2XMLEscape;
import com.tibco.xml.util.SXE;

public class MapperUtilities {

	public static final String NAMESPACE_XMLSCHEMA = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String NAMESPACE_REPO = "http://www.tibco.com/xmlns/repo/types/2002";
	public static final String NAMESPACE_SDK = "http://www.tibco.com/xmlns/aemeta/adapter/2002";
	public static final String NAMESPACE_SERVICE = "http://www.tibco.com/xmlns/aemeta/services/2002";
	public static final String NAMESPACE_SCHEMA = "http://www.tibco.com/xmlns/aemeta/types/2002";
	public static final String NAMESPACE_GENERIC = "http://www.tibco.com/xmlns/adapter/generic/2002";
	public static final String NAMESPACE_ATTR = "xmlns";

	/**
	 * _ASSOC_ logical tag
	 */
	public static final String ASSOC_LABEL = "_ASSOC_";

	/*
	 * Characters to escape:
	 * Not allowed in URIs: "#", "<", ">", """ and "|"
	 * The backslash "\"
	 * Windows reserved characters ":", "*", "?"
	 */
	public static final String ESCAPED = "#<>\"|\\:*?";

	/**
	 * writeRoot
	 * Write the XML header in UTF-8 and the repository root element with its namespaces.
	 * @param sxe
	 */
	public static void writeRoot(SXE sxe) {
		sxe.writeHeader("1.0", "UTF-8");
		sxe.writeElem("repository", -1);
		sxe.writeAttr("xmlns:xsi", NAMESPACE_XMLSCHEMA);
		sxe.writeAttr(NAMESPACE_ATTR, NAMESPACE_REPO);
	}

	/**
	 * Write extended properties that is associated to the object.
	 * @param sxe
	 * @param assoc
	 * @param path
	 * @param context
	 */
	public static void writeExtendedProperties(SXE sxe, Assoc assoc, String path, MapperContext context) {
		writeAssocEntries(sxe, assoc, path, context, -1, null);
	}

	/**
	 * writeAssocEntries
	 * The main algorithm of writeExtendedProperties for writing recursively.
	 * @param sxe
	 * @param assoc
	 */
	private static void writeAssocEntries(SXE sxe, Assoc assoc, String path, MapperContext context, int depth, String defNamespace) {
		Object attrObj;
		int count = assoc.getCount();
		String name;
		GlobalName gname;
		AssocPair pair;
		String type;

		for (int i = 0; i < count; i++) {
			pair = assoc.getNth(i);
			attrObj = pair.getValue();
			name = pair.getName();
			// Every pair visited is marked, including nested ones reached by recursion.
			pair.setIsMarked(true);

			try {
				// If the name cannot be escaped the raw name is used as the element name.
				name = Repo2XMLEscape.tokenNameEscape(name);
			}
			catch (NotSupportedException nse) {
				//ignore
			}

			sxe.writeElem(name, -1);
			// The default namespace is written only when the writer depth equals depth; the public
			// entry passes -1.
			writeDefaultNamespace(sxe, depth, defNamespace);

			// check for a null value first
			if (attrObj == null) {
				// A null value of any other type writes an empty element, with only strings
				// getting empty text.
				type = pair.getType();

				// Handle null values here
				if (type.equalsIgnoreCase("GlobalName")) {
					sxe.writeAttr("isRef", "true");
					sxe.writeText("");
				}
				else if (type.equals("byte[]") || type.equals("[B")) {
					sxe.writeAttr("isBytes", "true");
					sxe.writeText("");
				}
				else {
					// Type names are matched ignoring case here, unlike in writeNull, where
					// "GlobalName" is matched exactly.
					if (type.equalsIgnoreCase("string")) {
						sxe.writeText("");
					}
				}
			}
			// if not null, write the object value
			else if (attrObj instanceof Assoc) {
				if (attrObj == null) {
					sxe.writeAttr("xsi:nil", "true");
				}
				else {
					writeAssocEntries(sxe, (Assoc) attrObj, path, context, depth, defNamespace);
				}
			}
			else if (attrObj instanceof GlobalName) {
				gname = (GlobalName)attrObj;
				writeRef(sxe, gname, path, context);
			}
			else if (attrObj instanceof byte[]) {
				byte[] inbytes = (byte[]) attrObj;
				writeByte(sxe, inbytes);
			}
			else {
				// writes the isRef attribute when the text holds an internal path
				String s = (String) attrObj;

				writeTextOrRef(sxe, s, false);
			}

			// Closes the element opened above for this pair, after its value and any nested
			// entries.
			sxe.flush(name);
		}
	}

	private static void writeDefaultNamespace(SXE sxe, int depth, String defNamespace) {
		if (sxe.getDepth() == depth) {
			sxe.writeAttr(NAMESPACE_ATTR, defNamespace);
		}
	}

	/**
	 * writeRef
	 * Write elemement when it is a reference.
	 * @param sxe
	 * @param ref
	 * @param path
	 */
	public static void writeRef(SXE sxe, GlobalName ref, String path, MapperContext context) {
		// Reads context.isDir before the null check, so isRef is written for a null ref too.
		sxe.writeAttr("isRef", context.isDir(ref) ? "false" : "true");
		if (ref == null) {
			sxe.writeText("");
		}
		else {
			int len = -1;
			String uri;
			// write the uri relative to the path when possible
			int index;

			// Cuts any fragment after '#' so the prefix test compares against the path alone; a
			// '#' at position 0 is left in place.
			if ((index = path.indexOf('#')) > 0) {
				path = path.substring(0, index);
			}
			uri = context.getMapperRegistry().globalNameToUri(ref, context);
			// The strict length check keeps the written text non-empty: a uri equal to the path is
			// written in full rather than as "".
			if (uri != null && uri.length() > path.length() && uri.startsWith(path)) {
				sxe.writeText(uri.substring(path.length()));
			}
			else {
				sxe.writeText(uri);
			}
		}
	}

	/*
	pre: value is a text-string of a resource;
	post: value is written as is, or the internal-path suffix is deleted
	and "isRef=true" is written as an attribute to sxe
	*/
	public static void writeTextOrRef(SXE sxe, String value, boolean wrapInCDATA) {
		if (value == null) {
			sxe.writeText("", wrapInCDATA);
		}
		else if (hasInternalPath(value)) {
			// add isRef
			sxe.writeAttr("isRef", "true");

			// delete internal-path
			String result;
			// Removes the marker suffix, assuming BaseMapper.LEN_SUFFIX_HAS_INTERNAL_PATH matches
			// the length of the text tested in hasInternalPath.
			result = value.substring(0, value.length() - BaseMapper.LEN_SUFFIX_HAS_INTERNAL_PATH);
			sxe.writeText(result, wrapInCDATA);
		}
		else {
			sxe.writeText(value, wrapInCDATA);
		}
	}

	/*
	post: returns true if data has internal path to resource
	*/
	public static boolean hasInternalPath(String value) {
		boolean result = false;

		if (value != null && value.endsWith("//__SUFFIX_HAS_INTERNAL_PATH__")) {
			result = true;
		}
		return result;
	}

	/**
	 * writeByte writes bytes to repo object Base64 encoded.
	 * @param sxe
	 * @param value
	 */
	public static void writeByte(SXE sxe, byte[] value) {
		sxe.writeAttr("isBytes", "true");
		StringBuffer sb = new StringBuffer(Base64.encode(value));
		int totalCharsLeft = sb.length();
		int offset = 0;

		while (true) {
			// Chunk length: at most 255 characters, or what remains; e.g. 600 encoded characters
			// give chunks of 255, 255 and 90, each on its own line, and an empty array writes no
			// text.
			int offsetPlusLen = Math.min(
				255,
				totalCharsLeft - offset);
			if (offsetPlusLen <= 0) {
				break;
			}
			// long base64 strings are written in lines of at most 255 chars
			sxe.writeText(sb.substring(offset, offset + offsetPlusLen), true);
			sxe.writeLineBreak();

			offset += offsetPlusLen;
		}
	}

	/**
	 * writeNull
	 * Write null value element define by each type.
	 * @param sxe	an SXE object
	 * @param type	a string indicate the type
	 */
	public static void writeNull(SXE sxe, String type) {
		if (type != null) {
			if (type.equals("GlobalName")) {
				sxe.writeAttr("isRef", "true");
				sxe.writeText("");
			}
			else if (type.equals("byte[]") || type.equals("[B")) {
				sxe.writeAttr("isBytes", "true");
				sxe.writeText("");
			}
			else {
				if (type.equalsIgnoreCase("String")) {
					sxe.writeText("");
				}
			}
		}
	}
	
	public static String escape(String s, String chars, boolean escapePercent) {
		if (s == null) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
            // A '%' followed by two hex digits is kept as is when escapePercent is set, so an
            // already escaped sequence such as "%3A" is not escaped again; the bound i < length-2
            // keeps both lookahead reads in range.
            if (escapePercent && c == '%' && i < s.length() - 2 && Character.digit(s.charAt(i+1),16) != -1 && Character.digit(s.charAt(i+2),16) != -1) {
            	sb.append(c);
            } else if (chars.indexOf(c)!= -1 || c < 32 ) {
				sb.append("%");
				// Pads to two digits, since toHexString gives one digit for values under 16.
				if (c < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(c));
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public static String unescape(String s, String chars) {
		if (s == null) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		int index = 0;
		while (true) {
			int oldIndex = index;
			index = s.indexOf("%", index);
			if (index == -1) {
				sb.append(s.substring(oldIndex, s.length()));
				break;
			}
			sb.append(s.substring(oldIndex,index));
			try {
				// Takes the two characters after '%' as hex; a '%' too near the end or followed by
				// non-hex text throws, and the catch keeps the '%' and moves on by one.
				char escaped = (char)Integer.parseInt(s.substring(index+1,index+3), 16);
				// Decodes only listed characters and control characters, or everything when chars
				// is null; other sequences stay escaped, so "%41" stays "%41" unless 'A' is
				// listed.
				if (chars == null || chars.indexOf(escaped) >= 0 || escaped < 32) {
					sb.append(escaped);
				}
				else {
					sb.append(s.substring(index, index+3));
				}
				index+=3;
			}
			catch (Exception e) {
				sb.append("%");
				index++;
			}
		}
		return sb.toString();
	}
}
