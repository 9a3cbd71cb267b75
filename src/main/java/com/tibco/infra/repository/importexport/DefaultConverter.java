/*
 * Converts repository directory and object nodes into RepoXMLNode trees for export. convertDir
 * emits an element marked isDir with a globalName attribute, then converts each child object
 * through the converter that getConverter returns, which here is this same instance. convertObj
 * builds an element from the object's data Assoc, runs the wrapNode hook, sets globalName from the
 * element's final name and calls setNamespaces last. The convert*Value methods each turn one kind
 * of value (string, GlobalName, nested Assoc, bytes) into an element. The empty hooks and the
 * methods that return null do nothing here; subclasses such as EndpointNodeConverter override
 * them.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.tools.Base64;
import com.tibco.xml.schema.SmSchema;

import java.util.ArrayList;
import java.util.Iterator;

public class DefaultConverter extends Converter
{
	public DefaultConverter(RepoClient client) {
        super(client);
	}

    protected RepoXMLNode convertDir(RepoNode node, boolean includeHistory)
        throws RepoException
    {
        // Null and non-directory nodes are rejected first, because the cast to RepoDirNode further
        // down depends on it.
        if ((node == null) || ( !(node instanceof RepoDirNode)))
        {
            throw new RepoException("convertDir: not allowed when member mRepoNode is null or non-directory type repo node");
        }
        String name = node.getName().toString();
        ArrayList attrList = new ArrayList();
        attrList.add(new RepoXMLAttribute("isDir", new Boolean(true)));

        // The globalName attribute is the full name made relative to the node's relative name,
        // with export-path conversion turned off.
        String globalName = getRelativeName(name,
                                                 node.getRelativeName(), false);
        attrList.add(new RepoXMLAttribute("globalName", globalName));

        RepoXMLNode eldDir =null;
        try {
        	// If escaping the name fails, the failure is reported as a RepoException.
        	eldDir = new RepoXMLNode(Repo2XMLEscape.tokenNameEscape(node.getRelativeName()),
                                      null, attrList, null, null);
        } catch (ExportFailureException efe) {
        	throw new RepoException("convertDir: " + efe.getMessage());
        }

        Iterator childObjIt = ((RepoDirNode) node).getChildObjects(false,
            false);
        while (childObjIt.hasNext())
        {
            RepoNode child = (RepoNode) childObjIt.next();
            // getConverter lets a subclass pick a converter for each child; here it returns this,
            // so the whole subtree shares one converter and its state, and every child gets the
            // same includeHistory flag.
            Converter converter = getConverter(child, mClient);
            eldDir.appendChild(converter.convert(child, includeHistory));
        }
        return eldDir;
    }

    protected RepoXMLNode convertObj(RepoNode node,
                                               boolean includeHistory)
        throws RepoException
    {
        if ((node == null) || ( !(node instanceof RepoObjectNode)))
        {
            throw new RepoException("convertObj: not allowed when member mRepoNode is null or non-object type repo node");
        }
        RepoObjectNode objectNode = (RepoObjectNode) node;
        GlobalName globalName = node.getName();
        String name = globalName.toString();
        // A missing data Assoc is replaced by an empty one, so convertAssoc always receives a
        // non-null Assoc and the object still produces an element.
        Assoc data = objectNode.getData(includeHistory, false);
        if (data == null)
        {
            data = new Assoc();
        }
        // In this class prepareConvert returns null, so the root element has no attribute list
        // unless a subclass supplies one.
        ArrayList attrList = prepareConvert(node);

        RepoXMLNode root = null;
        try {
	        // For names deeper than two components, the element is named after component 2 instead
	        // of the relative name; for example, a four-component name uses its third component
	        // (index 2).
	        if (globalName.depth()>2) {
	        	root = new RepoXMLNode(Repo2XMLEscape.tokenNameEscape(globalName.nameAt(2)), null, attrList, null, null);
	        } else {
	        	root = new RepoXMLNode(Repo2XMLEscape.tokenNameEscape(node.getRelativeName()), null, attrList, null, null);
	        }
        } catch (ExportFailureException efe) {
        	throw new RepoException("convertObj: " + efe.getMessage());
        }
        // Data is converted before globalName is set, because value hooks can rename the node they
        // receive (EndpointNodeConverter calls setNodeName), and globalName is derived from root's
        // name as it stands afterwards.
        convertAssoc(data, root, name);

        wrapNode(root, node); // for element wrap

        String relativeName = getRelativeName(name,
                                             root.getNodeName(), false);
        root.setAttribute("globalName", relativeName);

        // setNamespaces runs last, so it sees the element name after convertAssoc and wrapNode; in
        // this class it does nothing.
        setNamespaces(root, node);
        return root;
    }

    /**
     * These defaults do nothing or return null; EndpointNodeConverter overrides reset, reorder,
     * getSchema, getStringTypeNodes, setNamespaces and convertStringValue.
     */
    protected ArrayList prepareConvert(RepoNode node) {
       return null;
    }

    protected void setNamespaces(RepoXMLNode root, RepoNode repoNode){
    }

    protected void wrapNode(RepoXMLNode root, RepoNode repoNode) {
    }

	protected void reorder(RepoXMLNode element, boolean innerOnly)
	{
	}

    protected void reset() {
    }

    protected ArrayList getStringTypeNodes() {
    	return null;
    }

    protected SmSchema getSchema() {
    	return null;
    }

    protected Converter getConverter(RepoNode rNode, RepoClient client) {
    	return this;
    }

    protected RepoXMLNode convertStringValue(String elementName,
            RepoXMLNode repoXMLNode, String name, String value)
    {
    	// A plain string becomes a text-only element with no attributes; repoXMLNode and name are
    	// ignored here.
    	return new RepoXMLNode(elementName, value, null, null, null);
    }

    protected RepoXMLNode convertGlobalNameValue(String elementName,
                                                          RepoXMLNode repoXMLNode,
                                                          String name,
                                                          GlobalName gvalue) throws RepoException
{

    ArrayList attrList = new ArrayList();

    boolean isRef = isObjectNode(gvalue);
    Boolean refBool = new Boolean(isRef);
    attrList.add(new RepoXMLAttribute("isRef", refBool));

    String value = null;
    // Local references use toString() and all others use toString(false). The result is interned,
    // so the == test against the literal below compares contents, because string literals are
    // interned too.
    if(mClient.isLocalRef(gvalue))
        value = gvalue.toString().intern();
    else
        value = gvalue.toString(false).intern();

    // This value is written with a leading slash and skips the relative-name mapping and the type
    // attributes.
    if(value == "NodeUnAuthorizedTosee")
            return new RepoXMLNode(elementName, "/"+value, attrList,
                                 null, null);

    String relativeName = RepoMapping.getRelativeName(value,
                                                 elementName,
                                                 true);
    // relativeName != value is a reference test, so the type checks apply only when
    // getRelativeName returned a different String object. Component 2 of the reference becomes the
    // type when the value has a union prefix, or a sequence prefix that does not match
    // *sequence[*].
    if ((relativeName != value) &&
        RepoMapping.isPartOfRefSDKType(elementName))
    {
        if (RepoMapping.hasAeUnionPrefix(value) ||
            (RepoMapping.hasAeSequencePrefix(value) &&
             !RepoMapping.match(value, "*sequence[*]")))
        {
            String dotType = gvalue.nameAt(2);
            attrList.add(new RepoXMLAttribute("type", dotType));
        }
    }

    // Element names that are part of a load URL also get component 2 as their type, under the same
    // reference-inequality test.
    if ((relativeName != value) &&
        RepoMapping.isPartOfRefSDKLoadUrl(elementName))
    {
        attrList.add(new RepoXMLAttribute("type", gvalue.nameAt(2)));
    }

    return new RepoXMLNode(elementName, relativeName, attrList, null,
                           null);
}

    protected RepoXMLNode convertAssocValue(String elementName,
                                                     RepoXMLNode repoXMLNode,
                                                     String name,
                                                     Assoc avalue) throws RepoException
{
    RepoXMLNode assocNode = new RepoXMLNode(elementName, null, null, null, null);
    // A non-empty Assoc is converted into children of assocNode. An empty one instead gets
    // isEmptyAssoc=true rather than being left as a bare element.
    if (avalue.getCount() > 0)
    {
        convertAssoc(avalue, assocNode, name);
    }
    else
    {
        assocNode.setAttribute("isEmptyAssoc", new Boolean(true));
    }

    return assocNode;
}

    protected RepoXMLNode convertBytesValue(String elementName,
                                                     RepoXMLNode repoXMLNode,
                                                     String name,
                                                     byte[] bvalue)
{
    ArrayList attrList = new ArrayList();
    attrList.add(new RepoXMLAttribute("isBytes", new Boolean(true)));
    // Binary values are written as Base64 text and flagged isBytes=true, which sets them apart
    // from string elements.
    return new RepoXMLNode(elementName, Base64.encode(bvalue), attrList, null,
                           null);
}

    /**
     * convertDir and convertObj call this overridable method, but convertGlobalNameValue calls
     * RepoMapping directly.
     */
    protected String getRelativeName(String fullName, String relativeName, boolean converExportPath) {
        return RepoMapping.getRelativeName(fullName, relativeName, converExportPath);
    }
}
