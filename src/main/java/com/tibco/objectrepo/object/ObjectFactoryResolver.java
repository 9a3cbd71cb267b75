package com.tibco.objectrepo.object;

/**
 * Maps a module name and a type to a factory. Callers must handle a null result.
 */
public interface ObjectFactoryResolver {
	/**
	 * Returned type can be null if no factory is registered for name, 
	 * if no type name could be resolved on type, or type name is unknown.
	 */
	public ObjectFactory getObjectFactory(String moduleName, String type);
}
