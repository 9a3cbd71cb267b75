/*
 * Serves the getConfigProperties info method: the requested property name is passed to the
 * application's configuration properties, and doTheEnum walks the resulting attributes, elements
 * and text depth-first. Each entry becomes one flat row of the result MTree. Rows are keyed "i0",
 * "i1", and so on, and each carries the same number in its Line column. Nesting therefore shows
 * only through the Element Name path strings. The application given to the constructor is the only
 * state kept.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.MPropertyAttribute;
import com.tibco.sdk.MPropertyElement;
import com.tibco.sdk.MPropertyText;
import com.tibco.sdk.MTree;

import java.util.Enumeration;
import java.util.Vector;

class MStdMethodGetConfigProperties extends MHawkInfoMethod
{
  /**
   * Source of the configuration properties; set once in the constructor and read on every call.
   */
  MApp app;

  public MStdMethodGetConfigProperties (MApp app) throws MException
  {
    // The method name given here matches the public getConfigProperties method below. The input
    // and output parameter lists are built by the static helpers before the instance exists.
    super (
      "getConfigProperties",
      "Retrieve info on a particular config property",
      getInputParms(),
      getOutputParms(),
      "Line");
    this.app = app;
    setMonitoredObject (this);
  }

  static Vector getInputParms () throws MException
  {
    Vector parms = new Vector (1);
    parms.addElement (new MHawkStringParameter (
      "Property",
      "The property's full name",
      "/TestAdapter/timer/interval"));
    return parms;
  }

  static Vector getOutputParms () throws MException
  {
    Vector parms = new Vector (4);
    parms.addElement (new MHawkIntegerParameter (
      "Line",
      "Line number in config source where this property is defined ** not supported **"
      , null));
    parms.addElement (new MHawkStringParameter (
      "Element Name",
      "Hiearchy of tags up to the attribute name",
      "/TestAdapter/timer"));
    parms.addElement (new MHawkStringParameter (
      "Attribute Name",
      "Attribute / Property name",
      "interval"));
    parms.addElement (new MHawkStringParameter (
      "Attribute Value",
      "Attribute / Property value",
      null));
    return parms;
  }

  public MTree getConfigProperties (String name) throws MException
  {
    // Rows are numbered in the order the properties are enumerated.
    Enumeration e = app.getConfigProperties().elements(name);
    MTree root = new MTree ("top");
    try {
      // An MException stops the walk, but rows appended before it stay in the returned tree, so a
      // partial table comes back rather than an error.
      doTheEnum (root, 0, e, true);
    }
    catch (MException ex) {}
    return root;
  }

  // Walks the enumeration recursively, appending one flat row per
  // attribute, element or text; the first row holds the parent path.
  int doTheEnum (MTree root, int line, Enumeration e, boolean isFirst)
  throws MException
  {
    int i = 0;
    while (e.hasMoreElements()) {
      Object o = e.nextElement();
      if (o instanceof MPropertyAttribute) {
        MPropertyAttribute attr = (MPropertyAttribute) o;
        if (isFirst) {
          root.append ("i" + line, serialize (line, attr.getPath()));
          isFirst = false;
          line++;
        }
        root.append ("i" + line, serialize (line, attr));
        line++;
      }
      else if (o instanceof MPropertyElement) {
        MPropertyElement elem = (MPropertyElement) o;
        if (isFirst) {
          root.append ("i" + line, serialize (line, elem.getPath()));
          isFirst = false;
          line++;
        }
        root.append ("i" + line, serialize (line, elem));
        // Children are numbered from line+1 because the element row used line. The recursion
        // passes isFirst false so no second path row is written, and its returned value becomes
        // the next free number.
        line = doTheEnum (root, line+1, elem.elements(), false);
      }
      else if (o instanceof MPropertyText) {
        MPropertyText text = (MPropertyText) o;
        if (isFirst) {
          root.append ("i" + line, serialize (line, text.getPath()));
          isFirst = false;
          line++;
        }
        root.append ("i" + line, serialize (line, text));
        line++;
      }
      i++;
    }
    // Returns the next unused line number, which the caller resumes from.
    return line;
  }

  MTree serialize (int line, MPropertyAttribute a) throws MException
  {
    MTree t = new MTree (null);
    t.append ("Line", new Integer (line));
    t.append ("Attribute Name", a.getName());
    t.append ("Attribute Value", a.getValue());
    return t;
  }

  MTree serialize (int line, MPropertyElement e) throws MException
  {
    MTree t = new MTree (null);
    t.append ("Line", new Integer (line));
    // Element Name is the element's path plus its own name; for example, path "/TestAdapter" and
    // name "timer" give "/TestAdapter/timer".
    t.append ("Element Name", e.getPath() + "/" + e.getName());
    return t;
  }

  MTree serialize (int line, MPropertyText text) throws MException
  {
    MTree t = new MTree (null);
    t.append ("Line", new Integer (line));
    // Free text has no attribute name, so the fixed label "<free text>" fills that column.
    t.append ("Attribute Name", "<free text>");
    t.append ("Attribute Value", text.getText());
    return t;
  }

  /**
   * Builds the leading path row, which carries only Line and Element Name.
   */
  MTree serialize (int line, String qp) throws MException
  {
    MTree t = new MTree (null);
    t.append ("Line", new Integer (line));
    t.append ("Element Name", qp);
    return t;
  }

}

//end of file
