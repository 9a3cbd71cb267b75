package com.tibco.objectrepo.tool;

import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.mapper.DefaultSchemaLoader;
import com.tibco.objectrepo.mapper.MapperContext;
import com.tibco.objectrepo.mapper.MapperRegistry;
import com.tibco.objectrepo.mapper.RepoClientMapperContext;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.streamfile.FileFactory;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.util.StringUtilities;
import com.tibco.util.regexpr.Pattern;

import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.xml.sax.SAXException;

/**
 * Base class for all migrations. This is an abstract class.
 */
public abstract class Migrator {
    /**
     * The RepoClient object where the objects are to be migrated
     */
    protected RepoClient mClient;

    /**
     * The mapper context used to migrate the objects.
     */
    protected MapperContext mContext;

    /**
     * Used for loading the files from which the objects are to be migrated.
     */
    protected VFileFactory mFactory;

    /**
     * SchemaProvider to be used.
     */
    protected DefaultSchemaProvider mSp;

    /**
     * The {@link MapperRegistry} which registers the mappers
     */
    protected MapperRegistry mReg;

    /**
     * Patterns, if any, describing the DMONames being migrated. If none
     * specified all objects are migrated.
     */
    protected Pattern mPatterns[];

    /**
     * File filter registered with the file factory, if any.
     */
    protected FileFilter mFilter = null;

    /**
     * The migration options.
     */
    protected int mMgOption;

    /**
     * If the Migrator class should rename folder information.
     */
    protected boolean mbFolderRename;

    /**
     * Maps the projects whose names start with the given prefix to their
     * corresponding folders.
     * 
     * @param projectPrefix
     *            name prefix of all projects to be imported
     * @throws OperationFailedException
     *             if a problem occurs during the operation
     */
    public abstract void registerProjects(String projectPrefix) throws OperationFailedException;

    /**
     * Module specific implementation of the migration.
     * 
     * @throws RepoException
     *             if a problem occurs when persisting the migrated objects
     * @throws ObjectRepoException
     *             if a problem occurs during the migration task
     */
    public abstract void migrate() throws RepoException, ObjectRepoException;

    /**
     * Kill any pre-existing DMObjects of the types this Migrator deals with.
     */
    protected abstract void deleteExistings() throws ObjectRepoException;

    /**
     * Initialise the Repository for the migration, by setting the parameter
     * values appropriately, and initialising the mapper registry. Uses the
     * default schema for this method.
     * 
     * @param client
     *            the repository where the objects are to be migrated
     * @param xmlFile
     *            The location from which the objects will be migrated
     * @param patterns
     *            Patterns, if any, describing the DMONames we must migrate. If
     *            none specified migrate all.
     * @param mgOption
     *            migration option
     * @throws ObjectRepoException
     *             if there is a problem in setting up the repository for the
     *             migration.
     */
    protected Migrator(RepoClient client, String xmlFile, String patterns[], int mgOption) throws ObjectRepoException {
        this(client, xmlFile, patterns, mgOption, null);
    }

    /**
     * Initialise the Repository for the migration, by setting the parameter
     * values appropriately, and initialising the mapper registry. Uses the
     * default schema for this method.
     * 
     * @param client
     *            the repository where the objects are to be migrated
     * @param xmlFile
     *            The location from which the objects will be migrated
     * @param patterns
     *            Patterns, if any, describing the DMONames we must migrate. If
     *            none specified migrate all.
     * @param mgOption
     *            migration option
     * @param props
     *            properties passed to the mapper context
     * @throws ObjectRepoException
     *             if there is a problem in setting up the repository for the
     *             migration.
     */
    protected Migrator(RepoClient client, String xmlFile, String patterns[], int mgOption, Properties props) throws ObjectRepoException {
        // Handle the folder rename option if any.
        if (mgOption >= OPTION_DESIGNER_FOLDER_RENAME) {
            // The rename flag is added on top of the base option: 12 means append-override with
            // folder rename. Any value of 10 or more is taken to include the flag, so after this
            // subtraction only the base option remains in mMgOption.
            mgOption -= OPTION_DESIGNER_FOLDER_RENAME;
            mbFolderRename = true;
        }
        mClient = client;
        mMgOption = mgOption;
        compilePatterns(patterns);
        mFactory = new FileFactory(xmlFile);
        // Setup the filter skip list with the "designer" folder.
        ArrayList list = new ArrayList();
        // Entries named "designer" are skipped by the file factory in this constructor only; the
        // other constructor registers a user file filter instead.
        list.add("designer");
        ((FileFactory) mFactory).setFilterSkipList(list);
        mSp = new DefaultSchemaProvider();
        try {
            // The default schema must be loaded before initRegistry, because the mappers are
            // registered from mSp.
            DefaultSchemaLoader.getDefaultSchemaFromResource(mSp);
        } catch (IOException e) {
            throw new OperationFailedException("Failed in creating VCMigrator", null, e);
        }
        // Register the mappers associated with this schema
        try {
            // mReg must exist before the context is built, since RepoClientMapperContext receives
            // it.
            initRegistry();
        } catch (SAXException e) {
            throw new OperationFailedException("Exception while initalizing registry", null, e);
        }
        // Open the context
        mContext = new RepoClientMapperContext(mSp, mClient, mFactory.getURI(), mReg, props);
    }

