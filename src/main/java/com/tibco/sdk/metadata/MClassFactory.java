package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MException;

import java.util.Vector;

/**
 * <h3></h3>
 * Factory interface for creating metadata descriptions: attribute, element,
 * reference, association, class, sequence and union descriptions.
 *
 * @see MClassRegistry
 * @see MClassDescription
 * @see GlobalName
 */
public interface MClassFactory
{
    /**
     * This method creates a new meta-attribute description.
     * @param parent MMetaDescription object representing the meta-description
     * to be used as an attribute of the meta-attribute meta description to
     * be created.
     * @param fullname String representing the full path of the newly
     * created meta-attribute description.
     * @param gname GlobalName instance uniquely identifying the newly
     * created meta-attribute description.
     * @param dvalue  String representing the default value, if any, of the
     * meta-attribute to be created.
     * @param minRequired boolean flag for the minimum occurrence of this attribute.
     * @param maxRequired boolean flag for the maximum occurrence of this attribute.
     * @param isPrimary  boolean, accept <b>true</b> or <b>false</b>.
     * <ul><li><b>True</b> - meta-attribute to be created is primary in the union meta-description in which it is to be an attribute.</li>
     * <li><b>False</b> - Meta-attribute to be created is not primary in the union meta-description in which it is to be an attribute.</li></ul>
     * @return MMetaDescription The newly created meta-attribute description.
     * @exception MException Thrown if the meta-attribute cannot be constructed.
     */

    public MMetaDescription     newNamedDescription(
                                      MMetaDescription  parent,
                                      String            fullname,
                                      GlobalName        gname,
                                      String            dvalue,
                                      boolean           minRequired,
                                      boolean           maxRequired,
                                      boolean           isPrimary
                                 )
        throws MException;


    /**
     * This method creates a new meta-attribute description.
     * @param parent MMetaDescription object representing the meta-description
     * to be used as an attribute of the meta description to be created.
     * @param fullname String representing the full path of the newly
     * created meta-attribute description.
     * @param gname String uniquely identifying the newly
     * created meta-attribute description.
     * @param dvalue String representing the default value, if any, of the
     * meta-attribute to be created.
     * @param minRequired boolean flag for the minimum occurrence of this attribute.
     * @param maxRequired boolean flag for the maximum occurrence of this attribute.
     * @param isPrimary Boolean accepting
     * <b>True</b> - meta-attribute to be created is primary in the union meta-description in which it is to be an attribute or
     * <b>False</b> - to be created is not primary in the union meta-description in which it is to be an attribute.
	 * @return MMetaDescription object representing newly created meta-attribute description.
	 * @exception MException Thrown if meta-attribute cannot be constructed.
     */
    public  MMetaDescription
            newNamedDescriptionByString(
                                MMetaDescription parent,
                                                String   fullname,
                                                String   gname,
                                                String   dvalue,
                                                boolean  minRequired,
                                                boolean  maxRequired,
                                                boolean  isPrimary)
            throws MException;


    /**
     * This method creates a new meta-attribute description.
     * The new object will take the specified name, and will act like the meta-description
     * specified in the method parameters.
     * @param parent MMetaDescription The meta-description to be used as an attribute of the meta-description to be created.
     * @param fullname String representing the full path of the newly created meta-attribute description.
     * @param gname GlobalName instance uniquely identifying the newly created meta-attribute description.
     * @param isPrimaryKey boolean, accepting 
     * <b>True</b> - meta-attribute to be created is primary in the union meta-description in which it is to be an attribute.
     * <b>false</b> - meta-attribute to be created is not primary in the union meta-description in which it is to be an attribute.
     * @return MMetaDescription newly created meta attribute description.
     * @exception MException Thrown if attribute descrption cannot be constructed.
     * @see GlobalName
     */
    public MMetaDescription
            newDescription(MMetaDescription parent,
                                  String           fullname,
                                  GlobalName       gname,
                                  boolean          isPrimaryKey)        
            throws MException;


    /**
     * This method creates a new meta-attribute description.
     * The new object will take the specified name, and will act like the meta-description
     * specified in the method parameters.
     * @param parent MMetaDescription The meta-description to be used as an attribute of the meta-description to be created.
     * @param fullname String representing the full path of the newly created meta-attribute description.
     * @param gname String uniquely identifying the newly created meta-attribute description.
     * @param isPrimaryKey boolean, accepting 
     * <b>True</b> - meta-attribute to be created is primary in the union meta-description in which it is to be an attribute or
     * <b>False</b> - meta-attribute to be created is not primary in the union meta-description in which it is to be an attribute.
     * @return MMetaDescription newly created meta attribute description.
     * @exception MException Thrown if attribute descrption cannot be constructed.
     */
    public MMetaDescription
            newDescriptionByName(
                                               MMetaDescription  parent,
                                               String            fullname,
                                               String            gname,
                                               boolean           isPrimaryKey)        
            throws MException;


