/*
 * Parses a repository XML export with a SAX handler, entirely inside the constructor, into
 * in-memory tables: directory names mapped to arrays of child keys, object names mapped to Assoc
 * data, the names closed at top level, global variables and the directories that refs point to. A
 * single Stack carries the parsing state. Each start handler pushes a frame for its element, and
 * endElement pops that same frame, so a dir or object is stored only when its closing tag arrives.
 * Elements nested in an object or assoc append their values into the Assoc on top of the stack.
 * Handler errors travel out of the parser as WrapException, and the constructor turns each one
 * into an ImportFailureException.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.tools.Base64;
import com.tibco.repo.Utilities;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.LocatorImpl;

class Importer extends HandlerBase {

    /**
     * The constructor first sets this to a blank LocatorImpl; a parser that reports positions
     * replaces it through setDocumentLocator. It supplies the row and column to every
     * SAXParseException built in this class.
     */
    private Locator locator;

    /**
     *  True until the root element of the xml file has been seen
     */
    private boolean expectingRoot = true;

    /**
     *  True if we are parsing the <references>
     */
    private boolean inReferences = false;
    
    /** Level of nesting we are at.  Objects and dirs closed at level 0
     *  are put on the mRootObjects list, or on the mReferenceObjects
     *  list when inside <references>.
     */
    private int depth = 0;

    /**
     * GlobalNames of dirs and objects closed at depth 0 outside <references>, in the order their
     * closing tags were read.
     */
    public ArrayList mRootObjects = new ArrayList();

    /**
     * Same as mRootObjects, but for top-level dirs and objects closed inside <references>.
     */
    public ArrayList mReferenceObjects = new ArrayList();

    /**
     * Maps each dir's GlobalName to a String[] of its direct children's name attributes, dirs and
     * objects alike, in document order. A put replaces any earlier entry with an equal key.
     */
    public HashMap mDirNamesToData = new HashMap();

    /**
     * Maps each object's GlobalName to the Assoc filled from its nested elements.
     */
    public HashMap mObjNamesToData = new HashMap();

    public HashMap mLastModifiedDates = new HashMap();

    /** To delete a reference, we must over write the reference, we
     *  do so with a temp directory name.
     **/
    public GlobalName mTemporaryDeleteNodeName;
    
    /** Global variables found at top of xml file or null if none **/
    public HashMap mGlobalVars = null;
    
    /** Names of directories that refs point to, or null if none */
    public ArrayList mRepoRefDirs = null;

    /**
     * Parsing runs to completion here, so every public table is filled by the time construction
     * returns; any failure throws and no instance is produced.
     */
    public Importer(InputStream in) throws ImportFailureException {

        Parser parser = Utilities.getParser();

        parser.setDocumentHandler(this);
        // Set before parsing so that locator is never unset, even if the parser never supplies a
        // locator of its own.
        setDocumentLocator(new LocatorImpl());
        parser.setErrorHandler(this);
        parser.setDTDHandler(this);

        try {
            parser.parse(new InputSource(in));
        } catch (WrapException we) {
            // PARSE failures keep the position, BAD_PLACEMENT keeps the offending location, and
            // other codes keep only the code and message.
            if ( we.mCode == ImportFailureException.PARSE) {
                throw new ImportFailureException( we.mMessage,
                                                  we.mRow,
                                                  we.mColumn,
                                                  we.mLength);
            } else if ( we.mCode == ImportFailureException.BAD_PLACEMENT) {
                throw new ImportFailureException(
                    we.mCode, we.mMessage, we.mBadLocation);
            } else {
                throw new ImportFailureException( we.mCode, we.mMessage);
            }
        } catch ( SAXException se) {
            // A SAXException that wraps an EOF or other IOException becomes a PARSE failure.
            // Anything else, including the RuntimeExceptions that startElement and endElement
            // rewrap, is reported as INTERNAL with no message.
            if ( se.getException() != null) {
                // EOFException is a subclass of IOException, so it has to be tested first to get
                // its own message.
                if ( se.getException() instanceof EOFException) {
                    throw new ImportFailureException( ImportFailureException.PARSE,
                                                      "EOF found -- XML not valid");

                } else if ( se.getException() instanceof IOException) {
                    throw new ImportFailureException(ImportFailureException.PARSE,
                                                     "IO Error: "+se.getException() + " while reading");
                }
            }
            
            throw new ImportFailureException(ImportFailureException.INTERNAL);
        }
        catch (IOException e) {
            throw new ImportFailureException(
                5,
                "IO Error: " + e.getMessage() + " while reading");
        }

    }

    public void setDocumentLocator(Locator location) {
        this.locator = location;
    }

    /**
     * Seeds the stack with a root frame, the name "/" and an empty child list, so top-level dirs
     * and objects find a parent name and list just as nested ones do.
     */
    public void startDocument() throws SAXException {
        GlobalName  rootName = new GlobalName("/");

        mStack.push(rootName);
        mStack.push(new ArrayList());
    }

    public void endDocument() throws SAXException {
        // Pop the root name and its child list; nothing else may remain.
        ArrayList objectNames = (ArrayList) mStack.pop();

        mStack.pop();

        // A leftover frame means that a start handler and its endElement did not pair up.
        if (!mStack.isEmpty()) {
            throw new RuntimeException("Importer.internal error, stack not empty");
        }
    }

    /**
     * Dispatches on the tag name. The repository, references and globalVariables tags only set
     * flags and push nothing, and endElement matches them by name before it touches depth or the
     * stack, so they stay outside the frame scheme.
     */
    public void startElement(String tag, AttributeList attrs)
            throws SAXException {

        // The first element must be <repository>; any other first tag is taken to be the older XML
        // format and is rejected.
        if (tag.equals("repository")) {
            checkNotDatFile(attrs);
            expectingRoot = false;
            return;
        } else if (expectingRoot) {
            throw new WrapException(ImportFailureException.XML_TYPE,
                                    "This XML file is a 2.0 XML file, use the 'XML2REPO' tool to import it.");
        }

        expectingRoot = false;
        
        if (tag.equals("references")) {
            inReferences = true;
            return;
            
        } else if (tag.equals("globalVariables")) {
            // Each <globalVariables> element starts a new map, so values from an earlier block are
            // dropped.
            mGlobalVars = new HashMap();
            return;
        }

        // Every other element, including ref, string, bytes and globalVariable, raises depth. A
        // top-level dir therefore runs at depth 1 and is back at 0 when it closes.
        depth++;
        
        try {

            String name = attrs.getValue("name");
            // Only dir is exempt from the name check below; every other tag needs a name
            // attribute.
            if (tag.equals("dir")) {
                beginDir(name, attrs);
            } else {
                if (name == null) {
                    SAXParseException e = new SAXParseException("Missing name attribute",
                                                        locator);
                    throw new WrapException(e);
                }
                if (tag.equals("globalVariable")) {
                    beginGlobalVariable(name, attrs);
                } else if (tag.equals("bytes")) {
                    beginBytes(name);
                } else if (tag.equals("object")) {
                    beginObject(name, attrs);
                } else if (tag.equals("assoc")) {
                    beginAssoc(name);
                } else if (tag.equals("ref")) {
                    readRef(name, attrs);
                } else if (tag.equals("string")) {
                    readString(name, attrs);
                } else {
                    String errString = MessageFormat.format("Unknown element {0}",
                            new String[] {tag});
                    SAXParseException e = new SAXParseException(errString, locator);
                    throw new WrapException(e);
                }
            }
        } catch (RepoException re) {
            throw new WrapException(ImportFailureException.REPOSITORY,
                                    re.getMessage());
        }
        catch (RuntimeException e) {
            throw new SAXException("Internal error parsing " + e.toString(), e);
        }
    }

    /**
     * A commitCount attribute on <repository> marks a repository .dat file, which is refused.
     */
    private void checkNotDatFile(AttributeList attrs) throws SAXException {
        if (attrs.getValue("commitCount") != null) {
            throw new WrapException(ImportFailureException.XML_TYPE,
                "The xml file specified is a repository .dat file and cannot be imported.");
        }
    }

    /** allow null assoc of no-one is listening */
    private Assoc peekAssoc(String key) throws SAXException {
        // Casts the top frame, so the caller must be nested directly in an object or assoc. A null
        // top, pushed by beginAssoc for a branch that has no parent, makes the children skip as
        // well.
        return (Assoc) mStack.peek();
    }

    /**
     * Pushes a three-entry frame of parent Assoc, key and StringBuffer. characters fills the
     * buffer, and endElement pops the three in reverse order to decode the bytes and append them.
     */
    private void beginBytes(String key) throws SAXException {
        Assoc parent = peekAssoc(key);

        mStack.push(parent);
        mStack.push(key);
        mStack.push(new StringBuffer());
    }

    /**
     * Shared by all Importer instances; it feeds only the temporary delete name.
     */
    static Random mRandom = new Random();

    /**
     * Appends a GlobalName under key in the enclosing Assoc. It always pushes one entry, even when
     * there is no parent, so the single pop in endElement stays balanced.
     */
    private void readRef(String key, AttributeList attrs)
            throws RepoException, SAXException {
        Assoc parent = peekAssoc(key);
        GlobalName name = null;
        
        if (parent != null) {
            String nameType = attrs.getValue("type");
            
            // A type of "null" means delete. The ref is pointed at a made-up directory name, which
            // is built once per Importer from two random ints and reused for every later null ref.
            if ((nameType != null) &&
                    (nameType.equals("null"))) {
                // To delete a reference, we must over write the reference,
                // we do so with a temp directory name
                if (mTemporaryDeleteNodeName == null) {
                    mTemporaryDeleteNodeName = new GlobalName("/_deleted_reference_temp_" + 
                            Math.abs(mRandom.nextInt()) + "_" + Math.abs(mRandom.nextInt()));
                }
                name = mTemporaryDeleteNodeName;
                
            } else {
                String valueStr = attrs.getValue("value");
    
                name = new GlobalName(valueStr);
                
                if (name == null) {
                    SAXParseException e =
                            new SAXParseException("Missing ref value tag", locator);
                    throw new WrapException(e);
                }
                
                // Refs of type "dir" are also collected in mRepoRefDirs.
                if ((nameType != null) && (nameType.equals("dir"))) {
                    addRepoRefDir(name);
                }
            }
            
            parent.append(key, name);
        }
        
        mStack.push(name);
    }

    /**
     * Pushes the new Assoc so that nested elements append into it. With no parent it pushes null,
     * and the whole subtree is read but kept nowhere.
     */
    private void beginAssoc(String key) throws RepoException, SAXException {
        Assoc parent = peekAssoc(key);
        Assoc value = null;

        if (parent != null) {
            value = new Assoc();
            parent.append(key, value);
        }

        mStack.push(value);
    }

    /**
     * A value attribute is required only when there is a parent to store it in. The pushed entry
     * keeps the single pop in endElement balanced.
     */
    private void readString(String key, AttributeList attrs)
            throws RepoException, SAXException {
        Assoc parent = peekAssoc(key);
        String value = null;

        if (parent != null) {

            value = attrs.getValue("value");

            if (value == null) {
                SAXParseException e =
                        new SAXParseException("Missing string value tag", locator);
                throw new WrapException(e);
            }
            parent.append(key, value);

        }

        mStack.push(value);
    }

    /**
     *  'key' is the name attribute it is the last part of the direct name.
     */
    private void beginObject(String key, AttributeList attrs) throws SAXException {
        // The cast shows that the top frame must be a child list, meaning a dir or the root, and
        // the entry two below it is that dir's name. For key "b" under the root, parentName is "/"
        // and the new name joins "/" with "b". The object's name and a fresh Assoc are pushed for
        // its children to fill.
        Assoc value = new Assoc();

        ArrayList parent = (ArrayList) mStack.peek();
        GlobalName parentName = (GlobalName) mStack.get(mStack.size() - 2);
        GlobalName name = new GlobalName(parentName, new GlobalName(key));

        mStack.push(name);
        mStack.push(value);

        // Add object name
        parent.add(key);
    }

    /**
     * Follows the same pattern as beginObject, but the pushed frame is the dir's name and a new
     * child list, which the dir's own children then find on top.
     */
    private void beginDir(String key, AttributeList attrs)
            throws RepoException, SAXException {
        ArrayList parent = (ArrayList) mStack.peek();
        GlobalName parentName = (GlobalName) mStack.get(mStack.size() - 2);
        GlobalName name = new GlobalName(parentName, new GlobalName(key));

        mStack.push(name);
        mStack.push(new ArrayList());

        // Add dir name
        parent.add(key);
    }

    /**
     * Values are recorded only inside <globalVariables>, where mGlobalVars is non-null; elsewhere
     * the element is accepted and ignored. The key is pushed so the single pop in endElement stays
     * balanced.
     */
    private void beginGlobalVariable(String key, AttributeList attrs)
            throws RepoException, SAXException {
        if (mGlobalVars != null) {
            String name = attrs.getValue("name");
            if (name == null) {
                SAXParseException e = new SAXParseException("Missing name attribute in globalVariable element",
                                                    locator);
                throw new WrapException(e);
            }
            String value = attrs.getValue("value");
            if (value == null) {
                SAXParseException e = new SAXParseException("Missing value attribute in globalVariable element",
                                                    locator);
                throw new WrapException(e);
            }
            mGlobalVars.put(name, value);
        }

        mStack.push(key);
    }

    /**
     * Mirrors startElement. The three flag tags return before depth changes, and every other tag
     * decrements depth and pops its own frame.
     */
    public void endElement(String tag) throws SAXException {
        if (tag.equals("repository")) {
            return;
        } else if (tag.equals("references")) {
            inReferences = false;
            return;
        } else if (tag.equals("globalVariables")) {
            return;
        }

        depth--;

        try {
            if ("object".equals(tag)) {
                // In an object frame the Assoc is on top and the name is below it.
                Assoc value = (Assoc) mStack.pop();
                GlobalName name = (GlobalName) mStack.pop();
                mObjNamesToData.put(name, value);
                
                // Only dirs and objects that were direct children of repository or references
                // close at depth 0.
                if (depth == 0) {
                    if (inReferences) {
                        mReferenceObjects.add(name);
                    } else {
                        mRootObjects.add(name);
                    }
                }
            } else if (tag.equals("bytes")) {
                // Pops in the reverse of the push order in beginBytes: buffer, key, then parent.
                StringBuffer buf = (StringBuffer) mStack.pop();
                String key = (String) mStack.pop();
                Assoc parent = (Assoc) mStack.pop();
                byte[] value;
                
                try {
                    value = Base64.decodeString(buf.toString());
                } catch (Base64.FormatException e) {
                    SAXParseException x = new SAXParseException(
                        "Invalid encoding of binary data", locator);
                    throw new WrapException(x);
                }
                
                parent.append(key, value);
            } else if (tag.equals("dir")) {
                // Take <dir name="a"><object name="b"/></dir> at top level. The dir opens at depth
                // 1 and adds "a" to the root list. The object opens at depth 2, adds "b" to the
                // dir's list, and closes at depth 1, so it is stored but not listed. The dir then
                // closes at depth 0, maps its name to {"b"} and joins mRootObjects.
                ArrayList childrenNames = (ArrayList) mStack.pop();
                String[] namesArray = new String[childrenNames.size()];
                childrenNames.toArray(namesArray);
                
                GlobalName name = (GlobalName) mStack.pop();
                mDirNamesToData.put(name, namesArray);
                
                if (depth == 0) {
                    if (inReferences) {
                        mReferenceObjects.add(name);
                    } else {
                        mRootObjects.add(name);
                    }
                }
            } else {
                // Frames for ref, string, assoc and globalVariable hold a single entry.
                mStack.pop();
            }
        } catch (RuntimeException e) {
            if (RepoImport.toolsPrintStackTrace.on) {
                RepoImport.toolsPrintStackTrace.trace(e);
            }
            throw new SAXException("Internal error parsing " + e.toString(), e);
        }
    }

    /** 
     *  Content is only of interest in the context of binary data
     * 
     *  @throws SAXException never - error return 
     */
    public void characters(char ch[], int start, int length)
            throws SAXException {
        /**
         * Return early if we aren't in a context for building binary data.
         */
        if (mStack.isEmpty() || !(mStack.peek() instanceof StringBuffer)) {
            return;
        }

        StringBuffer buf = (StringBuffer) mStack.peek();

        // Grows the buffer ahead of need. For example, a length of 100 with 50 incoming chars asks
        // for a capacity of 400.
        if (buf.capacity() <= buf.length() + length) {
            buf.ensureCapacity(buf.length() * 2 + 4 * length);
        }

        int end = start + length;

        for (int i = start; i < end; i++) {
            char c = ch[i];
            // Only legal encoded characters are kept, so line breaks and indentation inside
            // <bytes> never reach the decoder.
            if (Base64.isLegalEncodedCharacter(c)) {
                buf.append(c);
            }
        }

    }

    /** 
     *  Currently whitespace is ignored
     * 
     *  @throws never - error return 
     */
    public void ignorableWhitespace(char ch[], int start, int length)
            throws SAXException {
    }

    /**
     *  Currently ignores any PIs
     *
     *  @throws never - error return
     */
    public void processingInstruction(java.lang.String target, java.lang.String data)
            throws SAXException {
    }

    /**
     * Treat any warnings as errors, do not continue.
     *
     *
     * @param e the error information
     * @exception SAXException any SAX exception, possibly
     *            wrapping another exception
     */
    public void warning(SAXParseException e)
            throws SAXException {
        throw new WrapException(e);
    }

    /**
     * Treat any errors as fatal errors, do not continue.
     *
     * @param e the error information
     * @exception SAXException any SAX exception, possibly
     *            wrapping another exception
     */
    public void error(SAXParseException e)
            throws SAXException {
        throw new WrapException(e);
    }

    /**
     * Treat any fatal errors as fatal errors, do not continue.
     *
     * @param e the error information
     * @exception SAXException any SAX exception, possibly
     *            wrapping another exception
     */
    public void fatalError(SAXParseException e)
            throws SAXException {
        throw new WrapException(e);
    }

    /**
     * Frame layouts by element: the root or a dir pushes its name, then a child-name list; an
     * object pushes its name, then an Assoc; bytes pushes the parent Assoc, the key, then a
     * StringBuffer. A ref, string, assoc or globalVariable pushes one entry. The type of the top
     * entry decides which nested elements can be handled.
     */
    Stack mStack = new Stack();

    /**
     * Carries an ImportFailureException code and its details through the parser, which only lets
     * SAXExceptions out. The super message is always "Wrap", so the real details live in the
     * fields.
     */
    static class WrapException extends SAXException {

        public int mCode;
        public String mMessage = "";
        public int mRow;
        public int mColumn;
        public int mLength;
        public String mBadLocation = "";

        public WrapException(int code) {
            super("Wrap");
            mCode = code;
        }

        public WrapException(int code, String message) {
            super("Wrap");
            mCode = code;
            mMessage = message;
        }

        public WrapException(int code, String message, String badLocation) {
            super("Wrap");
            mCode = code;
            mMessage = message;
            mBadLocation = badLocation;
        }

        /**
         * Parse errors keep the line and column; the length is fixed at 0.
         */
        public WrapException(SAXParseException x) {
            super("Wrap");
            mCode = ImportFailureException.PARSE;
            mMessage = x.getMessage();
            mRow = x.getLineNumber();
            mColumn = x.getColumnNumber();
            mLength = 0;
        }

        //quiet wrapper
        public void printStackTrace()
        { }

        /**
         * These overrides print nothing, so printing a wrapped error produces no trace output.
         */
        public void printStackTrace(PrintStream s)
        { }

        public void printStackTrace(PrintWriter s)
        { }

    }

    private Date parseLastModified(AttributeList attrs) {
        String lastModified = attrs.getValue("lastModified");

        if (lastModified == null) {
            return null;
        }

        try {
            return new SimpleDateFormat().parse(lastModified);
        } catch (Throwable t1) {
            try {
                long l = Long.decode(lastModified).longValue();
                return new Date(l);
            } catch (Throwable t2) {
            }
        }

        return null;
    }
    
    /**
     * Creates the list on first use, so mRepoRefDirs stays null until a dir ref is seen. A
     * repeated name is added again.
     */
    private void addRepoRefDir(GlobalName dir) {
        if (dir == null) {
            return;
        }
        
        if (mRepoRefDirs == null) {
            mRepoRefDirs = new ArrayList();
        }

        if (dir instanceof GlobalName) {
            mRepoRefDirs.add(dir);
        }
    }

}
