/*
 * Converts repository Assoc trees to and from an XML text form. Reading passes the stream to the
 * shared AssocXMLLoader, then runs callPrepareAssocFromXML, which applies the prepareAssocFromXML
 * hook to each non-directory object and recurses into nested DirAssoc entries. Writing runs the
 * mirror walk prepareAssocsToXML, derives a directory and an element name from the top object's
 * global name through globalNameToUri, and emits a root element with one child element per object
 * through writeObjAssoc and writeAssocContents, as UTF-8 text. globalNameToUri and uriToGN
 * translate between global names and ".aexml" URIs that carry a "#" fragment.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotSupportedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.tool.DirAssoc;
import com.tibco.objectrepo.tool.DirGlobalName;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.tool.Repo2XMLEscape;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.xml.util.SXE;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Convenience class that can be used to implement Mappers to work with RepositoryNode objects
 * when the top level object is always an ObjAssoc.
 */
public class NodesMapper implements BaseMapper {
	/**
	 * Created on first use by getAssocXMLLoader; being static, it is shared by every NodesMapper
	 * instance and subclass.
	 */
	private static AssocXMLLoader assocXmlLoader = null;

  /**
   * Prepare the Assoc after it has been read from XML.
   * By default, this method does not do anything.
   * @throws ObjectRepoException Allows to indicate an error condition.
   */
	protected Assoc prepareAssocFromXML(Assoc newAssoc, MapperContext context, String logicalPath) throws ObjectRepoException {
		// callPrepareAssocFromXML calls this for each non-directory ObjAssoc; when it returns a
		// different object, that object is stored back into the parent DirAssoc pair with the
		// pair's type.
		return newAssoc;
	}

  /**
   * Prepare the Assoc before it is written to XML.
   * By default, this method does not do anything.
   * @throws ObjectRepoException Allows to indicate an error condition.
   */
	protected Assoc prepareAssocToXML(Assoc assoc, MapperContext context) throws ObjectRepoException {
		// prepareAssocsToXML calls this for each non-directory entry; returning a different object
		// replaces the entry inside its DirAssoc.
		return assoc;
	}

  /**
   * Retrieve all the objects referenced by the given Assoc.
   * By default, this method just returns the given Assoc without doing anything.
   */
	protected Assoc getAll(Assoc assoc, MapperContext context) throws ObjectRepoException {
		// Only the stream-returning map calls this hook; the OutputStream variant skips it.
		return assoc;
	}

	public Assoc map(InputStream xmlIn, String logicalPath, MapperContext context) throws ObjectRepoException {
		// Both arguments are checked before any parsing, so the loader never sees a null stream or
		// path.
		if (xmlIn == null) {
			throw new NotAllowedException("Input stream should not be null.");
		}
		if (logicalPath == null) {
			throw new NotAllowedException("uri is should not be null");
		}

		// The loader is given this mapper along with the context and path; its result then passes
		// through the prepare hooks, recursing into directories.
		Assoc newAssoc = getAssocXMLLoader().load(xmlIn, context, this, logicalPath);
		return callPrepareAssocFromXML(newAssoc, context, logicalPath);
	}

