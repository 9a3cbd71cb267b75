package com.tibco.infra.AETypedData;

/**
 * A data node containing member data belonging to a union data type.
 *
 */
public class UnionDataNode extends DataNode {

    /**
     * Name of the current union member.
     */
    String m_memberName;

    /**
     * The currently active member.
     */
    DataAttribute m_member;

    /**
     * The UnionDataNode constructor.
     *
     * @param type The union type of which this data node is a member.
     */
    public UnionDataNode(UnionType type)
    {
        // A new node has no active member until setMember is called.
        super(type);
        m_memberName = null;
        m_member = null;
    }

    /**
     * Set the current union member and its name.
     *
     * @param memberName The name of the current member.
     * @param memberData The current member.
     */
    public void setMember(String memberName, DataAttribute memberData)
    {
        // Replaces any previous member; name and data are kept as a pair.
        m_member = memberData;
        m_memberName = memberName;
    }

    /**
     * Get the current union member.
     */
    public DataAttribute getMember()
    {
        // Null until a member has been set.
        return m_member;
    }

    /**
     * Get the name of the current union member.
     */
    public String getCurrentMemberName()
    {
        return m_memberName;
    }
}
