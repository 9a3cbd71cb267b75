/*
 * Runtime exception that carries the search limit that was reached; its message comes from the
 * POFMessages bundle with the limit as the only argument, and each construction writes a debug log
 * line.
 */
package com.tibco.pof.entity;

import com.tibco.pof.log.Logger;
import com.tibco.util.exception.LocalizedRuntimeException;

import java.util.Locale;

/**
 * Raised in connection with a search limit.
 *
 */
public class SearchLimitException extends LocalizedRuntimeException {


    protected int mSearchLimit = 0;

    public SearchLimitException( String key, int searchLimit, Exception e){
        this( Locale.getDefault(), key, searchLimit, e);
    }

    public SearchLimitException( Locale l, String key, int searchLimit, Throwable t){
        super(
            "POFMessages", l,
            key, new Object[]{String.valueOf(searchLimit),},
            t );
        mSearchLimit = searchLimit;
        // String concatenation turns a missing cause into the text "null", so the log line is
        // written even without a cause.
        Logger.getLogger().debug("debugRole","SearchLimitException"
                ,"(Exception raised while total or partial searchLimit was "+searchLimit+"): "+t, null);
    }

    public int getSearchLimit(){
        return mSearchLimit;
    }


}