	public UriStreamWrapper map(Assoc assoc, MapperContext cxt) throws ObjectRepoException {
		// getAll runs before markVisited so that the context records the object that will actually
		// be written.
		assoc = getAll(assoc, cxt);
		if (cxt != null) {
			cxt.markVisited(assoc);
		}

        // The hooks may replace entries in place, so every later check works on the prepared unit,
        // not on the argument.
        Assoc abstractedUnit = prepareAssocsToXML(assoc, cxt);
		if (abstractedUnit == null) {
			throw new NotAllowedException("Given Assoc is null");
		} 
		// DirAssoc is handled as a kind of ObjAssoc, so this single test admits both kinds.
		if (!(abstractedUnit instanceof ObjAssoc)) {
			throw new NotAllowedException("Given assoc is not an instance of ObjAssoc nor of DirAssoc");
		}

		String globalUniqueName;
		boolean isDir = abstractedUnit instanceof DirAssoc;
		// A directory takes its file name from its first child, so an empty directory is rejected:
		// there would be no name to write under.
		if (isDir) {
			DirAssoc dir = (DirAssoc)abstractedUnit;
			int size = dir.getCount();
			if (size == 0) {
				throw new NotAllowedException("Outmost DirAssoc should have at least one nested ObjAssoc or DirAssoc");
			}
			ObjAssoc oa = (ObjAssoc)dir.getNth(0).getValue();
			GlobalName gn = oa.getName();			
			globalUniqueName = globalNameToUri(gn, cxt);
		} else {
			globalUniqueName = globalNameToUri(((ObjAssoc)abstractedUnit).getName(), cxt);
		}

		// A URI such as "a/b.aexml#b" splits at its first '#' into directory "a/b.aexml" and
		// element name "b"; a URI without '#' (an absolute name) keeps the whole URI as directory
		// and names the element "_ASSOC_".
		String uri = globalUniqueName;
		String localPath = uri;
		String directory = uri;
		String assocName = null;
		if (globalUniqueName != null && !globalUniqueName.equals("")) {
			int ind = globalUniqueName.indexOf('#');
			if (ind < 0) {
				assocName = "_ASSOC_";
			} else {
				// A leading '#' leaves the directory empty.
				if (ind == 0) {
					directory = "";
				} else {
					directory = globalUniqueName.substring(0, ind);
				}
				assocName = localPath.substring(ind + 1);
			}
		} else {
			// A null or empty URI, as globalNameToUri returns for a null or empty relative name,
			// gives empty directory and element names.
			directory = "";
			assocName = "";
		}
		
		// Output is built in memory so the finished bytes can be returned as an input stream.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

		BufferedWriter writer = null;
		try {
			// UTF-8 is a charset every Java platform must support, so this catch only converts the
			// checked exception.
			writer = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(byteOut), "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new NotSupportedException(e.getMessage(), directory, e);
		}

		SXE sxe = new SXE(writer);
		// Goes through the overridable writeRoot, whereas the OutputStream variant calls
		// MapperUtilities.writeRoot directly.
		writeRoot(sxe);
		
		if (isDir) {
			DirAssoc dir = (DirAssoc)abstractedUnit;
			int size = dir.getCount();
			// Each child takes its element name from its own global name but shares the directory
			// taken from the first child; null pairs and null values are skipped.
			for (int i = 0; i < size; i++) {
				AssocPair pair = dir.getNth(i);
				if (pair == null) {
					continue;
				}
				ObjAssoc oa = (ObjAssoc)pair.getValue();
				if (oa == null) {
					continue;
				}
				GlobalName gn = oa.getName();
				String str = globalNameToUri(gn, cxt);
				String ln = assocNameFromUri(str);
				writeObjAssoc(sxe, oa, ln, cxt, directory);
			}
		} else {
			writeObjAssoc(sxe, (ObjAssoc)abstractedUnit, assocName, cxt, directory);
		}

		// Closes the root element opened by writeRoot.
		sxe.writeLineBreak(); 
		sxe.closeTag();
		sxe.flush();
		try {
			// The writer must be flushed before toByteArray, or characters still held in its
			// buffers would be missing from the result.
			writer.flush();
		} catch (IOException e) {
			throw new OperationFailedException("IO exception in emitting output stream", directory, e);
		}

		// Close failures are ignored because the bytes have already been copied into the result
		// stream.
		InputStream result = new ByteArrayInputStream(byteOut.toByteArray());
		try {
			writer.close();
			writer = null;
			byteOut.close();
			byteOut = null;
		} catch (IOException e) {
			// ignore
		}
		// Pairs the directory part of the URI with the XML bytes.
		return new UriStreamWrapper(directory, result);
	}

