/*
 * Shared string keys and numeric settings for the marshalling code. They cover control fields
 * wrapped in carets such as ^type^ and ^data^, plain ae_ header names, field keys written inside
 * marshalled trees, charset names, and format and version numbers. BaseTypeConverter picks these
 * up by implementing the interface, while TreeMarshaller refers to them by qualified name.
 */
package com.tibco.sdk.marshalling;

public interface MarshalConstants {

  /**
   * Each key below wraps a word in CARET, so PFMT_KEY evaluates to ^pfmt^ and TYPE_KEY to ^type^.
   */
  public static final String CARET = "^";
  public static final String SLASH = "/";
  public static final String PFMT_KEY = CARET+"pfmt"+CARET+"";
  public static final String VER_KEY = CARET+"ver"+CARET+"";
  public static final String TYPE_KEY = CARET+"type"+CARET+"";
  public static final String GUID_KEY = CARET+"guid"+CARET+"";
  public static final String DATA_KEY = CARET+"data"+CARET+"";
  public static final String ENCODING_KEY = CARET+"encoding"+CARET+"";
  public static final String TRACKING_KEY = CARET+"tracking"+CARET+"";
  public static final String ID_KEY = CARET+"id"+CARET+"";
  public static final String AE_PFMT = "ae_pfmt";
  public static final String AE_VER = "ae_ver";
  public static final String AE_TYPE = "ae_type";
  public static final String AE_ENCODING = "ae_encoding";
  public static final String AE_TRACKING = "ae_tracking";
  public static final String AE_TRACKING_INFO_PREFIX = "ae_tracking_info_";
  public static final String SEQUENCE_KEY = CARET+"sequence"+CARET+"";
  public static final String AGGREGATION_KEY = CARET+"aggregation"+CARET+"";
  public static final String UNION_KEY = CARET+"union"+CARET+"";
  public static final short CAPACITY_DEFAULT = 30;
  public static final short CAPACITY_LARGE = 50;
  public static final short CAPACITY_MEDIUM = 50;
  public static final short CAPACITY_MAX = 50;

  public static final short VERSION_1 = 0x01;
  public static final short VERSION_2 = 0x02;
  
  public static final short FORMAT_2 = 2;
  public static final short FORMAT_VERSION_2 = 2;
  
  public static final short STEP_SMALL = 10;
  public static final short STEP_SIZE = 10;
  
  //Field keys
  public static final String CLASS_KEY = "^class^";
  public static final String VALUE_KEY = "^value^";
  /*
   *   Marks a null value.
   */
  public static final String NULL_KEY = "^null^";
  /*
   *   Holds the list of namespace prefixes, including the default one.
   */
  public static final String PREFIX_LIST_KEY = "^prefixList^";
  /*
   *   Index of the namespace prefix referenced by an element.
   */
  public static final String INDEX_KEY = "^idx^";
  /**
   * Name given to the first entry of the prefix list that TreeMarshaller.marshal stores under
   * PREFIX_LIST_KEY; later entries are named by position.
   */
  public static final String DEFAULT_PREFIX = "default";
  /**
   * BaseTypeConverter.readString replaces this charset name with UTF8_ALIAS before decoding.
   */
  public static final String UTF8_CHARSET = "UTF-8";
  public static final String UTF8_ALIAS = "UTF8";
  public static final String LATIN1_CHARSET = "LATIN-1";  
  
  public static final short VERSION_1_CODE = 1;
  public static final short VERSION_2_CODE = 2;
}
