/*
 * Imports users, roles, super-role membership and access control lists from an XML file into a
 * named domain's authorization and administration domains. The constructor parses and checks the
 * command line, optionally reading user, password and key from a properties file. doImport then
 * confirms that the caller is in the super role, parses the XML with external entities turned off,
 * and runs the user, role, super-role and ACL phases against one mutable authorization domain,
 * which is committed only at the end. Several instance maps carry unresolved work between phases:
 * user role names, child-to-parent role paths, member roles not yet found, ACL roles not yet
 * found, and renamed roles. The follow-up passes that drain these maps must run after every role
 * has been imported. Fatal problems go through exit, which throws IllegalArgumentException with an
 * exit code for main; recoverable ones are logged and raise highestErrorState.
 */
package com.tibco.pof.util;

import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.authorization.ACL;
import com.tibco.pof.authorization.AccessControlList;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CookieCredential;
import com.tibco.pof.authorization.Credential;
import com.tibco.pof.authorization.InvalidCredentialException;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.RetrievableCredential;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.RoleMembershipConfig;
import com.tibco.pof.authorization.RoleMembershipDescriptor;
import com.tibco.pof.authorization.SuperRole;
import com.tibco.pof.authorization.User;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.authorization.UserNameTracker;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.impl.RoleImpl;
import com.tibco.pof.authorization.impl.UserImpl;
import com.tibco.pof.authorization.plugin.CustomRoleMembershipConfig;
import com.tibco.pof.authorization.plugin.StandardRoleMembershipConfig;
import com.tibco.pof.entity.AbstractChildEntity;
import com.tibco.pof.entity.AbstractEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityRuntimeException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.PrettyEntityImporter;
import com.tibco.pof.entitystore.dom.PrettyDomEntityInputStream;
import com.tibco.pof.log.Logger;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Crypto;
import com.tibco.security.ObfuscationEngine;
import com.tibco.sdk.tools.MTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All import state lives in instance fields, so one instance serves exactly one run: main builds
 * it from the arguments and calls doImport once.
 */
public class ImportDomainSecurity {
	
	// ------------------------------------
	// Constructors and setup
	// ------------------------------------
	public ImportDomainSecurity( String [] args )
	{
		// parseArgs can already end construction through exit (no arguments, help, or an option
		// with no value), and that exception leaves the constructor before importAgent is assigned
		// in main, which then reads the static sExitCode.
		parseArgs(args);
		
		// The domain is set only when -domain was given; when it is missing, validate reports it
		// below and the constructor exits before the second setDomainName call.
		if( null != mDomainName ){
			SystemEnvironment.setDomainName(mDomainName);
		}
		
		// A failure to create or install the log file's tracer is swallowed, and the run goes on
		// without it.
		try {
			MTrace logger = Logger.getMTrace("ImportDomainSecurity.log");
			Logger.setLogger( logger );
		}
		catch (Exception ex) {}
		
		// validate leaves errCode at -2 for a missing or unreadable file and at 0 for missing
		// arguments, so the process ends with -2 or -1; exit always throws, so the line after this
		// block runs only for valid arguments.
		if(!validate()) {
			exit(null, 0 != errCode ? errCode : -1);
		}

		SystemEnvironment.setDomainName(mDomainName);

	}

    /**
     * Runs from validate after parseArgs, so entries in the -cred properties file override -user,
     * -pw and -encryptKey from the command line; an absent entry leaves the earlier value in
     * place, and nothing happens when -cred was not given.
     */
    protected void handleCredFile(){
        if( null == mCred ){
            return;
        }
        try {
            //Create properties object to read in the credentials file
            Properties props = new Properties();
            //Create a FileInputStream to read the correct properties file
            FileInputStream fs = new FileInputStream(mCred);
            //Read in and load credentials file with its containing properties.
            props.load(fs);
            // The keys read are "user", "pw" and "encryptKey"; any other entries in the file are
            // ignored.
            String tmpUser = props.getProperty( "user" );
            String tmpPW = props.getProperty( "pw" );
            String tmpEKey = props.getProperty("encryptKey");
            if( null != tmpUser ){
                mUser = tmpUser;
            }
            if( null != tmpPW ){
                // A "#!"-prefixed pw is passed through ConvertText.convertFrom; if that call
                // throws, the text is kept as given, prefix included, and authentication later
                // uses it literally.
                if( tmpPW.startsWith("#!") ){
                    try{
                        mPwd = new String( ConvertText.convertFrom( tmpPW ) );
                    }catch (Exception e1){
                        mPwd = tmpPW;
                    }
                }
                else{
                    mPwd = tmpPW;
                }
            }
            // An empty encryptKey entry is skipped so the modulo below never divides by zero. The
            // key bytes are repeated to fill exactly 24 bytes: for "abcd", index 9 takes bytes[9 %
            // 4] = 'b', giving "abcdabcd..."; a key longer than 24 bytes keeps only its first 24.
            // getBytes uses the platform charset.
            if( null != tmpEKey && !tmpEKey.equals("")){
                mEncryptKey = new byte[24];
                byte [] tmpEKeyBytes = tmpEKey.getBytes();

                for(int index = 0; index < 24; index++){
                    mEncryptKey[index] = tmpEKeyBytes[index % tmpEKeyBytes.length];
                }
            }
            // On an IOException the fields keep their command-line values, so validate then
            // reports whichever of user or password is still missing.
            fs.close();
        } catch(IOException e) {
            Logger.getLogger().debug( "errorRole", LOG_CATEGORY,
                    Logger.getExceptionStackTrace( e ), null );
        }
    }

	/**
	 * Every missing-argument error is printed and logged before returning, so a user sees all of
	 * them in one run; the import file is examined only once all arguments are present.
	 */
	public boolean validate() throws IllegalArgumentException
	{
		boolean retval = true;
		if( null == mDomainName ){
			Logger.getLogger().debug( "errorRole", LOG_CATEGORY,
										"Missing Domain Name", null);
			System.err.println("Missing Domain Name");
			retval = false;
		}
		// Passing -noUsers, -noRoles and -noACLs together leaves no phase to run, which is
		// rejected here.
		if( !mUseUsers && !mUseRoles && !mUseACLs){
			Logger.getLogger().debug( "errorRole", LOG_CATEGORY,
					"Must specify at least one of users, roles or ACLs to import", null);
			System.err.println("Must specify at least one of users, roles or ACLs to import");
			retval = false;
		}

        // Called between the flag checks and the user and password checks, so a credentials file
        // can supply both before they are tested for null.
        handleCredFile();

		if( null == mUser ){
			Logger.getLogger().debug( "errorRole", LOG_CATEGORY,
    										"Must specify user", null);
			System.err.println("Must specify user");
			retval = false;
		}
		if( null == mPwd ){
			Logger.getLogger().debug( "errorRole", LOG_CATEGORY,
										"Must specify password", null);
			System.err.println("Must specify password");
			retval = false;
		}
		if( null == mFileName ){
			Logger.getLogger().debug( "errorRole", LOG_CATEGORY,
										"Must specify file with security data to import", null);
			System.err.println("Must specify file with security data to import");
			retval = false;
		}
		
		// showUsage makes the constructor's exit call print the usage text; errCode stays 0 here,
		// so the process ends with -1.
		if( !retval ){
			showUsage = true;
			return false;
		}
		
		// Existence is tested before readability, so a missing file yields only the "does not
		// exist" message; both cases set errCode to -2 and do not show usage.
		File f = new File( mFileName );
		if( !f.exists() ){
			Logger.getLogger().debug( "errorRole", LOG_CATEGORY,
										"File "+mFileName+" does not exist", null);
			System.err.println("File "+mFileName+" does not exist");
			errCode = -2;
			retval = false;
		}
		else if( !f.canRead() ){
			Logger.getLogger().debug( "errorRole", LOG_CATEGORY,
										"Can not read file "+mFileName, null);
			System.err.println("Can not read file "+mFileName);
			errCode = -2;
			retval = false;
		}

		return retval;
	}

	/**
	 * Verifies that the user passed as an argument is being authenticated and is an authorized admin.
	 * Attempts to log into the AuthorizationDomain and match the user's credentials; if this fails,
	 * the tool exits with "Invalid user or password". If the login attempt is successful, this checks
	 * that the user is a super user, if not this method will return false.
	 *
	 * @return true if user is a domain administrator, false otherwise.
	 */
	protected boolean isAdminUser() {
        boolean retval = false;
        // The same UserContext serves as the login for AuthorizationDomain.instance and as the
        // source of the credential that the stored credentials are compared against.
        AuthenticationContext authCtx = new UserContext( mUser, mPwd.toCharArray());
        AuthDomain authDom = null;

		try{
			try {
				authDom = AuthorizationDomain.instance(authCtx);
				RetrievableCredential rc = authCtx.getCredential();
				boolean validPw = false;
				// The password is checked explicitly: the user is looked up by name, and any one
				// of its stored credentials that matches the context's credential is enough. An
				// unknown user or no match throws into the catch below.
				User tmpUser = authDom.getUserByName(mUser);
				if( null != tmpUser ){
					Iterator<Credential> ita = tmpUser.getCredentials().iterator();
					while( ita.hasNext() ) {
						Credential credential = ita.next();
						if( credential.matchCredential(rc) ){
							validPw = true;
							break;
						}
					}
				}

				if( !validPw ){
					throw new RuntimeException( "Authentication failed" );
				}
			}
			catch (Exception e) {
				// exit always throws, so the super-role check runs only after a match; the finally
				// block still destroys the domain if it was obtained before the failure.
				exit("Invalid user or password", 1);
			}

			try{
				// Membership is decided by asking the super role to authorize the context; any
				// exception during that check is treated as "not an administrator" rather than an
				// error.
				retval = authDom.getSuperRole().isAuthorized(authCtx, null);
			}
			catch (Exception e) {
				return false;
			}
        }
		finally{
			// The domain is released on every path, including the exception thrown by exit and the
			// early return.
			if( null != authDom ){
				authDom.destroy();
			}
		}

		return retval;
	}
	
