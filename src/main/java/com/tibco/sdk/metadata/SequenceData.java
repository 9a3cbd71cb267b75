package com.tibco.sdk.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.marshalling.Marshaller;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 
 *  Concrete class implementing the ActiveEnterprise MSequence interface.
 */
class SequenceData extends BaseInstance implements MSequence{

    /**
     * Backing store. Vector methods lock the Vector itself, while insertAt, setAt and removeAt
     * also lock this instance.
     */
    private Vector                  items = new Vector();
    private MSequenceDescription    sequenceDescription = null;
    private MClassDescription       itemDescription = null;

    public SequenceData(MSequenceDescription description) throws MConstructionException
    {
        super(description);

        // Reads the description back from the base class after super(description) has stored it.
        this.sequenceDescription = (MSequenceDescription)this.getClassDescription();
        this.itemDescription = sequenceDescription.getContainedClassDescription();

        // A sequence whose contained class cannot be resolved is rejected here, so later methods
        // use itemDescription without a null check.
        if ( itemDescription == null ) {
            throw new MConstructionException(
                    "AESDKJ-0420",
                    sequenceDescription.getContainedClassName()+"(MClassDescription)");
        }
    }

    /**
     *  insert a new object at given index.
     * @param index The index of the new element.
     * @param item  The item to insert at given index.
     * @exception com.tibco.sdk.MException
     */
    public synchronized void insertAt(int index, Object item) throws MException{

        // A negative size limit means unbounded. Otherwise an insert fails once the count reaches
        // the limit, e.g. limit 3 with 3 items throws AESDKJ-0441.
        int limit = sequenceDescription.getSizeLimit();
        if ( limit >= 0 && items.size() >= limit ) {
            throw new MException(
                    "AESDKJ-0441", Integer.toString(items.size()), Integer.toString(limit));
        }

        // The type check runs before the add, so a rejected item leaves the sequence unchanged.
        if ( isValueAssignable(itemDescription, item)) {
            // Vector.add throws ArrayIndexOutOfBoundsException for index < 0 or > size, and that
            // exception is not turned into an MException.
            items.add(index, item);
        } else {
            throw new MException(
                    "AESDKJ-0432", item.getClass().getName(), itemDescription.getClassDescriptionName());
        }
    }

     /**
      *  set a new object at given index.
      * @param index The index of the new element.
      * @param item  The item to insert at given index.
      * @exception com.tibco.sdk.MException
      */
    public synchronized void setAt(int index, Object item) throws MException{

        int limit = sequenceDescription.getSizeLimit();
        if ( limit >= 0 && index >= items.size() && items.size() >= limit ) {
            throw new MException(
                    "AESDKJ-0441", Integer.toString(items.size()), Integer.toString(limit));
        }

        if ( isValueAssignable(itemDescription, item)) {
            // Only existing positions can be replaced. An index equal to or past the size raises
            // AESDKJ-0442 rather than appending.
            if ( index < items.size() ) {
                items.setElementAt(item, index);
            } else {
                throw new MException(
                    "AESDKJ-0442",
                    Integer.toString(index),
                    Integer.toString(items.size()));
            }
        } else {
            throw new MException(
                    "AESDKJ-0432", item.getClass().getName(), itemDescription.getClassDescriptionName());
        }
    }

    /**
     * append new item to the end of this sequence object.
     * @param item  The object to be append to this sequence.
     * @exception com.tibco.sdk.MException
     */
    public    void    append(Object item) throws MException{
        // Null items are ignored rather than appended.
        if ( item != null ) {
            // Appending inserts at the current count, so the size limit and type checks of
            // insertAt still apply.
            insertAt(itemCount(), item);
        }
    }

    /**
     *  get object by index
     * @param index The index of element to get.
     * @return the object at given index.
     */
    public Object        getAt(int index) throws MException{

        Object o = null;
        try{
            if ( index == items.size() ) {
                o = instantiate();
                insertAt(index, o);
            } else {
                o = items.elementAt(index);
            }

    } catch(Exception e) {
        // Any failure here, including an error while constructing a new element, is reported as an
        // index-out-of-range error.
        throw new MException(
                "AESDKJ-0442",
                Integer.toString(index),
                Integer.toString(items.size()));
    }

        return o;
    }

    /**
     * get object by index with default value.
     * if get error, just return default value.
     * @param index The index of element to get.
     * @param defaultObject default value for the elment.
     * @return the object at given index.
     */
    public Object   getAt(int index, Object defaultObject) {

        Object o = null;
        try{
            // Any MException from the indexed lookup yields the caller's default instead.
            o = getAt(index);
        } catch(MException e) {
             o = defaultObject;
        }
        return o;
    }

    /**
     * remove item at index.
     * @param index The index of object to be removed
     */
    public synchronized void    removeAt(int index) {
        // An out-of-range index is ignored, so removing a missing element does nothing.
        try{
            items.removeElementAt(index);
        } catch(Exception e) {
            // do nothing, just silent the error.
        }
    }

    /**
     * remove all items in this serquence.
     */
    public    void    clear() {
        // The count is captured once and removal runs from the end so every index stays valid,
        // e.g. with 3 items it removes 2, then 1, then 0.
        int count = itemCount();
        for (int i = 0; i < count; i++)
        {
            removeAt (count - i - 1);
        }
    }

