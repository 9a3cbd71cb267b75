package com.tibco.repo;

/**
 * Holds the commit number, last modification time, node skeleton and
 * global variables of a commit.
 */
public class CommitInfo {
	private long		lastMod;
	private int		commitNumber ;
	private Node[]		nodeSkeleton;
	private GlobalVar[]	globalVars;
	/**
	 * @param mCommitNum - the commit number 
	 */
	public CommitInfo(int mCommitNum, long lastModDate, Node[] nodeSkel)
	{
	commitNumber = mCommitNum;
	lastMod = lastModDate;
	// The array is kept by reference, not copied.
	nodeSkeleton = nodeSkel;
	globalVars = null;
	}
	
	public CommitInfo(int mCommitNum, long lastModDate, Node[] nodeSkel, GlobalVar[] globs)
	{
	commitNumber = mCommitNum;
	lastMod = lastModDate;
	nodeSkeleton = nodeSkel;
	globalVars = globs;
	}
	
	public long getLastMod()
	{
	return lastMod;
	}

	public int getCommitNumber()
	{
	return commitNumber;
	}

	public Node[] getNodeSkeleton()
	{
	return nodeSkeleton;
	}
	
	public GlobalVar[] getGlobalVars()
	{
	return globalVars;	
	}
}
