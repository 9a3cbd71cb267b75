package com.tibco.pof.instrument;

import com.tibco.pof.instrument.impl.FileInstrumentSink;
import com.tibco.pof.instrument.impl.InstrumentCollectionConfig;
import com.tibco.pof.instrument.impl.InstrumentCollectionImpl;
import com.tibco.pof.util.SystemEnvironment;
import com.tibco.sdk.MComponentRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Factory that creates {@link InstrumentCollection}s for use within a POF Component.
 */

public class InstrumentCollectionFactory
{
    /**
     * Lazily created by getInstrumentCollection and cleared by destroyInstrumentCollection; null
     * means no collection exists yet.
     */
    protected static InstrumentCollectionConfig mInstrumentCollection = null;
    
	// the following property can be set in the Administration domain file to
    // enable instrumentation
    public static final String INSTURMENTATION_ENABLE_KEY = "IReallyMeanIt";
    /**
     * Instrumentation turns on only when this property's value equals INSTURMENTATION_ENABLE_KEY
     * exactly.
     */
    public static final String INSTRUMENTATION_ENABLED = "InstrumentationEnabled";
    
    // the following system property can be set to configure the log file that
    // will be used when the Instrumentation is enabled
    public static final String DEFAULT_INSTRUMENTATION_FILE_NAME_ENVIRONMENT_VARIABLE =
        "DEFAULT_INSTRUMENTATION_FILE_NAME";

	/**
     * Gets or creates the POF InstrumentCollection for use within a POF Component.
     * 
     * @return The POF InstrumentCollection for use within a POF Component.
     */
    public static InstrumentCollection
    getInstrumentCollection()
    {
        // This check-then-create is not synchronized, so two threads arriving together can each
        // build a collection and one of them is replaced.
        if ( mInstrumentCollection == null ) {
        	// Assigned before the properties are read, so a missing file or any failure below
        	// still leaves a usable collection, just without a sink or enabling.
        	mInstrumentCollection = new InstrumentCollectionImpl();
        	try {
                Properties props = new Properties();
    		    FileInputStream fis = new FileInputStream( new File( SystemEnvironment.getDomainHome() +
                        "/AdministrationDomain.properties" ));
    		    props.load( fis );
    		    fis.close();

                // The null test is redundant with equals on the constant, but both must pass for
                // the file sink to be attached.
                if ((props.getProperty(INSTRUMENTATION_ENABLED) != null) &&
                    (INSTURMENTATION_ENABLE_KEY.equals(
                                                props.getProperty(INSTRUMENTATION_ENABLED))) )
                {
                    String fileName = System.getProperty(DEFAULT_INSTRUMENTATION_FILE_NAME_ENVIRONMENT_VARIABLE);
                    if ((fileName == null) || (fileName.length() == 0)) {
                        // An unset or empty system property falls back to this name under the
                        // domain's logs directory.
                        fileName = "Instrumentation.log";
                    }
                    String logPath = SystemEnvironment.getDomainHome() + "/logs/" + fileName;
                    MComponentRegistry registry = new MComponentRegistry();
                    // Rotation settings: 20480000 bytes per file, 5 files, append mode, and a
                    // flush every 60000 ms.
                    FileInstrumentSink logFileSink =
                        new FileInstrumentSink( registry,
                                                "pof",
                                                logPath, 
                                                new Integer( 20480000 ).intValue(), 
                                                5, 
                                                true, 
                                                60000,
                                                mInstrumentCollection );
                    // The sink is added before enable(), so updates recorded after enabling have a
                    // sink to reach.
                    mInstrumentCollection.addSink( logFileSink );
                    mInstrumentCollection.enable();

                }
    		}
        	catch ( Throwable e ) {
        		// ignore --> instrumentation is disabled
        	}
        }
        
        return mInstrumentCollection;
    }

	/**
     * Destroys and removes the POF InstrumentCollection.
     */
    public synchronized static void
    destroyInstrumentCollection()
    {
    	// Throws NullPointerException if no collection was created, or if this is called twice in
    	// a row.
    	mInstrumentCollection.destroy();
    	mInstrumentCollection = null;
    }
}
