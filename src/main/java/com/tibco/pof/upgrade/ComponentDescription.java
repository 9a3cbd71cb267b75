package com.tibco.pof.upgrade;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.mapper.MapperContext;
import com.tibco.objectrepo.vfile.VPath;

/**
 * The <code>ComponentDescription</code> class holds the description
 * of a Designer component.
 */

public class ComponentDescription {
  
  private String type;
  private String name;
  private String description;
  private String author;
  private String version;
  private String componentReference;
  private String swType;
  
  public ComponentDescription(String name, String type, String desc, String aut, String ver, String swType) {
    this(name, type, desc, aut, ver, null, swType);
  }
  

  public ComponentDescription(String name, String type, String desc, String aut, String ver, String cRef, String swType) {
    this.name = name;
    this.type = type;
    this.description = desc;
    this.author = aut;
    this.version = ver;
    this.componentReference = cRef;
    this.swType = swType;
  }
  
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer(200);
    sb.append("name=");
    sb.append(this.name);
    sb.append("\ntype=");
    sb.append(this.type);
    sb.append("\ndescription=");
    sb.append(this.description);
    sb.append("\nauthor=");
    sb.append(this.author);
    sb.append("\nversion=");
    sb.append(this.version);
    sb.append("\ncomponentRef=");
    sb.append(componentReference);
    sb.append("\nsoftware type=");
    sb.append(this.swType);
    