    /**
     * This method creates a new meta-element description.
     * @param parent MMetaDescription object representing the meta-description
     * to be used as an attribute of the meta-description to be created.
     * @param dname String representing the full path of the newly created meta-element description.
     * @param dserialName GlobalName instance uniquely identifying the newly created meta-element description.
     * <br>This method is similar to <code>newDescription()</code>, except the attribute names are reference names here.
     * @return MMetaDescription object representing the newly created meta-element description.
     * @exception MException Thrown if meta-element cannot be created.
     * @see   MClassFactory#newDescription
     */
    public MMetaDescription
            newElementDescription(
                                               MMetaDescription  parent,
                                               String            dname,
                                               GlobalName        dserialName
                                             )
            throws MException;


    /**
     * This method creates a new meta-element description.
     * @param parent MMetaDescription object representing the meta-description
     * to be used as an attribute of the meta-description to be created.
     * @param dname String representing the full path of the newly created meta-element description.
     * @param dserialName String uniquely identifying the newly created meta-element description.
     * <br>This method is similar to <code>newDescription()</code>, except the attribute names are reference names here.
     * @return MMetaDescription object representing the newly created meta-element description.
     * @exception MException Thrown if meta-element cannot be created.
     * @see   MClassFactory#newDescription
     */
        public MMetaDescription
            newElementDescriptionByName(
                                               MMetaDescription  parent,
                                               String            dname,
                                               String            dserialName)
        throws MException;


    /**
     * This method creates a new typed meta-attribute description.
     * @param parent MMetaDescription object representing the meta-description
     * to be used as an attribute of the meta-description to be created.
     * @param type_name String representing the type name.
     * @param type_value GlobalName instance identifying the type.
     * @param def_value String representing the attribute default value, if any. A value of <b>null</b> indicates no default value.
     * @param ref_name String representing the serialization name of the new meta-attribute description.
     * @return MMetaDescription object of newly created meta-attribute description.
     * @exception MException Thrown if any aspect of the meta-attribute cannot be constructed.
     * @see   GlobalName
     */
    public  MMetaDescription
            newTypedDescription(
                                         MMetaDescription  parent,
                                         String            type_name,
                                         GlobalName        type_value,
                                         String            def_value,
                                         String            ref_name
                               )
        throws MException;


    /**
     * This method creates a new typed meta-attribute description.
     * @param parent MMetaDescription object representing the meta-description
     * to be used as an attribute of the meta-description to be created.
     * @param type_name String representing the type name.
     * @param type_value String identifying the type.
     * @param def_value String representing the attribute default value, if any. A value of <b>null</b> indicates no default value.
     * @param ref_name String representing the serialization name of the new meta-attribute description.
     * @return MMetaDescription object representing the newly created meta-attribute description.
     * @exception MException Thrown if any aspect of the meta-attribute cannot be constructed.
     */
        public MMetaDescription
            newTypedDescriptionByName(
                                               MMetaDescription  parent,
                                               String            type_name,
                                               String            type_value,
                                               String            def_value,
                                               String            ref_name
                                             )        
            throws MException;


    /**
     * This method sets the default value of an attribute.
     * @param parent MMetaDescription that usually represents a class to which a
     * class attribute belongs.
     * @param name String representing the path to locate the attribute; for example, for class
     * attributes and sequences, the path represents an attribute name.
     * @param default_value String representing the attribute default value, if any. A value of <b>null</b> indicates no default value.
     * @exception MException Thrown if attribute is not found or cannot be modified.
     * @see MClassDescription
     */
        public void
            setDefaultValue(
                                     MMetaDescription     parent,
                                     String               name,
                                     String               default_value)
            throws MException;


    /**
     * This method creates a meta-attribute description referencing a meta-description that has
     * been defined previously.
     * @param parent MMetaDescription object representing the meta-description to be used as an attribute of the meta-description to be created.
     * @param ref_name String representing the serialization name of the new meta-attribute description.
     * @param gname GlobalName instance uniquely identifying the newly created meta-attribute description.
     * @return MMetaDescription object representing a descriptor referencing the meta-data defined previously.
     * this is the newly created meta-attribute object.
     * @exception MException Thrown if reference description if attribute cannot be constructed.
     * @see GlobalName
     * @see MClassFactory#newRefDescriptionByName
     */
      public MMetaDescription
            newRefDescription(           MMetaDescription parent,
                                                 String           ref_name,
                                                 GlobalName       gname
                                             )
        throws MException;


