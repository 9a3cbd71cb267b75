package com.tibco.pof.admindomain.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.administrator.domainutility.DomainUtility;
import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.build.MutableApplicationArchive;
import com.tibco.archive.helpers.ApplicationArchiveFactory;
import com.tibco.archive.helpers.Modules;
import com.tibco.dd.repo.RepoInstance;
import com.tibco.dd.repo.RvRepoInstanceConfiguration;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.pof.PofDomains;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.MachineDeploymentStatus;
import com.tibco.pof.admindomain.PlugInStatus;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.admindomain.build.MutableApplicationConfiguration;
import com.tibco.pof.admindomain.build.MutableContainerDeploymentStatus;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.Revision;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.util.RedeployAllAppsForUser;
import com.tibco.testsupport.LocalRepos;
import com.tibco.testsupport.Mains;

import COM.TIBCO.hawk.talon.MicroAgentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The redeploy tools, as the domain administrator: Redeploy uploads a new archive (built and saved
 * with the archive library) into an application of the domain and deploys it;
 * RedeployAllAppsForUser gives the deployed applications that read their configuration as a user
 * that user's new password and deploys them again. The application's service is bound to this
 * machine, so each deploy goes through the machine's runtime agent, which records the deploy
 * status and starts the instance.
 */
class RedeployTest {

    @TempDir
    Path home;

    /** The repository server stand-in the applications are deployed into, on the bus at busPort. */
    Process repoServer;
    int busPort;

    @BeforeEach
    void startRepoServer() throws Exception {
        busPort = PofDomains.freePort();
        // The instance the deployments write to.
        repoServer = PofDomains.repoServer(home.resolve("repos"), "dom-Orders", busPort);
    }

    @AfterEach
    void forget() {
        PofDomains.forget();
        repoServer.destroy();
    }

    /** The repository instances of the administration and the authorization domain; none: the file store. */
    String[] local;

    void store(File dir, String file, String domain, String data) throws Exception {
        Properties p = PofDomains.fileStore(dir, domain, data);
        p.setProperty("Machine", "localhost");
        // No repository server runs beside this domain, so the archive plug-ins do not look for one.
        p.setProperty("RepoServletNotExist", "true");
        PofDomains.write(dir, file, p);
    }

    /** Whether the archives made next list no repository instance configurations. */
    boolean bare;

    byte[] archive(String version) throws Exception {
        MutableApplicationArchive ar = ApplicationArchiveFactory.newApplicationArchive("Orders");
        ar.setVersion(version);
        ar.setDescription("orders " + version);
        // The application reads its configuration from the server as "appuser".
        RepoInstance ri = new RepoInstance("TIBCO BusinessWorks and Adapters Deployment Repository Instance");
        RvRepoInstanceConfiguration rv = new RvRepoInstanceConfiguration();
        rv.setName("rv");
        rv.setServerName("srv");
        rv.setDaemon("tcp:" + busPort);
        rv.setInstanceName("dom-Orders");
        rv.setUserName("appuser");
        rv.setPassword("old".toCharArray());
        if (!bare) {
            ri.addAvailableConfiguration(rv);
            ri.setSelectedRepoInstanceConfiguration(rv);
        }
        ar.addDeploymentDescriptor(ri);
        ar.addDeploymentDescriptor(new Modules(List.of()));
        // Its one service, run by the software installed on this machine.
        ar.addServiceArchive("Orders.par").setVersion(version);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ar.save(out);
        return out.toByteArray();
    }

    /** The two domains, with the application Orders uploaded, deployed once unless told otherwise. */
    File install(boolean deploy) throws Exception {
        File dir = PofDomains.home(home, "dom");
        File tra = PofDomains.traHome(home);
        if (local != null) {
            // The domain utility's repository stores, the authorization domain's in the second instance.
            DomainUtility.writeProperties(PofDomains.utility(home, "dom", "-repoUrl", local[0], "-authRepoUrl", local[1]));
        } else {
            store(dir, "AuthorizationDomain.properties", "AUTH_dom", "auth.ser");
            store(dir, "AdministrationDomain.properties", "dom", "admin.ser");
        }
        AuthorizationDomain.install();
        AdministrationDomain.install();

        MutableAdminDomain md = AdministrationDomain.getMutableDomain();
        MutableApplicationConfiguration app = md.getMutableRootApplicationConfigurationFolder()
                .addApplicationConfiguration("Orders", new ByteArrayInputStream(archive("1.0")));
        app.getMutableActiveDeploymentConfiguration().getMutableServiceConfigurationByName("Orders.par")
                .quickConfigure(md.getCurrentMutableMachine());
        md.commit();
        if (deploy) {
            app.deploy("first");
            md.commit();
        }
        md.destroy();
        AdministrationDomain.destroy();
        return tra;
    }

