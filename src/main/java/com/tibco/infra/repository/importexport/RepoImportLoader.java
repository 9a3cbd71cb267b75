/*
 * Parses an XML import document into a tree, walks that tree to pick out configuration elements,
 * and turns each one into repository associations, directory names, referenced directories and
 * global variables, which callers read through the getters after load. load runs three steps in a
 * fixed order: parseSource fills document, collectNodes fills namedAdoms from it, and convertNodes
 * turns namedAdoms into the result fields. While collecting, an element whose name an import
 * plugin claims goes to that plugin, and its output goes straight into the results. Elements in a
 * namespace ending in MessageBroker use per-kind converters, and all others use one default
 * converter. Nothing is cleared between calls to load, so each call adds to what earlier calls
 * gathered.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.xml.adom.Adom;
import com.tibco.xml.adom.Utilities;
import com.tibco.xml.adom.impl.DefaultAdom;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * factory that creates jvm objects for import primatives based on the import format
 *
 * @exclude
 */
 public class RepoImportLoader implements ImportExportPolicy {

    /**
     * Pairs an element name with its subtree so convertNodes can pick a converter by name;
     * instances are queued only by collectNodes.
     */
    private class NamedAdom {
        String mName;
        Adom mAdom;

        NamedAdom(String aName, Adom anAdom) {
            mName = aName;
            mAdom = anAdom;
        }

        String getName() {
            return mName;
        }

        Adom getAdom() {
            return mAdom;
        }
    }

   
    /**
     * Replaced with a fresh tree on every parseSource call.
     */
    private DefaultAdom document = null;
    /**
     * The only collection created up front; the result fields below stay null until their first
     * entry is added, so a getter returning null means none of that kind was found.
     */
    private ArrayList namedAdoms = new ArrayList();
    private ArrayList namedAssocs = null;
    private ArrayList repoDirs  =null;
    private Collection repoRefDirs = null;
    private HashMap globalVars = null;
    /**
     * Filled from the values of the plugin list element; a set, so a plugin named twice is
     * verified once.
     */
    private HashSet pluginNames = null;
    

    /**
     * Runs RepoPlugin.init per loader, before load can reach the RepoPlugin lookup in
     * importPlugin.
     */
    public RepoImportLoader() {
        RepoPlugin.init();
    }
    /**
     * parse the XML from the source and build the jvm
     * objects for the import primatives
     */
    public void load( final InputSource aSource )
        throws ImportFailureException
    {
        // Order matters: collectNodes needs document, and convertNodes only sees what collectNodes
        // queued.
        parseSource( aSource );
        collectNodes( document );
        convertNodes();
    }

    /**
     * @return the list<NamedAssoc> of all named Assocs in the configuration
     */
    public ArrayList getNamedAssocs() {
        return namedAssocs;
    }

    /**
     * @return the list<GlobalName> of all repo directories in the configuration
     */
    public ArrayList getRepoDirs() {
        return repoDirs;
    }
    
    /**
     * @exclude
     * @return the collection of all repo directories referenced by the converted nodes
     */
    public Collection getRepoRefDirs() {
        return repoRefDirs;
    }

    /**
     * @return the HashMap<String (name), String (value)> of all the global variables in the configuration
     */
    public HashMap getGlobalVars() {
        return globalVars;
    }
    
    private void parseSource( final InputSource aSource )
        throws ImportFailureException
    {
        document = new DefaultAdom();
        try {
            Utilities.parse(aSource,document);
        } catch (SAXException e) {
            // A SAXException wrapping EOF or IO gets a specific message; any other SAXException
            // is reported as a parse error.
            if (e.getException() instanceof EOFException) {
                throw new ImportFailureException(ImportFailureException.PARSE, "EOF found -- XML not valid" );
            } else if (e.getException() instanceof IOException) {
                throw new ImportFailureException(ImportFailureException.PARSE, "IO Error: " + e.getException() + " while reading" );
            } else {
                throw new ImportFailureException(ImportFailureException.PARSE, "XML parse error: " + e.getMessage() );
            }
        } catch (IOException e) {
            throw new ImportFailureException(ImportFailureException.PARSE, "IO Error: " + e.getMessage() + " while reading" );
        }
    }


    private void collectNodes( final Adom aNode )
        throws ImportFailureException {
        // The content iterator yields name and value in turn, so each pass calls next twice; the
        // loop relies on the entries coming in pairs.
        Iterator iter = aNode.getContent(null);
        while (iter.hasNext()) {
            // Interned so that the == checks against string literals below match; without intern
            // every comparison would fail.
            String nodeName = ((String) iter.next()).intern();
            Object nodeValue = iter.next();
            // Skips attributes and text entries; charAt(0) assumes a non-empty name.
            if (nodeName.charAt(0) == '@' || nodeName == "#text" || nodeName == "#value")
                continue;
            if (nodeValue instanceof Adom) {
                //check if the node name is reserved for plugin importer config node
                Object pluginNodes = importPlugin((Adom)nodeValue, nodeName);
                if(pluginNodes != null) {
                //plugin importer handles this node. now put the returned plugin object into list
                    appendPluginNodes(pluginNodes);
                    continue;
                }
                // These wrapper elements are descended into, so their children are collected at
                // the same level; for example, a foo element inside aeService inside repository is
                // queued as "foo".
                if (nodeName == "repository") {
                    collectNodes((Adom) nodeValue);
                } else if (nodeName == "aeService") {
                    collectNodes((Adom) nodeValue);
                } else if (nodeName == "aeSchema") {
                    collectNodes((Adom) nodeValue);
                } 
                else if(nodeName == "repoImportExportPlugins")
                    continue;
                else {
                    // Any other element is queued whole, without descending into it.
                    namedAdoms.add(new NamedAdom(nodeName,(Adom) nodeValue));
                }
            }
        }
    }

    /**
     * Returns true when the xmlns attribute ends with "MessageBroker", and false when the
     * attribute is absent.
     */
    private boolean isMessageBroker(Adom aNode) {

        String ns = aNode.getValue("@xmlns");
        if (ns == null)
            return false;
        return ns.endsWith("MessageBroker");
    }
    
    private void addRepoDir(GlobalName gn) {
        if (repoDirs == null)
            repoDirs = new ArrayList();
        repoDirs.add(gn);
    }


  private void addNamedAssoc(NamedAssoc assoc) {
        if (namedAssocs == null)
            namedAssocs = new ArrayList();
        namedAssocs.add(assoc);
    }

    private void convertNodes()
        throws ImportFailureException {
        if (namedAdoms == null)
            return;
        // Each converter kind is created on first need and reused for later nodes of that kind in
        // this call; reset is called before every use.
        ADOM2RepoConverter aCompatConfigConverter = null;
        ADOM2RepoConverter aCompatTemplatesConverter = null;
        ADOM2RepoConverter aCompatSessionConverter = null;
        ADOM2RepoConverter aCompatTransformationConverter = null;
        ADOM2RepoConverter aConverter = null;
        Object aResult = null;

        for (int i =0; i < namedAdoms.size(); i++) {
            NamedAdom na = (NamedAdom) namedAdoms.get(i);
            // Global variables are loaded here, and the node still goes on to the converter steps
            // below.
            if (na.getName().intern() == "globalVariables")
                loadGlobalVariables(na.getAdom());
            ADOM2RepoConverter converter = null;
            Adom aAdom = na.getAdom();
            String aName = na.getName().intern();
            // In this branch, names other than the four listed skip the node entirely, including
            // the referenced-directory step at the end of the loop.
            if( isMessageBroker( aAdom )) {                             
                if( aName == "transformation" ) {
                    if( aCompatTransformationConverter == null ) {
                        aCompatTransformationConverter = new MBTransform2RepoConverter();
                    }
                    converter = aCompatTransformationConverter;
                }
                else if( aName == "config" ) {
                    if( aCompatConfigConverter == null ) {
                        aCompatConfigConverter = new MBConfig2RepoConverter();
                    }
                    converter = aCompatConfigConverter;
                }
                else if( aName == "templates" ) {
                    if( aCompatTemplatesConverter == null ) {
                        aCompatTemplatesConverter = new MBTemplates2RepoConverter();
                    }
                    converter = aCompatTemplatesConverter;
                }
                else if( aName == "sessions" ) {
                    if( aCompatSessionConverter == null ) {
                        aCompatSessionConverter = new MBSession2RepoConverter();
                    }
                    converter = aCompatSessionConverter;
                }
                else
                    continue;
                
                // The converter fills this map with GlobalName keys and Assoc values.
                HashMap fileNameMap = new HashMap();
                converter.reset(aAdom,aName);
                converter.toDirOrAssoc(aAdom, aName, fileNameMap);

                GlobalName[] fileNames = new GlobalName[fileNameMap.size()];
                try {
                    // toArray into a GlobalName array throws ArrayStoreException if any key is
                    // some other type; that becomes an INTERNAL failure.
                    fileNameMap.keySet().toArray(fileNames);
                } catch (Exception e) {
                    throw new ImportFailureException(ImportFailureException.INTERNAL, e.toString());
                }
                for (int j=0;j<fileNames.length;j++) {

                    aResult =  fileNameMap.get(fileNames[j]);

                    // A single non-Assoc value ends the load with an exception; associations added
                    // before it stay in namedAssocs.
                    if (aResult instanceof Assoc)
                        addNamedAssoc(new NamedAssoc(fileNames[j].toString(),(Assoc) aResult));
                    else 
                        throw new ImportFailureException(ImportFailureException.INTERNAL, "returned HashMap value is not Assoc type " );
                }
            }
            else {
                if( aConverter == null ) {
                    aConverter = new DefaultAdom2RepoConverter();
                }
                converter = aConverter;
                converter.reset( aAdom, aName );
                aResult = converter.toAssoc(na.getAdom(), na.getName());
                // An Assoc is kept only when the converter reports a repository object name, and a
                // GlobalName becomes a directory; any other result skips the node before its
                // referenced directories are collected.
                if (aResult != null && aResult instanceof Assoc && converter.getRepoObjectName() != null)
                    addNamedAssoc(new NamedAssoc(converter.getRepoObjectName(),(Assoc) aResult));
                else if (aResult != null && aResult instanceof GlobalName)
                    addRepoDir((GlobalName)aResult);
                else
                    continue;
            }
            // collect the directories referenced by the converted node
            addRepoRefDir(converter.getRepoRefDirs() );
        }
    }


    /**
     * Takes either one String or a Collection; other non-null types are ignored. A HashSet, so
     * duplicate directories collapse.
     */
    private void addRepoRefDir(Object aName) {
        
        if( aName == null )
            return;
        if( repoRefDirs == null )
            repoRefDirs = new HashSet();
        if( aName instanceof String )
            repoRefDirs.add((String)aName );
        else if ( aName instanceof Collection)
            repoRefDirs.addAll( (Collection)aName);
  
    }

    /**
     * Only children named globalVariable are read; after attributes and text are skipped, any
     * remaining value that is not an element ends the load.
     */
    private void loadGlobalVariables(final Adom aNode)
        throws ImportFailureException {

        Iterator iter = aNode.getContent(null); 
        while (iter.hasNext()) {
            String nodeName = ((String) iter.next()).intern();
            Object nodeValue = iter.next();
            if (nodeName.charAt(0) == '@' || nodeName == "#text" || nodeName == "#value")
                continue;
            else if (nodeValue instanceof Adom) {
                if( nodeName == "globalVariable") {
                    loadGlobalVariable((Adom)nodeValue);
                }
                else 
                    new ImportFailureException(ImportFailureException.PARSE,
                        "getRepoGlobalVars: failed in getting expected <globalVariable> element");
            }
            else {
                throw new ImportFailureException(ImportFailureException.INTERNAL,
                    "getRepoGlobalVars: expected value is not Adom type");
            }    
        }

    }
    /**
     * Takes the last name and value entries found; both are cast to String, so an element in
     * either place raises ClassCastException. A later variable with the same name overwrites the
     * earlier one in globalVars.
     */
    private void loadGlobalVariable(final Adom aNode)
        throws ImportFailureException {
        
 
        String name = null;
        String value=null;

        Iterator iter = aNode.getContent(null);
        while (iter.hasNext()) {
            String nodeName = ((String) iter.next()).intern();
            Object nodeValue = iter.next();
            if (nodeName == "name")
                name = (String)nodeValue;
            else if (nodeName == "value")
                value = (String)nodeValue;
        }
        // Both parts are required; either one missing fails the whole import.
        if (name == null || value == null) {
            throw new ImportFailureException(ImportFailureException.PARSE, "getRepoGlobalVar: missing name and value attributes");
        }
        if (globalVars == null)
            globalVars = new HashMap();
        globalVars.put(name, value);
    }

    //make sure all plugins that are used during import compatible
    private boolean readPlugins(Adom aNode) 
        throws ImportFailureException{

        // Collects plugin names from the repoImportExportPlugins child if present, then checks
        // them; it returns true or throws.
        Adom pluginsNode = aNode.getAdom("repoImportExportPlugins");
        if(pluginsNode != null)
            collectPluginNames(pluginsNode);
        return verifyPlugins();
    }
    
    /**
     * Only the values are used as plugin names; the element names of the pairs are not checked.
     */
    private void collectPluginNames(Adom pluginsNode)  {

        Iterator iter = pluginsNode.getContent(null);
        while (iter.hasNext()) {
            String nodeName = ((String) iter.next());
            Object nodeValue = iter.next();
            if(pluginNames == null)
                pluginNames = new HashSet();
            pluginNames.add((String)nodeValue);
        }  
    }
    
    /**
     * Every collected name must resolve to a default plugin instance; the first one that does not,
     * in set iteration order, throws.
     */
    private boolean verifyPlugins()
        throws ImportFailureException {
        if (pluginNames != null) {
            String[] nameArray = new String [pluginNames.size()];
            pluginNames.toArray(nameArray); 
            for (int i =0; i < nameArray.length; i++) {
                if(RepoPlugin.getDefaultPluginInstance(nameArray[i]) == null ) {
                    String errMsg = nameArray[i] + 
                        "is used during export, but no compatible class can be used during import" +
                        "(either no such class or class verison incompatible)";
                   
                    throw new ImportFailureException(ImportFailureException.INTERNAL,
                    errMsg);
                }
            } 
        }
        return true;
    }

    /**
     * Returns null when no import plugin is registered for nodeName, or when the plugin returns
     * null, and collectNodes then handles the node itself. A registered instance of the wrong
     * type, or a plugin that throws, fails the import.
     */
    private Object importPlugin(final Adom aNode, String nodeName)
        throws ImportFailureException {
        
        Object importedObj = null;
        Object aPluginInstance = RepoPlugin.getImportPluginInstance(nodeName);
        if (aPluginInstance != null) {
            ImportExportTransformer aTransformer =
                (ImportExportTransformer) ((aPluginInstance instanceof ImportExportTransformer) ? aPluginInstance : null);
            if (aTransformer != null) {
                try {
                    importedObj = aTransformer.pluginImport(aNode, nodeName);
                } catch (Exception ee) {
                    if (RepoImport.toolsPrintStackTrace.on)
                                   RepoImport.toolsPrintStackTrace.trace(ee);
                    throw new ImportFailureException(ImportFailureException.INTERNAL,
                        "pluginImport() method throws exception: " + ee.toString());
                }
            } else {
                throw new ImportFailureException(ImportFailureException.INTERNAL,
                    "plugin instance is not ImportExportTransformer type");
            }
        }
        return importedObj;
    }


    /**
     * Accepts a GlobalName, a GlobalName array, or a HashMap keyed by GlobalName; in the map, a
     * null value marks a directory and an Assoc value a named association. For example, {A to
     * null, B to an Assoc} adds directory A and association "B".
     */
    private void appendPluginNodes(Object pluginNodes)
        throws ImportFailureException {

        if (pluginNodes instanceof GlobalName) {
            addRepoDir((GlobalName)pluginNodes);
        }
        else if (pluginNodes instanceof GlobalName[]) {
            GlobalName[] dirNames = (GlobalName[])pluginNodes;
            for (int i =0; i < dirNames.length; i++)
                addRepoDir(dirNames[i]);
        }
        
        else if (pluginNodes instanceof HashMap) {
            // Any other return type from the plugin fails the import with the final else below.
            HashMap tempMap = (HashMap)pluginNodes;
            GlobalName[] fileNames = new GlobalName[tempMap.size()];
            try {
                tempMap.keySet().toArray(fileNames);   

            } catch (Exception e) {
                throw new ImportFailureException(ImportFailureException.INTERNAL, "appendPluginNodes(): returned HashMap key is not globalName type " + e.toString());
            }
            for (int j =0; j < fileNames.length; j++) {
                Object aResult =  tempMap.get(fileNames[j]);
                if (aResult == null) {
                    addRepoDir(fileNames[j]);
                } else {
                    if (aResult instanceof Assoc)
                        addNamedAssoc(new NamedAssoc(fileNames[j].toString(),(Assoc) aResult));
                    else 
                        throw new ImportFailureException(ImportFailureException.INTERNAL, "appendPluginNodes(): returned HashMap value is not Assoc type " );
                }
            }
        }
        else {
            throw new ImportFailureException(ImportFailureException.INTERNAL, "appendPluginNodes(): wrong returned plugin object type");
        }
    }
 

     /**
      * Registered once, when the class is loaded, under the "ImportExportAPI" trace name.
      */
     static RepoTraceType mImportLoaderTrace = new RepoTraceType("ImportExportAPI");
     static {
        RepoTrace.register(mImportLoaderTrace);
     }
}
