package com.tibco.pof.util;

import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.instrument.InstrumentCollectionFactory;
import com.tibco.pof.instrument.TimeTracker;
import com.tibco.security.ObfuscationEngine;

/**

 * This Class provides converts that the tibcrypt library provides.
 *
 */


public final class ConvertText {
 
    public final static String SYSTEM_PROPERTY_SECURITY_VENDOR = "SECURITY_VENDOR";


    /** 
     * Converts a clear text String to an obfuscated String.
     *
     * @param text    Clear text to be obfuscated. If null, null is returned.
     *
     * @return        obfuscated text
     *
     * @exception    Exception occurs if conversion fails.
     */
    public static String convertTo(char[] text) throws Exception
    {
        // Null in, null out, matching the contract of convertFrom.
        if (text == null)
            return null;
        TimeTracker tt = null;
        try {

            InstrumentCollection ic = InstrumentCollectionFactory.getInstrumentCollection();

            // Timing is recorded only when the instrument is enabled; finally stops it even if
            // encryption throws.
            if (ic.isInstrumentEnabled("INTERVAL_USE_TIBCRYPT")){
                tt = ic.getTimeInstrument("INTERVAL_USE_TIBCRYPT").start();
            }

            String result = ObfuscationEngine.encrypt(text);

			// make sure the result carries the #! prefix
			if(!result.startsWith("#!")){
				return "#!"+result;
			}

			return result;
        } 
        finally {
            if(tt != null){
                tt.stop();
            }
        }
	}
    
    
    /** 
     * Converts a obfuscated text String to its clear text String.
     *
     * @param text    Obfuscated text to be converted to clear text.
     *     must be in form  #!&lt;obfuscated_text&gt;
     *     if null, null is returned
     *
     * @return        clear text
     *
     * @exception    Exception occurs if conversion fails.
     */
    public static char[] convertFrom(String text) throws Exception
    {
        if (text == null)
            return null;
          
        // The whole string, marker included, is passed to the engine.
        if(text.startsWith("#!")){
            return ObfuscationEngine.decrypt(text);
        }
        
        throw new Exception(text + " does not start with #! ");
	}
}
