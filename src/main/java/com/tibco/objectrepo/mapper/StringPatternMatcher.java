/*
 * Decides whether a repository association's name matches a wildcard pattern. setMatchInit must
 * run before matches, because mPattern stays null until a String pattern is given. From the
 * pattern's prefix, setMatchInit also records a type in mType. matches first applies smartFilter,
 * which uses that type to limit which paths are accepted, and only then runs the compiled pattern.
 * Each result is traced under this class's trace and under the mapper API trace when either is on.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.repository.Assoc;
import com.tibco.objectrepo.tool.DirAssoc;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.util.StringUtilities;
import com.tibco.util.regexpr.Pattern;

public class StringPatternMatcher implements RepoMatcher {
	static RepoTraceType trace = new RepoTraceType("StringPatternMatcher");
	static {
		RepoTrace.register(trace);
	}
	
    protected String mPatternString;
    protected Pattern mPattern;

	public boolean matches(Assoc assoc)
	{
	    // Object matchers never accept directory associations. Any other association is cast to
	    // ObjAssoc to read its name.
	    if ((this instanceof ObjectMatcher) && (assoc instanceof DirAssoc))
	            return false;
	    
		String path = ((ObjAssoc) assoc).getName().toString();
		// smartFilter runs first, so the regular expression is skipped for paths it rejects.
		boolean match = smartFilter(path) && mPattern.matches(path);
		
		if( trace.on ) {
			trace.trace("Assoc name = " + path);
			trace.trace("pattern = " + mPatternString);
			trace.trace("matching result = " + match);
		}
		
	       if( MapperClassLoader.mapperAPITrace.on ) {
	    	MapperClassLoader.mapperAPITrace.trace("Assoc name = " + path);
	    	MapperClassLoader.mapperAPITrace.trace("pattern = " + mPatternString);
	    	MapperClassLoader.mapperAPITrace.trace("matching result = " + match);
	        }

		return match;
	}

	public void setMatchInit(Object init)
	{
		// A non-String init leaves the pattern and type as they were.
		if (init instanceof String) {
			mPatternString = (String) init;
            // The type is taken from the raw pattern, before escaping. A pattern with neither
            // prefix leaves mType unchanged, which is TYPE_OTHER by default.
            if (mPatternString.startsWith("/tibco/private/adapter/"))
                mType = TYPE_ADAPTER;
            else if (mPatternString.startsWith("/tibco/public/class/"))
                mType = TYPE_SCHEMA;
                
            
			mPatternString = StringUtilities.replace(mPatternString, ".", "\\.");
			mPatternString = StringUtilities.replace(mPatternString, "*", ".*");
			mPattern = new Pattern(mPatternString);
		}
	}
	
	protected boolean smartFilter(String path) {
	    // Adapter patterns accept paths under the adapter area or outside /tibco. Schema patterns
	    // accept only /tibco/public/ paths. TYPE_OTHER accepts every path.
	    if ((mType == TYPE_ADAPTER &&
        						(path.startsWith("/tibco/private/adapter/") ||
							    !path.startsWith("/tibco"))) ||
		    (mType == TYPE_SCHEMA &&
		    	(path.startsWith("/tibco/public/"))) ||
		    mType == TYPE_OTHER)
					    return true;
	    else				
					    return false;
					}

	protected static final int TYPE_SCHEMA = 0;                 
	protected static final int TYPE_ADAPTER = TYPE_SCHEMA + 1;  
	protected static final int TYPE_OTHER = TYPE_ADAPTER + 1;    
	protected int mType = TYPE_OTHER;                           
	    
}
