/*
 * Resolves a slash-separated location in the repository properties into a repository node and,
 * when the path continues past an object node, into a key inside that node's Assoc data. The
 * constructor stores the node path and the remaining data path and calls resolve, which walks node
 * by node through lookupNode and hands whatever path is left to loadAssoc. loadAssoc descends
 * through nested Assocs and, when links are followed, restarts resolve from a GlobalName target.
 * The getters then read the node, assoc and key left behind, and removeValue writes a removal back
 * to the node. Read-only properties share node and data caches held by the registry.
 */
package com.tibco.sdk.properties;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.VariableNotFoundException;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MProperties;
import com.tibco.sdk.MPropertyElement;
import com.tibco.sdk.internal.EmptyEnumeration;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
*
* An object of this class is used to navigate around repository properties.
* It resolves a repository node path and a remaining path into the data
* of that node.
* 
*/

public class PropertyNavigator
{
    /**
     * Shared registry of the properties object; lookupNode and loadData read through its
     * elementCache and propertyCache, so every navigator on the same registry sees the same cached
     * nodes and data.
     */
    private RepoPropertiesRegistry   registry;
    private RepoProperties      properties;

    /**
     *  Full path to node
     */
    private StringBuffer nodePath;

    /**
     *  Remaining untraversed path.
     */
    private StringBuffer remainingPath;

    /**
     *  RepoNode object for element
     */
    private RepoNode    node;

    /**
     *  Data of the object node at the current level of traversal.
     */
    private Assoc       assoc;

    /** 
     *  Current key into {@link #assoc}.
     */
    private String      key;
        
    /**
     * When true, a GlobalName met while descending the data is treated as a link: loadAssoc
     * replaces the node path with the link target and resolves the rest of the path from there.
     */
    private boolean     followLinks;

    /**
     * Starts true and is cleared by failures that resolve or loadAssoc record; error then holds
     * the matching exception, which removeValue rethrows.
     */
    private boolean     valid = true;
    private MException  error;
    
    /**
     * Set once in the constructor as the parent path, a tab and the name, with "(Link Chased)"
     * appended when links are followed; the parts are joined as given, so a null argument appears
     * as the text null.
     */
    private String      fullPath;
      
    /**
     * Constructor arguments kept unchanged; name also serves as the path id of elements built by
     * getChildren and getValue, while nodePath and remainingPath are rewritten during resolution.
     */
    private String      parentPath;
    private String      name;

    /**
     * Passed to RepoObjectNode.getData when data is loaded and to createElement when the navigator
     * stands on a node itself.
     */
    private boolean      loadData;
    //=================================================

    /**
     *  Construct a new PropertyNavigator object for the 
     *  specified node and path
     *  @param parentPath Full Path to property node. This path does
     *  not include any traversals of the data for the node.
     *  @param name Remaining path into node's data structure.
     * @exception MException if parentPath or name cannot be resolved.
     */
    public PropertyNavigator(MProperties properties, String parentPath,
        String name, boolean followLinks, boolean loadData) throws MException
    {
        // The properties object must be a RepoProperties, or the cast throws ClassCastException;
        // its registry supplies node lookups and both caches.
        this.properties = (RepoProperties)properties;
        this.registry = ((RepoProperties)properties).registry;
            
        // Both paths are copied into fresh buffers because resolve edits them in place; a null
        // argument stays null here and is normalized by resolve.
        this.nodePath = (parentPath==null? null : 
            new StringBuffer(parentPath));
            
        this.remainingPath = (name==null? null :
             new StringBuffer(name));
        this.node = null;
        
        this.followLinks = followLinks;
        
        this.parentPath = parentPath;
        this.name = name;
        
        fullPath = parentPath + "\t"
                    + name;
                    
        this.loadData = loadData;
        if (followLinks)
            fullPath += "(Link Chased)";
        
        // Resolution runs at construction, so a new navigator already holds its node, assoc and
        // key; failures handled inside resolve are left in valid and error for callers to read
        // through isValid and getError.
        resolve();
    }