    /**
     * This method creates a meta-attribute description referencing a meta-description that has
     * been defined previously.
     * @param parent MMetaDescription object representing the meta-description to be used as an attribute of the meta-description to be created.
     * @param ref_name String representing the serialization name of the new meta-attribute description.
     * @param gname String uniquely identifying the newly created meta-attribute description.
     * @return MMetaDescription object representing a descriptor referencing the meta-data defined previously.
     * this is the newly created meta-attribute object.
     * @exception MException Thrown if reference description of attribute cannot be constructed.
     * @see MClassFactory#newRefDescription
     */
    public MMetaDescription
            newRefDescriptionByName(
                                               MMetaDescription  parent,
                                               String            ref_name,
                                               String            gname
                                             )
        throws MException;

    /**
     * This method creates a new association description.
     * @param aType GlobalName instance identifying the specific attribute type to be created.
     * @return MAssociationDescription instance of the specific attribute type.
     * @exception MException Thrown if meta-description of attribute cannot be constructed.
     */
    public MAssociationDescription
            newAssociationDescription(GlobalName aType)
        throws MException;


    /**
     * This method creates a new association description.
     * @param aTypeSerName String identifying serialization name of specific attribute type to be implemented.
     * @return MAssociationDescription instance of specific attribute type.
     * @exception MException Thrown if meta-description of attribute cannot be constructed.
     */
    public MAssociationDescription
            newAssociationDescription(String aTypeSerName)
        throws MException;


    /**
     * This method creates a new typed meta-attribute description.
     * @param name String representing the name of this meta-attribute.
     * @param gname GlobalName instance that uniquely identifies the meta-attribute description.
     * @param cardMin Integer value indicating the minimum number of instances of this attribute that must occur
     * in any instance of the associated meta-description. A value of 0
     * means that the attribute may be omitted from any given instance.
     * @param cardMax Integer value indicating the maximum number of instances of this attribute that can
     * occur in any instance of the associated meta-description. A value of -1
     * indicates that there should be no limit on the number of instances
     * of this attribute within a given instance of the associated
     * meta-description.
     * @param serial String representing the serialization name of this meta-attribute.
     * @param readOnly Boolean designating read-only access for the meta-attribute description being created,
     * accepting <b>True</b>, indicating read-only access, or <b>False</b>, indicating read-write access.
     * @param enumerations Vector representing an enumeration list. A value of <b>Null</b>
     * means no enumeration list exists.
     * @return MMetaDescription instance representing meta-attribute.
     * @exception MException Thrown if meta-attribute cannot be constructed.
     */
    public MMetaDescription
            newAttributeDescription(
                                             String name,
                                             GlobalName gname,
                                             int cardMin,
                                             int cardMax,
                                             String serial,
                                             boolean readOnly,
                                             Vector enumerations)
        throws MException;


    /**
     * This method creates a new named-typed meta-attribute description.
     * @param fname String representing the name of this meta-attribute.
     * @param gname String that uniquely identifies the meta-attribute description.
     * @param cardMin Integer value indicating the minimum number of instances of this attribute that must occur
     * in any instance of the associated meta-description. A value of 0
     * means that the attribute may be omitted from any given instance.
     * @param cardMax Integer value indicating the maximum number of instances of this attribute that can
     * occur in any instance of the associated meta-description. A value of -1
     * indicates that there should be no limit on the number of instances
     * of this attribute within a given instance of the associated
     * meta-description.
     * @param serial String representing the serialization name of this meta-attribute.
     * @param readOnly Boolean designating read-only access for the meta-attribute description being created,
     * accepting <b>True</b>, indicating read-only access, or <b>False</b>, indicating read-write access.
     * @param enumerations Vector representing an enumeration list. A value of <b>Null</b> means
     * no enumeration list exists.
     * @return MMetaDescription instance representing the meta-attribute.
     * @exception MException Thrown if meta-attribute cannot be constructed.
     */
    public MMetaDescription
            newAttributeDescriptionByName(String fname,
                                               String gname,
                                               int cardMin,
                                               int cardMax,
                                               String serial,
                                               boolean readOnly,
                                               Vector enumerations)                    
        throws MException;


    /**
     * This method creates a new meta-class description.
     * @param name GlobalName instance that uniquely identifies the meta-class description and names it.
     * @param aSuper GlobalName instance uniquely identifying a known meta-class description.This is the base class from which the
     * newly created meta-class description is derived.
     * @return MModeledClassDescription representing the newly created meta-class description.
     * @exception MException Thrown if the class cannot be constructed.
     * @see MClassDescription#construct
     */
    public MModeledClassDescription
            newClassDescription(GlobalName name,
                                         GlobalName aSuper)            
        throws MException;


