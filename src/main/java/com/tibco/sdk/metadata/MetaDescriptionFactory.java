/*
 * Builds metadata descriptions against one shared class registry. Most creators take an owning
 * description and check that it is the kind the result belongs to: a modeled class, an operation
 * or a union. A wrong kind raises AESDKJ-0432. The owner's own add method then builds and returns
 * the attribute, operation, exception, parameter or member. Creators that take a GlobalName pass
 * its string form to the string variant. Associations are created and registered first, and their
 * endpoints come from newAttributeDescriptionByName. They are then set on the association through
 * linkDescriptions and attachDescription.
 */
package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MException;

import java.util.Vector;

final class MetaDescriptionFactory implements MClassFactory
{
    /**
     * Registry passed to every description built here; it is also used to register associations
     * and to reach the metadata deserializer.
     */
    MClassRegistry registry;
    
    MetaDescriptionFactory(MClassRegistry registry)
    {
        this.registry = registry;
    }
    
    public MMetaDescription newNamedDescription(
        MMetaDescription owner,
        String kind,
        GlobalName type,
        String name,
        boolean is_sequence,
        boolean is_transient,
        boolean is_multiple) throws MException
    {
        return newNamedDescriptionByString(owner, kind, type.toString(), name, is_sequence, is_transient, is_multiple);
    }

    /**
     * The factory does not build the attribute itself; the modeled class owner's addAttribute
     * builds and returns it.
     */
    public MMetaDescription newNamedDescriptionByString(
        MMetaDescription owner,
        String kind,
        String type,
        String name,
        boolean is_sequence,
        boolean is_transient,
        boolean is_multiple) throws MException
    {
        // The check rejects any owner of another type, and the error carries the owner's actual
        // class and the expected interface name.
        if (!(owner instanceof MModeledClassDescription))
        {
            throw new MException("AESDKJ-0432", owner.getClass().toString(),
                    "MModeledClassDescription");
        }
        return ((MModeledClassDescription) owner).addAttribute(kind, type, name, is_sequence, is_transient, is_multiple);
    }

    public MMetaDescription newDescription(MMetaDescription owner, String name, GlobalName value, boolean is_multiple) throws MException
    {
        return newDescriptionByName(owner, name, value.toString(), is_multiple);
    }

    public MMetaDescription newDescriptionByName(MMetaDescription owner, String name, String value, boolean is_multiple) throws MException
    {
        if (!(owner instanceof MModeledClassDescription))
        {
            throw new MException("AESDKJ-0432", owner.getClass().toString(),
                    "MModeledClassDescription");
        }
        return ((MModeledClassDescription) owner).addOperation(name, value, is_multiple);
    }

    public MMetaDescription newElementDescription(MMetaDescription owner, String name, GlobalName type) throws MException
    {
        return newElementDescriptionByName(owner, name, type.toString());
    }

    /**
     * Exceptions are added to an operation, not to a class, so this owner must be an
     * MOperationDescription.
     */
    public MMetaDescription newElementDescriptionByName(MMetaDescription owner, String name, String type) throws MException
    {
        if (!(owner instanceof MOperationDescription))
        {
            throw new MException("AESDKJ-0432", owner.getClass().toString(),
                    "MOperationDescription");
        }
        return ((MOperationDescription) owner).addException(name, type);
    }

    public MMetaDescription newTypedDescription(MMetaDescription owner, String name, GlobalName type, String value, String direction) throws MException
    {
        return newTypedDescriptionByName(owner, name, type.toString(), value, direction);
    }

