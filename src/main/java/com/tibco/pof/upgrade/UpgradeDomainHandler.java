package com.tibco.pof.upgrade;

import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;

import java.util.List;

import org.w3c.dom.Element;

/**
 * When an upgrade is performed on a domain, we use this interface to handle
 * each entity. Really, we're just wrapping an EntityInputStream and an 
 * EntityOutputStream; the main usefulness is to be able to hand all of the 
 * necessary objects to do an upgrade in one fell swoop, as well as an interface 
 * object to use when calling walkChildren. 
 */
public interface UpgradeDomainHandler {

  // Since this call wraps both an EntityInputStream and EntityOutputStream,
  // we pass in an XML Element object. This object can be used to further construct
  // EntityInputStream objects, such as looking up other entities by ID or name.
  public List upgrade(Element currentDoc, Element parent, EntityInputStream in, EntityOutputStream out) throws Exception;
}
