/*
 * Builds HTTPS connections for repository requests by placing an SSL client from the security
 * library behind the parent request manager; getConnection below is where that client is used.
 * Each constructor settles host, port and servlet path, may load a client identity and a set of
 * trusted certificates from files in formats such as JKS keystore, PKCS12, PKCS7, PEM/DER or EPF,
 * chooses cipher suites to suit the identity's key type, and then creates the SSL client. The
 * loaders dispatch on a format string and on the vendor name kept in a static field, so the vendor
 * set by one manager is seen by every other manager in the JVM. The file readers turn any failure
 * into a null result, which leaves the client without that identity or verifier instead of
 * stopping construction.
 */
package com.tibco.repo;

import com.tibco.infra.repository.OperationFailedException;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.IdentityFactory;
import com.tibco.security.PK;
import com.tibco.security.PKFactory;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.ssl.DefaultCertificateVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLConstants;
import com.tibco.security.ssl.SSLFactory;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Connection settings and SSL material live in instance fields, while vendor and the initialized
 * flag are static and shared by all instances.
 */
public class HttpsRequestManager extends HttpRequestManager {
    public HttpsRequestManager(String protocol, 
                               String host, 
                               String port, 
                               String servletPath, 
                               String serverId, 
                               ResponseListener rl) {
        super(protocol, host, port, servletPath, serverId, rl);
        // serverId is handed on as the key store path, so a serverId naming an existing file
        // becomes the trust source; any other value leaves trustedCerts null.
        initClient(host, port, serverId);
    }
    
    /**
     * host is the whole request URL, as for the parent; port names the key store of trusted
     * certificates (the keyFile setting), else the JVM's default trust applies.
     */
    public HttpsRequestManager(String host, String port, ResponseListener rl) {
        super("https", host, port, rl);
        try {
            // Example: a URL with host h, port 8443 and path /admin/repo gives host "h", port
            // "8443" and servletPath "/admin/repo"; with no port in the URL getPort returns -1, so
            // the https default 443 is used instead.
            java.net.URL u = new java.net.URL(host);
            // An empty path keeps the servletPath already set, so getConnection applies its
            // default when that is null.
            if (u.getPath().length() > 0)
                servletPath = u.getPath();
            initClient(u.getHost(), String.valueOf(u.getPort() < 0 ? u.getDefaultPort() : u.getPort()), port);
        } catch (java.net.MalformedURLException e) {
            // no SSL client: the requests fail and report it
        }
    }

    /** The SSL client, trusting the certificates of the key store keyFile when it names one. */
    private void initClient(String host, String port, String keyFile) {
        // Host and port are stored before any loading, so they are set even when the trust or
        // client setup below throws and is swallowed.
        this.host = host;
        this.port = port;
        try {
            // The isFile check means a null, missing or directory path skips loading and
            // trustedCerts keeps its null initial value.
            if (null != keyFile && new File(keyFile).isFile())
                trustedCerts = loadKeystoreTrustedCerts(new File(keyFile), null);
            // With no trusted certificates the verifier is null; the client then has no identity
            // and uses every suite the factory reports as supported.
            DefaultCertificateVerifier verifier = null == trustedCerts ? null
                : new DefaultCertificateVerifier(trustedCerts, null);
            sslClient = SSLFactory.getInstance().createSSLClient(null, verifier,
                SSLFactory.getInstance().getSupportedCipherSuites(), null);
        } catch (Exception e) {
            // no SSL client: the requests fail and report it
        }
    }
    