	/**
	 * Same layout as the stream-returning map, but it writes straight into the caller's stream and
	 * does not call getAll or markVisited.
	 */
	public void map(Assoc assoc, OutputStream result, MapperContext cxt) throws ObjectRepoException {
        Assoc abstractedUnit = prepareAssocsToXML(assoc, cxt);
		if (abstractedUnit == null) {
			throw new NotAllowedException("Given Assoc is null");
		}
		if (!(abstractedUnit instanceof ObjAssoc)) {
			throw new NotAllowedException("Given assoc is not an instance of ObjAssoc nor of DirAssoc");
		}

		String globalUniqueName;
		boolean isDir = abstractedUnit instanceof DirAssoc;
		if (isDir) {
			DirAssoc dir = (DirAssoc)abstractedUnit;
			int size = dir.getCount();
			if (size == 0) {
				throw new NotAllowedException("Outmost DirAssoc should have at least one nested ObjAssoc or DirAssoc");
			}
			ObjAssoc oa = (ObjAssoc)dir.getNth(0).getValue();
			GlobalName gn = oa.getName();			
			globalUniqueName = globalNameToUri(gn, cxt);
		} else {
			globalUniqueName = globalNameToUri(((ObjAssoc)abstractedUnit).getName(), cxt);
		}

		String uri = globalUniqueName;
		String localPath = uri;
		String directory = uri;
		// As in the stream-returning map, a name without '#' uses "_ASSOC_" as its element name.
		String assocName = "_ASSOC_";
		if (globalUniqueName != null && !globalUniqueName.equals("")) {
			int ind = globalUniqueName.indexOf('#');
			if (ind >= 0) {
				if (ind == 0) {
					directory = "";
				} else {
					directory = globalUniqueName.substring(0, ind);
				}
				assocName = localPath.substring(ind + 1);
			}
		} else {
			directory = "";
			assocName = "";
		}
		
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(result, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new NotSupportedException(e.getMessage(), directory, e);
		}

		SXE sxe = new SXE(writer);
		MapperUtilities.writeRoot(sxe);
		if (isDir) {
			DirAssoc dir = (DirAssoc)abstractedUnit;
			int size = dir.getCount();
			for (int i = 0; i < size; i++) {
				AssocPair pair = dir.getNth(i);
				if (pair == null) {
					continue;
				}
				ObjAssoc oa = (ObjAssoc)pair.getValue();
				if (oa == null) {
					continue;
				}
				GlobalName gn = oa.getName();
				String str = globalNameToUri(gn, cxt);
				String ln = assocNameFromUri(str);
				writeObjAssoc(sxe, oa, ln, cxt, directory);
			}
		} else {
			writeObjAssoc(sxe, (ObjAssoc)abstractedUnit, assocName, cxt, directory);
		}

		sxe.writeLineBreak(); 
		sxe.closeTag();
		sxe.flush(); //root
		try {
			writer.flush();
		} catch (IOException e) {
			throw new OperationFailedException("IO exception in emitting output stream", directory, e);
		}

		try {
			// Closing the writer also closes the OutputStreamWriter and the caller's stream it
			// wraps, so the stream cannot be written to after this method returns.
			writer.close();
			writer = null;
		} catch (IOException e) {
            System.out.println("Debug : Exceptio while closing output stream : " + e.getMessage());
		}
	}

	/**
	 * A null name, or a relative name of depth 0, yields null. Otherwise reserved characters are
	 * escaped, ".aexml" is appended, and a relative name also gets "#" plus its last path segment:
	 * a relative name printing as "x/y" becomes "x/y.aexml#y", while an absolute "/x/y" becomes
	 * "/x/y.aexml".
	 */
	public String globalNameToUri(GlobalName gn, MapperContext cxt) {
    //
    // this type of name we should not touch
    //
		if (gn == null || (gn.depth() == 0 && !gn.isAbsolute())) {
			return null;
		}

    // escaping
    String gname = MapperUtilities.escape(gn.toString(), "#<>\"|\\:*?", false);

    String name = gname;
		// The fragment is the text after the last '/', or the whole escaped name when there is
		// none.
		int pos = name.lastIndexOf('/');
		if (pos >= 0) {
			name = name.substring(pos + 1);
		}

		// Because '#' is escaped in the name, the first unescaped '#' in the result is always the
		// separator added below.
		StringBuffer buffer = new StringBuffer();
		buffer.append(gname);
		buffer.append(".aexml");
		
		// Absolute names get no fragment, which the map methods and assocNameFromUri turn into the
		// "_ASSOC_" element name.
		if (!gn.isAbsolute()) {
			buffer.append("#");
			buffer.append(name);
		}
		return buffer.toString();
	}