    public MMetaDescription newTypedDescriptionByName(MMetaDescription owner, String name, String type, String value, String direction) throws MException
    {
        if (!(owner instanceof MOperationDescription))
        {
            throw new MException("AESDKJ-0432", owner.getClass().toString(),
                    "MOperationDescription");
        }
        // parameter direction: 0 = in, 1 = out, 2 = inout
        int direction_code;
        // Matching is exact and case-sensitive, and both the word and its digit are accepted. So
        // "out" and "1" both give code 1, while "OUT" or "3" fall through to AESDKJ-0484.
        if (direction.equals("in") || direction.equals("0"))
        {
            direction_code = 0;
        }
        else if (direction.equals("out") || direction.equals("1"))
        {
            direction_code = 1;
        }
        else if (direction.equals("inout") || direction.equals("2"))
        {
            direction_code = 2;
        }
        else
        {
            throw new MException("AESDKJ-0484",
                    "MDefaultClassFactory.addOperationParameter()'s type (" + direction + ')');
        }
        // The operation receives the numeric code, not the original direction text.
        return ((MOperationDescription) owner).addParameter(name, type, value, direction_code);
    }

    /**
     * Passes value and value2 to putProperty in that order on the variable, which must be a
     * MetaBase; nothing is returned.
     */
    public void setDefaultValue(MMetaDescription variable, String value, String value2) throws MException
    {
        if (!(variable instanceof MetaBase))
        {
            throw new MException("AESDKJ-0432", variable.getClass().getName(),
                    "MRegistryObjectWithProperties");
        }
        ((MetaBase) variable).putProperty(value, value2);
    }

    public MMetaDescription newRefDescription(MMetaDescription owner, String name, GlobalName value) throws MException
    {
        return newRefDescriptionByName(owner, name, value.toString());
    }

    /**
     * A reference description here is a union member: the owner must be an MUnionDescription, and
     * the member is added with a null default value.
     */
    public MMetaDescription newRefDescriptionByName(MMetaDescription owner, String name, String value) throws MException
    {
        if (!(owner instanceof MUnionDescription))
        {
            throw new MException("AESDKJ-0432", owner.getClass().getName(),
                    "MUnionDescription");
        }
        return ((MUnionDescription) owner).addMember(name, value, null);
    }

    public MAssociationDescription newAssociationDescription(GlobalName id)
    {
        return newAssociationDescription(id.toString());
    }

    public MAssociationDescription newAssociationDescription(String id)
    {
        // Built with its last two arguments null and added to the registry before it is returned.
        // Its endpoints are set afterwards by linkDescriptions and attachDescription.
        Association association = new Association(this.registry, id, null, null);
        this.registry.addAssociationDescription(association);
        return association;
    }

    public MMetaDescription newAttributeDescription(
        String role,
        GlobalName classID,
        int minimum,
        int maximum,
        String type,
        boolean is_ordered,
        Vector constraints) throws MException
    {
        return newAttributeDescriptionByName(role, classID.toString(), minimum, maximum, type, is_ordered, constraints);
    }

    public MMetaDescription newAttributeDescriptionByName(
        String role,
        String classID,
        int minimum,
        int maximum,
        String type,
        boolean is_ordered,
        Vector constraints) throws MException
    {
        // association type: 0 = reference, 1 = containment, 2 = constraint reference
        int assoc_type;
        // The null test comes first, so equalsIgnoreCase is never called on null. Matching ignores
        // case: null, "" and "reference" give 0, "Containment" gives 1, "constraint_ref" gives 2,
        // and any other word raises AESDKJ-0483.
        if (type == null || type.equalsIgnoreCase("") || type.equalsIgnoreCase("REFERENCE"))
        {
            assoc_type = 0;
        }
        else if (type.equalsIgnoreCase("CONTAINMENT"))
        {
            assoc_type = 1;
        }
        else if (type.equalsIgnoreCase("CONSTRAINT_REF"))
        {
            assoc_type = 2;
        }
        else
        {
            throw new MException("AESDKJ-0483", "association type(" + type + ')');
        }
        // minimum, maximum, is_ordered and constraints are passed through without any checks here.
        return new DefaultAssociationEndpointDescription(this.registry, role, classID, minimum, maximum, assoc_type, is_ordered, constraints);
    }

    public MModeledClassDescription newClassDescription(GlobalName id, GlobalName path_name)
    {
        return newClassDescription(id.toString(), path_name.toString());
    }

