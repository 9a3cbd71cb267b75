/*
 * Reports that a repository instance is locked and carries the InstanceLockInfo that names the
 * holder.
 */
package com.tibco.infra.repository;

import java.util.Date;

/**
 * Thrown when a repository instance is already locked by another process.
 */
public class InstanceLockedException extends RepoException {
    private InstanceLockInfo instanceLockInfo;

    public InstanceLockedException(InstanceLockInfo instanceLockInfo) {
	// The argument must be non-null, because its instance name is read to build the message.
	super(instanceLockInfo.getInstanceName()+" is already locked by another process, no updates allowed");
	this.instanceLockInfo = instanceLockInfo;
    }

	public InstanceLockInfo getInstanceLockInfo(){
		return instanceLockInfo;
	}

    /**
     * Adds the locker and the lock time, shown as a Date, which the message lacks.
     */
    public String toString() {
	String className = getClass().getName();
	return className + ": instance " + 
	    instanceLockInfo.getInstanceName() + " locked by " + 
	    instanceLockInfo.getLocker() + " on " +
	    (new Date(instanceLockInfo.getLockTime())).toString();
    }
}
