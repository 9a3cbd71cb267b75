/*
 * ADOM2RepoConverter is the base for converters that turn Adom trees into repository directories
 * and associations. Subclasses implement the toDirOrAssoc and toAssoc conversions, while this
 * class holds the state of the object being converted: its source Adom, logical and repository
 * names, referenced directories and kind flags. reset must be called before each object so that
 * flags and reference directories from the previous object do not carry over. appendRefDirs
 * collects referenced directories, and getRepoRefDirs exposes them afterwards.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.xml.adom.Adom;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public abstract class ADOM2RepoConverter implements ImportExportPolicy{
    protected Adom mCurrentAdom = null;
    protected String mCurrentLogicObjectName = null;
    protected String mCurrentRepoName = null;
    /**
     * Referenced directory names for the current object; null until appendRefDirs first receives a
     * non-null name, and set back to null by reset.
     */
    protected Collection mRepoRefDirs = null;
    protected boolean mCurrentIsRef = false;
    protected boolean mCurrentIsBytes = false;
    protected boolean mCurrentIsDir = false;
    protected boolean mCurrentIsEmptyAssoc = false;

    /**
     * Converts one directory or association Adom; defaultRef and globalVars are passed through to
     * the subclass, which reports failures as ImportFailureException.
     */
    protected abstract void toDirOrAssoc(Adom dirOrAssoc, 
                                    String defaultRef, 
                                    HashMap globalVars) 
    throws ImportFailureException;
    
    protected abstract Object toAssoc(
                                Adom assoc,
                                String localVarPath)throws ImportFailureException;
    /**
     * Overload of toAssoc that also takes a last-modification time for the converted association.
     */
    protected abstract Object toAssoc(
        Adom assoc,
        String localVarPath,
        String lastModificationTime)throws ImportFailureException;


    protected Collection getRepoRefDirs(){
        return mRepoRefDirs;
    };
    protected String getRepoObjectName(){
        return mCurrentRepoName;
    }
    
    /**
     * Starts a new object: records its Adom and logical name and clears the repository name,
     * reference directories and all four kind flags.
     */
    protected void reset(Adom dirOrAssoc, String logicObjectName){
        mCurrentAdom = dirOrAssoc;
        mCurrentLogicObjectName = logicObjectName;
        mCurrentRepoName = null;
        mRepoRefDirs = null;
        mCurrentIsRef = false;
        mCurrentIsBytes = false;
        mCurrentIsDir = false;
        mCurrentIsEmptyAssoc = false;
    }
    
    /**
     * Null names are ignored; the set is created lazily and, being a HashSet, keeps each directory
     * name once however often it is added.
     */
    protected void appendRefDirs(String refDir){
        if(refDir != null){
            if(mRepoRefDirs == null){
                mRepoRefDirs = new HashSet();
            }
            mRepoRefDirs.add(refDir);
        }
    }

    /**
     * Shared by every converter, and registered with RepoTrace once, when the class is loaded.
     */
    static RepoTraceType mShortenedNameTrace = new RepoTraceType("ShortenedName");
    static { RepoTrace.register(mShortenedNameTrace); }
}
