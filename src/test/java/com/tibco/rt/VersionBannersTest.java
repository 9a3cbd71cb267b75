/*
 * Runs each version and banner main in a child JVM and checks what it prints. The runtime version
 * main prints the runtime, repository and POF versions together; each banner main prints only its
 * version string, and the repository and POF version mains print a line with their own version.
 */
package com.tibco.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pof.util.POFBanner;
import com.tibco.pof.util.POFVersion;
import com.tibco.repo.RepoVersion;
import com.tibco.testsupport.Mains;
import org.junit.jupiter.api.Test;

class VersionBannersTest {

    @Test
    void eachMainPrintsItsBannerOrVersion() throws Exception {
        // One run reports all three components, the runtime at V19 and the other two at V18.
        Mains.Result all = Mains.run(TRAVersion.class);
        assertEquals(0, all.exitCode());
        assertTrue(all.out().contains("Runtime 5.10.0_V19"), all.out());
        assertTrue(all.out().contains("Repository 5.10.0_V18"), all.out());
        assertTrue(all.out().contains("(POF) 5.10.0_V18"), all.out());

        // After trimming, the banner is only the version string, with no product name.
        assertEquals("5.10.0_V19", Mains.run(TRABanner.class).out().trim());
        assertTrue(Mains.run(RepoVersion.class).out().startsWith("Examplesoft Repository 5.10.0_V18"));
        assertTrue(Mains.run(POFVersion.class).out().contains("(POF) 5.10.0_V18"));
        // The POF banner carries the V18 version of the POF part, not the runtime's V19.
        assertEquals("5.10.0_V18", Mains.run(POFBanner.class).out().trim());
    }
}