    public HttpsRequestManager(String a_vendor,
                               String host, 
                               String port, 
                               String servletPath, 
                               ResponseListener rl) throws Exception {
        // The parent gets a null serverId here, and this class keeps its own copies of host and
        // port for getConnection.
        super("https", host, port, servletPath, null, rl);
        this.host = host;
        this.port = port;
        // initCrypto records the vendor only on the first call in the JVM, so the loaders below
        // use whichever vendor arrived first.
        initCrypto(a_vendor);
        // no identity or trust store is given here: without them the JVM's default trust applies
        if (identityFile != null)
            identity = loadIdentity(trustedCertsFormat, identityFile, trustedCertsPassword);
        if (trustedCertsFile != null)
            trustedCerts = loadTrustedCerts(trustedCertsFormat, vendor, trustedCertsFile, trustedCertsPassword);
        // The one-element array is replaced on the next line; identity-based filtering applies
        // only when an identity was loaded.
        int[] cipherSuites = new int[1];
        cipherSuites = identity != null ? getCipherSuites(identity) : SSLFactory.getInstance().getSupportedCipherSuites();
        DefaultCertificateVerifier verifier = null;
        try {
            if (trustedCerts != null)
                verifier = new DefaultCertificateVerifier(trustedCerts, null);
        } catch (Exception e) {
            throw new OperationFailedException("Error in creating certificate verifier");
        }
        try {
        	sslClient = SSLFactory.getInstance().createSSLClient(identity, verifier, cipherSuites, null);
        } catch (Exception e) {
        	throw new OperationFailedException("Error in creating SSL client");
        }
        return;
    }
    
    public HttpsRequestManager(String host, 
                               String port, 
                               String servletPath, 
                               String a_vendor,
                               String a_trustedCertsFormat,
                               String a_trustedCerts, 
                               String a_trustedCertsPassword,
                               String a_identityCert, 
                               String a_identityCertFormat,
                               String a_privateKey, 
                               String a_identityPassword,
                               ResponseListener rl) throws Exception {
        super("https", host, port, servletPath, null, rl);
        this.host = host;
        this.port = port;
        // vendor is static, so this assignment changes it for every instance regardless of
        // initCrypto's flag; a null is replaced by DEFAULT_VENDOR below, leaving vendor as
        // a_vendor or "j2se".
        vendor = a_vendor;
        trustedCertsFormat = a_trustedCertsFormat;
        
        // Each path is wrapped in a File only when given; a null leaves the field null so the
        // matching load below is skipped.
        if (a_trustedCerts != null) {
        	trustedCertsFile = new File(a_trustedCerts);
        }
        trustedCertsPassword = a_trustedCertsPassword;
        
        if (a_identityCert != null) {
        	identityCertFile = new File(a_identityCert);
        }
        identityPassword = a_identityPassword;
        identityFormat = a_identityCertFormat;
        
        if (a_privateKey != null) {
        	privateKeyFile = new File(a_privateKey);
        }
        if (vendor == null) {
            vendor = DEFAULT_VENDOR;
        }
        
        initCrypto(vendor);
        
        // loadIdentity picks its reader from identityFormat and the vendor; the readers return
        // null on any read error, so identity can stay null and the full supported suite list is
        // then used.
        if (identityCertFile != null) {
        	identity = loadIdentity(identityFormat, identityCertFile, identityPassword);
        	// if no trust store set, use identity cert to create trust store
        	if (a_trustedCerts == null) {
        		// The identity file is reread as a trust source with trustedCertsPassword, not
        		// identityPassword; for keystore, EPF or P12 formats a null trust password makes
        		// loadTrustedCerts return null.
        		trustedCerts = loadTrustedCerts(identityFormat, vendor, identityCertFile, trustedCertsPassword);
        	}
        }
        
        // An explicit trust store replaces any trust taken from the identity file, but only when
        // both its path and its format are given; a path without a format leaves the
        // identity-derived trust or null.
        if (a_trustedCerts != null && trustedCertsFormat != null) {
        	trustedCerts = loadTrustedCerts(trustedCertsFormat, vendor, trustedCertsFile, trustedCertsPassword);	
        }
        
        int[] cipherSuites = new int[1];
        // Example: an identity whose encryption certificate is signed SHA1withDSA keeps only
        // suites without "RSA" in their name; one signed SHA256withRSA drops the suites naming
        // "DSS".
        if (identity != null) {
        	cipherSuites = getCipherSuites(identity);
        } else {
        	cipherSuites = SSLFactory.getInstance().getSupportedCipherSuites();
        }
        
        DefaultCertificateVerifier verifier = null;
        // Without trusted certificates no verifier is built and the client is created with a null
        // verifier.
        if (trustedCerts != null) {
        	try {
        		verifier = new DefaultCertificateVerifier(trustedCerts, null);
        	} catch (Exception e) {
        		throw new OperationFailedException("Error in creating certificate verifier");
        	}
        }
        try {
        	sslClient = SSLFactory.getInstance().createSSLClient(identity, verifier, cipherSuites, null);
        } catch (Exception e) {
        	throw new OperationFailedException("Error in creating SSL client");
        }
        
        return;
    }
        
