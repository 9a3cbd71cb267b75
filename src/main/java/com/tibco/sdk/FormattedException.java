/*
 * Each constructor forwards its code and up to eight positional arguments, or an array of them,
 * unchanged to the MException constructor of the same shape, adding no state of its own.
 */
package com.tibco.sdk;

/**
 * Exception built from a message code and arguments.
 */
public class FormattedException extends MException {


	/**
	 * Passes a null code through the one-argument constructor.
	 */
	public FormattedException() {
		this(null);
	}
	
	public FormattedException(String code) { 
		super(code);
	}

	public FormattedException(String code, Object arg1) { 
		super(code, arg1);
	}
	
	public FormattedException(String code, Object arg1, Object arg2) { 
		super(code, arg1, arg2);
	}
	
	public FormattedException(String code, Object arg1, Object arg2, Object arg3) { 
		super(code, arg1, arg2, arg3);
	}
	
	public FormattedException(String code, Object arg1, Object arg2, Object arg3, Object arg4) { 
		super(code, arg1, arg2, arg3, arg4);
	}

	public FormattedException(String code, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) { 
		super(code, arg1, arg2, arg3, arg4, arg5);
	}

	public FormattedException(String code, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) { 
		super(code, arg1, arg2, arg3, arg4, arg5, arg6);
	}

	public FormattedException(String code, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) { 
		super(code, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
	}

	/**
	 * Largest fixed-arity form; beyond eight arguments use the array constructor.
	 */
	public FormattedException(String code, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) { 
		super(code, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
	}

	/**
	 * Array form for callers with more than eight arguments or a count known only at run time.
	 */
	public FormattedException(String code, Object args[]) { 
		super(code, args);
	}

}