    /**
     * Object nodes become MRepoObjPropertyElement, and any other node is cast to RepoDirNode, so
     * it must be a directory node or null. AssocElement also calls this to expand GlobalName
     * values into elements.
     */
    static MPropertyElement createElement(RepoNode node, String path, 
        MProperties properties, boolean followLinks)
    {
        MPropertyElement element = null;
        if (node instanceof RepoObjectNode)
            element = new MRepoObjPropertyElement((RepoObjectNode)node,
              path, properties, followLinks);
        else
            element = new RepoDirPropertyElement((RepoDirNode)node, 
              path, properties, followLinks);
        return element;
    }

    /**
      *   Get direct children of element.
      *   @return Enumeration of Property Elements; an empty enumeration
      *           is returned if this navigator is not valid.
     */  
    public Enumeration getChildren()
    {
        // An invalid navigator has no children; when no data path remains, the single child is an
        // element for the resolved node itself.
        if(!valid)
            return EmptyEnumeration.getInstance();

        Vector lv_list = new Vector();
        if (remainingPath == null)
            {
            lv_list.addElement(createElement(node, name, properties, loadData));          
            return(lv_list.elements());
            }

        // Each value stored under key becomes one child; the first keeps name as its path id and
        // later ones get name|i, so three values yield name, name|1 and name|2.
        int lv_count = assoc.getCount(key);
        
        for (int i=0; i<lv_count; i++)
            {
            String lv_id = name;
            if (i!=0)
                lv_id += "|" + i;
				
            AssocPair lv_pair = assoc.getNth(key, i);
            String    lv_key = lv_pair.getName();
            
            Object   lv_value = lv_pair.getValue();            
            
            // Nested Assocs are exposed as AssocElement so they can be walked further; any other
            // value becomes a NameValueAttribute.
            if (lv_value instanceof Assoc)
                lv_list.addElement(new AssocElement(lv_key, 
                    (Assoc)lv_value, lv_id, properties));
            else
                lv_list.addElement(new NameValueAttribute(
                    lv_key, lv_value, lv_id, properties));
            }
        return(lv_list.elements());
    }

    /**
      *  @return Dotted path for current path into data structure.
     */  
    public String getDottedPath()
    {
            // Null when the navigator stands on a node rather than inside its data.
            return remainingPath==null? null :
                toDottedPath(remainingPath.toString());   
    }
            

    /**
      *  @return Indexed path for current path into data structure.
     */  
    public String getIndexedPath()
    {
            // Also null when the remaining path carries no |n index, since toIndexedPath returns
            // null in that case.
            return remainingPath==null? null :
                toIndexedPath(remainingPath.toString());   
    }

    /**
      *  @return Dotted path of the parent of the current path into the
      *  data structure, or null when the current path has one level.
     */  
    public String getParentPathRemainder()
    {
        String path = getDottedPath();
        // Cuts at the last dot, so a[0].b[2].c gives a[0].b[2]; a single segment or no data path
        // gives null.
        int lastDot = (path == null) ? -1 : path.lastIndexOf('.');
        return lastDot == -1 ? null : path.substring(0, lastDot);
    }

    /**
      *  Return number of values for current element. 
     */  
    public int getCount()
    {
        if(!valid)
            return 0;
        
        // A directory node or a bare node counts as one value; otherwise the count is the number
        // of values under key in the current assoc.
        if (node instanceof RepoDirNode)
            return 1;
        
        if (remainingPath == null)
            return 1;
            
        return assoc.getCount(key);
    }
    
    public MException getError()
    {
        return error;
    }

    /**
     *   Gets the repository node of the element.
     */  
    public RepoNode getNode()
    {
        return node;
    }
	
    /**
     *   Get the path of the node, without a trailing '/'.
     */  
    public String getPath()
    {
        // resolve leaves nodePath ending in '/', so /a/b/ becomes /a/b and the root / becomes an
        // empty string.
        if (nodePath.charAt(nodePath.length()-1) == '/')
            return nodePath.substring(0, nodePath.length()-1);
        return nodePath.toString();  
    }
	
