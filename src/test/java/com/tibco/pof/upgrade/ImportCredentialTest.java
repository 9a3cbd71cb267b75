/*
 * Runs ImportCredential in a separate JVM against a freshly written file-store domain named dom,
 * typing the credential on standard input, then reloads dom.properties to check the result. The
 * stored value must be marked by TIBCryptCredential, must not hold the plain text, and must match
 * the typed password once parsed back into a PasswordCredential. A second run is refused, and a
 * trailing line end is not taken as part of the password.
 */
package com.tibco.pof.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pof.PofDomains;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.testsupport.Mains;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ImportCredential reads the domain's credential from standard input and stores it, encrypted, in
 * the domain's properties; a second import is refused.
 */
class ImportCredentialTest {

    @TempDir
    Path home;

    @Test
    void storesTheCredentialReadFromInputOnce() throws Exception {
        Properties after = importCredential("n3w-secret");
        assertEquals("true", after.getProperty("TIBCryptCredential"));
        assertFalse(after.getProperty("Credential").contains("n3w-secret"));
        PasswordCredential stored = new PasswordCredential();
        stored.readString(after.getProperty("Credential"));
        assertTrue(stored.matchPassword("n3w-secret".toCharArray()));

        // The second run types a different credential, yet only the already-upgraded message is
        // expected.
        Mains.Result r = Mains.runWithInput(home.toFile(), jvm(), "other", ImportCredential.class, "dom");
        assertTrue(r.out().contains("Credential has already been upgraded."), r.out());
    }

    @Test
    void typedLineEndIsNotPartOfTheCredential() throws Exception {
        Properties after = importCredential("n3w-secret\n");
        PasswordCredential stored = new PasswordCredential();
        stored.readString(after.getProperty("Credential"));
        assertTrue(stored.matchPassword("n3w-secret".toCharArray()));
    }

    /** Makes the domain dom, imports the credential typed as input and reads its properties back. */
    private Properties importCredential(String input) throws Exception {
        File dir = PofDomains.home(home, "dom");
        File props = new File(dir, "dom.properties");
        PofDomains.write(dir, props.getName(), PofDomains.fileStore(dir, "dom", "dom.ser"));
        // The child JVM runs in home with the system properties from jvm(). Its exit code must be
        // 0, and its output is shown if not.
        Mains.Result r = Mains.runWithInput(home.toFile(), jvm(), input, ImportCredential.class, "dom");
        assertEquals(0, r.exitCode(), r.out());
        Properties after = new Properties();
        try (FileInputStream in = new FileInputStream(props)) {
            after.load(in);
        }
        return after;
    }

    // The store's home and the runtime home are the same folder here.
    private List<String> jvm() {
        return List.of("-DTIBCO_TRA_DOMAIN_HOME=" + home, "-DTIBCO_DOMAIN_NAME=dom",
                "-DTIBCO_TRA_HOME=" + home.resolve("dom"));
    }
}
