package com.tibco.sdk.internal;

import com.tibco.sdk.MNode;
import com.tibco.sdk.MTree;
import com.tibco.sdk.marshalling.MarshalConstants;
import com.tibco.tibrv.TibrvException;

import java.util.Enumeration;

/**
 * Dumps an <em>MTree</em> and its contents into a string, suitable for display. 
 */
public class TreeDumper implements MarshalConstants{
  
  private  StringBuffer buffer ;
  /**
   * Starts at -1 so that the first indent brings the root to depth 0, with no leading spaces.
   */
  private  int depth = -1;

  public TreeDumper(MTree tree) {
    buffer = new StringBuffer();
    dumpTree(tree);
  }

  // decrement the depth:
  public void
  unindent(){
    depth -= 1;
  }

  // indent the buffer
  protected void
  appendIndent(){
    for(int i = 0; i < depth; i++){
        buffer.append("    ");
      }
  }

 // increment the depth:
  public void
  indent(Object node){
    depth += 1;
  }
  
  public String toString() {
    return buffer.toString();
  }
  public void
  dumpNode(MNode node) {
    indent(node);
    appendIndent();
    buffer.append(node);
    buffer.append('\n');
    unindent();
  }

  public void
  dumpTree(MTree tree) {
    indent(tree);
    appendIndent();
    buffer.append("{");
    
    String name0 = tree.getName(); 
    if (name0 != null){
        buffer.append(name0);
    } 
    buffer.append(", M_TREE "); 
    buffer.append("{" + '\n');
    
    // add the properties context:
    dumpProperties(tree);

    // add the tracking info context:
    dumpTrackingInfo(tree);

    // now dump children nodes and subtrees, recursively.
    Enumeration enu = tree.getNodes();
    while (enu.hasMoreElements()) {
      Object o = enu.nextElement();
      if (o instanceof MTree)
        dumpTree((MTree)o);
      else
        dumpNode((MNode)o);
    }    
    appendIndent();
    buffer.append("}}" + '\n');
    unindent();
  }

  /**
   * Dump the tracking info context of the MTree.
   *
   * @param tree The target tree to be dumped.
   */
  void dumpTrackingInfo(MTree tree)
  {
    if (tree.hasTrackingInfo())
    {
      try 
      {
        // The tracking info is dumped as a nested subtree named "^tracking^"; if the conversion
        // fails, that part is left out.
        dumpTree(new MTree("^tracking^", SdkUtil.toTibrvMsg( tree.getTrackingInfo() )));
      }
      catch (TibrvException e) {
        //don't append the tracking info
      }
    }
  }

  /**
   * Dump the properties context of the MTree. 
   *
   * @param tree The target tree to be dumped.
   */
  void dumpProperties(MTree tree)
  {

      Enumeration en = tree.newPropertyEnumerator();

      if(en!=null){
        // Properties sit one level deeper than the tree header, and each property one level deeper
        // again; each indent here is balanced by an unindent.
        indent(null);
        appendIndent();
        buffer.append("{ "); 
        buffer.append("MTREE_PROPERTIES" + ", ");
        buffer.append('\n');

        while (en.hasMoreElements())
        {
          String prop = (String) en.nextElement();

          indent(null);
          appendIndent();
          buffer.append("{" + "PROPERTY" + '=' + prop + ", ");
          buffer.append("NODE" + '=');
          buffer.append('\n');

          MNode propertyNode = tree.getProperty(prop);
          dumpNode(propertyNode);

          appendIndent();
          buffer.append("}");
          buffer.append('\n');
          unindent();
        }
        
        // indent the buffer
        appendIndent();
        buffer.append("}");
        buffer.append('\n');
        unindent();
      }      
    }
}
