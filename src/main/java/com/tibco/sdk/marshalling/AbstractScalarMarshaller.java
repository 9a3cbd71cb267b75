/*
 * Builds MTree message trees for scalar values. createTree prepares a root tree and empties the
 * namespace list, and each write method casts the value to one expected Java type and appends it
 * to the MTree passed as writer under instanceName. Some values are appended as they are; others
 * are wrapped in a child node carrying ^class^, ^value^ and, when namespaceIndex returns non-zero,
 * ^idx^. writeAny picks the write method from the runtime type of the value. The namespaces list
 * persists between calls, so ^idx^ values keep counting until createTree clears it.
 */
package com.tibco.sdk.marshalling;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.AETypedData.DataTypes;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.metadata.MInterval;
import com.tibco.sdk.tools.DateTimeParser;
import com.tibco.tibrv.TibrvMsg;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

public abstract class AbstractScalarMarshaller implements Marshaller, MarshalConstants
{
  protected AbstractScalarMarshaller(String charencoding)
    {
    encoding = charencoding;
    }
    
  protected static final String SCALAR_PREFIX = "/tibco/public/scalar/ae/";
  /**
   * Namespace paths in first-registered order; a path's position is the ^idx^ written for it, and
   * createTree empties the list.
   */
  protected Vector namespaces = new Vector();
  /**
   * Set by the constructor but replaced by the TibrvMsg string encoding each time createTree runs;
   * writeArrayOf reads it to choose UTF-8 or fixed-width output.
   */
  protected String encoding = null;
    
  protected MTree createTree(int classtype)
    {
      // Refreshes the encoding from TibrvMsg so that both the representation encoding below and
      // writeArrayOf follow the current setting.
      encoding = TibrvMsg.getStringEncoding();
    namespaces.removeAllElements();
      MTree root = new MTree(null,classtype);
      root.setRepresentationType((short)1);
      root.setRepresentationVersion((short)30);
      root.setRepresentationFormat((short)10);
      root.setRepresentationEncoding((short)1);
      // Encoding code 1 is replaced by 2 only when the TibrvMsg encoding is UTF-8, compared here
      // in any letter case.
      if ((null != encoding) && encoding.equalsIgnoreCase("UTF-8"))
        root.setRepresentationEncoding((short) 0x2);
    return root;
    }

    
  public abstract void writeInstance(Object writer, Object object, String instanceName) throws MException;

  public abstract void writeSequence(Object writer, Object object, String instanceName) throws MException;

  public abstract void writeUnion(Object writer, Object object, String instanceName) throws MException;

  public abstract void writeAssocList(Object writer, Object object, String instanceName) throws MException;
  
  public abstract boolean canMarshal(Object object) throws MException;
 
  /**
   * Converts a value for the given member index.
   *
   * @param mValue value to convert
   * @param memberIndex member index
   * @return converted object
   */
  public abstract Object marshal(Object mValue, int memberIndex) throws MException;
    
  public void writeSequenceOf(Object writer, Object object, String instanceName, String typeName) throws MException
    {
    // Falls back to the binary type name when typeName is null or empty, which is the case for
    // calls from writeAny.
    String correctTypeName = DataTypes.binary_type.getName();
    if (typeName != null && typeName.length() > 0)
      correctTypeName = typeName;
    byte[] x = (byte[])object;
    MTree node = new MTree(null);

    node.append("^class^", correctTypeName );
    node.append("^value^", x );
    // The index is taken for the binary type's namespace even when another class name was given,
    // and the first namespace registered gets 0, so no ^idx^ is added for it.
    int index = namespaceIndex("/tibco/public/scalar/ae/" + DataTypes.binary_type.getName());
    if (index != 0){
      node.append("^idx^", index);
      }
      
    ((MTree) writer).append(instanceName, node);
    }
    

