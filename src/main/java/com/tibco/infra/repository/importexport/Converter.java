package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.xml.schema.SmDataComponent;
import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmSupport;
import com.tibco.xml.schema.SmType;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public abstract class Converter implements ImportExportPolicy
{
    ///////////////////////////////////////////////
    /////////////  Public Interfaces ///////////////
    ///////////////////////////////////////////////

    protected abstract void reset();
    protected abstract RepoXMLNode convertDir(RepoNode repoNode, boolean uuidOnly) throws RepoException;
    protected abstract RepoXMLNode convertObj(RepoNode repoNode, boolean uuidOnly) throws RepoException;
    protected abstract void setNamespaces(RepoXMLNode xmlNode, RepoNode node);
    protected abstract void wrapNode(RepoXMLNode xmlNode, RepoNode node);
    protected abstract Converter getConverter(RepoNode node, RepoClient client);

    // notify all used builtin namespaces
    protected abstract ArrayList prepareConvert(RepoNode repoNode);

    /**
     * Reorder xmlNode according to its packageNamespace.
     * @param xmlNode   the node to be reordered
     * @param uuidOnly  a flag indicating whether export only UUID
     */
    protected abstract void reorder(RepoXMLNode xmlNode, boolean uuidOnly);

    /**
     * Some fields are String in repo nodes, but actually they are reference type.
     * That is to say, they are actually references to some other object, in string format.
     * We call them as String appeared as reference value.
     * @return a list of RepoXMLNode whose string values may have to be exported as references.
     */
    protected abstract ArrayList getStringTypeNodes();

    protected abstract SmSchema getSchema();

    protected abstract String getRelativeName(String refName, String currentName, boolean isAE1);

    ///////////////////////////////////////////////
    ////////// Public Protected Constants /////////
    ///////////////////////////////////////////////

    protected static final String EOL = System.getProperty("line.separator");

    ///////////////////////////////////////////////
    /////////////// Protected Methods /////////////
    ///////////////////////////////////////////////

    protected abstract RepoXMLNode convertGlobalNameValue(String nodeName, RepoXMLNode parentNode,
                                                          String globalName, GlobalName value) throws RepoException;

    protected abstract RepoXMLNode convertStringValue(String nodeName, RepoXMLNode parentNode,
                                                      String globalName, String value);

    protected abstract RepoXMLNode convertAssocValue(String nodeName, RepoXMLNode parentNode,
                                                     String globalName, Assoc value) throws RepoException;

    protected abstract RepoXMLNode convertBytesValue(String nodeName, RepoXMLNode parentNode,
                                                     String globalName, byte[] value);

    ///////////////////////////////////////////////
    /////////// Protected Variables ///////////////
    ///////////////////////////////////////////////
    protected static PrintStream out = null;
    protected static SmType GLOBAL_NAME_REF_TYPE;
    protected static SmType SCHEMA_GLOBAL_NAME_REF_TYPE;

    protected RepoClient mClient = null;

    public Converter(RepoClient client)
    {
        mClient = client;
    }

    /**
     * Convert a repository node as specified to RepoXMLNode.
     * A repository node contains Assoc, with the field values being GlobalName, String, byte[], or Assoc.
     *
     * @param repoNode  the node to convert
     * @param uuidOnly  passed on to the object or directory conversion
     * @throws RepoException
     */
    public RepoXMLNode convert(RepoNode repoNode, boolean uuidOnly) throws RepoException
    {
        // Clears per-conversion state first, because one converter instance may be reused for
        // several nodes.
        reset();

        RepoXMLNode xmlNode;
        // Object nodes and directory nodes have separate conversions; anything not a
        // RepoObjectNode is treated as a directory.
        if (repoNode instanceof RepoObjectNode)
            xmlNode = convertObj(repoNode, uuidOnly);
        else
            xmlNode = convertDir(repoNode, uuidOnly);

        // Reordering always runs with false here, whatever uuidOnly was passed to the conversion.
        reorder(xmlNode, false);

        // Runs after reordering, so the string nodes are checked against the final tree; the tree
        // is changed in place and the same root is returned.
        attemptFixWrongStringData(repoNode, xmlNode, this.getSchema(), this.getStringTypeNodes());

        return xmlNode;
    }

    /**
     * convert Assoc to xml/adom
     * @param assoc     The assoc object
     * @param root      XMLAdom as container for the root
     * @param globalName The global name of Assoc
     */
    protected void convertAssoc(Assoc assoc, RepoXMLNode root, String globalName)
            throws RepoException
    {
        String name;
        String type;
        RepoXMLNode subNode = null;
        String tokenName;
        boolean isWrongName;
        for (int i = 0; i < assoc.getCount(); i++ )
        {
            Object value = null;
            AssocPair pair = assoc.getNth(i);

            value = pair.getValue();
            name = pair.getName();
            type = pair.getType();
            // The child's global name is built from the raw field name, not the escaped tag name.
            String newGlobalName = globalName + "/" + name;
            tokenName = null;
            isWrongName = false;
            try
            {
                tokenName = Repo2XMLEscape.tokenNameEscape(name);
            }
            catch (ExportFailureException e)
            {
                // A name that cannot be escaped still produces an element under this placeholder
                // tag, so no field is dropped; the real name goes into an attribute below.
                tokenName = "IllegalCharacter";
                isWrongName = true;
            }

            if (value == null)
            {
                // A null value keeps only its declared type, recorded as a marker attribute by
                // convertNullValue.
                subNode = convertNullValue(tokenName, type);
            }
            else if (value instanceof Assoc)
            {
                subNode = convertAssocValue(tokenName, root, newGlobalName, (Assoc)value);

            }
            else if (value instanceof String)
            {
                subNode = convertStringValue(tokenName, root, newGlobalName, (String)value);

            }
            else if (value instanceof byte[])
            {
                subNode = convertBytesValue(tokenName, root, newGlobalName, (byte[])value);

            }
            else if (value instanceof GlobalName)
            {
                subNode = convertGlobalNameValue(tokenName, root, newGlobalName, (GlobalName)value);

            }
            else
                throw new RepoException("Unknown Assoc value type");

            // Only set when escaping failed, so that the original field name is kept with the
            // placeholder tag.
            if (isWrongName)
            {
                // keep the original name that could not be escaped
                subNode.setAttribute("origName", name);
            }
            // Children are appended in Assoc order; any later ordering is left to reorder.
            root.appendChild(subNode);
        }
    }

    /**
     * Builds an empty element for a null field. The marker attribute tells an importer whether the
     * missing value was a reference, an empty assoc or bytes; any other type gets a bare element.
     * type must not be null.
     */
    protected RepoXMLNode convertNullValue(String nodeName, String type)
    {
        RepoXMLNode parentNode;

        // Identity comparison works because intern() returns the same instance as the interned
        // string literal.
        if (type.intern() == "GlobalName")
        {
            ArrayList refAttrs = new ArrayList();
            RepoXMLAttribute refAttr = new RepoXMLAttribute("isRef", new Boolean(true));
            refAttrs.add(refAttr);
            parentNode = new RepoXMLNode(nodeName, null, refAttrs, null, null);
        }
        else if (type.intern() == "assoc")
        {
            ArrayList refAttrs = new ArrayList();
            RepoXMLAttribute refAttr = new RepoXMLAttribute("isEmptyAssoc", new Boolean(true));
            refAttrs.add(refAttr);
            parentNode = new RepoXMLNode(nodeName, null, refAttrs, null, null);
        }
        else if (type.intern() == "byte[]")
        {
            ArrayList refAttrs = new ArrayList();
            RepoXMLAttribute refAttr = new RepoXMLAttribute("isBytes", new Boolean(true));
            refAttrs.add(refAttr);
            parentNode = new RepoXMLNode(nodeName, null, refAttrs, null, null);
        }
        else
        {
            parentNode = new RepoXMLNode(nodeName, null, null, null, null);
        }
        return parentNode;
    }


    /**
     * If the specified object name is a dir node, return false.
     * If it's an object node or doesn't exist in repository, return true.
     *
     * @throws RepoException
     */
    protected boolean isObjectNode(GlobalName value) throws RepoException
    {
        // This marker name and a missing client both count as objects, because the node cannot be
        // looked up.
        if (value.toString().intern() == "NodeUnAuthorizedTosee" ||
                (mClient == null))
            return true;

        try
        {
            // A node that is missing, or whose lookup fails, is treated as an object, not a
            // directory; only a node actually found as a RepoDirNode returns false.
            RepoNode nodeObj = mClient.getNode(value, false, false, false, false);
            if (nodeObj == null)
                return true;

            if (nodeObj instanceof RepoDirNode)
                return false;
            else
                return true;
        }
        catch (NodeNotFoundException e)
        {
            return true;
        }
        catch (OperationFailedException e)
        {
            return true;
        }
    }

    /**
     * Reorder an XMLAdom's children in a specified order. The children are ordered by an array. The tag listed first
     * goes first. If a child's tag does not appear in the ordering array, all such children are going to the end in
     * order.
     *
     * @param xmlNode           container for the parent
     * @param reorderArray      the tag names in that order. The 0th element goes the first, and so forth.
     */
    protected void reorderElement(String[] reorderArray, RepoXMLNode xmlNode, final boolean isAE1)
    {
        int childCount = xmlNode.getChildCount();
        if (childCount == 0)
            return;         // process only when I have children.

        int totalLength = 0;
        int[] recordArray = null; // keep unmodified order of nodes
        int[] sortArray = null;   // sorted copy of the orders
        RepoXMLNode[] newChildArray = null;
        ArrayList[] childrenArrays = null; // hold all children of one common order


        if (reorderArray != null)
        {
            totalLength = reorderArray.length;
            recordArray = new int[childCount];
            sortArray = new int[childCount];
            // One more group than there are tags, to hold the children whose tag is not listed.
            childrenArrays = new ArrayList[totalLength + 1];
            for (int i = 0; i < childrenArrays.length; i++)
                childrenArrays[i] = new ArrayList();
        }

        int index = 0;
        int position = 0;
        // fill in all children adoms to 1st, 2nd, or more arrays
        for (RepoXMLNode child = xmlNode.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (reorderArray != null)
            {
                index = RepoMapping.search(reorderArray, child.getNodeName(), isAE1);
                // Unlisted tags map to the extra last group.
                if (index < 0)
                    index = totalLength;

                sortArray[position] = index;
                recordArray[position++] = index;

                // put the child <xxx> to the element with the tag name <xxx> in the ordering array
                childrenArrays[index].add(child);
            }
        }

        if (reorderArray == null)
            return;

        // see if the order is right already. If yes, return directly.
        Arrays.sort(sortArray);
        boolean rightOrder = true;
        for (int j = 0; j < recordArray.length; j++)
        {
            if (recordArray[j] != sortArray[j])
            {
                rightOrder = false;
                break;
            }
        }
        if (rightOrder)
            return;

        // Collect the children group by group in the order of the ordering array.
        newChildArray = new RepoXMLNode[childCount];
        index = 0;
        for (int i = 0; i < childrenArrays.length; i++)
        {
            for (int j = 0; j < childrenArrays[i].size(); j++)
            {
                newChildArray[index++] = (RepoXMLNode)childrenArrays[i].get(j);
            }
        }

        // re-link the children in the new order
        xmlNode.mFirstChild = newChildArray[0];
        RepoXMLNode currentChild = xmlNode.mFirstChild;
        for (int i = 1; i < newChildArray.length; i++)
        {
            if (currentChild != null)
            {
                currentChild.mNextSibling = newChildArray[i];
                currentChild = currentChild.mNextSibling;
                currentChild.mNextSibling = null;
            }
        }
    }

    /**
     * Reorder an XMLAdom's children recursively in a specified order. The children are ordered by an array. The tag listed first
     * goes first. If a child's tag does not appear in the ordering array, all such children are going to the end in
     * order.
     */
    protected void reorderElementRecursively(String[] reorderArray, RepoXMLNode xmlNode, final boolean uuidOnly)
    {
        int childCount = xmlNode.getChildCount();
        if (childCount == 0)
            return;         // process only when I have children.

        int totalLength = 0;
        int[] recordArray = null; // keep unmodified order of nodes
        int[] sortArray = null;   // sorted copy of the orders
        RepoXMLNode[] newChildArray = null;
        ArrayList[] childrenArrays = null; // hold all children of one common order

        if (reorderArray != null)
        {
            totalLength = reorderArray.length;
            recordArray = new int[childCount];
            sortArray = new int[childCount];
            childrenArrays = new ArrayList[totalLength + 1];
            for (int i = 0; i < childrenArrays.length; i++)
                childrenArrays[i] = new ArrayList();
        }

        int index = 0;
        int position = 0;
        for (RepoXMLNode child = xmlNode.getFirstChild(); child != null; child = child.getNextSibling())
        {
            // re-order recursively
            this.reorder(child, uuidOnly);

            if (reorderArray != null)
            {
                index = RepoMapping.search(reorderArray, child.getNodeName(), uuidOnly);
                if (index < 0)
                    index = totalLength;

                sortArray[position] = index;
                recordArray[position++] = index;

                // put the child <xxx> to the element with the tag name <xxx> in the ordering array
                childrenArrays[index].add(child);
            }
        }

        if (reorderArray == null)
            return;

        // see if the order is right already. If yes, return directly.
        Arrays.sort(sortArray);
        boolean rightOrder = true;
        for (int j = 0; j < recordArray.length; j++)
        {
            if (recordArray[j] != sortArray[j])
            {
                rightOrder = false;
                break;
            }
        }
        if (rightOrder)
            return;

        // Collect the children group by group in the order of the ordering array.
        newChildArray = new RepoXMLNode[childCount];
        index = 0;
        for (int i = 0; i < childrenArrays.length; i++)
        {
            for (int j = 0; j < childrenArrays[i].size(); j++)
            {
                newChildArray[index++] = (RepoXMLNode)childrenArrays[i].get(j);
            }
        }

        // re-link the children in the new order
        xmlNode.mFirstChild = newChildArray[0];
        RepoXMLNode currentChild = xmlNode.mFirstChild;
        for (int i = 1; i < newChildArray.length; i++)
        {
            if (currentChild != null)
            {
                currentChild.mNextSibling = newChildArray[i];
                currentChild = currentChild.mNextSibling;
                currentChild.mNextSibling = null;
            }
        }
    }

    /**
     * Some fields are String in repo nodes, but actually they are reference type.
     * That is to say, they are actually references to some other object, in string format.
     * We call them as String appeared as reference value.
     * We must convert them explicitly.
     * @param repoNode      this is the root repo node
     * @param exportAdom    this is the root xml node
     * @param mSchema       schema to search with
     * @param stringTypeNodes the RepoXMLNode elements whose string values are checked
     *
     * @throws RepoException
     */
    protected void attemptFixWrongStringData(RepoNode repoNode, RepoXMLNode exportAdom,
                                             SmSchema mSchema, ArrayList stringTypeNodes)
            throws RepoException
    {
        // With no schema, or no list of candidates, nothing is checked.
        if (mSchema == null || stringTypeNodes == null)
            return;

        int size = stringTypeNodes.size();
        RepoXMLNode subNode;
        for (int i = 0; i < size; i++)
        {
            subNode = (RepoXMLNode)stringTypeNodes.get(i);
            attemptStringToReferenceConvert(repoNode, exportAdom, mSchema, subNode);
        }
    }

    protected RepoXMLNode attemptStringToReferenceConvert(RepoNode repoNode, RepoXMLNode exportAdom,
                                                          SmSchema mSchema, RepoXMLNode xmlNode)
            throws RepoException
    {
        // The element's XPath locates its schema component; elements the schema does not describe
        // are left unchanged.
        String xPath = xmlNode.getXPath();
        try
        {
            SmDataComponent component = SmSupport.getComponentByPath(mSchema, xPath);
            if (component == null)
                return xmlNode;

            // Types are compared by identity with the ones loaded from the "Repository" schema.
            if (component.getType() != GLOBAL_NAME_REF_TYPE &&
                component.getType() != SCHEMA_GLOBAL_NAME_REF_TYPE)
                return xmlNode;

            String referencedName = xmlNode.getNodeValue();
            // Only absolute names are looked up; a relative string is logged as not fixed and left
            // as a plain string.
            if (mClient != null && referencedName != null && referencedName.startsWith("/"))
            {
                try
                {
                    // The lookup only checks that the node exists; the result is not used. If the
                    // node is not found, the string stays plain and a not-fixed warning is logged.
                    mClient.getNode(new GlobalName(referencedName), false, false, false, false);
                    xmlNode.setAttribute("isRef", new Boolean(true));
                    logAttemptStringToReferenceConvert(true, exportAdom.getNodeName(),
                                             repoNode.getName().toString(), xmlNode.getNodeName(), xmlNode.getNodeValue());
                    return xmlNode;
                }
                catch (NodeNotFoundException e)
                {
                    logAttemptStringToReferenceConvert(false, exportAdom.getNodeName(),
                                             repoNode.getName().toString(), xmlNode.getNodeName(), xmlNode.getNodeValue());
                }
            }
            else
            {
                logAttemptStringToReferenceConvert(false, exportAdom.getNodeName(),
                                         repoNode.getName().toString(), xmlNode.getNodeName(), xmlNode.getNodeValue());
            }
        }
        catch (SmException e)
        {
        }

        return xmlNode;
    }

    /**
     * load ordering table
     */
    static HashMap loadOrderingTable(String namespace) throws ExportFailureException
    {
        if (RepoOrderingTable.namespaceToOrderingMap.get(namespace) == null)
            RepoOrderingTable.load(namespace);

        return (HashMap)RepoOrderingTable.namespaceToOrderingMap.get(namespace);
    }

    /**
     * The log file is opened only when tracing is on; otherwise out stays null and log writes
     * nothing. If the file cannot be created, output goes to System.out.
     */
    static void openLogFile()
    {
        if (mConverterTrace.on)
        {
            try
            {
                out = new PrintStream(new FileOutputStream("export.log"));
            }
            catch (FileNotFoundException e)
            {
                if (mConverterTrace.on)
                    mConverterTrace.trace("No export log file is created");
                out = System.out;
            }
        }
    }

    /**
     * No-op while no log stream is open.
     */
    static void log(String msg)
    {
        if (out != null)
            out.println(msg);
    }

    /**
     * Writes a warning such as "Warning: Bad data not fixed <n>v<n> in element <e globalName=t>
     * ..." for a string field whose schema type is a reference.
     */
    static void logAttemptStringToReferenceConvert(final boolean isFixed,
                                                   final String exportAdom,
                                                   final String txnName,
                                                   final String name,
                                                   final String value)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Warning: Bad data");
        if (!isFixed)
        {
            buffer.append(" not");
        }
        buffer.append(" fixed ");
        buffer.append("<").append(name).append(">")
                .append(value)
                .append("<").append(name).append(">");

        buffer.append(" in element <").append(exportAdom).
                append(" globalName=").append(txnName).append(">" );
        buffer.append(" should be reference value, but encounter string value");
        log(buffer.toString());
    }

    /**
     * If the schema cannot be loaded, both reference types are set to null.
     */
    static void loadGlobalRefTypesFromSchema()
    {
        try
        {
            SmSchema schema = SchemaLoader.get("Repository");
            GLOBAL_NAME_REF_TYPE = (SmType)schema.getComponent(0,
                                          "globalNameRefType");
            SCHEMA_GLOBAL_NAME_REF_TYPE = (SmType)schema.getComponent(0,
                                          "schemaGlobalNameRefType");
        } catch (ExportFailureException e)
        {
            if (mConverterTrace.on)
                mConverterTrace.trace(e.toString());

            GLOBAL_NAME_REF_TYPE = null;
            SCHEMA_GLOBAL_NAME_REF_TYPE = null;
        }
    }

    /**
     * Formats each tag and its ordering values on a line of its own, for tracing; an entry with no
     * value array prints "null".
     */
    static String debugOrderingTable(HashMap ordering)
    {
        if (ordering == null)
            return null;

        StringBuffer buffer = new StringBuffer();

        String[] tags = new String[ordering.size()];
        ordering.keySet().toArray(tags);

        for (int i = 0; i < tags.length; i++)
        {
            buffer.append(tags[i]);
            buffer.append(" = ");
            String[] values = (String[])ordering.get(tags[i]);
            if (values != null)
            {
                for (int j = 0; j < values.length; j++)
                {
                    buffer.append(values[j]);
                    buffer.append(" ");
                }
            }
            else
            {
                buffer.append((String)null);
            }
            buffer.append(EOL);
        }
        return buffer.toString();
    }

    ///////////////////////////////////////////////
    //////////////////// Tracing //////////////////
    ///////////////////////////////////////////////
    
    static RepoTraceType mConverterTrace = new RepoTraceType("ImportExportAPI");

    ///////////////////////////////////////////////
    //////////// static initializer ///////////////
    ///////////////////////////////////////////////

    static
    {
        // The trace type is registered before the other steps, because both check
        // mConverterTrace.on; the field is initialized before this block because it appears
        // earlier in the class.
        RepoTrace.register(mConverterTrace);
        loadGlobalRefTypesFromSchema();
        openLogFile();
    }


}
