package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoNullRefBase;
import com.tibco.infra.repository.RepoObjectNode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * Static entry points for exporting repo nodes to a stream or writer,
 * and for importing exported data back into a repo.
 * <P>
 * Export variants either write directly to an output stream or writer,
 * or return the <CODE>Exporter</CODE> instance used.  Import variants
 * read the data with {@link #importData} and merge it into a repo client
 * with {@link #mergeImportedData}.
 */
public class ImportExport
{
    /**
     * A standard export options object that will chase all references if
     * told to do so, and which can also apply the substitution feature.
     */
    public static class AllReferenceChaser extends ExportOptions
    {
	private boolean chaseAllReferences;
	private boolean substituteAllNodes;
	/**
	 * Construct an AllReferenceChaser that will substitute all 
	 * nodes that are marked as such if instructed to do so.
	 * @param chaseAllReferences true if this options object should chase
	 * all references from nodes it is instructed to export, false otherwise
	 * @param substituteAllNodes true to apply the substitute feature,
	 * false to just ignore it.
	 */
	public AllReferenceChaser(boolean chaseAllReferences,
			          boolean substituteAllNodes)
	{
	    this.chaseAllReferences = chaseAllReferences;
	    this.substituteAllNodes = substituteAllNodes;
	}
	/**
	 * Construct an AllReferenceChaser that will chase all references
	 * if instructed to do so, but which will not apply the substitution
	 * feature.
	 * @param chaseAllReferences true if this options object should chase
	 * all references from nodes it is instructed to export, false otherwise
	 */
	public AllReferenceChaser(boolean chaseAllReferences)
	{
	    // Substitution stays off unless the two-argument constructor asks for it.
	    this(chaseAllReferences, false);
	}
	/**
	 * Returns whether to chase all references or not, according to the
	 * value supplied to the constructor.
	 */
	public boolean chaseReference(RepoClient client, RepoObjectNode node, 
				      GlobalName reference)
	{
	    return chaseAllReferences;
	}
	/**
	 * Returns the boolean corresponding to <CODE>substituteAllNodes
	 * </CODE> from the constructor.
	 */
	public boolean substitute(RepoClient client, RepoNode node)
	{
	    return substituteAllNodes;
	}
    }

    /**
     * A MergeOptions object that overwrites and deletes instance and node
     * ACLs as directed.
     */
    public static class SecurityMergeOptions extends MergeOptions
    {
	protected boolean mOverwrite;
	protected boolean mDelete;
	/**
	 * This one will overwrite and delete all ACLs as directed.
	 */
	public SecurityMergeOptions(boolean overwrite, boolean del)
	{
	    mOverwrite = overwrite;
	    mDelete = del;
	}
	/**
	 * Returns the overwrite flag supplied to the constructor.
	 */
	public boolean overwriteInstanceAcl(String existingAclImplId)
	{
	    // Instance and node ACLs share this one flag. The existing ACL id is not consulted.
	    return mOverwrite;
	}

	/**
	 * Deletion works the same way: one flag covers instance and node ACLs alike, whatever the
	 * current ACL.
	 */
	public boolean deleteInstanceAcl(String existingAclImplId)
	{
	    return mDelete;
	}

	public boolean overwriteNodeAcl(RepoClient client,
					GlobalName nodeName,
					String currentAclId)
	{
	    return mOverwrite;
	}

	public boolean deleteNodeAcl(RepoClient client,
				     GlobalName nodeName,
				     String currentAclId)
	{
	    return mDelete;
	}
    }

    /**
     * A merge options object that either supplies the standard null ref
     * object, or a single RepoAddNullRefObj created on first request and
     * reused afterwards.
     * <P>
     * this object can also be instructed to overwrite variables.
     */
    public static class NullRefMergeOptions extends MergeOptions
    {
	protected boolean mNullRef;
	protected int mOverwrite;
	protected boolean mOverwriteVar;
	protected RepoNullRefBase mBase;
	/**
	 * Overwrites all objects if <CODE>overwrite</CODE> is true, and
	 * none otherwise.
	 * It can also be configured to overwrite global variables or not as 
	 * desired.
	 */
	public NullRefMergeOptions(boolean overwrite, boolean nullRef, 
				   boolean overwriteVar) 
	{
	    mNullRef = nullRef;
	    // true maps to mode 1 and false to mode 0, the two values the AEXML subclass
	    // distinguishes. The int constructor passes any mode through unchanged.
	    mOverwrite = overwrite ? YES : NO;
	    mOverwriteVar = overwriteVar;
	    // Left null so that nullReference allocates the RepoAddNullRefObj on the first call that
	    // needs it.
	    mBase = null;
	}
	
	/**
	 * Overwrites objects according to the given overwrite mode.
	 * It can also be configured to overwrite global variables or not as 
	 * desired.
	 */
	public NullRefMergeOptions(int overwrite, boolean nullRef, 
				   boolean overwriteVar) 
	{
	    mNullRef = nullRef;
	    mOverwrite = overwrite;
	    mOverwriteVar = overwriteVar;
	    mBase = null;
	}

	/**
	 * Returns nullRefObj if configured to do so, otherwise a
	 * RepoAddNullRefObj that is allocated *once* by this MergeOptions
	 * and reused on later calls.
	 */
	public RepoNullRefBase nullReference(RepoClient client,
					     Collection inputData)
	{
	    // With nullRef true, every call returns the same nullRefObj and mBase is never allocated.
	    if (mNullRef)
		return nullRefObj;
	    // The first call fixes the object. The client and inputData of later calls are not used,
	    // so one instance of these options belongs with one merge. This is only reached when
	    // mNullRef is false.
	    if (mBase == null)
		mBase = new RepoAddNullRefObj(client, inputData);
	    return mBase;
	}

	// Directories are always replaced.
	public int overwriteDirectory(RepoClient client,
				       RepoDirNode node,
                                       Date importLastModified,
                                       boolean overwriteDescription,
                                       boolean overwriteAcl)
                                                       throws RepoException
	{
	    // Returns YES whatever the overwrite mode, so directories are replaced even when objects are
	    // kept.
	    return YES;
	}

	/**
	 * Returns the overwrite mode supplied to the constructor.
	 */
	public int overwriteObject(RepoClient client,
				   RepoObjectNode replaced,
                                   Date lastModified,
                                   boolean overwriteDescription,
                                   boolean overwriteAcl)
                                                       throws RepoException
	{
	    return mOverwrite;
	}

	/**
	 * Returns the overwriteVar flag supplied to the constructor.
	 */
	public boolean overwriteGlobalVar(String existingVariableName)
	{
	    return mOverwriteVar;
	}
    }

    /**
     * A MergeOptions object that can exclude a set of objects from processing.
     */
    public static class ExcludeMergeOptions extends NullRefMergeOptions
    {
	protected GlobalName[] mExcludes;
	/*@ post mExcludes == exclude @*/
	public ExcludeMergeOptions(GlobalName[] exclude, int overwrite,
					   boolean nullRef, boolean overwriteVar)
	{
	    // The int mode is kept as given. overwriteObject here returns it unchanged, while the
	    // AEXML subclass collapses everything but 1 to 0.
	    super(overwrite, nullRef, overwriteVar);
	    mExcludes = exclude;
	}
	
	/*@ post mExcludes == exclude @*/
	public ExcludeMergeOptions(GlobalName[] exclude,
				   boolean overwrite, boolean nullRef,
					   boolean overwriteVar)
	{
	    super(overwrite, nullRef, overwriteVar);
	    mExcludes = exclude;
	}
	
	/*@ post mExcludes == exclude @*/
	public ExcludeMergeOptions(GlobalName[] exclude,
				   boolean overwrite)
	{
	    // nullRef defaults to false, and the overwrite flag doubles as overwriteVar, so
	    // overwriting objects also overwrites global variables.
	    this(exclude, overwrite, false, overwrite);
	}
	
	/*@ post mExcludes == exclude @*/
	public ExcludeMergeOptions(GlobalName[] exclude,
				   boolean overwrite, boolean nullRef)
	{
	    // overwriteVar follows overwrite, as in the two-argument form.
	    this(exclude, overwrite, nullRef, overwrite);
	}
	
	public int overwriteDirectory(RepoClient client,
				       RepoDirNode node,
                                       Date importLastModified,
                                       boolean overwriteDescription,
                                       boolean overwriteAcl)
                                                       throws RepoException
	{
	    return YES;
	}
	
	/**
	 * Returns the overwrite mode supplied to the constructor.
	 */
	public int overwriteObject(RepoClient client,
				    RepoObjectNode replaced,
                                    Date lastModified, boolean overwriteDescription,
                                    boolean overwriteAcl)
                                                       throws RepoException
	{	
	    return mOverwrite;
	}

	/**
	 * Returns false if <CODE>ref</CODE> is one of the excluded names or
	 * lies below one of them.
	 */
	public boolean importReference(RepoClient client, GlobalName ref)
	{
	    // mExcludes must be non-null for this class. Only the AEXML subclass treats a null array
	    // as excluding nothing.
	    for (int i = 0; i < mExcludes.length; i++) {
		GlobalName g = mExcludes[i];
		// An excluded name covers itself and everything below it, so excluding a directory also
		// drops every reference into its subtree. An empty array excludes nothing.
		if (g.isParentOf(ref) || g.equals(ref))
		    return false;
	    }
	    return true;
	}
    }

    /**
     * A MergeOptions object that can exclude a set of objects from processing
     * when running in AEXML mode
     */
    public static class AEXMLExcludeMergeOptions extends ExcludeMergeOptions
    {
	public AEXMLExcludeMergeOptions(GlobalName[] exclude,
                                            boolean overwrite, boolean nullRef,
                                            boolean overwriteVar)
	{
	    super(exclude, overwrite, nullRef, overwriteVar);
	}
	public int overwriteDirectory(RepoClient client,
				   RepoDirNode node,
                                   Date importLastModified,
                                   boolean overwriteDescription,
                                   boolean overwriteAcl)
                                                       throws RepoException
	{
	    return YES;
	}

        /**
         * Checks if the replaced object is in the <CODE>exclude</CODE> array
         * returning 0 if so, and 1 or 0, depending on the value of
         * mOverwrite, if not.
         */
	public int overwriteObject(RepoClient client,
				    RepoObjectNode node,
                                   Date lastModified,
                                   boolean overwriteDescription,
                                   boolean overwriteAcl)
                                                       throws RepoException
        {
            // Unlike the parent class, an excluded name is never overwritten, even when the
            // overwrite mode is 1. The test is the same parent-or-equal one that importReference
            // uses.
            return overwriteUnlessExcluded(node.getName());
        }

	public boolean importReference(RepoClient client, GlobalName ref)
	{
	    //When running AEXML if there are no exclude paths we want to allow
	    //everything ... 
	    if (mExcludes == null)
		return true;
	    return super.importReference(client, ref);
	}


        /**
         * Only mode 1 overwrites. Every other mode yields 0 here, including values other than 0
         * and 1 given to the int constructor, so a mode such as 2 acts as no overwrite for AEXML
         * imports.
         */
        private int overwriteUnlessExcluded(GlobalName replaceName)
        {
	    // check mOverwrite to determine if we should overwrite
            if (mOverwrite == YES) {
                //if exclude array is null, do normal processing
		if (mExcludes == null)
		    return YES;

                // check if node being overwritten is in one of
                // mExcludes paths.
                for (int i = 0; i < mExcludes.length; i++) {
                    GlobalName g = mExcludes[i];
                    if (g.isParentOf(replaceName) || g.equals(replaceName))
                        return NO;
                }
                return YES;
            }
            return NO;
        }
    }

    /**
     * An ExportOptions object that can exclude a set of objects from export.
     */
    public static class ExcludeReferenceChaser extends ExportOptions
    {
	private GlobalName[] excludedNames;
	private boolean substituteEnabled;
	/**
	 * Construct an ExcludeReferenceChaser that will substitute all 
	 * nodes that are marked as such if instructed to do so.  This
	 * object will exclude any names in the <CODE>exclude</CODE> array from
	 * the stream being exported.
	 * @param exclude an array of objects to NOT export
	 * @param substitute true to apply the substitution feature.
	 */
	public ExcludeReferenceChaser(GlobalName[] exclude,
				      boolean substitute)
	{
	    excludedNames = exclude;
	    this.substituteEnabled = substitute;
	}
	/**
	 * Construct an ExcludeReferenceChaser that will export all
	 * objects not in the <CODE>exclude</CODE> array.  this
	 * object does not apply the substitution feature.
	 * @param exclude an array of objects to NOT export
	 */
	public ExcludeReferenceChaser(GlobalName[] exclude)
	{
	    this(exclude, false);
	}
	/**
	 * Returns false if <CODE>reference</CODE> is one of the excluded
	 * names or lies below one of them, true otherwise.
	 */
	public boolean chaseReference(RepoClient client, RepoObjectNode node, 
				      GlobalName reference)
	{
	    // excludedNames must be non-null. An empty array chases every reference.
	    for (int i = 0; i < excludedNames.length; i++) {
		GlobalName g = excludedNames[i];
		if (g.isParentOf(reference) || g.equals(reference))
		    return false;
	    }
	    return true;
	}
	/**
	 * Returns true if the input <CODE>node</CODE> is not in the 
	 * <CODE>exclude</CODE> array supplied at construction time.
	 */
	public boolean exportNode(RepoClient client, RepoNode node)
	{
	    // The node itself is tested with the same rule as references. An excluded name therefore
	    // removes the node, anything below it, and any reference into that subtree.
	    GlobalName replaceName = node.getName();
	    for (int i = 0; i < excludedNames.length; i++) {
		GlobalName g = excludedNames[i];
		if (g.isParentOf(replaceName) || g.equals(replaceName))
		    return false;
	    }
	    return true;
	}
	/**
	 * Returns the boolean corresponding to <CODE>substituteEnabled
	 * </CODE> from the constructor.
	 */
	public boolean substitute(RepoClient client, RepoNode node)
	{
	    return substituteEnabled;
	}
    }

    /**
     * Exports the node to a writer, including its references if
     * <CODE>chaseReferences</CODE> is true, without substitution.
     * @param client the repo client to use
     * @param nodeName the node to be exported.
     * @param chaseReferences true to include all references of the node
     * in the export.
     * @param w the Writer to export data to.
     * @exception RepoException things can go wrong averywan
     * @exception IOException things can go wrong averywan
     */
    public static void exportNode(RepoClient client, RepoNode nodeName, 
				   boolean chaseReferences,
				   Writer w)
				       throws IOException, RepoException
    {
	// -1 removes the depth limit and substitution is off. The Writer is used as given, wrapped in
	// a BufferedWriter only if it is not one already.
	exportNodes(client, new RepoNode[] { nodeName }, -1,
		    new AllReferenceChaser(chaseReferences, false), w);
    }

    /**
     * Exports the node to an output stream, including its references if
     * <CODE>chaseReferences</CODE> is true.
     * @param client the repo client to use
     * @param nodeName the node to be exported.
     * @param chaseReferences true to include all references of the node
     * in the export.
     * @param os the OutputStream to export data to.
     * @param substitute true to apply the substitute feature
     * @exception RepoException things can go wrong averywan
     * @exception IOException things can go wrong averywan
     */
    public static void exportNode(RepoClient client, RepoNode nodeName, 
				   boolean chaseReferences,
				   OutputStream os,
				   boolean substitute)
				       throws IOException, RepoException
    {
	RepoNode[] nodes = new RepoNode[] { nodeName };
	// The substitute flag reaches the export through the AllReferenceChaser's answer to
	// substitute.
	exportNodes(client, nodes,
		    new AllReferenceChaser(chaseReferences, substitute), 
		    os, substitute);
    }

    /**
     * Same as the five-argument variant, without substitution.
     */
    public static void exportNode(RepoClient client, RepoNode nodeName, 
				   boolean chaseReferences,
				   OutputStream os)
				       throws IOException, RepoException
    {
	exportNode(client, nodeName, chaseReferences, os, false);
    }

    /**
     * Returns an Exporter for the node, including its references if
     * <CODE>chaseReferences</CODE> is true.
     */
    public static Exporter export(RepoClient client, RepoNode nodeName, 
				   boolean chaseReferences,
				   boolean substitute)
	throws RepoException
    {
	RepoNode[] nodes = new RepoNode[] { nodeName };
	return export(client, nodes,
		      new AllReferenceChaser(chaseReferences, substitute),
		      substitute);
    }

    /**
     * Returns an Exporter for the node, without substitution.
     * @param client the repo client to use
     * @param nodeName the node to be exported.
     * @param chaseReferences true to include all references of the node
     * in the export.
     * @exception RepoException things can go wrong averywan
     * @return the Exporter instance used.
     */
    public static Exporter export(RepoClient client, RepoNode nodeName, 
				   boolean chaseReferences)
	throws RepoException
    {
	return export(client, nodeName, chaseReferences, false);
    }

    /**
     * Exports the nodes to a stream, including any references of the
     * nodes if told to do so.
     * @param client the repo client to use
     * @param nodesToExport the nodes to export data for.
     * @param chaseReferences true to chase all references from the nodes in the
     * roots list provided to determine what to export.  false to select exactly
     * the roots provided, nothing else.
     * @param os the OutputStream to write the exported objects to.
     * @param substitute true to apply the substitution feature.
     * @exception RepoException things can go wrong averywan
     * @exception IOException things can go wrong averywan
     */
    public static void exportNodes(RepoClient client,
				   RepoNode nodesToExport[],
				   boolean chaseReferences,
				   OutputStream os,
				   boolean substitute)
				       throws IOException, RepoException
    {
	exportNodes(client, nodesToExport, 
		    new AllReferenceChaser(chaseReferences, substitute), 
		    os, substitute);
    }

    /**
     * Same as the five-argument variant, without substitution.
     */
    public static void exportNodes(RepoClient client,
				   RepoNode nodesToExport[],
				   boolean chaseReferences,
				   OutputStream os)
				       throws IOException, RepoException
    {
	exportNodes(client, nodesToExport, chaseReferences, os, false);
    }

    /**
     * Returns an Exporter for the nodes, including their references if
     * <CODE>chaseReferences</CODE> is true.
     */
    public static Exporter export(RepoClient client,
				  RepoNode nodesToExport[],
				  boolean chaseReferences,
				  boolean substitute)
				       throws RepoException
    {
	return export(client, nodesToExport,
		      new AllReferenceChaser(chaseReferences, substitute),
		      substitute);
    }

    /**
     * Same as the four-argument variant, without substitution.
     */
    public static Exporter export(RepoClient client,
				  RepoNode nodesToExport[],
				  boolean chaseReferences)
				       throws RepoException
    {
	return export(client, nodesToExport, chaseReferences, false);
    }

    /**
     * Exports the given nodes using the supplied ExportOptions instance,
     * writing the result to <CODE>os</CODE>.
     * @param client the <code>RepoClient</code> to use to get data from the
     * repo and to help export.
     * @param nodesToExport the subtrees to export.
     * @param maxDepth the maximum depth to export, -1 to export all nodes.
     * @param options an <code>ExportOptions</code> object that this utility
     * will use to help it decide how to handle references to nodes that
     * the export utility is not otherwise instructed to export.
     * @param os the writer to export to.
     * @see ExportOptions
     * @exception IOException IO failure writing to <CODE>os</CODE>.
     * @exception RepoException things can go wrong while exporting data
     * from a repo.
     */
    public static void exportNodes(RepoClient client, RepoNode nodesToExport[], 
				   int maxDepth, ExportOptions options,
				   Writer os)
				       throws IOException, RepoException
    {
	// toBufferedWriter avoids stacking a second buffer over a writer that already buffers.
	new Exporter(client, nodesToExport, maxDepth, 
		     options, toBufferedWriter(os));
    }

    /**
     * Exports the given nodes using the supplied ExportOptions instance,
     * writing the result to <CODE>os</CODE> as UTF-8, with no depth limit.
     *
     * @param client the <code>RepoClient</code> to use to get data from the
     * repo and to help export.
     * @param nodesToExport the subtrees to export.
     * @param options an <code>ExportOptions</code> object that this utility
     * will use to help it decide how to handle references to nodes that
     * the export utility is not otherwise instructed to export.
     * @param os the output stream to export to.
     * @param substitute the substitution flag.
     * @see ExportOptions
     * @exception IOException IO failure writing to <CODE>os</CODE>
     * @exception RepoException things can go wrong while exporting data
     * from a repo.
     */
    public static void exportNodes(RepoClient client, RepoNode nodesToExport[], 
				   ExportOptions options, OutputStream os,
				   boolean substitute)
				       throws IOException, RepoException
    {
	// UTF-8 is fixed here rather than taken from the platform default, so the output bytes do not
	// depend on the machine running the export.
	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

	// -1 means no depth limit, as for maxDepth in the Writer variant.
	int maxDepth = -1;
	new Exporter(client, nodesToExport, maxDepth, options, bw);
    }

    /**
     * Same as the five-argument variant, without substitution.
     */
    public static void exportNodes(RepoClient client, RepoNode nodesToExport[], 
				   ExportOptions options, OutputStream os)
				       throws IOException, RepoException
    {
	exportNodes(client, nodesToExport, options, os, false);
    }

    /**
     * This export method differs from exportNodes by returning the actual
     * Exporter instance used, with no depth limit, instead of writing
     * the export to a stream.
     */
    public static Exporter export(RepoClient client, RepoNode nodesToExport[], 
				  ExportOptions options,
				  boolean substitute)
				      throws RepoException
    {
	int maxDepth = -1;
	// No writer is given, so the result stays with the returned Exporter for the caller to use.
	return new Exporter(client, nodesToExport, maxDepth, options);
    }

    /**
     * Same as the four-argument variant, without substitution.
     */
    public static Exporter export(RepoClient client, RepoNode nodesToExport[], 
				  ExportOptions options)
				      throws RepoException
    {
	return export(client, nodesToExport, options, false);
    }

    /**
     * this object defines fields that import operations return.
     */
    public static class Contents
    {
	/**
	 * The nodes object roots actually imported.
	 */
	public GlobalName[] roots;
	/**
	 * The root nodes that got imported because they
	 * are referenced by some exported root, but which were not
	 * exported themselves.
	 */
	public GlobalName[] references;
    }

    /**
     * Reads exported contents from <CODE>is</CODE> and merges them into the 
     * specified repo client object using the given merge options.
     * @param client the repo client to use.
     * @param is an InputStream to import objects from.
     * @param options the MergeOptions object to use to resolve conflicts.
     * @return the roots actually imported,
     * and also a list of root nodes that got imported because they
     * are referenced by some imported root, but which were not
     * exported themselves.
     * @exception ImportFailureException a serious error in parsing or
     * analyzing the stream causes this.
     */
    public static Contents importOver(RepoClient client,
				      InputStream is,
				      MergeOptions options)
				      throws ImportFailureException
    {
	// The whole stream is parsed before anything is merged. A parse failure therefore throws
	// ImportFailureException without touching the client.
	ImportedData data = importData(is);
	return mergeImportedData(client, data, options);
    }

    /**
     * an object that is returned from {@link #importData} and used 
     * by {@link #mergeImportedData}.
     */
    public static class ImportedData
    {
	/**
	 * Fields start as empty maps and zero-length arrays. mTempDeleteNodeName, mGlobalVars and
	 * mRepoRefDirs stay null until importData fills them.
	 */
	public HashMap mImportedObjects = new HashMap();
	public HashMap mLastModifiedDates = new HashMap();
	public HashMap mImportedDirs = new HashMap();
	public GlobalName[] mRoots = new GlobalName[0];
	public GlobalName[] mReferences = new GlobalName[0];
	public GlobalName mTempDeleteNodeName;
	public HashMap mGlobalVars;
	public ArrayList mRepoRefDirs;
    }

    /**
     * Processes data from <CODE>is</CODE>, without merging it into a repo
     * client.
     */
    public static ImportedData importData(InputStream is)
	throws ImportFailureException
    {
	ImportedData ret = new ImportedData();
	Importer importer = new Importer(is);
	// Each collection is copied into an array of exactly its size. An export with no references
	// gives a zero-length array, not null.
	ret.mReferences = new GlobalName[importer.mReferenceObjects.size()];
	importer.mReferenceObjects.toArray(ret.mReferences);
	ret.mRoots = new GlobalName[importer.mRootObjects.size()];
	importer.mRootObjects.toArray(ret.mRoots);
	// These maps are the importer's own objects, not copies. ImportedData and the importer hold
	// the same instances.
	ret.mLastModifiedDates = importer.mLastModifiedDates;
	ret.mImportedDirs = importer.mDirNamesToData;
	ret.mImportedObjects = importer.mObjNamesToData;
	ret.mTempDeleteNodeName = importer.mTemporaryDeleteNodeName;
	ret.mGlobalVars = importer.mGlobalVars;
	ret.mRepoRefDirs = importer.mRepoRefDirs;
	return ret;
    }

    /**
     * Processes data input from a previous call to {@link #importData},
     * merging it into the repo client specified.
     */
    public static Contents mergeImportedData(RepoClient client, 
					     ImportedData data)
	throws ImportFailureException
    {
	// A default MergeOptions decides conflicts when the caller gives none.
	return mergeImportedData(client, data, new MergeOptions());
    }

    /**
     * Processes data input from a previous call to {@link #importData},
     * merging it into the repo client specified using {@link
     * Merger#merge}.
     */
    public static Contents mergeImportedData(RepoClient client, 
					     ImportedData data,
					     MergeOptions options)
	throws ImportFailureException
    {
	// The merge runs first, and if it throws, no Contents is built. The returned arrays are the
	// same instances held by data.
	Merger.merge(client, data.mImportedDirs, data.mImportedObjects, 
                     data.mLastModifiedDates, data.mRoots, options, 
                     data.mTempDeleteNodeName, data.mGlobalVars,
                     data.mRepoRefDirs);
	Contents ret = new Contents();
	ret.roots = data.mRoots;
	ret.references = data.mReferences;
	return ret;
    }

    /**
     * Reads exported contents from <CODE>is</CODE> and merges them into the 
     * specified repo client object, overwriting based on the
     * overwrite mode supplied.
     * @param client the repo client to use.
     * @param is an InputStream to import objects from.
     * @param overwrite enum The method of which to overwrite the nodes in our client
     * @return A data structure holding the roots and references to the ones imported
     * @exception ImportFailureException a serious error in parsing or
     * analyzing the stream causes this.
     */
    public static Contents importOver(RepoClient client,
				      InputStream is,
				      int overwrite)
				      throws ImportFailureException
    {
        // With nullRef off, merging uses a RepoAddNullRefObj, and existing global variables are
        // not overwritten.
        return importOver(client, is, overwrite, false, false);
    }

    /**
     * Reads exported contents from <CODE>is</CODE> and merges them into the 
     * specified repo client object, overwriting based on the
     * overwrite mode supplied.
     * @param client the repo client to use.
     * @param is an InputStream to import objects from.
     * @param overwrite enum The method of which to overwrite the nodes in our client
     * @param useNative passed to NullRefMergeOptions as its nullRef flag
     * @param overwriteVars do we overwrite variables in our client with variables found in the archive
     * @return A data structure holding the roots and references to the ones imported
     * @exception ImportFailureException a serious error in parsing or
     * analyzing the stream causes this.
     */
    public static Contents importOver(RepoClient client,
				      InputStream is,
				      int overwrite,
				      boolean useNative,
				      boolean overwriteVars)
				      throws ImportFailureException
    {
        // A new NullRefMergeOptions is made per call, so its lazily created null reference object
        // is never shared between imports.
        return importOver(client, is, new NullRefMergeOptions(overwrite, useNative, overwriteVars));
    }

    private static BufferedWriter toBufferedWriter(Writer w)
    {
	if (w instanceof BufferedWriter)
	    return (BufferedWriter) w;
	else return new BufferedWriter(w);
    }
}