    /**
     * This method creates a new meta-class description.
     * @param description String containing the serialization name of the meta-class description.
     * @param parent String representing a serialization name of some meta-description. This is the base class from which the
     * newly created meta-class description is derived.
     * @return MModeledClassDescription object representing the newly created meta-class description.
     * @exception MException Thrown if the class cannot be constructed.
     * @see MClassDescription#construct
     */
    public MModeledClassDescription
            newClassDescription(String description,
                                         String parent)
        throws MException;

    /**
     * This method creates a new meta-class description.
     * @param mClassGlobalName GlobalName, including name and pathName, which uniquely identifies the meta-class description and names it.
     * @param parent MClassDescription, which identifies a previously created MClassDescription of the newly created MClassDescription.
     * @return MModeledClassDescription representing the newly created meta-class description.
     * @exception MException Thrown if the class cannot be constructed.
     * @see MClassDescription#construct
     */
    public MModeledClassDescription
            newClassDescription( GlobalName        mClassGlobalName,
                                          MClassDescription parent )        
        throws MException;


    /**
     * This method creates a new meta-class description.
     * @param description String containing the serialization name of the meta-class description.
     * @param parent MClassDescription, which identifies a previously created MClassDescription of the newly created MClassDescription.
     * @return MModeledClassDescription object representing the newly created meta-class description.
     * @exception MException Thrown if the class cannot be constructed.
     */
    public MModeledClassDescription
            newClassDescription(String description,
                                         MClassDescription parent)            
        throws MException;

    /**
     * This method creates a new meta-sequence description.
     * @param name String that uniquely identifies the meta-sequence description and names it.
     * @param description String representing the serialization name of the class of the sequence items.
     * @param maxOccurs Integer value indicating the maximum number of items in the sequence.
     * <b>-1</b> indicates that there should be no limit.
     * @return MSequenceDescription object representing the meta-sequence of a selected name.
     * @exception MException Thrown if the sequence cannot be constructed.
     * @see MClassDescription
     * @see MClassFactory#newClassDescription
     */
    public MSequenceDescription
            newSequenceDescription(String name,
                                            String description,
                                            int maxOccurs)        
        throws MException;


    /**
     * This method creates a new meta-sequence description.
     * @param name String that uniquely identifies the meta-sequence description and names it.
     * @param description MClassDescription representing the class of the sequence items.
     * @param maxOccurs Integer value indicating the maximum number of items in the sequence.
     * <b>-1</b> indicates that there should be no limit.
     * @return MSequenceDescription object representing the newly created meta-sequence description.
     * @exception MException Thrown if the sequence cannot be constructed.
     * @see MClassDescription
     * @see MClassFactory#newClassDescription
     */
    public MSequenceDescription
    newSequenceDescription(String name,
                           MClassDescription description,
                           int maxOccurs)

            throws MException;


    /**
     * This method creates a new union description that the factory implements.
     * @param aName GlobalName instance uniquely identifying the meta-union description being created.
     * @return MUnionDescription instance representing the newly created union description.
     * @exception MException Thrown if factory cannot construct meta-description of a union source defined.
     * @see GlobalName
     */
    public MUnionDescription
            newUnionDescription(GlobalName aName)            
        throws MException;


    /**
     * This method creates a new union description that the factory implements.
     * @param aName String uniquely identifying the meta-union description being created.
     * @return MUnionDescription instance representing the newly created union description.
     * @exception MException Thrown if factory cannot construct meta-description of a union source defined.
     */
    public MUnionDescription
            newUnionDescription(String aName)            
        throws MException;




     /** This method links two meta-descriptions into a superset-subset relationship.
     * @param description MMetaDescription representing a known class used for linking.
     * @param sub_description MMetaDescription representing a known class used for subclassing.
     * @exception MException Thrown if factory cannot perform the linking operation.
     */
    public void linkDescriptions(MMetaDescription description,
                                          MMetaDescription sub_description)            
        throws MException;


    /**
     * This method links two meta-descriptions into an aggregation or composition relationship.
     * @param my_meta_desc The protoclass part of subclassing.
     * @param my_sub_meta_desc The realclass part
     * @exception MException Thrown if the descriptions cannot be attached.
     */
        public void attachDescription(
                                               MMetaDescription     my_meta_desc,
                                               MMetaDescription     my_sub_meta_desc
                                     )
            throws MException;

    /**
     * This method loads the metadata identified by a serial name.
     * @param serialname String providing serial name of the metadata to be loaded.
     * @exception MException Thrown if loader cannot load meta-data from the registry.
     */
    public void loadMetadata(String serialname)            
        throws MException;


    /** This method loads the metadata identified by a GlobalName.
     * @param gname GlobalName indicating which meta-data is to be loaded
     * @exception MException Thrown if loader cannot load meta-data from registry.
     */
    public void loadMetadataByGlobalName(GlobalName gname)
        throws MException;


} // end MClassFactory