    /**
     * count the items in this sequence
     * @return Number of item in this sequence
     */
    public int  itemCount(){
        return items.size();
    }

    /**
     * Get the items contained in this sequence.
     * @return  The items contained in this sequence.
     */
    public Enumeration    getItems(){
        return items.elements();
    }

    /**
     * Checks if the given description and value matches.
     * @param description   The desctiptor for a sequence element.
     * @param value         The existing element in sequence.
     * @return              true if element matched with given description. otherwise return false
     */
    @Override
    public boolean    isValueAssignable(MClassDescription description, Object value){

        // The base check runs first. The fallback compares sequence descriptions, so a distinct
        // but compatible sequence type is accepted; description must then be an
        // MSequenceDescription.
        if (super.isValueAssignable(description, value)) {
            return true;
        } else if ( value instanceof MSequence ) {

            return DefaultSequenceDescription.sequenceContentMatches(
            (MSequenceDescription) description,
            (MSequenceDescription) ((MSequence)value).getClassDescription());
        } else {
            return false;
        }
    }

    /**
      * Write out the instance in a given output format.
      */
    public MTree serialize(int format) throws MException {
        // The registry is required to look up the marshaller for the requested format.
        MClassRegistry  registry = ((MClassDescription)this.getClassDescription()).getClassRegistry();
        if ( registry == null ) {
            throw new MException("AESDKJ-0413", "MClassRegistry");
        }
        Marshaller marshaller = registry.getDataSerializerByMessageFormat(format);
        return serializeWith(marshaller, format);
    }
    
    /**
     * Write out the instance in the default format.
     */
    public MTree serialize() throws MException {
        MClassRegistry  registry = ((MClassDescription)this.getClassDescription()).getClassRegistry();
        if ( registry == null ) {
            throw new MException("AESDKJ-0413", "MClassRegistry");
        }
        return serialize(registry.getDefaultMessageForamt());
    }

    /**
     * Write out the instance in a given output format.
     */
    public MTree serializeWith(Marshaller marshaller, int format) throws MException {
        // A format with no registered serializer arrives here as null and is reported as
        // AESDKJ-0409.
        if ( marshaller == null ) {
            throw new MException("AESDKJ-0409", "MDataSerializer");
        }
        MTree tree = (MTree)marshaller.marshal(this, format);

        // The registry is attached to the resulting tree so it can be read back with the same
        // class descriptions.
        tree.setClassRegistry(getClassDescription().getClassRegistry());
        return tree;
    }

    /**
     * Returns the KIND value that identifies this as an
     * MSequence instance.
     */
    @Override
    public final int getKind() {
        // Fixed kind code for sequences. It is final so subclasses cannot report another kind.
        return 1;
    }

    @Override
    public String    toString(){
        StringBuffer    sb = new StringBuffer();
        sb.append(super.toString());

        Enumeration     sequenceItems = getItems();
        if(sequenceItems.hasMoreElements()){
            sb.append(", contained-items=[");
            boolean  first = true;
            while(sequenceItems.hasMoreElements()){
                if( first ){
                    first = false;
                } else
                    sb.append(", ");

                Object o_item = sequenceItems.nextElement();
                // Byte arrays are shown as text in the platform default charset instead of as an
                // array reference.
                if( o_item instanceof byte[])
                    o_item = new String((byte[])o_item);
                sb.append((o_item == null) ? "null":o_item.toString());
            }
            sb.append("]");
        }
        return sb.toString();
    }

    public Object    instantiate() throws MConstructionException{
        Object    item = null;
        // Each description kind maps to its own instance type. Any other kind yields null.
        if(itemDescription instanceof DefaultSequenceDescription){
            item = new SequenceData((MSequenceDescription)itemDescription);
        } else if( itemDescription instanceof DefaultUnionDescription ) {
            item = new UnionInstance((MUnionDescription)itemDescription);
        } else if( itemDescription instanceof ModeledClassDescription ){
            item = new DefaultInstance(itemDescription);
        } else if( itemDescription instanceof MPrimitiveClassDescription){
            item = ((MPrimitiveClassDescription)itemDescription).construct();
        }
        return item;
    }

    public Object get(String name) throws MException{
        FieldPath field = new FieldPath(name);
        int index = field.getIndex();

        if(field.isNested()){
            String nestedName = field.getSubField();
            // For a nested path, the element at the index must be an MData, otherwise the cast
            // fails.
            MData data = (MData)getAt(index);
            return data.get(nestedName);
        } else{
            return getAt(index);
        }
    }

    public void set(String name, Object o) throws MException{
        FieldPath field    = new FieldPath(name);
        int index = field.getIndex();

        if(field.isNested()){
            String nestedName = field.getSubField();
            MData data = (MData)getAt(index);
            data.set(nestedName, o);
        } else{
            // Only the last step of a path writes, and it replaces an existing element through
            // setAt.
            setAt(index, o);
        }
    }

    public String toXML() throws MException {
        // Serializes with format 4 and returns the text body of the resulting tree.
        MTree tree = serialize(4);
        return tree.getTextBody();
    }
    
}
