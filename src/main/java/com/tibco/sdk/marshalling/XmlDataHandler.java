/*
 * Builds SDK data objects from a SAX event stream, using a class registry to learn each element's
 * class. startElement takes the class from xsi:type, from the root's qualified name, or from the
 * enclosing class's attribute, union member or sequence item, then creates an empty instance,
 * sequence, union or assoc list and pushes a frame for it. characters gathers text into one shared
 * buffer, which the read methods parse, not their argument. endElement converts a leaf's text,
 * pops its frame and stores the value into the parent, or keeps it as the result at the root. An
 * xsi:nil element pushes no frame and sets null data on its parent instead; subclasses supply
 * deserialize.
 */
package com.tibco.sdk.marshalling;

import com.tibco.sdk.AETypedData.DataType;
import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.AESchemaResolver;
import com.tibco.sdk.metadata.MAssocList;
import com.tibco.sdk.metadata.MAttributeDescription;
import com.tibco.sdk.metadata.MClassDescription;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.metadata.MDataFactory;
import com.tibco.sdk.metadata.MInstance;
import com.tibco.sdk.metadata.MInterval;
import com.tibco.sdk.metadata.MModeledClassDescription;
import com.tibco.sdk.metadata.MPrimitiveClassDescription;
import com.tibco.sdk.metadata.MSequence;
import com.tibco.sdk.metadata.MSequenceDescription;
import com.tibco.sdk.metadata.MUnion;
import com.tibco.sdk.metadata.MUnionDescription;
import com.tibco.sdk.metadata.MUnionMemberDescription;
import com.tibco.sdk.tools.BinaryEncoder;
import com.tibco.sdk.tools.DateTimeParser;
import com.tibco.xml.util.NameMangler;

