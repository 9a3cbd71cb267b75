/*
 * Exports a domain's security setup (users, roles, the super role and access control lists) into
 * one XML DOM rooted at a UserManagement element, then serializes it to one or more files. From
 * the command line, the constructor parses and validates arguments and doExport drives the run.
 * doExport checks that the caller is a super user, then exports the super role, roles, users and
 * ACLs in that order, and writes the document. Roles must come before users: writeStandardMC
 * records member names in mUsers, and the -minimalUsers export then reads them. The shared mDoc
 * and mUserManagement are replaced by initDoc whenever a file is written during a split export.
 * The static exportACLs offers an ACL-only path without argument parsing.
 */
package com.tibco.pof.util;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.authorization.AccessControlList;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CookieCredential;
import com.tibco.pof.authorization.Credential;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.RetrievableCredential;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.RoleMembershipConfig;
import com.tibco.pof.authorization.RoleMembershipDescriptor;
import com.tibco.pof.authorization.SuperRole;
import com.tibco.pof.authorization.User;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.authorization.plugin.CustomRoleMembershipConfig;
import com.tibco.pof.authorization.plugin.GuestRoleMembershipConfig;
import com.tibco.pof.authorization.plugin.StandardRoleMembershipConfig;
import com.tibco.pof.authorization.plugin.UsersRoleMembershipConfig;
import com.tibco.pof.entity.AbstractEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.PrettyEntityExporter;
import com.tibco.pof.log.Logger;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Crypto;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports settings when working with domain security
 */
public class ExportDomainSecurity {
	
	/**
	 * Element and attribute names written into the XML output; changing a value changes the file
	 * format produced.
	 */
	public static final String USER_TAG = "user";
	public static final String NAME_TAG = "name";
	public static final String ROLE_TAG = "role";
	public static final String SUPER_ROLE_TAG = "superRole";
	public static final String MEMBERSHIP_CONFIG = "membershipConfig";
	public static final String ROLE_PROPS = "roleProps";
	public static final String ACL_TAG = "accessControlList";
	public static final String USER_PROPS = "userProps";
	public static final String CHILD_TAG = "children";
	public static final String LDAP_ID_TAG = "ldapID";
	public static final String KEY_TAG = "keyHash";
	public static final String URI_TAG = "uri";
	public static final String TYPE_TAG = "type";
	
	/**
	 * Values of the type attribute on top-level ACL elements; writeACL picks one from the ACL's
	 * domain class.
	 */
	public static final String TYPE_ADMIN_STR = "Admin";
	public static final String TYPE_AUTH_STR = "Auth";
	public static final String INHERIT_TAG = "inherit";
	public static final String CUSTOM_MEMBERSHIP_CONFIG = "customMembershipConfig";
	
	private static final String reservedPath = "/tibcr";
	
	//  normal variables
	//  command line variables
	String mDomainName = null;
	/**
	 * Option flags and values below are filled by parseArgs (or by handleCredFile for user,
	 * password and key) and read throughout the export.
	 */
	boolean mUseRoles = false;
	List mRoles = null;
	boolean mDoSuper = false;
	boolean mAllUsers = false;
	boolean mMinimalUsers = false;
	/**
	 * 0 keeps every user in one file; a positive N makes exportUsers flush the document to a new
	 * numbered file as its counter reaches each multiple of N.
	 */
	int mUserIncrement = 0;
	boolean mRoleMembership = false;
	boolean mUseGUID = false;
	boolean mWriteDates = false;
	boolean mDoACLs = false;
	/**
	 * When set, always 24 bytes, built by repeating the given key's bytes; its presence adds a
	 * keyHash element and re-encrypts exported passwords.
	 */
	byte[] mEncryptKey = null;
	/**
	 * Milliseconds from Date.parse; 0 disables the modified-since filter in exportUser, isOldUser
	 * and exportRole.
	 */
	long mDate = 0;
	String mUser = null;
	String mPwd = null;
	String mFileName = null;
	String mCred = null;
	/**
	 * User names gathered from standard role membership by writeStandardMC; exportUsers walks this
	 * list when -minimalUsers is given.
	 */
	List mUsers = new HashList(false);
	/**
	 * Role paths already written by exportRole, so a role reached more than once is emitted once.
	 */
	List mSeenRoles = new HashList();
	
	/**
	 * Resolves ACL URIs to display paths; must be assigned before writeACL is called with addURI
	 * true, which the exportACLs methods do first.
	 */
	protected ACLMapper mACLMapper = null;
	
	/**
	 * Reopened by initStream for each output file; fileCnt counts files opened so far and picks
	 * the next file name.
	 */
	OutputStream mStream;
	protected Element mUserManagement = null;
	protected Document mDoc = null;
	protected DocumentBuilder db;
	protected int fileCnt = 0;

	/**
	 * Static error text and exit code, set just before an IllegalArgumentException is thrown and
	 * read by main to choose the exit message and status.
	 */
	protected static String errStr = null;
	protected static int errCode = 0;
	
	/**
	 * The system property named here selects the algorithm code passed to Crypto.rename when
	 * passwords and the key hash are encrypted.
	 */
	static final String ENCRYPTION_ALGORITHM_PROPERTY = "security.encryption.algorithm";
    static final int DEFAULT_ENCRYPTION_ALGORITHM = 4;
    static int sAlgorithm = DEFAULT_ENCRYPTION_ALGORITHM;
	
	static {
		// Runs once at class load, before any instance, so every export in the JVM uses the same
		// algorithm code.
		ResourceManager.setResource("POFUtil");
		String algName = System.getProperty(ENCRYPTION_ALGORITHM_PROPERTY);
        if (null != algName && algName.length() != 0)
        {
            // Each recognised name maps to a fixed code; a non-empty unrecognised name matches
            // nothing and leaves sAlgorithm at its initial default.
            if (algName.equals("AES_128_CBC_ALGORITHM"))
                sAlgorithm = 0;
            else if (algName.equals("DES_ECB_ALGORITHM"))
                sAlgorithm = 1;
            else if (algName.equals("PBE_DES3_CBC_SHA1_ALGORITHM"))
                sAlgorithm = 2;
            else if (algName.equals("DES3_ECB_ALGORITHM"))
                sAlgorithm = 3;
        } 
        else 
        {
            sAlgorithm = DEFAULT_ENCRYPTION_ALGORITHM;
        }
	}
    /**
     * Convenience method to provide a method for exporting
     * the ACLs from the commandline simply
     * @param filename
     * @param uris
     * @param user
     * @param pwd
     * @throws IOException
     * @throws ParserConfigurationException
     */
	public static void exportACLs(String filename, Collection uris, String user, String pwd)
		throws IOException, ParserConfigurationException
	{
		ExportDomainSecurity eds = new ExportDomainSecurity(filename);
		eds.mUser = user;
		eds.mPwd = pwd;
		
		if (!eds.isAdminUser())
        {
            errStr = "Specified user must have super user privileges";
            throw new IllegalArgumentException(errStr);
        }
		
		AdminDomain adminDomain = AdministrationDomain.instance();
		MutableAdminDomain madmin = null;
		try {
			madmin = (MutableAdminDomain) adminDomain.getMutableDomain();
			eds.mACLMapper = new ACLMapper(madmin);
			eds.exportACLs(uris);
		} finally {
			if (null != madmin)
				madmin.destroy();
			if (null != adminDomain)
				adminDomain.destroy();
		}
		
		eds.writeDocToFile();
	}
	
