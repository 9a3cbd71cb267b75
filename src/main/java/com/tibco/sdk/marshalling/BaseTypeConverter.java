/*
 * Converts raw values taken from a wire-format tree into Java types for deserialization.
 * Subclasses supply deserialize. acceptsValue lets only MTree input through, and passThrough sends
 * a value that already has a Java type to the matching read method, chosen by its runtime class.
 * Most read methods cast or parse their argument and report any failure as an MException naming
 * the expected type. readString decodes a zero-terminated byte buffer with the charset held in the
 * encoding field.
 */
package com.tibco.sdk.marshalling;

import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.metadata.MInterval;
import com.tibco.sdk.tools.DateTimeParser;

import java.math.BigDecimal;
import java.util.Date;

public abstract class BaseTypeConverter implements ValueReader, MarshalConstants {
  
  public abstract Object deserialize(Object object) throws MException;
  
  /**
   * Charset name that readString in this class uses to decode byte buffers; it is set from the
   * constructor argument and may be null.
   */
  protected String encoding = null;
  
  protected BaseTypeConverter(String enc) {
    this.encoding = enc;
  }
  

  /**
   * Returns false for null and true for an MTree. Any other type raises an MException that names
   * the actual class and the expected MTree.
   */
  public boolean acceptsValue(Object value) throws MException 
  {
    if ( value == null)
      return false;
    
    if (!(value instanceof MTree)) {
      throw new MException("AESDKJ-0416",value.getClass().getName(),"MTree");
    }
    
    return true;
  }
  
  /**
   * The instanceof checks run in order, and the integral wrappers are tested before the general
   * Number check. So an Integer goes to readInteger while a Double falls through to readFloat.
   * Values of no listed type, including null, are returned unchanged.
   */
  public Object passThrough(Object value) throws MException {
    if (value instanceof byte[]) {
      return readBinary(value);
    }
    
    else if (value instanceof String) {
      return readPlainString(value);
    }
    
    else if (value instanceof Boolean) {
      return readBoolean(value);
    }
    
    else if (value instanceof Date) {
      return readDateTime(value);
    }
    
    else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
      return readInteger(value);
    }
    
    else if (value instanceof Number) {
      return readFloat(value);
    }
    else if (value instanceof MInterval) {
      return (MInterval) value;
    }
    
    return value;
            
  }
  
  public byte[] readBinary(Object managed) throws MException {
    byte[] buffer = null;
    
    try {
      buffer = (byte[])managed;
    }
    catch (Exception e) {
      throw new MException("AESDKJ-0419","binary");
    }
    return buffer;
  }
  
  public Byte readByte(Object managed) throws MException {
    Byte buffer = null;
    
    try {
      buffer = (Byte)managed;
    }
    catch (Exception e) {
      throw new MException("AESDKJ-0419","byte");
    }
    
    return buffer;
  }
  
  public String readString(Object managed) throws MException {
    byte[] buffer = null;
    String result = null;
    
    try {
      buffer = (byte[])managed;
      
      // An empty buffer, or one holding a single zero byte, yields the empty string.
      if ((buffer != null && buffer.length == 0) || (buffer[0] == 0 && buffer.length == 1)) {
        result = "";
      }
      else {
        // Scans to the first zero byte so the text stops at the terminator, and the length check
        // ends the scan when no zero is present. For example, bytes {65,66,0,67} leave cpt at 2
        // and decode as "AB".
        int cpt = 0;
        
        while (buffer[cpt] != 0) {
          cpt++;
          if (cpt >= buffer.length) break;
        }
        
        String enc = encoding;
        // The UTF-8 name is swapped for the UTF8 alias before decoding. A null encoding makes the
        // String constructor throw, and that surfaces as the MException below.
        if (null != encoding && encoding.equals(UTF8_CHARSET)) enc = UTF8_ALIAS;
        result = new String(buffer, 0, cpt,enc);
      }
    }
    catch (Exception e) {
      // Any cast, index or decoding failure is reported as a single MException for the char.N
      // type.
      throw new MException("AESDKJ-0419","char.N");
    }
    
    return result;
  }
  
  public Boolean readBoolean(Object managed) throws MException {
    Boolean bool = null;
    
    try {
      bool = (Boolean)managed;
    }
    catch (Exception e) {
      throw new MException("AESDKJ-0419","Boolean");
    }
    
    return bool;
  }
  
  public Date readDate(Object managed) throws MException {
    Date result = null;
    
    try {
      // Expects the date as a String, so a value of another type or an unparseable one becomes an
      // MException.
      result = DateTimeParser.parseDate((String) managed);
    }
    catch (Exception e) {
      throw new MException("AESDKJ-0419","Date"); 
    }
    
    return result;
  }
  
  /**
   * Casts to Date; a value of another type is not reported, and the method returns null for it.
   */
  public Date readDateTime(Object managed) throws MException {
    Date result = null;
    
    try {
      result = (Date) managed;
    }
    catch (Exception e) {
    }
    
    return result;
  }
  
  public BigDecimal readDecimal(Object managed) throws MException {
    BigDecimal dec = null;
    
    try {
      // Parses from the string form with BigDecimal, so "12.50" keeps its scale of 2.
      String s = (String)managed;
      dec = new BigDecimal(s);
    }
    catch (Exception e) {
      throw new MException("AESDKJ-0419","fixed.P.S");
    }
    
    return dec;
  }
  
  public Number readInteger(Object managed) throws MException {
    Number number = null;
    
    try {
      number = (Number)managed;
    }
    catch (Exception e) {
      throw new MException("AESDKJ-0419","Integer");
    }
    
    return number;
  }
  
  public MInterval readInterval(Object managed) throws MException {
    MInterval intvl = null;
    
    try {
      intvl = new MInterval((String)managed);
    }
    catch (Exception e) {
      throw new MException("AESDKJ-0419", "Interval");
    }
    
    return intvl;
  }
  
  public Number readFloat(Object managed) throws MException {
    Number number = null;
    
    try {
      number = (Number)managed;
    }
    catch (Exception e) {
      throw new MException("AESDKJ-0419","Real");
    }
    
    return number;
  }
  
  public String readPlainString(Object managed) throws MException {
    String string = null;
    
    try {
      string = (String)managed;
    }
    catch (Exception e) {
      throw new MException("AESDKJ-0419","String");
    }
    
    return string;
  }
  
  public Date readTime(Object managed) throws MException {
    Date time = null;
    
    try {
      // Expects the time as a String, so a value of another type or an unparseable one becomes an
      // MException.
      time = DateTimeParser.parseTime((String) managed);
    }
    catch (Exception e) {
      throw new MException("AESDKJ-0419","time");
    }

    return time;
  }
}