import java.io.IOException;
import java.io.StringBufferInputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlDataHandler extends DefaultHandler implements ValueReader, MarshalConstants
{
    /**
     * One frame per open element that has not been nil; its top is the container whose class
     * drives name unmangling, child class lookup, storing and the integer and float widths.
     */
    private FrameStack elementStack = new FrameStack();
    
    /**
     * Set by resolveTypeName when an element carries xsi:nil="true"; the matching endElement
     * consumes it and clears it.
     */
    private boolean nilFlag = false;
    
    /**
     * Maps a prefix, or "xmlns" for the default namespace, to its URI, as filled by
     * recordNamespaces.
     */
    protected Hashtable namespaces = new Hashtable(5);
    
    MClassRegistry registry = null;
    
    /**
     * Holds the root's value once its end tag is reached; reset does not clear it, so it can still
     * be read after endDocument.
     */
    Object result = null;
    
    /**
     * Collects character data and tibco-char instructions for the current element; cleared at
     * every start and end tag, so only a leaf's own text is left when it ends.
     */
    StringBuffer text = new StringBuffer();
    
    /**
     * Taken from the registry so entity resolution and class path mapping follow the same
     * registry; the constructor and setRegistry keep the two in step.
     */
    private AESchemaResolver schemaResolver;
    
    public Object getResult()
    {
        return result;
    }
    
    public XmlDataHandler(MClassRegistry classReg)
    {
        // The registry must not be null, since its schema registry is read at once.
        registry = classReg;
        schemaResolver = registry.getXsdRegistry();
    }
    
    public void reset()
    {
        // Clears parse state for the next document but keeps the text buffer contents and the last
        // result.
        nilFlag = false;
        namespaces.clear();
        elementStack.clearStack();
    }
    
    public MClassRegistry getRegistry()
    {
        return registry;
    }
    
    public void setRegistry(MClassRegistry reg)
    {
        registry = reg;
        schemaResolver = registry.getXsdRegistry();
    }
    
    // ErrorHandler
    public void error(SAXParseException x) throws SAXException
    {
        // Rethrowing makes any recoverable parse error stop the parse, like a fatal one.
        throw x;
    }
    
    public void fatalError(SAXParseException x) throws SAXException
    {
        throw x;
    }
    
    public void ignorableWhitespace(char[] ch, int start, int length)
    {
        // Not used.
        return;
    }
    
    public void notationDecl(String name, String publicId, String systemId)
    {
        // not used.
    }
    
    public void processingInstruction(String target, String data)
    {
        // a tibco-char instruction carries a character code in hex
        if (target.equals("tibco-char") && data != null)
            text.append((char) Integer.parseInt(data, 16));
    }
    
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException
    {
        InputSource src = null;
        try
        {
            // The schema text for the system id is served from the resolver instead of being
            // fetched.
            src = new InputSource(new StringBufferInputStream(schemaResolver.getSchemaForNamespace(systemId)));
            src.setPublicId(publicId);
            src.setSystemId(systemId);
        }
        catch (IOException e)
        {
            // TODO catch exception.
        }
        
        // Stays null if the resolver throws IOException; under SAX a null source tells the parser
        // to resolve the entity itself.
        return src;
    }
    
    // locator
    public void setDocumentLocator(Locator locator)
    {
    }
    
    public void startDocument()
    {
    }
    
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
        MClassDescription classDescription;
        String typeName;
        String name = localName;
        // Drops any text gathered inside the parent before this child began, so mixed content of
        // containers is not kept.
        text.setLength(0);
        
        // Namespace declarations are recorded on every element, in one map for the whole
        // document.
        recordNamespaces(atts);
        
        // Must run before the nil test, because this call is what sets nilFlag for the element.
        String override = resolveTypeName(atts, qName);
        if (nilFlag)
            return;
        try
        {
            if (hasParentElement())
            { // "hasParentElement" is a misnomer: it is true while the stack is empty
                // The root has no enclosing class, so its class comes only from xsi:type or its
                // mapped qualified name.
                classDescription = registry.getClassDescription(override);
                if (classDescription == null)
                    throw new MException("AESDKJ-0420", override + "(MClassDescription)");
                typeName = classDescription.getXsiTypeName();
            }
            else
            {
                /* need to search schema for correct class name */
                typeName = unmangleName(localName);
                // An explicit xsi:type replaces the class the container declares for this child,
                // except under an assoc list.
                classDescription = childClassDescription(typeName);
                if ((classDescription != MPrimitiveClassDescription.m_any) && !override.equals(""))
                {
                    classDescription = registry.getClassDescription(override);
                    if (classDescription == null)
                        throw new MException("AESDKJ-0420", override + "(MClassDescription)");
                }
            }
            
            if (classDescription == MPrimitiveClassDescription.m_any)
                classDescription = registry.getClassDescription(override);
            
        }
        catch (MException e)
        {
            throw new SAXException(e);
        }
        
        Object data = null;
        
        try
        {
            MDataFactory factory = getRegistry().getDataFactory();
            // Categories 0 to 3 build empty containers to be filled by child elements; any other
            // category is a leaf, so data stays null until endElement converts its text.
            switch (classDescription.getDataType().getCategory())
            {
                case 0: // instance
                    data = factory.newInstance(classDescription.getFullName());
                    break;
                case 1: // sequence
                    data = factory.newSequence(classDescription.getFullName());
                    break;
                case 2: // union
                    data = factory.newUnion(classDescription.getFullName());
                    break;
                case 3: // assoc list
                    data = factory.newAssocList();
                    break;
            }
        }
        catch (MException e)
        {
            throw new SAXException(e);
        }
        
        // put element atts on stack.
        
        elementStack.pushFrame(typeName, data, classDescription, localName);
    }
    
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may deliver one text node in several chunks, so they are appended rather than
        // replaced.
        text.append(ch, start, length);
    }
    
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        MClassDescription classDescription = elementStack.getClassDescription();
        String name = elementStack.getElementName();
        String path = elementStack.getPath();
        Object value = elementStack.getCurrentObject();
        // Here the frame on top is the parent, because startElement pushed nothing for the nil
        // element.
        if (nilFlag)
        { // a null object
        
            try
            {
                // The attribute to mark null is found from the nil element's own local name,
                // unmangled against the parent's class.
                String attName = unmangleName(localName);
                if (classDescription.getDataType().getCategory() == 0)
                {
                    ((MInstance) value).setNullData(attName);
                }
                else if (classDescription.getDataType().getCategory() == 3)
                {
                    ((MAssocList) value).setNullData(attName);
                }
            }
            catch (MException e)
            {
                throw new SAXException(e);
            }
            nilFlag = false;
            // Returns before popping, since no frame was pushed for the nil element.
            return;
        }
        
        if (path.compareTo(localName) != 0)
        {
            // A mismatch is only printed; processing goes on and still pops the top frame.
            System.out.println("Element name mismatch : " + localName + "<>" + path + "===" + name);
        }
        
        try
        {
            if ((classDescription.getDataType().getCategory() != 0)
                    && (classDescription.getDataType().getCategory() != 1)
                    && (classDescription.getDataType().getCategory() != 2)
                    && (classDescription.getDataType().getCategory() != 3))
            {
                // Only leaf categories are converted; containers keep the object filled by their
                // children.
                value = convertText(text, classDescription.getDataType());
            }
        }
        catch (MException e)
        {
            throw new SAXException(e);
        }
        
        // Popping first makes the parent the top frame, which storeChild then writes into.
        elementStack.popElement();
        
        try
        {
            if (!elementStack.isEmpty())
            {
                // The child is stored under the element name held by its own frame, read before
                // the pop.
                storeChild(name, value);
            }
            else
            { // else must be document root
                result = value;
                // Clears the stack and namespace map once the root closes, so the handler can take
                // another document.
                reset();
            }
        }
        catch (MException e)
        {
            throw new SAXException(e);
        }
        text.setLength(0);
    }
    
    public void endDocument()
    {
        // Resets again in case the document ended with frames still open.
        reset();
        return;
    }
    
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
    {
    }
    
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
    }
    
    public void endPrefixMapping(String prefix) throws SAXException
    {
    }
    
    public void skippedEntity(String name) throws SAXException
    {
    }
    
    public void warning(SAXParseException exception) throws SAXException
    {
    }
    
    public boolean hasParentElement()
    {
        // True when no frame is open, that is, while the root element is being started or when the
        // root has ended.
        return elementStack.isEmpty();
    }
    
    /*
     * Returns the class name given by xsi:type or, for the root element, the
     * one mapped from its qualified name. Sets the nil flag on xsi:nil="true".
     */
    public String resolveTypeName(Attributes attrs, String defName)
    {
        // Stays empty for a non-root element without xsi:type, which tells startElement to use the
        // class the container declares.
        String name = "";
        boolean isType = false;
        String uri;
        String type, className;
        if (attrs != null)
        {
            
            for (int att = attrs.getLength(), i = 0; i < att; ++i)
            {
                // Attributes are matched by literal qualified name, so the instance namespace must
                // use the prefix xsi for nil and type to be seen.
                if (attrs.getQName(i).equals("xsi:nil") && attrs.getValue(i).equals("true"))
                {
                    nilFlag = true;
                    // Returns at once, so an xsi:type after xsi:nil on the same element is not
                    // read.
                    return name;
                }
                if (attrs.getQName(i).equals("xsi:type"))
                {
                    isType = true;
                    type = attrs.getValue(i);
                    // A type with no prefix is looked up in the default namespace, which
                    // recordNamespaces stores under the key "xmlns".
                    uri = "xmlns";
                    className = type;
                    if (type.indexOf(":") != -1)
                    {
                        uri = type.substring(0, type.indexOf(":"));
                        className = type.substring(type.indexOf(":") + 1);
                    }
                    // Types with the ae prefix are taken as registry names directly, without
                    // namespace lookup; two of them are mapped to fixed names, so "ae:fixed" gives
                    // "fixed.2.1".
                    if (type.startsWith("ae:"))
                    {
                        if (className.equals("charString"))
                        {
                            name = "char.2";
                        }
                        else if (className.equals("fixed"))
                        {
                            name = "fixed.2.1";
                        }
                        else
                        {
                            name = className;
                        }
                        break;
                    }
                    name = mapNamespaceName(uri, className);
                    break;
                }
            }
        }
        if (!isType)
        {
            // Only the root falls back to its element name; nested elements get their class from
            // the container instead.
            if (hasParentElement())
            {
                uri = "xmlns";
                className = defName;
                if (defName.indexOf(":") != -1)
                {
                    uri = defName.substring(0, defName.indexOf(":"));
                    className = defName.substring(defName.indexOf(":") + 1);
                }
                name = mapNamespaceName(uri, className);
            }
        }
        return name;
    }
    
    public void recordNamespaces(Attributes attrs)
    {
        String name;
        String value;
        
        if (attrs != null)
        {
            int length;
            
            length = attrs.getLength();
            for (int i = 0; i < length; i++)
            {
                name = attrs.getQName(i);
                value = attrs.getValue(i);
                // A default namespace declaration is kept under the key "xmlns" itself.
                if (name.equals("xmlns"))
                {
                    namespaces.put(name, value);
                }
                else if (attrs.getQName(i).startsWith("xmlns:"))
                {
                    // For "xmlns:foo" the key becomes "foo"; a later declaration of the same
                    // prefix anywhere in the document overwrites the earlier URI.
                    name = name.substring(name.indexOf(":") + 1);
                    String ns = value;
                    namespaces.put(name, value);
                }
            }
        }
    }
    
    public String mapNamespaceName(String prefix, String className)
    {
    	// The prefix must have been declared on this or an earlier element; the URI after a fixed
    	// leading part is what the resolver receives, with the class name.
    	String nsURI=(String) namespaces.get(prefix);
        return schemaResolver.resolveClassPath(nsURI.substring("http://sdkns.example/xmlns/ae2xsd/2002/05".length()), className, registry);
    }
    
    public String unmangleName(String elementName)
    {
        // Uses the container on top of the stack, so the stack must not be empty when this runs.
        MClassDescription stackClassDescription = elementStack.getClassDescription();
        String retValue = elementName;
        switch (stackClassDescription.getDataType().getCategory())
        {
            case 0:    
                // An instance maps the XML element name back to the attribute's original name, and
                // a union to its member's original name.
                retValue = ((MModeledClassDescription) stackClassDescription).getOriginalAttributeName(elementName);
                break;
            case 1:
                // A sequence's child names are not looked up, so they are kept as they come.
                break;
            case 2:
                retValue = ((MUnionDescription) stackClassDescription).getOriginalMemberName(elementName);
                break;
            case 3:   
                // Assoc list keys have no declared attributes, so the generic name unmangling is
                // applied.
                retValue = NameMangler.unmangle(elementName);
                break;
        }
        return retValue;
    }
    
    public MClassDescription childClassDescription(String childName) throws MException
    {
        MClassDescription container = elementStack.getClassDescription();
        MClassDescription classDescription = null;
        MUnionMemberDescription member;
        MAttributeDescription attribute;
        
        switch (container.getDataType().getCategory())
        {
            case 0:
                // An unknown attribute or union member fails with an MException naming the child,
                // which startElement wraps in a SAXException.
                attribute = ((MModeledClassDescription) container).getAttribute(childName);
                if (attribute == null)
                    throw new MException("AESDKJ-0487", childName);
                classDescription = attribute.getAttributeClassDescription();
                if (classDescription == null)
                    throw new MException("AESDKJ-0420", attribute.toString() + "(MClassDescription)");
                break;
            case 1:
                // Every item of a sequence shares the one contained class, whatever the child
                // element is called.
                classDescription = ((MSequenceDescription) container).getContainedClassDescription();
                if (classDescription == null)
                    throw new MException("AESDKJ-0420", ((MSequenceDescription) container)
                            .getContainedClassName()
                            + "(MClassDescription)");
                break;
            case 2:
                member = ((MUnionDescription) container).getMember(childName);
                if (member == null)
                    throw new MException("AESDKJ-0486", childName, container.getClassDescriptionName());
                classDescription = member.getMemberClassDescription();
                if (classDescription == null)
                    throw new MException("AESDKJ-0420", member.toString() + "(MClassDescription)");
                break;
            case 3:
                // An assoc list gives the any class, which startElement replaces with the xsi:type
                // class.
                classDescription = MPrimitiveClassDescription.m_any;
                break;
        }
        return classDescription;
    }
    
    public void storeChild(String name, Object data) throws MException
    {
        Object element = elementStack.getCurrentObject();
        
        switch (elementStack.getClassDescription().getDataType().getCategory())
        {
            case 0:
                ((MInstance) element).set(name, data);
                break;
            
            case 1:
                ((MSequence) element).append(data);
                break;
            
            case 2:
                ((MUnion) element).setValue(name, data);
                break;
            
            case 3:
                ((MAssocList) element).set(name, data);
                break;
        }
    }
    
    /**
     * <p>
     * Converts the collected element text based on the data type.
     * </p>
     * 
     * @param value - text to be converted.
     * @param dataType - Data type used to create object from value param.
     * 
     * @return Value of "value" param converted to appropriate Java
     *         representation.
     * 
     * @exception MException - If the conversion of the text to Java object
     *            fails.
     */
    public Object convertText(Object value, DataType dataType) throws MException
    {
        // endElement always passes the text buffer, so a null value comes only from other callers.
        if (value == null)
            return null;
        // With no data type the value is returned unchanged.
        if (dataType == null)
            return passThrough(value);
        else
        {
        	// Each leaf category selects one read method; for example category 12 goes to
        	// readInteger, whose width then depends on the class on top of the stack.
        	switch (dataType.getCategory())
            {
                case 9:
                    return readBinary(value);
                case 10:
                    return readBoolean(value);
                case 11:
                    return readByte(value);
                case 7:
                    return readString(value);
                case 6:
                    return readDate(value);
                case 16:
                    return readDateTime(value);
                case 8:
                    return readDecimal(value);
                case 14:
                    return readFloat(value);
                case 12:
                    return readInteger(value);
                case 4:
                    return readInterval(value);
                case 13:
                    return readPlainString(value);
                case 5:
                    return readTime(value);
                default:
                    // Fail safe, return the same object we got.
                    return passThrough(value);
            }
        }
    }
    
    public Object passThrough(Object value) throws MException
    {
        return value;
    }
    
    public byte[] readBinary(Object value) throws MException
    {
        // Like every read method here, this parses the shared text buffer and ignores its
        // argument.
        return BinaryEncoder.decode(text.toString());
    }
    
    public Byte readByte(Object value) throws MException
    {
        // Text that is not a number from -128 to 127 throws NumberFormatException rather than
        // MException.
        return new Byte(text.toString());
    }
    
    public String readString(Object value) throws MException
    {
        String retString = null;
        byte[] bret = null;
        try
        {
            bret = text.toString().getBytes("UTF8");
            
            // Empty text, or text that is a single NUL character, gives an empty string.
            if ((bret != null && bret.length == 0) || (bret[0] == 0 && bret.length == 1))
                retString = "";
            else
            {
                int end = bret.length;
                for (int i = 0; i < bret.length; i++)
                {
                    // Text is cut at the first NUL byte, so "ab", NUL, "cd" gives the bytes 61 62
                    // 00 63 64, end becomes 2 and the result is "ab".
                    if (bret[i] == 0)
                    {
                        end = i;
                        break; // stop at first null terminator
                    }
                }
                retString = new String(bret, 0, end, "UTF8");
            }
        }
        catch (Exception e)
        {
            // Any failure, including the UTF-8 encoding lookup, is reported as an MException for
            // the char type.
            throw new MException("AESDKJ-0419", "char.N");
        }
        return retString;
    }
    
    public Boolean readBoolean(Object value) throws MException
    {
        boolean ret = false;
        
        // "true" or "1" gives true. "false" or any other integer gives false.
        String content = text.toString();
        // Any text other than "true", "false" or an integer, such as an empty string, throws
        // NumberFormatException from parseInt.
        if (content.equals("true") || (!content.equals("false") && Integer.parseInt(content) == 1))
            ret = true;
        
        return new Boolean(ret);
    }
    
    public Date readDate(Object value) throws MException
    {
        Date theDate = null;
        try
        {
            // The three date and time readers wrap any parser failure in an MException naming the
            // type.
            theDate = DateTimeParser.parseDate(text.toString());
        }
        catch (Exception e)
        {
            throw new MException("AESDKJ-0419", "Date");
        }
        return theDate;
    }
    
    public Date readDateTime(Object value) throws MException
    {
        Date theDate = null;
        try
        {
            theDate = DateTimeParser.parseDateTime(text.toString());
        }
        catch (Exception e)
        {
            throw new MException("AESDKJ-0419", "Date");
        }
        return theDate;
    }
    
    public java.math.BigDecimal readDecimal(Object value) throws MException
    {
        // Malformed text throws NumberFormatException rather than MException.
        return new BigDecimal(text.toString());
    }
    
    /**
     * The width is chosen by the class on top of the stack. The unsigned types use the Java type
     * their data type holds: ui1 a Short, ui2 an Integer, ui4 and ui8 a Long. A class that matches
     * none of these returns null.
     */
    public Number readInteger(Object value) throws MException
    {
        Number num = null;
        MClassDescription stackClassDescription = elementStack.getClassDescription();
        // The leaf's own frame is still on top here, because endElement converts before popping.
        if (stackClassDescription == MPrimitiveClassDescription.m_i1)
        {
            num = new Byte(text.toString());
        }
        else if ((stackClassDescription == MPrimitiveClassDescription.m_i2)
                || (stackClassDescription == MPrimitiveClassDescription.m_ui1))
        {
            num = new Short(text.toString());
        }
        else if ((stackClassDescription == MPrimitiveClassDescription.m_i4)
                || (stackClassDescription == MPrimitiveClassDescription.m_ui2))
        {
            num = new Integer(text.toString());
        }
        else if ((stackClassDescription == MPrimitiveClassDescription.m_i8)
                || (stackClassDescription == MPrimitiveClassDescription.m_ui4)
                || (stackClassDescription == MPrimitiveClassDescription.m_ui8))
        {
            // Text outside the range of the chosen type throws NumberFormatException.
            num = new Long(text.toString());
        }
        return num;
    }
    
    public MInterval readInterval(Object value) throws MException
    {
        com.tibco.sdk.metadata.MInterval theDate = null;
        try
        {
            // Any failure building the interval from the text becomes an MException naming
            // Interval.
            theDate = new com.tibco.sdk.metadata.MInterval(text.toString());
        }
        catch (Exception e)
        {
            throw new MException("AESDKJ-0419", "Interval");
        }
        return theDate;
    }
    
    public Number readFloat(Object value) throws MException
    {
        Number num = null;
        MClassDescription stackClassDescription = elementStack.getClassDescription();
        // Only the two float classes are matched; any other class yields null.
        if (stackClassDescription == MPrimitiveClassDescription.m_r4)
        {
            num = new Float(text.toString());
        }
        else if (stackClassDescription == MPrimitiveClassDescription.m_r8)
        {
            num = new Double(text.toString());
        }
        return num;
    }
    
    public String readPlainString(Object value) throws MException
    {
        String retVal = null;
        try
        {
            // Returns the buffer text as it stands, with no NUL handling, unlike readString.
            retVal = text.toString();
        }
        catch (Exception e)
        {
            throw new MException("AESDKJ-0419", "String");
        }
        return retVal;
    }
    
    public Date readTime(Object value) throws MException
    {
        Date theDate = null;
        try
        {
            theDate = DateTimeParser.parseTime(text.toString());
        }
        catch (Exception e)
        {
            throw new MException("AESDKJ-0419", "time");
        }
        return theDate;
    }
    
    /**
     * Tells whether this reader accepts the given value.
     * 
     * @param value -
     *            Object waiting to be processed.
     * @return boolean - always true here.
     */
    public boolean acceptsValue(Object value) throws MException
    {
        // No value is refused, so callers need no check before using this reader.
        return true;
    }
    
    /**
     * Deserializes the given object.
     * 
     * @param value
     *            - the object to be deserialized.
     * 
     * @return Object - The deserialized object.
     * 
     * @exception MException - If the object cannot be deserialized.
     */
    abstract public Object deserialize(Object value) throws com.tibco.sdk.MException;
}
