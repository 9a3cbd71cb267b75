package com.tibco.pof.admindomain;

/**
 * Thread local holder of the application symmetric key.
 */
public class DynamicKeyThreadLocal {
  	
	/**
	 * One context per thread, so a key set on one thread is never seen by another; threads that
	 * are reused must call clear when done.
	 */
	private static ThreadLocal symmetricKeyContext = new ThreadLocal();
	
	
	/**
	 * Returns the ApplicationSymmetricKeyContext of the current thread.
	 * Gets created if it doesn't exist
	 * @return The ApplicationSymmetricKeyContext of the current thread
	 */
	private static synchronized ApplicationSymmetricKeyContext getOrCreateKeyContext() {
		// Creates the context lazily on the first set.
		if(symmetricKeyContext.get() == null) {
			ApplicationSymmetricKeyContext keycontext = new ApplicationSymmetricKeyContext(); //creates a new key context
			symmetricKeyContext.set(keycontext);
		}
			return (ApplicationSymmetricKeyContext)symmetricKeyContext.get();
	}

	/**
	 * Return whether the application symmetric key is set
	 * @return boolean
	 */
	public static boolean isSymmetricKeyEnabled() {
		
		// A context whose key is null or zero-length counts as not enabled.
		if(symmetricKeyContext.get() != null && ((ApplicationSymmetricKeyContext)symmetricKeyContext.get()).key != null && ((ApplicationSymmetricKeyContext)symmetricKeyContext.get()).key.length != 0) {
			return true;
		}
		
		return false;
	}

	/** 
	 * Returns the application symmetric key of the current context.
	 * @return byte[] A byte array representing the application key
	 */
	public static byte[] getApplicationSymmetricKey() {
		// Throws NullPointerException if no key was ever set on this thread; check
		// isSymmetricKeyEnabled first.
		return ((ApplicationSymmetricKeyContext)symmetricKeyContext.get()).key;
	}
	
	/**
	 * Stores the reference to the array as given, so later changes to that array through the
	 * caller's reference stay visible.
	 */
	public static void setApplicationSymmetricKey(byte[] key) {
		getOrCreateKeyContext().key = key;
	}
	
	/**
	 * Removes this thread's context entirely; the next set creates a fresh one.
	 */
	public static void clear() {
		symmetricKeyContext.remove();
	}
}
