/*
 * Validates XML instance streams against the schemas of the context's provider and prints progress
 * and errors to a given stream or to standard out. The constructor adds the provider's schemas to
 * a schema space, wraps the space in a schema map, and creates an XMLValidator with fixed
 * policies. validate then parses each stream through that validator. The inner handler records
 * whether error or fatalError was reported, and validate reads and clears that flag after each
 * parse.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.tool.DefaultSchemaProvider;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.channel.SchemaModelProvider;
import com.tibco.xml.schema.impl.DefaultSchemaSpace;
import com.tibco.xml.validation.PrintWriterErrorHandler;
import com.tibco.xml.validation.ValidationUtilities;
import com.tibco.xml.validation.XMLValidator;
import com.tibco.xml.validation.impl.SchemaErrorHandler;
import com.tibco.xml.validation.impl.SchemaMapImpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Iterator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Validator {
	
	/**
	 * Trace object
	 */
    static RepoTraceType trace = new RepoTraceType("Validator");    
    
    static {
        RepoTrace.register(trace);
    }

    private DefaultSchemaSpace schemaSpace;
    private SchemaMapImpl schemaMap;
    private MapperPrintWriterErrorHandler errorHandler;
    private XMLValidator validator;
    private PrintStream printStream;

    /**
     * A null errorStream sends both the progress messages and the handler's error output to
     * System.out.
     */
    public Validator(MapperContext mparams, OutputStream errorStream) throws OperationFailedException {
    	if(errorStream == null) {
    		this.printStream = System.out;
    		errorHandler = new MapperPrintWriterErrorHandler(System.out);
    	}
    	else {
    		this.printStream = new PrintStream(errorStream);
    		errorHandler = new MapperPrintWriterErrorHandler(this.printStream);
    	}
        prepareSchemaMap(mparams);
    }

    public void prepareSchemaMap(MapperContext mparams) throws OperationFailedException {
        schemaSpace = new DefaultSchemaSpace();
    // Problems found while adding schemas go to the same print stream through a
    // SchemaErrorHandler.
    schemaSpace.setErrorHandler(new SchemaErrorHandler(new PrintWriterErrorHandler(printStream)));
        SchemaModelProvider smp = mparams.getSchemaModelProvider();
        // Only a DefaultSchemaProvider is handled. For any other provider, no schema map or
        // validator is built.
        if(smp instanceof DefaultSchemaProvider) {
        	DefaultSchemaProvider dsp = (DefaultSchemaProvider)smp;
        	final Iterator iter = dsp.getAllSchemas();        	
       		while(iter.hasNext()) {
				final Object object = iter.next();
				
				// Null entries and entries that are not SmSchema are skipped.
				if( object == null  || !(object instanceof SmSchema ))
					continue;
				
				final SmSchema schema = (SmSchema)object;
				try {
					this.schemaSpace.add(schema);
				} catch (SmException e) {
					if (trace.on) {
						e.printStackTrace(System.out);
					}
					// The first schema that cannot be added stops setup. Schemas added before it
					// stay in the space.
					throw new OperationFailedException("Failed in adding schema to schema space", null, e);
				}
        	}
			// The map is built only once every schema is in the space.
			this.schemaMap = new SchemaMapImpl(this.schemaSpace);
	
			try {
				this.validator = ValidationUtilities.createValidator(this.schemaMap, errorHandler);
			} catch (Throwable e) {
				if (trace.on) {
					e.printStackTrace(System.out);
				}
				throw new OperationFailedException("Failed in creating validator", null, e);
			}
			//Set some validator policies
			this.validator.setPolicy("com.tibco.xml.validation.XMLValidator.USE_SCHEMA_LOCATION", "false");
			this.validator.setPolicy("com.tibco.xml.validation.XMLValidator.RESOLVE_NAMESPACE_URI", "false");
			this.validator.setPolicy("com.tibco.xml.validation.XMLValidator.USE_DTD_PUBLIC_ID", "false");
			this.validator.setPolicy("com.tibco.xml.validation.XMLValidator.ALLOW_AMBIGUOUS_CONTENTMODELS", "true");
			this.validator.setPolicy("com.tibco.xml.validation.ALLOW_CASE_INSENSITIVE_ENUMS", "true");
	
        }
    }
    
    /**
     * The returned value is true when the instance had an error or fatal error, so true means
     * invalid.
     */
    public boolean validate(InputStream stream, String uri) throws OperationFailedException {
    	this.printStream.println("Validating instance " + uri);
    	try {
			this.validator.parse(new InputSource(stream));
			boolean hasError = this.errorHandler.getHasError();
			// The handler is shared across calls, so its flag is cleared before returning to keep
			// results from carrying over to the next instance.
			this.errorHandler.setHasError(false);
			if(hasError) {
				this.printStream.println("Done validating instance " + uri + " with error.");
			}
			return hasError;
    	} catch (Throwable e) {
			this.errorHandler.setHasError(false);
			if (trace.on) {
				e.printStackTrace(System.out);
			}
    		throw new OperationFailedException("Failed in parsing input stream in validation", uri, e);
    	}
	}
    
    /**
     * Records whether any error or fatal error was reported. Warnings are not overridden, so they
     * never set the flag.
     */
    class MapperPrintWriterErrorHandler extends PrintWriterErrorHandler {
    	protected boolean hasError = false;

    	public MapperPrintWriterErrorHandler(PrintStream printStream) {
    		super(printStream);
	}

    	public MapperPrintWriterErrorHandler(PrintStream printStream, boolean detailedReport) {
    super(printStream, detailedReport);
	}

    	public MapperPrintWriterErrorHandler(PrintWriter writer) {
    super(writer);
	}

    	public MapperPrintWriterErrorHandler(PrintWriter writer, boolean detailedReport) {
    super(writer, detailedReport);
	}

    	public void error(SAXParseException exception) throws SAXException {
    		super.error(exception);
			this.hasError = true;
    	}
    	  
    	public void fatalError(SAXParseException exception) throws SAXException {
    		// The flag is set only after the parent handler returns, so it stays unset if the
    		// parent rethrows.
    		super.fatalError(exception);
			this.hasError = true;
    	}

    	void setHasError(boolean hasError) {
			this.hasError = hasError;
    	}
    	
    	boolean getHasError() {
			return hasError;
    	}
	}
}
