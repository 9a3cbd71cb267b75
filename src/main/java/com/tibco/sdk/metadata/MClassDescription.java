package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.AETypedData.DataType;

import java.util.Enumeration;

/**
 * <h3>Summary</h3>
 * The MClassDescription class describes a metadata class and allows
 * construction of instances of that class.
 *
 * @see MMetaDescription
 */
public interface MClassDescription extends MMetaDescription
{
    /**
     * Gets the class name from an MClassDescription object, to create new instances of this class.
     * @return class_name  the class name
     */
    public String getClassDescriptionName();
    
    /**
     * Gets the class name from an MClassDescription object,
     * to create new instances of this class.
     * @return class_name  the class GlobalName
     */
    public GlobalName getClassDescriptionGlobalName();

    /**
     * Gets the short name of the MClassDescription object.
     * @return String  the class name
     */
    public String  getClassDescriptionShortName();

    /**
    * Returns <B>full</B> path name, for instance: /tibco/aa/comp/priv/bb/cc/ddd
    * @return full path name
    **/
    public String getFullName();

    /**
    * Returns the <b>short</b> path name.
    * @return short path name
    * @see #getFullName
    **/
    public String getShortName();


    /**
    * Returns default path name, for instance: /aa/comp/priv/bb/cc/ddd
    * @return path name
    **/
    public String getPathName();

    /**
     * Constructs a instance of data described by this MClassDescription instance.
     * @return Object
     * @exception MConstructionException Thrown if object construction failed.
     * @see MMetaDescription
     */
    public Object  construct() throws MConstructionException;

    /**
    * Determines if one class is a super class of a second.<br>
    * For example, if class C is derived from class B, and class B is derived from class A, then<br>
    *      <ul>
    *      <li><code>A.isSuperclass(B)</code> returns <code>true</code></li>
    *      <li><code>A.isSuperclass(C)</code> returns <code>true</code></li>
    *      <li><code>C.isSuperclass(A)</code> returns <code>false</code></li>
    *      <li><code>B.isSuperclass(A)</code> returns <code>false</code></li>
    *      <li><code>C.isSuperclass(B)</code> returns <code>false</code></li>
    *      </ul>
    * @param class_b
    * @return boolean
    * @see MClassDescription#isSubclass
    */
    public boolean isSuperclass(MClassDescription class_b);


    /**
    * Determines if one class is a sub class of a second.<br>
    * For example, if class C is derived from class B, and class B is derived from class A, then<br>
    *      <ul>
    *      <li><code>A.isSubclass(B)</code> returns <code>false</code></li>
    *      <li><code>A.isSubclass(C)</code> returns <code>false</code></li>
    *      <li><code>C.isSubclass(A)</code> returns <code>true</code></li>
    *      <li><code>B.isSubclass(A)</code> returns <code>true</code></li>
    *      <li><code>C.isSubclass(B)</code> returns <code>true</code></li>
    *      </ul>
    * @param class_b
    * @return boolean
    * @see MClassDescription#isSuperclass
    */
    public boolean isSubclass(MClassDescription class_b);

    /**
    * Determines if an object is assignable to this class.<br>
    * For example
    * if an object A is an instance of class <TT>Object</TT>,
    * and the class <TT>Object</TT> is derived from class C,
    * then <TT>C.isAssignable(A)</TT> returns <code>true</code>.
    * @param class_b
    * @param obj
    * @return boolean
    * @see MClassDescription#isSubclass
    */
    public boolean isAssignable(MClassDescription class_b, Object obj);


        /**
        * Returns data type of class description.
        * @return <TT>DataType</TT>
        */
    public DataType getDataType();

    /**
    * Returns the class registry instance.
    * @return MClassRegistry instance.
    * @see MClassRegistry
    */
   public MClassRegistry getClassRegistry();

    /**
     * Add default value of a attribute.
     * @param name name of a attribute
     * @param dvalue default value
     */
    public void addDefaultValue(String name, Object dvalue);

    /**
    * Returns the default values.
    * @return <TT>Enumeration</TT>
    */
    public Enumeration getDefaultList();

    /**
     * Get default value of a attribute.
     * @param name_str name of a attribute
     * @return Object default value of a attribute
     */
    public Object getDefaultValue(String name_str);

    /**
    * Sets the xsi type name.
    */
    public void setXsiTypeName(String xsi_type_name_str);

    /**
    * Sets the xsi type relative path.
    */
    public void setXsiTypeRelPath(String xsi_type_rel_path_str);

    /**
    * Returns the xsi type name.
    */
    public String getXsiTypeName();

    /**
    * Returns the xsi type relative path.
    */
    public String getXsiTypeRelPath();

} // end MClassDescription
