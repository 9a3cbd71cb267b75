package com.tibco.sdk.events;

import com.tibco.sdk.MRuntimeException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * This class encapsulates the information required to connect to an SSL-enabled
 * TIBCO Rendezvous(tm) network.  It provides storage for certificate aliases,
 * trust store filename, server certificate, certificate password, etc.
 */

public class MRvSslConnectionSpec {
    private String certificateAlias;
    private String keyPassword;
    private String trustStoreName;
    private String certificateText;
    private byte[] certificateBytes;
    private String protocolVersion;
    int sourceMode;

    /**
     * Tells consumers which field holds the certificate: MODE_DEFAULT uses the trust store name,
     * MODE_TEXT the certificate text, MODE_BINARY the certificate bytes.
     */
    static final int MODE_DEFAULT = 1;
    static final int MODE_TEXT = 2;
    static final int MODE_BINARY = 3;
   
    /**
     * Creates a new object containing the SSL connection parameters to
     * connect to the SSL version of Rendezvous(tm).
     * @param certificateAlias Certificate alias name
     * @param keyPassword Key and certifiate password
     * @param trustStoreName Fully qualified path to the trust store file name
     * @param protocolVersion Protocol version string
     * @throws IOException on error.
     */
    public MRvSslConnectionSpec(String certificateAlias, String keyPassword, String trustStoreName, String protocolVersion)
        throws IOException {
        this.certificateAlias = certificateAlias;
        this.keyPassword = keyPassword;
        this.trustStoreName = trustStoreName;
        this.protocolVersion = protocolVersion;
        // No file is read here, so the certificate text and bytes stay null and only the trust
        // store name is set.
        this.sourceMode = MODE_DEFAULT;
    }
    
    /**
     * Creates a new object containing the SSL connection parameters to connect
     * to the SSL version of Rendezvous(tm). The certificate file is read
     * immediately.
     *
     * @param certificateAlias Certificate alias name
     * @param keyPassword Key and certifiate password
     * @param certificateFileName Fully qualified path to the server's certificate file
     * @param protocolVersion Protocol version string
     * @param isBinary Indicates whether the certificate file is in binary (true) or text format (false)
     * @throws IOException on error.
     */
    public MRvSslConnectionSpec(String certificateAlias, String keyPassword, String certificateFileName, String protocolVersion, boolean isBinary)
        throws IOException {
        this.certificateAlias = certificateAlias;
        this.keyPassword = keyPassword;
        // The file name is checked before any read, so a null name throws MRuntimeException rather
        // than an exception from the file stream.
        if(certificateFileName == null) {
            throw new MRuntimeException("AESDKJ-0409","MRvSslConnectionSpec");
        }
        // Exactly one of certificateText or certificateBytes is filled, and sourceMode records
        // which; the other field, and the trust store name, stay null.
        if (isBinary) {
            this.certificateBytes = readBinaryFile(certificateFileName);
            this.sourceMode = MODE_BINARY;
        } else {
            this.certificateText = readTextFile(certificateFileName);
            this.sourceMode = MODE_TEXT;
        }
        this.protocolVersion = protocolVersion;
    }

    /**
     * Reads with the platform default charset. Every line, including the last, ends with "\n", so
     * a file holding "A" and "B" gives "A\nB\n" whatever line endings it had. An empty file gives
     * "".
     */
    private String readTextFile(String certificateFileName) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(certificateFileName));
        String line;
        String cert = "";
        while ((line = br.readLine()) != null) {
           cert = cert + line + "\n";
        }
        // close is skipped if readLine throws, so the reader stays open on an I/O error.
        br.close();
        return cert;
    }

    /**
     * The array is sized once from available() and is never grown; the loop then copies the file
     * one byte at a time until read() returns -1.
     */
    private byte[] readBinaryFile(String certificateFileName) throws IOException {
        FileInputStream fis = new FileInputStream(certificateFileName);
        byte[] cert = new byte[fis.available()];
        int i = 0;
        int b;
        while ((b = fis.read()) != -1) {
           cert[i] = (byte)b;
           i++;
        }
        // close is skipped if read throws, so the stream stays open on an I/O error.
        fis.close();
        return cert;
    }
    
    /**
     * Gets the certificate alias name.
     * @return Certificate alias name
     */
    public String getCertificateAlias() {
       return certificateAlias;
    }
    
    /**
     * Gets the key password.
     * @return Key password
     */
    public String getKeyPassword() {
       return keyPassword;
    }
    
    /**
     * Gets the trust store filename.
     * @return The trust store filename
     */
    public String getTrustStoreName() {
       return trustStoreName;
    }
    
    /**
     * Gets the certificate file text.
     * @return The full certificate file text
     */
    public String getCertificateText() {
       return certificateText;
    }
    
    /**
     * Gets the certificate file content as a byte array.
     * @return The binary cerificate file content
     */
    public byte[] getCertificateBytes() {
       return certificateBytes;
    }
    
    /**
     * Gets the protocol version.
     * @return The protocol version.
     */
    public String getProtocolVersion() {
       return protocolVersion;
    }

    int getSourceMode() {
        return sourceMode;
    }
}
