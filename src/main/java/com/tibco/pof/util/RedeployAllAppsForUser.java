/*
 * Command-line tool that collects an admin user, a domain and one or more target users with new
 * passwords, then asks the mutable admin domain to redeploy applications for those users. main
 * runs parseArgs, which fills the fields from the options and then from an optional credentials
 * file and target-user file. main then calls validate, and only after that doWork. doWork checks
 * authorization, decodes "#!"-prefixed passwords from the file, merges in the single command-line
 * pair, calls redeployAllAppsForUsers and destroys the domain handles. Argument problems surface
 * as IllegalArgumentException, which main answers with the usage text.
 */
package com.tibco.pof.util;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.log.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

public class RedeployAllAppsForUser
{
	static final String LOG_CATEGORY = RedeployAllAppsForUser.class.getName();
   
	public static void main(String[] args)
	{
		RedeployAllAppsForUser worker = null;


		try
		{
			worker = new RedeployAllAppsForUser();
			worker.parseArgs(args);

			if( null != worker.mDomainName)
				SystemEnvironment.setDomainName(worker.mDomainName);

			// If setting up the log file fails, the error is ignored and the tool carries on.
			try {
				Logger.setLogger(Logger.getMTrace("RedeployAllAppsForUser.log"));
			} catch ( Exception e) {}

			if( !worker.validate())
			{
				throw new IllegalArgumentException();
			}
		}
		catch(IllegalArgumentException iae)
		{
			// errCode is -1 only when an option lacked its value, so other rejections, such as a
			// missing -domain, print usage and exit with status 0.
			if(null != worker && worker.getErrStr() != null)
				System.out.println( worker.getErrStr() );
			usage();
			System.exit(null == worker ? 0 : worker.errCode);
		}

		try {
			
			// An IllegalArgumentException that doWork throws when authorization fails is not
			// caught here.
			Collection apps = worker.doWork();
			if(apps.isEmpty())
				System.out.println("No action taken");
			else
			{
				System.out.println("Redeployed applications:");
				Iterator it = apps.iterator();
				while(it.hasNext())
					System.out.println("  " + it.next());
			}
			System.exit(0);
		} catch (EntityInvalidSyntaxException validEx) {
			System.out.println("Failed while redeploying, please see log for details");
			Logger.getLogger().debug("warnRole", LOG_CATEGORY, Logger.getExceptionStackTrace(validEx), null );
		}
		// Reached only after the syntax failure above, because the success path exits with 0.
		System.exit(-1);
	}

	public static void usage()
	{
		System.out.println("Changes the password in deployed applications TRA files used to retrieve");
		System.out.println("configuration data from the Administrator server.  Figures out all");
		System.out.println("applications that use the specified userid, updates their configurations");
		System.out.println("and redeploys them.  This is a convenience compared to doing these steps");
		System.out.println("manually either in the GUI or through command line deployment");
		System.out.println( "\nUsage:");
		System.out.println( "RedeployAllAppsForUser -domain <domain> [-desc <description>]");
		System.out.println("   (-user <user> -pw <password>  | -cred <cred>)");
		System.out.println("   (-targetUser <targetUser> -newPW <new pass> | -file < file>)");
		System.out.println( "");
		System.out.println( "<domain>       - Name of a domain (case sensitive)");
		System.out.println( "<user>         - Name of an authorized user");
		System.out.println( "<password>     - Password of an authorized user (case sensitive");
		System.out.println( "<targetUser>   - Name of a user which is used by deployed application to read");
		System.out.println( "                 their server based configuration data");
		System.out.println( "<new pass>     - Updated password for targetUser");
		System.out.println( "<cred>         - Name of a property file containing user and encrypted password");
		System.out.println( "                 Use obfuscate.exe to encrypt the property file");
		System.out.println( "                 Do not specify values both on command line and in cred file" );
		System.out.println( "< file>           A list of target users and their new passwords");
		System.out.println( "");
		System.out.println( "Note:       If file is specified or user doesn't match targetUser, then user");
		System.out.println( "            must be a super user");
		System.out.println( "Note:       Be very careful that you have no undeployed changes to the ");
		System.out.println( "            relevant applications as these will be propagated to the deployed");
		System.out.println( "            applications.");
	}

	
	
