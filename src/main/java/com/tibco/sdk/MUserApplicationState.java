/*
 * Fixed set of application states. Both constructors are private, so the six constants are the
 * only instances and compare by reference; each carries a name returned by toString and an int
 * returned by getCode.
 */
package com.tibco.sdk;

/**
 * This class contains the possible states an application can go into.
 */

final public class MUserApplicationState {

	public static final MUserApplicationState UNINITIALIZED = new MUserApplicationState("UNINITIALIZED",0); 
	public static final MUserApplicationState INITIALIZING = new MUserApplicationState("INITIALIZING",1);

	public static final MUserApplicationState RUNNING = new MUserApplicationState("RUNNING",2);

	public static final MUserApplicationState STOPPING = new MUserApplicationState("STOPPING",3);

	public static final MUserApplicationState STOPPED = new MUserApplicationState("STOPPED",4);

	/**
	 * Codes run 0 to 4 and then jump to 10 here, so they are not contiguous.
	 */
	public static final MUserApplicationState STANDBY = new MUserApplicationState("STANDBY",10);

	int code;
	String name;

	@Override
	public String toString() {
		return name;
	}
	public int getCode(){
		return  code;
	}

	private MUserApplicationState(){};

	private MUserApplicationState(String name,int code){
		this.name=name;
		this.code=code;
	}
}