    return sb.toString();
  }
  
  /**
   * Return the name of the componet for the description
   *
   * @return the name of the componet for the description.
   */
  public String getName() {
    return name;
  }
  
  /**
   * Returns the type of the component for the description, 
   *
   * @return the type of the component for the description.
   */
  public String getType() {
    return type;
  }
  
  /**
   * Returns the description
   *
   * @return the description
   */
  public String getDescription() {
    return description;
  }
  
  /**
   * Returns the creator of this description
   *
   * @return the creator of this description
   */
  public String getAuthor() {
    return author;
  }
  
  /**
   * Returns the version of the component associated with this description
   *
   * @return the version of the component associated with this description
   */
  public String getVersion() {
    return version;
  }
  
  /**
   * Returns the component reference for the description.
   *
   * @return the component reference for the description
   */
  public String getComponentReference() {
    return componentReference;
  }
  
  /**
   * Return the software type for the description
   *
   * @return the software type for the description
   */
  public String getSwType() {
    return swType;
  }
  
  /**
   * Translate a LocalName of a designer node into a GlobalName of a designer node.
   * @param oin LocalName
   * @param context mapper context used to look up the parent node
   * @return GlobalName
   */
  
  public static final GlobalName designerLocalNameToGN(String oin, MapperContext context) {
    // A null name maps to a null global name, which create then handles through the url fallback.
    if( null == oin )
      return null;
    
    if( oin.startsWith("/tibco/private") )
      //already a global name.
      return new GlobalName( oin );
    
    Assoc byPath = null;
    VPath v = new VPath(oin);
    GlobalName pgn;
    // The parent global name takes the form "<designer prefix><grandparent path>/_<parent short
    // name>", so "/a/b/c" gives "/tibco/public/designer/a/_b". A single-segment path goes to the
    // project node.
    if( 1 == v.depth() )
      pgn = new GlobalName(PROJECT_GLOBAL_NAME_STR );
    else {
      VPath vp = v.getParent();
      if (null == vp)
        pgn = new GlobalName(PROJECT_GLOBAL_NAME_STR );
      else {
        vp = vp.getParent();
        String pn = null==vp? "/" : vp.getLocalPath();
        String sl = pn.endsWith("/")? "" : "/";
        pgn = new GlobalName(PUBLIC_DESIGNER_PREFIX + pn + sl + "_" + v.getParent().getShortName());
      }
    }
    
    // When the parent node is missing, the local name is used as the global name unchanged.
    byPath = context.get(pgn);
    final GlobalName vgn;
    if(null != byPath)  { 
      vgn = (GlobalName) byPath.get(v.getShortName());
    }
    else {
      vgn = new GlobalName(oin);
    }
    
    return vgn;
  }
  
  public static ComponentDescription create(Assoc gin, MapperContext context) {
    
    if( null == gin )
      return null;
    
    ComponentDescription rc;
    
    String prodType = (String) gin.get("resourceType");
    String prodName = (String) gin.get("name");
    String prodVer = (String) gin.get("version");
    String prodDesc = (String) gin.get("description");
    
    String prodAuthor = null;
    String prodCompRef = null;
    String prodSubType = null;
    
    if( null != prodType && prodType.equals(TYPE_ADAPTER_STR) ) {
      String localPath = (String) gin.get("urlPath");
      GlobalName gn = null;
      if( null == localPath ) {
        // look the configuration up in the project node
        String config_lname = (String)gin.get("configuration");
        // This throws a NullPointerException if the project node is absent. Its entry may be
        // either a local path or an existing global name.
        Object config_obj = context.get(PROJECT_GLOBAL_NAME).get(config_lname);
        if (config_obj instanceof String) {
          localPath  = (String)config_obj;
        }
        else {
          gn = (GlobalName)config_obj;
        }
      }
      if( null == gn ) {
        gn = designerLocalNameToGN( localPath, context );
      }

      if( null == gn ) {
        // fall back to the url field
        String url = (String) gin.get("url");
        if(null != url) {
          gn = new GlobalName(url);
        }
      }
      
      String componentUri = context.getMapperRegistry().globalNameToUri(gn, context);
      // A '#' at position 0, or no '#' at all, leaves the URI whole; anything from '#' on is model
      // info.
      int pos = null == componentUri ? 0 : componentUri.indexOf('#');
      if( 0 < pos ) {
        //trim the model info
        prodCompRef = componentUri.substring(0,pos);
      }
      else
        prodCompRef = componentUri;
      
      prodSubType = (String) gin.get("type");
    }
    else if( null != prodType && prodType.equals(TYPE_PROCESSENGINE_STR) && context != null )
    {
      GlobalName pname = (GlobalName) gin.get("processModels");
      StringBuffer cb = null;
      try {
        Assoc pass_thru_arr = context.get(pname);
        if (null == pass_thru_arr) {
          throw new NotFoundException("Expected node was missing: " + pname);
        }
        // Scanning starts at index 4, skipping the first four entries of the process-models node.
        for (int i=4; i < pass_thru_arr.getCount(); i++) {
          Object o = pass_thru_arr.getNth(i).getValue();
          if (o instanceof GlobalName) {
            GlobalName epmgn = (GlobalName) o;
            Assoc epm = context.get(epmgn);
            if (null != epm) {
              String purl = (String)epm.get("url");
              if (null != purl && !purl.equals("")) {
                String p = purl+".process";
                if (null != p) {
                  if (null != cb) {
                    cb.append(',');
                    cb.append(p);
                  }
                  else {
                    cb = new StringBuffer(p);
                  }
                }
              }
            }
          }
        }
      } 
      catch (Exception e) {
        // Any failure is only printed; the reference then keeps the processes collected so far, or
        // null.
        e.printStackTrace();
      }
      if (null != cb) prodCompRef = cb.toString();      
    }
    
    // The author is always null here.
    rc = new ComponentDescription(prodName, prodType, prodDesc, prodAuthor, prodVer,
            prodCompRef, prodSubType);
    
    return rc;
  }
    
    private static String PRIVATE_ADAPTER_PREFIX = "/tibco/private/adapter";
    private static int PRIVATE_ADAPTER_PREFIX_LENGTH = PRIVATE_ADAPTER_PREFIX.length();
    private static final String PUBLIC_DESIGNER_PREFIX = "/tibco/public/designer";
    private static final String PROJECT_GLOBAL_NAME_STR = "/tibco/public/designer/_project";
    private static final GlobalName PROJECT_GLOBAL_NAME = new GlobalName("/tibco/public/designer/_project");
    public static final String TYPE_ADAPTER_STR = "service.Adapter";
    public static final String TYPE_PROCESSENGINE_STR = "service.ProcessEngine";
}
