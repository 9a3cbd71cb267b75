/*
 * Applies one set of edits to the administrator model in the mutable administration domain. It
 * adds tabs to the Service Containers, Deployment and Configuration consoles and removes the
 * BwConfig tab from the first two. It then registers the callback plugins and commits. All edits
 * are made on the model first, and the single commit at the end is the step that stores them, so
 * an exception in any earlier step skips the commit.
 */
package com.tibco.pof.administrator.model.helpers;

import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.administrator.model.build.MutableAdministratorModel;
import com.tibco.pof.administrator.model.build.MutableConsoleDescriptor;
import com.tibco.pof.administrator.model.impl.AdministratorModelImpl;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;

public class Migrate510to511 {


    public static void migrate() throws EntityStoreException,
            EntityLockedException, EntityInvalidSyntaxException {

        // The mutable domain is needed so that the model fetched through ConsoleFactory can be
        // cast to its mutable type.
        MutableAdminDomain domain = AdministrationDomain.getMutableDomain();

        // Uses the cached model URI if an earlier ConsoleFactory call has already set it;
        // otherwise the model is looked up by name.
        MutableAdministratorModel model = ConsoleFactory.getMutableAdministratorModel(domain);

        // Service Containers
        MutableConsoleDescriptor servicecontainers = (MutableConsoleDescriptor) model
                .getConsoleDescriptorByName("Service Containers");

        // Each tab is added with a tab name and a class name, and the same four name-and-class
        // pairs are added to Deployment below.
        servicecontainers
                .addTabDescriptor(
                        "BwActiveProceses",
                        "com.tibco.bw.administrator.consoles.containers.ActiveBusinessProcessesTracingTab");
        servicecontainers
                .addTabDescriptor(
                        "BwProcessStarters",
                        "com.tibco.bw.administrator.consoles.containers.EngineDetailProcessStartersTab");
        servicecontainers
                .addTabDescriptor(
                        "BwProcessDefinitions",
                        "com.tibco.bw.administrator.consoles.containers.EngineDetailProcessDefinitionsTab");

        servicecontainers
                .addTabDescriptor(
                        "Access",
                        "com.tibco.administrator.consoles.authorization.AuthorizationDetailGeneralTab");


        servicecontainers.removeTabDescriptor("BwConfig");

        // Deployment
        MutableConsoleDescriptor deployment = (MutableConsoleDescriptor) model
                .getConsoleDescriptorByName("Deployment");

        deployment
                .addTabDescriptor(
                        "BwActiveProceses",
                        "com.tibco.bw.administrator.consoles.containers.ActiveBusinessProcessesTracingTab");
        deployment
                .addTabDescriptor(
                        "BwProcessStarters",
                        "com.tibco.bw.administrator.consoles.containers.EngineDetailProcessStartersTab");
        deployment
                .addTabDescriptor(
                        "BwProcessDefinitions",
                        "com.tibco.bw.administrator.consoles.containers.EngineDetailProcessDefinitionsTab");

        deployment
                .addTabDescriptor(
                        "Access",
                        "com.tibco.administrator.consoles.authorization.AuthorizationDetailGeneralTab");


        deployment.removeTabDescriptor("BwConfig");

        // Configuration
        MutableConsoleDescriptor config = (MutableConsoleDescriptor) model
                .getApplicationConfigurationConsoleDescriptorByName("Configuration");

        // Configuration is found with the application-configuration lookup rather than
        // getConsoleDescriptorByName. It is therefore looked up the same way
        // ApplicationConfigurationConsoleDescriptor asks the model for a console by name.
        config.addTabDescriptor("General",
                "com.tibco.administrator.consoles.deploymentconfiguration.ContainerDetailGeneralTab");
        config.addTabDescriptor("ServerSettings",
                "com.tibco.administrator.consoles.deploymentconfiguration.ContainerDetailServerSettingsTab");
        config.addTabDescriptor("AppArchiveGeneral",
                "com.tibco.administrator.consoles.deploymentconfiguration.EnterpriseArchiveDetailPaneGeneralTab");
        config.addTabDescriptor("ServiceGeneral",
                "com.tibco.administrator.consoles.deploymentconfiguration.ServiceDetailGeneralTab");
        config.addTabDescriptor("ServiceMonitoring",
                "com.tibco.administrator.consoles.deploymentconfiguration.ServiceDetailMonitoringTab");


        // This works on the same mutable model before the commit, so its changes are stored
        // together with the tab changes.
        AdministratorModelImpl.addFtCallbackPlugins(model);
        
        // Reached only when every lookup and edit above has succeeded.
        domain.commit();
    }

    
    
}
