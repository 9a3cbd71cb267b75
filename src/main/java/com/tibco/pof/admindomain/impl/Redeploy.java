/*
 * Command-line tool that uploads an application archive into an administration domain and deploys
 * it. main reads flag/value pairs and requires an archive, a domain, a user name and a password.
 * It opens the archive file, passing it through the administrator model's stream-loading plug-ins
 * when a model exists, then finds the target application by walking a slash-separated path from
 * the root application configuration folder. After a Write authorization check, it adds the
 * archive, runs the archive plug-ins, commits, finds the application again, deploys it when
 * allowed, and commits again.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.archive.build.MutableApplicationArchive;
import com.tibco.archive.helpers.ApplicationArchiveFactory;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ApplicationConfigurationFolder;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.admindomain.build.MutableApplicationConfiguration;
import com.tibco.pof.admindomain.build.MutableDeploymentConfiguration;
import com.tibco.pof.administrator.model.AdministratorModel;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.ConvertText;
import com.tibco.pof.util.SystemEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.StringTokenizer;

public class Redeploy
{

    /**
     * Declared as throws Throwable because the first plug-in exception is rethrown as it is. Only
     * Exception subclasses reach the catch block below; any other Throwable leaves main after the
     * finally block has destroyed the domains.
     */
    public static void main(String[] args)
        throws Throwable
    {
        // Only the argument count is checked here; whether the required flags are present is
        // checked after parsing. For example, "-domain d" passes this check but then stops at the
        // missing-archive check.
        if (args.length < 2) {
            usage();

            System.exit(1);
        }

        System.out.println("This utility is being deprecated, please use AppManage utility");

        Logger.setLogger( Logger.getMTrace( "Redeploy.log" ) );

        String archiveName = null;
        String description = null;
        String applicationName = null;
        String domainName = null;
        String userName = null;
        char[] password = null;
        boolean startAfterDeploy = true; // by default we start for any deployment

        // Each value-taking flag reads the next element with args[++i], so the loop skips past the
        // value it used. The (i+1) >= args.length guard exits before that read would run past the
        // end of the array. Flag names are case-sensitive, and a repeated flag overwrites the
        // earlier value.
        for (int i=0; i<args.length; i++) {

            String arg = args[i];

            if (arg.equals("-archive")) {

                if ((i+1) >= args.length) {
                    System.out.println("Missing archive name");
                    usage();
                    System.exit(1);
                }

                archiveName = args[++i];
            } else if (arg.equals("-domain")) {

                if ((i+1) >= args.length) {
                    System.out.println("Missing domain name");
                    usage();
                    System.exit(1);
                }

                domainName = args[++i];
            } else if (arg.equals("-userName")) {

                if ((i+1) >= args.length) {
                    System.out.println("Missing userName");
                    usage();
                    System.exit(1);
                }

                userName = args[++i];
            } else if (arg.equals("-password")) {

                if ((i+1) >= args.length) {
                    System.out.println("Missing password");
                    usage();
                    System.exit(1);
                }

                // The same char array is later checked for a "#!" prefix and passed to the user
                // credential.
                password = args[++i].toCharArray();
            } else if (arg.equals("-application")) {

                if ((i+1) >= args.length) {
                    System.out.println("Missing application name");
                    usage();
                    System.exit(1);
                }

                applicationName = args[++i];
            } else if (arg.equals("-description")) {

                if ((i+1) >= args.length) {
                    System.out.println("Missing description name");
                    usage();
                    System.exit(1);
                }

                description = args[++i];
            } else if (arg.equals("-startafterdeploy")) {

                if ((i + 1) >= args.length) {
                    System.out.println("Missing description name");
                    usage();
                    System.exit(1);
                }

                String temp = args[++i];
                // The value is compared in lower case, so "TRUE" or "False" are accepted; any
                // other text exits with status 1.
                if (temp.toLowerCase().equals("true")) {
                    startAfterDeploy = true;
                }
                else if (temp.toLowerCase().equals("false")) {
                    startAfterDeploy = false;
                }
                else {
                    System.out.println("\n\nWrong value for the parameter startafterdeploy.\nIt must be true or false");
                    usage();
                    System.exit(1);
                }
            } else {
                System.out.println("Unrecognized option: " + arg);
                usage();
                System.exit(1);
            }
        }

        if (archiveName == null) {
            System.out.println("Missing archive option");
            usage();
            System.exit(1);
        }

        if (domainName == null) {
            System.out.println("Missing domain option");
            usage();
            System.exit(1);
        }

        if (userName == null) {
            System.out.println("Missing userName option");
            usage();
            System.exit(1);
        }

        if (password == null) {
            System.out.println("Missing password option");
            usage();
            System.exit(1);
        }

        // Set in the process-wide system environment before any domain is opened below.
        SystemEnvironment.setDomainName(domainName);

        File file = new File(archiveName);

        if (!file.exists()) {
            System.out.println("Could not find file at: " + archiveName);
            usage();
            System.exit(1);
        }

        // The stream is handed to the archive factory, possibly wrapped by the plug-in step, and
        // is not used again here.
        InputStream input = new FileInputStream(file);

        AuthenticationContext userContext = new UserContext(userName, new PasswordCredential(password));
        // The same user context is used to open the mutable domain and, later, for the
        // authorization check. This domain is the object that is committed and destroyed below.
        MutableAdminDomain domain = (MutableAdminDomain) AdministrationDomain.instance(userContext).getMutableDomain(userContext);

        AdministratorModel  administratorModel = ConsoleFactory.getAdministratorModel(domain);

        InputStream is = input;
        // When no administrator model is available, the raw file stream is parsed directly and the
        // plug-in step is skipped.
        if (administratorModel!=null)
            is = administratorModel.executeStreamLoadingPluginIns(is);
        MutableApplicationArchive archive = (MutableApplicationArchive) ApplicationArchiveFactory.getApplicationArchive(is);

        // Without -application, the archive's own name goes through the same folder walk below, so
        // it must match an existing application path.
        if (applicationName == null) {
            // Use the name as configured in the file
            applicationName = archive.getName();
        }

        // decrypt password if it's encrypted using TIBCO encrypt scheme;
        // the decryption result is not used
        if (password.length >= 2 && password[0] == '#' && password[1] == '!')
        {
            ConvertText.convertFrom(new String( password ));
        }

        ApplicationConfigurationFolder folder = domain.getRootApplicationConfigurationFolder();
        // Every token except the last names a child folder, and the last names the application in
        // the folder reached. For example, "MyFolder/MyApplication" finds folder MyFolder under
        // the root, then MyApplication inside it. A name with no slash is looked up directly in
        // the root folder. StringTokenizer skips empty tokens, so doubled or outer slashes are
        // ignored. An empty path leaves app null.
        StringTokenizer tokenizer = new StringTokenizer(applicationName, "/");

        MutableApplicationConfiguration app = null;

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            if (tokenizer.hasMoreTokens()) {
                folder = folder.getChildFolderByName(token);

                if (folder == null) {
                    System.out.println("Could not find application: " + applicationName);
                    usage();
                    domain.destroy();
                    AdministrationDomain.destroy();
                    System.exit(1);
                }
            } else {
                app = (MutableApplicationConfiguration) folder.getApplicationConfigurationByName(token);
            }
        }

        // Reached when the final lookup found nothing or the path held no tokens.
        if (app == null) {
            System.out.println("Could not find application at: " + applicationName);
            usage();
            domain.destroy();
            AdministrationDomain.destroy();
            System.exit(1);
        }

        // authorization check
        if(!AuthorizationDomain.instance().isAuthorized(app,"Write",userContext)) {
            // Printed when the user lacks the Write right on the application. Both domains are
            // destroyed before exiting with status 1.
            System.out.println("User " + userContext.getUserName() + " does not have access rights to deploy application : " + app);
            usage();

            domain.destroy();
            AdministrationDomain.destroy();
            System.exit(1);
        }

        int returnCode = 0;

        try {
            // The uploaded archive is added first. The plug-ins then run against the active
            // deployment configuration's configured archive, not the uploaded object itself.
            app.addUploadedApplicationArchive(archive);

            List exceptions = app.executeEarPlugins((MutableApplicationArchive) app.getActiveDeploymentConfiguration().getConfiguredApplicationArchive());

            // Only the first reported plug-in exception is thrown, and the remaining ones are not
            // reported. In that case nothing is committed.
            if ((exceptions != null) && (exceptions.size() > 0)) {
                Throwable t = (Throwable) exceptions.get(0);
                throw t;
            }

            // After the first commit, the application is found again by the same path walk instead
            // of reusing the earlier reference.
            domain.commit();
            folder = domain.getRootApplicationConfigurationFolder();
            tokenizer = new StringTokenizer(applicationName, "/");

            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();

                if (tokenizer.hasMoreTokens()) {
                    folder = folder.getChildFolderByName(token);

                    if (folder == null) {
                        domain.destroy();
                        AdministrationDomain.destroy();
                        System.out.println("Could not find folder at: " + token);
                        System.exit(1);
                    }
                } else {
                    app = (MutableApplicationConfiguration) folder.getApplicationConfigurationByName(token);
                }
            }

            // Deployment happens only when the application is found again and its active
            // deployment configuration reports canDeploy. Otherwise nothing is deployed, but
            // "success" is still printed and the exit status stays 0.
            if ((app != null) && ( ((MutableDeploymentConfiguration) app.getActiveDeploymentConfiguration()).canDeploy())) {
                // The start flag is applied just before deploy; the description may be null when
                // -description was not given.
                app.setStartAfterDeploy(startAfterDeploy);
                app.deploy(description);
                domain.commit();
            }

            System.out.println("success");
        } catch(Exception ex) {
            System.out.println("failure");
            ex.printStackTrace();
            returnCode = -1;
        } finally {
            if ( null != domain )
            {
                domain.destroy();
            }
            AdministrationDomain.destroy();
        }
        // Status 0 after success or a skipped deployment, -1 after a caught exception.
        System.exit(returnCode);
    }

    /**
     * Prints to standard output. Every caller in main follows it with System.exit(1), and once the
     * domain has been opened, the domains are destroyed first.
     */
    static void usage() {
        System.out.println("This utility is being deprecated, please use AppManage utility");
        System.out.println("redeploy -domain <domainName> -archive <earFile> "+
                "-userName <userName> -password <password> [-application <appName>] [-description <description>] [-startafterdeploy <true/false>]"
        );
        System.out.println("");
        System.out.println( "  <domainName>  Name of the domain to deploy into." );
        System.out.println( "  <earFile>     Full path to the EAR file generated by TIBCO Designer." );
        System.out.println( "  <appName>     Full path to the application relative to the Application" );
        System.out.println( "                Management folder.  Use / to separate a folder name from" );
        System.out.println( "                an application name.  If not specified, then will use the" );
        System.out.println( "                application with the same name as that specified in the archive." );
        System.out.println( "  <userName>    Name of the user to perform the redeploy action as." );
        System.out.println( "  <password>    Password for the user. If the password begins with #! then it is assumed that the password is encrypted using TIBCrypt." );
        System.out.println( "  <description> optional description to put into the deploy logs." );
        System.out.println( "  <startafterdeploy> optional. To indicate if you want to start the processes after the deployment. The default is true" );
        System.out.println("");
        System.out.println("Examples:");
        System.out.println("  redeploy -domain myDomain -archive c:/temp/archive.ear " +
                "-userName admin -password admin"
        );
        System.out.println("  redeploy -domain myDomain -archive c:/temp/archive.ear " +
                "-userName admin -password admin " +
                "-description \"Update existing application\""
        );
        System.out.println("  redeploy -domain myDomain -archive c:/temp/archive.ear " +
                "-userName admin -password #!aoYuiC6h9CI69rRJ5RKFGlSr0/O2IYTE " +
                "-application MyFolder/MyApplication -description \"Update existing application\""
        );
    }
}
