/*
 * Rebuilds repository data from an XML adom tree during import. toDirOrAssoc walks the tree and
 * uses classifyAdom to sort each element into an object, a directory, or a directory holding
 * further elements, filling the caller's map as it goes. toAssoc turns one element into an Assoc:
 * it reads attributes into state flags inherited from ADOM2RepoConverter, then either returns
 * early on a #value entry or appends each child element as a field, recursing into nested
 * elements. The flags are instance state that an attribute sets and the following #value clears,
 * so an element's attributes must come before its value.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.tools.Base64;
import com.tibco.xml.adom.Adom;

import java.util.HashMap;
import java.util.Iterator;

public class DefaultAdom2RepoConverter extends ADOM2RepoConverter
{
    @Override
    protected void toDirOrAssoc(Adom adom, String logicName, HashMap map)
            throws ImportFailureException
    {
        // get a dir or assoc, put in the mapping
        switch (classifyAdom(adom))
        {
            // The object's name is only known once toAssoc has read its globalName attribute into
            // mCurrentRepoName, so the map key is built after the call. The logic name and adom
            // are stored first so that relative names inside the object can be resolved against
            // it.
            case 0: // assoc
                mCurrentLogicObjectName = logicName;
                mCurrentAdom = adom;
                Assoc assoc = (Assoc)toAssoc(adom, logicName);
                map.put(new GlobalName(mCurrentRepoName), assoc);
                break;
            // For a directory element, toAssoc returns through the isDir flag and #value a
            // GlobalName built from its globalName attribute; that becomes the key, with a null
            // value.
            case 1: // dir
                map.put(toAssoc(adom, logicName), null);
                break;
            default: // dir with child elements
                // getContent yields alternating name and value entries, so each pass reads two
                // items. Only child adoms are recursed into; text entries are ignored.
                Iterator keys = adom.getContent(null);
                for (; keys.hasNext();)
                {
                    String childLogicName = (String)keys.next();
                    Object value = keys.next();
                    if (value instanceof Adom)
                        toDirOrAssoc((Adom)value, childLogicName, map);
                }
                break;
        }
    }

    @Override
    protected Object toAssoc(Adom adom, String logicName)
            throws ImportFailureException
    {
        // Passes a null repoName; the element's own globalName attribute then supplies repoName
        // for its children.
        return toAssoc(adom, logicName, null);
    }

    @Override
    protected Object toAssoc(Adom adom, String logicName, String repoName)
            throws ImportFailureException
    {
        // nulls are not interned.
        if (logicName != null)
            logicName = logicName.intern();
        if (repoName != null)
            repoName = repoName.intern();

        Assoc assoc = new Assoc();

        // Drops a namespace prefix, so "ns:part" becomes "part". The result is interned again
        // because later checks compare with ==.
        if (logicName.indexOf(':') != -1)
            logicName = logicName.substring(
                    logicName.indexOf(':') + 1,
                    logicName.length()).intern();

        // a standard AE endpoint part records its role
        if (RepoMapping.isPartOfAeEndpoint(logicName) &&
                RepoMapping.isStandardEndpointAdom(adom))
        {
            // The first letter is upper-cased, so a part named "abc" is stored with role "Abc".
            assoc.append(
                    "role",
                    logicName.substring(0, 1).toUpperCase() +
                            logicName.substring(1));
        }
        Iterator keys = adom.getContent(null);
        for (; keys.hasNext();)
        {
            String childLogicName = (String)keys.next();   // xxx or @yyy
            // Interning lets the branches below compare names with ==; a string that was not
            // interned would match none of them.
            childLogicName = childLogicName.intern();   // xxx or @yyy
            Object value = keys.next();  // text value or child adom.
            if (childLogicName.charAt(0) == '@')
            { // Process Adom attributes
                String attributeName =
                        childLogicName.substring(1).intern();

                // Namespace declarations are not repository fields.
                if (attributeName.startsWith("xmlns"))
                    continue;

                // deserialize attributes that represent repo non-string
                // object class/property values
                if (attributeName == "origName" &&
                        logicName == "IllegalChar")
                {
                    // The parent reads origName when it appends this element, so the name is not
                    // stored here as a field as well.
                    continue;
                }
                else if (attributeName == "isBytes")
                {
                    mCurrentIsBytes = true;
                }
                else if (attributeName == "isDir")
                {
                    mCurrentIsDir = true;
                }
                else if (attributeName == "isEmptyAssoc")
                {
                    mCurrentIsEmptyAssoc = true;
                }
                else if (attributeName == "isRef")
                {
                    // An isRef value of "false" sets mCurrentIsDir, so the #value branch records
                    // the reference through appendRefDirs.
                    mCurrentIsDir = ((String)value).intern() == "false";
                    mCurrentIsRef = true;
                }
                else if (attributeName == "globalName")
                {
                    if (mShortenedNameTrace.on)
                    {
                        mShortenedNameTrace.trace(
                                "before = " + (String)value + " " +
                                        logicName + " " + mCurrentLogicObjectName);
                        mShortenedNameTrace.trace(
                                "after = " + RepoMapping.getAbsoluteName((String)value,
                                        logicName, mCurrentLogicObjectName, mCurrentAdom, adom, false));
                    }
                    mCurrentRepoName =
                            RepoMapping.getAbsoluteName((String)value,
                                                        logicName, mCurrentLogicObjectName,
                                                        mCurrentAdom, adom, false);
                    // Check the obj's name
                    if (!mCurrentRepoName.startsWith("/") &&
                            !mCurrentRepoName.startsWith("tibcr://"))
                    {
                        throw new ImportFailureException(
                                5,
                                "getAbsoluteNameError: don't know how to get absolute name from relative name " + value);
                    }
                    repoName = mCurrentRepoName.intern();
                }
                else
                { // handle normal adom attributes
                    // handle round-trip special type
                    if (RepoMapping.isScalarElement(logicName))
                    {
                        // For scalar elements the name attribute is stored under the field "type".
                        if (attributeName == "name")
                            assoc.append("type", (String)value);
                        else
                            assoc.append(attributeName, (String)value);
                    }
                    else if (RepoMapping.isClassElement(logicName) ||
                            RepoMapping.isUnionElement(logicName) ||
                            RepoMapping.isSeqElement(logicName) ||
                            RepoMapping.isAssociationElement(logicName))
                    {
                        // For these elements the objectType field holds the element's own logic
                        // name, not the attribute's value.
                        if (attributeName == "name")
                            assoc.append("objectType", logicName);
                        else
                            assoc.append(attributeName, (String)value);
                    }    // end of else if
                    else
                        assoc.append(attributeName, (String)value);
                }
            } // end of if (childLogicName.charAt(0) == '@')
            else if (childLogicName == "#text")
            {
            } // Skip over indent text
            else if (childLogicName == "#value")
            {
                // the text value is a reference, bytes, a dir, an empty assoc or a simple value
                if (mCurrentIsRef)
                {
                    // Each flag is cleared as it is consumed, because the fields outlive this call
                    // and would otherwise affect the next element.
                    mCurrentIsRef = false;
                    // An empty reference returns null and also clears the directory flag, so the
                    // flag does not carry over to the next reference.
                    if (((String)value).intern() == "")
                    {
                        // an empty Value, not existing
                        mCurrentIsDir = false;
                        return null;
                    }
                    if (mShortenedNameTrace.on)
                    {
                        mShortenedNameTrace.trace("before = " + (String)value +
                                " " + logicName + " " + mCurrentLogicObjectName);
                        mShortenedNameTrace.trace("after = " + RepoMapping.getAbsoluteName((String)value,
                                logicName, mCurrentLogicObjectName, mCurrentAdom, adom, true));
                    }
                    // Unlike the globalName attribute, this resolves with the last argument true.
                    String globalName = RepoMapping.getAbsoluteName((String)value,
                            logicName, mCurrentLogicObjectName, mCurrentAdom, adom, true);
                    if (mCurrentIsDir)
                    {
                        this.appendRefDirs(globalName);
                        mCurrentIsDir = false;
                    }
                    if (!globalName.startsWith("/") && !globalName.startsWith("tibcr://"))
                    {
                        throw new ImportFailureException(
                                5,
                                "getAbsoluteNameError: don't know how to get absolute name from relative name " + value);
                    }
                    return new GlobalName(globalName);
                }
                else if (mCurrentIsBytes)
                {
                    mCurrentIsBytes = false;
                    try
                    {
                        // Bytes were exported as Base64 text; a decoding error becomes an
                        // ImportFailureException with code 5.
                        return Base64.decodeString((String)value);
                    }
                    catch (Base64.FormatException e)
                    {
                        throw new ImportFailureException(
                                5,
                                "in decoding bytes " + logicName + e.toString());
                    }
                }
                else if (mCurrentIsDir)
                {
                    mCurrentIsDir = false;
                    // A directory element's value is its own resolved name, not its text.
                    return new GlobalName(mCurrentRepoName);
                }
                else if (mCurrentIsEmptyAssoc)
                {
                    mCurrentIsEmptyAssoc = false;
                    // Returns the assoc holding only the attributes appended so far.
                    return assoc;
                }
                else if (adom.getValue("@xmlns") != null &&
                        value instanceof String)
                { // a simple value like xs:byte
                    // A typed simple value returns the bare string, unless attributes have already
                    // added fields, in which case the assoc carries them. If no branch here
                    // returns, the loop moves on to the next entry.
                    if (assoc.getCount() == 0)
                        return (String)value;
                    else
                        return assoc;
                }
            }
            else
            {
                // process elements
                String childRepoName = repoName + "/" + childLogicName;
                // childRepoName builds the child's repository path, so repoName "/a" and child "b"
                // give "/a/b". It is matched against patterns below and passed down to nested
                // calls.
                String fieldName;
                // Two repository field names are restored when the path matches their patterns.
                // "endpointClass" under an AE endpoint becomes "class", and any tx*ControlPool
                // under txControls becomes "txControlPool".
                if ((childLogicName == "endpointClass") &&
                        RepoMapping.match(childRepoName,
                                "/tibco/public/association/ae/*/endpoint/endpointClass"))
                {
                    fieldName = "class";
                }
                else if (childLogicName.endsWith("ControlPool") &&
                        RepoMapping.match(childRepoName,
                                "/tibco/private/adapter/*/txControls/tx*ControlPool"))
                {
                    fieldName = "txControlPool";
                }
                else
                {
                    // All other names undo the token escaping applied on export.
                    fieldName = Repo2XMLEscape.tokenNameEscapeReverse(childLogicName);
                }

                if (value instanceof String)
                {
                    if (logicName.endsWith("ControlPool") &&
                            childLogicName == "name")
                    {
                        // A ControlPool element's name child also adds controlType, derived from
                        // repoName, ahead of the name field.
                        assoc.append("controlType", RepoMapping.getTxControlElementNameRevert(repoName));
                    }
                    assoc.append(fieldName, (String)value);
                }
                else if (value instanceof Adom)
                {
                    Adom childAdom = (Adom)value;
                    // An element escaped as IllegalChar is stored under its origName attribute, so
                    // the field gets back its original name.
                    if (childLogicName == "IllegalChar" && null != childAdom.getValue("@origName"))
                    {
                        assoc.append(childAdom.getValue("@origName"),
                                toAssoc(childAdom, childLogicName, childRepoName));
                    }
                    else
                    {
                        assoc.append(fieldName,
                                toAssoc(childAdom, childLogicName, childRepoName));
                    }
                }
            }    // end of else process elements
        }    // end of keys loop

        // Reached when no #value entry returned early; the assoc holds attributes and child fields
        // in document order.
        return assoc;
    }

    // returns 0 if there is no isDir attribute before the first element,
    // 1 for an isDir adom without child elements, 2 for an isDir adom with child elements
    private int classifyAdom(Adom adom)
    {
        // Scanning stops at the first child element, so only leading attributes count. For
        // example, @isDir and @globalName followed by an element give 2, while having no @isDir
        // gives 0 whatever follows.
        int result = 0;
        Iterator keys = adom.getContent(null);
        // process Adom attributes
        for (; keys.hasNext();)
        {
            String childLogicName = (String)keys.next();   // @yyy or xxx
            Object value = keys.next();  // text value or child adom.
            if (childLogicName.charAt(0) != '@')
            {
                // first child element
                if (result == 1)
                    result = 2;
                break;
            }
            // Interned so the literal can be compared by identity.
            if (childLogicName.intern() == "@isDir")
                result = 1;
        }
        return result;
    }
}
