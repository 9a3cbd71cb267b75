/*
 * Describes a modeled class: its own attributes, associations and operations, plus a parent that
 * is either given directly or named and resolved through the class registry on first use. Name
 * lookups for attributes, operations, associations and original attribute names check the local
 * tables first and then walk up the parent chain. The combined enumerations list local members
 * before the parent's. Registration rejects duplicate names, and for attributes it also stores a
 * mangled name on the attribute and in a reverse map. construct yields DefaultInstance objects,
 * and isOK checks that the named parent resolves and that every attribute and operation reports
 * itself valid.
 */
package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MException;
import com.tibco.sdk.internal.KeyComparator;
import com.tibco.xml.util.NameMangler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ModeledClassDescription extends MBaseClassDescription
        implements MModeledClassDescription, KeyComparator.Keyed {

    GlobalName globalName = null;

    /**
     * @see #getParentClassDescription
     */
    MClassDescription parentClassDescription;

    /**
     * The name of the parent class; lookup deferred to first use.
     *
     * @see #getParentClassDescription
     */
    String superClassName = null;

    /**
     * Creates a class description that has a direct parent.
     */
    public ModeledClassDescription(MClassRegistry context, String name,
            MClassDescription parent) {
        // Sets the parent directly; superClassName stays null.
        super(context, name);
        this.parentClassDescription = parent;
        dataType = new com.tibco.sdk.AETypedData.ClassType(name);
    }

    /**
     * Creates a class description that has an indirect parent.
     *
     * @param superName
     *            the name of the parent (super) class, used to fetch it later.
     */
    public ModeledClassDescription(MClassRegistry context, String name,
            String superName) {
        // Only the parent's name is kept; getParentClassDescription resolves it on demand.
        super(context, name);
        this.superClassName = superName;
        dataType = new com.tibco.sdk.AETypedData.ClassType(name);
    }

    /**
     * Creates an instance of the class described by the class description.<br>
     *
     * @return the instance of the Java class corresponding with this class
     *         description
     * @throws MConstructionException
     *             if problem building instance
     */
    @Override
    public Object construct() throws MConstructionException {
        Object result = new DefaultInstance(this);
        return result;
    }

    @Override
    public MClassDescription getParentClassDescription() {
        // A null or empty superClassName means no parent and skips the registry. If the registry
        // cannot find the name, the field stays null and the lookup is repeated on the next call.
        if (parentClassDescription == null) {
            if ((superClassName != null) && !superClassName.equals("")) {
                parentClassDescription = getClassRegistry().getClassDescription(superClassName);
            } else {
                return null;
            }
        }
        return parentClassDescription;
    }

    // METADATA......................................................................

    /** Vector of attributes */
    Vector localAttributes = new Vector<>();

    /** Hash of attributes keyed by name */
    Hashtable attributesByName = new Hashtable<>(19);

    /**
     * Maps mangled attribute names back to the names they were made from, for this class only;
     * filled by addMangledNameToMap during registerAttribute.
     */
    Hashtable mangledToOriginalNames = new Hashtable<>(19);

    MAttributeDescription findLocalAttribute(String name) {
        // Searches this class's own attributes only; inherited attributes are not found here.
        return (MAttributeDescription) attributesByName.get(name);
    }

    @Override
    public int getAttributeCount() {
        // Counts local attributes only, even though getAttribute(int) continues numbering into the
        // parent's attributes.
        return (localAttributes.size());
    }

    @Override
    public Enumeration getLocalAttributes() {
        return (localAttributes.elements());
    }

    /**
     * Answer an enumeration of the class attributes including those inherited
     * from super classes.
     */
    Enumeration getAllAttributes() {
        // Local attributes come first, followed by whatever the parent's getAttributes returns.
        Vector attrs = new Vector();
        for (Enumeration e = getLocalAttributes(); e.hasMoreElements();) {
            attrs.addElement(e.nextElement());
        }
        MClassDescription parent = getParentClassDescription();
        if (parent != null) {
            // The parent must be a ModeledClassDescription here; any other parent type makes this
            // cast throw ClassCastException.
            for (Enumeration e = ((ModeledClassDescription) parent).getAttributes();
                    e.hasMoreElements();) {
                attrs.addElement(e.nextElement());
            }
        }
        return (attrs.elements());
    }

    @Override
    public MAttributeDescription getAttribute(String name) {
        // A local match wins; otherwise the search moves up one parent at a time. Because
        // registerAttribute rejects names already visible through this lookup, a local attribute
        // does not normally shadow an inherited one.
        MAttributeDescription att = findLocalAttribute(name);
        if (att != null) {
            return att;
        } else {
            MClassDescription parent = getParentClassDescription();
            if ((parent != null) && (parent instanceof MModeledClassDescription)) {
                return ((MModeledClassDescription) parent).getAttribute(name);
            } else {
                return null;
            }
        }

    }

    @Override
    public MAttributeDescription getAttribute(int ndx) {
        // Indexes run through local attributes first and then continue into the parent. With 3
        // local attributes, index 1 is local and index 4 becomes index 1 of the parent.
        if (ndx < localAttributes.size()) {
            MAttributeDescription result =
                    (MAttributeDescription) localAttributes.elementAt(ndx);
            if (result != null) {
                return result;
            }
        }
        // A null local slot gives a negative shifted index here, so the method returns null
        // instead of consulting the parent.
        ndx = ndx - localAttributes.size();
        if (ndx >= 0) {
            MClassDescription parent = getParentClassDescription();
            if ((parent != null) && (parent instanceof MModeledClassDescription)) {
                return ((MModeledClassDescription) parent).getAttribute(ndx);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public Enumeration getAttributes() {
        return (new ContainedArrayEnumeration(this));
    }

    public String mangleAttributeName(String attname) {
        // Delegates to NameMangler; the result is what registerAttribute stores on the attribute
        // and in the reverse map.
        return NameMangler.mangle(attname);
    }

    public void addMangledNameToMap(String originalName, String mangledName) {
        mangledToOriginalNames.put(mangledName, originalName);
    }

    @Override
    public String getOriginalAttributeName(String mangledName) {
        // The local map is checked first. A parent's getOriginalAttributeName already searches its
        // own ancestors and returns the mangled name itself when nothing matches, so the loop ends
        // after at most one parent call. A name known nowhere comes back unchanged, e.g. "x_y"
        // returns "x_y".
        String res = (String) mangledToOriginalNames.get(mangledName);

        MModeledClassDescription parent = (MModeledClassDescription)
                this.getParentClassDescription();
        while ((parent != null) && (res == null)) {
            res = parent.getOriginalAttributeName(mangledName);
            if (res != null) {
                return res;
            }
            parent = (MModeledClassDescription) parent.getParentClassDescription();
        }

        return (res != null) ? res : mangledName;
    }

    // ASSOCIATIONS..................................................................

    /**
     * Hash of association descriptions keyed by name
     */
    Hashtable associationsByName = new Hashtable<>(7);

    Vector localAssociations = new Vector<>();

    /**
     * Answer the local association description with the given name.
     */
    MAssociationDescription findLocalAssociation(String associationName) {
        // Looks only at associations registered on this class, keyed by association path.
        return (MAssociationDescription) associationsByName.get(associationName);
    }

    /**
     * Answer an enumeration of the local association descriptions.
     */
    public Enumeration getLocalAssociations() {
        // Enumerates this class's own associations in Hashtable order, which is unspecified.
        return (associationsByName.elements());
    }

    Enumeration getAllAssociations() {
        // Local associations first, then the parent's getAssociations; the parent is cast to
        // ModeledClassDescription, so another parent type throws ClassCastException.
        Vector collected = new Vector();
        for (Enumeration e = getLocalAssociations(); e.hasMoreElements();) {
            collected.addElement(e.nextElement());
        }
        MClassDescription parent = getParentClassDescription();
        if (parent != null) {
            for (Enumeration e = ((ModeledClassDescription) parent).getAssociations();
                    e.hasMoreElements();) {
                collected.addElement(e.nextElement());
            }
        }
        return (collected.elements());
    }

    /** look find associations with the given path in the class description ancestry hierarchy. */
    @Override
    public MAssociationDescription getAssociation(String associationName) {
        // Local table first, keyed by association path.
        MAssociationDescription ad = (MAssociationDescription) associationsByName.get(associationName);
        if (ad != null) {
            return ad;
        }

        MClassRegistry cr = this.getClassRegistry();

        // Look the name up in the registry, then check the local table again.
        cr.getClassDescription(associationName);

        // The registry call above ignores its result, so this second check can only succeed if
        // that call changed associationsByName.
        ad = (MAssociationDescription) associationsByName.get(associationName);
        if (ad != null) {
            return ad;
        }
        // Falls back to the parent only after both local checks fail.
        MClassDescription parent = getParentClassDescription();
        if ((parent != null) && (parent instanceof MModeledClassDescription)) {
            return ((MModeledClassDescription) parent).getAssociation(associationName);
        } else {
            return null;
        }
    }

    /** all associations (from all classes in the inheritance hierarchy). */
    @Override
    public Enumeration getAssociations() {
        return (new ContainedEnumeration(this));
    }

    // OPERATIONS...................................................................

    /** the operation hash table */
    Hashtable operationsByName = new Hashtable<>(7);

    MOperationDescription findLocalOperation(String opName) {
        // Local operations only, keyed by operation name.
        return (MOperationDescription) operationsByName.get(opName);
    }

    /** locally defined operations */
    public Enumeration getLocalOperations() {
        return (operationsByName.elements());
    }

    @Override
    public MOperationDescription getOperation(String operationName) {
        // Same lookup order as for attributes: local table first, then each parent in turn.
        MOperationDescription op = findLocalOperation(operationName);
        if (op != null) {
            return op;
        }
        MClassDescription parent = getParentClassDescription();
        if ((parent != null) && (parent instanceof MModeledClassDescription)) {
            return ((MModeledClassDescription) parent).getOperation(operationName);
        } else {
            return null;
        }
    }

    /**
     * Return the operations sequentially.
     */
    @Override
    public Enumeration getOperations() {
        // Unlike getLocalOperations, the result includes operations inherited from the parent
        // chain.
        return (getAllOperations());
    }

    /**
     * Answer an Enumeration of the local operations followed by those of the
     * parent class.
     */
    Enumeration getAllOperations() {
        // Local operations first, then the parent's operations, which themselves include that
        // parent's ancestors.
        Vector collected = new Vector();
        for (Enumeration e = getLocalOperations(); e.hasMoreElements();) {
            collected.addElement(e.nextElement());
        }
        MClassDescription parent = getParentClassDescription();
        if (parent != null) {
            for (Enumeration e = ((ModeledClassDescription) parent).getOperations();
                    e.hasMoreElements();) {
                collected.addElement(e.nextElement());
            }
        }
        return (collected.elements());
    }

    // ADMIN.........................................................................

    int instanceCount = 0;

    /**
     * Registers an association with this class, keyed by its association path.
     *
     * @param assoc
     *            The Association to register to this class.
     * @exception com.tibco.sdk.MException
     *                An association with the same path is already
     *                registered.
     */
    public void registerAssociation(MAssociationDescription assoc)
            throws com.tibco.sdk.MException {
        // Duplicates are checked only against this class's own associations, so an association
        // path already used by a parent is accepted here.
        String name = assoc.getAssociationPath();
        if (associationsByName.get(name) != null) {
            throw new MException("AESDKJ-0437", (name + "(association)"), getClassDescriptionName());
        }
        // The path, not the association name, is the key later used by findLocalAssociation and
        // getAssociation.
        associationsByName.put(name, assoc);
    }

    /**
     * A null vector is ignored. Entries are registered in order, so a duplicate stops the loop and
     * leaves the earlier entries registered.
     */
    void registerAssociations(Vector vec) throws com.tibco.sdk.MException {
        if (vec != null) {
            for (Enumeration e = vec.elements(); e.hasMoreElements();) {
                registerAssociation((MAssociationDescription) e.nextElement());
            }
        }
    }

    /**
     * Register an attribute in the declaring class.
     *
     * @param attr
     *            The attribute to register with this class.
     * @exception com.tibco.sdk.MException
     *                An attempt is made to register a new attribute with the
     *                same name as a previously registered attribute.
     */
    public void registerAttribute(MAttributeDescription attr)
            throws com.tibco.sdk.MException {
        String name = attr.getAttributeName();
        // getAttribute also searches parents, so a name declared by any ancestor is rejected as
        // well as a local duplicate.
        if (getAttribute(name) != null) {
            throw new MException("AESDKJ-0437", (name + "(attribute)"), getClassDescriptionName());
        }
        // The attribute is appended to localAttributes before mangling, so its index for
        // getAttribute(int) is its registration position.
        this.localAttributes.add(attr);
        // The mangled name is stored both on the attribute and in the reverse map so that
        // getOriginalAttributeName can translate it back.
        String renamedAttr = this.mangleAttributeName(name);
        attr.setMangledAttributeName(renamedAttr);
        addMangledNameToMap(name, renamedAttr);
        attributesByName.put(name, attr);
    }

    void registerAttributes(Vector atts) throws com.tibco.sdk.MException {
        if (atts != null) {
            // As with associations, a failure part way through keeps the attributes already
            // registered.
            for (int ndx = 0; ndx < atts.size(); ndx++) {
                registerAttribute((MAttributeDescription) atts.elementAt(ndx));
            }
        }
    }

    @Override
    public MAttributeDescription addAttribute(String name, String type,
            String fixedValue,
            boolean required,
            boolean ordered,
            boolean allowDups)
            throws com.tibco.sdk.MException {
        Attribute att =
                new Attribute(name, this, type, null, fixedValue, required,
                        ordered, allowDups);
        registerAttribute(att);
        return (att);
    }

    @Override
    public MAttributeDescription addAttribute(String name, GlobalName type,
            String fixedValue,
            boolean required,
            boolean ordered,
            boolean allowDups)
            throws com.tibco.sdk.MException {
        Attribute att =
                new Attribute(name, this, type.toString(), null, fixedValue,
                        required, ordered, allowDups);
        registerAttribute(att);
        return (att);
    }

    public MAttributeDescription addAttribute(String name,
            MClassDescription type,
            Object fixedValue,
            boolean required,
            boolean ordered,
            boolean allowDups)
            throws com.tibco.sdk.MException {
        Attribute att =
                new Attribute(name, this, type, fixedValue, required, ordered,
                        allowDups);
        registerAttribute(att);
        return (att);
    }

    /**
     * Registers an operation in the declaring class.
     *
     * @param op
     *            the operation to register with this class
     * @exception com.tibco.sdk.MException
     *                An operation with the same name is already defined in
     *                this class or a parent class.
     */
    public void registerOperation(MOperationDescription op)
            throws com.tibco.sdk.MException {
        String name = op.getOperationName();
        // getOperation searches the parent chain, so an operation name already defined by any
        // ancestor is rejected. Both branches throw the same exception, so a local clash and an
        // inherited clash look the same to the caller.
        MOperationDescription prev = getOperation(name);
        if (prev != null) {
            if (prev.getDeclaringClassDescription() == this) {
                throw new MException("AESDKJ-0437", (name
                        + "(operation)"), getClassDescriptionName());
            } else {
                throw new MException("AESDKJ-0437", (name + "(operation)"), getClassDescriptionName());
            }
        }
        operationsByName.put(name, op);
    }

    /**
     * Add a new operation to this class description, specifying the name of the
     * class which defines the return value of the operation.
     */
    @Override
    public MOperationDescription addOperation(String name,
            String retTypeName,
            boolean oneWay)
            throws com.tibco.sdk.MException {
        // The return type is kept as a name here, not as a resolved class description.
        OperationDescription op =
                new OperationDescription(name, this, retTypeName, oneWay);
        registerOperation(op);
        return (op);
    }

    /**
     * Add a new operation to this class description, specifying the name of the
     * class which defines the return value of the operation.
     */
    @Override
    public MOperationDescription addOperation(String name,
            GlobalName retTypeName,
            boolean oneWay)
            throws com.tibco.sdk.MException {
        OperationDescription op =
                new OperationDescription(name, this, retTypeName.toString(),
                        oneWay);
        registerOperation(op);
        return (op);
    }

    /**
     * Add a new operation to this class description, specifying the class
     * which defines the return value of the operation.
     */
    @Override
    public MOperationDescription addOperation(String name,
            MClassDescription retType, boolean oneWay)
            throws com.tibco.sdk.MException {
        OperationDescription op =
                new OperationDescription(name, this, retType, oneWay);
        registerOperation(op);
        return (op);
    }

    @Override
    public String toString() {
        // Attributes, operations and associations are sorted through KeyComparator before being
        // printed, so the output does not depend on Hashtable or registration order. The
        // superclass value is left empty when the parent does not resolve.
        StringBuffer b = new StringBuffer();
        b.append("class=");
        b.append(getClassDescriptionName());
        b.append(", is-primitive=false");
        b.append(", superclass=");
        MClassDescription superClass = getParentClassDescription();
        if (superClass != null) {
            b.append(superClass.getClassDescriptionName());
        }
        Vector attrs = KeyComparator.sortedVector(this.getLocalAttributes());
        int col = attrs.size();
        if (col > 0) {
            b.append(", attributes=[");
            for (int ndx = 0; ndx < col; ndx++) {
                if (ndx > 0) {
                    b.append(", ");
                }
                b.append("[");
                b.append(attrs.elementAt(ndx).toString());
                b.append("]");
            }
            b.append("]");
        }
        Vector ops = KeyComparator.sortedVector(this.getLocalOperations());
        col = ops.size();
        if (col > 0) {
            b.append(", operations=[");
            for (int ndx = 0; ndx < col; ndx++) {
                if (ndx > 0) {
                    b.append(", ");
                }
                b.append("[");
                b.append(ops.elementAt(ndx).toString());
                b.append("]");
            }
            b.append("]");
        }
        Vector assocs = KeyComparator.sortedVector(this.getLocalAssociations());
        col = assocs.size();
        if (col > 0) {
            b.append(", associations=[");
            for (int ndx = 0; ndx < col; ndx++) {
                if (ndx > 0) {
                    b.append(", ");
                }
                MAssociationDescription a =
                        (MAssociationDescription) assocs.elementAt(ndx);
                // Associations are printed by path only, not by their full toString.
                b.append(a.getAssociationPath());
            }
            b.append("]");
        }

        return b.toString();
    }

    @Override
    public boolean isOK() {
        // A class without a parent name counts as a root; only a name that fails to resolve marks
        // it invalid.
        if (getParentClassDescription() == null) {
            if (superClassName != null && !superClassName.equals("")) {
                return false;
            }
        }
        // Stops at the first attribute or operation that reports itself invalid.
        Enumeration atrs = getAttributes();
        while (atrs.hasMoreElements()) {
            MMetaDescription md = (MMetaDescription) atrs.nextElement();
            if (!md.isOK()) {
                return false;
            }
        }
        Enumeration ops = getOperations();
        while (ops.hasMoreElements()) {
            MMetaDescription md = (MMetaDescription) ops.nextElement();
            if (!md.isOK()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isOK(StringBuffer b) {
        // The checks are repeated to collect messages. Only failing members are asked to append
        // their own details, and the method returns false once it gets past the first check.
        if (isOK()) {
            return true;
        }
        b.append("\nError in MDefinedClassDescription: "
                + classDescriptionGlobalName.toString());
        if (getParentClassDescription() == null) {
            if (superClassName != null && !superClassName.equals("")) {
                b.append("\nSuperClass is null, but its string value is: "
                        + superClassName);
            }
        }
        Enumeration atrs = getAttributes();
        while (atrs.hasMoreElements()) {
            MMetaDescription md = (MMetaDescription) atrs.nextElement();
            if (!md.isOK()) {
                md.isOK(b);
            }
        }
        Enumeration ops = getOperations();
        while (ops.hasMoreElements()) {
            MMetaDescription md = (MMetaDescription) ops.nextElement();
            if (!md.isOK()) {
                md.isOK(b);
            }
        }
        return false;
    }
}
