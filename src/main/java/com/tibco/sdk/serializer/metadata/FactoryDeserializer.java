package com.tibco.sdk.serializer.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.MPropertyAttribute;
import com.tibco.sdk.MPropertyElement;
import com.tibco.sdk.metadata.MClassFactory;
import com.tibco.sdk.metadata.MMetaDescription;
import com.tibco.sdk.serializer.PropertyContext;
import com.tibco.sdk.serializer.PropertyReader;

import java.util.Enumeration;

/**
 * Base class for deserializers that use an MClassFactory to build new MetaDescription objects.
 */

public abstract class FactoryDeserializer extends PropertyReader {
    
    protected MClassFactory factory;

    public FactoryDeserializer(MClassFactory cFactory) {
	super();
	factory = cFactory;
    }
    
    protected MMetaDescription getCurrentDescription() {
        // Only valid during a serialize call, while a context is on the stack.
        return (MMetaDescription)((PropertyContext)contextStack.peek()).getDescription();
    }
    
    // the description of the parent of the current node.
    protected MMetaDescription getParentDescription() {
        // The parent is the entry just below the top of the stack; with only one context on the
        // stack this fails.
        return (MMetaDescription)((PropertyContext)contextStack.elementAt(
                contextStack.size() - 2)).getDescription();
    }
    
  // Reads an extendedProperties element and sets each of its attributes as a
  // default value on the parent description.  Missing elements are skipped.
  protected synchronized Object readExtendedProperties() throws MException {    
      Enumeration enm;
      Object item = null;
      MPropertyAttribute att;
      try {
          // A missing element makes the lookup throw, and that is taken to mean there are no
          // extended properties.
          item = getCurrentProperties().get(getCurrentPath());
      }
      catch (Exception ex) {
          return null;
      }
      Object name = null;
      Object value = null;
      for (enm = ((MPropertyElement)item).elements(); enm.hasMoreElements(); ) {
          value = enm.nextElement();
          // Only attributes become defaults; other child nodes are skipped.
          if (value instanceof MPropertyAttribute) {
              att = (MPropertyAttribute)value;
              name = att.getName();
              value = att.getValue();
              // Defaults go to the parent, because the extendedProperties element has its own
              // context above the description that owns it.
              factory.setDefaultValue(getParentDescription(),
                      (String)name, value.toString());
          }
      }
      name = null;
      value = null;
      item = null;
      return null;
  }
  protected void setCurrentDescription(MMetaDescription desc) {
        ((PropertyContext)contextStack.peek()).setDescription(desc);
    }
}