	/** 
	 * Convert a URI to the equivalent GlobalName
	 * @param uri, the URI to convert
	 * @param cxt, the Mapper Context
	 * @return String GlobalName equivalent to the given URI
	 */
	public String uriToGN(String uri, MapperContext cxt) {
		// Reverses globalNameToUri: strips the context's project root, ensures a leading '/',
		// drops the file type suffix, and unescapes the same character set.
		String newUri = null;
		if (cxt != null) {
			newUri = cxt.getProjectRoot();
		}

		if (uri == null) {
			return uri; 
		}
		
		// The project root is stripped only when it is non-empty and is an actual prefix of the
		// URI.
		if (newUri != null && newUri.length() > 0 && uri.startsWith(newUri)) {
			uri = uri.substring(newUri.length());
		}
		if (!uri.startsWith("/")) {
			uri = "/" + uri;
		}

		// suppose Global Unique Name is used for URI, return a string with unescaped tokens.
		newUri = uri;
		String attrName = null;
		// A "_ASSOC_" fragment means no object name; any other fragment is token-unescaped, and a
		// ".attr" part after an unescaped dot is dropped.
		int ind = uri.indexOf('#');
		if (ind < 0) {
		} else {
			attrName = uri.substring(ind + 1);
			if (attrName.equals("_ASSOC_")) {
				attrName = null;
			} else {
				attrName = Repo2XMLEscape.tokenNameEscapeReverse(this.separateNameAttributeFromElementName(attrName)[0]);
			}
		}
		if (uri.lastIndexOf('/') < 0) {
			// short URI, if # obj not null, then obj name i.e. bla.pbx#obj  or bla.aexml#obj 
			if (attrName != null) {
				newUri = uri.substring(0, ind) + "/" + attrName;
			} else {
				int index = uri.indexOf('.');
				if (index > 0) {
					newUri = uri.substring(0, index);
				}
			}	
		} else { 
			// rooted URI
			// remove suffix if any, from last part
			VPath vFile = new VPath(uri);
			String localPath = vFile.getLocalPath();
			newUri = localPath;
			String type = vFile.getType();
			if (type != null) {
				newUri = localPath.substring(0, localPath.length() - type.length() - 1);
			}
		}

		// Same character set as the escape in globalNameToUri, so the two calls undo each other.
		return MapperUtilities.unescape(newUri, "#<>\"|\\:*?");
	}

	/**
	 * This method behavior is such to return the <b>NULL</b> reference, if the given <code>uri</code> is a <b>DirAssoc</b><br/>
	 * Otherwise it return the ObjAssoc for the given <code>uri</code>
	 * @param uri the URI of the object
	 * @param cxt is the current MapperContext
	 */
	public ObjAssoc getPrimaryObject(String uri, MapperContext cxt) {
		ObjAssoc result = null;
		// Unlike uriToGN, this method dereferences cxt, so the context must not be null here.
		final GlobalName gn = new GlobalName(uriToGN(uri, cxt));
		if (!cxt.isDir(gn)) {
			result = (ObjAssoc)cxt.get(gn);
		}

		return result;
	}

	public void clear() {
	}

	public String[] renameNodes(String projectRoot, String oldprefix, String[] newprefix,
			MapperContext cxt)  {
	        throw new RuntimeException("Not implemented yet");
	}

	public boolean topRepoNodeIsDir() {
		return false;
	}
	
