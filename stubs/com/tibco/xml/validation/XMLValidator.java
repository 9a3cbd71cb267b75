// Stand-in for the maker's validating parser: parses an instance with the given XMLReader and
// validates it (JAXP javax.xml.validation) against the schemas of the schema map, reporting each
// problem to the error handler. Only the map's schemas are used; locations named in the instance
// are not followed.
package com.tibco.xml.validation;

import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.impl.XsdSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.validation.Schema;
import javax.xml.validation.ValidatorHandler;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XMLValidator {

    public static final String USE_SCHEMA_LOCATION = "com.tibco.xml.validation.XMLValidator.USE_SCHEMA_LOCATION";
    public static final String RESOLVE_NAMESPACE_URI = "com.tibco.xml.validation.XMLValidator.RESOLVE_NAMESPACE_URI";
    public static final String USE_DTD_PUBLIC_ID = "com.tibco.xml.validation.XMLValidator.USE_DTD_PUBLIC_ID";
    public static final String ALLOW_AMBIGUOUS_CONTENTMODELS = "com.tibco.xml.validation.XMLValidator.ALLOW_AMBIGUOUS_CONTENTMODELS";
    /** With "true", an enumerated value matches its enumeration in any case. */
    public static final String ALLOW_CASE_INSENSITIVE_ENUMS = "com.tibco.xml.validation.ALLOW_CASE_INSENSITIVE_ENUMS";

    private static final Pattern ENUM_ERROR = Pattern.compile("cvc-enumeration-valid: [^']*'(.*)'[^']*'\\[(.*)\\]'");

    private final XMLReader reader;
    private SchemaMap schemaMap;
    private ErrorHandler errorHandler;
    private final Map<String, String> policies = new HashMap<String, String>();
    /** The JAXP schema last built, and the schemas it was built from. */
    private Schema schema;
    private List<Object> schemaSources;

    public XMLValidator(XMLReader reader) {
        this.reader = reader;
    }

    public void setSchemaMap(SchemaMap map) {
        schemaMap = map;
    }

    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    public void setPolicy(String name, String value) {
        policies.put(name, value);
    }

    public void parse(InputSource source) throws SAXException, IOException {
        ErrorHandler handler = errorHandler != null ? errorHandler : new PrintWriterErrorHandler(System.err);
        if ("true".equalsIgnoreCase(policies.get(ALLOW_CASE_INSENSITIVE_ENUMS))) {
            handler = new CaseInsensitiveEnums(handler);
        }
        List<Object> sources = new ArrayList<Object>();
        if (schemaMap != null) {
            sources.addAll(schemaMap.getSchemas());
        }
        if (schema == null || !sources.equals(schemaSources)) {
            List<SmSchema> list = new ArrayList<SmSchema>();
            for (Object o : sources) {
                list.add((SmSchema) o);
            }
            schema = XsdSchema.newJaxpSchema(list, handler);
            schemaSources = sources;
        }
        ValidatorHandler validator = schema.newValidatorHandler();
        validator.setErrorHandler(handler);
        reader.setContentHandler(validator);
        reader.setErrorHandler(handler);
        reader.parse(source);
    }

    /**
     * Drops an enumeration error whose value matches an enumerated value but for case, and the
     * type error on the same value that follows it.
     */
    private static final class CaseInsensitiveEnums implements ErrorHandler {
        private final ErrorHandler target;
        private String dropped;

        CaseInsensitiveEnums(ErrorHandler target) {
            this.target = target;
        }

        public void warning(SAXParseException e) throws SAXException {
            target.warning(e);
        }

        public void error(SAXParseException e) throws SAXException {
            String message = e.getMessage() == null ? "" : e.getMessage();
            Matcher m = ENUM_ERROR.matcher(message);
            if (m.find()) {
                for (String allowed : m.group(2).split(", ")) {
                    if (allowed.toLowerCase(Locale.ROOT).equals(m.group(1).toLowerCase(Locale.ROOT))) {
                        dropped = m.group(1);
                        return;
                    }
                }
            } else if (dropped != null && message.startsWith("cvc-") && message.contains("'" + dropped + "'")) {
                dropped = null;
                return;
            }
            dropped = null;
            target.error(e);
        }

        public void fatalError(SAXParseException e) throws SAXException {
            target.fatalError(e);
        }
    }
}