    /**
     *   Get the value of the element. An {@link Assoc} value is
     *   returned wrapped in an {@link AssocElement}; null is returned
     *   if the navigator is not valid or has no node.
     */  
    public Object getValue()
    {
        if (!valid)
            return null;
        
        if (node==null)  
            return null;
        
        // With no data path the node itself is wrapped; otherwise the value under key is looked
        // up, and a nested Assoc is wrapped in an AssocElement using name as its path id.
        if(remainingPath == null)
            {
            return createElement(node, name, properties, loadData);
            }
        
        Object value = assoc.get(key);

        if (value instanceof Assoc)
            return new AssocElement(key, (Assoc)value, name,
               properties);
        else
            return value;
    }
    
    public boolean isValid()
    {
        return valid;
    }
	
    /**
     *  Resolves the node path and the remaining path into the
     *  repository node and the key into the node's data structure.
     */
    protected final synchronized void resolve()
        throws MException
    {
        // An empty or missing node path means the root, and an empty, missing or bare '/' data
        // path means the node itself, so later code tests remainingPath only for null.
        if (nodePath==null || nodePath.toString().equals("")
            || nodePath.toString().equals("/"))
                nodePath = new StringBuffer("/");
    
        if (remainingPath==null || remainingPath.toString().equals("") ||
          remainingPath.toString().equals("/"))
            remainingPath = null;
        
        // nodePath must end in '/' because lookups and the walk below append segments as name/ to
        // it; a leading '/' on the data path is dropped so its first token is a real segment.
        if (!nodePath.toString().endsWith("/"))
            nodePath.append('/');
            
        if (remainingPath!=null && 
            remainingPath.charAt(0) == '/')
                remainingPath.deleteCharAt(0);

        try
        {
            try
                {
                node = lookupNode(nodePath.toString());
                }
            catch (Exception e)
                {
                // Error code 0513 makes the navigator invalid at once; any other lookup failure
                // falls back to walking the whole path from the root.
                if (MNestedException.isErrorCode0513(e))
                    {
                    valid = false;
                    error = (MNestedException) e;
                    return;
                    }
                // For example, node path /a/b/ with data path c becomes data path /a/b/c and node
                // path /, and the walk below then looks up /a/, /a/b/ and /a/b/c/ in turn until an
                // object node is reached.
                if (remainingPath!=null)
                    remainingPath.insert(0, nodePath.toString());
                else
                    remainingPath = nodePath;
                nodePath = new StringBuffer("/");
                }

            // With no data path the node found is the target and nothing more is loaded.
            if (remainingPath == null)
                {
                return;
                }

            // When the node path already names an object node, the whole remaining path addresses
            // its data, so it goes straight to loadAssoc.
            if (node instanceof RepoObjectNode)
            {
                try
                {
                loadAssoc(loadData);
                return;
                }
                catch (VariableNotFoundException e)
                {
                    // A missing variable is reported as AESDKJ-0439, and remainingPath is cleared
                    // so getDottedPath and getIndexedPath return null.
                    valid = false;
                    error = new MNestedException(
                        "AESDKJ-0439", e);
                    remainingPath = null;
                    return;
                }
                catch (Exception e)
                {
                    // Other load failures keep a 0513 error unchanged and wrap anything else as
                    // AESDKJ-0449 carrying the data path.
                    valid = false;
                    if (MNestedException.isErrorCode0513(e))
                        {
                        error = (MNestedException) e;
                        }
                    else
                        error = new MNestedException(
                        "AESDKJ-0449",  e, remainingPath);
    
                    remainingPath = null;
                    return;
                }
            }

            // we need to walk some path on the node.
            StringTokenizer tokenizer = new StringTokenizer(
                remainingPath.toString(), "/");

            // Candidate paths are built in tempPath so nodePath only grows after a lookup
            // succeeds, which keeps the error message naming the last node that was found.
            StringBuffer tempPath = new StringBuffer(nodePath.toString());

            for(;tokenizer.hasMoreTokens();)
            {
                String name = tokenizer.nextToken();
                tempPath.append(name);

                tempPath.append('/');

                try
                    {
                    node = lookupNode(tempPath.toString());
                    }
                catch (Exception e)
                    {
                    if (MNestedException.isErrorCode0513(e))
                        {
                        error = (MNestedException) e;
                        }
                    else
                        {
                        error = new MException(
                            "Cannot find node of name '" +
                            name + "' under: " + nodePath);
                        }
                        
                     valid = false;
                     return;
                    }

                nodePath.append(name);
                nodePath.append('/');

                // Drops the segment and its separator from the front: x/y becomes y, and for the
                // last segment y the delete end is clamped to the buffer length, leaving an empty
                // buffer that ends the walk.
                remainingPath = remainingPath.delete(0, name.length()+1);

                // reached the end of path
                if (remainingPath == null ||
                    remainingPath.toString().equals("") ||  
                    remainingPath.toString().equals("/"))
                    {
                    remainingPath = null;
                    return;
                    }

                // An object node ends the node walk, since the rest of the path addresses fields
                // in its data rather than child nodes.
                if (node instanceof RepoObjectNode)
                    break;
            }

            try 
            {
            // The data path left after the walk is resolved inside the object node's data, with
            // the same error mapping as the direct case above.
            loadAssoc(loadData);
            }
            catch (VariableNotFoundException e)
            {
                valid = false;
                error = new MNestedException(
                    "AESDKJ-0439", e);
            }
            catch (Exception e)
            {
                valid = false;
                if (MNestedException.isErrorCode0513(e))
                {
                    error = (MNestedException) e;
                }
                else
                    error = new MNestedException(
                        "AESDKJ-0449", e, remainingPath);
            }
        }
        catch (Exception e)
        {
            // Only 0513 errors escaping the inner handlers are recorded here; other exceptions
            // leave valid and error as they were.
            if (MNestedException.isErrorCode0513(e))
            {
                valid = false;
                error = (MNestedException) e;
            }
        }
    }
    