	/**
	 * Splits at the first '.' that is not preceded by a backslash: "item.attr" gives {"item",
	 * "attr"}, and "a\.b.c" skips the escaped dot at index 2 and gives {"a\.b", "c"}. A dot at
	 * index 0, or an escaped dot that ends the string, stops the search with no split, leaving the
	 * second slot null.
	 */
	protected String[] separateNameAttributeFromElementName(String elemName){
		String[] sa = new String[2];
		sa[0] = elemName;
		sa[1] = null;
		if (elemName != null) {
			int start = 0;
			int dot;
			int len = elemName.length();
			boolean done = false;
			do {
				dot = elemName.indexOf('.', start);
				if (dot > 0) {
					if (elemName.charAt(dot - 1 ) == '\\') {
					// check for existence of following chars
						if (dot == (len - 1)){
							// node '.' at end of the name
							done = true;
						} else {
							// a period not an attr
							start = dot + 1;
						}
					} else {
						sa[0] = elemName.substring(0,dot);
						sa[1] = elemName.substring(dot + 1);
						done = true;
					}
				} else {
					done = true;
				}
			} while (!done);
		}
		return sa;
	}
	
	/**
	 * The part after an unescaped dot in the local name becomes a "name" attribute, directories
	 * are flagged with isDir="true", and flush(elem) closes the element after its contents are
	 * written.
	 */
	private void writeObjAssoc(SXE sxe, ObjAssoc assoc, String localName, MapperContext cxt, String uri) throws NotSupportedException {
		String elem = localName;
		String attr = null;
		String[] elemAttr = separateNameAttributeFromElementName(elem);
		if (elemAttr != null && elemAttr.length == 2) {
			elem = elemAttr[0];
			attr = elemAttr[1];
		}
		sxe.writeElem(elem, -1, false);
		if (attr != null && attr.length() > 0) {
			sxe.writeAttr("name", attr);
		} 
		
		if (assoc instanceof DirAssoc) {
			sxe.writeAttr("isDir", "true");
		}
				
		writeAssocContents(sxe, assoc, cxt, uri);
		sxe.flush(elem);
	}

	/**
	 * Each pair becomes an element named by its token-escaped name; the value type picks the body:
	 * a typed null marker, a nested object, a recursive plain Assoc or xsi:nil when it is empty, a
	 * reference, bytes, or text.
	 */
	private void writeAssocContents(SXE sxe, Assoc assoc, MapperContext cxt, String uri) throws NotSupportedException {
		int len = assoc.getCount();
		for (int i = 0; i < len; i++) {
			AssocPair pair = assoc.getNth(i);
			Object value = pair.getValue();

			String nm = Repo2XMLEscape.tokenNameEscape(pair.getName(true));

			if (value == null) {
				sxe.writeElem(nm, -1, false);
				MapperUtilities.writeNull(sxe, pair.getType());
				sxe.flush(nm);
			} else if (value instanceof Assoc) {
				// A nested ObjAssoc is named from its own global name rather than the pair name,
				// exactly like a top-level object.
				if (value instanceof ObjAssoc) {
					ObjAssoc objAssoc = (ObjAssoc)value;
					GlobalName gn = objAssoc.getName();					

					String globalUniqueName = globalNameToUri(gn, cxt);
					String assocName = assocNameFromUri(globalUniqueName);

					writeObjAssoc(sxe, (ObjAssoc)value, assocName, cxt,  uri);
				} else {
					sxe.writeElem(nm, -1, false);
					if (((Assoc)value).getCount() == 0) {
						sxe.writeAttr("xsi:nil", "true");
					} else {
					  writeAssocContents(sxe, (Assoc)value, cxt, uri);
					}
					sxe.flush(nm);
				}
			} else if (value instanceof GlobalName) {
				boolean hasContext = (cxt != null);
				sxe.writeElem(nm, -1, false);
				// isRef is "false" for a directory, judged by the context when one is present and
				// otherwise by whether the value is a DirGlobalName.
				sxe.writeAttr("isRef", hasContext ? (cxt.isDir((GlobalName)value) ? "false" : "true") :
					(value instanceof DirGlobalName ? "false" : "true"));
				MapperRegistry mr = null;
				if (hasContext && (mr = cxt.getMapperRegistry()) != null) {
					try {
						String path = mr.globalNameToUri((GlobalName)value, cxt);
					  // check if path is in the same project root
					  if (path != null && uri != null && (uri.length() > 0) &&
						path.startsWith(uri) && (uri.length() != path.length())) {
						path = path.substring(uri.length());
					  }
					  sxe.writeText(path, false);
					} catch (Exception e) {
					  // ignore
					}
				} else {
					sxe.writeText(value.toString(), false);
				}
				sxe.flush(nm);
			} else if (value instanceof byte[]) {
					sxe.writeElem(nm, -1, false);
					byte[] buffer = (byte[])value;
					MapperUtilities.writeByte(sxe, buffer);
					sxe.flush(nm);
			} else {
				sxe.writeElem(nm, -1, false);
				MapperUtilities.writeTextOrRef(sxe, (String)value, false);
				sxe.flush(nm);
			}
		}
	}

