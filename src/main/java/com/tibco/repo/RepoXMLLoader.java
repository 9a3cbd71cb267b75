/*
 * Loads a repository from an XML stream into a StreamRepoServer, acting as its own SAX document,
 * error and DTD handler. Each start tag pushes the current target (a node, Data, byte entry, the
 * server or the instance info) onto a stack and picks a new one, and each end tag pops it back, so
 * nested tags land in their enclosing object. dir and object tags become Nodes added to the
 * server's db. ref tags are only resolved to node ids in endDocument, once every node exists. In
 * instance-info-only mode parsing stops right after the instanceInfo element.
 */
package com.tibco.repo;

import com.microstar.xml.SAXDriver;
import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.tools.Base64;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;

import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class RepoXMLLoader implements DocumentHandler, ErrorHandler, DTDHandler
{
    /**
     * Pairs a ref entry with its path text until endDocument can turn the path into a node id.
     */
    class Ref {
        IntPair pair;
        String path;
        Ref(IntPair p, String s) { pair = p; path = s; }
    }

    boolean instanceInfoOnly;
    InstanceInfo instanceInfo;
    GlobalVarArray globalVars;
    StreamRepoServer server;
    /**
     * This is the object that receives entries from the current element. When it is null, nested
     * string, ref and assoc tags are dropped, and dir or object tags are treated as top-level with
     * parent 0.
     */
    Object current;
    /**
     * Each element's enclosing target is pushed in startElement and popped in endElement for every
     * tag, so the push and pop calls stay balanced.
     */
    Stack stack;
    Vector refs;

    public RepoXMLLoader(StreamRepoServer server,
                         boolean instanceInfoOnly)
    {
        this.server = server;
        this.current = null;
        this.parser = null;
        this.instanceInfoOnly = instanceInfoOnly;
    }

    public void load(InputStream input) throws Exception
    {
        // A new parser is created on each call, and its line number feeds every error message.
        this.parser = new SAXDriver();
        this.parser.setDocumentHandler(this);
        this.parser.setErrorHandler(this);
        this.parser.setDTDHandler(this);
	try {
            // endElement throws InstanceInfoParseCompleteException in instance-info-only mode, and
            // catching it here turns that early stop into a normal return.
            this.parser.parse(new InputSource(input));
	} catch (InstanceInfoParseCompleteException e) {
	    // instance info read, the rest of the parsing is skipped
        }
    }

    public void setDocumentLocator(Locator loc)
    {
    }

    public void startDocument() throws SAXException
    {
        // The stack and reference list are reset here rather than in the constructor, so every
        // parse starts empty.
        this.current = null;

        this.stack = new Stack();
        this.refs = new Vector();
    }

    public void endDocument() throws SAXException
    {
        int size = this.refs.size();

        // All nodes now exist in the db, so each recorded path is looked up by its GlobalName, and
        // an empty path leaves the value null. Example: a ref whose value is "/a/b" gets the id
        // the db holds for that name.
        for (int i = this.refs.size() - 1; 0 <= i; i -= 1) {
            Ref r = (Ref)this.refs.get(i);
            String path = r.path;

            if ("".equals(path))
                r.pair.value = (Integer)null;
            else {
                GlobalName gn = new GlobalName(r.path);
                int id = this.server.db.idOf(gn);
                r.pair.value = (Integer)id;
            }
        }

        // The server counters are set one step beyond the smallest and the largest ids in the db.
        // Example: ids from -4 to 20 give dirCnt -5 and objCnt 21.
        this.server.dirCnt = this.server.db.minNodeId()-1;
        this.server.objCnt = this.server.db.maxNodeId()+1;
    }

    /**
     * The first dir or object tag sets this mode. If that tag carries an id, every later one must
     * also have one (-1). If it does not, all ids are generated (1), and any id attribute on a
     * later tag is replaced.
     */
    int assignNodeIDs = 0;	// 0 means undecided, -1 means not

    public void startElement(String name, AttributeList attlist)
        throws SAXException
    {
        String value = attlist.getValue("name");

        // Every element except repository and instanceInfo must have a name attribute, and those
        // names are interned.
        if (null == value) {
            if ("repository".equals(name) || name.equals("instanceInfo")) {
		;
	    }
            else
                throw new SAXException(
                        "fatal error at line " +
                        this.parser.getLineNumber() +
                        ", missing \"name\" attribute");
        }
        else {
            value = value.intern();
        }

        // The push happens before any branch, even for unknown tags, so endElement's pop always
        // restores the enclosing target.
        this.stack.push(this.current);

        if (null == name)
            this.current = null;
        else if ("string".equals(name)) {
            // A string entry only lands in a Node or a Data, and directories may not hold entries.
            // Afterwards current becomes null, so anything nested inside the string is ignored.
            if (this.current instanceof Node ||
                this.current instanceof Data) {
                if (this.current instanceof Node) {
                    Node node = (Node)this.current;
                    if (node.isDir())
                        throw new SAXException(
                                "fatal error at line " +
                                this.parser.getLineNumber() +
                                ", \"" + name +
                                "\" tag not allowed under directory");
                    node.data.add(value, attlist.getValue("value"));
                }
                else if (this.current instanceof Data) {
                    ((Data)this.current).add(value, attlist.getValue("value"));
                }
                this.current = null;
            }
        }
        else if ("ref".equals(name)) {
            if (this.current instanceof Node ||
                this.current instanceof Data) {
                // The IntPair is stored with a null value and resolved in endDocument, because the
                // target node may appear later in the file.
                IntPair retval = new IntPair(value, (Integer)null);
                this.refs.add(new Ref(retval, attlist.getValue("value")));

                if (this.current instanceof Node) {
                    Node node = (Node)this.current;
                    if (node.isDir())
                        throw new SAXException(
                                "fatal error at line " +
                                this.parser.getLineNumber() +
                                ", \"" + name +
                                "\" tag not allowed under directory");
                    node.data.addEntry(retval);
                }
                else if (this.current instanceof Data) {
                    ((Data)this.current).addEntry(retval);
                }
                this.current = null;
            }
        }
        else if ("assoc".equals(name)) {
            if (this.current instanceof Node ||
                this.current instanceof Data) {
                Data d = new Data();
                if (this.current instanceof Node) {
                    Node node = (Node)this.current;
                    if (node.isDir())
                        throw new SAXException(
                                "fatal error at line " +
                                this.parser.getLineNumber() +
                                ", \"" + name +
                                "\" tag not allowed under directory");
                    node.data.add(value, d);
                }
                else if (this.current instanceof Data) {
                    ((Data)this.current).add(value, d);
                }
                // The new Data becomes current so that nested tags fill it.
                this.current = d;
            }
        }
        else if ("dir".equals(name) ||
                 "object".equals(name)) {
            long time = 0;
            String a = attlist.getValue("lastModified");
            String i = attlist.getValue("id");
            int id = 0;
            int parent = 0;
            // A missing or empty lastModified defaults to the current time, and a value that does
            // not parse as a long aborts the load.
            if (null == a || 0 >= a.length())
            {
                time = System.currentTimeMillis();
            }
            else
            {

                try
                {
                    time = Long.parseLong(a);
                }
                catch (Exception e)
                {
                    throw new SAXException(
                        "fatal error at line " +
                        this.parser.getLineNumber() +
                        ", invalid \"lastModified\" attribute value");
                }
            }

	    if (null != i && 0 < i.length()) {
		try {
		    id = Integer.parseInt(i);
		    // An explicit id of 0 is rejected because 0 means "no id" in the checks below.
		    if (id == 0) throw new NumberFormatException();
		}
		catch (NumberFormatException e) {
		    throw new SAXException(
			"fatal error at line " +
			this.parser.getLineNumber() +
			", invalid \"id\" attribute value");
		}
	    }

            // Only a directory may contain dir or object tags, and its id becomes the new node's
            // parent. With no enclosing Node the parent stays 0.
            if (this.current instanceof Node) {
                Node node = (Node)this.current;
                if (!node.isDir())
                    throw new SAXException(
                            "fatal error at line " +
                            this.parser.getLineNumber() +
                            ", \"" + name +
                            "\" tag invalid unless under a directory");

                parent = node.id;
            }

	    if (0 == this.assignNodeIDs) {
		if (0 != id)
		    this.assignNodeIDs = -1;
		else
		    this.assignNodeIDs = 1;
	    }

	    if (-1 == this.assignNodeIDs) {
		if (0 == id) {
		    throw new SAXException(
			"fatal error at line " +
			this.parser.getLineNumber() +
			", missing \"id\" attribute");
		}
	    }
	    else {
		// In generate mode, objects and directories draw from separate server counters.
		if (name.equals("object"))
		    id = this.server.nextObjId();
		else
		    id = this.server.nextDirId();
	    }

            Node node = new Node(id, value, parent, null, time);

            // Only objects get a Data container, and directories are created without one.
            if ("object".equals(name))
                node.data = new Data();

            try
            {
                // The db rejects a node whose parent is not yet cached, so parents must come
                // before their children in the file.
                this.server.db.add(node);
            }
            catch (RepoException ex)
            {
                throw new SAXException(
                    "error at line " + this.parser.getLineNumber() + 
					"Node " + node.name + " (" + node.id +
					") without matching parent can not be added to cache");
            }

            this.current = node;
        }
        else if ("repository".equals(name)) {
            int cc;
            int version;
            String strcc = attlist.getValue("commitCount");
            String strver = attlist.getValue("version");
            if (null == strcc || 0 >= strcc.length())
                throw new SAXException(
                        "fatal error at line " +
                        this.parser.getLineNumber() +
                        ", missing \"commitCount\" attribute");
            try {
                cc = Integer.parseInt(strcc);
            }
            catch (NumberFormatException e) {
                throw new SAXException(
                    "fatal error at line " +
                    this.parser.getLineNumber() +
                    ", invalid \"commitCount\" attribute value");
            }
            // The commit count is applied before the version is read, so a bad version still
            // leaves the commit count set on the server.
            this.server.setCommitCnt(cc);
            if (null == strver || 0 >= strver.length())
                throw new SAXException(
                        "fatal error at line " +
                        this.parser.getLineNumber() +
                        ", missing \"version\" attribute");
            try {
                version = Integer.parseInt(strver);
            }
            catch (NumberFormatException e) {
                throw new SAXException(
                    "fatal error at line " +
                    this.parser.getLineNumber() +
                    ", invalid \"version\" attribute value");
            }
	    try {
		this.server.setFormatVersion(version);
	    }
	    catch(OperationFailedException e) {
                throw new SAXException(
                    "fatal error at line " +
                    this.parser.getLineNumber() +
                    ", " + e.getMessage());
	    }
            // The server becomes current, so a top-level dir or object tag has no Node parent and
            // gets parent 0.
            this.current = this.server;
        }
        else if ("instanceInfo".equals(name)) {
            this.instanceInfo = new InstanceInfo();
            this.current = this.instanceInfo;
	    // The global variable array is created only on a full load.
	    if (!this.instanceInfoOnly)
		this.globalVars = new GlobalVarArray();
        }
        else if ("instanceInfoProperty".equals(name)) {
	    String key = attlist.getValue("name");
	    String val = attlist.getValue("value");
	    if (key == null) {
                throw new SAXException(
                    "fatal error at line " +
                    this.parser.getLineNumber() +
                    ", missing \"name\" attribute");
	    }
	    if (val == null) {
                throw new SAXException(
                    "fatal error at line " +
                    this.parser.getLineNumber() +
                    ", missing \"value\" attribute");
	    }
	    // A name with the global-variable prefix becomes a GlobalVar, with the prefix stripped and
	    // lastModified defaulting to now. Such names are skipped entirely in instance-info-only
	    // mode, and every other property goes to InstanceInfo.
	    if (key.startsWith("__GLOBAL_SUBSTITUTION_VARIABLE__")) {
		if (!this.instanceInfoOnly) {
		    String timestr = attlist.getValue("lastModified");
		    long now;
		    if (null == timestr || 0 >= timestr.length())
			now = System.currentTimeMillis();
		    else {
			try {
			    now = Long.parseLong(timestr);
			}
			catch (Exception e) {
			    throw new SAXException(
				"fatal error at line " +
				this.parser.getLineNumber() +
				", invalid \"lastModified\" attribute value");
			}
		    }
		    // A value starting with "#!" is decrypted. If decryption throws AXSecurityException,
		    // the value is kept as written.
		    if (val.startsWith("#!"))
			try { val = new String(ObfuscationEngine.decrypt(val)); } catch (AXSecurityException e) { }
		    GlobalVar gv = new GlobalVar(key.substring(StreamRepoServer.LENGTH_PREFIX_GLOBAL_SUBSTITUTION_VARIABLE),
						 val, null, now);
		    this.globalVars.put(gv, true);
		}
	    }
	    else {
		this.instanceInfo.setProperty(key, val);
	    }
        }
        else if ("bytes".equals(name)) {
            // The pair holds null until the end tag decodes the text collected in base64Data.
            BytePair retval = new BytePair(value, (byte[])null);

            this.base64Data = new StringBuffer();

            if (this.current instanceof Node)
                ((Node)this.current).data.addEntry(retval);
            else if (this.current instanceof Data)
                ((Data)this.current).addEntry(retval);
            this.current = retval;
        }
        else
            this.current = null;
    }

    public void endElement(String name) throws SAXException
    {
	if (name.equals("instanceInfo")) {
	    // The instance info goes to the server first. In instance-info-only mode the exception
	    // then stops the parser, and load catches it.
	    this.server.initInstanceInfo(this.instanceInfo);
	    if (this.instanceInfoOnly)
		throw new InstanceInfoParseCompleteException();
	    else {
		try {
		    // A NotAllowedException from the server is reported as a global variable with no name.
		    this.server.setGlobalVars(this.globalVars);
		}
		catch (NotAllowedException e) {
		    throw new SAXException(
			"fatal error at line " +
			this.parser.getLineNumber() +
			", Global variable with no name");
		}
	    }
	} else if (name.equals("bytes")) {
            // All text gathered by characters is decoded at once, so chunks the parser split apart
            // are joined before decoding.
            try {
                ((BytePair)this.current).value =
                    Base64.decodeString(this.base64Data.toString());
            }
            catch (Base64.FormatException e) {
                throw new SAXException(
                    "fatal error at line " +
                    this.parser.getLineNumber() +
                    ", bad base64 string");
            }
        }
        this.current = this.stack.pop();
    }

    public void characters(char[] ch, int start, int len) throws SAXException
    {
        // Text is only kept inside a bytes element. Each chunk has spaces, tabs, form feeds, CR
        // and LF trimmed from both ends before it is appended, so "  AAAA\n" adds "AAAA".
        // Whitespace inside a chunk is kept.
        if (this.current instanceof BytePair) {
            int i = start;

            while (0 < len &&
                   ((' ' == ch[start+len-1]) ||
                    ('\f' == ch[start+len-1]) ||
                    ('\t' == ch[start+len-1]) ||
                    ('\r' == ch[start+len-1]) ||
                    ('\n' == ch[start+len-1]))) {
                len -= 1;
            }

            while (0 < len &&
                   ((' ' == ch[start]) ||
                    ('\f' == ch[start]) ||
                    ('\t' == ch[start]) ||
                    ('\r' == ch[start]) ||
                    ('\n' == ch[start]))) {
                start += 1;
                len -= 1;
            }

            this.base64Data.append(ch, start, len);
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int len)
	throws SAXException
    {
    }

    public void processingInstruction(String target, String data)
	throws SAXException
    {
    }

    public void warning(SAXParseException e) throws SAXException
    {
        // Warnings are treated like errors. All three handlers throw, so any report from the
        // parser aborts the load with its line and column.
        throw new SAXException(
                "warning at line " +
                e.getLineNumber() +
                ", column " +
                e.getColumnNumber() +
                ", " + e.getMessage());
    }

    public void error(SAXParseException e) throws SAXException
    {
        throw new SAXException(
                "error at line " +
                e.getLineNumber() +
                ", column " +
                e.getColumnNumber() +
                ", " + e.getMessage());
    }

    public void fatalError(SAXParseException e) throws SAXException
    {
        throw new SAXException(
                "fatal error at line " +
                e.getLineNumber() +
                ", column " +
                e.getColumnNumber() +
                ", " + e.getMessage());
    }

    public void notationDecl(String name, String publicId, String systemId)
        throws SAXException
    {
    }

    public void unparsedEntityDecl( String name, String publicId,
                             String systemId, String notationName)
        throws SAXException
    {
    }

    SAXDriver parser;
    StringBuffer base64Data;
}
