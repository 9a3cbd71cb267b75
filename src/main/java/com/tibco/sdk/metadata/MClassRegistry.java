/*
 * Resolves class descriptions by name, trying in turn: registered descriptions (full '/' paths in
 * the inherited registry, short names in a local table), a static table of built-in primitives,
 * sized primitives made on demand from names such as "fixed.10.2", lazy loading through the
 * metadata deserializer and search path, and finally sequence descriptions built from
 * "sequence[...]" names. Instance tables are mutated under the object lock, while the static
 * primitive table is shared by every registry and grows as sized primitives are cached. The
 * registry also holds association descriptions, metadata URLs and the search path, and hands out
 * one shared marshaller and reader per message-format family. Registering or resolving '/' names
 * needs the schema resolver, which only the properties-registry constructor or setupXsdRegistry
 * creates.
 */
package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.AETypedData.BinaryType;
import com.tibco.sdk.AETypedData.CharType;
import com.tibco.sdk.AETypedData.FixedType;
import com.tibco.sdk.MException;
import com.tibco.sdk.MPropertiesRegistry;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.sdk.marshalling.Marshaller;
import com.tibco.sdk.marshalling.MDataXmlDeserializer;
import com.tibco.sdk.marshalling.TextBodyMarshaller;
import com.tibco.sdk.marshalling.MTreeDeserializer;
import com.tibco.sdk.marshalling.TreeMarshaller;
import com.tibco.sdk.marshalling.ValueReader;
import com.tibco.sdk.serializer.DocumentsDeserializer;
import com.tibco.sdk.serializer.MetaDataDeserializer;
import com.tibco.sdk.tools.MTrace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class MClassRegistry extends com.tibco.sdk.internal.NamedRegistry
{
// PUBLIC SECTION

    /**
     * Returns true if the global name string has an associated
     * class description
     *
     * @param globalName a fully qualified class description name.
     * @see com.tibco.sdk.metadata.MRuntime#hasClassDescription(String)
     */
     public boolean hasClassDescription( String globalName )
    {
        // Goes through the full resolution chain, so a check on a sized primitive name such as
        // "char.8" creates and caches it in the static table as a side effect.
        return getClassDescription(globalName) != null;
    }

    /**
     * Returns true if the global name has an associated
     * class description.
     *
     * @param globalName the fully qualified class description name.
     */
    public boolean hasClassDescription( com.tibco.infra.base.GlobalName globalName )
    {
        return getClassDescription( globalName ) != null;
    }

    /**
     * return the class description associated with the provided globalname.
     * <p>If the class description is not in memory, attempt to resolve
     *  the reference using global name as a file name
     *
     */
    public synchronized com.tibco.sdk.metadata.MClassDescription getClassDescription( String globalNameStr )
    {
        // Any exception in the chain, including charAt(0) on an empty name or a null name, ends in
        // a null result rather than propagating.
        try {
        /* Check to see if this is a registered class
         * description not an internal primitive.
         */
        MClassDescription cd = lookupClassDescription(globalNameStr);
        if (null != cd)
        {
            return cd;
        }

        /* Check to see if this is an internal primitive.
         */
        if( globalNameStr.charAt( 0 )!='/' ||
            MPrimitiveClassDescription.isScalarName(globalNameStr) )
        {
            // Short names, and scalar-path names, get a chance as sized primitives; names not
            // starting with fixed, binary or char come back null and fall through to lazy loading.
            MPrimitiveClassDescription pcd =
                createSpecialPrimitiveClassDescription(globalNameStr);
            if( pcd!=null )
            {
                return pcd;
            }
        }

        // Global names are read directly by path; short names are tried under each search-path
        // prefix in order.
        if( (cd = lazyGetClassDescription(globalNameStr)) != null )
        {
            return cd;
        }

        // Only names containing "sequence[" can be synthesized, so anything else that reached here
        // is unknown.
        if( globalNameStr.indexOf("sequence[")==-1 )
        {
            return null;
        }
        return createSequenceClassDescription( globalNameStr );
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Return an XSD representation of the class description associated with
     * the provided globalname.
     *
     */
    public String getXSD(String globalNameStr) {
        // Needs m_xsdRegistry, which exists only after the properties-registry constructor or a
        // setupXsdRegistry call.
        return getXsdRegistry().getSchemaForPath(globalNameStr);
    }

    /**
     * Get an enumeration of all available class descriptions in this registry.
     *
     */
    public Enumeration getClassDescriptions()
    {
        return new ClassDescriptionEnumerator( this );
    }


    /**
     * Get an enumeration of the class names known to this registry.
     *
     */

    public Enumeration getClassNames()
    {
        return new PrimitiveClassEnumeration( this );
    }

    /**
     * Returns the class factory associated with this registry.
     */
    public com.tibco.sdk.metadata.MClassFactory getClassFactory()
    {
        return this.classFact;
    }

    /**
     * Returns the data instance factory associated with this registry.
     */
    public MDataFactory getDataFactory()
    {
        return this.dataFact;
    }

    /**
     * Used by both sequence-creation paths to build MSequenceDescription objects.
     */
    MClassFactory classFact;

    public MClassRegistry(com.tibco.sdk.MPropertiesRegistry propReg)
    {
        super();
        this.classFact = new MetaDescriptionFactory( this );
        this.dataFact = new DefaultDataFactory( this );
        // The scalar prefix is always first, so short names are tried there before any configured
        // prefix.
        searchPath.addElement("/tibco/public/scalar/ae/");

        String sp = null;
        try {
            // A security restriction on reading the property is swallowed and treated as if the
            // property were absent.
            sp = System.getProperty("tibco.adapter.sdk.schema.searchpath", null);
        }
        catch (Exception e) {
        }
        if (sp!=null) {
            // Semicolon-separated prefixes are appended in order; for example "/a/;/b" adds "/a/"
            // then "/b", and lazyGetClassDescription later supplies the missing trailing slash.
            StringTokenizer toks = new StringTokenizer(sp, ";");
            while (toks.hasMoreTokens()) {
                String path = toks.nextToken();
                searchPath.addElement(path);
            }
        }
        try {
            // If either constructor throws MException it is swallowed, leaving the field null;
            // later lazy loads then fail inside their own catch blocks and return null.
            this.metadataSerializer =
                new com.tibco.sdk.serializer.MetaDataDeserializer(this,propReg);
            this.metadataDeserializer =
                new com.tibco.sdk.serializer.DocumentsDeserializer(this,propReg);
        }
        catch (MException e) {
        }

        setupXsdRegistry(propReg);

        // One shared instance per family; getDataSerializerByMessageFormat and its reader
        // counterpart return these same objects to every caller.
        m_dataRvSerializer = new TreeMarshaller();
        m_dataRvDeserializer = new MTreeDeserializer(this);
        m_dataXmlSerializer = new TextBodyMarshaller();
        m_dataXmlDeserializer = new MDataXmlDeserializer(this);
    }

    /**
     * Null factories fall back to the defaults; unlike the other constructor, this one creates no
     * metadata serializers and no schema resolver, so those must be set before '/' names are
     * registered or loaded.
     */
    public MClassRegistry(MClassFactory classFact, MDataFactory dataFact)
    {
        super();
        if (classFact == null)
            this.classFact = new MetaDescriptionFactory( this );
        else
            this.classFact = classFact;

        if (dataFact == null)
            this.dataFact = new DefaultDataFactory( this );
        else
            this.dataFact = dataFact;

        searchPath.addElement("/tibco/public/scalar/ae/");

        String sp = null;
        try {
            sp = System.getProperty("tibco.adapter.sdk.schema.searchpath", null);
        }
        catch (Exception e) {
        }
        if (sp!=null) {
            StringTokenizer toks = new StringTokenizer(sp, ";");
            while (toks.hasMoreTokens()) {
                String path = toks.nextToken();
                searchPath.addElement(path);
            }
        }

        m_dataRvSerializer = new TreeMarshaller();
        m_dataRvDeserializer = new MTreeDeserializer(this);
        m_dataXmlSerializer = new TextBodyMarshaller();
        m_dataXmlDeserializer = new MDataXmlDeserializer(this);
    }

    public com.tibco.sdk.metadata.AESchemaResolver getXsdRegistry()
    {
        return m_xsdRegistry;
    }
    public void setupXsdRegistry(MPropertiesRegistry propReg)
    {
        // Idempotent: only the first call builds a resolver, and later calls keep it even if
        // propReg differs.
        if (m_xsdRegistry==null) {
            m_xsdRegistry = new AESchemaResolver(propReg);
        }
    }
    public synchronized boolean addClassDescription( com.tibco.sdk.metadata.MClassDescription cd )
    {
        String qualifiedClassName = cd.getFullName();
        String hname = null;
        // Only '/' names go into the inherited registry and get an XSD path; short-name-only
        // descriptions skip both and go straight to the short-name table.
        if( qualifiedClassName.charAt(0) == '/' ) {
            if( !register( qualifiedClassName, cd ) )
                return false;
            String xsdPath = m_xsdRegistry.registerPath(qualifiedClassName);
            // The XSD path is split at its last '/': for "a/b/Foo" the relative path is "a/b" and
            // the type name is "Foo".
            String xsdRelPath = xsdPath.substring(0,xsdPath.lastIndexOf('/'));
            cd.setXsiTypeName(xsdPath.substring(xsdPath.lastIndexOf('/')+1));
            cd.setXsiTypeRelPath(xsdRelPath);
        }
        hname = SdkUtil.afterLastSeparator(qualifiedClassName);
        // The first description with a given last segment wins; a later one with the same short
        // name returns false even though its full-name registration above has already taken
        // effect.
        if( !m_shortNameClassLookupTable.containsKey( hname )) {
            m_shortNameClassLookupTable.put( hname, cd );
            return true;
        }

        return false;
    }

    public Enumeration getAssociationDescriptions()
    {
        return associations.elements();
    }

    public Enumeration getAssociationNames()
    {
        return associations.keys();
    }

    /*
     * @param amd
     * @return false if an association by that name already exists
     */
    public synchronized boolean addAssociationDescription(com.tibco.sdk.metadata.MAssociationDescription amd)
    {
        String associationName = amd.getAssociationPath();
        // Keyed by association path; the first description for a path is kept and later ones are
        // rejected.
        if( associations.get( associationName ) != null )
            return false;
        associations.put( associationName, amd );
        return true;
    }

    public synchronized com.tibco.sdk.metadata.MAssociationDescription removeAssociationDescription(String associationName)
    {
        return (MAssociationDescription) associations.remove( associationName );
    }

    public synchronized MClassDescription removeClassDescription(GlobalName name)
    {
        return removeClassDescription( name.toString() );
    }

    public synchronized MClassDescription removeClassDescription(String globalNameStr)
    {
        // The short-name entry is dropped only when the full-name removal found a description, and
        // is keyed by that description's class description name.
        MClassDescription ret = (MClassDescription)remove(globalNameStr);
        if (null!=ret) {
            String hname = ret.getClassDescriptionName();
            if( m_shortNameClassLookupTable.containsKey( hname )) {
                m_shortNameClassLookupTable.remove(hname);
            }
        }
        return ret;
    }

    public synchronized MClassDescription getClassDescription(GlobalName name)
    {
        return getClassDescription( name.toString() );
    }

    protected MClassDescription lookupClassDescription( String globalNameStr ) throws MException
    {
        MClassDescription r_classDescription;

        // '/' names use the inherited typed lookup, other names the short-name table; both fall
        // back to the static primitive table, which holds built-ins under full and short names.
        if( globalNameStr.charAt( 0 ) == '/')
        {
            r_classDescription =
                (com.tibco.sdk.metadata.MClassDescription)lookup( globalNameStr, MClassDescription.class );
        }
        else
        {
            r_classDescription =
                (com.tibco.sdk.metadata.MClassDescription)m_shortNameClassLookupTable.get(globalNameStr);
        }
        if( r_classDescription != null )
            return r_classDescription;
        //else: null result -- maybe a scalar?
        r_classDescription =
            (com.tibco.sdk.metadata.MClassDescription)m_primitiveClassLookupTable.get(globalNameStr);
        return r_classDescription;
    }

    protected MClassDescription lazyGetClassDescription(String globalNameStr) throws MException {
        MClassDescription ret = null;
        // A global name gets one direct read; any failure, including a null deserializer, yields
        // null with no search-path fallback.
        if( globalNameStr.charAt( 0 ) == '/') {
            try {
                ret = (MClassDescription)metadataDeserializer.readObjectByName(globalNameStr);
                return ret;
            }
            catch (Exception e) {
            }
            return null;
        }
        if (searchPath.isEmpty())
            return null;
        Enumeration spElements = getSearchPathElements();
        ret = null;
        // The first prefix that yields a non-null description wins, and read failures under one
        // prefix just move on to the next; for example "/tibco/public/scalar/ae" plus "foo" reads
        // "/tibco/public/scalar/ae/foo".
        while (spElements.hasMoreElements()) {
            String sp = (String)spElements.nextElement();
            if (!sp.endsWith("/"))
                sp = sp + "/";
            try {
                ret = (MClassDescription)metadataDeserializer.readObjectByName(sp+globalNameStr);
            }
            catch (Exception e) {
            }
            if (ret!=null)
                break;
        }
        return ret;
    }

    protected synchronized MClassDescription getClassDescriptionByShortName(String shortname)
        throws MException
    {
        return getClassDescription(shortname);
    }

    protected synchronized String getInnerMostClassName( String classDescName)
        throws MException
    {
        // Takes the text between the last '[' and the first ']' and drops any trailing ", count":
        // for "sequence[sequence[foo,3],5]" the inner text is "foo,3", giving "foo".
        int  left = classDescName.lastIndexOf('[');
        int  commaPos = 0;
        int  right = classDescName.indexOf(']');
        // With no '[' the left index becomes 0 and with no ']' the right is -1, so a missing or
        // misordered bracket pair, or empty brackets, throws.
        if( ++left >= right )
        {
            throw new MException(/* no valid inner most class found */);
        }
        String    inner = classDescName.substring( left, right ).trim();

        if( (commaPos = inner.lastIndexOf(",")) < 0 ) {
            return inner;
        }
        return inner.substring(0, commaPos).trim();
    }

    /**
     * Returns the element count and writes the element name into name[0]; for a non-sequence name,
     * or empty brackets, it returns -1 and leaves name[0] untouched, which callers detect as null.
     */
    protected int getContainedClassName(String classDescName, String[] name)
    {
        /* In case this is a local-path name, remove the path,
         * so we are only dealing with the last part.
         */
        classDescName = SdkUtil.afterLastSeparator(classDescName);
        if( !classDescName.startsWith("sequence") )
        {
            return -1;
        }
        int  count = -1;
        int  left = classDescName.indexOf('[');
        int  right = classDescName.lastIndexOf(']');
        if( ++left >= right )
        {
            return -1;
        }
        String    inner = classDescName.substring( left, right ).trim();
        left = inner.lastIndexOf(",");
        // A count is present only when the last comma lies after the last ']': for
        // "sequence[sequence[foo,3],5]" the inner text "sequence[foo,3],5" has its comma at 15 and
        // its ']' at 14, giving count 5 and element "sequence[foo,3]"; for "sequence[foo]" both
        // are -1, giving count -1 and element "foo".
        right = inner.lastIndexOf("]");

        String    str = null;

        if( left>right ) {
            str = inner.substring( left+1, inner.length() ).trim();
            // A non-numeric count throws NumberFormatException, which
            // createSequenceClassDescription turns into a null result.
            count = new Integer( str ).intValue();

            inner = inner.substring( 0, left ).trim();
        }
        name[0] = inner;
        return count;
    }

    synchronized MSequenceDescription createSequenceClassDescription(String className)
    {
        try {
            // Dispatches on the leading '/', and any failure, such as an unknown inner class or a
            // bad count, becomes null.
            if (className.charAt(0) == '/')
                return createSequenceClassDescriptionFromGlobalName(className);
            else
                return createSequenceClassDescriptionFromShortName(className);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Create a sequence class description based on its qualified name string.
     * <p>This method is called, when the shortname is used. The short name
     * is <b>NOT</b> a local path and thus does <b>NOT</b> start with a '/'
     */
    protected MSequenceDescription createSequenceClassDescriptionFromShortName(String className) throws MException
    {
        MSequenceDescription r_sequenceClassDescription = null;
        String[] cname = new String[1];
        cname[0] = null;
        int elementCount = -1;

        elementCount = getContainedClassName(className, cname);
        if( cname[0] == null )
        {
            return null;
        }
        MClassDescription    cd = null;
        String pName  = null;
        String ccPath = null;
        StringBuffer canonical = null;

        // The innermost element class is resolved first, recursing through getClassDescription; if
        // it is unknown, no sequence description is made.
        if( (cd = getClassDescription( getInnerMostClassName(className)))==null )
        {
            return null;
        }
        pName = cd.getPathName();
        // The element path is the inner class's path plus the immediate element name, which for
        // nested sequences is itself a sequence name.
        ccPath = pName + '/' + cname[0];
        canonical = new StringBuffer( pName + '/' + className );
        // "sequence/ae/" is inserted at character offset 14 of the canonical name.
        canonical.insert(14,"sequence/ae/");
        r_sequenceClassDescription =
            classFact.newSequenceDescription( canonical.toString(), ccPath, elementCount );

        return r_sequenceClassDescription;
    }

    /**
     * Create a sequence class description based on its qualified name string.
     * <p>This method is called, when the globalname is used. The globalname
     * <b>DOES</b> start with a '/'.
     */
    protected MSequenceDescription createSequenceClassDescriptionFromGlobalName(String classDescName) throws MException
    {
        MSequenceDescription r_sequenceClassDescription = null;
        /* In case this is a local-path name, remove the path,
         * so we are only dealing with the last part.
         */
        String  cname = SdkUtil.afterLastSeparator(classDescName);
        /* If the last part does not start with sequence, error
         */
        if( !cname.startsWith("sequence") )
        {
            return null;
        }
        /* See if we can match the name
         */
        String[] laname = new String[1];
        laname[0] = null;
        int    elems = -1;
        int sequencePos = -1;

        elems = getContainedClassName(cname, laname);
        if( laname[0] == null )
        {
            return null;
        }
        MClassDescription    cd = null;
        String    ccPath = null;
        String    pName = null;
        StringBuffer    canon = null;

        // When the inner class is unknown, the element path is built from the sequence's own
        // parent path instead of from a resolved description.
        if( (cd = getClassDescription( getInnerMostClassName(cname)))==null )
        {
            /* Create a pathname by munging the old path and putting
             * the new on the end.  Then look for a /sequence/ae and
             * remove it (since the array model is a primitive holder,
             * which doesn't appear in a path name.
             */
            pName = SdkUtil.beforeLastSeparator(classDescName);
            ccPath = pName + '/' + laname[0];
            sequencePos = ccPath.indexOf("/sequence/ae/");
            if( sequencePos!=-1 )
            {
                canon = new StringBuffer( ccPath );
                // The 12 characters removed at offsets 14 to 25 match the length of
                // "sequence/ae/".
                canon.replace(14,26,"");
            } else {
                canon = new StringBuffer( ccPath );
            }
        }
        else
        {
            // With a known inner class, its path prefixes the element name and no segment is
            // removed.
            pName = cd.getPathName();
            canon = new StringBuffer( pName + '/' + laname[0] );
        }
        r_sequenceClassDescription =
            classFact.newSequenceDescription( classDescName, canon.toString(), elems );

        return r_sequenceClassDescription;
    }

    /**
     * Reads the static table, so it also sees sized primitives cached by any registry instance.
     */
    public static MPrimitiveClassDescription getPrimitiveClassDescription( String globalNameStr )
    {
        return (MPrimitiveClassDescription)m_primitiveClassLookupTable.get(globalNameStr);
    }


    public DocumentsDeserializer getMetaDataDeserializer()
    {
        return this.metadataDeserializer;
    }
    public synchronized void setMetaDataDeserializer(DocumentsDeserializer deserializer)
    {
        this.metadataDeserializer = deserializer;
    }
    public MetaDataDeserializer getMetaDataSerializer()
    {
        return this.metadataSerializer;
    }
    public synchronized void setMetaDataSerializer(MetaDataDeserializer serializer)
    {
        this.metadataSerializer = serializer;
    }

    synchronized MPrimitiveClassDescription createSpecialPrimitiveClassDescription(String name)
    {
        // Only the last path segment is parsed, so "/x/char.8" is handled as "char.8".
        int i = name.lastIndexOf('/');
        if (i>0)
            name = name.substring(i+1);
        MPrimitiveClassDescription pcd = null;
        if( !name.startsWith("fixed") && !name.startsWith("binary")  && !name.startsWith("char") )
            return null;
        FixedType fixedType;
        BinaryType binaryType;
        CharType charType;
        if (name.startsWith("fixed")) {
            // "fixed.L.P" needs three dot-separated tokens: "fixed.10.2" gives FixedType(10, 2), a
            // missing or non-numeric token is traced and yields null, and extra tokens are
            // ignored.
            StringTokenizer toks = new StringTokenizer(name, ".");
            try {
                String info = toks.nextToken();
                String info1 = toks.nextToken();
                String info2 = toks.nextToken();
                fixedType = new FixedType(Integer.parseInt(info1), Integer.parseInt(info2));
                pcd = new MPrimitiveClassDescription(fixedType);
            }
            catch (Exception e1) {
                MTrace.getDefaultTrace().stackTrace(e1);
                MTrace.getDefaultTrace().sdkTrace("Fixed type format must be : fixed.length.precision");
                return null;
            }
        }
        else if (name.startsWith("char")) {
            StringTokenizer toks = new StringTokenizer(name, ".");
            try {
                String info = toks.nextToken();
                String info1=null;
                // A bare "char" defaults to length 1, while "char.16" gives CharType(16).
                try {
                    info1 = toks.nextToken();
                }
                catch (NoSuchElementException ex) {
                    info1 = "1";
                }
                charType = new CharType(Integer.parseInt(info1));
                pcd = new MPrimitiveClassDescription(charType);
            }
            catch (Exception ex) {
                return null;
            }
        }
        else if (name.startsWith("binary")) {
            // "binary" needs a length token, as in "binary.32"; without it, nextToken throws and
            // the result is null.
            StringTokenizer toks = new StringTokenizer(name, ".");
            try {
                String info = toks.nextToken();
                String info1 = toks.nextToken();
                binaryType = new BinaryType(Integer.parseInt(info1));
                pcd = new MPrimitiveClassDescription(binaryType);
            }
            catch (Exception ex1) {
                return null;
            }
        }
        // The result is cached in the static table under the stripped name and, when the
        // description's full name is a '/' path, under that path too, so later
        // lookupClassDescription calls find it without reparsing.
        if (pcd!=null) {
            m_primitiveClassLookupTable.put(name, pcd);
            if (name.charAt(0) == '/') {
                m_primitiveClassLookupTable.put(pcd.getShortName(), pcd);
            }
            else {
                String fullName = pcd.getFullName();
                if (fullName.charAt(0) == '/')
                    m_primitiveClassLookupTable.put(fullName, pcd);
            }
        }
        return pcd;
    }

    @Override
    public void clear()
    {
        // Short names are emptied first; then only modeled, sequence and union descriptions are
        // removed by full name, so other registered descriptions, associations, the search path
        // and the static primitive table remain.
        m_shortNameClassLookupTable.clear();
        Enumeration classes = getClassDescriptions();
        while (classes.hasMoreElements()) {
            MClassDescription cd = (MClassDescription)classes.nextElement();
            if ((cd instanceof MModeledClassDescription) ||
                (cd instanceof MSequenceDescription) ||
                (cd instanceof MUnionDescription)) {
                removeClassDescription(cd.getFullName());
            }
        }
    }


    @Override
    public void destroy()
    {
        clear();
    }

    public Enumeration getMetadataSearchUrls()
    {
        return metadataUrls.elements();
    }
    public void addMetadataSearchUrl(String str)
    {
        metadataUrls.addElement(str);
    }

    /**
     * Return an enumeration of the classdescription namespace prefixes
     * in search order.
     * <p>E.g. if the classdescription short name has to be resolved,
     * the namespace prefix has to be inserted between prefix and short name
     * e.g. "/tibco/public" and "foo" will resolve to /tibco/public/foo
     */
    public Enumeration getSearchPathElements()
    {
        return searchPath.elements();

    }
    /**
     * Returns the live vector, so changes made through it alter the prefixes that lazy loading
     * tries.
     */
    public Vector getSearchPathStore()
    {
        return searchPath;
    }
    public void addToSearchPath(String path)
    {
        searchPath.addElement(path);

    }

    public Marshaller getDataSerializer() throws MException
    {
        // With the default format of 2 this yields the tree marshaller.
        return getDataSerializerByMessageFormat(getDefaultMessageForamt());
    }

    public ValueReader getDataDeserializer() throws MException
    {
        return getDataDeserializerByMessageFormat(getDefaultMessageForamt());
    }

    public Marshaller getDataSerializerByMessageFormat(int format) throws MException
    {
        // Formats 1 and 2 share the tree marshaller, and 3 to 5 share the text-body marshaller;
        // any other value throws MException with code "AESDKJ-0521".
        switch(format) {
        case 2 :
        case 1 :
            return m_dataRvSerializer;
        case 3 :
        case 4 :
        case 5 :
            return m_dataXmlSerializer ;
        default:
            throw new MException("AESDKJ-0521","" );
        }
    }

    public ValueReader getDataDeserializerByMessageFormat(int format) throws MException
    {
        // Mirrors the serializer choice: 1 and 2 map to the tree reader, 3 to 5 to the XML reader,
        // and anything else throws.
        switch(format) {
        case 2 :
        case 1 :
            return m_dataRvDeserializer;
        case 3 :
        case 4 :
        case 5 :
            return m_dataXmlDeserializer ;
        default:
            throw new MException("AESDKJ-0521","" );
        }

    }

    public void setDefaultMessageFormat(int format)
    {
        defaultMessageFormat = format;
    }
    public int getDefaultMessageForamt()
    {
        return defaultMessageFormat;
    }

    public void setXsdGenerationFlag(boolean enabled)
    {
        xsdGenerationEnabled = enabled;
    }

    public boolean xsdGenerationFlag()
    {
        return xsdGenerationEnabled;
    }

    /**
     * Save the object description (class description) to a repository.
     *
     */
    public synchronized void saveMetaDescription(com.tibco.sdk.metadata.MMetaDescription md)
        throws MException
    {
        // The serializer exists only after the properties-registry constructor or
        // setMetaDataSerializer has supplied it.
        metadataSerializer.serialize(md);
    }

    /**
     * Maps a last path segment to its description; the first registration for a segment is kept.
     */
    java.util.Hashtable m_shortNameClassLookupTable = new Hashtable( 40 );
    protected    java.util.Hashtable    associations = new Hashtable(10);
    /**
     * Format 2 selects the tree marshaller and reader pair.
     */
    private      int                    defaultMessageFormat = 2;
    private      boolean                xsdGenerationEnabled = false;

    MDataFactory dataFact;
    protected com.tibco.sdk.metadata.AESchemaResolver m_xsdRegistry = null;

    TreeMarshaller m_dataRvSerializer = null;
    MTreeDeserializer m_dataRvDeserializer = null;
    TextBodyMarshaller m_dataXmlSerializer = null;
    MDataXmlDeserializer m_dataXmlDeserializer = null;

    DocumentsDeserializer metadataDeserializer = null;
    MetaDataDeserializer metadataSerializer ;
    Vector metadataUrls = new Vector();
    Vector searchPath = new Vector();


    /**
     * Filled once at class load and shared by all instances; it maps both full and short names of
     * built-ins, and later of cached sized primitives, to their descriptions.
     */
    static Hashtable m_primitiveClassLookupTable;


    static {
        MPrimitiveClassDescription pcds[] = new MPrimitiveClassDescription[] {
            MPrimitiveClassDescription.m_any,
            MPrimitiveClassDescription.m_void,
            MPrimitiveClassDescription.m_boolean,
            MPrimitiveClassDescription.m_binary,
            MPrimitiveClassDescription.m_byte,
            MPrimitiveClassDescription.m_char,
            MPrimitiveClassDescription.m_fixed,
            MPrimitiveClassDescription.m_string,
            MPrimitiveClassDescription.m_i1,
            MPrimitiveClassDescription.m_i2,
            MPrimitiveClassDescription.m_i4,
            MPrimitiveClassDescription.m_i8,
            MPrimitiveClassDescription.m_ui1,
            MPrimitiveClassDescription.m_ui2,
            MPrimitiveClassDescription.m_ui4,
            MPrimitiveClassDescription.m_ui8,
            MPrimitiveClassDescription.m_r4,
            MPrimitiveClassDescription.m_r8,
            MPrimitiveClassDescription.m_date,
            MPrimitiveClassDescription.m_dateTime,
            MPrimitiveClassDescription.m_time,
            MPrimitiveClassDescription.m_interval,
            MPrimitiveClassDescription.m_assocList
        };

        m_primitiveClassLookupTable = new Hashtable( pcds.length );
        for( int i = 0 ; i < pcds.length ; i++ )
        {
            MPrimitiveClassDescription pcd = pcds[i];
            // Each built-in goes in twice, so lookups by either short or full name hit the table.
            m_primitiveClassLookupTable.put( pcd.getFullName(), pcd);
            m_primitiveClassLookupTable.put( pcd.getShortName(), pcd);
        }
    }

}