    /** Runs Redeploy with archive version 2.0 and the description; returns the application after it. */
    ApplicationConfiguration redeploy(File tra, String description) throws Exception {
        File ear = home.resolve("Orders.ear").toFile();
        Files.write(ear.toPath(), archive("2.0"));
        Mains.Result r = Mains.runWith(home.toFile(),
                List.of("-DTIBCO_TRA_DOMAIN_HOME=" + home, "-DTIBCO_TRA_HOME=" + tra),
                Redeploy.class, "-domain", "dom", "-archive", ear.getPath(), "-userName", "admin",
                "-password", "secret", "-description", description);
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(r.out().contains("success"), r.out());

        EntityStoreManager.clearEntityStoreProperties();
        return AdministrationDomain.instance()
                .getRootApplicationConfigurationFolder().getApplicationConfigurationByName("Orders");
    }

    @Test
    void uploadsTheNewArchiveAndDeploysIt() throws Exception {
        ApplicationConfiguration app = redeploy(install(false), "second upload");
        assertEquals(2, app.getApplicationArchives().size());
        // Deployed, into the repository instance on the server too, and started by the agent.
        assertEquals(1, app.getActiveDeploymentConfiguration().getDeployedStatus());
        assertEquals(7, binding(app).getRunningState());
    }

    /** A deployed application gets a new archive: a second revision, deployed again through the agent. */
    @Test
    void redeploysANewArchiveOfADeployedApplication() throws Exception {
        File tra = install(true);
        Path instances = home.resolve("dom/agentinstances.properties");
        Files.setLastModifiedTime(instances, FileTime.fromMillis(0));
        ApplicationConfiguration app = redeploy(tra, "second");
        List<String> descriptions = new ArrayList<>();
        for (Object revision : app.getDeploymentConfigurationRevisions())
            descriptions.add(((Revision) revision).getDescription());
        assertEquals(List.of("first", "second"), descriptions);
        assertTrue(Files.getLastModifiedTime(instances).toMillis() > 0);
    }

    /** An archive whose repository instance lists no configurations gets the domain's default ones. */
    @Test
    void givesAnArchiveWithoutRepositoryConfigurationsTheDefaultOnes() throws Exception {
        File tra = install(false);
        bare = true;
        RepoInstance ri = (RepoInstance) redeploy(tra, "bare").getActiveDeploymentConfiguration()
                .getConfiguredApplicationArchive().getDeploymentDescriptorByName(RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE,
                        "TIBCO BusinessWorks and Adapters Deployment Repository Instance");
        assertEquals("local", ri.getSelectedRepoInstanceConfiguration().getName());
        assertNotNull(ri.getConfigurationByName("rv"));
    }

    /** Redeploy, in a process of its own, leaves the archive uploaded here, unpacked in this process's temporary folder. */
    @Test
    void anotherProcessLeavesTheArchiveUnpackedHere() throws Exception {
        File tra = install(false);
        ApplicationArchive uploaded = AdministrationDomain.instance().getRootApplicationConfigurationFolder()
                .getApplicationConfigurationByName("Orders").getActiveDeploymentConfiguration().getUploadedApplicationArchive();
        File ear = home.resolve("Orders.ear").toFile();
        Files.write(ear.toPath(), archive("2.0"));
        Mains.runWith(home.toFile(), List.of("-DTIBCO_TRA_DOMAIN_HOME=" + home, "-DTIBCO_TRA_HOME=" + tra),
                Redeploy.class, "-domain", "dom", "-archive", ear.getPath(), "-userName", "admin", "-password", "secret");
        assertNotNull(((VFileStream) uploaded.getVFileFactory().get("Orders.par")).getInputStream());
    }

    /** The whole-archive view shares the configuration's cached overlay; destroying the view leaves it usable. */
    @Test
    void destroyingTheWholeArchiveViewKeepsTheOverlay() throws Exception {
        install(false);
        DeploymentConfigurationImpl dc = (DeploymentConfigurationImpl) AdministrationDomain.instance()
                .getRootApplicationConfigurationFolder().getApplicationConfigurationByName("Orders").getActiveDeploymentConfiguration();
        dc.getVFileFactory(null).destroy();
        assertNotNull(dc.getVFileFactory(null).getRootDirectory());
        assertNotNull(dc.getVFileFactory("Orders.par").getRootDirectory());
    }

