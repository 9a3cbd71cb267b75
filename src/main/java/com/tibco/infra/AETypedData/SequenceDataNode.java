package com.tibco.infra.AETypedData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A data node of a variable-length, zero-based, sequence type.
 *
 */
public class SequenceDataNode extends DataNode {

    /**
     * Elements in insertion order; indices shift down after a removal.
     */
    Vector m_contents;

    /**
     * Construct a data node of a variable, zero-based, sequence type.
     *
     * @param type The sequence type.
     */
    public SequenceDataNode(SequenceType type)
    {
        super(type);

        m_contents = new Vector();
    }

    /*
     * Append an attribute at the end of this node.
     *
     * @param attribute The attribute to insert.
     */
    public void add(DataAttribute attribute)
    {
        // The limit comes from the sequence type; -1 means unbounded.
        int maxLength = ((SequenceType) (super.m_type)).getMaxLength();

        // if there's a limit to the length (-1 means unlimited), make sure we're not over the limit.
        if (
            maxLength != -1
                &&
                maxLength <= m_contents.size()
        ) {
            // At the limit the append is refused and the contents are left unchanged.
            throw new ArrayIndexOutOfBoundsException(
                      "sequence limit exceeded"
                  );
        } else {
            m_contents.addElement(attribute);
        }
    }

    /*
     * Remove the attribute at the given index.
     *
     * @param index The index to remove.
     */
    public void remove(int index)
    {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to size minus 1.
        m_contents.removeElementAt(index);
    }

    /*
     * Retrieve the contents of the sequence in the order they appear in the
     * sequence.
     *
     * @return Enumeration of the contents.
     */
    public Enumeration getContents()
    {
        return m_contents.elements();
    }
}