    private final RepoNode lookupNode(String lv_path)
        throws Exception
    {
        RepoNode lv_node = null;
        if (properties.isWritable())
            {	// Writable properties are not cached.
            lv_node = registry.getNode(new GlobalName(lv_path)); 
            }
        else
            {
            // Read-only lookups are cached in the registry's elementCache under the exact path
            // string, trailing '/' included, so the first lookup of a path fills the cache for
            // every later navigator on that registry.
            lv_node = (RepoNode) registry.elementCache.get(lv_path);
            if (lv_node==null)
                {
                lv_node = registry.getNode(new GlobalName(lv_path)); 
                registry.elementCache.put(lv_path, lv_node);
                }
            }
        return lv_node;
    }
    
    private final Assoc loadData(RepoObjectNode node, String path)
        throws Exception
        {   
        Assoc data=null;
        if (properties.isWritable())
            {	// Writable properties are not cached.
            data = node.getData(loadData);
            }
        else
            {
            // Read-only data is cached per node path in propertyCache, so every navigator reading
            // that node gets the same Assoc instance.
            data = (Assoc) registry.propertyCache.get(path);
            if (data==null)
                {
                data = node.getData(loadData);
                registry.propertyCache.put(path, data);
                }
            }
        
        return data;
        }

    protected final void loadAssoc(boolean loadData)
        throws Exception
    {
        // assoc starts at the object node's top-level data and is replaced by each nested Assoc as
        // the keys are walked.
        assoc = loadData((RepoObjectNode)node, nodePath.toString());
        
        StringTokenizer lv_tokens = new StringTokenizer(
            remainingPath.toString(),
            "/");

        Vector lv_keys = new Vector();
        Vector lv_indices = new Vector();
        
        while (lv_tokens.hasMoreTokens())
            {
            String name = lv_tokens.nextToken();
            // A segment name|n selects value n under name and a plain segment selects value 0; for
            // example a/b|2/c gives keys a, b, c with indices 0, 2, 0.
            int idx = name.lastIndexOf('|');
            if (idx > -1)
                {
                // A doubled separator such as a||2 is rejected with AESDKJ-0495 before its index
                // is parsed.
                if (name.charAt(idx-1) == '|')
                    throw new MException("AESDKJ-0495", "||");
                    
                String disambiguator = name.substring(idx+1);
                lv_keys.addElement(name.substring(0, idx));
                try
                    {
                    lv_indices.addElement(new Integer(disambiguator));
                    }
                catch (Exception e)
                    {
                    // A non-numeric index such as b|x fails here with AESDKJ-0433.
                    throw new MException("AESDKJ-0433", e.getMessage());
                    }
                    
                continue;
                }
            
            lv_keys.addElement(name);
            lv_indices.addElement(new Integer(0));
            }

        int lv_size = lv_keys.size();
        
        // we can't be looking for an assoc element if there is
        // no assoc!!!
        if (assoc==null && lv_size>0)
            {
            valid = false;
            error = new MException("AESDKJ-0449", remainingPath);
            return;
            }

        for (int i=0; i<lv_size; i++)
            {
            String key = (String)lv_keys.get(i);
            int index = ((Integer)lv_indices.get(i)).intValue();
            
            if (index < 0)
                {
                valid = false;
                error = new MException("AESDKJ-0449", remainingPath);
                remainingPath = null;
                }
            
            // Every level is looked up by key and index; a missing pair makes the navigator
            // invalid with AESDKJ-0449.
            AssocPair pair = assoc.getNth(key, index);

            if (pair == null)
            {
                valid = false;
                if (index==0)
                    error = new MException("AESDKJ-0449", remainingPath);
                else
                    error = new MException("AESDKJ-0449", remainingPath);

                return;
            }
            
            Object value = pair.getValue();

            if (followLinks && value instanceof GlobalName)
            {
                // follow the link and resolve the rest of the path from its target
                nodePath = new StringBuffer(pair.getValue().toString());

                // The keys not yet used are written back as a path with index 0 omitted, so keys
                // x, y with indices 1, 0 give x|1/y/; if the link was the last key the path is
                // empty and resolve makes the link target itself the result.
                remainingPath = new StringBuffer();
                assoc = null;

                for (int x=i+1; x<lv_size;x++)
                    {
                    key   = (String)lv_keys.get(x);
                    index = ((Integer)lv_indices.get(x)).intValue();

                    remainingPath.append(key);
                    if (index!=0)
                        {
                        remainingPath.append('|');
                        remainingPath.append(index);
                        }
                    remainingPath.append('/');
                    }
                // The nested resolve starts over from the link target's node path, redoing the
                // node lookup and data walk.
                resolve();
                return;
            }

            // Every key but the last must hold a nested Assoc to descend into; a plain value in
            // the middle of the path makes the navigator invalid.
            if (i != lv_size-1)
            {
                // this should traverse down
                if (value instanceof Assoc)
                    assoc = (Assoc)pair.getValue();
                else
                    {
                    valid = false;
                    if (index==0)
                        error = new MException("AESDKJ-0449", remainingPath);
                    else
                        error = new MException("AESDKJ-0449", remainingPath);
                    return;
                    }
            }
            else
                {
                // we got it
                if (index == 0)
                    this.key = key;
                else
                    this.key = key + "[" + index + "]";
                }
            }
    }

