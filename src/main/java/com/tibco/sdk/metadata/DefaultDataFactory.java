package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;

/**
 * A concrete implementation of a MDataFactory.
 */
final class DefaultDataFactory implements MDataFactory {

    MClassRegistry registry;

    // Constructs this DefaultDataFactory using the specified MClassRegistry
    // to resolve class names.
    DefaultDataFactory(MClassRegistry mclassregistry) {
        registry = mclassregistry;
    }

    public MAssocList newAssocList()
        throws MConstructionException {
        return new DefaultAssocList(registry);
    }

    public MInstance newInstance(String classId)
        throws MConstructionException {
        // Class names are resolved through the registry, and a missing description is reported
        // with the requested id.
        MClassDescription mclassdescription = registry.getClassDescription(classId);
        if(mclassdescription == null)
            throw new MConstructionException("AESDKJ-0420", classId + "(MClassDescription)");
        // Only modeled class descriptions produce instances, so a sequence or union id is rejected
        // here.
        if(!(mclassdescription instanceof MModeledClassDescription))
            throw new MConstructionException("AESDKJ-0432", classId, "MModeledClassDescription");
        return (MInstance)mclassdescription.construct();
    }

    public MInstance newInstance(GlobalName globalname)
        throws MConstructionException {
        return newInstance(globalname.toString());
    }

    public MSequence newSequence(String classId)
        throws MConstructionException {
        MClassDescription mclassdescription = registry.getClassDescription(classId);
        if(mclassdescription == null)
            throw new MConstructionException("AESDKJ-0420", classId + "(MSequenceDescription)");
        // The error names both the description's actual class and the requested id.
        if(!(mclassdescription instanceof MSequenceDescription))
            throw new MConstructionException("AESDKJ-0432", mclassdescription.getClass().getName() + '(' + classId + ')', "MSequenceDescription");
        return (MSequence)mclassdescription.construct();
    }

    public MSequence newSequence(GlobalName globalname)
        throws MConstructionException {
        return newSequence(globalname.toString());
    }

    public MUnion newUnion(String classId)
        throws MConstructionException {
        MClassDescription mclassdescription = registry.getClassDescription(classId);
        if(mclassdescription == null)
            throw new MConstructionException("AESDKJ-0420", classId + "(MUnionDescription)");
        if(!(mclassdescription instanceof MUnionDescription))
            throw new MConstructionException("AESDKJ-0432", mclassdescription.getClass().getName() + '(' + classId + ')', "MUnionDescription");
        return (MUnion)mclassdescription.construct();
    }

    public MUnion newUnion(GlobalName globalname)
        throws MConstructionException {
        return newUnion(globalname.toString());
    }

    public MData newData(MTree amtree)
        throws MConstructionException {
		try {
          // MException is wrapped as it is, and any other failure becomes a construction error
          // carrying only its message.
          return BaseInstance.deserialize(registry, amtree);
		} catch(MException ex) {
            throw new MConstructionException(ex);
		} 
		catch(Exception ex)
        {
           throw new MConstructionException("AESDKJ-0434", ex.getMessage());
        }
    }

    /**
     * The boolean flag is ignored; this behaves exactly like newInstance.
     */
    public MInstance newInstanceChecked(GlobalName globalname, boolean flag)
        throws MConstructionException {
        return newInstance(globalname.toString());
    }

    public MInstance newInstanceCheckedByName(String classId, boolean flag)
        throws MConstructionException {
        return newInstance(classId);
    }

    public MSequence newSequenceChecked(GlobalName globalname, boolean flag)
        throws MConstructionException {
        return newSequence(globalname.toString());
    }

    public MSequence newSequenceCheckedByName(String classId, boolean flag)
        throws MConstructionException {
        return newSequence(classId);
    }

    public MUnion newUnionChecked(GlobalName globalname, boolean flag)
        throws MConstructionException {
        return newUnion(globalname.toString());
    }

    public MUnion newUnionCheckedByName(String classId, boolean flag)
        throws MConstructionException {
        return newUnion(classId);
    }

    /**
     * The flag is ignored, and a plain new list is returned.
     */
    public MAssocList newAssocListChecked(boolean flag)
        throws MConstructionException {
        return newAssocList();
    }
}
