package com.tibco.repo;

/**
 * Pairs a CommitData object with the range of commit numbers it covers.
 *
 * @see CommitData CommitData
 */
class CommitDataPack {
	int		mCommitNumFrom;
	int		mCommitNumTo;
	/**
	 * The range bounds are stored as given, and their order is not checked.
	 */
	CommitData	mCommitData;
	CommitDataPack(int commitNumFrom, int commitNumTo, CommitData commitData)	
	{
	this.mCommitNumFrom = commitNumFrom;
	this.mCommitNumTo = commitNumTo;
	this.mCommitData = commitData;
	}
}