  public void writeArrayOf(Object writer, Object object, String instanceName, String typeName) throws MException
    {
    byte xdr_array[] = null;
    
    // A null value appends nothing.
    if (object == null)
      return;
    
    // In UTF-8 mode the whole string is encoded with no length limit, and an empty string becomes
    // a single zero byte so that an element is still appended.
    if (null != encoding && encoding.equals("UTF-8")) {
      try {
        if (object instanceof Character)
          object = object.toString();
        xdr_array = ((String) object).getBytes("UTF8");
        if (xdr_array.length == 0) {
          xdr_array = new byte[1];
          xdr_array[0] = 0;
        }
      } catch (UnsupportedEncodingException usee) {
        throw new MNestedException("AESDKJ-0464", usee, "char.N");

      } catch (Exception be) {
        throw new MNestedException("AESDKJ-0464", be, "char.N");

      }
    } else {
      // Otherwise the width comes from the text after the first '.' in typeName, e.g. "char.10"
      // gives a 10-byte buffer; the value's default-charset bytes are copied in and the remaining
      // bytes stay zero. A width of 0 becomes a one-byte buffer.
      int dotPos = typeName.indexOf(".");
      int size = Integer.parseInt(typeName.substring(dotPos + 1, typeName.length()));
      if (size == 0) {
        xdr_array = new byte[1];
        xdr_array[0] = 0;
      }
      else
        xdr_array = new byte[size];
      byte[] raw_value = null;
      try {
        if (object instanceof Character)
          object = object.toString();
        String val = (String) object;
        raw_value = val.getBytes();
      } catch (Exception ex) {
        throw new MNestedException("AESDKJ-0464", ex, "char.N");

      }
      try {
        // Bytes beyond the buffer length make this copy throw, reported as AESDKJ-0465, e.g. a
        // 12-byte value into a "char.10" buffer.
        System.arraycopy(raw_value, 0, xdr_array, 0, (raw_value).length);
      } catch (java.lang.ArrayIndexOutOfBoundsException aioobe) {
        throw new MException("AESDKJ-0465", "char.N");

      } catch (java.lang.ArrayStoreException ase) {
        throw new MException("AESDKJ-0466", "char.N");

      } catch (Exception e) {
        throw new MException("AESDKJ-0464", e, "char.N");

      }
    }
    if (xdr_array != null) {
      ((MTree)writer).append(instanceName, xdr_array);
    }
    }
    
  public void writeDate(Object writer, Object object, String instanceName) throws MException
    {
    // Appends the Boolean as it is, with no wrapper node; writeAny routes Boolean values here.
    Boolean x = (Boolean)object;
    ((MTree)writer).append(instanceName,x);
    }

    
  public void writeByte(Object writer, Object object, String instanceName) throws MException
    {
    // Wraps a Date in a node whose value is DateTimeParser's date string; writeAny does not call
    // this and sends Date values to writeOther.
    Date x = (Date)object;
    MTree node = new MTree(null);

    node.append("^class^", DataTypes.date_type.getName());
    node.append("^value^", DateTimeParser.toDateString(x));
    int index = namespaceIndex(SCALAR_PREFIX + DataTypes.date_type.getName());
    if (index != 0)
      node.append("^idx^", index);

    ((MTree)writer).append(instanceName,node);
    }

    
  public void writeOther(Object writer, Object object, String instanceName) throws MException
    {
    // Appends the Date object unformatted; writeAny routes Date values here.
    Date x = (Date)object;
    ((MTree)writer).append(instanceName,x);
    }

    
  public void writeTypedNamed(Object writer, Object object, String instanceName, String typeName) throws MException
    {
      String tName = typeName;
     try {
      BigDecimal bdObject = (BigDecimal) object;
      // With no type or the any type, the type name is derived from the value itself by
      // fixedTypeName.
      if (null == tName || tName.equals(DataTypes.any_type.getName()))
        tName = fixedTypeName(bdObject);
      // The scale is the number after the last '.', e.g. "fixed.5.2" gives 2.
      int scale = Integer.parseInt(tName.substring(tName.lastIndexOf('.') + 1));

      // Rounds to that scale with exact halves going down, so 12.345 at scale 2 becomes 12.34; a
      // larger scale pads with zeros instead.
      bdObject = bdObject.setScale(scale, BigDecimal.ROUND_HALF_DOWN);

      MTree node = new MTree(null);
      node.append("^class^", tName);
      node.append("^value^", bdObject.toPlainString());
      int index = namespaceIndex(SCALAR_PREFIX + tName);
      if (index != 0)
        node.append("^idx^", index);
      ((MTree)writer).append(instanceName,node);

     } catch(Exception e) {
    // Any failure, including a failed cast or a type name whose last part is not a number, is
    // wrapped with the instance and type names.
    throw new MNestedException("AESDKJ-0464",e, instanceName +'(' + typeName + ')');
      }
    }

    
  public void writeTime(Object writer, Object object, String instanceName) throws MException
    {
    // Appends the number as it is; writeAny routes Integer values here.
    Number x = (Number)object;
    ((MTree)writer).append(instanceName,x);
    }

    
  public void writeByteArray(Object writer, Object object, String instanceName) throws MException
    {
    // Appends a Byte as it is; writeAny does not call this.
    Byte x = (Byte)object;
    ((MTree)writer).append(instanceName, x);
    }