    /**
     * Unlike associations, class descriptions are only constructed here; the factory makes no
     * registry add call for them.
     */
    public MModeledClassDescription newClassDescription(String id, String path_name)
    {
        return new ModeledClassDescription(this.registry, id, path_name);
    }

    public MModeledClassDescription newClassDescription(GlobalName id, MClassDescription super_class_description)
    {
        return newClassDescription(id.toString(), super_class_description);
    }

    /**
     * This variant passes a parent class description in place of a path name.
     */
    public MModeledClassDescription newClassDescription(String id, MClassDescription super_class_description)
    {
        return new ModeledClassDescription(this.registry, id, super_class_description);
    }

    /**
     * Both arguments are required, and a null one raises AESDKJ-0409 naming the missing argument.
     * size_limit is passed on unchecked, so MSequenceDescription.UNLIMITED (-1) reaches the
     * constructor as it is.
     */
    public MSequenceDescription newSequenceDescription(String name, MClassDescription contained_class, int size_limit) throws MException
    {
        if (name == null)
        {
            throw new MException("AESDKJ-0409", "className");
        }
        if (contained_class == null)
        {
            throw new MException("AESDKJ-0409", "containedClass");
        }
        return new DefaultSequenceDescription(name, this.registry, contained_class, size_limit);
    }

    /**
     * Same null checks, but the contained class is given as a type name string, which goes to the
     * constructor as it is.
     */
    public MSequenceDescription newSequenceDescription(String pathName, String contained_type, int size_limit) throws MException
    {
        if (pathName == null)
        {
            throw new MException("AESDKJ-0409", "name");
        }
        if (contained_type == null)
        {
            throw new MException("AESDKJ-0409", "containedClass");
        }
        return new DefaultSequenceDescription(pathName, this.registry, contained_type, size_limit);
    }

    public MUnionDescription newUnionDescription(GlobalName id)
    {
        return newUnionDescription(id.toString());
    }

    /**
     * Members are added afterwards, through newRefDescriptionByName or the union's own addMember.
     */
    public MUnionDescription newUnionDescription(String id)
    {
        return new DefaultUnionDescription(this.registry, id);
    }

    /**
     * Sets endpoint A, so the association must already exist from newAssociationDescription. Both
     * arguments are type-checked before the association is changed.
     */
    public void linkDescriptions(MMetaDescription association, MMetaDescription endpointA) throws MException
    {
        if (!(association instanceof MAssociationDescription))
        {
            throw new MException("AESDKJ-0432", association.getClass().getName(),
                    "MAssociationDescription");
        }
        if (!(endpointA instanceof MAssociationEndpointDescription))
        {
            throw new MException("AESDKJ-0432", endpointA.getClass().getName(),
                    "MAssociationEndpointDescription");
        }
        ((MAssociationDescription) association).setEndpointA((MAssociationEndpointDescription) endpointA);
    }

    /**
     * Same as linkDescriptions, with the same checks, but sets endpoint B.
     */
    public void attachDescription(MMetaDescription association, MMetaDescription endpointB) throws MException
    {
        if (!(association instanceof MAssociationDescription))
        {
            throw new MException("AESDKJ-0432", association.getClass().getName(),
                    "MAssociationDescription");
        }
        if (!(endpointB instanceof MAssociationEndpointDescription))
        {
            throw new MException("AESDKJ-0432", endpointB.getClass().getName(),
                    "MAssociationEndpointDescription");
        }
        ((MAssociationDescription) association).setEndpointB((MAssociationEndpointDescription) endpointB);
    }

    /**
     * Reads metadata by URI through the registry's deserializer; any MException it raises goes on
     * to the caller.
     */
    public void loadMetadata(String URI) throws MException
    {
        registry.getMetaDataDeserializer().readObjectByName(URI);
    }

    public void loadMetadataByGlobalName(GlobalName name) throws MException
    {
        loadMetadata(name.toString());
    }
}
