package com.tibco.sdk.metadata;

import com.tibco.sdk.AETypedData.DataType;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTrackingInfo;
import com.tibco.sdk.MTree;
import com.tibco.sdk.marshalling.ValueReader;

/**
 * Base for data instances. It holds the class description and tracking info that is created on
 * first use.
 */
public abstract class BaseInstance implements MData {
    private MClassDescription classDescription;
    /**
     * Tracking info of this instance, created on first use.
     */
    private transient MTrackingInfo trackingInfo;

    /**
     * Creates an instance of the data for the specified description.
     */
    protected BaseInstance(MClassDescription description) {
        this.classDescription = description;
    }

    /**
     * Gets the class description for this instance.
     */
    @Override
    public MClassDescription getClassDescription() {
        return classDescription;
    }

    /**
     * Tests whether the specified value is assignable to the specified
     * MClassDescription.
     */
    public boolean isValueAssignable(MClassDescription type, Object value) {
        // Null is assignable to any type.
        if (value == null) {
            return true;
        }
        DataType metaType = type.getDataType();
        // Scalar types use the data type's own check, and the value is not unwrapped.
        if (metaType.isScalar()) {
            return metaType.isAssignable(value);
        }
        // A business document is replaced by its contained instance before the class check.
        if (value instanceof MBusinessDocument) {
            value = ((MBusinessDocument) value).getInstance();
        }

        if (value instanceof MAdvisoryDocument) {
            value = ((MAdvisoryDocument) value).getInstance();
        }

        if (!(value instanceof MData)) {
            return false;
        }
        MClassDescription clsFrom = ((MData) value).getClassDescription();
        // An exact match on the short name is accepted even without a subclass relation.
        if (clsFrom.getClassDescriptionShortName().compareTo(type.getClassDescriptionShortName()) == 0) {
            return true;
        }
        return clsFrom.isSubclass(type);
    }

    /**
     * Deserializes an object from the specified tree.
     */
    static MData deserialize(MClassRegistry clsReg, MTree tree)
            throws MException {
        ValueReader vr = null;
        // If no reader is found for the format, deserializeWith reports the null reader as
        // MException.
        vr = clsReg.getDataDeserializerByMessageFormat(tree.getMessageFormat());
        return deserializeWith(vr, tree);
    }

    static MData deserializeWith(ValueReader vr, MTree tree)
            throws MException {
        if (vr == null) {
            throw new MException("AESDKJ-0110");
        }
        return (MData) vr.deserialize(tree);
    }

    /**
     * Gets the kind of this instance.
     */
    public abstract int getKind();

    /**
     * Gets the value of the specified member attribute.
     */
    @Override
    public abstract Object get(String name) throws com.tibco.sdk.MException;

    /**
     * Sets the value of the named member.
     */
    @Override
    public abstract void set(String name, Object value) throws com.tibco.sdk.MException;

    /**
     * @return a String
     */
    @Override
    public String toString() {
        String classDescName = getClassDescription().getClassDescriptionShortName();
        if (getClassDescription() instanceof DefaultSequenceDescription) {
            DefaultSequenceDescription dsd = (DefaultSequenceDescription)
                    getClassDescription();
            // For an unlimited sequence, the name is cut at the first comma after '[' and closed
            // with ']'. For example, "seq[a,b]" becomes "seq[a]". A name with no '[' or no comma
            // after it is kept as is.
            if (dsd.getSizeLimit() == -1) {
                int index = classDescName.indexOf("[");
                if (index >= 0) {
                    String str = classDescName.substring(index);
                    int index2 = str.indexOf(",");
                    if (index2 >= 0) {
                        classDescName = classDescName.substring(0, index + index2) + "]";
                    }
                }
            }
        }
        return "class=" + classDescName;
    }

    /**
     * Clones this object
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy that shares the class description and tracking info.
        // It throws CloneNotSupportedException unless the runtime class implements Cloneable.
        return super.clone();
    }

    /**
     * Returns hashcode of this instance.
     *
     * @return a hashCode based solely on the class description
     */
    @Override
    public int hashCode() {
        // Depends only on the class description, so all instances of one class share a hash code.
        return this.classDescription.hashCode();
    }

    @Override
    public void setTrackingInfo(MTrackingInfo info) {
        trackingInfo = info;
    }

    @Override
    public MTrackingInfo getTrackingInfo() {
        // Never returns null. A null passed to setTrackingInfo is replaced by a new object on the
        // next call.
        if (trackingInfo == null) {
            trackingInfo = new MTrackingInfo();
        }
        return trackingInfo;
    }
}