	public Collection doWork() throws EntityInvalidSyntaxException
	{
		final UserContext uc = new UserContext(mUser, mPwd.toCharArray());
		
		// && binds tighter than ||, so without the super role a user may only change their own
		// password, with no file given; e.g. -user ops -targetUser ops passes, while -user ops
		// -targetUser app needs the super role.
		if(	null == mFilePath && mUser.equals(mTargetUser) ||
			AuthorizationDomain.instance().getSuperRole().isAuthorized(uc, null ))
		{
			final AdminDomain ad = AdministrationDomain.instance( uc );
			final MutableAdminDomain mad = ad.getMutableAdminDomain(uc);
			HashMap map = null;
			// With no file, an empty map is started here and the command-line pair below fills it.
			if(null == mTargetMap)
			{
				mTargetMap = new HashMap();
				if(null == mDescription)
					mDescription = "Password changed for user " + mTargetUser;
			}
			else
			{
				// passwords in the input file may be encrypted;
				// these are decrypted here
				map = new HashMap();
				// The first pass records only entries whose value starts with "#!", and the second
				// rewrites just those through fixPw, so plain passwords stay as read; each value
				// must be a String for the cast.
				Iterator it = mTargetMap.keySet().iterator();
				while(it.hasNext())
				{
					Object key = it.next();
					String val = (String)mTargetMap.get(key);
					if(val.startsWith("#!"))
						map.put(key, val);
				}
				it = map.keySet().iterator();
				while(it.hasNext())
				{
					Object key = it.next();
					String val = (String)mTargetMap.get(key);
					mTargetMap.put(key, fixPw(val));
				}
				if(mDescription == null )
					mDescription= "Password changed";
			}
			
			// A command-line pair overrides a file entry for the same user, because put replaces
			// the value.
			if(null != mTargetUser && null != mNewPwd)
			{
				// if targetUser and newPW are specified, these take precidence over file
				mTargetMap.put(mTargetUser, mNewPwd);
			}

			Collection apps =  mad.redeployAllAppsForUsers(
					mTargetMap
				,	mDescription
				,	-1);
			// The handles are destroyed only after the redeploy returns; main then prints the
			// returned collection.
			mad.destroy();
			ad.destroy();
			AuthorizationDomain.instance().destroy();
			return apps;
		}
		
		if(null != mFilePath)
		{
			throw new IllegalArgumentException("Authorized user must be a Super User");
		}
		else
		{
			throw new IllegalArgumentException("Must be a Super User or user and targetUser must be the same");
		}
	}

	public String getErrStr()
	{
		return errStr;
	}

	/**
	 * Requires domain, user and password, plus either both -targetUser and -newPW or a non-empty
	 * file map; e.g. -file naming an empty file, with no pair, fails. A nonzero errCode also
	 * fails.
	 */
	boolean validate()
	{
		if( null == mDomainName ||
			null == mUser ||
			null == mPwd)
			return false;
		if((null == mNewPwd || null == mTargetUser) && (null == mTargetMap || mTargetMap.isEmpty()))
			return false;

		return 0==errCode;
	}

	protected void parseArgs(String[] args)
			throws IllegalArgumentException
	{
		// Arguments are pushed last to first, so each pop yields them in command-line order.
		Stack<String> unparsed = new Stack<String>();
		for( int i=args.length-1; i>=0; --i)
			unparsed.push( args[i] );

		if(unparsed.isEmpty())
			throw new IllegalArgumentException();

		while( !unparsed.isEmpty() )
		{
		// Main argument loop
			String currentArg = unparsed.pop();
			// Tokens that do not start with a dash are skipped.
			if( !currentArg.startsWith("-"))
				continue;
			// -? or -help aborts only when it is the last token; anywhere else it falls through to
			// the unrecognized-argument message.
			if((currentArg.equalsIgnoreCase("-?") || currentArg.equalsIgnoreCase("-help")) && unparsed.isEmpty())
				throw new IllegalArgumentException();
			// Options match case-insensitively, and a repeated option overwrites the earlier
			// value. The value is popped without a dash check, so "-user -pw p" sets the user to
			// "-pw" and skips p.
			if(currentArg.equalsIgnoreCase("-domain"))
			{
				mDomainName = getStringArg(unparsed, "Error.ParseArgs.POFUTIL-00001");
				continue;
			}
			if(currentArg.equalsIgnoreCase("-user"))
			{
				mUser = getStringArg(unparsed, "Error.ParseArgs.POFUTIL-00004");
				continue;
			}
			if(currentArg.equalsIgnoreCase("-pw"))
			{
				mPwd = fixPw(getStringArg(unparsed, "Error.ParseArgs.POFUTIL-00005"));
				continue;
			}
			if(currentArg.equalsIgnoreCase("-targetUser"))
			{
				mTargetUser = getStringArg(unparsed, "Error.ParseArgs.POFUTIL-00021", new Object[]{"targetUser"});
				continue;
			}
			if(currentArg.equalsIgnoreCase("-newPW"))
			{
				mNewPwd = fixPw(getStringArg(unparsed, "Error.ParseArgs.POFUTIL-00021",  new Object[]{"newPW"}));
				continue;
			}
			if(currentArg.equalsIgnoreCase("-desc"))
			{
				mDescription = getStringArg(unparsed, "Error.ParseArgs.POFUTIL-00021",  new Object[]{"desc"});
				continue;
			}
			if(currentArg.equalsIgnoreCase("-cred"))
			{
				mCred = getStringArg(unparsed, "Error.ParseArgs.POFUTIL-00007");
				continue;
			}
			if(currentArg.equalsIgnoreCase("-file"))
			{
				mFilePath = getStringArg(unparsed, "Error.ParseArgs.POFUTIL-00006");
				continue;
			}
			if(currentArg.startsWith("-"))
			{
				System.err.println("Unrecognized argument " + currentArg);
			}

		} // main argument pareser loop

		// Files are read after all options, so credentials-file values override the same options.
		// An IOException leaves errStr unset, so main shows only the usage text.
		try{
			handleCredFile();
			handleUserFile();
		} catch(IOException ioe) {
			throw new IllegalArgumentException(ioe.getMessage());
		}
	} //parseArgs