    /** A deployment configuration refused for another application's name is refused again when stored again. */
    @Test
    void aTakenDeploymentNameIsRefusedOnEachStore() throws Exception {
        install(false);
        MutableAdminDomain md = AdministrationDomain.getMutableDomain();
        MutableApplicationConfiguration other = md.getMutableRootApplicationConfigurationFolder()
                .addApplicationConfiguration("Other", new ByteArrayInputStream(archive("1.0")));
        md.commit();
        String taken = md.getRootApplicationConfigurationFolder().getApplicationConfigurationByName("Orders")
                .getActiveDeploymentConfiguration().getName();
        other.getMutableActiveDeploymentConfiguration().setName(taken);
        assertThrows(EntityInvalidSyntaxException.class, md::commit);
        assertThrows(EntityInvalidSyntaxException.class, md::commit);
        md.destroy();
    }

    /**
     * A domain in the repository store: the commit the agent answers with reaches the domain's store
     * as a commit event, so the deploy ends without waiting out its five minutes. On local instances
     * each domain has its own.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void deploysADomainKeptInLocalRepositoryInstances() throws Exception {
        deploysADomainKeptIn(LocalRepos.create(home.resolve("local"), "adm"), LocalRepos.create(home.resolve("local"), "auth"));
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void deploysADomainKeptInAServerInstance() throws Exception {
        String url = "tibcr://dom-Orders:server=srv:daemon=tcp:" + busPort + ":discoveryTime=1";
        deploysADomainKeptIn(url, url);
    }

    void deploysADomainKeptIn(String... urls) throws Exception {
        local = urls;
        install(true);
        ApplicationConfiguration app = AdministrationDomain.instance()
                .getRootApplicationConfigurationFolder().getApplicationConfigurationByName("Orders");
        assertEquals(1, app.getActiveDeploymentConfiguration().getDeployedStatus());
    }

    ServiceContainerBinding binding(ApplicationConfiguration app) {
        return (ServiceContainerBinding) app.getActiveDeploymentConfiguration().getServiceContainerBindings().get(0);
    }

    /** The deploy status of the application's container, given back the list of its own actions, keeps them. */
    @Test
    void containerStatusKeepsTheActionsItIsGivenBack() throws Exception {
        install(true);
        MutableAdminDomain md = AdministrationDomain.getMutableDomain();
        MutableContainerDeploymentStatus status = (MutableContainerDeploymentStatus) ((MachineDeploymentStatus)
                md.getRootApplicationConfigurationFolder().getApplicationConfigurationByName("Orders").getActiveDeployment()
                .getActiveApplicationDeploymentStatus().getMachineDeploymentStatuses().get(0))
                .getContainerDeploymentStatuses().get(0);
        status.setActions(List.of("Deploy"));
        status.setActions(((PlugInStatus) status).getActions());
        assertEquals(List.of("Deploy"), ((PlugInStatus) status).getActions());
        md.destroy();
    }

    @Test
    void undeployRemovesTheInstanceFromTheMachine() throws Exception {
        install(true);
        MutableAdminDomain md = AdministrationDomain.getMutableDomain();
        MutableApplicationConfiguration app = (MutableApplicationConfiguration)
                md.getRootApplicationConfigurationFolder().getApplicationConfigurationByName("Orders");
        binding(app).stop();
        assertEquals(1, binding(app).getRunningState());
        app.undeploy();
        md.commit();
        assertEquals(5, app.getActiveDeploymentConfiguration().getDeployedStatus());
        assertThrows(MicroAgentException.class, () -> binding(app).getRunningState());
        md.destroy();
    }

    @Test
    void redeploysTheApplicationsOfTheUserWithTheNewPassword() throws Exception {
        File tra = install(true);
        Mains.Result r = Mains.runWith(home.toFile(),
                List.of("-DTIBCO_TRA_DOMAIN_HOME=" + home, "-DTIBCO_TRA_HOME=" + tra),
                RedeployAllAppsForUser.class, "-domain", "dom", "-user", "admin", "-pw", "secret",
                "-targetUser", "appuser", "-newPW", "n3w");
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(r.out().contains("Redeployed applications:\n  Orders"), r.out());

        EntityStoreManager.clearEntityStoreProperties();
        ApplicationConfiguration app = AdministrationDomain.instance()
                .getRootApplicationConfigurationFolder().getApplicationConfigurationByName("Orders");
        RepoInstance ri = (RepoInstance) app.getActiveDeploymentConfiguration().getConfiguredApplicationArchive()
                .getDeploymentDescriptorByName(RepoInstance.DEPLOYMENT_DESCRIPTOR_TYPE,
                        "TIBCO BusinessWorks and Adapters Deployment Repository Instance");
        assertTrue(ri.getRepoURL().contains(":userName=appuser:password=n3w"), ri.getRepoURL());
        assertEquals(1, app.getActiveDeploymentConfiguration().getDeployedStatus());
        assertEquals(2, app.getDeploymentConfigurationRevisions().size());
    }
}
