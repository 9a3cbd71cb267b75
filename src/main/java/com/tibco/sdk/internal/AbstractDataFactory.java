package com.tibco.sdk.internal;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.DataFactory;
import com.tibco.sdk.MApp;
import com.tibco.sdk.tools.FieldKey;

import java.util.Hashtable;

public abstract class AbstractDataFactory implements DataFactory {

  MApp app;
  /**
   * Values are keyed by field name when set through haveStringData.
   */
  Hashtable stringValues = new Hashtable(19);
  
  public AbstractDataFactory(MApp a) {
    app = a;
  }
  
  protected MApp
  getApp() {
    return app;
  }

  // my base implementatation of this method does nothing
  public void
  beginDataStream() {}
  
  // my base implementatation of this method does nothing
  public void 
  beginAssoc(String fieldName, int index) {}
  
  // my base implementatation of this method does nothing
  public void 
  endAssoc() {}

  public void 
  haveStringData(String fieldName, String fieldValue) {
    // save the String-type values so that getStringValue can return them
    stringValues.put(fieldName, fieldValue);
  }

  // my base implementatation of this method does nothing
  public void 
  haveBinaryData(String fieldName, byte[] fieldValue) {}

  // my base implementatation of this method does nothing
  public void 
  haveGlobalNameData(String fieldName, GlobalName fieldValueg) {}

  // my base implementatation of this method does nothing
  public void 
  endDataStream() {}

  public String 
  getStringValue(FieldKey key, String dflt) {
    // Looks up by field name, the same key under which values are stored.
    Object obj = stringValues.get(key.getFieldName());
    return (obj == null ? dflt : (String)obj);
  }
  
  public void
  putStringValue(FieldKey key, String value) {
    stringValues.put(key.getFieldName(), value);
  }
}