    /**
     * Use this constructor to pass the reference to the object schema provider
     * and mapper registry which was used by the caller.
     * 
     * @param client
     *            the repo client where the objects are to be migrated
     * @param xmlFile
     *            location from which objects are to be migrated
     * @param patterns
     *            Patterns, if any, describing the DMONames we must migrate. If
     *            none specified migrate all.
     * @param mgOption
     *            migration option
     * @param schema
     *            The schema provider, or null for the default one.
     * @param registry
     *            Mapper registry, or null to create one.
     * @param fileFilter
     *            file filter to register with the file factory, if any
     * @param useRepoFilter
     *            flag passed along when registering the file filter
     * @throws ObjectRepoException
     */
    protected Migrator(RepoClient client, String xmlFile, String patterns[], int mgOption, DefaultSchemaProvider schema,
        MapperRegistry registry, FileFilter fileFilter, boolean useRepoFilter) throws ObjectRepoException {
        // The rename option is not split here, so mbFolderRename stays false and mgOption is
        // stored as given.
        mClient = client;
        mFilter = fileFilter;
        mMgOption = mgOption;
        compilePatterns(patterns);
        mFactory = new FileFactory(xmlFile);
        if (mFilter != null) ((FileFactory) mFactory).registerUserFileFilter(mFilter, useRepoFilter);
        if (schema == null) {
            mSp = new DefaultSchemaProvider();
            try {
                DefaultSchemaLoader.getDefaultSchemaFromResource(mSp);
            } catch (IOException e) {
                throw new OperationFailedException("Failed in creating VCMigrator", null, e);
            }
        } else
            mSp = schema;
        // Register the mappers associated with this schema
        if (registry == null)
            try {
                initRegistry();
            } catch (SAXException e) {
                throw new OperationFailedException("Exception while initalizing registry", null, e);
            }
        else
            mReg = registry;
        // Open the context
        mContext = new RepoClientMapperContext(mSp, mClient, mFactory.getURI(), mReg);
    }

    /**
     * Returns the MapperRegistry
     * 
     * @return the MapperRegistry
     */
    public MapperRegistry getMapperRegistry() {
        return mReg;
    }

    /**
     * Frees system resources used by this Migrator
     */
    public void destroy() {
        // Each resource is released only if it was created; this lets destroy run after a
        // constructor failed partway.
        if (mReg != null) mReg.destroy();
        if (mFactory != null) mFactory.destroy();
        if (mContext != null) mContext.destroy();
        mSp = null;
    }

    /**
     * Builds a new registry and registers every mapper that the current schema provider defines.
     */
    private void initRegistry() throws ObjectRepoException, SAXException {
        mReg = new MapperRegistry();
        mReg.registerMappers(mSp);
    }

    private void compilePatterns(String unCompiled[]) {
        // A null pattern array leaves mPatterns null, which qualify treats as "migrate
        // everything".
        if (unCompiled != null) {
            mPatterns = new Pattern[unCompiled.length];
            for (int i = 0; i < unCompiled.length; i++) {
                // Replace the "*" with ".*"
                String regex = StringUtilities.replace(unCompiled[i], "*", ".*");
                mPatterns[i] = new Pattern(regex);
            }
        }
    }

    /**
     * Check if the passed in DMO name is one that is to be migrated.
     * 
     * @param name
     *            dmo name to qualify
     * @return true if the string is to be migrated, false otherwise.
     */
    protected boolean qualify(String name) {
        boolean retStatus = false;
        // With no patterns every name qualifies; otherwise the first matching pattern decides.
        if (mPatterns != null && mPatterns.length > 0) {
            for (int i = 0; i < mPatterns.length; i++) {
                retStatus = mPatterns[i].matches(name);
                if (retStatus) break;
            }
        } else
            retStatus = true;
        return retStatus;
    }

    /**
     * Option to delete and recreate all objects
     */
    public static final int OPTION_DELETE_RECREATE = 0;

    /**
     * Option to only append objects
     */
    public static final int OPTION_APPEND_ONLY = 1;

    /**
     * Option to append and override existing objects.
     */
    public static final int OPTION_APPEND_OVERRIDE = 2;

    /**
     * Option to indicates that Designer folder to be renamed.
     */
    public static final int OPTION_DESIGNER_FOLDER_RENAME = 10;

    /**
     * The repotrace.
     */
    static RepoTraceType trace = new RepoTraceType("Migrator");

    static {
        // The trace type is registered once, when the class is loaded.
        RepoTrace.register(trace);
    }
}