    /** 
      *  Convert the specified <code>indexedPath</code> into a 
      *  <code>dottedPath</code>.
      *  @param indexedPath 
      *  @return dottedPath equivalent of <code>indexedPath</code>.
     */
    static String toDottedPath(String indexedPath)
    {
        if (indexedPath==null)
            return null;
            
        if(indexedPath.indexOf("/")==-1)
            indexedPath = "/" + indexedPath;
    
        // Each segment becomes name[index] joined by dots, so a/b|2/c turns into a[0].b[2].c[0]
        // before the final [0] is trimmed.
        StringTokenizer st = new StringTokenizer(indexedPath, 
            "/");
                
        String dottedPath = null;
        while (st.hasMoreTokens())
            {
            String name = st.nextToken();
            
            int index = 0;
            int idx = name.lastIndexOf('|');
            if (idx > -1)
                {
                try
                {
                String disambiguator = name.substring(idx+1);
                // The name is cut before the index is parsed, so an unparsable index such as b|x
                // yields b with index 0.
                name = name.substring(0, idx);

                index = new Integer(disambiguator).intValue();
                }
                catch (Exception e) {}
                }

                if (index < 0)
                    return null;
                if (index >= 0)
                    {
                    name += "[" + index + "]";
                    }
                
            if (dottedPath != null)
                dottedPath += "." + name;
            else
                dottedPath = name;
            }
            
        // An empty path or one made only of separators produces no segments and returns null.
        if (dottedPath == null)
            return null;

        // Only a trailing [0] on the last segment is dropped, giving a[0].b[2].c; inner [0]
        // markers stay.
        if (dottedPath.endsWith("[0]"))
            dottedPath = dottedPath.substring(0, 
                dottedPath.lastIndexOf("["));
                
        return dottedPath;
    }

