/*
 * Checks an XML instance document against a set of schemas and reports whether any error remained
 * after filtering. The file-name entry point opens the instance and a log file and hands both to
 * the stream version. That version builds a SchemaMap from the given schema files, or else from a
 * policy schemas file in a configurable directory. It then adds any of five bundled namespaces
 * that are still missing and runs a SAX validator with fixed policies. Every parse problem goes
 * through one shared ErrorHandler into logError or logWarning, which print to the static stream
 * and clear the static noErr or noWarning flags. Each validation resets these flags at its start
 * and reads them at its end.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.io.uri.URI;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.sax.SaxSupport;
import com.tibco.sax.SmartEntityResolver;
import com.tibco.xml.schema.helpers.SchemaSpaceBuilder;
import com.tibco.xml.validation.PrintWriterErrorHandler;
import com.tibco.xml.validation.SchemaException;
import com.tibco.xml.validation.SchemaMap;
import com.tibco.xml.validation.ValidationFactory;
import com.tibco.xml.validation.XMLValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class AE3XMLValidator {
	static final String EOL = System.getProperty("line.separator");
	static final String SLASH = System.getProperty("file.separator");
	static final String POLICY_SCHEMAS_LOCATION = System.getProperty("com.tibco.infra.repository.importexport.schemasLocation", ".");
	static final String POLICY_SCHEMAS_NAME = System.getProperty("com.tibco.infra.repository.importexport.schemasName", "schemas.xml");
	static final String NAMESPACE_PREFIX = "http://www.tibco.com/namespaces/";
	/**
	 * Static state for the current validation: the log stream, the two result flags and the output
	 * level. The stream validate sets all four before parsing, and the error handler reads or
	 * clears them.
	 */
	static PrintStream out = null;
	static boolean noErr;
	static boolean noWarning;
	static int errLevel;
	
    /**
     * Enumerations must match exactly, because caseSensitive is passed as true.
     */
    public static boolean validate(String fileName, String[] schemaFiles, String logfile, int level) throws Exception {
        return validate(fileName, schemaFiles, logfile, level, true);
    }

    /**
     * caseSensitive=true means enumerations are matched case-sensitively
     */
    public static boolean validate(String fileName, String[] schemaFiles, String logfile, int level, boolean caseSensitive) throws Exception {
        // When logfile is null, the log goes to default.log in the working directory. Both streams
        // are opened before validation starts.
        FileInputStream instanceFile = new FileInputStream(fileName);
        FileOutputStream logfileStream = new FileOutputStream((logfile == null) ? "default.log" : logfile);
        if (mAE3XMLValidatorTrace.on) mAE3XMLValidatorTrace.trace("Validating instance "+fileName);
        // The result is true only if no unfiltered error was logged; warnings alone do not make it
        // false.
        boolean status = validate(instanceFile, schemaFiles, logfileStream, level, caseSensitive);
        instanceFile.close();
        logfileStream.close();
        return status;
    }

    /**
     * Returns noErr, so warnings are written to the log but never fail validation.
     */
    static boolean validate(InputStream in, String[] schemaFiles, OutputStream out, int level, boolean caseSensitive) throws SAXException, IOException {
    	// The handler only ever clears these flags, so they must be reset for each call or one
    	// run's failure would carry into the next.
    	noErr = true;
    	noWarning = true;
        errLevel = level;
        // logError and logWarning print through this stream. It starts null, so they depend on
        // this assignment happening first.
        AE3XMLValidator.out = new PrintStream(out);
        SchemaMap policySchemaMap = null;
        int i;

        if (schemaFiles != null) {
            policySchemaMap = ValidationFactory.createSchemaMap();
            // The handler is attached before the schemas are added, so problems the map reports
            // while loading them reach the same log.
            policySchemaMap.setErrorHandler(errorHandler);
            for (i = 0; i < schemaFiles.length; i++) {
                String schemaFile = schemaFiles[i];
                InputSource policySchemaSource = new InputSource();
                // Each path becomes a file URL system id; a relative path resolves against the
                // working directory.
                policySchemaSource.setSystemId(new File(schemaFile).toURL().toExternalForm());
                try {
                    policySchemaMap.addSchema(policySchemaSource);
                } catch (SchemaException ex) {
                    // The first schema that fails stops the whole call with an unchecked exception
                    // that carries only the message.
                    throw new RuntimeException(ex.getMessage());
                }
            }
        } else {
            //using the policy schemas file, if it exists:
            URI.registerUsualSchemes();
            // process the file
            InputStream inputStream;
            try {
                // With the defaults this reads ./schemas.xml on a system whose separator is "/". A
                // missing file is only traced, and the map stays null.
                inputStream = new FileInputStream(POLICY_SCHEMAS_LOCATION + SLASH + POLICY_SCHEMAS_NAME);
                policySchemaMap = SchemaSpaceBuilder.parseSchemaMap(new InputSource(inputStream), new SmartEntityResolver(), null);
            } catch (FileNotFoundException e) {
                if (mAE3XMLValidatorTrace.on) mAE3XMLValidatorTrace.trace(e.toString());
            }
        }

        // Used when the policy file is absent, so the bundled default schemas below still get a
        // map to load into.
        if (policySchemaMap == null)
            policySchemaMap = ValidationFactory.createSchemaMap();
        // Attached again because a map parsed from the policy file, or created just above, has no
        // handler yet.
        policySchemaMap.setErrorHandler(errorHandler);

        //Verify if Repository, AESDK, AEService, AESchema, genericAdapter are all loaded. If not, append theirs
        verifyAndAppendDefaultSchema(policySchemaMap);
        
        //validate the instance document
        InputSource source = new InputSource(in);
        try {
            // Validation problems do not throw here; they go to errorHandler. Only parser-setup
            // and URL exceptions arrive, and they are rethrown unchecked.
            validateXML(source, policySchemaMap, errorHandler, caseSensitive);
        } catch (ParserConfigurationException ex) {
            if (mAE3XMLValidatorTrace.on) mAE3XMLValidatorTrace.trace(ex.toString());
            throw new RuntimeException(ex.getMessage());
        } catch (MalformedURLException ex) {
            if (mAE3XMLValidatorTrace.on) mAE3XMLValidatorTrace.trace(ex.toString());
            throw new RuntimeException(ex.getMessage());
        }

        // The trace reports an error ahead of a warning when both occurred.
        if(noErr && noWarning){
            if (mAE3XMLValidatorTrace.on) mAE3XMLValidatorTrace.trace( "Done validation without error");
        }else{
            if(!noErr){
            	if (mAE3XMLValidatorTrace.on) mAE3XMLValidatorTrace.trace("Done validation with error. Please check log file.");
            }else{
                if (mAE3XMLValidatorTrace.on) mAE3XMLValidatorTrace.trace( "Done validation with warning. Please check log file.");
            }
        }
        return noErr;
    }

    static void validateXML(InputSource source, SchemaMap schemaMap, ErrorHandler errorHandler, boolean caseSensitive) throws SAXException, ParserConfigurationException, IOException {
        XMLValidator xmlValidator = createValidator(schemaMap, errorHandler);
        // Policies are set by string key and must be in place before parse(), which validates
        // while it reads the source.
        xmlValidator.setPolicy("com.tibco.xml.validation.XMLValidator.USE_SCHEMA_LOCATION", "false");
        xmlValidator.setPolicy("com.tibco.xml.validation.XMLValidator.RESOLVE_NAMESPACE_URI", "false");
        xmlValidator.setPolicy("com.tibco.xml.validation.XMLValidator.USE_DTD_PUBLIC_ID", "false");
        xmlValidator.setPolicy("com.tibco.xml.validation.XMLValidator.ALLOW_AMBIGUOUS_CONTENTMODELS", "true");
        // Case-insensitive enumerations are switched on only when the caller asked for it;
        // otherwise the policy is left unset.
        if (!caseSensitive)
            xmlValidator.setPolicy("com.tibco.xml.validation.ALLOW_CASE_INSENSITIVE_ENUMS", "true"); //ignore case for enum
        xmlValidator.parse(source);
    }

    static XMLReader createDefaultXMLReader() throws SAXException, ParserConfigurationException {
        return SaxSupport.getXMLReader();
    }

    static XMLValidator createValidator(SchemaMap schemaMap, org.xml.sax.ErrorHandler errorHandler) throws SAXException, ParserConfigurationException {
        XMLReader xmlReader = createDefaultXMLReader();

        XMLValidator xmlValidator = ValidationFactory.createValidator(xmlReader);
        xmlValidator.setSchemaMap(schemaMap);

        // Falls back to printing on System.err. Inside this class the caller always passes the
        // shared static handler.
        if (errorHandler == null)
            errorHandler = new PrintWriterErrorHandler(System.err);

        xmlValidator.setErrorHandler(errorHandler);
        return xmlValidator;
    }

    /**
     * A filtered message is neither printed nor counted. At level 3 the message is hidden but
     * still makes the result false.
     */
    static void logError(String err) {
        if (!isFilteredOut(err)) {
            if (errLevel != 3)  // level 3 suppresses error output
                out.println(err);
            noErr = false;
        }
    }

    /**
     * Warnings are never filtered. Level 2 hides them, but noWarning is still cleared, which
     * changes only the trace text.
     */
    static void logWarning(String warning) {
        if (errLevel != 2)      // level 2 suppresses warning output
            out.println(warning);
        noWarning = false;
    }

    /**
     * The else-if chain toggles the flag at most once, from false to true. For example, a message
     * containing data "" is not a valid matches the second test and is dropped.
     */
    static boolean isFilteredOut(String err) {
        boolean filteredOut = false;
        if (err.indexOf("undeclared attribute: \"isEmptyAssoc\"")!=-1) {
            filteredOut = !filteredOut;
        } else if (err.indexOf("data \"\" is not a valid") != -1) {
            filteredOut = !filteredOut;
        } else if (RepoMapping.match(err, "data \"%%*%%\" is not a valid *")) {
            filteredOut = !filteredOut;
        }
        return filteredOut;
    }

    /**
     * Each of the five namespaces is loaded from the classpath only when the map lacks it, so a
     * caller-supplied schema for the same namespace is kept. A missing resource or a schema error
     * stops the call with an unchecked exception.
     */
    static void verifyAndAppendDefaultSchema(SchemaMap schemaMap) throws SAXException {
        //Verify Repository
        if (!schemaMap.hasSchema("http://www.tibco.com/namespaces/Repository")) {
            InputStream inputStream = AE3XMLValidator.class.getResourceAsStream("/com/tibco/objectrepo/mapper/Repository.xsd");
            if (null == inputStream)
                throw new RuntimeException("can't load Repository.xsd");

            InputSource inputSource = new InputSource(inputStream);
            try {
                schemaMap.addSchema(inputSource);
            } catch (SchemaException ex) {
                throw new RuntimeException(ex.getMessage());
            }
        }

        // Verify AESDK
        if (!schemaMap.hasSchema("http://www.tibco.com/namespaces/AESDK")) {
            InputStream inputStream = AE3XMLValidator.class.getResourceAsStream("/com/tibco/objectrepo/mapper/AESDK.xsd");
            if (null == inputStream)
                throw new RuntimeException("can't load AESDK.xsd");

            InputSource inputSource = new InputSource(inputStream);
            try {
                schemaMap.addSchema(inputSource);
            } catch (SchemaException ex) {
                throw new RuntimeException(ex.getMessage());
            }
        }

        // Verify AEService
        if (!schemaMap.hasSchema("http://www.tibco.com/namespaces/AEService")) {
            InputStream inputStream = AE3XMLValidator.class.getResourceAsStream("/com/tibco/objectrepo/mapper/AEService.xsd");
            if (null == inputStream)
                throw new RuntimeException("can't load AEService.xsd");

            InputSource inputSource = new InputSource(inputStream);
            try {
                schemaMap.addSchema(inputSource);
            } catch (SchemaException ex) {
                throw new RuntimeException(ex.getMessage());
            }
        }

        // Verify AESchema
        if (!schemaMap.hasSchema("http://www.tibco.com/namespaces/AESchema")) {
            InputStream inputStream = AE3XMLValidator.class.getResourceAsStream("/com/tibco/objectrepo/mapper/AESchema.xsd");
            if (null == inputStream)
                throw new RuntimeException("can't load AESchema.xsd");

            InputSource inputSource = new InputSource(inputStream);
            try {
                schemaMap.addSchema(inputSource);
            } catch (SchemaException ex) {
                throw new RuntimeException(ex.getMessage());
            }
        }
        
        // Verify genericAdapter
        if (!schemaMap.hasSchema("http://www.tibco.com/namespaces/genericAdapter")) {
            InputStream inputStream = AE3XMLValidator.class.getResourceAsStream("/com/tibco/objectrepo/mapper/genericAdapter.xsd");
            if (null == inputStream)
                throw new RuntimeException("can't load genericAdapter.xsd");

            InputSource inputSource = new InputSource(inputStream);
            try {
                schemaMap.addSchema(inputSource);
            } catch (SchemaException ex) {
                throw new RuntimeException(ex.getMessage());
            }
        }
    }

    /**
     * One static handler serves every call. Warnings go to logWarning, while errors and fatal
     * errors go to logError, and fatal errors are also traced. None of the methods throws, so
     * reporting a problem does not itself abort the parse.
     */
    private static final ErrorHandler errorHandler = new ErrorHandler() {
        public void warning(SAXParseException sAXParseException) throws SAXException {
            logWarning("Warning at line " + sAXParseException.getLineNumber() + ": " + sAXParseException.getMessage());
        }

        public void error(SAXParseException sAXParseException) throws SAXException {
            logError("Error at line " + sAXParseException.getLineNumber() + ": " + sAXParseException.getMessage());
        }

        public void fatalError(SAXParseException sAXParseException) throws SAXException {
            if (mAE3XMLValidatorTrace.on) mAE3XMLValidatorTrace.trace("Fatal Error at line " + sAXParseException.getLineNumber() + ": " + sAXParseException.getMessage());
            logError("Fatal Error at line " + sAXParseException.getLineNumber() + ": " + sAXParseException.getMessage());
        }
    };

    static RepoTraceType mAE3XMLValidatorTrace = new RepoTraceType("ImportExportAPI");
    static {
        // Registered once, when the class is loaded, so the trace category exists before any
        // validation runs.
        RepoTrace.register(mAE3XMLValidatorTrace);
    }
}
