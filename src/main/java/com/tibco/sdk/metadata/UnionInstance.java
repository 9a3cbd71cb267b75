package com.tibco.sdk.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.marshalling.Marshaller;

/**
 * Static implementation of {@link MUnion}.
 *
 */
class UnionInstance extends DefaultInstance implements MUnion
{
    public UnionInstance(
        MUnionDescription classDescription)
    {
        super(classDescription);
    }

    /**
     * The active member is null until the first successful setValue.
     */
    public MUnionMemberDescription getMember()
    {
        return member;
    }

    /**
     * Set the value of a member
     *
     * @param memberName the name of the member of this union to set
     *
     * @param value the value of the given member
     *
     * @exception MInvalidInputException thrown when the member does not exist in
     * the union or the value does not fit the member
     *
     * @see #getValue()
     */
    public void setValue(
        String memberName,
        Object value)
        throws
            MException
    {
        MUnionMemberDescription member =
            ((MUnionDescription)getClassDescription()).getMember(memberName);

        // An unknown member is rejected before any state changes.
        if (member == null)
        {
            throw
                new MInvalidInputException(
                    "AESDKJ-0486",
                    memberName,
                    getClassDescription().getClassDescriptionName());
        }

        // we do this check here before the actual work so that the instance
        // is left in a consistent state
        if (isValueAssignable(member.getMemberClassDescription(), value) == false)
            throw
                new MInvalidInputException(
                    "AESDKJ-0490",
                    memberName + '(' + getClassDescription().getClassDescriptionName() + ')');

        // The member switches only after validation. Values stored earlier under other member
        // names stay in values, but getValue reads only the active member's entry.
        this.member = member;
        values.put(memberName, value);
    }

    /**
     * Get the active member set on this union.
     *
     * @return the value of the union's active member or <code>null</code> if
     * the union has no active member.
     *
     * @exception  MException
     *
     * @see #getMember()
     */
    public Object getValue()
        throws
            MException
    {
        MUnionMemberDescription member = getMember();
        try
        {
            // Values are keyed by member name, so this returns null if no member has been set.
            return (member == null)
                ? null
                : values.get(member.getMemberName());
        }
        catch (Exception e)
        {
            throw new MException("AESDKJ-0433", e.getMessage());
        }
    }

    /**
     * Any failure yields defaultValue instead of an exception.
     */
    public Object getValue(Object defaultValue)
    {
        try
        {
            return getValue();
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    /**
     * Use the data serializer of the {@link MClassRegistry} containing the
     * describing class of this data instance for the given message format to
     * render a {@link MTree} from this instance.
     *
     * @param messageType the message format to serialize to
     *
     * @return a serialized message of the requested MTree type
     * @exception <code>MException</code> if there is no class registry or
     * data serializer
     *
     * @see #serialize()
     * @see #serializeWith(Marshaller mds, int messageType)
     */
    @Override
    public MTree serialize(int messageType)
        throws
            MException
    {
        MClassRegistry classRegistry = getClassDescription().getClassRegistry();
        if (classRegistry == null)
        {
            throw new MException("AESDKJ-0413", "MClassRegistry");
        }

        // The registry chooses the marshaller for the requested format.
        return serializeWith(classRegistry.getDataSerializerByMessageFormat(messageType), messageType);
    }

    /**
     * identical to serialize with the class registry's default message
     * format; see {@link #serialize(int)}
     */
    @Override
    public MTree serialize()
        throws
            MException
    {
        MClassRegistry classRegistry = getClassDescription().getClassRegistry();
        if (classRegistry == null)
        {
            throw new MException("AESDKJ-0413", "MClassRegistry");
        }

        // Uses the registry's default format; a missing registry fails before that.
        return serialize(classRegistry.getDefaultMessageForamt());
    }

    /**
     * Use a given data serializer to render an {@link MTree} from this data
     * instance.
     *
     * @param mds the {@link Marshaller} to use for serializing and rendering
     * the data instance in the MTree.
     *
     * @return a serialized message of the requested MTree type
     *
     * @exception MException thrown if the data serializer is <code>null</code>
     */
    @Override
    public MTree serializeWith(
        Marshaller mds,
        int messageType)
        throws
            MException
    {
        if (mds == null)
        {
            throw new MException("AESDKJ-0413", "MDataSerializer");
        }

        // The marshaller output is cast to MTree, and the tree gets the same registry as this
        // instance's class.
        MTree mtree = (MTree) mds.marshal(this, messageType);
        mtree.setClassRegistry(getClassDescription().getClassRegistry());

        return mtree;
    }

    // kind code of a union
    @Override
    public final int getKind()
    {
        return 2;
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("union=");
        buf.append(((MUnionDescription)getClassDescription()).getClassDescriptionName());
        MUnionMemberDescription member = getMember();
        if (member != null)
        {
            buf.append(", member=");
            buf.append( member.getMemberName() );
            buf.append (", value=[");
            // The text "null" is printed if reading the value fails. A byte[] value is decoded
            // with the platform default charset.
            Object value = getValue("null");
            if (value instanceof byte[])
                value = new String((byte[])value);
            buf.append( value.toString() );
            buf.append ("]");
        }
        return buf.toString();
    }

    @Override
    public Object get(String path) throws MException
    {
        FieldPath fieldPath = new FieldPath(path);
        // An indexable path is applied to the active member's value, which must be an MData.
        if (fieldPath.isIndexable())
        {
            String subPath = fieldPath.getSubField();
            return ((MData)getValue()).get(subPath);
        }
        else
        {
            // A non-indexable path is passed whole to the value when it is an MData; any other
            // value cannot hold sub-fields.
            Object value = getValue();
            if (value instanceof MData)
            {
                return ((MData)value).get(path);
            }
            else
            {
                MUnionMemberDescription member = getMember();
                throw new MException("AESDKJ-0487", path + '(' + member.getMemberName() + ')');
            }

        }
    }

    @Override
    public void set(String path, Object value) throws MException
    {
        FieldPath fieldPath = new FieldPath(path);
        // For a non-indexable path, the first name is taken as the member to activate, e.g.
        // set("choice", v) sets member "choice".
        String elt = fieldPath.getBaseName();
        if (fieldPath.isIndexable())
        {
            String subPath = fieldPath.getSubField();
            ((MData)getValue()).set(subPath, value);
        }
        else
            setValue(elt, value);
    }

    @Override
    public String toXML() throws MException {
        return serialize(4).getTextBody();
    }


    /**
     * Set only by setValue.
     */
    MUnionMemberDescription member;
}
