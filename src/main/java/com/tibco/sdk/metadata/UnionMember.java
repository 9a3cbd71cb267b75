package com.tibco.sdk.metadata;

import com.tibco.sdk.AETypedData.DataType;
import com.tibco.sdk.MException;
import com.tibco.sdk.internal.KeyComparator;

/**
 * Default implementation of MDefaultMemberDescription.
 *
 *
 */
class UnionMember extends MetaBase implements MUnionMemberDescription, KeyComparator.Keyed {

    /**
     * The name of this member.
     */
    String                  memberName;
    /**
     * Set only through setMangledMemberName and null until then.
     */
    String                  mangledMemberName;
    String                  memberClassName;
    MClassDescription       memberClass;
    MUnionDescription       declaringUnion;
    String                  defaultValueText;
    Object                  defaultValue = null;

    /**
     * Constructor that allows a specific default value to be
     * associated with this member definition. The type of the
     * value must be appropriate for the member type.
     *
     * @param memberName is the name of this member of a union.
     * @param declaringUnion is the union that declars this member.
     * @param memberClassName is the name of the type of the member data.
     * @param defaultValueText is the default value represented as a String,
     * which can be marshalled to the correct type later if needed.
     */
    public UnionMember(
        String memberName,
        MUnionDescription declaringUnion,
        String memberClassName,
        Object defaultValue,
        String defaultValueText)
    {
        this.memberName = memberName;
        this.declaringUnion = declaringUnion;
        this.memberClassName = memberClassName;
        this.defaultValue = defaultValue;
        this.defaultValueText = defaultValueText;
    }
    public UnionMember(
        String memberName,
        MUnionDescription declaringUnion,
        MClassDescription memberClass,
        Object defaultValue)
    {
        this.memberName = memberName;
        this.declaringUnion = declaringUnion;
        this.memberClass = memberClass;
        this.defaultValue = defaultValue;
        // memberClass is assigned before this call, so resolving the default does not need a
        // registry lookup by name.
        declaringUnion.addDefaultValue(memberName, getDefaultValue());
    }
    
    public String getMangledMemberName() {
        return mangledMemberName;
    }
    public void setMangledMemberName(String name) {
        mangledMemberName = name;
    }
    
    /**
     * Returns the name of this member type.
     */
    public String getMemberName() {
        return memberName;
    }

    /**
     * Implement KeyComparator.Keyed
     */
    public String getKey() {
        return getMemberName();
    }

    /**
     * Returns the default value for this member definition of
      * the declaring union. This may be null.
      */
    public Object getDefaultValue() {
        // The text default is parsed on first use and cached. When no text is present, null is
        // returned.
        if (defaultValue == null) { // lazy evaluate the default value.
            if (defaultValueText == null) {
                return null;
            }
            // The member class must be resolvable here to obtain its data type.
            DataType type = this.getMemberClassDescription().getDataType();
            try {
                Object o = type.construct(defaultValueText);
                // Re-checked so a value cached meanwhile by another caller is kept.
                if (defaultValue == null) {
                    // if defaultValue != null it means another
                    // thread has initialized defaultValue in the
                    // time we were executing the above.
                    defaultValue = o; // cache the value in field so we don't ever need to re-evaluate it.
                }
            }
            catch(MException e) {
                // A parse failure caches nothing, so the next call tries to parse the text again.
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Returns the MClassDescription of this members type.
     */
    public MClassDescription getMemberClassDescription() {
        // Resolved lazily by name through the union's registry. If the name is not registered,
        // this stays null and the lookup is retried on each call.
        if (memberClass == null) {
            memberClass =
                declaringUnion.getClassRegistry().getClassDescription(
                memberClassName);
        }
        return memberClass;
    }

    /**
     * Returns the MUnionDescription that declares this member.
     */
    public MClassDescription getDeclaringClassDescription() {
        return declaringUnion;
    }

    /**
     * Returns a String representation of this member definition.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("name="); sb.append(this.getMemberName());
        sb.append(", declaring-union=");
        sb.append(this.getDeclaringClassDescription().getClassDescriptionName());
        sb.append(", member-class=");
        sb.append(this.getMemberClassDescription().getClassDescriptionName());
        sb.append(", default-value=");
        Object d = this.getDefaultValue();
        if (d != null) {
            sb.append(d);
        }
        return sb.toString();
    }

    /**
     * Return true if the member description is internally
     * consistent and has valid references (of the correct type) to
     * both its member class and declaring union.
     *
     *@return is true if properly initialized.
     */
    public synchronized boolean isOK() {
        // Only resolution of the member class is checked.
        return getMemberClassDescription() != null;
    }

    /**
     * Return true if the member description is internally
     * consistent and has valid references (of the correct type) to
     * both its member class and declaring union. If references have
     * not been set, the errors are appended to the given buffer.
     *
     *@return is true if properly initialized.
     */
    public synchronized boolean isOK(StringBuffer sb) {
        if (this.isOK())
            return true;
        else {
            // Errors are appended to the caller's buffer and the method still returns false.
            sb.append("\nError for MDefaultMemberDescription: " + memberName);
            if (getMemberClassDescription() == null) {
                sb.append("\nMemberClass is null, its string value is"
                        + memberClassName);
            }
            return false;
        }
    }

}