	protected String getStringArg(Stack<String> unparsed, String messageKey)
	{
		return getStringArg(unparsed, messageKey, null);
	}

	protected String getStringArg(Stack<String> unparsed, String messageKey, Object[] msgArgs)
	{
		// Running out of tokens records -1 and a localized message for main to print before the
		// usage text.
		if(unparsed.isEmpty())
		{
			errCode = -1;
			errStr = ResourceManager.getMessage(messageKey, msgArgs);
			throw new IllegalArgumentException(errStr);
		}
		return unparsed.pop();
	}


	protected String fixPw(String pw)
	{
		// Only values with the "#!" prefix are converted; if conversion throws, the prefixed text
		// is returned unchanged.
		if(pw.startsWith("#!"))
		{
			try {
				pw = new String(ConvertText.convertFrom(pw));
			} catch (Exception e) {
				// keep the value as given when it cannot be decoded
			}
		}
		return pw;
	}

	/**
	 * Reads the keys user, pw, targetUser and newPW; an absent key keeps the command-line value,
	 * and pw and newPW pass through fixPw.
	 */
	protected void handleCredFile() throws IOException {
		if(null == mCred)
			return;

		Properties credProps = new Properties();
		FileInputStream propFile = new FileInputStream(mCred);

		credProps.load(propFile);
		String credUser = credProps.getProperty("user");
		String credPwd  = credProps.getProperty("pw");
		String credTargetUser = credProps.getProperty("targetUser");
		String credNewPW = credProps.getProperty("newPW");

		if(null != credUser)
			mUser = credUser;
		if(null != credPwd)
			mPwd = fixPw(credPwd);
		if (null != credTargetUser)
			mTargetUser = credTargetUser;
		if(null != credNewPW)
			mNewPwd = fixPw(credNewPW);
		propFile.close();
	}

	/**
	 * Each property name becomes a target user with its value as the password, replacing any
	 * earlier map; "#!" values stay encoded here.
	 */
	protected void handleUserFile() throws IOException 
	{
		if( null == mFilePath)
			return;
		Properties targetProps = new Properties();
		FileInputStream propFile = new FileInputStream(mFilePath);
		targetProps.load(propFile);
		mTargetMap = new HashMap(targetProps.size());
		Iterator it = targetProps.keySet().iterator();
		while (it.hasNext())
		{
			Object key = it.next();
			String pwd = (String)targetProps.get(key);
			// decryption happens later in doWork()
			mTargetMap.put(key, pwd);
		}
		propFile.close();
	}

	// member data:
	String mDomainName = null;
	String mCred = null;
	String mUser = null;
	String mPwd = null;
	String mTargetUser = null;
	String mNewPwd = null;
	String mDescription = null;
	String mFilePath = null;
	/**
	 * Maps target user to new password; it stays null until -file is read or doWork creates it.
	 */
	Map mTargetMap = null;
	/**
	 * Stays 0 unless getStringArg sets it to -1.
	 */
	int errCode = 0;
	String errStr = null;
}
