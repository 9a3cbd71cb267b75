/*
 * Rebuilds repository data for an MB transformation from a parsed XML tree. toDirOrAssoc names the
 * transformation from its required globalName attribute and fills the caller's map with one Assoc
 * per child element, each built by the recursive toAssoc. toAssoc reads an element's content as
 * name/value pairs, where marker attributes set instance flags that the element's later #value
 * entry consumes. That entry turns the element into a GlobalName, decoded bytes, an empty Assoc or
 * null instead of an Assoc. toAbsoluteName makes relative reference strings absolute, placing
 * schema references in a public area.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.tools.Base64;
import com.tibco.xml.adom.Adom;

import java.util.HashMap;
import java.util.Iterator;

class MBTransform2RepoConverter extends ADOM2RepoConverter {

	protected void toDirOrAssoc(Adom src, String srcName, HashMap nameRefObjPairs) throws ImportFailureException {

		// The globalName becomes the transformation's path, e.g. T1 gives /tibco/private/mb/T1,
		// and each child X is keyed /tibco/private/mb/T1/X.
		mCurrentRepoName = src.getValue("@globalName");
		
		if(null == mCurrentRepoName) {
			throw new ImportFailureException(ImportFailureException.XML_TYPE,
						"Transformation must have global name");
		}
        mCurrentRepoName = "/tibco/private/mb/" + mCurrentRepoName;

		// getContent yields each child's name followed by its value, so every pass takes two
		// items; an Adom child becomes a converted Assoc, an empty string an empty Assoc, and any
		// other value is dropped.
		Iterator i =src.getContent(null);
		while(i.hasNext()) {
			String srcChildName = (String)i.next();
			Object srcChildValue = i.next();
			
			if(srcChildValue instanceof Adom) {
				Assoc assoc = (Assoc)toAssoc((Adom)srcChildValue, srcChildName, mCurrentRepoName);
				nameRefObjPairs.put(new GlobalName(mCurrentRepoName + "/" + srcChildName), assoc);
			} else if(srcChildValue instanceof String && (((String)srcChildValue).length()) == 0 ) {
				nameRefObjPairs.put(new GlobalName(mCurrentRepoName + "/" + srcChildName), new Assoc());
			}
		}
	}
	
	protected Object toAssoc(Adom src, String srcName) throws ImportFailureException{

		return toAssoc(src, srcName,null);

	}

	// MB form of toAssoc that also takes the reference path of the parent.
	protected Object toAssoc(Adom src, String srcName, String refParent) throws ImportFailureException{
		Assoc assoc = new Assoc();
		
		Iterator i =src.getContent(null);
		while(i.hasNext()) {
			// Names are interned so the == comparisons with string literals below match.
			String srcChildName = ((String)i.next()).intern();
			Object srcChildValue = i.next();

			if(srcChildName == "_subTr")
				continue;
			else if(srcChildName.charAt(0) == '@') {
				String srcAttribute = srcChildName.substring(1).intern();

				// These flags live in instance fields, so an attribute only takes effect if it
				// comes before the same element's #value entry, which clears the flag it uses.
				if(srcAttribute == "isRef") { 
					mCurrentIsRef = true;
					// A reference whose isRef value is "false" points at a directory, whose path
					// is then recorded through appendRefDirs.
					mCurrentIsDir = (((String)srcChildValue).intern() == "false");
				}
				else if(srcAttribute == "isBytes") {
					mCurrentIsBytes = true;
				}
				else if(srcAttribute == "isEmptyAssoc") {
					mCurrentIsEmptyAssoc = true;
				}
			}
			else if(srcChildName == "#text") continue;
			else if(srcChildName == "#value") {
				if(mCurrentIsRef) {
					mCurrentIsRef = false;

					// An empty reference becomes null instead of a GlobalName.
					if(((String)srcChildValue).intern() == "") {
						return null;
					}

					if(mShortenedNameTrace.on) {
						StringBuffer logEntry = new StringBuffer();
						logEntry.append("before = ");
						logEntry.append((String)srcChildValue);
						logEntry.append(" ");
						logEntry.append(srcName);
						mShortenedNameTrace.trace(logEntry.toString());
	
						logEntry = new StringBuffer();
						logEntry.append("after = ");
						logEntry.append(toAbsoluteName((String)srcChildValue, srcName, src, true));
						mShortenedNameTrace.trace(logEntry.toString());
					}
					
					String refName = toAbsoluteName((String)srcChildValue, srcName, src, true);
					
					if(mCurrentIsDir) { 
						appendRefDirs(refName);
						mCurrentIsDir = false;
					}
					
					// toAbsoluteName can still return a relative string, e.g. for an unrecognised
					// @type, and such a result is rejected here.
					if (refName.startsWith("/")) {
						return new GlobalName(refName);
					} else throw new ImportFailureException(ImportFailureException.PARSE,
						"getAbsoluteNameError: don't know how to get absolute name from relative name " 
						+ srcChildValue);	
				}
				else if(mCurrentIsBytes) {
					mCurrentIsBytes = false;
					try {
						// Byte values arrive Base64 encoded; a malformed string becomes a parse
						// failure naming the element.
						return Base64.decodeString((String)srcChildValue);
					} catch (Base64.FormatException e) {
						throw new ImportFailureException(ImportFailureException.PARSE,
						"in decoding bytes " + srcName + e.toString());	
					}
				}
				else if(mCurrentIsEmptyAssoc) {
					mCurrentIsEmptyAssoc = false;
					return new Assoc();
				}
			}
			else {
                String refParent_i = refParent + "/" + srcChildName;
                String key = srcChildName;

				// tokenNameEscapeReverse restores the element name as the original key before it
				// is appended.
				if(srcChildValue instanceof String) {
					assoc.append(
					Repo2XMLEscape.tokenNameEscapeReverse(key),  (String)srcChildValue);
				}
				else if(srcChildValue instanceof Adom) {
					if(key == "connection") {

						String source = null, target = null;

						// A connection element holds Source then Dest; the values are read by
						// position and stored as one entry from the source name to the target,
						// skipped when Source is absent.
						Iterator j =((Adom)srcChildValue).getContent(null);

						if(j.hasNext()) j.next(); // "Source"
						if(j.hasNext()) source = (String)j.next(); // value

						if(j.hasNext()) j.next(); // "Dest"
						if(j.hasNext()) target = (String)j.next(); // value

						if(null != source)
							assoc.append(source, target);
					}
					else if(key == "schemaInstance") {

						String instanceName = null; 
						Adom inSchema = null;
						// A schemaInstance holds instanceName then inSchema; the inSchema subtree
						// is converted separately and stored under the instance name.
						Iterator j =((Adom)srcChildValue).getContent(null);

						if(j.hasNext()) j.next(); // "instanceName"
						if(j.hasNext()) instanceName = (String)j.next(); // value

						if(j.hasNext()) j.next(); // "inSchema"
						if(j.hasNext()) inSchema = (Adom)j.next(); // value

						if(null != instanceName && null != inSchema) {
	                        Object assoc2 = toAssoc(inSchema, "inSchema", "schemaInstance/inSchema");
	                        assoc.append(instanceName, assoc2);
						}
						
					}
					else {
	                    Object assoc2 = toAssoc((Adom) srcChildValue, key, refParent_i);	
								assoc.append(
							Repo2XMLEscape.tokenNameEscapeReverse(key), assoc2);
					}
				}
			} // else (srcChildName.charAt(0) == '@')
		} //while iteration

		return assoc;
	}

    private String toAbsoluteName(String refString, String refName, Adom refNode, boolean reftoSchema) {
		StringBuffer buf = null;
        
        // Absolute names pass through unchanged.
        if(refString.startsWith("/"))
            return refString;

        // Only references from elements matching the MB schema pattern, with reftoSchema set, go
        // to the public ae area; everything else resolves under /tibco/private/mb/.
        if(RepoMapping.isPartOfMBSchemaRef(refName)
                    && reftoSchema) {
            String aePrefix = "ae"; 

                if(RepoMapping.isPartOfAeScalar(refString)) {
                    buf = new StringBuffer(); 
						     buf.append("/tibco/public/scalar/");
							 buf.append(aePrefix);
							 buf.append("/");
                             buf.append(refString);
					         return buf.toString();
                }
                else if(RepoMapping.match(refString, "*sequence[*]"))  {
                     buf = new StringBuffer();
                             buf.append("/tibco/public/sequence/");
                             buf.append(aePrefix);
                           
                             if(RepoMapping.isPartOfAeScalar(RepoMapping.getInnerMostContainedClass(refString)))
                                 buf.append("/scalar/");
                             else {
                                 buf.append("/class/");
                             }
                             buf.append(aePrefix);
                             buf.append("/");
                             buf.append(refString);
                    return buf.toString();
                }
				else {
					buf = new StringBuffer(); 
					// The @type attribute picks the area, with a missing type counted as class:
					// Foo with type union gives /tibco/public/union/ae/Foo, with no type
					// /tibco/public/class/ae/Foo; an unrecognised type adds no prefix and yields
					// ae/Foo.
					String refType = refNode.getValue("@type");
					if(null != refType) {
						refType = refType.intern();
                    }

					if(refType == null || refType == "class")
						 buf.append("/tibco/public/class/");
					else if(refType == "union")
						 buf.append("/tibco/public/union/");
                    else if(refType == "sequence")
						 buf.append("/tibco/public/sequence/");
                    else if(refType == "scalar")
						 buf.append("/tibco/public/scalar/");

					buf.append(aePrefix);
					buf.append("/");
					buf.append(refString);
                }

				return(buf.toString());
            }
       else {
            return ("/tibco/private/mb/" + refString);
       }
        
    }
}
