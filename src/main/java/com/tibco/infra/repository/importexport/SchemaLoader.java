/*
 * Builds one shared schema space in the static field schemas when the class is first loaded. init
 * first tries to parse a user schema file whose directory and name come from system properties. If
 * that fails, it falls back to an empty CachedSchemaSpace. getDefaultSchemaFromResource then adds
 * bundled classpath schemas for any of five fixed namespaces that are still absent. get resolves a
 * short namespace against NAMESPACE_PREFIX and throws ExportFailureException when there is no
 * space or no schema for it.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.io.uri.URI;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.sax.SmartEntityResolver;
import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.SmFactory;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmSchemaSpace;
import com.tibco.xml.schema.helpers.SchemaSpaceBuilder;
import com.tibco.xml.validation.schema.CachedSchemaSpace;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Loading the schemas for possible validation: the user registered schemas
 * from schemas.xml plus the default schemas bundled as resources.
 */
public class SchemaLoader
{
    /**
     * Trace channel for this loader; init and getDefaultSchemaFromResource report file and
     * resource problems through it, and only when its on flag is set.
     */
    static RepoTraceType mSchemaLoaderTrace;

    /**
     * Joins the location and file name; with both properties unset the file read is "." +
     * separator + "schemas.xml", relative to the working directory.
     */
    final static String SLASH = System.getProperty("file.separator");

    // -Dcom.tibco.infra.repository.importexport.schemasLocation=directory
    // default is current working directory
    final static String POLICY_SCHEMAS_LOCATION =
        System.getProperty("com.tibco.infra.repository.importexport.schemasLocation", ".");
    // -Dcom.tibco.infra.repository.importexport.schemasName=schemas.xml
    // default is "schemas.xml"
    final static String POLICY_SCHEMAS_NAME =
        System.getProperty("com.tibco.infra.repository.importexport.schemasName", "schemas.xml");
    
    // namespace must starts with this prefix
    final static String NAMESPACE_PREFIX = "http://www.tibco.com/namespaces/";

    // singleton of loaded schemas
    static SmSchemaSpace schemas;
    
    /**
     * Used only when parsing the bundled schemas. Warnings are dropped, while errors and fatal
     * errors are rethrown, so any schema error aborts that parse and leaves
     * getDefaultSchemaFromResource as a SAXException.
     */
    private static final ErrorHandler strictErrorHandler = new ErrorHandler() {
        public void warning(SAXParseException exception) {
            // ignore warnings
        }
        
        public void error(SAXParseException exception) throws SAXException {
            // if an error occurs, it is a fatal error
            throw exception;
        }
        
        public void fatalError(SAXParseException exception) throws SAXException {
            // really fatal
            throw exception;
        }
    };

    static {
        // Static initializers run in text order, so the property constants and strictErrorHandler
        // above are already set when init runs. The trace type is created and registered first
        // because init reads its on flag.
        mSchemaLoaderTrace = new RepoTraceType("ImportExportAPI");
        RepoTrace.register(mSchemaLoaderTrace);
        init();
    }

    static void init()
    {
        // Starts with no space, so a call of init does not keep schemas from an earlier load.
        schemas = null;
        // load the user registered schemas from schemas.xml
        URI.registerUsualSchemes();
        try {
            // A missing file ends in FileNotFoundException, which is only traced; the bundled
            // schemas are then loaded into an empty space.
            InputStream is = new FileInputStream(POLICY_SCHEMAS_LOCATION + SLASH + POLICY_SCHEMAS_NAME);
            schemas = SchemaSpaceBuilder.parseSchemaSpace(new InputSource(is), new SmartEntityResolver(), null);
        } catch (FileNotFoundException fnf) {
            // fine if schemas.xml is absent
            if (mSchemaLoaderTrace.on)
                mSchemaLoaderTrace.trace(fnf.toString());
        } catch (SAXException e) {
            // A user schema file that fails to parse discards whatever was built, so the
            // empty-space fallback below applies.
            if (mSchemaLoaderTrace.on) {
                mSchemaLoaderTrace.trace(e.toString());
                mSchemaLoaderTrace.trace("No schemas are loaded");
            }
            schemas = null;
        }
        // Guarantees a non-null space for getDefaultSchemaFromResource, which calls schemas.get
        // without a null check.
        if (schemas == null) {
            schemas = new CachedSchemaSpace();
        }
        try {
            // Runs even when the user file loaded, and adds only the bundled schemas whose
            // namespaces that file did not define.
            getDefaultSchemaFromResource();
        } catch (SAXException e) {
            if (mSchemaLoaderTrace.on) {
                mSchemaLoaderTrace.trace(e.toString());
                mSchemaLoaderTrace.trace("No schemas are loaded");
                schemas = null;
            }
        } catch (SmException e) {
            if (mSchemaLoaderTrace.on) {
                mSchemaLoaderTrace.trace(e.toString());
                mSchemaLoaderTrace.trace("No schemas are loaded");
                schemas = null;
            }
        }
    }