	/**
	 * Same fragment rule as the map methods: the text after the first '#', "_ASSOC_" when there is
	 * no '#', and "" for a null or empty URI.
	 */
	private String assocNameFromUri(String globalUniqueName) {
		String uri = globalUniqueName;
		String localPath = uri;
		String assocName = null;
		if (globalUniqueName != null && !globalUniqueName.equals("")) {
			int ind = globalUniqueName.indexOf('#');
			if (ind < 0) {
				assocName = "_ASSOC_";
			} else {
				assocName = localPath.substring(ind + 1);
			}
		} else {
			assocName = "";
		}	
		return assocName;
	}

	/**
	 * Values other than ObjAssoc are returned unchanged; a replaced child is written back into its
	 * pair with the pair's original type.
	 */
	protected Assoc callPrepareAssocFromXML(Assoc newAssoc, MapperContext cxt, String uri) throws ObjectRepoException {
		if (newAssoc instanceof ObjAssoc) {
			if (newAssoc instanceof DirAssoc) {
				int len = newAssoc.getCount();
				for (int i = 0; i < len; i++) {
					AssocPair pair = newAssoc.getNth(i);
					Assoc oldAssoc = (Assoc)pair.getValue();
					Assoc australianEucalyptus = null;
					if (oldAssoc instanceof DirAssoc) {
						australianEucalyptus = callPrepareAssocFromXML(oldAssoc, cxt, uri);
					} else {
						australianEucalyptus = prepareAssocFromXML(oldAssoc, cxt, uri);
					}
					
					if (oldAssoc != australianEucalyptus) {
						pair.setValue(australianEucalyptus, pair.getType());
					}
				}
			} else {
				newAssoc = prepareAssocFromXML(newAssoc, cxt, uri);
			}
		}
		
		return newAssoc;
	}

	/**
	 * Mirrors callPrepareAssocFromXML on the write side, calling prepareAssocToXML instead.
	 */
	private Assoc prepareAssocsToXML(Assoc assoc, MapperContext cxt) throws ObjectRepoException {
		if (assoc instanceof ObjAssoc) {
			if (assoc instanceof DirAssoc) {
				int len= assoc.getCount();
				for (int i = 0; i < len; i++) {
					AssocPair pair = assoc.getNth(i);
					Assoc jurassicCoast = (Assoc)pair.getValue();
					Assoc oldPastoralHouse = null;
					if (jurassicCoast instanceof DirAssoc) {
						oldPastoralHouse = prepareAssocsToXML(jurassicCoast, cxt);
					} else {
						oldPastoralHouse = prepareAssocToXML(jurassicCoast, cxt);
					}
					
					if (oldPastoralHouse != jurassicCoast) {
						pair.setValue(oldPastoralHouse, pair.getType());
					}
				}
			} else {
				assoc = prepareAssocToXML(assoc, cxt);
			}
		}
		
		return assoc;
	}

	protected AssocXMLLoader getAssocXMLLoader() {
		// Created lazily on first use and kept in the static field.
		if (assocXmlLoader == null) {
			assocXmlLoader = new AssocXMLLoader();
		}
		
		return assocXmlLoader;
	}

	/**
	 * Subclasses can override this to write a different root element for the stream-returning map.
	 */
	protected void writeRoot(SXE sxe) {
		MapperUtilities.writeRoot(sxe);
	}
}