    public HttpsRequestManager(String host, 
                               String port, 
                               String servletPath, 
                               String aVendor, 
                               String a_trustedCertsFormat,
                               String a_trustedCertsFile, 
                               String a_trustedCertsPassword,
                               String a_identityCertFormat,
                               String a_privateKeyFile, 
                               ResponseListener rl) throws Exception {
        // This variant takes no identity certificate, so identity keeps its null initial value and
        // the cipher suites below are always the full supported list.
        super("https", host, port, servletPath, null, rl);
        this.host = host;
        this.port = port;
        vendor = aVendor;
        trustedCertsFormat = a_trustedCertsFormat;
        // a_trustedCertsFile must be non-null, because new File(null) throws NullPointerException.
        trustedCertsFile = new File(a_trustedCertsFile);
        trustedCertsPassword = a_trustedCertsPassword; // maybe null
        identityFormat = a_identityCertFormat;
        if (a_privateKeyFile != null) {
        	privateKeyFile = new File(a_privateKeyFile);;
        }
        if (vendor == null) {
            vendor = DEFAULT_VENDOR;
        }
        
        initCrypto(vendor);
        
        if (trustedCertsFile != null) {
        	// For keystore, EPF or P12 formats a null trustedCertsPassword makes this load return
        	// null and the client gets no verifier.
        	trustedCerts = loadTrustedCerts(trustedCertsFormat, vendor, trustedCertsFile, trustedCertsPassword);	
        }
        
        int[] cipherSuites = new int[1];
        if (identity != null) {
        	cipherSuites = getCipherSuites(identity);
        } else {
        	cipherSuites = SSLFactory.getInstance().getSupportedCipherSuites();
        }
        
        DefaultCertificateVerifier verifier = null;
        if (trustedCerts != null) {
        	try {
        		verifier = new DefaultCertificateVerifier(trustedCerts, null);
        	} catch (Exception e) {
        		throw new OperationFailedException("Error in creating certificate verifier");
        	}
        }
        try {
        	sslClient = SSLFactory.getInstance().createSSLClient(identity, verifier, cipherSuites, null);
        } catch (Exception e) {
        	throw new OperationFailedException("Error in creating SSL client");
        }
    }
    
    /**
     * The static flag is never reset, so only the first vendor passed in the JVM is stored; the
     * body itself raises no exception.
     */
    public static void initCrypto(String vendor) throws AXSecurityException  {
        if (!initialized) {
            initialized = true;
            HttpsRequestManager.vendor = vendor;
        }
    }
    /**
     * "keystore" needs vendor J2SE, ibm or Entrust61 and "EPF" needs Entrust61, else
     * OperationFailedException; "P12" works for any vendor; "P7", "PEM" and "DER" need Entrust61
     * and the privateKeyFile field. Any other format returns null under Entrust61 and throws under
     * other vendors; comparisons ignore case, so the default "j2se" matches "J2SE". keyStoreType
     * and vendor must be non-null.
     */
    private Identity loadIdentity(String keyStoreType, 
                                  File identityFile, 
                                  String password) throws OperationFailedException {
        Identity identity = null;
        if (keyStoreType.equalsIgnoreCase("keystore")) {
            if (vendor.equalsIgnoreCase("J2SE") || 
                vendor.equalsIgnoreCase("ibm") || 
                vendor.equalsIgnoreCase("Entrust61")) {
                identity = loadJksIdentity(identityFile, password);
            } else {
                throw new OperationFailedException("Vendor " + vendor + 
                                                   " not supported for keystore");
            }
        } else if (keyStoreType.equalsIgnoreCase("EPF")) {
            if (vendor.equalsIgnoreCase("Entrust61")) {
                identity = loadEntrustIdentity(identityFile, password);
            } else {
                throw new OperationFailedException("Vendor " + vendor + 
                                                   " not supported for EPF");
            }
        } else if (keyStoreType.equalsIgnoreCase("P12")) {
            identity = loadPkcs12Identity(identityFile, password);
        } else {
            if (vendor.equalsIgnoreCase("Entrust61")) {
                if (keyStoreType.equalsIgnoreCase("P7")) {
                    identity = loadPkcs7Identity(identityFile, password, privateKeyFile);
                } else if (keyStoreType.equalsIgnoreCase("PEM") || 
                           keyStoreType.equalsIgnoreCase("DER")) {
                    identity = loadPemDerIdentity(identityFile, password, privateKeyFile);
                }
            } else {
                throw new OperationFailedException("Unknown certificate format: " + keyStoreType);
            }
        } 
        return identity;
    }
    