  public void writeTree(Object writer, Object object, String instanceName) throws MException
    {    
      MTree node = new MTree(null);
      MInterval x = (MInterval)object;
      // When the interval's text is null the whole element is skipped and nothing is appended.
      String valueText = x.toString();
      if (null != valueText) {
        node.append("^class^", DataTypes.interval_type.getName());
        node.append("^value^", valueText);

        int index = namespaceIndex(SCALAR_PREFIX + DataTypes.interval_type.getName());
        if (index != 0)
          node.append("^idx^", index);

        ((MTree)writer).append(instanceName, node);
        }
    }
 
  public void writeInterval(Object writer, Object object, String instanceName) throws MException
    {
    // writeAny routes every Number other than Integer and BigDecimal here, appended as it is.
    Number x = (Number)object;
    ((MTree)writer).append(instanceName,x);
    }


  public void writeBinary(Object writer, Object object, String instanceName) throws MException
    {
    // Strings and Characters both go through toString and are appended as plain text.
    String x = object.toString();
    ((MTree)writer).append(instanceName,x);
    }
    

  public void writeTreeValue(Object writer, Object object, String instanceName) throws MException
    {
    MTree node = new MTree(null);
    node.append("^class^", DataTypes.time_type.getName());
    // Keeps only the time part of the Date as formatted by DateTimeParser; writeAny does not call
    // this.
    node.append("^value^" , DateTimeParser.toTimeString((Date)object));
    int index = namespaceIndex(SCALAR_PREFIX + DataTypes.time_type.getName());
    if (index != 0)
      node.append("^idx^", index);
    ((MTree)writer).append(instanceName,node);
    }

    
  // dispatches on the runtime type of the value
  public void writeAny(Object writer, Object object, String instanceName, int idx, String typeName) throws MException
    {
    Object x = object;
    // The order of the checks matters: Integer is tested before the general Number branch and
    // BigDecimal inside it, so each gets its own writer; byte arrays get the binary type name
    // because null is passed as the type.
    if (x instanceof byte[])
      writeSequenceOf(writer, object, instanceName, null);

    else if ((x instanceof String) || (x instanceof Character))    
      writeBinary(writer, object, instanceName);
      
    else if (x instanceof Boolean)
      writeDate(writer, object, instanceName);

    else if (x instanceof Date)
      writeOther(writer, object, instanceName);

    else if (x instanceof Integer)
      writeTime(writer, object, instanceName);

    else if (x instanceof Number)
      {
      if (x instanceof BigDecimal)
        writeTypedNamed(writer, object, instanceName, typeName);
      else
        writeInterval(writer, object, instanceName);
      }

    else if (x instanceof MInterval)
      writeTree(writer, object, instanceName);

    else
      ((MTree)writer).append(instanceName,object);
    }
    
  
  protected int indexOfName(GlobalName name)
  {
    // Registers the namespace of the name's string form, i.e. its text up to the last '/'.
    return namespaceIndex(name.toString());
  }
  
  // index of the path part before the last '/', registered on first use; 0 means no index
  protected int namespaceIndex(String namespaceURI)
    {
      // Null yields 0, the value callers treat as no index.
      if (namespaceURI == null) return 0;
    // Drops the last path segment, e.g. SCALAR_PREFIX plus a type name without '/' leaves
    // "/tibco/public/scalar/ae"; the URI must contain a '/' or substring throws.
    namespaceURI = namespaceURI.substring(0, namespaceURI.lastIndexOf("/"));
      if (namespaceURI == null) return 0;
      if (namespaceURI.length()==0) return 0;
    int idx = namespaces.indexOf(namespaceURI);
    // A new path is appended at the end, so its index equals the list size before the add.
    if (idx == -1)
      {
      namespaces.addElement(namespaceURI);
      idx = namespaces.indexOf(namespaceURI);
      }
      
    return idx;
    }

  private synchronized String fixedTypeName(BigDecimal bd)
    {
    if (null == bd)
      return null;

    String fixed = bd.toPlainString();
    if (null == fixed) {
      return null;
    }

    // The length counts every character of the plain string, a sign included; when there is a dot,
    // the scale is the number of digits after it and the dot is dropped from the length. E.g.
    // "123.45" has length 6 and its dot at 3, giving scale 2 and length 5, so "fixed.5.2"; "-7"
    // gives "fixed.2.0".
    int l = fixed.length();
    int dotIndex = fixed.indexOf(".");
    int scale = 0;

    if (dotIndex != -1) {
      scale = (l - (dotIndex + 1));
      l--;
    }
    return new String("fixed." + l + "." + scale);
    }
}
