/*
 * Builds data objects for one class registry. An assoc list is created directly, while instances,
 * sequences and unions are built by looking up a class description by id and checking its kind
 * before calling its construct method. The GlobalName overloads convert the name to a String and
 * use the String lookup, and the checked variants forward to the unchecked ones.
 */
package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;

/**
 * A concrete implementation of a MDataFactory.
 */
final class DefaultDataFactory implements MDataFactory {

    /**
     * Used both for class lookups and as the registry of each new assoc list.
     */
    MClassRegistry registry;

    // Constructs this DefaultDataFactory using the specified MClassRegistry
    // to resolve class names.
    DefaultDataFactory(MClassRegistry classRegistry) {
        registry = classRegistry;
    }

    public MAssocList newAssocList()
        throws MConstructionException {
        return new DefaultAssocList(registry);
    }

    public MInstance newInstance(String classId)
        throws MConstructionException {
        // A missing description raises AESDKJ-0420, and a description of any other kind raises
        // AESDKJ-0432. Only a modeled class description reaches construct, and its result is cast
        // to MInstance.
        MClassDescription description = registry.getClassDescription(classId);
        if(description == null)
            throw new MConstructionException("AESDKJ-0420", classId + "(MClassDescription)");
        if(!(description instanceof MModeledClassDescription))
            throw new MConstructionException("AESDKJ-0432", classId, "MModeledClassDescription");
        return (MInstance)description.construct();
    }

    public MInstance newInstance(GlobalName globalName)
        throws MConstructionException {
        return newInstance(globalName.toString());
    }

    public MSequence newSequence(String classId)
        throws MConstructionException {
        MClassDescription description = registry.getClassDescription(classId);
        if(description == null)
            throw new MConstructionException("AESDKJ-0420", classId + "(MSequenceDescription)");
        // For sequences and unions, the error names the actual description class along with the
        // id.
        if(!(description instanceof MSequenceDescription))
            throw new MConstructionException("AESDKJ-0432", description.getClass().getName() + '(' + classId + ')', "MSequenceDescription");
        return (MSequence)description.construct();
    }

    public MSequence newSequence(GlobalName globalName)
        throws MConstructionException {
        return newSequence(globalName.toString());
    }

    public MUnion newUnion(String classId)
        throws MConstructionException {
        MClassDescription description = registry.getClassDescription(classId);
        if(description == null)
            throw new MConstructionException("AESDKJ-0420", classId + "(MUnionDescription)");
        if(!(description instanceof MUnionDescription))
            throw new MConstructionException("AESDKJ-0432", description.getClass().getName() + '(' + classId + ')', "MUnionDescription");
        return (MUnion)description.construct();
    }

    public MUnion newUnion(GlobalName globalName)
        throws MConstructionException {
        return newUnion(globalName.toString());
    }

    /**
     * BaseInstance performs the deserialization with this registry. An MException is wrapped
     * directly, and any other exception becomes AESDKJ-0434 carrying its message.
     */
    public MData newData(MTree tree)
        throws MConstructionException {
		try {
          return BaseInstance.deserialize(registry, tree);
		} catch(MException ex) {
            throw new MConstructionException(ex);
		} 
		catch(Exception ex)
        {
           throw new MConstructionException("AESDKJ-0434", ex.getMessage());
        }
    }

    /**
     * The checked flag is ignored; this behaves exactly like newInstance.
     */
    public MInstance newInstanceChecked(GlobalName globalName, boolean checked)
        throws MConstructionException {
        return newInstance(globalName.toString());
    }

    /**
     * The checked flag is not used; these methods forward to the matching unchecked method.
     */
    public MInstance newInstanceCheckedByName(String classId, boolean checked)
        throws MConstructionException {
        return newInstance(classId);
    }

    public MSequence newSequenceChecked(GlobalName globalName, boolean checked)
        throws MConstructionException {
        return newSequence(globalName.toString());
    }

    public MSequence newSequenceCheckedByName(String classId, boolean checked)
        throws MConstructionException {
        return newSequence(classId);
    }

    public MUnion newUnionChecked(GlobalName globalName, boolean checked)
        throws MConstructionException {
        return newUnion(globalName.toString());
    }

    public MUnion newUnionCheckedByName(String classId, boolean checked)
        throws MConstructionException {
        return newUnion(classId);
    }

    /**
     * The checked flag is ignored, and a plain new list is returned.
     */
    public MAssocList newAssocListChecked(boolean checked)
        throws MConstructionException {
        return newAssocList();
    }
}