    /** 
      *  Convert the specified path into a dotted path whose
      *  indices are zero-based.
      *  @param dottedPath 
      *  @return converted path, or <code>null</code> if the path
      *  contains no index.
     */
    static String toIndexedPath(String dottedPath)
    {
        if (dottedPath==null)
            return null;
            
        boolean foundIndexed = false;
        
        if(dottedPath.indexOf("/")==-1)
            dottedPath = "/" + dottedPath;
    
        StringTokenizer st = new StringTokenizer(dottedPath, 
            "/");
                
        String index_path = null;
        while (st.hasMoreTokens())
            {
            String name = st.nextToken();
            
            int index = 0;
            int idx = name.lastIndexOf('|');
            if (idx > -1)
                {
                try
                {
                String disambiguator = name.substring(idx+1);
                name = name.substring(0, idx);

                index = new Integer(disambiguator).intValue();
                // Positive indices are shifted down by one, so b|2 gives b[1] and both b|1 and b|0
                // give b[0]; a/b|2/c becomes a[0].b[1].c.
                if (index > 0)
                    index--;
                foundIndexed = true;
                }
                catch (Exception e) {}
                }

                if (index < 0)
                    return null;
                if (index >= 0)
                    {
                    name += "[" + index + "]";
                    }
                
            if (index_path != null)
                index_path += "." + name;
            else
                index_path = name;
            }
            
        // Without at least one successfully parsed |n segment there is no indexed form, so a/b
        // gives null.
        if (foundIndexed == false)
            return null;

        if (index_path == null)
            return null;

        if (index_path.endsWith("[0]"))
            index_path = index_path.substring(0, 
                index_path.lastIndexOf("["));
                
        return index_path;
    }

    //---------------------------------------------------------------------------------------------
    //    Setting of data
    //---------------------------------------------------------------------------------------------

    public void removeValue()
        throws MException
    {
        // A failure recorded during resolution is rethrown, and a navigator standing on a node
        // with no data path has no value to remove.
        if (error!=null)
            throw error;
        if (remainingPath==null)
            throw new MException("AESDKJ-0438", name);

        // Only an existing key is removed; otherwise AESDKJ-0438 names the requested name.
        if (assoc.get(key)!=null)
            {
            assoc.remove(key);
            
            try {
            // The modified container is written back at its parent's position: data path a/b|2/c
            // maps to a[0].b[2].c, so setDataValue receives a[0].b[2], while a single segment c
            // replaces the whole node data through setData.
            String path = toDottedPath(remainingPath.toString());
            int lastDot = path.lastIndexOf('.');
            if (lastDot == -1)
               ((RepoObjectNode)node).setData(assoc);
            else
                {
                String parentPath = path.substring(0, lastDot);
                ((RepoObjectNode)node).setDataValue(parentPath, assoc);
                }
            }
        catch (RepoSecurityException e)
            {
            // Repository security failures map to AESDKJ-0513 and other repository failures to
            // AESDKJ-0439.
            throw new MNestedException("AESDKJ-0513", e);
            }
        catch (RepoException e)
            {
            throw new MNestedException("AESDKJ-0439", e);
            }             
            }
        else
            throw new MException("AESDKJ-0438", name);
    }
}
