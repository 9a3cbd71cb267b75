package com.tibco.repo;

/**
 * Progress hook for long operations; returning false asks the caller to stop.
 */
public interface RepoOpWaitCb {
	/** 
	 * Callback invoked while a time-consuming operation is
	 * being performed.
	 * 
	 */
	public boolean continueProcessing(float pctDone);
}