	// ------------------------------------
	// Business logic
	// ------------------------------------
	public static void main(String [] args)
	{
		// Kept null until the constructor returns, so the catch can tell a failed construction
		// from a failed import and choose the exit code source accordingly.
		ImportDomainSecurity importAgent = null;

		try{
			importAgent = new ImportDomainSecurity( args );
			importAgent.doImport();
			
			//Destroy the auth domain to allow things to shut down cleanly.
			AuthorizationDomain.instance().destroy();
			// Completion is reported even when errors were logged; the severity reached is then
			// reported separately.
			Logger.getLogger().debug( "infoRole", LOG_CATEGORY, "Completed import", null );
		    System.out.println( "Completed import" );
		    
		    // highestErrorState only moves upward from debugRole, so errorRole wins over warnRole,
		    // and debugRole means neither level was recorded.
		    if(importAgent.getHighestErrorState().equals("errorRole")){
				System.out.println( "There were errors.  Please check ImportDomainSecurity.log for more details" );				
			}
			else if(importAgent.getHighestErrorState().equals("warnRole")){
				System.out.println( "There were warnings.  Please check ImportDomainSecurity.log for more details" );				
			}			
		}
		catch( IllegalArgumentException iae ){
			// Help and an empty command line exit with 0 and print no failure message. Errors
			// inside doImport's main try end as 1, because doImport overwrites the code set by
			// exit there; a bad file argument ends as -2.
			int errCode = null == importAgent ? sExitCode : importAgent.errCode;
			if( errCode != 0 ){
				System.out.println( "Import failed.  See ImportDomainSecurity.log for more details" );				
				Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
											Logger.getExceptionStackTrace( iae ), null );
			}
			System.exit( errCode );
		}
		catch( Exception ex ){
			System.out.println( "Import failed.  See ImportDomainSecurity.log for more details" );
			System.out.println( "   "+ex.getMessage() );
			Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
                                        Logger.getExceptionStackTrace( ex ), null );
			//Destroy the auth domain to allow things to shut down cleanly.
			AuthorizationDomain.instance().destroy();
			System.exit( -1 );
		}
		// Reached after success only, so it exits with status 0.
		System.exit(0);
	}   
	
	/**
	 * Requires the caller to be in the super role, then runs the import phases in a fixed order
	 * against one mutable authorization domain and commits it, plus the administration domain when
	 * ACLs are imported, only after every phase has finished.
	 */
	public void doImport() throws IOException, SAXException, ParserConfigurationException, EntityInvalidSyntaxException{
		// A caller outside the super role ends the run with exit code 1 before the data file is
		// opened.
		if(!isAdminUser()) {
			Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
										ResourceManager.getMessage("Error.ImportDomainSecurity.POFUTIL-00023"), null);
			exit(ResourceManager.getMessage("Error.ImportDomainSecurity.POFUTIL-00023"), 1);
		}
		
		// If the parser does not support one of these feature names, setFeature throws
		// ParserConfigurationException and the run ends through main's generic catch with -1.
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs from the imported file
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
				
		FileInputStream inStream = new FileInputStream( new File( mFileName ) );
        InputSource is = new InputSource( inStream );
        Document doc = builder.parse(is);
        
        // Every phase reads from this root element and only processes elements that are its direct
        // children.
        Element docElm = doc.getDocumentElement();
        
        MutableAuthDomain authDom = null;
        MutableAdminDomain adminDom = null;
        
        try{
        	// The one mutable domain is shared by users, roles, the super role and the ACL phase,
        	// so later phases see roles created earlier before anything is committed.
        	authDom = AuthorizationDomain.getMutableDomain( new UserContext( mUser, mPwd.toCharArray() ) );
                	
        	if( mUseUsers || mUseRoles ){
        		// Runs before any user is read, so a file whose key hash does not match the given
        		// key stops the import before anything changes.
        		validateEncryptKey(docElm);
        		if( mUseUsers ){
        			try{
        				// An IllegalArgumentException from the user phase, such as a password that
        				// does not decrypt as expected, ends the whole run; the outer catch then
        				// resets the code to 1.
        				importUsers( docElm, authDom );
        			}
        			catch( IllegalArgumentException iae ){
        				Logger.getLogger().debug( "errorRole", LOG_CATEGORY, iae.getMessage(), null );
        				exit( iae.getMessage(), 22 );
        			}
        		}
        		// The super role's membership is applied after the ordinary roles, using the same
        		// authorization domain.
        		if( mUseRoles ){
        			importRoles( docElm, authDom );
        			importSuper( docElm, authDom );
        		}

        		// These passes depend on order: addMissingRoles retries member roles that could
        		// not be found while roles were imported in sorted order, addUsersToRoles applies
        		// the role names read with each user, completeACLS retries ACL roles that were
        		// missing, and revertRenamedRoles runs last because the earlier passes look roles
        		// up by their imported names.
        		addMissingRoles(authDom);
        		
        		// mUserRoles is only filled by readUser, so this pass is skipped when users are
        		// not imported.
        		if( mUseUsers && !mUserRoles.isEmpty() ){
        			addUsersToRoles(authDom);
        		}
        		
        		if(!incompleteACLList.isEmpty()){
        			completeACLS(authDom);
        		}
        		
        		revertRenamedRoles( authDom );
        	}
        
        	
        	
        	// The administration domain is given the uncommitted authorization domain, so ACL role
        	// lookups see roles created by this run.
        	if( mUseACLs ){
        		try{
        			adminDom = AdministrationDomain.getMutableDomain(  new UserContext( mUser, mPwd.toCharArray() ) );
        			adminDom.setAuthorizationDomain( authDom );
        			// importACLs reports false when some roles used by ACLs were missing, which
        			// only adds a warning on stderr; missing roles are also logged individually.
        			boolean allRoleFound = importACLs( docElm, adminDom, authDom );
        			if( !allRoleFound ){
        				System.err.println( "Warning:  Some roles used by ACLs did not exist in domain.  Check log for details" );
        			}
        		}
        		catch( IllegalArgumentException iae ){
        			Logger.getLogger().debug( "errorRole", LOG_CATEGORY, iae.getMessage(), null );
        			exit( iae.getMessage(), 22 );
        		}
        	}
        	
        	// The authorization domain is committed before the administration domain; setting each
        	// reference to null after commit keeps the finally block from destroying a committed
        	// domain.
        	if( null != authDom ){
        		authDom.commitAndDestroy();
        		authDom = null;
        	}
        	
        	if( null != adminDom ){
        		adminDom.commitAndDestroy();
        		adminDom = null;
        	}
        }
        catch( IllegalArgumentException iae ){
			// Every IllegalArgumentException that escapes this try, including those from exit with
			// code 22, leaves doImport with errCode 1, so main exits with status 1.
			errCode = 1;
			throw iae;
        }
        finally{
        	// Only domains that were not committed are still referenced here, so their pending
        	// changes are discarded when any phase threw.
        	if( null != authDom ){
        		authDom.destroy();
        	}
        	if( null != adminDom ){
        		adminDom.destroy();
        	}
        }  
		
	}
	
	/**
	 * Checks that the -encryptKey value matches the file's single keyHash element. The outcomes
	 * are: no keyHash and no key returns; no keyHash with a key, more than one keyHash, a key
	 * required but not given, or a keyHash without a value attribute each throw. Otherwise the
	 * stored value is decrypted with the key and must equal the key's own text, or "Invalid key"
	 * is thrown.
	 */
	private void validateEncryptKey(Element docElm) {
		NodeList keyHashs =  docElm.getElementsByTagName("keyHash");

		// getElementsByTagName searches the whole document, so a keyHash element anywhere counts
		// toward the total.
		final  
		int    len = (keyHashs != null) ? keyHashs.getLength() : 0;
		
		if(len == 0){
			if(mEncryptKey == null){
				return;	//No encrypt key, we won't be trying to decrypt anything later on anyways
			}
			throw new IllegalArgumentException( "No encrypt key in data" );
		}
		else{
			if(len > 1)
				throw new IllegalArgumentException( "Data file is corrupt, multiple encryption key hash values specified" );

			if(null == mEncryptKey)	//Encryption required
				throw new IllegalArgumentException( "Encryption key required" );
			
			String keyHash=null;
			Node tmp = keyHashs.item(0).getAttributes().getNamedItem("value");
			if(tmp != null){
				keyHash =  tmp.getNodeValue();
			}
			else{
				throw new IllegalArgumentException( "No encrypt key in data" ); 
			}
			
			// The comparison string is built from the 24 expanded key bytes with the platform
			// charset, so the stored hash must decrypt to the expanded key, not the key as typed.
			String encryptKeyStr=new String(mEncryptKey);
			char[] encryptKeyChars=new char[mEncryptKey.length];
			for( int i=0; i<mEncryptKey.length; i++)
				encryptKeyChars[i]=(char)mEncryptKey[i];
						
			String tmpStr=null;
			try{
				//Decode keyHash with provided key and compare to provided key
				tmpStr = new String(Crypto.undo(keyHash, ExportDomainSecurity.sAlgorithm, mEncryptKey));
				if(tmpStr.equals(encryptKeyStr)){
					return;
				}
			}
			catch(AXSecurityException ex){
                // A decryption failure prints its stack trace and falls through to the same
                // "Invalid key" exception as a mismatch.
                ex.printStackTrace();
			}                                   
			throw new IllegalArgumentException( "Invalid key" );
		}	
	}

	/**
	 * Restores the names of roles that importRole found through their synchronized group GUID and
	 * renamed to the imported name, so those roles are committed with their previous names. Each
	 * map entry holds the Role and its name before the rename.
	 */
	private void revertRenamedRoles( MutableAuthDomain authDom ){
		Iterator<Role> roleI = mRevertableRenamedRoles.keySet().iterator();
		while( roleI.hasNext() ){
			Role r = roleI.next();
			String origPath = (String) mRevertableRenamedRoles.get(r);
			r.setName(origPath);
		}
	}

	/**
	 * Retries the roles that addACLs could not find when an ACL was first applied, now that every
	 * imported role exists. Each entry carries the role owning the ACL and the operation, so the
	 * same ACL object is fetched again.
	 */
	protected void completeACLS(MutableAuthDomain authDom) {
		Iterator<ACLData> listI = incompleteACLList.iterator();
		while(listI.hasNext()){
			//Process an ACLData containing roles that need to be added to an ACL
			ACLData ad = listI.next();
			ACL acl = ad.mRole.getACLByOperation(ad.op);
			Iterator<String> tmpI = ad.memberRoles.iterator();
			while(tmpI.hasNext()){
				String tmpRole = tmpI.next();
				Role tmpR;
				try{
					// "Guests" is a special name resolved through the domain's guest role rather
					// than by path.
					if(tmpRole.equals("Guests")){
						tmpR = authDom.getGuestRole();
					}
					else{
						tmpR = authDom.getRoleByPath(tmpRole);
					}
					acl.addRole(tmpR);
				}catch(EntityNotFoundException nfe){
					// A role still missing at this point is logged, but highestErrorState is not
					// raised.
					Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
												Logger.getExceptionStackTrace( nfe ), null );
				}
			}
		}
	}
	
	/**
	 * Finishes membership configs whose member roles could not be resolved in RoleData.getRoleMC,
	 * because roles are imported shallowest path first and a member may come later in that order.
	 * Standard configs are called directly; any other config must expose a public addRole(Role),
	 * found by reflection. Every failure raises highestErrorState to errorRole.
	 */
	protected void addMissingRoles(MutableAuthDomain authDom){
		Role tmpRole;
		Class mcClass;
		Class[] mcMethodArgClass = new Class[1];
		
		Iterator<Role> keyI = missingRoleMap.keySet().iterator();
		while(keyI.hasNext()){
			tmpRole = keyI.next();
			ArrayList tmpRoleList = (ArrayList)missingRoleMap.get(tmpRole);
			Iterator<String> tmpRoleListI = tmpRoleList.iterator();
			RoleMembershipConfig mc = tmpRole.getMembershipConfig();
			while(tmpRoleListI.hasNext()){
				String tmpPath = tmpRoleListI.next();
				try{
					Role toAdd;
					if(tmpPath.equals("Guests")){
						toAdd = authDom.getGuestRole();
					}
					else{
						toAdd = authDom.getRoleByPath(tmpPath);
					}
					if(mc instanceof StandardRoleMembershipConfig){
						((StandardRoleMembershipConfig)mc).addRole(toAdd);
					}
					//Else handles the instance when custom role membership config is being used.
					else{
						mcClass = mc.getClass();
						
						// getMethod needs the exact parameter type, so a config class without a
						// public addRole(Role) throws NoSuchMethodException, which the catch below
						// logs.
						mcMethodArgClass[0] = com.tibco.pof.authorization.Role.class;
						Method mcMethod = mcClass.getMethod("addRole", mcMethodArgClass);
						
						mcMethod.invoke(mc, toAdd );
					}
				}catch(Exception ex){
					highestErrorState = "errorRole";
					Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
							Logger.getExceptionStackTrace( ex ), null );
				}
			}
		}
	}

	/**
	 * Adds each user named in the import to the roles listed under it, using the role names
	 * readUser stored in mUserRoles. Only membership configs that implement UserNameTracker are
	 * updated; others are skipped without a message. A role path that does not resolve is logged
	 * as a warning.
	 */
	protected void addUsersToRoles(MutableAuthDomain authDom){
		Iterator<String> keyI = mUserRoles.keySet().iterator();
		while( keyI.hasNext() ){
			String tmpKey = keyI.next();
			List tmpList = (List) mUserRoles.get(tmpKey);
			if(null == tmpList){
				continue;
			}
			Iterator<String> roleI = tmpList.iterator();
			while(roleI.hasNext()){
				//Retrieve and process the next role to which this user should be added.
				String roleName = roleI.next();
				try{
					Role tmpRole = authDom.getRoleByPath(roleName);
					RoleMembershipConfig mbc = tmpRole.getMembershipConfig();
					if( mbc instanceof UserNameTracker ){
						// containsUser is checked first so a user already in the role is not added
						// twice.
						if( !((UserNameTracker)mbc).containsUser(tmpKey) ) {
                            ((UserNameTracker)mbc).addUser(tmpKey);
						}
					}
				}
				catch(EntityNotFoundException ex){
					Object[] tmpMSArr = {roleName};
					Logger.getLogger().debug( "warnRole", LOG_CATEGORY, 
												ResourceManager.getMessage("Error.ROLE_PROCESSING.POFUTIL-00010", tmpMSArr), null );
					if(!highestErrorState.equals("errorRole")){
						highestErrorState = "warnRole";
					}
				}
			}
		}
	}
	
	/**
	 * Values parsed from one top-level user element by readUser. credentials holds either Strings
	 * that start with "#!" or CookieCredential objects, and children holds the entity trees
	 * imported from children elements.
	 */
	protected class UserData{
		String name = null;
		ArrayList credentials = null;
		String guid = null;
		String lastModDate = null;
		String description = null;
		int userSource = User.USER_SOURCE_UNDEFINED;
		Map properties = null;
		ArrayList role = new ArrayList();
        ArrayList children = new ArrayList();
	}
	
	/**
	 * Parses one user element into UserData and records its role names in mUserRoles. The name
	 * comes from the name attribute, and a name child element overrides it. Returns null when the
	 * user has no name, and throws InvalidCredentialException when a "#!" password cannot be
	 * decrypted with the key.
	 */
	protected UserData readUser(Node node, MutableAuthDomain authDom) throws InvalidCredentialException, IllegalArgumentException{
		UserData tmpUD = new UserData();
		ArrayList tmpRoles = new ArrayList();
        ArrayList tmpChildren = new ArrayList();
		NodeList children = node.getChildNodes();
		Node tmpNode = null;
		NamedNodeMap tmpNnm = node.getAttributes();
		
		tmpNode = tmpNnm.getNamedItem("name");
		
		if( tmpNode != null ){
			tmpUD.name = tmpNode.getNodeValue();
		}
		
		// Returns early only when both the child list and the name are absent.
		if( null==children && null==tmpUD.name ){
			return null;
		}
        int len = children.getLength();
        String nodeName;
		
        for(int ii = 0; ii < len; ii++) {
        	tmpNode = children.item(ii);
        	nodeName = tmpNode.getNodeName();
        	// Whitespace text between elements is skipped; every other recognized element takes
        	// its value from its first child node.
        	if( nodeName.equals("#text") ){
        		continue;
        	}else if( nodeName.equals("name") ){
        		tmpUD.name = tmpNode.getFirstChild().getNodeValue();
        	}
        	else if( nodeName.equals("password") ){
        		if(null == tmpUD.credentials){
        			tmpUD.credentials = new ArrayList();
        		}
        		
        		String tmpPwd = tmpNode.getFirstChild().getNodeValue();
        		// "#!" marks a password as a stored credential string; any other value is parsed
        		// as a cookie credential.
        		if( tmpPwd.startsWith("#!") ){
        			
        			// With a key, the text after the prefix is decrypted; the result must itself
        			// start with "#!", otherwise the key is taken as wrong and the run ends with
        			// an IllegalArgumentException. Without a key, the prefixed text is stored
        			// unchanged, and handleCredential later decodes it.
        			if(mEncryptKey != null){
	        			try{
	        				char[] value = Crypto.undo(tmpPwd.substring(2), ExportDomainSecurity.sAlgorithm, mEncryptKey);
	        				tmpPwd = new String(value);
	        				if(!tmpPwd.startsWith("#!")){
	        					Logger.getLogger().debug( "errorRole", LOG_CATEGORY,
	        							ResourceManager.getMessage("Error.ImportDomainSecurity.POFUTIL-00022"), null);
	        					throw new IllegalArgumentException(ResourceManager.getMessage("Error.ImportDomainSecurity.POFUTIL-00022"));	        					 
	        				}
	        			}
	        			catch(IllegalArgumentException ex){
	        				throw ex;
	        			}	        			
	        			catch(Exception ex ){
	                        Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
	                    		   						ResourceManager.getMessage("Error.ImportDomainSecurity.POFUTIL-00014", tmpUD.name ), null);
	        				throw new InvalidCredentialException( ex );
	        			}        			
        			}	        	
        			
        			tmpUD.credentials.add(tmpPwd);
        		}
        		else{
        			CookieCredential cc = new CookieCredential();
        			cc.readString( tmpPwd );
        			tmpUD.credentials.add( cc );
        		}
        	}
        	else if( nodeName.equals("GUID") ){
        		tmpUD.guid = tmpNode.getFirstChild().getNodeValue();
        	}
        	else if( nodeName.equals("lastModDate") ){
        		tmpUD.lastModDate = tmpNode.getFirstChild().getNodeValue();
        	}
        	else if( nodeName.equals("description") ){
        		tmpUD.description = tmpNode.getFirstChild().getNodeValue();
        	}
        	else if( nodeName.equals("userSource") ){
        		// An unparsable userSource falls back to undefined, and importUser then computes
        		// the source from the user's name.
        		try{
        		tmpUD.userSource = Integer.parseInt(tmpNode.getFirstChild().getNodeValue());
        		}catch(NumberFormatException nfe){
        			tmpUD.userSource = User.USER_SOURCE_UNDEFINED;
        		}
        	}
        	else if( nodeName.equals("role") ){
        		// Role names are collected here and stored in mUserRoles under the user's name
        		// once parsing ends.
        		tmpRoles.add(tmpNode.getFirstChild().getNodeValue());
        	}
        	else if( nodeName.equals("userProps") ){
        		tmpUD.properties = readProps( tmpNode );
        	}
        	else if( nodeName.equals("children")){
        		tmpChildren.add(tmpNode);
        	}
        }
		
        // Children are imported while the user element is being read, so the user must first be
        // located through findUserEnt, which can also rename it.
        if(!tmpChildren.isEmpty()){
        	NewUserStruct nus = findUserEnt( tmpUD, authDom );
        	
        	//For an existing user, the current children are replaced by the imported ones.
        	if( !nus.isNew ){
        		if( null != nus.user )destroyExistingChildren((AbstractEntity)nus.user);
        	}
        	// The parent URI is built from the imported name, so it names the user as it will be
        	// after any rename.
        	String parentURI = "pof:/com.tibco.pof.authorization.User/"+tmpUD.name;
        	for( int ii=0;ii<tmpChildren.size();ii++ ){
        		try{
	        		PrettyEntityImporter pei = new PrettyEntityImporter((Node) tmpChildren.get(ii), authDom, parentURI);
	        		pei.importEntities(false);
	        		tmpUD.children.add(pei.getEntityTree());
        		}catch(IOException iox){
        			String tmpMsg = ResourceManager.getMessage("Error.ImportDomainSecurity.POFUTIL-00013", new Object[]{(Object)tmpUD.name});
        			highestErrorState = "errorRole";
        			Logger.getLogger().debug( "errorRole", LOG_CATEGORY,
        					tmpMsg+" : "+Logger.getExceptionStackTrace( iox ), null );
        		}
        	}
        	
        }
        
        // The role list is stored before importUser decides whether this user is skipped, so
        // addUsersToRoles still processes its roles.
        if( null != tmpUD.name ){
	        mUserRoles.put( tmpUD.name, tmpRoles );
        }
        else{
        	tmpUD = null;
        }
        
        return tmpUD;
	}
	
	/**
	 * Moves the entity held by the given tree (an EntityTree or a plain Entity) out of its domain and adds it
	 * as a child of the provided AbstractEntity. Children of an EntityTree are processed recursively.
	 * @param parent the entity receiving the child
	 * @param tree an EntityTree or an Entity
	 */
	protected void updateDomainFromTree( AbstractEntity parent, Object tree ){
		
		// Accepts either an EntityTree or a bare Entity; null input and a tree holding no entity
		// are ignored.
		if( null == tree ){
			return;
		}
		
		Entity ent = null;
		if( tree instanceof EntityTree ){
			ent = ((EntityTree)tree).getEntity();
		}else
			ent = (Entity)tree;
		
		if( null == ent ){
			return;
		}
		
		// Reflection failures are only logged; the entity is still moved below.
		try {
			// The setting of the mIsNew field for the entity done here so
			// that when it gets added to the new parent
			// it will get added to the correct store.
			Reflect.getDeclaredField( AbstractChildEntity.class, "mIsNew" ).setBoolean( ent, true );
		}
		catch (NoSuchFieldException ex) {
			Logger.getLogger().debug( "errorRole", LOG_CATEGORY,
					Logger.getExceptionStackTrace(ex), null );
		}
		catch (IllegalAccessException ex) {
			Logger.getLogger().debug( "errorRole", LOG_CATEGORY,
					Logger.getExceptionStackTrace(ex), null );
		}
		
		((MutableDomain)ent.getDomain()).removeChild( ent );
		
		// The entity is removed from its previous domain first, so it belongs only to the new
		// parent.
		parent.addChild( ent );
		
		//Make sure the child URI is recorded on the parent
		if( null == parent.mChildren )
			parent.mChildren = new ArrayList<String>();
		// The URI is added to the parent's child list only once, so moving the same tree twice
		// does not duplicate the entry.
		String uri = ent.getURI();
		if( !parent.mChildren.contains( uri ) )
			parent.mChildren.add( uri );

		// Only trees whose entity is an AbstractEntity recurse; each child tree is moved under the
		// entity just moved, depth first.
		if( ent instanceof AbstractEntity && tree instanceof EntityTree){
			for( int ii=0;ii<((EntityTree)tree).mChildren.size();ii++ ){
				updateDomainFromTree( (AbstractEntity)ent, ((EntityTree)tree).mChildren.get( ii ) );
			}
		}
		
	}
	
	/**
	 * Only user elements that are direct children of the root are imported; nested user elements,
	 * such as members of a role or an ACL, are skipped. A user is printed only when importUser
	 * reports a change.
	 */
	protected void importUsers( Element docElm, MutableAuthDomain authDom ) throws IllegalArgumentException{
		NodeList userNodes = docElm.getElementsByTagName("user");		
		
		final int len = userNodes.getLength();
		
		for (int ii = 0; ii < len; ii++) {
			Node node = userNodes.item(ii);
			if( node.getParentNode() == docElm ){
				String userName = importUser( node, authDom );
				if( null != userName ){
					System.out.println( "Imported user: "+userName );
				}
			}
        }
	}
	
	/**
	 * Result of findUserEnt: isNew starts true and becomes false when an existing user is found by
	 * GUID or name; a null user means importUser creates a new one.
	 */
	protected class NewUserStruct{
		boolean isNew = true;
		User user = null;
	}
	
	/**
	 * Creates or updates one user from the XML element and returns its name when anything changed,
	 * or null when nothing changed, the user was skipped, or its data could not be read.
	 */
	protected String importUser( Node node, MutableAuthDomain authDom ) throws IllegalArgumentException{
		boolean alteredUser = false;
		UserData ud = null;
		try{
			ud = readUser( node, authDom );
		}
		catch( InvalidCredentialException ice ){
			highestErrorState = "errorRole";
			Logger.getLogger().debug("errorRole", LOG_CATEGORY, ice.toString(), null);
		}
		
		if( null == ud ){
			return null;
		}
		
		
		boolean changedUser = true;
		NewUserStruct nus = findUserEnt( ud, authDom );
		
		User user = null;
		// For a new user, an undefined source is computed from the name before the user is added.
		if( null == nus.user ){
			int us = ud.userSource;
			if( us == User.USER_SOURCE_UNDEFINED ){
				us = UserImpl.computeUserSource( ud.name );
			}
			
			user = authDom.addUser( ud.name, us );
			alteredUser = true;
		}
		else {
			
			user = nus.user;
			
			int existingUS = user.getUserSource();
			// Undefined sources on either side are computed first, so only real differences
			// between the existing and imported sources are compared.
			if( existingUS == User.USER_SOURCE_UNDEFINED ){
				existingUS = UserImpl.computeUserSource( user );
			}
			
			int newUS = ud.userSource;
			if( newUS == User.USER_SOURCE_UNDEFINED ){
				newUS = UserImpl.computeUserSource( ud.name );
			}
			
			// Only a change of source acts: an existing local user is skipped entirely, an
			// existing synchronized user takes the new source, any other value is kept.
			if( newUS != existingUS ){
				if( existingUS == User.USER_SOURCE_LOCAL ){
					//An existing local user is left untouched
					return null;
				}
				else if( existingUS == User.USER_SOURCE_SYNCHRONIZED ){
					user.setUserSource( newUS );
				}
			}
			
		}
		
		Object userRoles = mUserRoles.remove( ud );
		if( null != userRoles ){
			mUserRoles.put( user, userRoles );
		}
		
		//If we are creating the user or overwriting an existing one, we need to deal with the credentials appropriately.
		if( changedUser && (mOverwrite || nus.isNew) ){
			Collection importedCredentials = ud.credentials;
			// A single imported credential is compared with the existing one and replaced only
			// when it differs; with several, every existing credential is dropped and the imported
			// ones are added.
			if( null != importedCredentials && importedCredentials.size() == 1 ){
				//If we handle the credential, we need to flag the user as being altered so that the changes are committed.
				if( handleCredential( importedCredentials, user, ud ) ){
					alteredUser = true;
				}
			}
			else if( null != importedCredentials && !importedCredentials.isEmpty() ){

				Collection userCreds = user.getCredentials();
				// For an existing user, markForStorage is called before the credential collection
				// is cleared, so the replacement is stored.
				if( !nus.isNew ){
					user.markForStorage();
					userCreds.clear();
				}
				userCreds.addAll(importedCredentials);
				alteredUser = true;
			}
			
			//Remove any properties that are not in the imported user's property set.
			Collection props = new ArrayList(user.getPropertyNames());
			if( null != props && !props.isEmpty() ){
				Iterator propI = props.iterator();
				while( propI.hasNext() ){
					try{
						String pKey = (String)propI.next();
						if( null == ud.properties || !ud.properties.containsKey( pKey ) ){
							user.removeProperty( pKey );
							alteredUser = true;
						}
					}catch( EntityRuntimeException ex ){
						Logger.getLogger().debug( "debugRole", LOG_CATEGORY, 
												"Can not remove property : "+Logger.getExceptionStackTrace( ex ), null);
					}
				}
					
			}
		}

		if( nus.isNew && null != ud.guid ){
			//Set the users ID only upon user creation
			((InternalEntity)user).setID( ud.guid );
			alteredUser = true;
		}
		
		if( changedUser && ud.description != null && !ud.description.equals( user.getDescription() ) ){
			user.setDescription( ud.description );
			alteredUser = true;
		}
		
		//Set the imported properties whose values differ from the existing ones
		if( null != ud.properties ){
			Set propKeys = ud.properties.keySet();
			Iterator propI = propKeys.iterator();
			while( propI.hasNext() ){
				String key = (String)propI.next();
				
				String importedProp = (String) ud.properties.get( key );
				String existingProp = user.getProperty( key );
				if( null == importedProp ||  !importedProp.equals( existingProp ) ){
					user.setProperty( key, importedProp );
					alteredUser = true;
				}
			}
		}
		
		// Any imported children mark the user as altered, even when they match what was there.
		if( changedUser && (null != ud.children && !ud.children.isEmpty()) ){
			alteredUser = true;
			addUserChildren( user, ud.children );
		}
		
		String importedUser = ud.name;
		
		return alteredUser ? importedUser : null;
	}
	
	/**
	 * Looks the user up by GUID first; a user found that way is renamed to the imported name right
	 * away. Otherwise it falls back to the name, for example GUID unknown but name "user1" present
	 * gives that user with isNew false; if the name lookup throws, user stays null and isNew stays
	 * true, so importUser creates it.
	 */
	protected NewUserStruct findUserEnt( UserData ud, MutableAuthDomain authDom ){
		NewUserStruct nus = new NewUserStruct();
		
		if( null==ud.guid || ud.guid.equals( "" ) ){
			nus.user = null;
		}
		else{
			try{
				nus.user = authDom.getUserByID( ud.guid );
				if(!nus.user.getName().equals(ud.name)){
					nus.user.setName(ud.name);
				}
				
				nus.isNew = false;
			}
			catch( EntityNotFoundException enf ){
				nus.user = null;
			}
		}
		
		if( null == nus.user ){
			try{
				nus.user = authDom.getUserByName( ud.name );
				nus.isNew = null == nus.user;
			}
			catch( EntityNotFoundException enf ){
			}
		}
		
		return nus;
	}
	
	/**
	 * Handles the single imported credential and returns true only when the user's credentials
	 * were changed. Strings and PasswordCredentials are compared as passwords; a CookieCredential
	 * is compared with the single existing cookie.
	 */
	protected boolean handleCredential( Collection importedCredentials, User user, UserData ud ){
		boolean retval = false;
		Object importedCredential = importedCredentials.iterator().next();
		String tmpCred = null;
		if( importedCredential instanceof PasswordCredential ){
			tmpCred = ((PasswordCredential)importedCredential).getEncryptedText();
		}
		else if( importedCredential instanceof String ){
			tmpCred = (String)importedCredential;
		}
		
		if( null != tmpCred ){
			
			try {
				char[] creds = null;
				
				// A "#!" value goes through the decrypt call; if that fails, the raw text, prefix
				// included, is used as the password.
				if( tmpCred.startsWith( "#!" ) ){
					try{
						creds = ObfuscationEngine.decrypt( tmpCred );
					}catch( AXSecurityException axse ){
						creds = null;
					}
				}

				if( null == creds )
					creds = tmpCred.toCharArray();
				
				Collection existingCreds = user.getCredentials();
				boolean sameCreds = false;

				// Only a user with exactly one existing PasswordCredential can match; with none or
				// several, the password is always set.
				if( null!=existingCreds && existingCreds.size() == 1 ){
					Object cred = existingCreds.iterator().next();
					if( cred instanceof PasswordCredential && ((PasswordCredential)cred).matchPassword( creds ) ){
						sameCreds = true;
					}
				}
				
				//Only overwrite/include credentials that are different
				if( !sameCreds ){
					user.setPassword( creds );
					retval = true;
				}
			}
			catch (InvalidCredentialException e1) {
			    Object[] tmpMSA = {ud.name};
                Logger.getLogger().debug( "infoRole", LOG_CATEGORY, 
                		ResourceManager.getMessage("Info.ImportDomainSecurity.POFUTIL-00020",tmpMSA), null );
			}
		}
		else if( importedCredential instanceof CookieCredential ){
			
			Object cred = null;
			Collection existingCreds = user.getCredentials();
			boolean sameCreds = false;
			
			if( null!=existingCreds && existingCreds.size() == 1 ){
				cred = existingCreds.iterator().next();
				if( cred instanceof CookieCredential && ((CookieCredential)cred).matchCredential( (CookieCredential) importedCredential ) ){
					sameCreds = true;
				}
			}
			
			// A differing cookie is added next to the existing credentials rather than replacing
			// them.
			if( !sameCreds ){
				user.getCredentials().add( importedCredential );
				retval = true;
			}			
		}
		
		return retval;
	}

	/**
	 * Marks every child listed in the parent's URI list for deletion in the parent's mutable
	 * domain. URIs that no longer resolve are skipped.
	 */
	protected void destroyExistingChildren(AbstractEntity tmpParent){
		//No children to destroy.
		if(tmpParent.mChildren == null)return;
		
		//Retrieve the domain that tmpParent belongs to.
		MutableDomain tmpDomain = tmpParent.getMutableDomain();
		
		MutableEntity tmpE;
		
		//Cycle through the list of children and mark each for deletion.
		for( int ii=0;ii<tmpParent.mChildren.size(); ii++){
			tmpE = (MutableEntity)tmpDomain.getChildByURI((String)tmpParent.mChildren.get(ii));
			if( null != tmpE)tmpE.markForDeletion();
		}
	}
	
	/**
	 * Attaches the children readUser imported: entity trees are moved through
	 * updateDomainFromTree, and bare child entities are flagged new and added. The first exception
	 * stops the remaining children and records only a warning.
	 */
	protected void addUserChildren( User user, ArrayList children ){
		AbstractChildEntity child = null;
		
		try{
		for( int ii=0;ii<children.size();ii++){

				Object tmp = children.get( ii );
				if( tmp instanceof EntityTree ){
					updateDomainFromTree( (AbstractEntity) user, tmp );
				}
				else{
					child = (AbstractChildEntity) children.get(ii);
					// The setting of the mIsNew field for the entity done here so
					// that when it gets added to the new parent
					// it will get added to the correct store.
					Reflect.getDeclaredField( AbstractChildEntity.class, "mIsNew" ).setBoolean( child, true );
					
					// The URI is read before addChild and then passed to updateChildren.
					String uri = child.getURI();
					user.addChild(child);
					((AbstractEntity)child).updateChildren(uri);
				}
			
		}
		}catch(Exception ex){
			if(!highestErrorState.equals("errorRole")){
				highestErrorState = "warnRole";
			}
			Logger.getLogger().debug( "warnRole", LOG_CATEGORY, 
					Logger.getExceptionStackTrace( ex ), null );
		}
	}
	
	/**
	 * Reads one superRole element into a RoleData shared by every top-level superRole element, so
	 * members from several elements accumulate. IOException and ClassNotFoundException are logged
	 * and the data read so far is kept.
	 */
	protected void readSuper( RoleData rd, Node node, MutableAuthDomain authDom ){
    	try{
	    	NodeList children = node.getChildNodes();        	
	        final int len = children.getLength();

	        Node tmpNode = null;
	        Node memberNode = null;
	        int memberCount = 0;
	        for(int i = 0; i < len; i++) {
	            tmpNode = children.item(i);
	            String nodeName = tmpNode.getNodeName();
	            if( nodeName.equals("members") ){
	            	NodeList mems = tmpNode.getChildNodes();
	                memberCount = mems.getLength();
	                
	                for( int mCtr=0; mCtr<memberCount; mCtr++ ){
	                	memberNode = mems.item(mCtr);
	                	String memberTag = memberNode.getNodeName();
	                	if( memberTag.equals("#text") )
	                		continue;
	                	else if ( memberTag.equalsIgnoreCase("role") ) {
	                		if( null == rd.memberRoles ){
	                			rd.memberRoles = new ArrayList();
	                		}
	                		rd.memberRoles.add(memberNode.getFirstChild().getNodeValue());
	                	}
	                	else if( memberTag.equalsIgnoreCase("user") ){
	                		if( null == rd.memberUsers ){
	                			// The list is sized to about half the child node count plus one:
	                			// for 7 child nodes the capacity is 7 / 2 + 1 = 4.
	                			rd.memberUsers = new ArrayList(memberCount / 2 + 1);
	                		}
	                		rd.memberUsers.add(memberNode.getFirstChild().getNodeValue());
	                	}
	                	else{
	                		System.err.println("Unrecognized member tag: "+memberTag);
	                	}
	                }
	            }
	            else if( nodeName.equals("membershipConfig") ){
	            	rd.roleMC = readMemberShipConfig(tmpNode,authDom, rd.name);
	            }
	            else if( nodeName.equals("accessControlList") ){
	            	if(null == rd.acls){
	            		rd.acls = new ArrayList();
	            	}
	            	rd.acls.add(readACL(tmpNode));
	            }
	        }
    	}catch (IOException iox) {
    		Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
				Logger.getExceptionStackTrace( iox ), null );	
    	}catch (ClassNotFoundException iox){
    		Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
    				Logger.getExceptionStackTrace( iox ), null );	
    	}
	}
	
	/**
	 * Applies super-role data in one of three ways: when the domain's config is standard and none
	 * was imported, members are merged by handleStdSuper; when a config was imported and the
	 * domain's is not standard, it is replaced through the imported descriptor; every other
	 * combination is printed as incompatible and nothing changes.
	 */
	protected void importSuper( Element docElm, MutableAuthDomain authDom ){
		NodeList superNodes = docElm.getElementsByTagName("superRole");
		
		final int len = superNodes.getLength();
		if( 0 == len ){
			return;
		}
		RoleData rd = new RoleData();
		
		for (int ii = 0; ii < len; ii++) {
			Node node = superNodes.item(ii);
			
			if( node.getParentNode() == docElm ){
				readSuper( rd, node, authDom );
			}
        }
		
		SuperRole sr = null;
		sr = authDom.getSuperRole();

		RoleMembershipConfig rmc = sr.getMembershipConfig();
		if( rmc instanceof StandardRoleMembershipConfig && null == rd.roleMC ){
			handleStdSuper( (StandardRoleMembershipConfig) rmc, authDom, rd );
		}
		else if( rd.roleMC != null && !(rmc instanceof StandardRoleMembershipConfig) ){
			try {
				sr.setMembershipConfig(rd.roleMC.getMembershipDescriptor());
			} catch (ClassNotFoundException cnfe) {
				Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
	    				Logger.getExceptionStackTrace( cnfe ), null );
			}
		}
		else {
			System.err.println("Incompatible membership configuration for Super Users");
		}
	}

	/**
	 * Merges imported super-role members into the standard config, and with -overwrite removes
	 * existing users not in the import. The user running the import is never removed: with users
	 * {admin, u1}, an import listing only u2, and admin running it, u2 is added, u1 removed and
	 * admin kept.
	 */
	protected void handleStdSuper( StandardRoleMembershipConfig rmc, MutableAuthDomain authDom, RoleData rd ){
		Collection roles = rmc.getRoles( authDom.getDefaultAuthenticationContext() );

		if( null != rd.memberRoles ){
			Iterator roleI = rd.memberRoles.iterator();
			while( roleI.hasNext() ){
				Role tmpRole = (Role) roleI.next();
				if( null == roles || !roles.contains( tmpRole ) ){
					rmc.addRole( tmpRole );
				}
			}
		}
		
		if( mOverwrite && null != roles ){
			Iterator roleI = roles.iterator();
			while( roleI.hasNext() ){
				Role tmpRole = (Role) roleI.next();
				if( null == rd.memberRoles || !rd.memberRoles.contains( tmpRole ) ){
					rmc.removeRole( tmpRole );
				}
			}
		}
		
		List users = rmc.getUserNames();
		if( null != rd.memberUsers ){
			Iterator userI = rd.memberUsers.iterator();
			while( userI.hasNext() ){
				String userName = (String) userI.next();
				if( null == users || !users.contains( userName ) ){
					rmc.addUser( userName );
				}
			}
		}
		
		if( mOverwrite && null != users ){
			//Overwrite the existing users removing any that exist in the current set and not the imported one.
			//Always exclude the current user
			ArrayList tmpUsers = new ArrayList( users );
			Iterator userI = tmpUsers.iterator();
			while( userI.hasNext() ){
				String userName = (String) userI.next();
				if( !authDom.getDefaultAuthenticationContext().getUserName().equals(userName) ){
					if( null == rd.memberUsers || !rd.memberUsers.contains( userName ) ){
						rmc.removeUser( userName );
					}
				}
			}
		}
	}
	
    /**
     * Reads every top-level role element, imports them shallowest path first, applies ACLs to the
     * special roles, then links roles named in childRole elements under the roles that declared
     * them.
     */
    protected void importRoles( Element docElm, MutableAuthDomain authDom ){
        NodeList roleNodes = docElm.getElementsByTagName("role");
        ArrayList rds = new ArrayList();
        ArrayList specialRoles = new ArrayList();
        final int len = roleNodes.getLength();
        RoleData rd = null;
        
        for (int ii = 0; ii < len; ii++) {
			Node node = roleNodes.item(ii);
			// The "role" tag also appears inside user elements and member lists, so only direct
			// children of the root are treated as role definitions.
			if( node.getParentNode() == docElm ){
				try{
					rd = readRole( node, authDom );
					if( null != rd ){
						// "Guests" and "Authenticated Users" without a path are only handled as
						// special roles; with a path they are also imported as ordinary roles.
						if(null!=rd.path || !(rd.name.equals("Guests") || rd.name.equals("Authenticated Users"))){
							rds.add(rd);
						}
						if(null!= rd.name){
							if(rd.name.equals("Guests") || rd.name.equals("Authenticated Users")){
								specialRoles.add(rd);
							}
						}
					}
				}catch( IllegalArgumentException iae ){
					if(!highestErrorState.equals("errorRole")){
						highestErrorState = "warnRole";
					}
					Logger.getLogger().debug( "warnRole", LOG_CATEGORY, iae.getMessage(), null);
				}
				catch( Exception ex ){
					Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
							Logger.getExceptionStackTrace( ex ), null );
					highestErrorState = "errorRole";
				}
			}
        }
        
        RoleData[] tmpArr = new RoleData[rds.size()];
        rds.toArray(tmpArr);
        // Sorting by path depth guarantees that a parent path is imported before its children, so
        // buildRole can find the parent.
        Arrays.sort(tmpArr, new RoleDataComparator());
        for(int ii=0;ii<rds.size();ii++){
        	rd = tmpArr[ii];
        	try{
        		importRole( authDom, rd );
        	}catch( EntityNotFoundException enf ){
        		
        	}catch (EntityInvalidSyntaxException eis) {
        		highestErrorState = "errorRole";
                Logger.getLogger().debug( "errorRole", LOG_CATEGORY,
                		ResourceManager.getMessage("Error.ImportDomainSecurity.POFUTIL-00015", rd.name), null );
			}
        }
        
        //Process special roles (Guests and Authenticated Users)
        if(specialRoles != null && specialRoles.size() > 0){
        	for(int ii=0;ii<specialRoles.size();ii++){
        		rd = (RoleData)specialRoles.get(ii);
        		try{
        			importSpecialRole(authDom, rd);
        		}catch( EntityNotFoundException enf ){
            		
                }catch (EntityInvalidSyntaxException eis) {
                	highestErrorState = "errorRole";
                    Logger.getLogger().debug( "errorRole", LOG_CATEGORY,
                    		ResourceManager.getMessage("Error.ImportDomainSecurity.POFUTIL-00015", rd.name), null );
                }
        	}
        }        
        
        // parentRoles maps a child path to the paths of roles that listed it in childRole; the
        // role at the key (parentRole) is added as a child of each listed role (childRole) unless
        // that role is already among its parents.
        Iterator rprKI = parentRoles.keySet().iterator();
        List<String> parentRoleList = null;
        String keyName = null;
        while(rprKI.hasNext()){
        	keyName = (String)rprKI.next();
        	parentRoleList = (List<String>) parentRoles.get(keyName);
        	if(parentRoleList.size() > 0){
        		try{
        			Role parentRole = authDom.getRoleByPath(keyName);
        			List currentParents = parentRole.getParents();
        			Role childRole;
        			for(int ii = 0; ii < parentRoleList.size(); ii++){
        				childRole = authDom.getRoleByPath(parentRoleList.get(ii));
        				if(!currentParents.contains(childRole)){
        					System.out.println("Adding parent: " + RoleComparator.getRolePath(childRole) +
        							" to role " + RoleComparator.getRolePath(parentRole));
        					childRole.addChild(parentRole);
        				}
        			}
        		} catch (EntityNotFoundException enf) {
        			// A missing role on either side is logged, but highestErrorState is not
        			// raised.
        			Logger.getLogger().debug( "errorRole", LOG_CATEGORY,
							ResourceManager.getMessage("Error.ImportDomainSecurity.POFUTIL-00015", keyName), null );
        		}
        	}
        }
    } 
	
    /**
     * Special roles are looked up by name directly under the domain and receive only their
     * imported ACLs; if not found, nothing happens and no message is printed.
     */
    protected void importSpecialRole( MutableAuthDomain authDom, RoleData rd ) throws EntityNotFoundException, EntityInvalidSyntaxException{
        Role role;
        if(hasCurRoleChanged){
        	//Reinitialize our updated role variable.
        	hasCurRoleChanged=false;
        }
        role = (Role) authDom.getChildByName(com.tibco.pof.authorization.Role.class, rd.name);
        
        if( null != role){
            if( null != rd.acls ){
            	//Add any new ACLs to this role
            	addACLs( role, authDom, rd.acls );
            	hasCurRoleChanged = true;
            }
            
            if(hasCurRoleChanged){
                System.out.println("Updated role: "+rd.name);
            }
        }
	}
	
	protected void importRole( MutableAuthDomain authDom, RoleData rd ) throws EntityNotFoundException, EntityInvalidSyntaxException{
		//Update an existing role (found by GUID, synchronized group GUID or path), or build it if none is found.
		Role role;
		// The flag is shared with RoleData.getRoleMC, which also sets it, so it is cleared at the
		// start of each role.
		if(hasCurRoleChanged){
			//Reinitialize our updated role variable.
			hasCurRoleChanged=false;
		}
		
		try{
			role = null;
			
			try{
				//Look the role up by GUID first.
				if(rd.guid != null && !rd.guid.equals("")){
					// When the role found by GUID has a different name, it is renamed, and its old
					// primary path is mapped to the imported full path in mRenamedRoles so
					// mapRenamedPath can translate member paths later.
					role = authDom.getRoleByID(rd.guid);
					
					//If the retrieved Role's name doesn't match that of the imported role
					//Rename the role that was found by GUID 
					if(!role.getName().equals(rd.name)){
						//Store the original role path so member role paths can be mapped
						String origName = role.getPrimaryPath().toString();
						
						role.setName(rd.name);

						mRenamedRoles.put(origName, rd.getFullPath());

						hasCurRoleChanged = true;
					}
				}
			}catch(EntityNotFoundException enf){
				role = null;
			}
			
			if(null == role && rd.synchronizedGroupGUID != null){
				// A role found by its synchronized group GUID is renamed only for this run: its
				// old name goes into mRevertableRenamedRoles and is restored by
				// revertRenamedRoles.
				role = findRoleBySyncGroupGuid( authDom, rd.synchronizedGroupGUID );
				if( null != role ){
					//Store the original role path so member role paths can be mapped
					String origName = role.getPrimaryPath().toString();
					boolean madeChange = false;

					//Remember the old role name so that it can be restored after the import
					if (!role.getName().equals(rd.name)) {
						mRevertableRenamedRoles.put(role, role.getName());
						role.setName(rd.name);
						madeChange = true;
					}
					
					//Update the synchronized group if it differs
					if (!role.getSynchronizedGroupID().equals(rd.synchronizedGroupID)) {
						role.setSynchronizedGroupID(rd.synchronizedGroupID, rd.synchronizedGroupGUID);
						madeChange = true;
					}
					
					if (madeChange) {
						mRenamedRoles.put(origName, rd.getFullPath());
						hasCurRoleChanged = true;
					}
				}
			}
			
			// isNew means the role was not found by GUID or group GUID, even when the path lookup
			// below finds an existing role.
			String fullPath = rd.getFullPath();
			boolean isNew = false;
			if( null == role ){
				isNew = true;
				try{
					role = authDom.getRoleByPath( fullPath );
				}
				catch( EntityNotFoundException enf ){
					//Does this role belong under a synced group with more
					//than one role assigned to that group?  If so get
					//first one that isn't the specified path
					List syncList = (List)parentRoles.get(fullPath);
					// The fallback runs only when two or more roles declared this path as a child.
					// It tries each declaring role whose path is not a prefix of this path,
					// searching with the group ID, or the name for a role without one.
					if(null != syncList && syncList.size() > 1){
						String sync = rd.synchronizedGroupID != null ? rd.synchronizedGroupID : rd.name;
						Boolean isMG = new Boolean(rd.synchronizedGroupID == null);
						
						for(int ii=0;ii<syncList.size();ii++){
							String tmpRoleStr = (String)syncList.get(ii);
							if(!fullPath.startsWith(tmpRoleStr)){
								try{
									role = authDom.getRoleByLongName(isMG, authDom.getRoleByPath(isMG, tmpRoleStr, false), sync);
									break;
								}catch( EntityNotFoundException enf2 ){}
							}
						}
					}
					
					//Without a role the EntityNotFoundException is rethrown and the role gets built.
					if( null == role ){
						throw enf;
					}
					// A role found by the fallback is placed under the imported parent path; if
					// that parent does not exist, the original exception is rethrown and the role
					// is built instead.
					String parentName = rd.getParentName();
					try{
	                	Role parentRole = authDom.getRoleByPath( parentName );
	                	parentRole.addChild( role );
	                	hasCurRoleChanged = true;
                	}
                	catch( EntityNotFoundException enf2 ){
                		throw enf;
                	}
				}
			}
			else if( null != role.getSynchronizedGroupID() ){
				//Role resolved as a synchronized group, no other data is imported for it.
				return;
			}
			
			//Update the RoleMembershipConfig information as well
			rd.getRoleMC( role );
			
			//Update the RoleProperties for the specified Role
			if(mOverwrite){
				// Make sure this role does not have any properties.
				Collection propNames = role.getPropertyNames();
				if( !propNames.isEmpty() ){
					hasCurRoleChanged = true;
				}
				Iterator propI = propNames.iterator();
				while( propI.hasNext() ){
					String tmpS = (String)propI.next();
					role.removeProperty( tmpS );
				}
			}
			
			// Make sure it has the correct property set. If we have a non-null set of properties, add any new ones
			// to the Role.
			if( null != rd.properties ){
				Iterator keyI = rd.properties.keySet().iterator();
				if( keyI.hasNext() ){
					hasCurRoleChanged = true;
				}
				while( keyI.hasNext() ){
					String key = (String)keyI.next();
					role.setProperty( key, (String)rd.properties.get(key) );
				}
			}
			
			//Make sure it has the correct description if we are overwriting or the descriptions are different.
			if(mOverwrite || rd.description != null){
				String existingDesc = role.getDescription();
				if((rd.description==null && existingDesc != null) ||
						(rd.description != null && !rd.description.equals(existingDesc))){
				
					role.setDescription(rd.description);
					hasCurRoleChanged = true;
				}
			}

			try{
				//Want to verify if our imported role indeed has a synchronized group and if it is different from our retrieved role,
				//then copy these attributes to the existing role.
				if (isNew && rd.synchronizedGroupID != null && !role.getIsRoot()) {
					String synchGUID = role.getSynchronizedGroupGuid();
					if (!rd.synchronizedGroupID.equals(role.getSynchronizedGroupID()) ||
							//Only one of the GUIDs is null
							(null==synchGUID&&null!=rd.synchronizedGroupGUID) ||
							//If neither are null, see if they match, if not, update
							(null!=synchGUID && !synchGUID.equals(rd.synchronizedGroupGUID) ) ) {
		
						role.setSynchronizedGroupID(rd.synchronizedGroupID, rd.synchronizedGroupGUID);
						hasCurRoleChanged = true;
					}
				}

			}
			catch( EntityInvalidSyntaxException eis ){
				Object[] tmpMSA = {fullPath};
				Logger.getLogger().debug( "warnRole", LOG_CATEGORY, 
						ResourceManager.getMessage("Error.ImportDomainSecurity.POFUTIL-00015", tmpMSA), null );
			}

			if( role.getInheritMembersFromChildren() != rd.inheritMembersFromChildren ){
				role.setInheritMembersFromChildren( rd.inheritMembersFromChildren );
				hasCurRoleChanged = true;
			}

			// Use intersection of role membership (true/false)
			RoleMembershipConfig mc = role.getMembershipConfig();
			if( null != mc && mc instanceof StandardRoleMembershipConfig ){
				if( ((StandardRoleMembershipConfig)mc).getRequireMembershipInAllRoles() !=
																	rd.useIntersectionOfRoleMembership ){
					((StandardRoleMembershipConfig)mc).
										setRequireMembershipInAllRoles( rd.useIntersectionOfRoleMembership );
					hasCurRoleChanged = true;
				}
			}

			// At this point, we should set this role under each of it is parent Role's paths.
			List parentPath = (List)parentRoles.get(fullPath);
			if(null == parentPath && null != rd.path){
				if(rd.synchronizedGroupID == null){
					parentPath = new ArrayList(1);
					parentPath.add(rd.path);
					hasCurRoleChanged = true;
				}else{
					//If our rd.path value does not contain the '/' pattern, then it is directly under (exists as a) root role.
					int laIdx = rd.path.lastIndexOf('/');
					if(laIdx > 0){
						String cleanedRdPath = rd.path.substring(0,laIdx);
						
						parentPath = new ArrayList(1);
						parentPath.add(cleanedRdPath);
						hasCurRoleChanged = true;
					}
				}
			}
			
			Role newParent = null;
			
			// Only the first declared parent is attached here; the remaining ones are linked by
			// importRoles after all roles are imported.
			if( null != parentPath ){
				try{
                	newParent = authDom.getRoleByPath( (String)parentPath.get(0), true);
                }
                catch( EntityNotFoundException enf2 ){
                	Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
		    				ResourceManager.getMessage("Error.ExportDomainSecurity.POFUTIL-00010", (String)parentPath.get(0)), null );
                }
                
				if(null !=newParent && !role.getParents().contains(newParent)){
					newParent.addChild(role);
					hasCurRoleChanged = true;
				}
	        }
			
			// With -overwrite, a role with no resolved parent is put under the root, and every
			// other parent that is neither the new parent nor in parentPath is detached: a role
			// under X and Y with parentPath [X] loses Y.
			if(mOverwrite){
				//If we don't have a new Parent and we are not already under the root, add as child to root.
				if( null==newParent && !role.getIsRoot()){
					newParent = authDom.getRootRole();
					if(!role.getParents().contains(newParent)){
						newParent.addChild(role);
						hasCurRoleChanged = true;
					}
				}
				
				//Cleanup any additional parents to the created role that are not related in with the
				//parentPath list.
				List currentParentList = new ArrayList(role.getParents());
				Iterator parentsI = currentParentList.iterator();
				while(parentsI.hasNext()){
					//Get the next parent Role and remove the current role from the parents list
					Role cParam = (Role)parentsI.next();
					try{
						if(!newParent.equals(cParam) && parentPath != null && !parentPath.contains(RoleComparator.getRolePath(cParam))){
							cParam.removeChild(role);
							hasCurRoleChanged = true;
						}
					}catch(EntityRuntimeException ex){
						Logger.getLogger().debug( "warnRole", LOG_CATEGORY, 
								Logger.getExceptionStackTrace( ex ), null );						
					}
				}
			}
			
			
			// Using addACLs
			if( null != rd.acls ){
				addACLs( role, authDom, rd.acls );
				hasCurRoleChanged = true;
			}
			
			// Using entity.addChild
			if( null != rd.childEntities ){
				addRoleChildren( role, authDom, rd.childEntities );
				hasCurRoleChanged = true;
			}
			
			if(hasCurRoleChanged){
				System.out.println("Updated role: "+fullPath);
			}
			
		}catch(EntityNotFoundException enf){
			role = rd.buildRole( authDom );
		}
	}
	
	/**
	 * Scans every role in the domain and returns the first whose synchronized group GUID equals
	 * the given value, or null when none matches or the value is null.
	 */
	private Role findRoleBySyncGroupGuid( MutableAuthDomain mAuthDomain, 
						String groupID ){
		
		if( groupID == null )
			return null;
		
		Collection roles = mAuthDomain.getRoles();
		Iterator itr = roles.iterator();
		Role role = null;
		String sg = null;
		while( itr.hasNext() ){
			role = (Role)itr.next();
			sg = role.getSynchronizedGroupGuid();
			
			if( null != sg && sg.equals( groupID ) )
				return role;
		}
		
		return null;
	}
	
	/**
	 * Parses one role element into RoleData, and records childRole links in parentRoles as a side
	 * effect. Returns null when the element has no name attribute.
	 */
	protected RoleData readRole( Node node, MutableAuthDomain authDom ) throws IOException, ClassNotFoundException{
		String roleName = null;
		NodeList children = node.getChildNodes();
		Node tmpNode = node.getAttributes().getNamedItem("name");
		if( tmpNode != null ){
			roleName = tmpNode.getNodeValue();
		}
		if( null == children && null == roleName ){
			return null;
		}
		RoleData rd = new RoleData();
		if( roleName != null ){
			rd.name = roleName;
		}
		tmpNode = node.getAttributes().getNamedItem("path");
		if( tmpNode != null ){
			rd.path = tmpNode.getNodeValue();
		}
		
		final int len = children.getLength();
		for( int ii = 0; ii < len; ii++ ){
			tmpNode = children.item(ii);
			String nodeName = tmpNode.getNodeName();
			if( nodeName.equals("#text") ){
				continue;
			}
			else if( nodeName.equals("GUID") ){
				rd.guid = tmpNode.getFirstChild().getNodeValue();
			}
			else if( nodeName.equals("lastModDate") ){
				rd.lastModDate = tmpNode.getFirstChild().getNodeValue();
			}
			else if( nodeName.equals("description") ){
				rd.description = tmpNode.getFirstChild().getNodeValue();
			}
			else if( nodeName.equals("inheritMembersFromChildren") ){
				String tmpVal = tmpNode.getFirstChild().getNodeValue();
				if( null != tmpVal ){
					tmpVal = tmpVal.trim();
				}
				// Only the text "true" in any letter case after trimming enables the flag;
				// anything else, including an empty value, leaves it false.
				rd.inheritMembersFromChildren = "true".equalsIgnoreCase( tmpVal );
			}
			else if( nodeName.equals("useIntersectionOfRoleMembership") ){
				String tmpVal = tmpNode.getFirstChild().getNodeValue();
				if( null != tmpVal ){
					tmpVal = tmpVal.trim();
				}
				rd.useIntersectionOfRoleMembership = "true".equalsIgnoreCase( tmpVal );
			}
			else if( nodeName.equals("synchronizedGroupID") ){
				// A synchronized group element throws when the domain does not use corporate
				// repositories; importRoles turns this into a warning and skips the role.
				if( !authDom.isUsingCorporateRepositories() ){
					throw new IllegalArgumentException( "Can not load LDAP based role "+rd.name+" into non-LDAP domain" );
				}
				rd.synchronizedGroupID = tmpNode.getFirstChild().getNodeValue();
			}
			else if( nodeName.equals("synchronizedGroupGUID") ){
				if( !authDom.isUsingCorporateRepositories() ){
					throw new IllegalArgumentException( "Can not load LDAP based role "+rd.name+" into non-LDAP domain" );
				}
				rd.synchronizedGroupGUID = tmpNode.getFirstChild().getNodeValue();
			}
			else if( nodeName.equals("roleProps") ){
				rd.properties = readProps( tmpNode );
			}
			else if( nodeName.equals("members") ){
				NodeList mems = tmpNode.getChildNodes();
				final int memberCount = mems.getLength();
				for( int mCtr=0; mCtr<memberCount; mCtr++ ){
					Node memberNode = mems.item(mCtr);
					String memberTag = memberNode.getNodeName();
					if( memberTag.equals("#text") )
						continue;
					else if( memberTag.equalsIgnoreCase("role") ){
						if( null == rd.memberRoles ){
							rd.memberRoles = new ArrayList();
						}
						rd.memberRoles.add(memberNode.getFirstChild().getNodeValue());
					}
					else if( memberTag.equalsIgnoreCase("user") ){
						if( null == rd.memberUsers ){
							rd.memberUsers = new ArrayList(memberCount / 2 + 1);
						}
						rd.memberUsers.add(memberNode.getFirstChild().getNodeValue());
					}
					else{
						System.err.println("Unrecognized member tag: "+memberTag);
					}
				}
			}
			else if( nodeName.equals("membershipConfig") ){
				rd.roleMC = readMemberShipConfig( tmpNode, authDom, rd.name );
			}
			else if( nodeName.equals("customMembershipConfig") ){
				rd.roleMC = readCustomMembershipConfig( tmpNode, authDom, rd.name );
			}
			else if( nodeName.equals("accessControlList") ){
				if( null == rd.acls ){
					rd.acls = new ArrayList();
				}
				rd.acls.add( readACL( tmpNode ) );
			}
			else if( nodeName.equals("childRole") ){
				//Record this role as a parent of the named child role
				String childPath = tmpNode.getFirstChild().getNodeValue();
				// A role with path "Org" and name "Sales" listing childRole "Org/Sales/East"
				// stores parentRoles["Org/Sales/East"] = ["Org/Sales"], and later role elements
				// naming the same child append to that list.
				List parents = (List) parentRoles.get( childPath );
				if( null == parents ){
					List newParents = new ArrayList(1);
					newParents.add( rd.getFullPath() );
					parentRoles.put( childPath, newParents );
				}
				else{
					parents.add( rd.getFullPath() );
				}
			}
			else if( nodeName.equals("ldapID") ){
				rd.ldapID = tmpNode.getFirstChild().getNodeValue();
			}
			else if( nodeName.equals("properties") ){
				// properties elements are kept as DOM nodes and imported as child entities by
				// addRoleChildren once the role exists.
				if( null == rd.childEntities ){
					rd.childEntities = new ArrayList();
				}
				rd.childEntities.add( tmpNode );
			}
		}
		
		if( null != rd.name ){
			return rd;
		}
		return null;
	}
	
	/**
	 * Printed by exit whenever showUsage was set before the call.
	 */
	public static void usage(){
		System.out.println("ImportDomainSecurity -domain <domain> [-noUsers | -noRoles] [-noACLs] [-overwrite]");
		System.out.println("  [-encryptKey <key>] ((-user <user> -pw <password>) | -cred <cred>) -file < file>");
		System.out.println("");
		System.out.println("<domain>       - Name of a domain (case sensitive)");
		System.out.println("-noUsers       - Do not import users");
		System.out.println("-noRoles       - Do not import roles");
		System.out.println("-noACLs        - Do not import ACLs except those protecting an imported role");
		System.out.println("-overwrite     - If specified, then existing roles and ACLs will have their");
		System.out.println("                 values replaced.  Otherwise they will be appended to.");
		System.out.println("<key>          - Key used to hide passwords (case sensitive");
		System.out.println("<user>         - Name of an authorized user");
		System.out.println("<password>     - Password of an authorized user (case sensitive");
		System.out.println("<cred>         - Name of a property file containing user and encrypted password");
		System.out.println("                 Use obfuscate.exe to encrypt the property file");
		System.out.println("                 If specified, no -user and -pw should be specified");
		System.out.println("< file>         - Name of the file in which the data is stored. ");
		System.out.println("");
	}
	
	/**
	 * Process the command line arguments.
	 * 
	 * @param args the command line arguments
	 * @exception IllegalArgumentException when help is requested, no arguments are given or an option lacks its value
	 */
	protected void parseArgs(String[] args)
	{
		// Arguments are pushed in reverse, so popping returns them in their original order.
		Stack argumentStack = new Stack();
	
		for (int i = args.length - 1; i >= 0; i--)
			argumentStack.push(args[i]);
	
		// With no arguments, the usage text is shown and the run ends with code 0.
		if (argumentStack.isEmpty()) {
			showUsage = true;
			exit(null, 0);
		}
	
		while (!argumentStack.isEmpty()) {
	
			String currentArg = (String) argumentStack.pop();
	
			// A token that does not start with "-" and was not taken as an option's value is
			// ignored without a message.
			if (currentArg.startsWith("-")) {

				// Process the -? (Help) argument
				if ((currentArg.equalsIgnoreCase("-?") || currentArg.equalsIgnoreCase("-help")) && argumentStack.isEmpty()) {
					showUsage = true;
					exit(null, 0);
				}
				
				// Process the -domain argument
				else if (currentArg.equalsIgnoreCase("-domain")) {
					if (argumentStack.isEmpty()) {
						showUsage = true;
						exit(ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00001"), -1);
					}
					mDomainName = (String) argumentStack.pop();
				} // end else-if
				
				else if( currentArg.equalsIgnoreCase("-noUsers") ){
					mUseUsers = false;
				}
				else if( currentArg.equalsIgnoreCase("-noRoles") ){
					mUseRoles = false;
				}
				else if( currentArg.equalsIgnoreCase("-noACLs") ){
					mUseACLs = false;
				}
				else if( currentArg.equalsIgnoreCase("-overwrite") ){
					mOverwrite = true;
				}
				else if( currentArg.equalsIgnoreCase("-encryptKey") ){
					if (argumentStack.isEmpty()) {
						showUsage = true;
						exit(ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00002"), -1);
					}
					// The key is expanded to 24 bytes exactly as in handleCredFile, by repeating
					// its bytes.
					byte[] bytes = ((String) argumentStack.pop()).getBytes();
					mEncryptKey = new byte[24];
					
					for(int index = 0; index < 24; index++){
						mEncryptKey[index] = bytes[index % bytes.length];
					}
				}
				
				// Process the -user argument
				else if( currentArg.equalsIgnoreCase("-user") ){
					if (argumentStack.isEmpty()) {
						showUsage = true;
						exit(ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00004"), -1);
					}
					mUser = (String) argumentStack.pop();
				}
				else if( currentArg.equalsIgnoreCase("-pw") ){
					if (argumentStack.isEmpty()) {
						showUsage = true;
						exit(ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00005"), -1);
					}
					String tmpS = (String) argumentStack.pop();
                    // "#!" passwords are converted the same way as in the credentials file, with
                    // the literal text used when conversion throws.
                    if( tmpS.startsWith("#!") ){
                        try{
                            mPwd = new String( ConvertText.convertFrom( tmpS ) );
                        }catch (Exception e1){
                            mPwd = tmpS;
                        }
                    }
                    else{
					    mPwd = tmpS;
                    }
				}
				else if( currentArg.equalsIgnoreCase("-file") ){
					if (argumentStack.isEmpty()) {
						showUsage = true;
						exit(ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00006"), -1);
					}
					mFileName = (String) argumentStack.pop();
				}
                else if( currentArg.equalsIgnoreCase("-cred") ){
                    if (argumentStack.isEmpty()) {
                        showUsage = true;
                        exit(ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00007"), -1);
                    }
                    mCred = (String) argumentStack.pop();
                }
				
				else if (currentArg.startsWith("-")) {
					System.err.println("Unrecognized argument "+currentArg);
				}
			} // If
	
		} // While
		
	}
	
	/**
	 * Prints the optional message and, when showUsage is set, the usage text, then records the
	 * code in both the instance and the static field and always throws IllegalArgumentException,
	 * so no call to it ever returns.
	 */
	protected void exit(String msg, int returnVal) {
		if (null != msg) {
			System.err.println("");
			System.err.println(msg);
		}
		System.err.println("");
		
		if (showUsage)
			ImportDomainSecurity.usage();

		errCode = returnVal;
		sExitCode = returnVal;
		
		if(null != msg)  
			throw new IllegalArgumentException(msg);
        else
			throw new IllegalArgumentException();
		
	}	
	
	/**
	 * Walks the slash-separated path from the root and creates the first missing segment and every
	 * segment after it, each with the users-and-groups plugin config or the standard config when
	 * that class is absent. For "A/B/C" with only A present, B is created under A and C under B,
	 * and C is returned; an empty path returns null.
	 */
	protected static Role createNestedRole(String roleName, MutableAuthDomain authDom)
	{
		// Get a reference to the root role.
		Role rootRole = authDom.getRootRole();
	
		// Break the role name into separate tokens.
		StringTokenizer str = new StringTokenizer(roleName, "/");
	
		String childRoleName = null;
		Role childRole = null;
		while (str.hasMoreTokens()) {
			childRoleName = str.nextToken();
			try {
				childRole = rootRole.getRoleByName(childRoleName);
				rootRole = childRole;
			}
			catch (com.tibco.pof.entity.EntityNotFoundException except) {
				// If the parent doesn't exist, then don't try to create children.
				break;
			}
		}
	
		// The role does not exist, so create it.
		if (null != childRoleName) {
			childRole = rootRole.addRole(RoleImpl.class, childRoleName); 
	
			// If the class name doesn't work, fall back to setting the class to the default.		
			Class mc;
			try {
				mc = Class.forName("com.tibco.pof.authorization.plugin.UsersGroupsPlugIn");
			}
			catch (ClassNotFoundException cnfe) {
				mc = StandardRoleMembershipConfig.class;
			}
			
			childRole.setMembershipConfig(mc);
	
			Role temp;
			while (str.hasMoreTokens()) {
				temp = childRole;
				childRoleName = str.nextToken();
				childRole = temp.addRole(RoleImpl.class, childRoleName);
				childRole.setMembershipConfig(mc);
			}
		}
	
		return childRole;
	
	}
	
	/**
	 * Orders RoleData by the number of path segments and then alphabetically: "A" (1) comes before
	 * "A/B" (2) and "A/B/C" (3), while "A/X" and "A/B" are ordered by compareTo.
	 */
	protected class RoleDataComparator implements Comparator{
	    @Override
	    public int compare(Object o1, Object o2) {
	    	RoleData rd1 = (RoleData)o1;
	    	RoleData rd2 = (RoleData)o2;
	    	
	    	String ppath = rd1.getFullPath();
	    	String cpath = rd2.getFullPath();
	    	
	    	int ppathLen = new StringTokenizer(ppath, "/").countTokens();
	    	int cpathLen = new StringTokenizer(cpath, "/").countTokens();
	    	
	    	if(ppathLen < cpathLen){
	    		return -1;
	    	}else if(ppathLen > cpathLen){
	    		return 1;
	    	}

	    	try {
	    		return ppath.compareTo(cpath);
	    	} catch (Exception e) {
                System.err.println(e);
	    		return 0;
	    	}
	    }//end compare method
	}//End RoleDataComparator	
	
    /**
     * One parsed accessControlList element. mRole is set only for entries queued for completeACLS,
     * where it names the role whose ACL still lacks some member roles.
     */
    protected class ACLData{
        public ACLData(String op){
            super();
            this.op = op;
        }
        
        public ACLData(String op, Role child){
        	super();
            this.op = op;
            mRole = child;
        }
        
        public void setUri(String uri){
            this.uri = uri;
        }
        
        public void setInherit(boolean inherit){
            this.inherit = inherit;
        }
        
        @Override
        public String toString(){
        	if( null == name )
        		return "uri:  "+uri+'|'+op;
        	else
        		return "name: "+name+'|'+op;
        }
        
        /**
         * An overload taking an ACL, not an override of Object.equals; importACLs uses it to skip
         * ACLs identical to the existing one. Inherit flag, user and role counts, user names, and
         * role paths must all match.
         */
        public boolean equals( ACL acl ){
        	boolean retval = false;
        
        	if( null == acl ){
        		return retval;
        	}
        	
        	retval = true;
        	
        	if( inherit != acl.getInherit() ){
        		return false;
        	}
        	
        	List users  = acl.getUserNames();
        	int userSize = null != users ? users.size() : 0;
        	int impUSize = memberUsers.size();
        	if( userSize != impUSize ){
        		return false;
        	}
        	
        	List roles = acl.getRoles();
        	userSize = null != roles ? roles.size() : 0;
        	impUSize = memberRoles.size();
        	if( userSize != impUSize ){
        		return false;
        	}
        	
        	if( !sameElements(users,memberUsers) )
        		return false;	
        	
        	if( null != roles ){
        
	        	ArrayList tmpL = new ArrayList(roles.size());
	        	Iterator roleI = roles.iterator();
	        	while( roleI.hasNext() ){
	        		Role r = (Role)roleI.next();
	        		tmpL.add( RoleComparator.getRolePath(r) );
	        	}
	        	if( !sameElements(tmpL, memberRoles) )
	        		return false;
        	}
        	
        	return retval;
        }
        
        /**
         * Compares two lists as multisets by sorting copies: ["b", "a"] and ["a", "b"] match,
         * while ["a", "a"] and ["a", "b"] do not. Two null lists match; exactly one null does not.
         */
        private boolean sameElements( List l1, List l2 ){
        	if( null == l1 && null == l2 )
    			return true;
    		else if( null==l1 || null == l2 )
    			return false;
        	
        	Object[] tmpA1 = l1.toArray();
        	Object[] tmpA2 = l2.toArray();
        	
        	if( tmpA1.length != tmpA2.length )
        		return false;
        		
        	Arrays.sort(tmpA1);
        	Arrays.sort(tmpA2);
        	
        	final int len = tmpA1.length;
        	
        	for( int ii=0; ii<len;ii++ ){
        		if( !tmpA1[ii].equals(tmpA2[ii]) )
        			return false;
        	}
        	
        	return true;
        } 
                
        String op = null;
        String uri = null;
        String name = null;
        /**
         * Defaults to true when the element has no inherit attribute.
         */
        boolean inherit = true;
        /**
         * Null or "Admin" selects the administration domain in importACLs; any other value selects
         * the authorization domain.
         */
        String domainType = null;
        List memberUsers = new ArrayList();
        List memberRoles = new ArrayList();
        Role mRole = null; //role to which this ACL is being added
    }
        
    /**
     * Parsed data for one role element. path holds the parent path without the role name, except
     * for synchronized roles, where it is the full path.
     */
    protected class RoleData{
        String name = null;
        String path = null; //full path to role, but w/o role name
        String guid = null;
        String ldapID = null;
        String lastModDate = null;
        String description = null;
        Map properties = null;
        boolean inheritMembersFromChildren = false;
        boolean useIntersectionOfRoleMembership = false;
        String synchronizedGroupID = null;
        String synchronizedGroupGUID = null;
        
        RoleMembershipConfig roleMC=null;
        List memberUsers = null;
        List memberRoles = null;
        List childEntities = null; // various children entities of the role.
        List acls = null;
        
        /**
         * Creates a role that no lookup in importRole found, under the parent taken from its full
         * path or under the root. It then applies the GUID, modification date, membership config,
         * synchronized group, properties, description, ACLs and child entities.
         */
        Role buildRole( MutableAuthDomain authDom ) throws EntityNotFoundException, EntityInvalidSyntaxException{
        	//We need to build this role
            Role rootRole = authDom.getRootRole();
        	
            String fullPath = getFullPath();
            //Parse the path to the role and determine if it has a parent path
            int lastSlash = fullPath.lastIndexOf('/', fullPath.length() - 1);
            Role parentR = null;
        	RoleImpl tmpRI = null;
            if( lastSlash > 0 ){
            	String parentPath = fullPath.substring(0, lastSlash);
            	parentR = authDom.getRoleByPath( parentPath, true );
            	tmpRI = (RoleImpl)parentR.addRole( com.tibco.pof.authorization.impl.RoleImpl.class, name );
            	changeRoleGUID( parentR, tmpRI );	

            }
            else{
            	tmpRI = (RoleImpl)rootRole.addRole( com.tibco.pof.authorization.impl.RoleImpl.class, name );
            	changeRoleGUID( rootRole, tmpRI );
            }

            
            if( null != lastModDate ){
            	// lastModDate must be a decimal long; other text throws NumberFormatException out
            	// of buildRole.
            	tmpRI.setLastModified( Long.parseLong(lastModDate ) );
            }
            
            tmpRI.setInheritMembersFromChildren( inheritMembersFromChildren );

            RoleMembershipConfig mc = getRoleMC( tmpRI );

            if( null != mc ){
            	try {
            		if(roleMC instanceof StandardRoleMembershipConfig){
            			((StandardRoleMembershipConfig)mc).setRequireMembershipInAllRoles( useIntersectionOfRoleMembership );
            		}
            		// The imported config's store parent is pointed at the new role's URI before
            		// it is added as the role's child; reflection failures are ignored.
            		Reflect.getDeclaredField( AbstractChildEntity.class, "mEntityStoreParent" ).set( mc, tmpRI.getURI() );
            	}
            	//Ignore any exceptions attempting to set the field values with the Reflect utility
            	catch (Exception e) {}
            	
                tmpRI.addChild( mc );
            }
            else{
            	Class mcClass;
            	try {
					mcClass = Class.forName("com.tibco.pof.authorization.plugin.UsersGroupsPlugIn");
				} catch (ClassNotFoundException e) {
					//If this failed, go with the default StandardRoleMembershipConfig
					mcClass=com.tibco.pof.authorization.plugin.StandardRoleMembershipConfig.class;
				}
                // With no imported config and no members, the role gets the users-and-groups
                // plugin config, or the standard config when that class cannot be loaded.
                tmpRI.setMembershipConfig( mcClass ).setName(RoleImpl.MEMBERS_PLUG_IN);
            }

            
        	if(null != synchronizedGroupID){
        		tmpRI.setSynchronizedGroupID(synchronizedGroupID, synchronizedGroupGUID);
        	}
			
            if(null != properties){
            	//Apply the imported properties to the new role
            	Iterator keysI = properties.keySet().iterator();
            	while(keysI.hasNext()){
            		String key = (String)keysI.next();
            		tmpRI.setProperty(key, (String)properties.get(key));
            	}
            }
            
            if(null != description){
            	tmpRI.setDescription(description);
            }
            
            if(null != acls){
            	addACLs(tmpRI, authDom, acls);
            }
            
            if(null != childEntities){
            	addRoleChildren(tmpRI,authDom,childEntities);
            }
            
            System.out.println("Created role: "+fullPath);
            
            return tmpRI;
        }
        
        /**
         * Gives a freshly added role the imported GUID by detaching it from its parent and the
         * domain, setting the ID, and adding it back. If the role was not already a duplicate
         * under the root, it is then removed from the root again.
         */
        protected void changeRoleGUID( Role parentR, RoleImpl tmpRI ){
        	if( null != guid ){
        		//Pulling the GUID out then resetting it prior to assigning the role under a parent Role
        		//then removing it from the root Role if it is not already under it.
        		MutableAuthDomain mad = (MutableAuthDomain) parentR.getMutableDomain();
        		Role rootR = mad.getRootRole();
        		boolean inRootAlready = isDupChild( rootR, tmpRI );
        		
        		String uri = tmpRI.getURI();
        		parentR.removeChild( tmpRI, false );
        		mad.removeChild( tmpRI );
        		tmpRI.setID( guid );
        		parentR.addChild( tmpRI );
        		if( !inRootAlready )
        			rootR.removeChild( tmpRI, false );
            }
        }
        
        /**
         * Brings a role's membership config in line with the import and returns the config used.
         * Without an imported config but with members, the existing or a default config is filled
         * with the member roles and users; with an imported config, it replaces the role's config.
         * It returns null when the import has neither a config nor members.
         */
        RoleMembershipConfig getRoleMC( Role role ){
            
        	if( null == roleMC && (null != memberRoles || null != memberUsers) ){
        		MutableAuthDomain authDom = (MutableAuthDomain) role.getDomain();
        		
        		Class mcClass;
        		RoleMembershipConfig mc=null;
        		try{
        			mc = role.getMembershipConfig();
        		}
        		catch (Exception e) {}
        		
        		
        		if( null == mc ){
    				try {
						mcClass = Class.forName("com.tibco.pof.authorization.plugin.UsersGroupsPlugIn");
					} catch (ClassNotFoundException e) {
						//If this failed, go with the default StandardRoleMembershipConfig
						mcClass=com.tibco.pof.authorization.plugin.StandardRoleMembershipConfig.class;
					}
        			mc = role.setMembershipConfig( mcClass );
        			// Sets the outer import's change flag, which importRole reports after the role
        			// is processed.
        			hasCurRoleChanged = true;
        		}
        		else if( mOverwrite && mc instanceof StandardRoleMembershipConfig ){
        			Collection tmpRoles = ((StandardRoleMembershipConfig)mc).getRoles(null);
        			Iterator tmpI = tmpRoles.iterator();
        			while( tmpI.hasNext() ){
        				Role tmpRole = (Role) tmpI.next();
        				String tmpPath = tmpRole.getPrimaryPath().toString();
        				// remove any roles that aren't in the roles list
        				
        				// check to see if the role has been renamed
        				String mappedPath = mapRenamedPath( tmpPath );
        				
        				if( null == memberRoles || !memberRoles.contains(mappedPath) ){
        					((StandardRoleMembershipConfig)mc).removeRole( tmpRole );
        					hasCurRoleChanged = true;
        				}
        			}
        		}
        		mc.setName(RoleImpl.MEMBERS_PLUG_IN);
        		
        		if(null != memberRoles ){
        			ArrayList missingRoles = null;
        			Iterator roleI = memberRoles.iterator();
        			while( roleI.hasNext() ){
        				String roleName = (String) roleI.next();
        				try {
        					Role tmpRole;
        					if(roleName.equals("Guests")){
        						tmpRole = authDom.getGuestRole();
        					}else{
        						tmpRole = authDom.getRoleByPath( roleName );
        					}

							if(mc instanceof StandardRoleMembershipConfig){
								if( ((StandardRoleMembershipConfig)mc).addRole( tmpRole ) ){
									hasCurRoleChanged = true;
								}
							}
							//Handles the case when a custom role membership config is being used.
							else{
								Class[] mcMethodArgClass = new Class[1];
								mcClass = mc.getClass();
								mcMethodArgClass[0] = com.tibco.pof.authorization.Role.class;
								Method mcMethod = mcClass.getMethod("addRole", mcMethodArgClass);
								mcMethod.invoke(mc,tmpRole);
							}
							
						}
						catch (Exception e) {
							if(null == missingRoles){
								missingRoles = new ArrayList();
							}
							missingRoles.add(roleName);
						}
        				
        				
        			}
        			if(null != missingRoles){
        				missingRoleMap.put(role, missingRoles);
        			}
        		}
        		if( null != memberUsers ){
        			if( mOverwrite ){
        				//Remove any user that is present but not in the input
        				if( mc instanceof UserNameTracker ){
        					Iterator userI = ((UserNameTracker) mc).getUserNames().iterator();
        				
	        				// Names to remove are collected first and removed afterwards, so the
	        				// tracker's list is not modified while it is being iterated.
	        				ArrayList toDel = new ArrayList();
	        				while( userI.hasNext() ){
	        					String userName = (String) userI.next();
	        					if( !memberUsers.contains(userName) ){
	        						hasCurRoleChanged = true;
	        						toDel.add( userName );
	        					}
	        				}
	        				Iterator delI = toDel.iterator();
	        				while( delI.hasNext() ){
	        					((UserNameTracker)mc).removeUser( (String)delI.next() );
	        					hasCurRoleChanged = true;
	        				}
        				}
        			}
        			
        			Iterator userI = memberUsers.iterator();
        			if( mc instanceof UserNameTracker ){
	        			while( userI.hasNext() ){
	        				String userName = (String) userI.next();
	        				if( ((UserNameTracker)mc).addUser(userName) ){
	        					hasCurRoleChanged = true;
	        				}
	        			}
        			}
        			else{
        				//Attempt to find addUser() in this RoleMembershipConfig
        				Class[] mcMethodArgClass = new Class[1];
        				mcClass = mc.getClass();
        				// The reflective lookup wants addUser(User), so each name is resolved
        				// to its User.
        				mcMethodArgClass[0] = com.tibco.pof.authorization.User.class;
        				try {
							// The first name that cannot be resolved or added stops the remaining
							// names, and the failure is logged.
							Method mcMethod = mcClass.getMethod("addUser", mcMethodArgClass);
                            Object[] params = new Object[1];
                            String userName;
                            while( userI.hasNext() ){
                                userName = (String) userI.next();
                                params[0] = authDom.getUserByName( userName );
        				        mcMethod.invoke(mc,params);
                            }
						}
						catch (Exception e) {
                            Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
                                                        Logger.getExceptionStackTrace( e ), null);
						}

        			}
        		}
        		
        		roleMC = mc;
        	}
        	else if( null!=roleMC ){
            	
        		try{
        			// The imported config is installed only on a new role or one whose current
        			// config is a different object. A new config is created from the imported
        			// descriptor, the field values are copied across, and the imported object is
        			// marked for deletion.
        			if( roleMC != null && (role.isNew() || role.getMembershipConfig() != roleMC) ){
        				hasCurRoleChanged = true;
	                    MutableEntity origMC = (MutableEntity) roleMC;
	                    roleMC = role.setMembershipConfig( roleMC.getMembershipDescriptor() );
	                    copyLocalMCData( origMC, (MutableEntity) roleMC );
                    	//The data of the old membershipConfig has been copied to the new one,
	                    //so the old one is no longer needed.
	                    origMC.markForDeletion();
                    }
                }
                catch (ClassNotFoundException e) {
                    Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
                                                Logger.getExceptionStackTrace( e ), null );
                }
        	}
        	
        	return roleMC;
        }
        
        /**
         * Returns the path a role was renamed to in this run, or the given path unchanged when it
         * was not renamed.
         */
        private String mapRenamedPath( String roleName ){
        	String retval = roleName;
        	
        	Object renamedPath = mRenamedRoles.get( roleName );
        	if( null != renamedPath ){
        		retval = (String)renamedPath;
        	}
        	
        	return retval;
        }
        
        /**
         * Copies only between configs of the same class, and stops below AbstractEntity, so fields
         * declared in AbstractEntity and its superclasses are left on the new config.
         */
        protected void copyLocalMCData( MutableEntity origMC, MutableEntity newMC ){
        	
        	if( origMC.getClass() != newMC.getClass() ){
        		//Data is only copied between membership configs of the same class.
        		return;
        	}
        	
        	copyData( origMC.getClass(), origMC, newMC, AbstractEntity.class );
		}
        
        /**
         * For a plain role, path "Org/Sales" and name "East" give "Org/Sales/East"; a synchronized
         * role uses path as is, and a role without a path is just its name.
         */
        public String getFullPath(){
            String retval;
            if(path != null){
            	if(synchronizedGroupID != null){
            		retval = path;
            	}else{
                retval = path +('/'+name);
            	}
            }
            else{
                retval = name;
            }
            return retval;
        }//end getFullPath()
        
        /**
         * A plain role's parent is its path; for a synchronized role the last segment is dropped,
         * so "Org/Groups/Sales" gives "Org/Groups", and a path without a slash past the start is
         * returned unchanged.
         */
        public String getParentName(){
        	String parentPath = null;
        	if(path != null){
        		if(synchronizedGroupID == null){
        			parentPath = path;
            	}
            	else{
                	int ii = path.lastIndexOf('/');
                	if(ii >0){
                		parentPath = path.substring(0,ii);
                	}else{
                		parentPath = path;
                	}
            	}
        	}
        	return parentPath;
        }
    }//end class RoleData
    
	/**
	 * Copies the values of all non-static, non-transient fields declared by the given class and its
	 * superclasses, up to but excluding the stop class, from source to target.
	 */
	public static void copyData( Class clazz, Object source, Object target, Class stopClass ){
		if( null == source || null == target ){
			return;
		}
		// A null class starts the walk at the source's own class.
		if( null == clazz ){
			clazz = source.getClass();
		}
		// For a class C extending B extending the stop class, the fields of C and B are copied;
		// without a stop class, the walk continues up to, but not including, Object.
		for( ; !clazz.equals(Object.class) && (null == stopClass || !clazz.equals(stopClass)); clazz = clazz.getSuperclass() ){
			Field[] fields = clazz.getDeclaredFields();
			for( int ii=0; ii<fields.length; ii++ ){
				int modifiers = fields[ii].getModifiers();
				if( !Modifier.isTransient(modifiers) && !Modifier.isStatic(modifiers) ){
					try{
						// setAccessible lets private fields be copied; a field that still cannot
						// be accessed is logged, and the other fields are still copied.
						fields[ii].setAccessible(true);
						fields[ii].set( target, fields[ii].get( source ) );
					}
					catch( IllegalAccessException e ){
						Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
								Logger.getExceptionStackTrace( e ), null );
					}
				}
			}
		}
	}
    
    /**
     * Applies top-level ACL elements to the administration or authorization domain, creating ACLs
     * that do not exist and skipping those identical to the existing ones. ACLs whose target
     * cannot be found are collected and reported at the end.
     */
    protected boolean importACLs( Element docElm, MutableAdminDomain adminDom, MutableAuthDomain authDom ){
        boolean retval = true;
    	
    	ACLMapper mapper = new ACLMapper(adminDom);
    	
        NodeList aclNodes = docElm.getElementsByTagName("accessControlList");
        
        final int len = aclNodes.getLength();
        
        ACLData acl = null;
        
        Map missingAcls = new HashMap();
        
        for (int ii = 0; ii < len; ii++) {
			final Node node = aclNodes.item(ii);
			// Only direct children of the root are handled; ACL elements nested in roles were
			// applied by addACLs during the role phase.
			if( node.getParentNode() == docElm ){
				
				acl = null;
				
				try{
					acl = readACL( node );
					// An ACL needs an operation and either a name or a URI; otherwise it is logged
					// and skipped.
					if( (null == acl.uri && null == acl.name) || null == acl.op ){
						Logger.getLogger().debug( "errorRole", LOG_CATEGORY, "Malformed XML, skipping ACL", null );
					}
					else{
                        String uri = buildAclUri( acl, mapper );
                        
                        String type = acl.domainType;
                        MutableDomain entToAdd = null;
                        
                        if(type==null || type.equals("Admin")){
                            entToAdd=adminDom;
                        }
                        else{
                            entToAdd=authDom;
                        }

                        ACL existingACL = null;
                        // Any failure while looking up the existing ACL is treated as "not
                        // present", and a new ACL is created.
                        try {
                            existingACL = (ACL) entToAdd.getEntityByURI(uri, AccessControlList.class);
                            if (acl.equals(existingACL)) {
                                continue;
                            } else if (null != existingACL) {
                                Logger.getLogger().debug("debugRole", LOG_CATEGORY, "Updating acl: " + acl.toString(), null);
                                System.out.println("Updating acl: " + acl.toString());
                            }
                        } catch (Exception e2) {
                        }

                        if( null == existingACL ) {
                            // The new ACL is named after the key taken from its URI, with any
                            // leading "/" removed, and added under the parent entity when the
                            // parent URI resolves, or directly to the domain otherwise.
                            String name = UriFactory.getEntityKey( uri, true );
                            String parentUri = UriFactory.getParentURI( uri );
                            Entity parentEnt = null;
                            if( null != parentUri ){
                                parentEnt = entToAdd.getChildByURI( parentUri );
                            }
        
                            if(null!=parentEnt){
                                if (name.startsWith("/")) {
                                    name = name.substring(1);
                                }
        
                                if (parentEnt instanceof AbstractEntity) {
                                    existingACL = (ACL) ((AbstractEntity) parentEnt).addChild(AccessControlList.class, name);
                                } else {
                                    throw new RuntimeException("ACL parent not legal type for " + uri);
                                }
                            } else {
                                existingACL = (ACL) entToAdd.addChild(AccessControlList.class, name);
                            }
                            existingACL.setInherit(acl.inherit);
                            Logger.getLogger().debug("debugRole", LOG_CATEGORY, "Creating acl: " + acl.toString(), null);
                            System.out.println("Creating acl: " + acl.toString());
                        }
                        else if(mOverwrite){
                            existingACL.setInherit(acl.inherit);
                        }

                        // With -overwrite, every existing role and user is removed before the
                        // imported members are added, so the ACL ends with exactly the imported
                        // membership.
                        if( mOverwrite ){
                            List existingRoles = existingACL.getRoles();
                            Iterator roleI = existingRoles.iterator();
                            while( roleI.hasNext() ){
                                Role existingRole = (Role) roleI.next();
                                existingACL.removeRole( existingRole );
                            }
                            
                            List existingUsers = new ArrayList( existingACL.getUserNames() );
                            Iterator userI = existingUsers.iterator();
                            while( userI.hasNext() ){
                                String userName = (String) userI.next();
                                existingACL.removeUser( userName );
                            }                    
                        }
                        
        				Iterator roleI = acl.memberRoles.iterator();
        				while( roleI.hasNext() ){
        					String roleName = (String)roleI.next();
        					
        					try{
        						Role tmpRole;
        						if(roleName.equals("Guests")){
        							tmpRole = authDom.getGuestRole();
        							existingACL.addRole(tmpRole);
        						}
        						else{
        							tmpRole = authDom.getRoleByPath( roleName );
        							existingACL.addRole( tmpRole );	
        						}
        						
        					}catch( EntityNotFoundException enf){
        						// A missing member role is logged as a warning, and the rest of
        						// the ACL is still applied.
        						String tmpMsg = "Missing Role "+roleName+" for ACL "+acl;
        						Logger.getLogger().debug("warnRole", LOG_CATEGORY, tmpMsg, null);
        					}
        				}
        				
        				roleI = acl.memberUsers.iterator();
        				while( roleI.hasNext() ){
        					String userName = (String) roleI.next();
        					existingACL.addUser( userName );
        				}
        			}
        		}
        		catch (IOException e) {
        		}
				catch(EntityNotFoundException enf){
					//Collect these into the map and report later
					if( null==acl.uri) {
                        missingAcls.put(acl.name, acl);
					}
                    else{
                        missingAcls.put(acl.uri, acl);
                    }
				}
			}
        }
        
        if( missingAcls.size() > 0){
            reportMissingAcls(missingAcls);
        }
        
		return retval;
	}

    /**
     * Prints and logs one warning per collected target; the do-while reads an entry before
     * checking, so it must only be called with a non-empty map, as importACLs does.
     */
    private void reportMissingAcls( Map missingAcls ){
        String l_acl = null;
        Iterator i_missingAcls = missingAcls.keySet().iterator();
        Object[] tmpA1;
        String tmpMsg;
        do{
            l_acl = (String) i_missingAcls.next();
            tmpA1 = new Object[1];
            tmpA1[0] = l_acl;
            tmpMsg = ResourceManager.getMessage("WARN.ImportDomainSecurity.POFUTIL-00024", tmpA1);
            System.out.println(tmpMsg);
            Logger.getLogger().debug("warnRole", LOG_CATEGORY, tmpMsg, null);
        }while(i_missingAcls.hasNext());
    }

    /**
     * A named ACL is resolved through the mapper, which may throw EntityNotFoundException; a
     * URI-based one is re-escaped and the operation appended, so URI "pof:/x" with op "read"
     * becomes the re-escaped URI followed by "|read".
     */
    private String buildAclUri( ACLData acl, ACLMapper mapper ) throws EntityNotFoundException{
        String uri;
        if( null != acl.name) {
            uri = mapper.getACLUri(acl.name, acl.op);
        }
        else{
            uri = mapper.reescape(acl.uri)+'|'+acl.op;
        }
        return uri;
    }
    
    /**
     * Collects prop elements that have both a name and a value attribute; a prop missing either is
     * logged as a warning and skipped, and a later prop with the same name replaces an earlier
     * one.
     */
    protected Map readProps( Node node ){
        NodeList children = node.getChildNodes();
        final int len = children.getLength();
        Map tmpMap = new HashMap( len );
        
        for(int ii = 0; ii < len; ii++) {
        	Node tmpNode = children.item(ii);
			if( "prop".equals(tmpNode.getNodeName()) ){
				NamedNodeMap nodeMap = tmpNode.getAttributes();
				Node nameN = nodeMap.getNamedItem("name");
				Node valN = nodeMap.getNamedItem("value");
				if( null == nameN ){
					Logger.getLogger().debug( "warnRole", LOG_CATEGORY, 
												ResourceManager.getMessage("Error.ImportDomainSecurity.POFUTIL-00011"), null);
				}
				else{
					String tmpName = nameN.getNodeValue();
					if( null == valN ){
						Object[] tmpArr = {tmpName};
						Logger.getLogger().debug( "warnRole", LOG_CATEGORY,
								ResourceManager.getMessage("Error.ImportDomainSecurity.POFUTIL-00012", tmpArr ), null);
					}
					else{
                        tmpMap.put(tmpName, valN.getNodeValue() );
					}
					
				}
			}		
        }
        return tmpMap;
    }
    
	/**
	 * Applies imported ACL data to the role's ACL for each operation. Member roles that do not
	 * exist yet are queued for completeACLS: an ACL listing "A" and "B" when only A exists adds A
	 * now and queues B with this role and operation.
	 */
	protected void addACLs( Role role, MutableAuthDomain authDom, List aclData ){
		if( null == aclData)return;
		
		Iterator tmpI = aclData.iterator();
		while(tmpI.hasNext()){
			//Retrieve the next piece of Roles and Users for this ACL and process them into the current ACL
			ACLData acl = (ACLData) tmpI.next();
			
			ACL roleACL = role.getACLByOperation(acl.op);
			
            // The inherit flag is changed only with -overwrite or on an ACL that is still new.
            if( mOverwrite || (roleACL instanceof Entity && ((Entity)roleACL).isNew()) ){
            	roleACL.setInherit(acl.inherit);
            }
			
			// if -overwrite, remove roles
			if( mOverwrite ){
				List existingRoles = roleACL.getRoles();
				
				Iterator roleI = existingRoles.iterator();
				while( roleI.hasNext() ){
					Role existingRole = (Role) roleI.next();
					roleACL.removeRole( existingRole );
				}
				
				List existingUsers = roleACL.getUserNames();
				roleI = existingUsers.iterator();
				while( roleI.hasNext() ){
					String userName = (String) roleI.next();
					roleACL.removeUser( userName );
				}
			}

			//Adds all roles to this instance of the current processing ACL which pertains to the current role
			ACLData incomplete = null;
			Iterator rolesI = acl.memberRoles.iterator();
			while(rolesI.hasNext()){
				String tmpRole = (String) rolesI.next();
				try{
					Role tmpRley;
					if(tmpRole.equals("Guests")){
						tmpRley = authDom.getGuestRole();
						roleACL.addRole(tmpRley);
					}else{
						tmpRley = authDom.getRoleByPath(tmpRole);
						roleACL.addRole(tmpRley); 
					}
				}catch(EntityNotFoundException ex){
					if(null == incomplete){
						incomplete = new ACLData(acl.op,role);
					}
					incomplete.memberRoles.add(tmpRole);
				}
			}
			
			if(null != incomplete){
				incompleteACLList.add(incomplete);
			}
			
			Iterator usersI = acl.memberUsers.iterator();
			while(usersI.hasNext()){
				String tmpUser = (String)usersI.next();
				roleACL.addUser(tmpUser);
			}
		}
	}
	
	/**
	 * Imports each properties node as entities under the role and adds those that are not
	 * duplicates; -overwrite skips the duplicate test. A role child that already has this role as
	 * a parent is not added again. An IOException stops the remaining nodes and is logged.
	 */
	protected void addRoleChildren( Role role, MutableAuthDomain authDom, List childNodes ){
		try{
			String parentURI = role.getURI();
			
			Iterator nodeI = childNodes.iterator();
			while( nodeI.hasNext() ){
				Node tmpChild = (Node) nodeI.next();
				
	    		PrettyEntityImporter pei2 = new PrettyEntityImporter( tmpChild, authDom, parentURI);
	    		List importedEnts = pei2.importEntities();
	    		
    			Iterator childI = importedEnts.iterator();
	    		while( childI.hasNext() ){
	    			Object child = childI.next();
	    			if( mOverwrite || !isDupChild( role, (Entity)child ) ){
	    				//Skip roles that already have this role as a parent
	    				if( !(child instanceof RoleImpl && ((RoleImpl)child).getParents().contains(role)) ){
	    					((RoleImpl)role).addChild((com.tibco.pof.entity.Entity)child);
	    				}
	    			}
	    		}
			}
    			
		}catch(IOException iOx){
			Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
	    				Logger.getExceptionStackTrace( iOx ), null );
		}		
	}

	/**
	 * A child counts as a duplicate when it is a role that cannot validly be placed under the
	 * parent, or when the parent already has a child role with the same name. If the validity
	 * check throws, a role whose membership config can be read is treated as not a duplicate.
	 */
	protected boolean isDupChild( Role parent, Entity child ){
		boolean retval = false;
		
		try{
			if( child instanceof Role ){
				retval = !((Role)child).isValidChildOfRole(parent);
			}
		}
		catch( Exception ex ){
			//If the validity check fails, a child with a readable membership config is not a duplicate
			try
			{
				((Role)child).getMembershipConfig();
				return false;
			}
			catch( RuntimeException re ){
			}
		}
		
		if( !retval ){
			String name = child.getName();
			Role dupRole = null;
			
			try{
				dupRole = parent.getRoleByName( name );
			}
			catch( EntityNotFoundException enf ){
				//No child role of that name
			}
			
			retval = dupRole != null;
		}
		return retval;
	}
	
	/**
	 * Builds a membership config entity from the first "properties" child of the element. A result
	 * that is a RoleMembershipConfig child entity gets its store parent set to the URI made from
	 * the Role class name and the role name, and is flagged new; any other result gives null.
	 */
	protected RoleMembershipConfig readMemberShipConfig( Node node, MutableAuthDomain authDom, String roleName ) throws IOException, ClassNotFoundException{
        MutableEntity entity = null;
        NodeList mbnodes = node.getChildNodes();
		Node propNode = mbnodes.item(0);
		while(propNode!=null &&  !propNode.getNodeName().equals("properties")){
			propNode = propNode.getNextSibling();
		}
		PrettyDomEntityInputStream pdis = new PrettyDomEntityInputStream( (Element)propNode, 
                                           ((AbstractEntityDomain)authDom).getEntityStore(), authDom, null );
		entity = (MutableEntity) pdis.getEntity();

		if(entity instanceof RoleMembershipConfig && entity instanceof AbstractChildEntity){
			String parentURI = "pof:/"+Role.class.getName()+'/'+roleName;
			try {
				Reflect.getDeclaredField( AbstractChildEntity.class, "mEntityStoreParent" ).set(entity, parentURI);
				Reflect.getDeclaredField( AbstractChildEntity.class, "mIsNew" ).setBoolean( (AbstractChildEntity)entity, true );
			}
			catch (NoSuchFieldException e) {
				Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
											Logger.getExceptionStackTrace( e ), null );
			}
			catch (IllegalAccessException e) {
				Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
						Logger.getExceptionStackTrace( e ), null );
			}
			return (RoleMembershipConfig) entity;
		}
		return null;
	}

	/**
	 * Like readMemberShipConfig, but it also finds a roleMembershipDescriptor child and attaches
	 * the named descriptor to a custom config. An unknown descriptor name throws RuntimeException,
	 * which importRoles logs as an error before skipping the role.
	 */
	protected RoleMembershipConfig readCustomMembershipConfig( Node node, MutableAuthDomain authDom, String roleName ) throws IOException, ClassNotFoundException{
        MutableEntity entity = null;
        NodeList mbnodes = node.getChildNodes();
          Node propNode = null;
          Node rmdNode = null;
		Node tempNode = mbnodes.item(0);
		while(tempNode!=null){
			String tmpStr = tempNode.getNodeName();
			if(tmpStr.equals("properties")){
				propNode = tempNode;
			}
			else if(tmpStr.equals("roleMembershipDescriptor")){
				rmdNode = tempNode;
			}
			tempNode = tempNode.getNextSibling();
		}
		PrettyDomEntityInputStream pdis = new PrettyDomEntityInputStream( (Element)propNode, 
                                           ((AbstractEntityDomain)authDom).getEntityStore(), authDom, null );
		
		entity = (MutableEntity) pdis.getEntity();

		//If we have a CustomMembershipConfig, then we should have an RMD node
		if(entity instanceof CustomRoleMembershipConfig){
			if(rmdNode!=null ){
				String tmpMDName = rmdNode.getFirstChild().getNodeValue();
				
				try{

					RoleMembershipDescriptor rmd = authDom.getRoleMembershipDescriptorByName(tmpMDName);
					((CustomRoleMembershipConfig)entity).setMembershipDescriptor( rmd );
				}
				catch( EntityNotFoundException enfe ){
					throw new RuntimeException( enfe );
				}
			}
		}
		
		if(entity instanceof RoleMembershipConfig && entity instanceof AbstractChildEntity){
			String parentURI = "pof:/"+Role.class.getName()+'/'+roleName;
			try {
				Reflect.getDeclaredField( AbstractChildEntity.class, "mEntityStoreParent" ).set(entity, parentURI);
				Reflect.getDeclaredField( AbstractChildEntity.class, "mIsNew" ).setBoolean( (AbstractChildEntity)entity, true );
			}
			catch (NoSuchFieldException e) {
				Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
											Logger.getExceptionStackTrace( e ), null );
			}
			catch (IllegalAccessException e) {
				Logger.getLogger().debug( "errorRole", LOG_CATEGORY, 
						Logger.getExceptionStackTrace( e ), null );
			}
			return (RoleMembershipConfig) entity;
		}
		return null;
	}
	/**
	 * Parses one ACL element into ACLData: op is required, while inherit, uri, name and type are
	 * optional attributes, and role and user children become member lists. Throws IOException when
	 * op is missing.
	 */
	protected ACLData readACL( Node node ) throws IOException{
		String op = null;
		NamedNodeMap nnm = node.getAttributes();
		
		Node tmpNode = null;
		tmpNode =  nnm.getNamedItem("op");
		if( tmpNode != null ){
			op = tmpNode.getNodeValue();
		}
		if( null == op ){
			throw new IOException("No operation specified for ACL");
		}
		
		ACLData acl = new ACLData(op);

		tmpNode = nnm.getNamedItem("inherit");
		if (null != tmpNode)
			acl.setInherit(Boolean.parseBoolean(tmpNode.getNodeValue()));

		tmpNode = node.getAttributes().getNamedItem("uri");
		if( null != tmpNode )
			acl.setUri(tmpNode.getNodeValue());
		
		tmpNode = node.getAttributes().getNamedItem("name");
		if( null != tmpNode )
			acl.name = tmpNode.getNodeValue();

		tmpNode = node.getAttributes().getNamedItem("type");
		if( null != tmpNode )
			acl.domainType = tmpNode.getNodeValue();		
		
		NodeList children = node.getChildNodes();		
		
		final int len = children.getLength();
		
		for (int ii = 0; ii < len; ii++) {
			tmpNode = children.item(ii);
			String nodeName = tmpNode.getNodeName();
			if( !nodeName.equals("#text") ){
				if(nodeName.equalsIgnoreCase("role")){
					if(null == acl.memberRoles ){
						acl.memberRoles = new ArrayList();
					}
					acl.memberRoles.add(tmpNode.getFirstChild().getNodeValue());
				}
				else if(nodeName.equalsIgnoreCase("user")){
					if(null == acl.memberUsers ){
						// The capacity is half the child node count plus one, as in readSuper and
						// readRole.
						acl.memberUsers = new ArrayList(len / 2 + 1);
					}
					acl.memberUsers.add(tmpNode.getFirstChild().getNodeValue());
				}
				else{
					System.err.println("Unrecognized member tag: "+nodeName);
				}
			}
		}
		
		return acl;
	}
	
	/**
	 * Set before exit so that exit prints the usage text along with its message.
	 */
	protected boolean showUsage = false;
	/**
	 * Exit code chosen by exit or validate; main uses it when the instance was built.
	 */
	protected int errCode = 0;
	/**
	 * Static copy of the exit code, read by main when the constructor threw and no instance
	 * exists.
	 */
	private static int sExitCode = 0;
    /**
     * Maps a role's primary path before a GUID-based rename to its imported full path; read by
     * RoleData.mapRenamedPath.
     */
    protected Map mRenamedRoles = new HashMap();
    /**
     * Maps a Role found by synchronized group GUID to its name before the rename;
     * revertRenamedRoles restores these names at the end of the role phases.
     */
    protected Map mRevertableRenamedRoles = new HashMap();
    
	/**
	 * Change flag for the role being processed, set by importRole, importSpecialRole and
	 * RoleData.getRoleMC and reset at the start of each role.
	 */
	protected boolean hasCurRoleChanged = false;

	// ------------------------------------
	// Member Variables
	// ------------------------------------
	protected String              mDomainName     = null;
    protected String              mCred           = null;
	protected String              mFileName       = null;
	protected String              mPwd            = null;
	protected String              mUser           = null;
	protected String              mDate           = null;
	/**
	 * Either null or exactly 24 bytes, expanded from the -encryptKey option or the credentials
	 * file.
	 */
	protected byte[]              mEncryptKey     = null;
	protected List                mRoles          = null;
	/**
	 * The phase flags start true and are turned off by -noRoles, -noUsers and -noACLs.
	 */
	protected boolean             mUseRoles       = true;
	protected boolean             mUseUsers       = true;
	protected boolean             mUseACLs        = true;
	protected boolean             mOverwrite      = false;
	/**
	 * User name to list of role names, filled by readUser and applied by addUsersToRoles.
	 */
	protected Map				  mUserRoles      = new HashMap();
    /**
     * Child role path to the list of full paths of roles that named it in a childRole element;
     * filled by readRole and used by importRole and importRoles.
     */
    protected Map 				  parentRoles     = new HashMap();
    static final String LOG_CATEGORY;
    /**
     * Role to member-role paths that could not be resolved when its config was filled; drained by
     * addMissingRoles.
     */
    protected Map				  missingRoleMap  = new HashMap();
    /**
     * Severity reached during the run, one of "debugRole", "warnRole" or "errorRole"; warnRole is
     * never written over errorRole, so it only rises.
     */
    String highestErrorState = "debugRole";
    /**
     * ACLData entries whose member roles were missing when addACLs ran; completeACLS retries them
     * after the role phase.
     */
    protected List incompleteACLList = new ArrayList();
    
	
   static {
        // The resource bundle is set before any message lookup, and the log category is the
        // class's short name.
        ResourceManager.setResource("POFUtil");
        LOG_CATEGORY = Strings.shortClassName( ImportDomainSecurity.class );      
    }

    public String getHighestErrorState(){
        return highestErrorState;
    }
    
}