    /**
     * Checks five namespaces in fixed order: Repository, AESDK, AEService, AESchema and
     * genericAdapter. For each one it parses the matching .xsd from the classpath only if the
     * space has no schema for it yet, so a user schema with the same namespace takes precedence. A
     * resource that cannot be opened is only traced. A parse error propagates and skips the
     * namespaces after it.
     */
    static void getDefaultSchemaFromResource()
        throws SAXException, SmException
    {
        SmFactory schemaFactory = SmFactory.newInstance();
        schemaFactory.setErrorHandler(strictErrorHandler);
        InputStream resource = null;
        // load Repository
        if (schemas.get("http://www.tibco.com/namespaces/Repository") == null) {
            try {
                resource = SchemaLoader.class.getResourceAsStream("/com/tibco/objectrepo/mapper/Repository.xsd");
            } catch (RuntimeException e) {
                if (mSchemaLoaderTrace.on)
                    mSchemaLoaderTrace.trace("can't load Repository.xsd from resource");
            }
            // getResourceAsStream returns null for an absent resource, which is traced like a
            // runtime failure and skips parsing.
            if (null == resource) {
                if (mSchemaLoaderTrace.on)
                    mSchemaLoaderTrace.trace("can't load Repository.xsd from resource");
            } else {
                // Parses the stream with the shared space as the target, so later schemas.get
                // checks and get calls search the same space.
                schemaFactory.parse(new InputSource(resource), schemas, null);
            }
        }

        // load AESDK
        if (schemas.get("http://www.tibco.com/namespaces/AESDK") == null) {
            try {
                resource = SchemaLoader.class.getResourceAsStream("/com/tibco/objectrepo/mapper/AESDK.xsd");
            } catch (RuntimeException e) {
                if (mSchemaLoaderTrace.on)
                    mSchemaLoaderTrace.trace("can't load AESDK.xsd from resource");
            }
            if (null == resource) {
                if (mSchemaLoaderTrace.on)
                    mSchemaLoaderTrace.trace("can't load AESDK.xsd from resource");
            } else {
                schemaFactory.parse(new InputSource(resource), schemas, null);
            }
        }

        // load AEService
        if (schemas.get("http://www.tibco.com/namespaces/AEService") == null) {
            try {
                resource = SchemaLoader.class.getResourceAsStream("/com/tibco/objectrepo/mapper/AEService.xsd");
            } catch (RuntimeException e) {
                if (mSchemaLoaderTrace.on)
                    mSchemaLoaderTrace.trace("can't load AEService.xsd from resource");
            }
            if (null == resource) {
                if (mSchemaLoaderTrace.on)
                    mSchemaLoaderTrace.trace("can't load AEService.xsd from resource");
            } else {
                schemaFactory.parse(new InputSource(resource), schemas, null);
            }
        }

        // load AESchema
        if (schemas.get("http://www.tibco.com/namespaces/AESchema") == null) {
            try {
                resource = SchemaLoader.class.getResourceAsStream("/com/tibco/objectrepo/mapper/AESchema.xsd");
            } catch (RuntimeException e) {
                if (mSchemaLoaderTrace.on)
                    mSchemaLoaderTrace.trace("can't load AESchema.xsd from resource");
            }
            if (null == resource) {
                if (mSchemaLoaderTrace.on)
                    mSchemaLoaderTrace.trace("can't load AESchema.xsd from resource");
            } else {
                schemaFactory.parse(new InputSource(resource), schemas, null);
            }
        }

        // load genericAdapter
        if (schemas.get("http://www.tibco.com/namespaces/genericAdapter") == null) {
            try {
                resource = SchemaLoader.class.getResourceAsStream("/com/tibco/objectrepo/mapper/genericAdapter.xsd");
            } catch (RuntimeException e) {
                if (mSchemaLoaderTrace.on)
                    mSchemaLoaderTrace.trace("can't load genericAdapter.xsd from resource");
            }
            if (null == resource) {
                if (mSchemaLoaderTrace.on)
                    mSchemaLoaderTrace.trace("can't load genericAdapter.xsd from resource");
            } else {
                schemaFactory.parse(new InputSource(resource), schemas, null);
            }
        }
        
    }


    /**
     * @param namespace indicate the schema we're going to use for
     * validation, relative to the namespace prefix.
     */
    public static SmSchema get(String namespace) throws ExportFailureException
    {
        SmSchema schema = (schemas == null ? null :
            schemas.get(NAMESPACE_PREFIX + namespace));
        if (schema == null) {
            throw new ExportFailureException(ExportFailureException.SCHEMA_UNFOUND,
                "no schema with namespace " + namespace);
        }
        return schema;
    }
}
