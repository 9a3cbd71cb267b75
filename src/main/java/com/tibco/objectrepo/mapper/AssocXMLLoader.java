package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocKey;
import com.tibco.infra.tools.Base64;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.tool.DirAssoc;
import com.tibco.objectrepo.tool.DirGlobalName;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.tool.ObjGlobalName;
import com.tibco.objectrepo.tool.Repo2XMLEscape;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.repo.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.EmptyStackException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SAX handler to convert association XML to java structure association.
 *
 */
public class AssocXMLLoader extends DefaultHandler {

	static RepoTraceType trace = new RepoTraceType("AssocXMLLoader"); //$NON-NLS-1$

	static {
		RepoTrace.register(trace);
	}

	private static final int STATE_NONE = 0;

	private static final int STATE_ELEMENT = 1;

	private static final int STATE_BYTES = 2;

	private static final int STATE_REF = 3;

	/*
	 * A reference marked with isRef="false"; it is resolved to a directory
	 * global name unless it has an internal path.
	 */
	private static final int STATE_REF_NOT_INTERNAL = 4;

	private static final int STATE_DIR_OR_OBJ = 5;

	private static final int STATE_OBJ = 6;

	/**
	 * Key used when the uri of an element could not be mapped to a global name.
	 * Entries with this key are not appended to their parent.
	 */
	private static final String DESIGNER_TAG_MARKER = "__THIS_IS_DESIGNER_S_TAG_SO_OUR_LOADER_WILL_NOT_LOAD_THIS_TAG"; //$NON-NLS-1$

	private Stack elementStack;

	private String currentKey;

	private int state;

	private Locator locator;

	private StringBuffer textBuffer;

	private boolean collectingText;

	// Indicate whether the current element has a "nil" attribute
	private boolean nilElement;

	private ObjAssoc rootAssoc;

	protected MapperContext mMapperContext;

	private BaseMapper baseMapper;

	protected String mUri;

	private int depth;

	private boolean inRepository;

	private int repositoryCount;

	private boolean pendingExtendedRef;