	/**
	 * Create the command line utility and parse the parameters
	 * @param args
	 * @throws IllegalArgumentException
	 */
	public ExportDomainSecurity(String[] args) throws IllegalArgumentException {
		// Arguments are parsed first so the domain name can be applied before validation and
		// logging start.
		parseArgs(args);
		if (null != mDomainName)
			SystemEnvironment.setDomainName(mDomainName);    

		try {
			// A logger that cannot be created is ignored and the export proceeds.
			Logger.setLogger(Logger.getMTrace("ExportDomainSecurity.log"));
		} catch (Exception e) {}
        // The exception carries no message, so main falls back to the errStr and errCode set
        // earlier, or prints usage when none were set.
        if (! validate())
            throw new IllegalArgumentException();
		SystemEnvironment.setDomainName(mDomainName);
	}
	
	/**
	 * Programmatic entry used by the static exportACLs; the document is created at once, and since
	 * mEncryptKey is still null here it gets no keyHash element.
	 */
	protected ExportDomainSecurity(String filename) throws ParserConfigurationException {
		mFileName = filename;
		DocumentBuilderFactory dbf =
	        DocumentBuilderFactory.newInstance();
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
	         // Parser with specified options can't be built
			Logger.getLogger().debug("errorRole",
				LOG_CATEGORY, Logger.getExceptionStackTrace(pce), null);
	         throw pce;
	    }
		initDoc(db);
	}
	
	/**
	 * Handles any possible credential file.  If the name is specified
	 * on the command line then expect that the user and password 
	 * have not been provided.  
	 */
	protected void handleCredFile() {
		if (null == mCred)
			return;
		try {
			Properties props = new Properties();
			FileInputStream fis = new FileInputStream(mCred);
			props.load(fis);
			String user = props.getProperty("user");
			String password = props.getProperty("pw");
			String encryptKey = props.getProperty("encryptKey");
			
			if (null != user)
				mUser = user;
			if (null != password) {
				// A value starting with "#!" is passed through ConvertText.convertFrom; if that
				// throws, the raw text is used as the password.
				if (password.startsWith("#!")) {
					try {
						mPwd = new String(ConvertText.convertFrom(password));					
					} catch (Exception ex) {
						mPwd = password;
					}
				} else
					mPwd = password;
			}
			// The key is stretched to 24 bytes by cycling its bytes; for example "abc" becomes
			// abcabc... repeated eight times. An empty value leaves any -encryptKey key in place.
			if (null != encryptKey && !encryptKey.equals("")) {
				mEncryptKey = new byte[24];
				byte[] encKBytes = encryptKey.getBytes();
				for (int i = 0; i < 24; i++)
					mEncryptKey[i] = (byte)(encKBytes[i % encKBytes.length]);
 			}
			fis.close();
		} catch (IOException ioe) {
			// An unreadable file is ignored here; validate then reports whatever user or password
			// is still missing.
			return;	
		}
	}

	static final String LOG_CATEGORY =
        ExportDomainSecurity.class.getName();

	/**
	 * Make sure that the parameters are ok
	 * @return
	 */
	public boolean validate() {
		boolean bOK = true;
		if (null == mDomainName) {
			System.err.println("Must specify domain name");
			Logger.getLogger().debug("errorRole", 
				LOG_CATEGORY, "Must specify domain name", null);
			bOK = false;
		}
		if (mAllUsers && mMinimalUsers) {
			System.err.println("May not speicfy both -allUsers and -minimalUsers");
			Logger.getLogger().debug("errorRole", 
					LOG_CATEGORY, "May not speicfy both -allUsers and -minimalUsers", null);

			bOK = false;
		}
		// The credential file is applied at this point, so its user and password count for the
		// null checks below.
		handleCredFile();
		if (null == mUser) {
			System.err.println("Must specify user");
			Logger.getLogger().debug("errorRole", 
					LOG_CATEGORY, "Must specify user", null);
			bOK = false;
		}
		if (null == mPwd) {
			Logger.getLogger().debug("errorRole", 
					LOG_CATEGORY, "Must specify password", null);

			System.err.println("Must specify password");
			bOK = false;
		}
		if (null == mFileName) {
			Logger.getLogger().debug("errorRole", 
					LOG_CATEGORY, "Must specify a file to which to export the security data", null);

			System.err.println("Must specify a file to which to export the security data.");
			bOK = false;
		}
		return bOK;
	}

	/**
	 * Main for this utility
	 * @param args
	 */
	public static void main(String[] args) {
		ExportDomainSecurity eds = null;
		
		try {
			eds = new ExportDomainSecurity(args);
			eds.doExport(true);
			Logger.getLogger().debug("errorRole",
					LOG_CATEGORY, "Export complete", null);
		} catch (IllegalArgumentException iae) {
			Logger.getLogger().debug("errorRole",
				LOG_CATEGORY, Logger.getExceptionStackTrace(iae), null);

			exitWithError(errStr, errCode != 0 ? errCode : -1);
			System.exit(-1);			
		} catch (Exception ex) {
			Logger.getLogger().debug("errorRole",
				LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);

			ex.printStackTrace();
		}
	}
	
    /**
     * Verify that the user provided has administrative access
     * @return
     */
    protected boolean isAdminUser() {
        // Requires mPwd to be non-null, since its characters build the login context.
        AuthenticationContext context = new UserContext(mUser, mPwd.toCharArray());
        
        boolean bPasswordOK = false;
        AuthDomain authDomain = null;
        boolean bOK = false;
        // Authentication succeeds only when one of the stored credentials of the named user
        // matches the credential from the login context. Any failure, including a missing user, is
        // turned into IllegalArgumentException with errCode 1.
        try {
            try {
                authDomain = AuthorizationDomain.instance(context);
                RetrievableCredential cred = context.getCredential();
                User u = authDomain.getUserByName(mUser);

                if (null != u)
                {
                    for (Iterator itCred = u.getCredentials().iterator(); itCred.hasNext(); )
                    {
                        Credential c = (Credential)itCred.next();
                        if (c.matchCredential(cred))
                        {
                            bPasswordOK = true;
                            break;
                        }
                    }
                }
                if (!bPasswordOK)
                    throw new RuntimeException("Authentication failed");
            } catch (Exception ex) {
                errStr = "Invalid user or password";
                errCode = 1;
                throw new IllegalArgumentException(errStr);           
            }
            // Super-role authorization is checked separately; an error there counts as not
            // authorized instead of propagating.
            try {
                bOK = authDomain.getSuperRole().isAuthorized(context, null); 
                
            } catch (Exception e) {
                bOK = false;
            }
            return bOK;
        } finally {
        	// The authorization domain is destroyed only when the answer is false; on success it
        	// stays open.
        	if (!bOK && null != authDomain) {
        		authDomain.destroy();
        	}
        }
    }
  
	/**
	 * Do the export
	 */
	public void doExport(boolean bVerbose) throws IOException, ParserConfigurationException {
        if (!isAdminUser())
        {
            errStr = "Specified user must have super user privileges";
            throw new IllegalArgumentException(errStr);
        }
		// A new builder and document replace the one from any earlier initDoc. Now that the key
		// from the arguments or the credential file is known, initDoc can add the keyHash element.
		DocumentBuilderFactory dbf =
	        DocumentBuilderFactory.newInstance();
	      db = dbf.newDocumentBuilder();
		initDoc(db);
		if (mDoSuper)
			exportSuperUsers();
		if (mUseRoles) {
			exportRoles();
			// The role list is only needed to pick which roles to export, so it is dropped once
			// they are written.
			if (null != mRoles)
				mRoles.clear();
			mRoles = null;
			System.gc();
		}
		try {
			exportUsers(bVerbose);
		} catch (EntityNotFoundException enfe) {
			String msg = "Exception on export: " + Logger.getExceptionStackTrace(enfe);
			Logger.getLogger().debug("errorRole", LOG_CATEGORY, msg, null);
			if (bVerbose)
				System.err.println("Exception on export: " + enfe);
		}
		if (mDoACLs) {
			exportACLs();
		}
		writeDocToFile();
		if (bVerbose) {
			System.out.println("\nCompleted export");
			System.exit(0);			
		}
	}
	
	/**
	 * Inits the document
	 * @param db
	 */
	protected void initDoc(DocumentBuilder db) {
		// Each call starts an empty document, so every split output file gets its own root and,
		// with a key, its own keyHash element.
		mDoc = db.newDocument();
		mUserManagement = mDoc.createElement("UserManagement");
		mDoc.appendChild(mUserManagement);
		if (mEncryptKey != null)
		{
			Element key = mDoc.createElement(KEY_TAG);
			key.setAttribute("value", encodeKeyHash());
			mUserManagement.appendChild(key);
		}
	}
	
	
	/**
	 * Writes the document to the chosen output file
	 * @throws IOException 
	 */
	protected void writeDocToFile() throws IOException {
		// Every call opens the next file name, so two calls never overwrite each other's output.
		initStream();
		try {
            Transformer serializer =
                TransformerFactory.newInstance().newTransformer();
            // The DOM text nodes are escaped by the serializer, so values containing markup
            // characters stay well formed.
            serializer.setOutputProperty("indent", "yes");
           
            StreamResult result = new StreamResult(mStream);
            DOMSource source = new DOMSource(mDoc);
            serializer.transform(source, result);	
		} catch (TransformerException toe) {
			// A serialization failure is logged and printed rather than thrown, and the stream is
			// still closed afterwards.
			Logger.getLogger().debug("errorRole", LOG_CATEGORY,
					"Exception generating the XML output: " + Logger.getExceptionStackTrace(toe), null);
			   System.err.println("Exception generating the XML output "
			      + toe.toString());
		}
		mStream.close();
	}
	
	/**
	 * Manages the creation of the output file
	 * @throws IOException 
	 */
	protected void initStream() throws IOException {
		// The first file uses the name as given and later ones add a dash and count. For
		// "out.xml": fileCnt 0 gives out.xml, 1 gives out.xml-1, 2 gives out.xml-2.
		String filename = null;
		if (this.fileCnt > 0)
			filename = this.mFileName + '-'  + this.fileCnt;
		else
			filename = mFileName;
		
		File f = new File(filename);
		File parentDirectories = f.getParentFile();
		// Missing parent directories are created; a relative bare name has no parent and skips
		// this step.
		if (null != parentDirectories) {
			parentDirectories.mkdirs();
		}
		++this.fileCnt;
		mStream = new BufferedOutputStream(new FileOutputStream(f));		
	}
	
	/**
	 * Do export of users based on what the user wants
	 * @throws IOException 
	 * @throws EntityNotFoundException 
	 */
	public void exportUsers() throws EntityNotFoundException, IOException {
		// Non-verbose form, which prints no progress lines for split files.
		exportUsers(false);
	}
	
	/**
	 * Do export of users in the verbose mode or not
	 * @param bVerbose
	 * @throws EntityNotFoundException
	 * @throws IOException
	 */
	public void exportUsers(boolean bVerbose) throws EntityNotFoundException, IOException {
		int cnt = 0;
		// Users are exported only when -allUsers or -minimalUsers was given; otherwise this is a
		// no-op.
		if (!mMinimalUsers && !mAllUsers) 
			return;
		AuthDomain domain = null;
		try {
			domain = AuthorizationDomain.instance();
			if (mAllUsers) {
				// Names are copied out first so each user can be fetched again by name; this lets
				// the domain be destroyed and recreated between files without breaking the
				// iteration.
				Iterator users = searchUsers(domain);
				List names = new LinkedList();
				while (users.hasNext()) {
					names.add(((User)users.next()).getName());
				}
				for (Iterator it = names.iterator(); it.hasNext(); ) {
					// The counter rises before each user is exported. With N = 100, reaching cnt
					// 100 flushes the 99 users already in the document and prints "Writing users 1
					// - 99". At cnt 200 it prints "100 - 199". The users left over are written by
					// the caller's final writeDocToFile.
					if (mUserIncrement > 0) {
						++cnt;
						if (0 == cnt % mUserIncrement) {
							if (bVerbose && mUserIncrement > 1) {
								int bot = cnt - mUserIncrement;
								if (bot <= 0)
									bot = 1;
								System.out.println("Writing users " + bot + " - " + (cnt - 1) + " to file");
							}
							writeDocToFile();
							initDoc(db);
							// A fresh authorization domain is taken after each flushed file, and
							// the new document is filled from it.
							domain.destroy();
							domain = AuthorizationDomain.instance();
						}
					}
					String name = (String)it.next();
					User u = domain.getUserByName(name);
					exportUser(u);
				}
			} else {
				// The minimal set is exactly the names collected from standard role membership, so
				// it is empty unless roles were exported with -roleMembership.
				for (Iterator it = mUsers.iterator(); it.hasNext(); ) {
					if (mUserIncrement > 0) {
						++cnt;
						if (0 == cnt % mUserIncrement) {
							if (bVerbose && mUserIncrement > 1) {
								int bot = cnt - mUserIncrement;
								if (bot <= 0)
									bot = 1;
								System.out.println("Writing users " + bot + " - " + (cnt - 1) + " to file");
							}
							writeDocToFile();
							initDoc(db);
							domain.destroy();
							domain = AuthorizationDomain.instance();
						}
					}
					exportUser(domain.getUserByName((String)it.next()));
				}					
			}
		} finally {
			// Destroys whichever domain instance is current, including one recreated mid-loop.
			if (null != domain)
				domain.destroy();
		}
	}
	
	/**
	 * Tries the search with true first and, on any exception, repeats it with false; an exception
	 * from the second call propagates.
	 */
	private Iterator searchUsers(AuthDomain domain) {
		Iterator users = null;
		try
		{
			users = domain.searchExistingUsers(null,true);
		}
		catch (Exception e)
		{
			users = domain.searchExistingUsers(null,false);
		}
		return users;
	}
	/**
	 * Writes the XML for the user
	 * @param u
	 * @throws IOException 
	 */
	public void exportUser(User u) throws IOException {
		// With a date filter, users for which isOldUser is true are skipped entirely.
		if (mDate != 0 && isOldUser(u))
			return;
		Element e = mDoc.createElement(USER_TAG);
		e.setAttribute(NAME_TAG, u.getName());
		Collection creds = u.getCredentials();
		if (null == creds || creds.isEmpty()) {
		} else {
			String pwd = null;
			Iterator it = creds.iterator();
			Credential c;
			// Each password or cookie credential becomes its own password element, so a user may
			// get several.
			while (it.hasNext()) {
				c = (Credential)it.next();
				if (c instanceof PasswordCredential) {
					PasswordCredential pwdCred = (PasswordCredential) c;
					pwd = pwdCred.getEncryptedText();
					// With a key, the stored encrypted text is passed through Crypto.rename and
					// prefixed with "#!". If that fails, the stack trace is printed and the
					// unchanged text is written.
					if (mEncryptKey != null)
					{
						try
						{
							pwd = "#!" + Crypto.rename(pwd.toCharArray(), sAlgorithm, mEncryptKey);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					addStringElement(e, pwd, "password");
				}
				else if (c instanceof CookieCredential)
				{
					CookieCredential cookieCred = (CookieCredential) c;
					addStringElement(e, cookieCred.toString(), "password");
				}
			}
		}	
		if (mWriteDates) {
			addStringElement(e, Long.toString(u.getLastModified()), "lastModDate");
		}
		if (mUseGUID) {
			addStringElement(e, u.getID(), "GUID");
		}
		String d = u.getDescription();
		if (null != d && !d.equals(""))
			addStringElement(e, d, "description");
		// The source is written only when it differs from USER_SOURCE_UNDEFINED.
		int source = u.getUserSource();
		if (source != User.USER_SOURCE_UNDEFINED)
			addStringElement(e, String.valueOf(source), "userSource");
		// The userProps element is created only when there is at least one property name.
		Collection propNames = u.getPropertyNames(true);
		Iterator it  = propNames.iterator();
		if (it.hasNext()) {
			Element eProps = mDoc.createElement(USER_PROPS);
			e.appendChild(eProps);
			while (it.hasNext()) {
				String name = (String)it.next();
				String val = u.getProperty(name, true);
				Element eProp = mDoc.createElement("prop");
				eProp.setAttribute("name", name);
				eProp.setAttribute("value", val);
				eProps.appendChild(eProp);
			}
		}
		// Each child class with a non-empty list gets its own children element, filled by the
		// entity exporter.
		Iterator cit = u.getChildrenClasses();
		
		while (cit.hasNext()) {
			Class theClass = (Class)cit.next();
			// Password Credentials are already taken care of above.
			if (PasswordCredential.class.isAssignableFrom(theClass))
				continue;
			List children = u.getChildren(theClass);
			if (null == children || children.isEmpty())
				continue;
			Element e2 = mDoc.createElement(CHILD_TAG);
			e.appendChild(e2);
			Iterator childIter = children.iterator();
			while (childIter.hasNext()) {
				Entity entity = (Entity)childIter.next();
				writeEntity(entity, e2 );
			}
		}
		// The user element is attached to the root last, so an IOException partway through leaves
		// the user out of the document.
		mUserManagement.appendChild(e);
	}
	
	/**
	 * Determine if the user should be exported
	 * @param u
	 * @return
	 */
	protected boolean isOldUser(User u) {
		if (mDate == 0)
			return false;
		if (u.getLastModified()  >= mDate)
			return false;
		Iterator cit = u.getChildrenClasses();
		
		while (cit.hasNext()) {
			Class theClass = (Class)cit.next();
			List children = u.getChildren(theClass);
			if (null == children || children.isEmpty())
				continue;
			Iterator childIter = children.iterator();
			while (childIter.hasNext()) {
				Entity entity = (Entity)childIter.next();
				if (entity.getLastModified() >= mDate)
					return false;
			}
		}
		return true;
	}
	
	protected void writeEntity(Entity entity, Element parent) throws IOException {
		// A new exporter is built for each entity, with the given element as the place its XML is
		// added.
		PrettyEntityExporter exporter = new PrettyEntityExporter(null, parent);

		exporter.export(entity);
	}
	
	/**
	 * Writes one superRole element with the name, optional date and description, and the
	 * membership. A standard config becomes a members list; any other config is dumped as an
	 * entity. ACL children are written nested, without URI or type. On IOException the error is
	 * logged and the element is not added.
	 */
	protected void exportSuperUsers() {
	      AuthDomain authDomain =
	         AuthorizationDomain.instance();
	      SuperRole root =
	         authDomain.getSuperRole();
	      
	      try {
	    	  Element e = mDoc.createElement(SUPER_ROLE_TAG);
	    	  
			e.setAttribute("name", root.getName());
			
			if (mWriteDates) {
				addStringElement(e, Long.toString(root.getLastModified()), "lastModDate");
			}
			// Text with '<' or '&' is escaped by the DOM text node on output.
			String d = root.getDescription();
			if (null != d && !d.equals(""))
				addStringElement(e, d, "description");
			RoleMembershipConfig config = root.getMembershipConfig();
			if (config instanceof StandardRoleMembershipConfig) {
				writeStandardMC(config, e);
			} else {
				Element e2 = mDoc.createElement(MEMBERSHIP_CONFIG);
				e.appendChild(e2);
				writeEntity(config, e2);				
			}
			
			if (root instanceof AbstractEntity) {
				List acls = ((AbstractEntity)root).getChildren(AccessControlList.class);
				if (null != acls && !acls.isEmpty()) {
					for (Iterator it = acls.iterator(); it.hasNext(); ) {
						writeACL((AccessControlList)it.next(), e);
					}
				} 
			}
	    	mUserManagement.appendChild(e);
	      } catch (IOException ioe) {
			Logger.getLogger().debug("errorRole", LOG_CATEGORY, 
					ResourceManager.getMessage("Error.ExportDomainSecurity.POFUTIL-00019", "Super Users") + 
					Logger.getExceptionStackTrace(ioe), null);

	    	  
	      }
	}
	
	/**
	 * With no role paths given, every role in the domain is taken. Otherwise each named path plus
	 * its whole subtree is collected. A path that is not found is printed and logged, and the rest
	 * still run. Roles are sorted with RoleComparator before export, and the domain is destroyed
	 * in finally.
	 */
	protected void exportRoles() {
		AuthDomain authDomain = null;
		if (!mUseRoles)
			return;
		try
		{
			if (null == authDomain)
				authDomain = AuthorizationDomain.instance();
			Collection c;
			if (mRoles == null || mRoles.isEmpty()) {
               c = authDomain.getRoles();
			} else {
				c = new ArrayList();
				for (Iterator it = mRoles.iterator(); it.hasNext(); ) {
					String path = (String)it.next();
		            try {
		 				Role role = authDomain.getRoleByPath(path, false);
		 				addRoleTree(c, role);
		 			} catch (EntityNotFoundException e) {
		 				String msg = ResourceManager.getMessage("Error.ExportDomainSecurity.POFUTIL-00010",new Object[]{path});
		 				System.err.println(msg);
						Logger.getLogger().debug("errorRole", 
								LOG_CATEGORY, msg, null);
		 			}
				}
			}
	           Object[] roles = c.toArray();
	           Arrays.sort(roles, new RoleComparator());
	           for (int i = 0; i < roles.length; i++)
	            	exportRole((Role)roles[i]);
	            c.clear();
            } finally
            {
                  if (null != authDomain)
                        authDomain.destroy();
            }
	}
	
	/**
	 * Adds the role and then its children depth-first. A role already in the collection returns at
	 * once, so overlapping paths such as "/a" and "/a/b" add "/a/b" only once and do not walk its
	 * subtree again.
	 */
	private void addRoleTree(Collection c, Role r) {
		if (c.contains(r))
			return;
		c.add(r);
		Collection children = r.getChildren();
		if (null != children) {
			Iterator it = children.iterator();
			while (it.hasNext()) {
				Role child = (Role)it.next();
				addRoleTree(c, child);
			}
		}
	}
	
	/**
	 * Admin-domain ACLs are written first, using a mutable admin domain for display-path lookup.
	 * Auth-domain ACLs follow, except those whose store parent is a Role; exportRole writes those
	 * inside their role elements.
	 */
	protected void exportACLs() throws IOException {
		AdminDomain adminDomain = null;
		MutableAdminDomain madmin = null;
		AuthDomain authDomain = null;
				
		adminDomain = AdministrationDomain.instance();
		authDomain = AuthorizationDomain.instance();
		
		try
		{
			madmin = (MutableAdminDomain) adminDomain.getMutableDomain();
            mACLMapper = new ACLMapper(madmin);

			List acls = adminDomain.getChildren(AccessControlList.class);
			exportACLs(acls);
		} finally
		{
			if (null != madmin)
				madmin.destroy();
			if (null != adminDomain)
				adminDomain.destroy();
		}
		try {
			List acls = authDomain.getChildren(AccessControlList.class);
			if (null != acls) {
				List authAcls = new ArrayList(acls.size());
				Iterator it = acls.iterator();
				Entity e;
				while (it.hasNext()) {
					e = (Entity)it.next();
					if (null != e) {
						if (!(e.getEntityStoreParent() instanceof Role))
							authAcls.add(e);
					}
				}
				if (!authAcls.isEmpty())
					exportACLs(authAcls);
			}
		} finally {
			if (null != authDomain)
				authDomain.destroy();
		}
	}
	
	/**
	 * Every ACL goes directly under the root with addURI true, so mACLMapper must already be set.
	 * A null collection writes nothing.
	 */
	protected void exportACLs(Collection acls) throws IOException {
		if (null == acls)
			return;
		for (Iterator it = acls.iterator(); it.hasNext(); ) {
			writeACL((AccessControlList)it.next(), mUserManagement, true);
		}
	}
	  
	/**
	 * Returns the UTF-8 bytes of the string; Java requires UTF-8 support, so the catch branch is
	 * not expected to run.
	 */
	public static byte[] toBytes(String str){
        byte[] result = null;
        try {
            result = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            //ignore this should never occur 
        }
        return result;
     }
	
	/**
	 * Wraps a value in a CDATA section only when it holds '<' or '&'; for example "a<b" becomes
	 * "<![CDATA[a<b]]>", and null or plain text is returned unchanged.
	 */
	public static String sanitizeXMLElement(String value){
		if ((value != null) && (value.indexOf('<')>=0 || value.indexOf('&')>=0)) {
			return "<![CDATA["+value+"]]>";
		} else {
			return value;
		}
	}
	/**
	 * Exports a role from the Entity store
	 * @param r
	 */
	public void exportRole(Role r) {
		if (mDate != 0) {
			long d = r.getLastModified();
			if (d < mDate)
				return;
		}
		Element e = null;
		String path = null;
		try {
			path = RoleComparator.getRolePath(r);
		} catch (Exception ex) {
			Logger.getLogger().debug("errorRole",
					LOG_CATEGORY, ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00018") + Logger.getExceptionStackTrace(ex), null);
			return;
		}
		// Deduplication is by role path, so a role reached both as a named root and as a
		// descendant is written once.
		if (this.mSeenRoles.contains(path)) return;
		this.mSeenRoles.add(path);
		try {
			e = mDoc.createElement(ROLE_TAG);
			e.setAttribute(NAME_TAG, r.getName());
	
			path = RoleComparator.getRolePath(r);
	    	  // A non-synchronized role stores its parent path: "/a/b" gives "/a". A top-level
	    	  // "/a" has its last slash at index 0, so no path attribute is written. Synchronized
	    	  // roles keep their full path.
	    	  if (!r.isSynchronized()) {
	    		  int lastSlash = path.lastIndexOf('/');
	    		  if (lastSlash > 0) {
	    			  path = path.substring(0, lastSlash);
	    		  } else 
	    			  path = null;
	    	  }
	    	  if (path != null)
	    		  e.setAttribute("path", path);
			
			
			if (mWriteDates) {
				addStringElement(e, Long.toString(r.getLastModified()), "lastModDate");
			}
			if (mUseGUID) {
				addStringElement(e, r.getID(), "GUID");
			}
			String d = r.getDescription();
			if (null != d && !d.equals(""))
				addStringElement(e, d, "description");
			if (r.getInheritMembersFromChildren()) {
				addStringElement(e, "true", "inheritMembersFromChildren");
			}
			// Root roles are skipped both here and in the membership block below.
			if (!r.getIsRoot()) {
				RoleMembershipConfig config = r.getMembershipConfig();
				if (null != config && config instanceof StandardRoleMembershipConfig) {
					if (((StandardRoleMembershipConfig)config).getRequireMembershipInAllRoles())
						addStringElement(e, "true", "useIntersectionOfRoleMembership");
				}
			}
			if (r.getSynchronizedGroupID() != null)
			{
				addStringElement(e,r.getSynchronizedGroupID(),"synchronizedGroupID");
				String synchronizedGroupGUID = r.getSynchronizedGroupGuid();
				if (null != synchronizedGroupGUID)
				{
					addStringElement(e,synchronizedGroupGUID,"synchronizedGroupGUID");
				}
			}
			Collection propNames = r.getPropertyNames();
			Iterator it = propNames.iterator();
			if (it.hasNext()) {
				Element eProps = mDoc.createElement(ROLE_PROPS);
				while (it.hasNext()) {
					String name = (String)it.next();
					String val = r.getProperty(name);
					Element eProp = mDoc.createElement("prop");
					eProp.setAttribute("name", name);
					eProp.setAttribute("value", val);
					eProps.appendChild(eProp);
				}
				e.appendChild(eProps);
			}
			// Membership is written only with -roleMembership. Standard configs list members,
			// which also feeds mUsers; guest configs write nothing. Custom configs get an entity
			// dump plus the descriptor name, and other configs go under membershipConfig.
			if (mRoleMembership && !r.getIsRoot()) {
				RoleMembershipConfig config = r.getMembershipConfig();
				if (config instanceof StandardRoleMembershipConfig) {
					writeStandardMC(config, e);
				} else if (config instanceof GuestRoleMembershipConfig) {
					
				} else if (config instanceof CustomRoleMembershipConfig) {
					Element e2 = mDoc.createElement(CUSTOM_MEMBERSHIP_CONFIG);
					e.appendChild(e2);
					writeEntity(config, e2);
					Element e3 = mDoc.createElement("roleMembershipDescriptor");
					RoleMembershipDescriptor desc = ((CustomRoleMembershipConfig)config).getMembershipDescriptor();
					if (desc != null)
					{
						addStringElement(e2, desc.getName(), "roleMembershipDescriptor");
					}
					
				} else {
					Element e2 = mDoc.createElement(MEMBERSHIP_CONFIG);
					e.appendChild(e2);
					writeEntity(config, e2);
				}
			}
			
			// ACLs attached to the role are written nested without URI or type; exportACLs leaves
			// these out of the auth-domain list.
			if (r instanceof AbstractEntity) {
				List acls = ((AbstractEntity)r).getChildren(AccessControlList.class);
				if (null != acls && !acls.isEmpty()) {
					for (Iterator aclIter = acls.iterator(); aclIter.hasNext(); ) {
						writeACL((AccessControlList)aclIter.next(), e);
					}
				} 
			}
			
			// Child roles are listed by path only; their own elements come from their own
			// exportRole calls.
			List children = r.getChildren();
			if (null != children && !children.isEmpty()) {
				it = children.iterator();
				while (it.hasNext()) {
					Role child = (Role)it.next();
					addStringElement(e,RoleComparator.getRolePath(child), "childRole");
				}
			}
			// The role is attached last, so an IOException leaves it out, and the error is logged
			// with the role's long name.
			mUserManagement.appendChild(e);
		} catch (IOException ioe) {
			Logger.getLogger().debug("errorRole", LOG_CATEGORY, 
					ResourceManager.getMessage("Error.ExportDomainSecurity.POFUTIL-00019",r.getLongName()) + 
					Logger.getExceptionStackTrace(ioe), null);
		}
	}

	/**
	 * Appends a child element holding the value as a text node, so the serializer escapes any
	 * markup characters.
	 */
	protected void addStringElement(Element e, String val, String elementName) {
		Element eName = mDoc.createElement(elementName);
		e.appendChild(eName);
		eName.appendChild(mDoc.createTextNode(val));
	}
	
	/**
	 * The config is cast to both UsersRoleMembershipConfig and StandardRoleMembershipConfig, so it
	 * must implement both. An empty members element is always added, even when there are no
	 * members.
	 */
	protected void writeStandardMC(RoleMembershipConfig config,Element e) throws IOException {
		List users = ((UsersRoleMembershipConfig)config).getValidUserNames();
		Collection roles = ((StandardRoleMembershipConfig)config).getRoles(null);
		Element eMembers = mDoc.createElement("members");
		e.appendChild(eMembers);
		if (users.isEmpty() && roles.isEmpty())
			return;
		if (users != null && !users.isEmpty()) {
			for (Iterator it = users.iterator(); it.hasNext(); ) {
				String name = (String)it.next();
				addStringElement(eMembers, name, "user");
				// Each member name is recorded once for the -minimalUsers pass.
				if (!mUsers.contains(name))
					mUsers.add(name);
			}
		} 
		for (Iterator it = roles.iterator(); it.hasNext(); ) {
			Role role = (Role)it.next();
			addStringElement(eMembers, RoleComparator.getRolePath(role), "role");
		}
	}

	/**
	 * Nested form used under role and super role elements, with no name, uri or type attributes.
	 */
	protected void writeACL(AccessControlList acl,Element e) throws IOException {
		writeACL(acl, e, false);
	}
	/**
	 * Write an access control list to the output file
	 * @param acl
	 * @param e
	 * @param addURI
	 * @throws IOException 
	 */
	protected void writeACL(AccessControlList acl,Element e,boolean addURI) throws IOException {
		List users = acl.getUserNames();
		List roles = acl.getRoles();
		Element aclElement = mDoc.createElement(ACL_TAG);
		e.appendChild(aclElement);
		if (addURI) {	
			String uri = UriFactory.unescapeKeyElement(acl.getURI());
			String path = mACLMapper.getDisplayPath(uri);

			if (null != path) {
				aclElement.setAttribute("name", path);
			} else {
				int lastSep = uri.lastIndexOf('|');
				if (lastSep < 0) {
					lastSep = uri.lastIndexOf("%7C");
				}
				if (lastSep > 0)
					uri = uri.substring(0, lastSep);

				aclElement.setAttribute(URI_TAG, uri);
			}
			EntityDomain domain = acl.getDomain();
			if (domain instanceof AdminDomain) {
				aclElement.setAttribute(TYPE_TAG, TYPE_ADMIN_STR);
			} else if (acl.getDomain() instanceof AuthDomain) {
				aclElement.setAttribute(TYPE_TAG, TYPE_AUTH_STR);
			} else {
				aclElement.setAttribute("type", domain.getName());
			}
		}
		aclElement.setAttribute("op", acl.getOperation());
		// The inherit attribute is written only when inheritance is off, so its absence means
		// inherited.
		if (!acl.getInherit()) {
			aclElement.setAttribute(INHERIT_TAG, Boolean.FALSE.toString());
		}
		if (users.isEmpty() && roles.isEmpty())
			return;
		if (users != null && !users.isEmpty()) {
			for (Iterator it = users.iterator(); it.hasNext(); ) {
				String name = (String)it.next();
				addStringElement(aclElement, name, "user");
			}
		} 
		for (Iterator it = roles.iterator(); it.hasNext(); ) {
			Role role = (Role)it.next();
			addStringElement(aclElement, RoleComparator.getRolePath(role), "role");
		}
	}

	
	/**
	 * Prints the command-line syntax; exitWithError calls it for parse errors and a missing or bad
	 * argument.
	 */
	public static void usage() {
		System.out.println("Exports domain security information to an XML file.  This information");
		System.out.println("can be loaded into this or another domain through the tool ImportDomainSecurity");
		System.out.println("\nUsage:");
		System.out.println("ExportDomainSecurity -domain <domain> [-allUsers | -minimalUsers] [-roleMembership]");
		System.out.println("   [-roles [<role1>:<role2>: ... : <roleN>] ] [-super] [-acls] [-date <date>] [-GUID]");
		System.out.println("   [-writeDates] [-encryptKey <key>] ((-user <user> -pw <password>) | -cred <cred>)");
		System.out.println("   -file < file>");
		System.out.println("");
		System.out.println("<domain>       - Name of a domain (case sensitive)");
		System.out.println("-allUsers      - Causes all users to be exported");
		System.out.println("-minimalUsers  - Exports users that are members of exported roles (only relevant if ");
		System.out.println("                 roleMembership is specified)");
		System.out.println("-userIncrement  -If specified, a new file will be created after this many users has");
		System.out.println("                 been exported.  The file will have a dash and an incrementing");
		System.out.println("                 number appended to the value of -file");
		System.out.println("-roleMembership - If specified role elements will include the list of users ");
		System.out.println("                  belonging directly to the role for standard roles");
		System.out.println("-roles         - If flag is specified without any following values, all roles ");
		System.out.println("                 are exported.  If flag is not specified, no roles are exported");
		System.out.println("-super         - If flag is specified, then super users are exported.");
		System.out.println("-acls          - If flag is specified, then all ACLs are exported.");
		System.out.println("<date>         - If specified, only entities updated since this date are exported");
		System.out.println("-GUID          - If specified, output GUIDs for improved merge on Import.");
		System.out.println("-writeDates    - If specified, output last modification dates (automatic with GUID)");
		System.out.println("<key>          - Key used to hide passwords (case sensitive");
		System.out.println("<user>         - Name of an authorized user");
		System.out.println("<password>     - Password of an authorized user (case sensitive");
		System.out.println("<cred>         - Name of a property file containing user and encrypted password");
		System.out.println("                 May also contain encryption key");
		System.out.println("                 Use obfuscate.exe to encrypt the property file");
		System.out.println("                 If specified, no -user and -pw should be specified");
		System.out.println("< file>         - Name of the file in which the data is stored. ");
		System.out.println("");
		System.out.println("Note:   \tIf neither allUsers nor minimalUsers is specified then no users are");
		System.out.println("            exported.");
		System.out.println("Note:   \tIf keeping 2 domains synchronized definitely use the -GUID flag.");
	}
	
	/**
	 * Arguments are pushed in reverse so pops return them in their original order. Flags match
	 * case-insensitively, and tokens not starting with '-' are skipped. An empty argument list or
	 * a final -? / -help throws with no message, which leads main to print usage.
	 */
	protected void parseArgs(String[] args) throws IllegalArgumentException {
	      String currentArg;
	      Stack stack = new Stack();
		  for (int i = args.length - 1; i >= 0; --i) {
			  stack.push(args[i]);
		  }
	      if(stack.isEmpty())
	         throw new IllegalArgumentException();

	      while(!stack.isEmpty())
	      {
	         currentArg = (String) stack.pop();
	         if(!currentArg.startsWith("-"))
	            continue;
	         if((currentArg.equalsIgnoreCase("-?") || currentArg.equalsIgnoreCase("-help")) && stack.isEmpty())
	            throw new IllegalArgumentException();
	         if(currentArg.equalsIgnoreCase("-domain"))
	         {
	            if(stack.isEmpty())
	            {
	               errCode = -1;
	               errStr = ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00001");
	               throw new IllegalArgumentException(errStr);
	            }
	            mDomainName = (String) stack.pop();
	         }
	         else if(currentArg.equalsIgnoreCase("-allUsers"))
	             mAllUsers = true;
	         else if(currentArg.equalsIgnoreCase("-minimalUsers"))
	             mMinimalUsers = true;
	         else if(currentArg.equalsIgnoreCase("-userIncrement"))
	         {
	            if(stack.isEmpty())
	            {
	               errCode = -1;
	               errStr = ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00004");
	               throw new IllegalArgumentException(errStr);
	            }
	            // A value starting with '-' is rejected, while a non-numeric value is silently
	            // ignored and leaves the increment at 0.
	            currentArg = (String) stack.pop();
	            if(currentArg.startsWith("-"))
	            {
	               errCode = -1;
	               errStr = ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00004");
	               throw new IllegalArgumentException(errStr);
	            }
	            try {
	            	mUserIncrement = Integer.parseInt(currentArg);
	            } catch (NumberFormatException nfe)
	            {}
	         }
	         else if(currentArg.equalsIgnoreCase("-roleMembership"))
	             mRoleMembership = true;
	         else if(currentArg.equalsIgnoreCase("-roles"))
	         {
	        	 mUseRoles = true;
	 			// Handle the specific roles if present
	 			if (!stack.isEmpty()) {
	 				String val = (String)stack.peek();
	 				if (!val.startsWith("-")) {
	 					val = (String)stack.pop();
	 					StringTokenizer st = new StringTokenizer(val, ":");
	 					List roles = new ArrayList();
	 					while (st.hasMoreTokens()) {
	 						roles.add(st.nextToken()); 
	 					}
	 					mRoles = roles;
	 				} 
	 			}
	         }
	         else if(currentArg.equalsIgnoreCase("-super"))
	             mDoSuper = true;
	         else if(currentArg.equalsIgnoreCase("-acls"))
	             mDoACLs = true;
	         else if(currentArg.equalsIgnoreCase("-encryptKey")) 
	         {
	        	if(stack.isEmpty())
	   	        {
	   	          errCode = -1;
	   	          errStr = ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00002");
	   	          throw new IllegalArgumentException(errStr);
	   	       	}
	        	String keyStr = (String)stack.pop();
				// Same 24-byte stretching as for the credential file: a 10-byte key fills the
				// array with 2.4 copies of itself.
				byte[] uBytes = keyStr.getBytes();
	        	mEncryptKey = new byte[24];
 				for (int j = 0; j < 24; ++j)
 				{
 					mEncryptKey[j] = (byte)(uBytes[j % uBytes.length]);
 				}	         
	         } else if(currentArg.equalsIgnoreCase("-date"))
		        {
		           if(stack.isEmpty())
		           {
		              errCode = -1;
		              errStr = ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00003");
		              throw new IllegalArgumentException(errStr);
		           }
		           // Date.parse returns milliseconds since the epoch and throws
		           // IllegalArgumentException on text it cannot parse, which main handles like
		           // other argument errors.
		           mDate = Date.parse((String)stack.pop());
		        }
		         else if(currentArg.equalsIgnoreCase("-GUID"))
		         {
		        	 // GUID output also turns on modification dates.
		        	 mUseGUID = true;
		        	 mWriteDates = true;
		         } 
		         else if(currentArg.equalsIgnoreCase("-writeDates"))
		         {
		        	 mWriteDates = true;
		         } 
	         else if(currentArg.equalsIgnoreCase("-user") ) 
	         {
	        	 // user / password
	        	 if(stack.isEmpty())
		          {
		            errCode = -1;
		            errStr = ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00004");
		            throw new IllegalArgumentException(errStr);
		         }
	        	 mUser = (String)stack.pop();
	         }
	         else if(currentArg.equalsIgnoreCase("-pw") ) 
	         {
	        	 // user / password
	        	 if(stack.isEmpty())
		          {
		            errCode = -1;
		            errStr = ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00005");
		            throw new IllegalArgumentException(errStr);
		         }
	        	 String pwd = (String)stack.pop();
	        	 // As with the credential file, a "#!" prefix triggers ConvertText.convertFrom,
	        	 // with the raw text kept if that fails.
	        	 if (pwd.startsWith("#!")) {
	        		 try {
	        			mPwd = new String(ConvertText.convertFrom(pwd));
	        		 } catch (Exception ex) {
	        			 mPwd = pwd;
	        		 }
	        	 } else {
	        		 mPwd = pwd;
	        	 }
	         }
	         else if(currentArg.equalsIgnoreCase("-file"))
	         {
	            if(stack.isEmpty())
	            {
	               errCode = -1;
	               errStr = ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00006");
	               throw new IllegalArgumentException(errStr);
	            }
	            mFileName = (String) stack.pop();
	         }
	         else if(currentArg.equalsIgnoreCase("-cred"))
	         {
	        	 // cred filename
	            if(stack.isEmpty())
	            {
	               errCode = -1;
	               errStr = ResourceManager.getMessage("Error.ParseArgs.POFUTIL-00007");
	               throw new IllegalArgumentException(errStr);
	            }
	            mCred = (String) stack.pop();
	         }
	         else if(currentArg.startsWith("-"))
	         {
	            // Unknown flags are only warned about; parsing continues with the next token.
	            Logger.getLogger().debug("warnRole", LOG_CATEGORY,
	            		"Unrecognized argument " + currentArg, null);
	            System.err.println("Unrecognized argument " + currentArg);
	         }
	      }		
	}
	
	/**
	 * Prints the message if there is one; usage is shown only for codes of 0 or less, before
	 * exiting with the code.
	 */
	private static void exitWithError(String errString, int code)
    {
       if(null != errString)
       {
          System.err.println("");
          System.err.println(errString);
       }
       System.err.println("");
       if (code <= 0)
        usage();
       System.exit(code);
    }
	
	/**
	 * Widens each key byte to a char and encrypts that text using the same key and sAlgorithm. The
	 * result becomes the keyHash value; on failure the trace is printed and null is returned.
	 */
	private String encodeKeyHash() {
		char[] key = new char[mEncryptKey.length];
		for (int i = 0; i < mEncryptKey.length; i++)
			key[i] = (char)mEncryptKey[i];
		try {
			return Crypto.rename(key, sAlgorithm, mEncryptKey);
		} catch (AXSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}
}
