/*
 * Maps global variable files ("defaultVars.substvar") between XML and repository assocs, one
 * "globalVariable" entry per variable. Loading runs map, the inherited XML loader and then
 * prepareAssocFromXML, which prefixes names from nested folders, turns project references into
 * remote references and decrypts password values; prepareAssocToXML reverses the reference and
 * password steps before writing. getAll gathers one folder's variables and fills in their
 * properties from the stored file, using property names read once from the repository type schema
 * and kept in a static field shared by all instances.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.tool.URL2RemoteRefTool;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;
import com.tibco.xml.schema.SmDataComponent;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.channel.SchemaModelProvider;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public class GSVMapper extends NodesMapper {
	protected static final String GROUPING_GLOBALVALS = "globalVariables";
	protected static final String GROUPING_GLOBALVAL = "globalVariable";
	protected static final String SUBSTITUTION_VAR_TYPE="substvar";
	protected static final String DEFAULT_VAR_DIRECTORY="defaultVars";
	protected static final String DEFAULT_VAR_FILE="/defaultVars.substvar";

	
	public GSVMapper() {
	}

   @Override
protected Assoc getAll(Assoc assoc, MapperContext context)
			throws ObjectRepoException {
		GlobalName gn = ((ObjAssoc)assoc).getName();
		ObjAssoc objAssoc=new ObjAssoc(gn);
		int j;
		// The file's global name is built from the local path of the URI that globalNameToUri
		// gives, so the stored file is fetched and marked visited before the folder's variables
		// are gathered.
		String uri=globalNameToUri(gn,context);
		VPath path=new VPath(uri);
		GlobalName fileName=new GlobalName("/"+path.getLocalPath());
		Assoc fileAssoc=context.get(fileName);
		context.markVisited(fileAssoc);
		HashMap globalVariables=null;
		if (fileAssoc instanceof ObjAssoc) {
			/*
			 * We cache the globalVariableNames, as they will rarely change.
			 */
			loadGlobalVariableNames(assoc,context);
			globalVariables=toGlobalVariableMap((ObjAssoc)fileAssoc);
		}
		// Each variable found in the same folder is appended in iteration order; when the stored
		// file has an entry with the same name, its non-null properties from the third schema name
		// on overwrite the variable's.
		for(Iterator iter=context.getGSVInSameDir(gn);iter.hasNext();){
			ObjAssoc ofile=(ObjAssoc)iter.next();
			Object o=ofile.get(GROUPING_GLOBALVAL);
			// If the file is not an ObjAssoc, or has no entry for the name, the variable is
			// appended unchanged. Properties the entry lacks are not added.
			if (null!=globalVariables && null!=globalVariableNames && o instanceof Assoc) {
				Assoc x=(Assoc)globalVariables.get((String)((Assoc)o).get("name"));
				if (null!=x) {
					for(j=2;j<globalVariableNames.length;j++){// skip the first two properties
						Object v=x.get(globalVariableNames[j]);
						if (null!=v) ((Assoc)o).put(globalVariableNames[j],v);
					}
				}
			}
			objAssoc.append(GROUPING_GLOBALVAL,o);
		}
		return objAssoc;
	}

	public String globalNameToUri(GlobalName gn, MapperContext context) {
		StringBuffer gsv=new StringBuffer();
		gsv.append(DEFAULT_VAR_DIRECTORY);
		// A top-level name gives "defaultVars/defaultVars.substvar#globalVariables"; a deeper
		// parent whose string is "p" is escaped and inserted, giving
		// "defaultVars/p/defaultVars.substvar#globalVariables".
		if(gn.getParent().depth()>0){
			gsv.append('/').append(MapperUtilities.escape(gn.getParent().toString(),"#<>\"|\\:*?",false));
		}
		gsv.append(DEFAULT_VAR_FILE).append('#').append(GROUPING_GLOBALVALS);
		return gsv.toString();
	}

	public Assoc map(InputStream isXMLDocument, String initialUri, MapperContext context)
			throws ObjectRepoException {
	    if(isXMLDocument==null){
	       	throw new NotAllowedException("Input stream should not be null.");
	    }
	    // A missing URI is treated as the top-level file, so no folder prefix is added to names.
	    if(null==initialUri) {
	    	initialUri=DEFAULT_VAR_FILE;
	    }
		return callPrepareAssocFromXML(getAssocXMLLoader().load(isXMLDocument, context,this,initialUri),context,initialUri);
	}

	/** Specifically to prepare assoc, call the preparerFromXML provided by mapper developer.
	 * 
	 * @param input
	 * @param context
	 * @param uri
	 * @return
	 */
	protected Assoc prepareAssocFromXML(Assoc input,MapperContext context,String uri) throws ObjectRepoException{
		int count=input.getCount();
		for(int i=0;i<count;i++) {
			AssocPair pair=input.getNth(i);
			Assoc a=(Assoc)pair.getValue();
			AssocPair nAP=a.getNth("name",0);
			String n=(String)nAP.getValue();
			String old=n;
			/**
			 * Only for nested substvar file, need to prepend the nested path
			 * as names are in relative path.
			 */
			int firstoccurance=uri.indexOf("defaultVars");
			int lastoccurance=uri.lastIndexOf("defaultVars");
			if (lastoccurance>firstoccurance+defaultVarsLength+1)
			{
				n=uri.substring(firstoccurance+defaultVarsLength, lastoccurance)+n;
				if (n.startsWith("/")) {
					n=n.substring(1);
				}
			}			
			nAP.setValue(n,AssocPair.strName);
			if(n.startsWith("projectID/")) {
				AssocPair v=a.getNth("value",0);
				n=URL2RemoteRefTool.ConvertToRemoteReference((String)v.getValue());
				if(n!=null && n.startsWith(TIBCR_PREFIX)){//only tibcr needs to remove the scheme
					n=n.substring(TIBCR_PREFIX.length());
				}
				v.setValue(n,AssocPair.strName);
			}
			Object typeObject=a.get("type");
			if (typeObject instanceof String) {
				String type=(String)typeObject;
				if(null!=type && type.equals("Password")) {
					AssocPair v=a.getNth("value",0);
					if(v!=null && v.getValue() instanceof String){
						String t=(String)v.getValue();
						char[] passarray;
						// Values starting with "#!" are taken as encrypted; if decryption fails
						// the text is kept as read, and entities are unescaped only after
						// decryption and only when an ampersand is present.
						if(t!=null&&t.startsWith("#!")){
							try {
								passarray=ObfuscationEngine.decrypt(t);
								t=new String(passarray);
								if(t.indexOf("&")>=0){//&gt;&lt;&amp;
									t=unescape(t);
								}
							} catch (AXSecurityException e) {
							}
						}
						v.setValue(t,AssocPair.strName);//decrypt the password
					}
				}
			}
			// The inserted value is the name as read, before any folder prefix.
			if(a.getCount()>2){ 
				//the old DE would escape the name and make the second name pair
				//used as the actual name, it is important to switch them back.
				a.insert("name",old,1);
			}
		}
		return input;
	}
	
	/**
	 * Replaces the five predefined XML entities; null gives the empty string.
	 */
	protected String unescape(String key){
		if(key==null){
			return "";
		}
		key=key.replace("&amp;","&");
		key=key.replace("&lt;","<");
		key=key.replace("&gt;",">");
		key=key.replace("&quot;","\"");
		key=key.replace("&apos;","'");
		return key;
	}
	
	/** Specifically to prepare assoc, call the preparerToXML provided by mapper developer.
	 * 
	 * @param input
	 * @param context
	 * @return
	 */
	protected Assoc prepareAssocToXML(Assoc input,MapperContext context) throws ObjectRepoException{
		int count=input.getCount();
		for(int i=0;i<count;i++) {
			AssocPair pair=input.getNth(i);
			Assoc a=(Assoc)pair.getValue();
			AssocPair nAP=a.getNth("name",0);
			String n=(String)nAP.getValue();
			if(n.startsWith("projectID/")) {
				AssocPair v=a.getNth("value",0);
				n=(String)v.getValue();
				if(n!=null && !n.startsWith(TIBCR_PREFIX)){//only tibcr needs the scheme
					n=TIBCR_PREFIX+n;
				}
				n=URL2RemoteRefTool.ConvertToURLFromRemoteReference(n);
				v.setValue(n,AssocPair.strName);
			}
			Object typeObject=a.get("type");
			if (typeObject instanceof String) {
				String type=(String)typeObject;
				if(null!=type && type.equals("Password")) {
					AssocPair v=a.getNth("value",0);
					if(null!=v && v.getValue() instanceof String){
						String t=(String)v.getValue();
						// Values already starting with "#!" are left as they are, so a value saved
						// twice is not encrypted twice; a failure to encrypt aborts with
						// OperationFailedException.
						if(t!=null&&!t.startsWith("#!")){
							try {
								t=ObfuscationEngine.encrypt(t.toCharArray());//encrypt the password
							} catch (AXSecurityException e) {
								throw new OperationFailedException("Failed in encrypting password", null, e);
							}
						}
						v.setValue(t,AssocPair.strName);//encrypt the password
					}
				}
			}
		}
		return input;
	}

	
	private void loadGlobalVariableNames(Assoc assoc, MapperContext context)
			throws OperationFailedException {
		// The names are loaded once for all instances; if the schema or its "globalVariable"
		// components are missing, the field stays null, later calls try again, and getAll skips
		// the property merge.
		if(globalVariableNames==null){
			SchemaModelProvider smp=context.getSchemaModelProvider();
			SmSchema schema=null;
	
			try {
				schema = smp.getSchema(REPO_TYPES_NAMESPACE);
			    if(null!=schema){
			        HashMap all=MetaDataAccessHelper.getArrayOfComponents(schema);
                    SmDataComponent[] globalVariables=(SmDataComponent[])all.get(GROUPING_GLOBALVAL);
                    if(null!=globalVariables) {
                    	globalVariableNames=new String[globalVariables.length];
                        for(int i=0;i<globalVariableNames.length;i++) {
                    		globalVariableNames[i]=MetaDataAccessHelper.getName(globalVariables[i]);
                    	}
                    }
			    }
			} catch (Exception e) {
				throw new OperationFailedException("Failed in loading schema NAMESPACE_REPO", null, e);
			}
		}
	}
	/**
	 * Indexes the file's "globalVariable" entries by their "name"; for a repeated name the last
	 * entry wins.
	 */
	private HashMap toGlobalVariableMap(ObjAssoc oassoc) {
		int count=oassoc.getCount(GROUPING_GLOBALVAL);
		HashMap result=new HashMap(count);
		for(int i=0;i<count;i++) {
			AssocPair pair=oassoc.getNth(GROUPING_GLOBALVAL,i);
			if (pair instanceof AssocPair) {
				Assoc a=(Assoc)pair.getValue();
				result.put((String)a.get("name"),a);
			}
		}
		return result;
	}
    /**
     * Eleven, the length of "defaultVars", used to find where the text after its first occurrence
     * begins.
     */
    private static final int defaultVarsLength="defaultVars".length();
	private static final String TIBCR_PREFIX = "tibcr://";
	private static final String REPO_TYPES_NAMESPACE = "http://www.tibco.com/xmlns/repo/types/2002";
	/**
	 * Property names of a global variable entry in schema order; getAll skips the first two when
	 * merging.
	 */
	private static String [] globalVariableNames;
}
