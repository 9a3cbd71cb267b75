/*
 * Describes a sequence type by the full name of its contained class plus a size limit, and builds
 * SequenceData instances for itself. The contained class is resolved by name through the class
 * registry on first use and cached once found. Compatibility checks compare two sequences through
 * their contained classes, descending through nested sequences. isOK depends on that same lookup,
 * so the registry must already hold the contained class before this description counts as valid.
 */
package com.tibco.sdk.metadata;

import com.tibco.sdk.MException;

class DefaultSequenceDescription extends MBaseClassDescription implements MSequenceDescription {
    String containedClassName;
    MClassDescription containedClassDescription;

    int sizeLimit;

    public DefaultSequenceDescription(String sequenceName,
            MClassRegistry context,
            String containedClassName,
            int sizeLimit) throws MException {
        super(context, sequenceName);
        // Contained class names must begin with '/'; a name such as "Item" makes construction fail
        // with an MException before any field is set.
        if (containedClassName.charAt(0) != '/') {
            throw new MException("AESDKJ-0481", (containedClassName + "(contained class name)"));
        }
        this.containedClassName = containedClassName;
        // Zero and -1 end up stored as the same value: a limit of 0 is kept as -1, while a limit
        // of 5 stays 5.
        if (sizeLimit == 0) {
            this.sizeLimit = -1;
        } else {
            this.sizeLimit = sizeLimit;
        }
        this.dataType = new com.tibco.sdk.AETypedData.SequenceType(sequenceName);
    }

    public DefaultSequenceDescription(String sequenceName,
            MClassRegistry context,
            MClassDescription containedClass)
            throws MException {
        // Passes -1, which gives the same stored limit as passing 0.
        this(sequenceName, context, containedClass, -1);
    }

    public DefaultSequenceDescription(String sequenceName,
            MClassRegistry context,
            MClassDescription containedClass,
            int sizeLimit)
            throws MException {
        // Only the contained class's full name is kept; the given description object is not stored
        // and is fetched again from the registry by getContainedClassDescription.
        this(sequenceName, context, containedClass.getFullName(), sizeLimit);
    }

    /**
     * The type contained in this sequence. A contained type is an instance of
     * MClassDescription, but is not necessarily a sequence description.
     * Looked up by name on first use.
     */
    @Override
    public MClassDescription getContainedClassDescription() {
        // When the registry returns null the field stays null, so every later call repeats the
        // lookup until the class has been registered.
        if (containedClassDescription == null && containedClassName != null) {
            containedClassDescription = getClassRegistry().getClassDescription(containedClassName);
        }
        return containedClassDescription;
    }

    /**
     * Returns the maximum number of entries this sequence can hold. A limit of
     * zero given at construction is stored as -1.
     */
    @Override
    public int getSizeLimit() {
        return sizeLimit;
    }

    @Override
    public Object construct() throws MConstructionException {
        return new SequenceData(this);
    }

    /**
     * Returns true if the specified class is a sequence with the same size
     * limit whose contained class passes <code>isSuperclass</code> against the
     * contained class of this sequence.
     */
    @Override
    public boolean isSuperclass(MClassDescription clazz) {
        if (clazz != null && clazz instanceof MSequenceDescription) {
            MSequenceDescription s = (MSequenceDescription) clazz;
            // Two sequences with different stored limits never match, e.g. a limit of 5 against
            // -1; a limit of 0 and -1 do match because both are stored as -1.
            if (this.getSizeLimit() != s.getSizeLimit()) {
                return false;
            }
            return getContainedClassDescription().isSuperclass(s.getContainedClassDescription());
        } else {
            return false;
        }
    }

    @Override
    public boolean isAssignable(MClassDescription thisType, Object that) {
        // After the inherited check fails, a sequence value is accepted when its contained types
        // pass sequenceContentMatches; size limits play no part in this path.
        if (super.isAssignable(thisType, that)) {
            return true;
        }
        if (thisType instanceof MSequenceDescription) {
            if (that instanceof MSequence) {
                MSequenceDescription thatDdescription =
                        (MSequenceDescription) ((MSequence) that).getClassDescription();
                return sequenceContentMatches((MSequenceDescription) thisType, thatDdescription);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Compares the contained classes of two sequence descriptions. If both are sequences it
     * recurses one level deeper; if only this side's is a sequence, that inner sequence's element
     * class is tested against the other side's contained class; otherwise the two contained
     * classes are tested with isSubclass. For example, this = sequence of sequence of /A and that
     * = sequence of /B gives /A.isSubclass(/B).
     */
    protected static boolean sequenceContentMatches(MSequenceDescription thisType, MSequenceDescription thatType) {
        MClassDescription thisClassDesc = thisType.getContainedClassDescription();
        MClassDescription thatClassDesc = thatType.getContainedClassDescription();
        if (thisClassDesc instanceof MSequenceDescription) {
            if (thatClassDesc instanceof MSequenceDescription) {
                return sequenceContentMatches((MSequenceDescription) thisClassDesc, (MSequenceDescription) thatClassDesc);
            } else {
                return ((MSequenceDescription) thisClassDesc).getContainedClassDescription().isSubclass(thatClassDesc);
            }
        }
        return thisClassDesc.isSubclass(thatClassDesc);
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("sequence=");
        b.append(this.getShortName());
        b.append(", contained-class=");
        b.append(this.getContainedClassDescription().getShortName());
        b.append(this.containedClassName);
        b.append(", size-limit=");
        b.append(this.getSizeLimit());
        return b.toString();
    }

    @Override
    public synchronized boolean isOK() {
        // Calling this triggers the lazy lookup of the contained class, so a description is valid
        // exactly when that name resolves in the registry.
        return (this.getContainedClassDescription() != null);
    }

    @Override
    public synchronized boolean isOK(StringBuffer b) {
        // Messages are appended to the buffer only when the description is invalid; a valid one
        // leaves the buffer untouched.
        if (isOK()) {
            return true;
        }
        b.append("\nError for MDefaultSequenceDescription: "
                + classDescriptionGlobalName.toString());
        if (this.getContainedClassDescription() == null) {
            b.append("\nContainedClass is null, its string value is"
                    + this.containedClassName);
        }
        return false;
    }

    public String getContainedClassName() {
        return containedClassName;
    }

}
