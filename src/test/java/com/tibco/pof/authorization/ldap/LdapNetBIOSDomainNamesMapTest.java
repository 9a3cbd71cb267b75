/*
 * An in-process LDAP server is given a root entry attribute naming the configuration container, a
 * partitions container under it, and one crossRef entry for each of two domains, one a child of
 * the other. The tool's main is run with host, port, bind DN and password, and its output must map
 * each lowercased naming context to its lowercased NetBIOS name, then list the contexts longest
 * first. The server is always shut down, whether or not the checks pass.
 */
package com.tibco.pof.authorization.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.testsupport.Mains;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The map of a directory's domains to their NetBIOS names, read from the crossRef entries of the
 * partitions container that the root entry's configuration naming context points at, as an
 * in-process LDAP server on 127.0.0.1 holds them.
 */
class LdapNetBIOSDomainNamesMapTest {

    @Test
    void printsDomainsAndTheirNetBIOSNamesLongestFirst() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=corp,dc=example");
        // With no schema the server accepts the crossRef classes and attributes, which its default
        // schema lacks.
        config.setSchema(null);
        config.addAdditionalBindCredentials("cn=Manager", "mpw");
        // The tool finds the configuration container from this root entry attribute.
        config.setCustomRootDSEAttributes(List.of(new Attribute("configurationNamingContext",
                "cn=Configuration,dc=corp,dc=example")));
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        try {
            ldap.add("dn: dc=corp,dc=example", "objectClass: domain", "dc: corp");
            ldap.add("dn: cn=Configuration,dc=corp,dc=example", "objectClass: container", "cn: Configuration");
            ldap.add("dn: cn=Partitions,cn=Configuration,dc=corp,dc=example", "objectClass: crossRefContainer", "cn: Partitions");
            // nCName and nETBIOSName are given in upper case; the expected output has them in
            // lower case.
            ldap.add("dn: cn=CORP,cn=Partitions,cn=Configuration,dc=corp,dc=example", "objectClass: crossRef",
                    "cn: CORP", "nCName: DC=corp,DC=example", "nETBIOSName: CORP", "dnsRoot: corp.example");
            ldap.add("dn: cn=EU,cn=Partitions,cn=Configuration,dc=corp,dc=example", "objectClass: crossRef",
                    "cn: EU", "nCName: DC=eu,DC=corp,DC=example", "nETBIOSName: EU", "dnsRoot: eu.corp.example");
            ldap.startListening();

            // Arguments in order: host, port, bind DN, password.
            Mains.Result r = Mains.run(LdapNetBIOSDomainNamesMap.class, "127.0.0.1",
                    String.valueOf(ldap.getListenPort()), "cn=Manager", "mpw");
            assertEquals(0, r.exitCode(), r.out());
            assertTrue(r.out().contains("[dc=corp,dc=example]: [corp]"), r.out());
            assertTrue(r.out().contains("[dc=eu,dc=corp,dc=example]: [eu]"), r.out());
            // The child domain's longer DN comes before its parent's, one per line after the
            // heading.
            assertTrue(r.out().contains("Reverse Sorted DN Names List\n[dc=eu,dc=corp,dc=example]\n[dc=corp,dc=example]"), r.out());
        } finally {
            ldap.shutDown(true);
        }
    }
}
