package com.tibco.infra.repository;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * exceptions for the repository client.
 * those extending from this base exception class may have additional information associated to be retrievable
 * with more specified error code or message.
 * @see RepoNodeException
 * @see RepoTimeoutException 
 */
public class RepoException
extends Exception
{
	/**
     * A <code>Throwable</code> which is wrapped in this exception, if there is one
     */
    private Throwable cause;
    
    /**
     * Creates a new <code>RepoException</code>. The error message will tell the user what happened. The programmer may find
     * more detailed root cause of the exception thrown by using a different RepoException method.
     * @param msg
     */
    public RepoException(String msg) {
        // No cause is recorded, so getCause returns null.
        super(msg);
    }
    
    /**
     * Creates a new <code>RepoException</code>. The  
     * error message will tell the user that a wrapped <code>cause</code> 
     * exception has occurred. The cause can be obtained by the {@link #getCause()} method.
     * <p>The {@link #printStackTrace} methods will display the cause.
     * @param cause
     */
    public RepoException(Throwable cause) {
        // The message is fixed, so the wrapped cause is the only detail; a null cause leaves
        // nothing to report.
        super("Repo Exception");
        // The cause is kept in its own field, and getCause is overridden to return it, so the
        // printStackTrace overrides below can print it.
        this.cause = cause;
    }
       
    /**
     * Creates a new <code>RepoException</code>. The message will tell the user what happened, and the 
     * wrapped <code>cause</code> exception tells the programmer the root cause of the exception. The cause can be obtained 
     * by the {@link #getCause()} method.
     * <p>The {@link #printStackTrace} methods will display the cause.
     * @param msg
     * @param cause
     */
    public RepoException(String msg, Throwable cause) {
        // Both the message and the cause are kept; cause may be null, in which case nothing extra
        // is printed.
        super(msg);
        this.cause = cause;
    }
    
    /**
	 * Prints the <code>RepoException</code> stack trace,
	 * the cause stack trace (if any) and the exception
	 * message to the standard error stream.
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
	 */
	@Override
	public void printStackTrace() {
		// This routes through the PrintStream override so the cause is printed too.
		printStackTrace(System.err);
	}
	/**
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
	 */
	@Override
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if (cause != null) {
			// A null cause prints nothing extra; otherwise its trace follows under this header.
			s.println("Underlying cause:");
			cause.printStackTrace(s);
		}
	}
	/**
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
	 */
	@Override
	public void printStackTrace(PrintWriter s) {
		// The PrintWriter variant mirrors the PrintStream one so both outputs include the cause.
		super.printStackTrace(s);
		if (cause != null) {
			s.println("Underlying cause:");
			cause.printStackTrace(s);
		}
	}
	/**
	 * Returns a <code>Throwable</code> that was wrapped by this exception
	 * @see #RepoException(Throwable)
	 */
	@Override
	public Throwable getCause() {
		// This returns only the cause passed to a constructor; the message-only constructor leaves
		// it null.
		return cause;
	}
}