    /**
     * The store is read as JKS with a null store password, so only the given password reaches
     * IdentityFactory as the key password; any exception yields null.
     */
    private Identity loadJksIdentity(File identityFile, String password) {
        Identity identity;
        try {
            FileInputStream fis = new FileInputStream(identityFile);
            KeyStore identityStore = null;
            identityStore = KeyStore.getInstance("JKS"); 
            identityStore.load(fis, null);
            if (password != null) {
                identity = IdentityFactory.createIdentity(identityStore, 
                                                          password.toCharArray());
            } else {
                identity = IdentityFactory.createIdentity(identityStore, null);
            }
            return identity;
        } catch (Exception e) {
            return null;
        }
    }
    
    
    /**
     * The Entrust profile is handed to the factory under the type name "Entrust"; a null password
     * is passed as a null char array.
     */
    private Identity loadEntrustIdentity(File identityFile, String password) {
        try {
            FileInputStream fis = null;
            fis = new FileInputStream(identityFile);
            Identity identity;
            if (password != null) {
                identity = IdentityFactory.createIdentity(fis, "Entrust", password.toCharArray());
            } else {
                identity = IdentityFactory.createIdentity(fis, "Entrust", null);
            }
            return identity;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Same pattern for a PKCS12 file under the factory type "PKCS12"; read or password errors
     * yield null.
     */
    private Identity loadPkcs12Identity(File identityFile, String password) {
        try {
            FileInputStream fis = new FileInputStream(identityFile);
            Identity identity = null;
            if (password != null) {
                identity = IdentityFactory.createIdentity(fis, "PKCS12", password.toCharArray());
            } else {
                identity = IdentityFactory.createIdentity(fis, "PKCS12", null);
            }
            return identity;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * The private key comes from privateKeyFile decrypted with password and the certificate chain
     * from the identity file; a null password or key file makes a call throw, and the catch then
     * returns null.
     */
    private Identity loadPkcs7Identity(File identityCertFile, 
                                       String password, 
                                       File privateKeyFile) {
        try {
            PK privateKey = loadPrivateKey(privateKeyFile, password);
            FileInputStream is = new FileInputStream(identityCertFile);
            Cert[] certs = CertUtils.streamToCerts(is);
            Identity identity = IdentityFactory.createIdentity(privateKey, 
                                                               password.toCharArray(), certs, null);
            return identity;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Unlike the P7 reader this step accepts a null password, but loadPrivateKey also calls
     * password.toCharArray, so a null password still ends in the catch and a null identity.
     */
    private Identity loadPemDerIdentity(File identityCertFile, 
                                        String password, 
                                        File privateKeyFile) {
        try {
            PK privateKey = loadPrivateKey(privateKeyFile, password);
            FileInputStream is = new FileInputStream(identityCertFile);
            Cert[] certs = CertUtils.streamToCerts(is);
            Identity identity = null;
            if (password != null) {
                identity = IdentityFactory.createIdentity(privateKey, 
                                                          password.toCharArray(), 
                                                          certs, null);
            } else {
                identity = IdentityFactory.createIdentity(privateKey, 
                                                          null, 
                                                          certs, null);
            }
            return identity;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * keystore, EPF and P12 need a non-null password and return null without one, while P7 and
     * PEM/DER need none; vendor is checked only for keystore and EPF, and an unrecognised format
     * returns null rather than throwing.
     */
    private TrustedCerts loadTrustedCerts(String keyStoreType, 
                                          String vendor, 
                                          File trustedCertsFile, 
                                          String trustedCertsPassword) throws OperationFailedException {
        TrustedCerts trustedCerts = null;
        if (keyStoreType.equalsIgnoreCase("keystore")) {
            if (trustedCertsPassword == null) {
                return null;
            }
            if (vendor.equalsIgnoreCase("J2SE") || 
                vendor.equalsIgnoreCase("ibm") || 
                vendor.equalsIgnoreCase("Entrust61")) {
                trustedCerts = 
                        loadKeystoreTrustedCerts(trustedCertsFile, trustedCertsPassword);
            } else {
                throw new OperationFailedException("Vendor " + vendor + 
                                                   " not supported for keystore");
            }
        } else if (keyStoreType.equalsIgnoreCase("EPF")) {
        	if (trustedCertsPassword == null) {
                return null;
            }
            if (vendor.equalsIgnoreCase("Entrust61")) {
                trustedCerts = loadEntrustTrustedCerts(trustedCertsFile, trustedCertsPassword);
            } else {
                throw new OperationFailedException("Vendor " + vendor + 
                                                   " not supported for EPF");
            }
        } else if (keyStoreType.equalsIgnoreCase("P12")) {
        	if (trustedCertsPassword == null) {
                return null;
            }
            trustedCerts = loadPkcs12TrustedCerts(trustedCertsFile, trustedCertsPassword);
        } else if (keyStoreType.equalsIgnoreCase("P7")) {
            trustedCerts = loadPkcs7TrustedCerts(trustedCertsFile);
        } else if (keyStoreType.equalsIgnoreCase("PEM") || 
                   keyStoreType.equalsIgnoreCase("DER")) {
            trustedCerts = loadPemDerTrustedCerts(trustedCertsFile);
        }
        return trustedCerts;
        
    }
    
    /**
     * Only trusted-certificate entries are collected and key entries are skipped; example: a store
     * holding one trusted certificate and one private key yields a TrustedCerts with one
     * certificate.
     */
    private TrustedCerts loadKeystoreTrustedCerts(File keystoreFile, String password) {
        try {
            FileInputStream fis = new FileInputStream(keystoreFile);
            KeyStore keystore = null;
            keystore = KeyStore.getInstance("JKS"); 
            // With a null password KeyStore.load reads the entries without checking the store's
            // integrity.
            keystore.load(fis, null);
            TrustedCerts trustedCerts = TrustedCertsFactory.createTrustedCerts();
            Enumeration aliases = keystore.aliases();
            while (aliases.hasMoreElements()) {
                String curAlias = (String)aliases.nextElement();
                if (keystore.isCertificateEntry(curAlias)) {
                    Cert cert = CertFactory.createCert((X509Certificate)keystore.getCertificate(curAlias));
                    trustedCerts.addCertificate(cert);
                }
            }
            return trustedCerts;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Trust is taken from the encryption certificate chain of the Entrust profile; if the profile
     * fails to load, the null identity makes getEncryptionCertChain throw and the catch returns
     * null.
     */
    private TrustedCerts loadEntrustTrustedCerts(File entrustFile, String password) {
        try {
            Identity tempId = loadEntrustIdentity(entrustFile, password);
            Cert[] trustedCertsArray = tempId.getEncryptionCertChain();
            TrustedCerts trustedCerts = TrustedCertsFactory.createTrustedCerts(trustedCertsArray);
            return trustedCerts;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Same as the Entrust reader but for PKCS12: the file's own certificate chain becomes the
     * trusted set.
     */
    private TrustedCerts loadPkcs12TrustedCerts(File pkcs12File, String password) {
        try {
            Identity tempId = loadPkcs12Identity(pkcs12File, password);
            Cert[] trustedCertsArray = tempId.getEncryptionCertChain();
            TrustedCerts trustedCerts = TrustedCertsFactory.createTrustedCerts(trustedCertsArray);
            return trustedCerts;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * The PKCS7 bundle is parsed directly by the factory with the type name "PKCS7", with no
     * password.
     */
    private TrustedCerts loadPkcs7TrustedCerts(File pkcs7File) {
        try {
            FileInputStream is = new FileInputStream(pkcs7File);
            TrustedCerts trustedCerts = TrustedCertsFactory.createTrustedCerts(is, "PKCS7");
            return trustedCerts;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Every certificate found in the PEM or DER file becomes trusted.
     */
    private TrustedCerts loadPemDerTrustedCerts(File pemDerFile) {
        try {
            FileInputStream is = new FileInputStream(pemDerFile);
            Cert[] trustedCertsArray = CertUtils.streamToCerts(is);
            TrustedCerts trustedCerts = TrustedCertsFactory.createTrustedCerts(trustedCertsArray);
            return trustedCerts;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Decrypts the shrouded private key in the file with password; a null file or password throws,
     * and every caller catches that.
     */
    private PK loadPrivateKey(File privateKeyFile, 
                              String password) throws Exception {
        return PKFactory.createShroudedPK(new FileInputStream(privateKeyFile)).getPrivateKey(password.toCharArray());
    }
    
    /**
     * Suite selection hinges on the signature algorithm of the identity's encryption certificate,
     * not on the key itself.
     */
    private int[] getCipherSuites(Identity identity) throws AXSecurityException {
        Cert encryptionCerts = identity.getEncryptionCertificate();
        identity.getSigningCertificate();
        // A substring test on the upper-cased name, so "SHA1withDSA" counts as DSA and
        // "SHA256withRSA" does not.
        boolean isDSA = 
            encryptionCerts.getCertificate().getSigAlgName().toUpperCase().indexOf("DSA") != -1;

        int[] supported = null;
        try {
            supported = SSLFactory.getInstance().getSupportedCipherSuites();
        } catch (Exception e) {
            
        }
        // DSA identities drop RSA suites, all others drop DSS suites
        Vector temp = new Vector();
        // Each suite is looked up by name; a suite whose name lookup throws is left out.
        for (int i = 0; i < supported.length; i++) {
            try {
                int[] suiteID = new int[1];
                if (isDSA) {
                    if (SSLConstants.getSuiteName(supported[i]).indexOf("RSA") == -1) {
                        temp.add(new Integer(supported[i]));
                    }
                } else {
                    if (SSLConstants.getSuiteName(supported[i]).indexOf("DSS") == -1) {
                        temp.add(new Integer(supported[i]));
                    }
                }
            } catch (Exception e) {
            }
        }
        // The kept suites are copied in their original order; the array is empty when every suite
        // was filtered out.
        int[] ciphers = new int[temp.size()];
        for (int i = 0; i < temp.size(); i++) {
            ciphers[i] = ((Integer)temp.elementAt(i)).intValue();
        }
        return ciphers;
    }
    
    @Override
    protected HttpURLConnection getConnection(int reconnect) throws Exception {
        String servletPathStr = "";
        // A null servletPath falls back to the fixed repository path.
        if (servletPath == null) {
            servletPathStr = "/administrator/repo";
        } else {
            servletPathStr = servletPath;
        }
        // One leading slash is removed, so "/administrator/repo" becomes "administrator/repo"
        // before it reaches the SSL client.
        if (servletPathStr != null && servletPathStr.startsWith("/")) {
            servletPathStr = servletPathStr.substring(1);
        }
        HttpURLConnection c = 
            sslClient.createURLConnection(host, new Integer(port), servletPathStr, null);
        return c;
    }
    
    /**
     * Returns the shared vendor, which is null until a constructor or initCrypto sets it.
     */
    public static String getVendor() {
    	return vendor;
    }
    
    /**
     * Created once per constructor; null when the quiet constructors swallow a setup failure.
     */
    private SSLClient sslClient = null;
    private Identity identity = null;
    private TrustedCerts trustedCerts = null;
    /**
     * JVM-wide flag that lets initCrypto store the vendor only once.
     */
    private static boolean initialized = false;
    private static String vendor = null;
    private String trustedCertsFormat = null;
    private String trustedCertsPassword = null;
    /**
     * Read only by the vendor constructor; no constructor assigns it.
     */
    private File identityFile = null;
    private File trustedCertsFile = null;
    private String identityFormat = null;
    private File privateKeyFile = null;
    private String host = null;
    /**
     * Every constructor replaces this default, except the URL constructor when the URL does not
     * parse.
     */
    private String port = "8080";
    private File identityCertFile = null;
    private String identityPassword = null;
    /**
     * Lower case, but the vendor comparisons ignore case, so it matches the "J2SE" branches.
     */
    public static final String DEFAULT_VENDOR = "j2se";
}
