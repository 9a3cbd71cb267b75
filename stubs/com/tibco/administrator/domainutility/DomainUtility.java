/*
 * Stand-in (stubs/) for the installer's domain utility: a plain program that creates a domain so
 * that the framework's tools can run. It writes <home>/<domain>/AuthorizationDomain.properties and
 * AdministrationDomain.properties (file store by default, or the database or repository store, the
 * authorization domain in an instance of its own when -authRepoUrl is given),
 * installs the authorization domain and then the administration domain, and, given an LDAP host,
 * adds an LDAP corporate repository with its three connection pools to the authorization domain.
 */
package com.tibco.administrator.domainutility;

import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.ldap.LdapCorporateRepository;
import com.tibco.pof.authorization.ldap.LdapSearchParamSet;
import com.tibco.pof.entity.EntityAlreadyExistsException;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.entitystore.db.DBEntityStore;
import com.tibco.pof.entitystore.javaserialization.JavaSerializationEntityStore;
import com.tibco.pof.entitystore.tibrepo.TibRepoEntityStore;
import com.tibco.pof.pool.config.ConnectionPoolImplConfig;
import com.tibco.pof.pool.config.ldap.LdapConnectionFactoryConfig;
import com.tibco.security.ObfuscationEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class DomainUtility {

    public static final String AUTHORIZATION_PROPERTIES = "AuthorizationDomain.properties";
    public static final String ADMINISTRATION_PROPERTIES = "AdministrationDomain.properties";

    /** The name of the LDAP corporate repository the utility adds. */
    public static final String LDAP_REPOSITORY = "ldap";

    private static final List<String> OPTIONS = List.of("-home", "-domain", "-user", "-pw", "-machine",
            "-dbDriver", "-dbUrl", "-dbUser", "-dbPassword", "-repoUrl", "-authRepoUrl",
            "-ldapHost", "-ldapPort", "-ldapBindDN", "-ldapPassword",
            "-ldapUserBase", "-ldapUserFilter", "-ldapGroupBase", "-ldapGroupFilter");

    public static void main(String[] args) {
        try {
            File dir = create(args);
            System.out.println("Created domain " + dir.getName() + " in " + dir.getParent() + ":");
            System.out.println("  " + new File(dir, AUTHORIZATION_PROPERTIES) + " (" + AuthorizationDomain.instance().getName() + ")");
            System.out.println("  " + new File(dir, ADMINISTRATION_PROPERTIES) + " (" + AdministrationDomain.instance().getName()
                    + ", machine " + AdministrationDomain.getMachineName() + ")");
            if (AuthorizationDomain.instance().isUsingCorporateRepositories())
                System.out.println("  LDAP corporate repository " + LDAP_REPOSITORY + " with its pools");
            // Closes the stores, which releases the instances a repository store locked.
            AdministrationDomain.destroy();
        }
        catch (Exception e) {
            System.out.println("Domain not created: " + e.getMessage());
            // A wrong command line opens nothing; an existing domain is told by its message alone.
            if (!(e instanceof IllegalArgumentException)) {
                if (!(e instanceof EntityAlreadyExistsException)) e.printStackTrace();
                AdministrationDomain.destroy();
            }
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Creates the domain from the command line (the tool's name first): writes both store
     * properties files, installs both domains and adds the LDAP repository when a host is given.
     * Returns the domain's folder.
     */
    public static File create(String... args) throws Exception {
        Map<String, String> opts = options(args);
        File dir = writeProperties(opts);
        AuthorizationDomain.install();
        AdministrationDomain.install();
        if (opts.containsKey("-ldapHost")) addLdapRepository(opts);
        return dir;
    }

    /**
     * Writes the domain's two store properties files from the command line (the tool's name
     * first) and points this process at the domain. Returns the domain's folder.
     */
    public static File writeProperties(String... args) throws IOException, EntityAlreadyExistsException {
        return writeProperties(options(args));
    }

    /** The login keys of a store: its domain, the administrator and the password encrypted. */
    public static Properties login(String domain, String user, String password) {
        Properties p = new Properties();
        p.setProperty(EntityStoreManager.PROPERTY_DOMAIN, domain);
        p.setProperty(EntityStoreManager.PROPERTY_USER_ID, user);
        p.setProperty(EntityStoreManager.PROPERTY_CREDENTIAL, new PasswordCredential(password.toCharArray()).getEncryptedText());
        return p;
    }

    static Map<String, String> options(String[] args) {
        Map<String, String> opts = new HashMap<>();
        // args[0] is the tool's name.
        for (int i = 1; i < args.length; i += 2) {
            if (!OPTIONS.contains(args[i]) || i + 1 == args.length)
                throw new IllegalArgumentException("Usage: DomainUtility [-home dir] -domain name -user name -pw password"
                        + " [-machine name] [-dbDriver class -dbUrl url -dbUser name -dbPassword password"
                        + " | -repoUrl url [-authRepoUrl url]] [-ldapHost host [-ldapPort 389] [-ldapBindDN dn -ldapPassword password]"
                        + " -ldapUserBase dn -ldapUserFilter filter [-ldapGroupBase dn] [-ldapGroupFilter filter]]");
            opts.put(args[i], args[i + 1]);
        }
        need(opts, "-domain", "-user", "-pw");
        if (opts.containsKey("-dbUrl")) need(opts, "-dbDriver", "-dbUser", "-dbPassword");
        if (opts.containsKey("-ldapHost")) need(opts, "-ldapUserBase", "-ldapUserFilter");
        return opts;
    }

    static void need(Map<String, String> opts, String... names) {
        for (String name : names)
            if (!opts.containsKey(name)) throw new IllegalArgumentException("Missing option " + name);
    }

    static File writeProperties(Map<String, String> opts) throws IOException, EntityAlreadyExistsException {
        if (opts.containsKey("-home")) System.setProperty("TIBCO_TRA_DOMAIN_HOME", opts.get("-home"));
        String home = System.getProperty("TIBCO_TRA_DOMAIN_HOME");
        if (home == null) throw new IllegalArgumentException("Give the domain home: -home or -DTIBCO_TRA_DOMAIN_HOME");
        String domain = opts.get("-domain");
        System.setProperty("TIBCO_DOMAIN_NAME", domain);
        File dir = new File(home, domain);
        // An installed domain keeps its files.
        EntityStoreManager.clearEntityStoreProperties();
        if (new File(dir, AUTHORIZATION_PROPERTIES).exists() && AuthorizationDomain.isInstalled())
            throw new EntityAlreadyExistsException(Locale.getDefault(), "AUTH_" + domain);
        dir.mkdirs();
        String machine = opts.containsKey("-machine") ? opts.get("-machine") : InetAddress.getLocalHost().getHostName();
        write(new File(dir, AUTHORIZATION_PROPERTIES), store(opts, dir, "AUTH_" + domain, AuthorizationDomain.class, machine));
        write(new File(dir, ADMINISTRATION_PROPERTIES), store(opts, dir, domain, AdministrationDomain.class, machine));
        EntityStoreManager.clearEntityStoreProperties();
        return dir;
    }

    static Properties store(Map<String, String> opts, File dir, String domain, Class type, String machine) {
        Properties p = login(domain, opts.get("-user"), opts.get("-pw"));
        p.setProperty(EntityStoreManager.PROPERTY_DOMAIN_IMPLEMENTATION, type.getName());
        p.setProperty(EntityStoreManager.PROPERTY_MACHINE, machine);
        if (opts.containsKey("-dbUrl")) {
            p.setProperty(EntityStoreManager.PROPERTY_ENTITY_STORE_IMPLEMENTATION, DBEntityStore.class.getName());
            p.setProperty(DBEntityStore.DB_DRIVER, opts.get("-dbDriver"));
            p.setProperty(DBEntityStore.DB_DSN, opts.get("-dbUrl"));
            p.setProperty(DBEntityStore.DB_USER, opts.get("-dbUser"));
            try {
                p.setProperty(DBEntityStore.DB_PWD, ObfuscationEngine.encrypt(opts.get("-dbPassword").toCharArray()));
            }
            catch (Exception e) {
                throw new IllegalArgumentException("Cannot encrypt the database password", e);
            }
            // The two domains' tables differ by prefix only, the administration domain's "Ad".
            p.setProperty(DBEntityStore.TABLENAME_DOMAIN_PREFIX, type == AdministrationDomain.class ? "Ad" : "Au");
        }
        else if (opts.containsKey("-repoUrl")) {
            p.setProperty(EntityStoreManager.PROPERTY_ENTITY_STORE_IMPLEMENTATION, TibRepoEntityStore.class.getName());
            // A store takes its instance for itself when it is a local file: there the authorization
            // domain needs an instance of its own.
            p.setProperty(TibRepoEntityStore.TIB_REPO_URL_PROPERTY_NAME, type == AuthorizationDomain.class
                    ? opts.getOrDefault("-authRepoUrl", opts.get("-repoUrl")) : opts.get("-repoUrl"));
            p.setProperty(TibRepoEntityStore.TIB_REPO_ROOT_PROPERTY_NAME, "/pof");
        }
        else {
            p.setProperty(EntityStoreManager.PROPERTY_ENTITY_STORE_IMPLEMENTATION, JavaSerializationEntityStore.class.getName());
            p.setProperty(JavaSerializationEntityStore.JAVA_SERIALIZATION_FILE_NAME,
                    new File(dir, type.getSimpleName() + ".ser").getPath());
        }
        return p;
    }

    static void write(File file, Properties p) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            p.store(out, "Written by DomainUtility");
        }
    }

    /** Adds the LDAP corporate repository, with its cache, authentication and synchronization pools. */
    static void addLdapRepository(Map<String, String> opts) throws Exception {
        MutableAuthDomain md = AuthorizationDomain.getMutableDomain();
        LdapCorporateRepository repo = (LdapCorporateRepository)
                md.addCorporateRepositoryList().addCorporateRepository(LdapCorporateRepository.class, LDAP_REPOSITORY);
        String userBase = opts.get("-ldapUserBase");
        LdapSearchParamSet search = repo.addSearchParamSet();
        search.setBaseDN(userBase);
        search.setUserSearch(opts.get("-ldapUserFilter"));
        if (opts.containsKey("-ldapGroupFilter")) {
            // Groups under another base get a search of their own.
            String groupBase = opts.getOrDefault("-ldapGroupBase", userBase);
            if (!groupBase.equals(userBase)) {
                search = repo.addSearchParamSet();
                search.setBaseDN(groupBase);
            }
            search.setGroupSearch(opts.get("-ldapGroupFilter"));
        }
        repo.enableCorpUserSynchronization(true);
        repo.enableRoleSynchronization(true);
        for (String pool : new String[] {LdapCorporateRepository.getCacheConnectionPoolName(LDAP_REPOSITORY),
                LdapCorporateRepository.getAuthenConnectionPoolName(LDAP_REPOSITORY),
                LdapCorporateRepository.getSyncConnectionPoolName(LDAP_REPOSITORY)}) {
            ConnectionPoolImplConfig config = (ConnectionPoolImplConfig) md.addChild(ConnectionPoolImplConfig.class, pool);
            LdapConnectionFactoryConfig factory = (LdapConnectionFactoryConfig) md.addChild(LdapConnectionFactoryConfig.class, pool);
            factory.setProtocolVersion(3);
            factory.setURL("ldap://" + opts.get("-ldapHost") + ":" + opts.getOrDefault("-ldapPort", "389"));
            if (opts.containsKey("-ldapBindDN")) {
                factory.setSecurityPrincipal(opts.get("-ldapBindDN"));
                factory.setSecurityCredential(new PasswordCredential(opts.getOrDefault("-ldapPassword", "").toCharArray()));
            }
            config.setConnectionFactory(factory);
            repo.addConnectionPoolConfig(config);
        }
        md.commit();
        md.destroy();
    }
}