	/*
	 * (non-Javadoc) @see org.xml.sax.ContentHandler.#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		this.elementStack = new Stack();
		// All parse state is reset here so one loader can be reused for another document.
		this.inRepository = false;
		this.repositoryCount = 0;
		this.state = STATE_NONE;
		this.textBuffer = new StringBuffer();
		this.collectingText = false;
		this.nilElement = false;
		this.depth = 0;
		this.pendingExtendedRef = false;
	}

	/*
	 * (non-Javadoc) @see org.xml.sax.ContentHandler.#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException {
		// A document with no repository element still yields an empty wrapper, so load never sees
		// a null root.
		if (depth == 0) {
			this.rootAssoc = new DirAssoc(new GlobalName("Wrapper")); //$NON-NLS-1$
		}
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	/**
	 * The first element must be "repository". Elements inside a directory become
	 * directories or objects depending on the "isDir" attribute; other elements
	 * become values of the enclosing object.
	 */
	@Override
	public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException {
		try {
			boolean isDir = false;
			String elementName;
			Assoc assoc;
			String thisGnAsString;
			String ns;
			int colonOffset;
			if (qName != null && qName.length() > 0) {
				// The prefix is dropped so that prefixed and unprefixed element names map alike.
				lName = qName.substring(qName.indexOf(':') + 1);
			}
			elementName = Repo2XMLEscape.tokenNameEscapeReverse(lName);
			if (!inRepository) {
				if ("repository".equals(elementName)) { //$NON-NLS-1$
					inRepository = true;
					repositoryCount++;
					depth++;
					ns = namespaceURI;
					if (ns == null || ns.length() == 0) {
						if (qName != null && qName.length() > 0) {
							colonOffset = qName.indexOf(':');
							if (colonOffset > 0) {
								// there is an explicit namespace prefix
								ns = attrs.getValue("xmlns:" + qName.substring(0, colonOffset)); //$NON-NLS-1$
							} else {
								// there is only the default namespace
								ns = attrs.getValue("xmlns"); //$NON-NLS-1$
							}
						} else {
							ns = attrs.getValue("xmlns"); //$NON-NLS-1$
						}
					}
					// A repository element in a namespace under the product prefix, or in no
					// namespace at all, throws; only another declared namespace returns and is
					// accepted.
					if (ns != null && (ns == null || !ns.startsWith("http://www.tibco.com/namespaces/"))) { //$NON-NLS-1$
						return;
					}
					throw new SAXException("Not a VC format file. This may be a file generated by RepoExport. Please use RepoImport to process it."); //$NON-NLS-1$
				}
				throw new SAXException("We expected repository as first element at " + locator.getLineNumber()); //$NON-NLS-1$
			}

			if (repositoryCount < 1) {
				throw new SAXException("We expected only one top level repository element at " + locator.getLineNumber()); //$NON-NLS-1$
			}

			// The first child of repository pushes both the wrapper and the new node, so depth
			// rises by two here and only by one for deeper nodes.
			if (depth == 1) { // just after repository
				rootAssoc = new DirAssoc(new GlobalName("Wrapper")); //$NON-NLS-1$
				elementStack.push("TOP"); //$NON-NLS-1$
				elementStack.push(rootAssoc);

				String isDirStr = attrs.getValue("isDir"); //$NON-NLS-1$
				if ("true".equals(isDirStr)) { //$NON-NLS-1$
					isDir = true;
				}
				thisGnAsString = getThisGnAsString(elementName, attrs);

				if (isDir) {
					assoc = new DirAssoc(toGlobalName(thisGnAsString, false));
					state = STATE_DIR_OR_OBJ;
				} else {
					assoc = new ObjAssoc(toGlobalName(thisGnAsString, true));
					state = STATE_OBJ;
					int length = attrs.getLength();
					for (int i = 0; i < length; i++) {
						String aName = attrs.getQName(i);
						// Namespace declarations are not copied as object values.
						if (aName != null && aName.indexOf("xmlns") < 0) { //$NON-NLS-1$
							assoc.append(aName, attrs.getValue(i));
						}
					}
				}

				elementStack.push(thisGnAsString);
				elementStack.push(assoc);

				depth++;
				depth++;
				return;
			}

			if (depth < 2) { // impossible case
				throw new SAXException("Fatal Error : Depth is not positive value at " + locator.getLineNumber()); //$NON-NLS-1$
			}

			if (elementStack.peek() instanceof DirAssoc) { // in Directory, either an object or directory
				isDir = false;
				String isDirStr = attrs.getValue("isDir"); //$NON-NLS-1$
				if ("true".equals(isDirStr)) { //$NON-NLS-1$
					isDir = true;
				}

				thisGnAsString = getThisGnAsString(elementName, attrs);

				if (isDir) {
					assoc = new DirAssoc(toGlobalName(thisGnAsString, false));
					state = STATE_DIR_OR_OBJ;
				} else {
					assoc = new ObjAssoc(toGlobalName(thisGnAsString, true));
					state = STATE_OBJ;
					int length = attrs.getLength();
					for (int i = 0; i < length; i++) {
						String aName = attrs.getQName(i);
						if (aName != null && aName.indexOf("xmlns") < 0) { //$NON-NLS-1$
							assoc.append(aName, attrs.getValue(i));
						}
					}
				}

				elementStack.push(thisGnAsString);
				elementStack.push(assoc);

				depth++;
				return;
			}

			// Every value element restarts the text buffer, so text from an earlier sibling never
			// leaks into this value.
			textBuffer = new StringBuffer();
			collectingText = true;
			depth++;

			String isBytesStr = attrs.getValue("isBytes"); //$NON-NLS-1$
			String isRefStr = attrs.getValue("isRef"); //$NON-NLS-1$
			String nil = attrs.getValue("xsi:nil"); //$NON-NLS-1$

			currentKey = elementName;

			// Bytes and reference values push nothing on the stack; endElement appends them
			// straight to the enclosing association.
			if ("true".equals(isBytesStr)) { //$NON-NLS-1$
				state = STATE_BYTES;
				assoc = null;
			} else if ("true".equals(isRefStr)) { //$NON-NLS-1$
				state = STATE_REF;
				assoc = null;
			} else if ("false".equals(isRefStr)) { //$NON-NLS-1$
				state = STATE_REF_NOT_INTERNAL;
				assoc = null;
			} else {
				state = STATE_ELEMENT;
				assoc = new Assoc();
				elementStack.push(currentKey);
				elementStack.push(assoc);
				if ("true".equals(nil)) { //$NON-NLS-1$
					nilElement = true;
				} else {
					nilElement = false;
				}
			}
		} catch (SAXException se) {
			throw new SAXException(se);
		} catch (Exception e) {
			throw new SAXException("Unexpected runtime exception at line " + locator.getLineNumber(), e); //$NON-NLS-1$
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		try {
			Assoc topMostAssoc;
			String topMostKey;
			Assoc tmpAssoc;
			// Byte, reference and empty-element branches all read this buffer, so characters must
			// have been gathered since the matching start.
			String text = textBuffer.toString();
			switch (state) {
				case STATE_ELEMENT:
					try {
						topMostAssoc = (Assoc) elementStack.pop(); // this is Assoc element
						topMostKey = (String) elementStack.pop(); // this is assoc key
						tmpAssoc = (Assoc) elementStack.peek(); // this should be ObjAssoc

						if (tmpAssoc instanceof DirAssoc) {
							if (!(topMostAssoc instanceof DirAssoc) && (topMostAssoc instanceof ObjAssoc)) {
								// The pending flag set by a directory global name is consumed by
								// the first plain object attached to a directory.
								if (pendingExtendedRef) {
									((ObjAssoc) topMostAssoc).setExtendedGnRef(pendingExtendedRef);
									pendingExtendedRef = false;
								}
							}
							// Identity comparison against the marker constant works because
							// getThisGnAsString returns that exact instance.
							if (topMostKey != DESIGNER_TAG_MARKER) {
								tmpAssoc.append(new AssocKey(topMostKey, true), topMostAssoc);
							}
							break;
						} 

						// An element with no children becomes a plain text value unless it was
						// marked nil, in which case the empty association is kept.
						if (topMostAssoc.getCount() == 0 && !nilElement) {
							tmpAssoc.append(new AssocKey(topMostKey, true, true), text);
						} else {
							tmpAssoc.append(new AssocKey(topMostKey, true, true), topMostAssoc);
						}
					} catch (EmptyStackException ese) {
						// nothing to attach the element to
					}
					break;
				case STATE_BYTES:
					topMostAssoc = (Assoc) elementStack.peek();
					try {
						byte[] bytes = Base64.decodeString(text);
						topMostAssoc.append(new AssocKey(currentKey, true, true), bytes);
						state = STATE_ELEMENT;
					} catch (Base64.FormatException fe) {
						throw new SAXException("fatal error at line " + locator.getLineNumber() + ", bad base64 string"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					break;
				case STATE_REF_NOT_INTERNAL:
					topMostAssoc = (Assoc) elementStack.peek();
					// Internal links are stored as text tagged with the suffix rather than
					// resolved to a global name.
					if (hasInternalPath(text)) {
						text = text + BaseMapper.SUFFIX_HAS_INTERNAL_PATH;
						topMostAssoc.append(new AssocKey(currentKey, true, true), text);
					} else {
						topMostAssoc.append(new AssocKey(currentKey, true, true), toGlobalName(getRefAsString(text, currentKey), false));
					}
					state = STATE_ELEMENT;
					break;

				case STATE_REF:
					if (text != null) {
						text = text.trim();
					}
					topMostAssoc = (Assoc) elementStack.peek();
					if (hasInternalPath(text)) {
						text = text + BaseMapper.SUFFIX_HAS_INTERNAL_PATH;
						topMostAssoc.append(new AssocKey(currentKey, true, true), text);
					} else {
						topMostAssoc.append(new AssocKey(currentKey, true, true), toGlobalName(getRefAsString(text, currentKey), !isDirectoryUri(text)));
					}
					state = STATE_ELEMENT;
					break;

				case STATE_DIR_OR_OBJ:
				case STATE_OBJ:
					topMostAssoc = (Assoc) elementStack.pop(); // this is ObjAssoc element
					topMostKey = (String) elementStack.pop(); // this is ObjAssoc key
					// The top node sits directly under the wrapper, so the stack is never empty
					// here in a well-formed document.
					if (!elementStack.isEmpty()) {
						if (topMostKey != DESIGNER_TAG_MARKER) {
							tmpAssoc = (Assoc) elementStack.peek();
							if (tmpAssoc instanceof DirAssoc) {
								tmpAssoc.append(new AssocKey(topMostKey, true), topMostAssoc);
							} else {
								tmpAssoc.append(new AssocKey(topMostKey, true, true), topMostAssoc);
							}
						}
					}
					break;
			}
			depth--;
			collectingText = false;
		} catch (SAXException se) {
			throw new SAXException(se);
		} catch (Exception e) {
			throw new SAXException("Unexpected runtime exception at line " + locator.getLineNumber(), e); //$NON-NLS-1$
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (collectingText && length > 0) {
			textBuffer.append(ch, start, length);
		}
	}

	public Assoc load(InputStream in, MapperContext mapperContext, BaseMapper bMapper, String uri) throws OperationFailedException {
		if (trace.on) {
			try {
				System.out.println(uri);
				if (in instanceof ByteArrayInputStream) {
					// The stream is read fully for tracing and then replaced with a fresh copy so
					// the parser still sees every byte.
					byte[] buf = new byte[in.available()];
					in.read(buf);
					String result = new String(buf, "UTF-8"); //$NON-NLS-1$
					System.out.println(result);
					in = new ByteArrayInputStream(buf);
				}
			} catch (Exception e) {
				// nothing here
			}
		}

		this.mMapperContext = mapperContext;
		this.baseMapper = bMapper;
		this.mUri = uri;
		XMLReader reader = Utilities.getXMLReader();
		reader.setContentHandler(this);
		reader.setErrorHandler(this);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new BufferedInputStream(in), "UTF-8")); //$NON-NLS-1$
			reader.parse(new InputSource(br));
		} catch (SAXException se) {
			Exception ex = se.getException();
			if (ex != null) {
				throw new OperationFailedException(se.getMessage(), mUri, ex);
			}
			throw new OperationFailedException("Parsing error at " + mUri + ".", mUri, se); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Throwable t) {
			throw new OperationFailedException("Encounter exception during parsing", mUri, t); //$NON-NLS-1$
		} finally {
			// Per-load state is cleared even on failure so the handler keeps no reference to the
			// mapper or context.
			this.mMapperContext = null;
			this.baseMapper = null;
			this.mUri = null;
			this.elementStack = null;
			try {
					if (br != null) {
						br.close();
						br = null;
					}
			} catch (IOException ioex) {
				// ignore it
			}
		}
		Assoc root = this.rootAssoc;

		// With a single child, the child is returned instead of the wrapper
		if (this.rootAssoc.getCount() == 1) {
			root = (Assoc) this.rootAssoc.getNth(0).getValue();
			if (root instanceof ObjAssoc && !(root instanceof DirAssoc)) {
				this.rootAssoc = null;
				return root;
			}
		}
		this.rootAssoc = null;
		return root;
	}

	/*
	 * Maps the element to a global name string; returns the marker when the mapper has no mapping.
	 */
	protected String getThisGnAsString(String tagName, Attributes attrs) {
		// Substitution variable files map to their own uri as the global name.
		if (mUri.endsWith("substvar")) { //$NON-NLS-1$
			return mUri;
		}
		// Example: uri a.xml, tag t and name n give the lookup key a.xml#t.n.
		StringBuffer uriBuf = new StringBuffer();
		uriBuf.append(mUri);
		uriBuf.append("#"); //$NON-NLS-1$
		uriBuf.append(tagName);
		String nameAttr = attrs.getValue("name"); //$NON-NLS-1$
		if (nameAttr != null) {
			uriBuf.append("."); //$NON-NLS-1$
			uriBuf.append(nameAttr);
		}
		String gName = this.baseMapper.uriToGN(uriBuf.toString(), this.mMapperContext);
		if (gName == null) {
			gName = DESIGNER_TAG_MARKER;
		}
		return gName;
	}

	/*
	 * This method return the fully mapped Global Name to put in Assoc.
	 */
	protected String getRefAsString(String ref, String assocKey) {
		String gName = null;
		String projId = null;
		if (ref != null && ref.length() > 0) {
			if (ref.startsWith("tibcr://")) { //$NON-NLS-1$
				gName = ref; // already complete GN
			} else {
				if (ref.startsWith("#")) { //$NON-NLS-1$
					String absUri = this.mUri + ref;
					gName = this.baseMapper.uriToGN(absUri, this.mMapperContext);
					if (gName == null) {
						gName = InfraUriHelper.uriToGn(absUri, this.mMapperContext);
					}
				} else {
					if (ref.startsWith("tibco-project://")) { //$NON-NLS-1$
						// The project id runs from the prefix end to the next slash and is
						// re-wrapped in the tibcr project form at the end.
						int idLen = ref.indexOf("/", InfraUriHelper.PROJECT_ID_PREFIX_LEN); //$NON-NLS-1$
						projId = ref.substring(InfraUriHelper.PROJECT_ID_PREFIX_LEN, idLen);
						ref = ref.substring(InfraUriHelper.PROJECT_ID_PREFIX_LEN + projId.length());
					}
					MapperRegistry mReg;
					if (mMapperContext != null && (mReg = mMapperContext.getMapperRegistry()) != null) {
						gName = mReg.uriToGN(ref, mMapperContext);
					} else {
						gName = ref;
					}
				}
			}
		} else {
			if (trace.on) {
				trace.trace("Warning! empty reference in " + this.mUri + ", the assocKey is " + assocKey); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// A reference without a project id is returned as mapped; an empty reference returns null.
		return projId == null ? gName : ("tibcr://%25%25projectID%2F" + projId + "%25%25" + gName ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Return true if uri refers to directory.
	 *
	 * @param uri
	 *            the uri
	 * @return true, if is directory
	 */
	private boolean isDirectoryUri(String uri) {
		boolean isDirectory = false;
		if (uri != null) {
			int index = uri.indexOf('#');
			String path = null;
			if (index > 0) {
				path = uri.substring(0, index);
				// a dir ref may carry an extra name-value pair after '#'
				isDirectory = uri.substring(index + 1).indexOf('.') == -1 && (path.endsWith("/") || path.endsWith(".aeschema")); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				isDirectory = uri.endsWith("/") || uri.endsWith(".aeschema"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return isDirectory;
	}

	/**
	 * Creates an object or directory global name for the given string.
	 */
	private GlobalName toGlobalName(String gName, boolean isObject) {
		if (gName == null) {
			return null;
		}
		if (isObject) {
			return new ObjGlobalName(gName);
		} else {
			// a directory reference marks the next object appended to a directory as extended
			DirGlobalName dgn = new DirGlobalName(gName);
			// This side effect is read in endElement when the next object is attached to a
			// directory.
			this.pendingExtendedRef = true;
			return dgn;
		}
	}

	/**
	 * A link has an internal path if it is a bare relative name or there is a '/' after its '#'.
	 */
	protected boolean hasInternalPath(String uri) {
		boolean hasInternalPath = false;
		if (uri != null && uri.length() >= 0) {
			// A name that is not absolute, relative, fragment or scheme-prefixed counts as
			// internal; any name starting with 't' is excluded here.
			if (uri.length() > 0 && uri.charAt(0) != '/' && uri.charAt(0) != '.' && uri.charAt(0) != '#' && uri.charAt(0) != 't' && !uri.startsWith("tibcr://") && !uri.startsWith("tibco-project://")) { //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
			int index = uri.indexOf('#');
			// Example: a.xml#x/y has a slash after '#', so it has an internal path.
			if (index >= 0 && uri.indexOf('/', index) > 0) {
				hasInternalPath = true;
			}
		}
		return hasInternalPath;
	}
	
}
