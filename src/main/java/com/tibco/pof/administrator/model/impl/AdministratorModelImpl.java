/*
 * Holds the administrator model stored in an admin domain: the tree of modules, consoles and tabs
 * the console shows, and child entities for each kind of plug-in and for uploaded plug-in jar
 * files. The static install methods build or extend that tree on a mutable domain.
 * installCoreTIBCOAdministratorModules creates the model and ends by calling
 * installApplicationsModule. The _5_2 and _5_3 methods look up consoles through ConsoleFactory, so
 * they expect a tree that already has the consoles they cast to. Plug-ins are stored as children
 * named by runtime class name and instantiated only when a getter asks for them; getters log and
 * skip any that fail. addAdministratorPlugInFile reads a jar manifest to decide whether to store,
 * replace or ignore the file, and leaves its decision in needUpdatePlugin.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ServerDeploymentPlugIn;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.admindomain.build.MutableDeploymentConfiguration;
import com.tibco.pof.admindomain.impl.BwServerDeploymentPlugIn;
import com.tibco.pof.admindomain.impl.ContainerConfigurationImpl;
import com.tibco.pof.administrator.model.AdministratorModel;
import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.administrator.model.ComponentDescriptor;
import com.tibco.pof.administrator.model.ConsoleDescriptor;
import com.tibco.pof.administrator.model.GroupingConsoleDescriptor;
import com.tibco.pof.administrator.model.InstallationPlugIn;
import com.tibco.pof.administrator.model.StreamLoadingPlugIn;
import com.tibco.pof.administrator.model.TabDescriptor;
import com.tibco.pof.administrator.model.authorization.AuthorizationConsole;
import com.tibco.pof.administrator.model.authorization.build.MutableAuthorizableRoot;
import com.tibco.pof.administrator.model.authorization.build.MutableAuthorizationConsole;
import com.tibco.pof.administrator.model.build.MutableAdministratorModel;
import com.tibco.pof.administrator.model.build.MutableConsoleDescriptor;
import com.tibco.pof.administrator.model.build.MutableGroupingConsoleDescriptor;
import com.tibco.pof.administrator.model.build.MutableTabDescriptor;
import com.tibco.pof.administrator.model.helpers.ApplicationConfigurationConsoleDescriptor;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.administrator.model.helpers.DataAccessAuthorizableRoot;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.impl.CorpRoleSynchronizerImpl;
import com.tibco.pof.authorization.impl.CorpUserSynchronizerImpl;
import com.tibco.pof.entity.DomainConfig;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableEntityStoreConfiguration;
import com.tibco.pof.entity.impl.DomainConfigImpl;
import com.tibco.pof.log.Logger;
import com.tibco.pof.log.MFileSinkConfig;
import com.tibco.tibrv.TibrvFtMemberCallback;
import com.tibco.util.VersionNumber;
import com.tibco.util.plugin.PluginException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class AdministratorModelImpl extends GroupingConsoleDescriptorImpl implements MutableAdministratorModel
{
    /**
     * Separator placed between specification title and version by getPlugInKey, so title "Foo" and
     * version "1.0" give the key "Foo/1.0".
     */
    public static final String RESERVED_SPECIFICATION_TITLE_CHARS = "/";
    /**
     * These names are the keys that the getConsoleDescriptorByName and getTabDescriptorByName
     * lookups below use, both when a console is first created and when a later install looks for
     * it. Changing one means consoles already created under the old name are no longer found, and
     * the guarded install steps would add a second copy.
     */
    public static final String USER_MGMT_MODULE_NAME = "User Management";
    public static final String DOMAIN_MGMT_MODULE_NAME = "Domain Management";
    public static final String APPLICATIONS_MODULE_NAME = "Application Management";
    public static final String AUTHORIZATION_CONSOLE_NAME = "Authorization";
    public static final String USERS_CONSOLE_NAME = "Users";
    public static final String AUTHORIZED_OBJECTS_TAB_NAME = "Authorized Objects";
    public static final String USERS_ROLE_MEMBERSHIP_TAB_NAME = "Role Membership";
    public static final String ROLES_CONSOLE_NAME = "Roles";
    public static final String MACHINES_CONSOLE_NAME = "Machines";
    public static final String INVENTORY_CONSOLE_NAME = "Inventory";
    public static final String CONTAINERS_CONSOLE_NAME = "Service Containers";
    public static final String DATA_ACCESS_AUTHORIZABLE_ROOT_NAME = "Data Access";
    public static final String ADMINISTRATOR_AUTHORIZABLE_ROOT_NAME = "TIBCO Administrator";
    public static final String CONFIGURATION_CONSOLE_NAME = "Configuration";
    public static final String ALL_APPLICATIONS_CONSOLE_NAME = "All Applications";
    public static final String APP_DOMAINS_CONSOLE_NAME = "Application Domains";
    
    
    /**
     * Reset to false at the start of every addAdministratorPlugInFile call and set to true only
     * when a new file entry is created or the implementation version rises. It therefore describes
     * the most recent call only, and isNeedUpdatePlugin reads it.
     */
    protected boolean needUpdatePlugin;
    
    
    
    /**
     * Reports the AdministratorModel interface, not this implementation class, as the entity type.
     */
    public Class getEntityType()
    {
        return AdministratorModel.class;
    }
    
    /**
     * Upgrade step that adds an "Access" tab to the Roles console and an Application Domains
     * console to Domain Management. Each addition is checked for first, so running this again on
     * an upgraded domain changes nothing.
     */
    public static void installCoreTIBCOAdministratorModules_5_3(MutableAdminDomain domain)
    throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException, PluginException
    {
    	// The cast and the chained lookup assume that the User Management module and its Roles
    	// console exist, as the core install creates them.
    	MutableConsoleDescriptor rolesConsole = (MutableConsoleDescriptor)ConsoleFactory.getUserMgmtModule(domain).getConsoleDescriptorByName(ROLES_CONSOLE_NAME);
    	
    	
        // The existence check keeps a repeated upgrade from adding a second "Access" tab.
        if(rolesConsole.getTabDescriptorByName("Access") == null)
        {
        	rolesConsole.addTabDescriptor("Access","com.tibco.administrator.consoles.authorization.AuthorizationDetailGeneralTab");
        }
        
    	MutableGroupingConsoleDescriptor domainMgmtModule = (MutableGroupingConsoleDescriptor)ConsoleFactory.getDomainMgmtModule(domain);
    	
    	// Any exception thrown by the lookup is swallowed and leaves appDomains null, so a failed
    	// lookup is treated the same as a missing console and the console gets added.
    	ConsoleDescriptor appDomains = null;
    	try{appDomains = domainMgmtModule.getConsoleDescriptorByName(APP_DOMAINS_CONSOLE_NAME);}catch(Exception e){
    		
    	}
    	
    	
    	if(null == appDomains) {
    		// Passing the current console count as the index places the new console last; with
    		// Machines and Inventory already present the count is 2, so it goes in at index 2.
    		MutableConsoleDescriptor appDomainsConsole = domainMgmtModule.addConsoleDescriptor(APP_DOMAINS_CONSOLE_NAME,
                    "com.tibco.administrator.consoles.appdomains.AppDomainsConsole",domainMgmtModule.getConsoleDescriptors().size());
    	
    		appDomainsConsole.addTabDescriptor("General","com.tibco.administrator.consoles.appdomains.AppDomainDetailGeneralTab");
    		MutableAuthorizableRoot administratorAuthorizableRoot = (MutableAuthorizableRoot)
	                ConsoleFactory.getMutableAuthorizationConsole(domain).getAdministratorAuthorizableRoot();

    		((AuthorizableRootImpl)administratorAuthorizableRoot).markForStorage();
    		// Registering the console under the TIBCO Administrator root makes it show up in the
    		// authorization tree next to Users, Roles and Machines.
    		administratorAuthorizableRoot.addAuthorizable(appDomainsConsole);
    	}
    	
    }
    
    /**
     * Upgrade step that adds a PlugIns tab to the Service Containers console, maps DomainConfig to
     * DomainConfigImpl in the entity store, and adds an All Applications console. Each change is
     * checked for first.
     */
    public static void installCoreTIBCOAdministratorModules_5_2(MutableAdminDomain domain)
    throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException, PluginException
    {
        AdministratorModel model = ConsoleFactory.getAdministratorModel(domain);
        
        // Add the PlugIns tab to the Service Containers console.
        ApplicationsModule appsModule = (ApplicationsModule)model.getConsoleDescriptorByName(
                AdministratorModelImpl.APPLICATIONS_MODULE_NAME);
        MutableConsoleDescriptor containerDescriptor = (MutableConsoleDescriptor)appsModule.getConsoleDescriptorByName(
                AdministratorModelImpl.CONTAINERS_CONSOLE_NAME);
        // Needed because installApplicationsModule only adds the PlugIns tab when it first creates
        // the module, so domains built before that tab existed must get it here.
        if(containerDescriptor.getTabDescriptorByName("PlugIns") == null)
        {
            containerDescriptor.addTabDescriptor("PlugIns", 
                    "com.tibco.administrator.consoles.containers.ContainerDetailAdminPlugInsTab");
        }
        
        // Configuration mod-elements separate from the regular deployment mod-elements 
        MutableConsoleDescriptor configurationDescriptor = (MutableConsoleDescriptor)
        model.getApplicationConfigurationConsoleDescriptorByName(CONFIGURATION_CONSOLE_NAME);        
        
        MutableEntityStoreConfiguration storeConfig = 
            domain.getMutableEntityStoreConfiguration();
        // Looks up which implementation class the entity store currently uses for the DomainConfig
        // interface.
        String interfaceImplName = storeConfig.getImplementation(
                DomainConfig.class.getName());
        // The mapping is only replaced when it is unset or points at the interface itself. A
        // different implementation class that is already configured is left as it is.
        if(interfaceImplName == null || 
                DomainConfig.class.getName().equals(interfaceImplName))
        {
            storeConfig.setImplementation(DomainConfig.class, DomainConfigImpl.class);            
        }
        
        // All Applications is appended without an index, unlike Service Containers, which comes
        // before it in this module.
        if(null == appsModule.getConsoleDescriptorByName(ALL_APPLICATIONS_CONSOLE_NAME)) {
        	appsModule.addConsoleDescriptor(ALL_APPLICATIONS_CONSOLE_NAME,"com.tibco.administrator.consoles.allapplications.AllApplicationsConsole");
        }
    }
    
    /**
     * This method is called to do whatever is necessary for installing the
     * core TIBCO Administrator consoles.
     */
    public static void installCoreTIBCOAdministratorModules(MutableAdminDomain domain)
        throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException, PluginException
    {
        // The model is created as a child of the domain, named by the interface's class name.
        AdministratorModelImpl model = (AdministratorModelImpl)domain.addChild(AdministratorModelImpl.class,
            AdministratorModel.class.getName());
        
        // The fault-tolerance callbacks are registered first; the helper skips names that are
        // already present.
        addFtCallbackPlugins(model);
        
        // The default plugin for loading an EAR or Profile is to load it into
        // the repository.
        model.addEarLoadingPlugIn("com.tibco.pof.administrator.impl.RepoInstanceEarLoadingPlugIn");
        
        // Initialize the console hierarchy home. It will add child consoles and folders below.
        model.addChild(ApplicationConfigurationConsolesHome.class,
                ApplicationConfigurationConsolesHome.class.getName());
        
        // User management module
        MutableGroupingConsoleDescriptor userMgmtModule =
            model.addGroupingConsoleDescriptor(USER_MGMT_MODULE_NAME,
                "com.tibco.administrator.FolderConsole$UserManagement");
        
        // Users console
        MutableConsoleDescriptor usersConsole =
            userMgmtModule.addConsoleDescriptor(USERS_CONSOLE_NAME, 
                "com.tibco.administrator.consoles.users.UsersConsole", -1, 
                UserConsoleAuthorizableProvider.class.getName(), null, null);
        // The Users and Roles consoles each name an authorizable provider class, while the
        // Authorization console below names its own implementation class instead.
        usersConsole.addTabDescriptor("General", 
            "com.tibco.administrator.consoles.users.UserDetailGeneralTab");
        
        // Added here for new domains; installApplicationsModule inserts this tab at index 1 only
        // when it is missing, which covers older domains.
        usersConsole.addTabDescriptor(USERS_ROLE_MEMBERSHIP_TAB_NAME, 
            "com.tibco.administrator.consoles.users.UserDetailRoleMembershipTab");
        
        // Roles console
        MutableConsoleDescriptor rolesConsole =
            userMgmtModule.addConsoleDescriptor(ROLES_CONSOLE_NAME,
            "com.tibco.administrator.consoles.roles.RolesConsole", -1,
            RoleConsoleAuthorizableProvider.class.getName(), null, null);
        rolesConsole.addTabDescriptor("General",
            "com.tibco.administrator.consoles.roles.RoleDetailGeneralTab");
        rolesConsole.addTabDescriptor("Members",
            "com.tibco.administrator.consoles.roles.RoleDetailMembershipTab_UsersGroupsPlugIn");
        rolesConsole.addTabDescriptor("Role Tree",
            "com.tibco.administrator.consoles.roles.RoleDetailRoleTreeTab");
        
        // Authorization Console
        MutableAuthorizationConsole authConsole =
            (MutableAuthorizationConsole)userMgmtModule.addConsoleDescriptor(AUTHORIZATION_CONSOLE_NAME,
            "com.tibco.administrator.consoles.authorization.AuthorizationConsole", -1, null,
            AuthorizationConsoleImpl.class.getName(), null);
        authConsole.addTabDescriptor("General", "com.tibco.administrator.consoles.authorization.AuthorizationDetailGeneralTab");
        authConsole.addTabDescriptor("Members", "com.tibco.administrator.consoles.roles.RoleDetailMembershipTab_UsersGroupsPlugIn");
        
        // domain management module
        MutableGroupingConsoleDescriptor domainMgmtModule =
            model.addGroupingConsoleDescriptor(DOMAIN_MGMT_MODULE_NAME,
            "com.tibco.administrator.FolderConsole$Domain");
        
        // machines console
        MutableConsoleDescriptor machinesConsole =
            domainMgmtModule.addConsoleDescriptor(MACHINES_CONSOLE_NAME,
            "com.tibco.administrator.consoles.machines.MachinesConsole", -1,
            MachineConsoleAuthorizableProvider.class.getName(), null, null);
        machinesConsole.addTabDescriptor("General", 
                "com.tibco.administrator.consoles.machines.MachineDetailGeneralTab");
        machinesConsole.addTabDescriptor("Processes", 
                "com.tibco.administrator.consoles.machines.MachineDetailProcessesTab");
        machinesConsole.addTabDescriptor("Monitor", 
        	"com.tibco.administrator.consoles.machines.MachineDetailMonitoringTab");
        
        // Inventory goes in at the current count, which is 1 after Machines, so it comes second,
        // and it reuses the machine authorizable provider.
        domainMgmtModule.addConsoleDescriptor(INVENTORY_CONSOLE_NAME,
            "com.tibco.administrator.consoles.inventory.InventoryConsole", 
            domainMgmtModule.getConsoleDescriptors().size(),
            MachineConsoleAuthorizableProvider.class.getName(), null, null);
        
        // Root of the TIBCO Administrator authorizable tree.
        MutableAuthorizableRoot adminAuthorizableRoot = authConsole.addAuthorizableRoot(
                ADMINISTRATOR_AUTHORIZABLE_ROOT_NAME,
                AdministratorAuthorizableRootImpl.class.getName());
        // Only Users, Roles and Machines are attached to the Administrator root here. The
        // Applications module is attached later by installApplicationsModule, and the
        // Authorization console and Inventory are not attached.
        adminAuthorizableRoot.addAuthorizable(usersConsole);
        adminAuthorizableRoot.addAuthorizable(rolesConsole);
        adminAuthorizableRoot.addAuthorizable(machinesConsole);
        
        // Root of the TIBCO Administrator Data Access authorizable tree.
        authConsole.addAuthorizableRoot(DATA_ACCESS_AUTHORIZABLE_ROOT_NAME,
                DataAccessAuthorizableRoot.class.getName());
        
        // Install Applications module.
        installApplicationsModule(domain);
    }
    
    /**
     * Installs the Application Management module (and any other missing artifacts)
     * into the Administrator Model if it isn't already there.
     */
    public static void installApplicationsModule(MutableAdminDomain domain)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // Every step in this method checks before it adds, so it serves both as part of the first
        // install and as a repair pass on an existing domain.
        MutableAdministratorModel model = ConsoleFactory.getMutableAdministratorModel(domain);
        
        // Add the converter plugin for BusinessWorks files.
        if(!model.getServerDeploymentPlugInClassNames().contains(BwServerDeploymentPlugIn.class.getName()))
        {
            model.addServerDeploymentPlugIn(BwServerDeploymentPlugIn.class.getName());
        }
        
        // Domains without a User Management module skip the whole tab repair block instead of
        // failing.
        GroupingConsoleDescriptor userMgmtModule =
            (GroupingConsoleDescriptor)model.getConsoleDescriptorByName(USER_MGMT_MODULE_NAME);
        if(userMgmtModule != null)
        {
            MutableConsoleDescriptor usersConsole =
                (MutableConsoleDescriptor)userMgmtModule.getConsoleDescriptorByName(USERS_CONSOLE_NAME);
            if(usersConsole != null)
            {
                // The cast to MutableTabDescriptor does not affect the null check.
                if((MutableTabDescriptor)usersConsole.getTabDescriptorByName(AUTHORIZED_OBJECTS_TAB_NAME) == null)
                {
                    usersConsole.addTabDescriptor(AUTHORIZED_OBJECTS_TAB_NAME,
                        "com.tibco.administrator.consoles.authorization.AuthorizedObjectsTab");
                }

                // Add Role Membership at position 1 if it is missing.
                if((MutableTabDescriptor)usersConsole.getTabDescriptorByName(USERS_ROLE_MEMBERSHIP_TAB_NAME) == null)
                {
                    // Index 1 inserts the tab right after the first tab, which is General in a
                    // domain built by the core install.
                    usersConsole.addTabDescriptor(USERS_ROLE_MEMBERSHIP_TAB_NAME,
                        "com.tibco.administrator.consoles.users.UserDetailRoleMembershipTab", 1);
                }
            }
            
            MutableConsoleDescriptor rolesConsole =
                (MutableConsoleDescriptor)userMgmtModule.getConsoleDescriptorByName(ROLES_CONSOLE_NAME);
            if(rolesConsole != null)
            {
                if((MutableTabDescriptor)rolesConsole.getTabDescriptorByName(AUTHORIZED_OBJECTS_TAB_NAME) == null)
                {
                    rolesConsole.addTabDescriptor(AUTHORIZED_OBJECTS_TAB_NAME,
                        "com.tibco.administrator.consoles.authorization.AuthorizedObjectsTab");
                }
            }
        }        
        
        // If we have already defined the Applications module, then we don't need to do the following
        // again.
        if((ApplicationsModule)model.getConsoleDescriptorByName(APPLICATIONS_MODULE_NAME) == null)
        {
            try
            {
                // The runtime class name is null and ApplicationsModule is given as the
                // implementation class, which is what makes this cast and the later casts in
                // installCoreTIBCOAdministratorModules_5_2 work.
                ApplicationsModule appsModule =
                    (ApplicationsModule)model.addConsoleDescriptor(APPLICATIONS_MODULE_NAME,
                    null,
                    -1,
                    null, ApplicationsModule.class.getName(), null);
                
                // Make the Applications Module part of the TIBCO Administrator authorizable
                // tree.
                MutableAuthorizableRoot adminAuthorizableRoot =
                    ConsoleFactory.getMutableAdministratorAuthorizableRoot(domain);
                // The module is attached as a ComponentDescriptor, the type addAuthorizable takes
                // here.
                adminAuthorizableRoot.addAuthorizable((ComponentDescriptor)appsModule);
                
                // Add some tabs to the Service Containers console.
                MutableConsoleDescriptor containerDescriptor =
                    appsModule.addConsoleDescriptor(CONTAINERS_CONSOLE_NAME, 
                    "com.tibco.administrator.consoles.containers.AllContainersConsole");
                
                // Service Containers gets both container tabs and machine tabs; the Deployment
                // console built below gets the same set except PlugIns.
                containerDescriptor.addTabDescriptor("General", 
                        "com.tibco.administrator.consoles.containers.ContainerDetailGeneralTab");
                
                containerDescriptor.addTabDescriptor("Audit", 
                        "com.tibco.administrator.consoles.containers.ContainerDetailAuditTab");
                
                containerDescriptor.addTabDescriptor("Tracing",
                        "com.tibco.administrator.consoles.containers.ContainerDetailTracingTab");
                
                containerDescriptor.addTabDescriptor("Access", 
                        "com.tibco.administrator.consoles.authorization.AuthorizationDetailGeneralTab");
                
                containerDescriptor.addTabDescriptor("PlugIns", 
                		"com.tibco.administrator.consoles.containers.ContainerDetailAdminPlugInsTab");
                
                containerDescriptor.addTabDescriptor("General", 
                        "com.tibco.administrator.consoles.machines.MachineDetailGeneralTab");
		        containerDescriptor.addTabDescriptor("Processes", 
		        		"com.tibco.administrator.consoles.machines.MachineDetailProcessesTab");
		        containerDescriptor.addTabDescriptor("Monitor", 
		        		"com.tibco.administrator.consoles.machines.MachineDetailMonitoringTab");
                
                // Remove the TIBCO Administrator service instance from the permission tree.
		        
		        MutableAuthorizableRoot root = ConsoleFactory.getMutableAdministratorAuthorizableRoot(domain);
		        
		        try {
		        	
		        	// The lookup is by name under the root, and the result is cast to
		        	// ApplicationConfigurationAuthorizable.
		        	ApplicationConfigurationAuthorizable authZ = (ApplicationConfigurationAuthorizable)root.getAuthorizableByName(ADMINISTRATOR_AUTHORIZABLE_ROOT_NAME);
		        	
		        	if(null != authZ) {
		        		authZ.markForDeletion();
		        	}
		        }catch(Exception ee) {
		        	// A missing entry or an entry of another type only writes a debug log, so the
		        	// install continues without the removal.
		        	Logger.getLogger().debug("debugRole", "AdministratorModel", Logger.getExceptionStackTrace(ee), null);
		        }
		        
		        // Create a separate tree of consoles under the Configuration mod-element.
		        MutableConsoleDescriptor configurationConsoleDescriptor =
		                model.addApplicationConfigurationChildConsoleDescriptor(CONFIGURATION_CONSOLE_NAME, 
		                "com.tibco.administrator.consoles.deploymentconfiguration.DeploymentConfigurationConsole",
		                ConfigurationAuthorizableProvider.class.getName(),
		                -1,
		                null);
		        		        		        
		        configurationConsoleDescriptor.addTabDescriptor(
		        		"General",
		        		"com.tibco.administrator.consoles.deploymentconfiguration.ContainerDetailGeneralTab");

		        configurationConsoleDescriptor.addTabDescriptor(
		        		"ServerSettings",
		        		"com.tibco.administrator.consoles.deploymentconfiguration.ContainerDetailServerSettingsTab");

		        configurationConsoleDescriptor.addTabDescriptor(
		        		"AppArchiveGeneral",
		        		"com.tibco.administrator.consoles.deploymentconfiguration.EnterpriseArchiveDetailPaneGeneralTab");

		        configurationConsoleDescriptor.addTabDescriptor(
		                "ServiceGeneral",
		                "com.tibco.administrator.consoles.deploymentconfiguration.ServiceDetailGeneralTab");
		        
		        configurationConsoleDescriptor.addTabDescriptor(
		                "ServiceMonitoring",
		                "com.tibco.administrator.consoles.deploymentconfiguration.ServiceDetailMonitoringTab");
		        
		        
		        // The Deployment console uses the deployment authorizable provider, whereas
		        // Configuration uses the configuration provider.
		        MutableConsoleDescriptor deploymentContainersDescriptor =
	                model.addApplicationConfigurationChildConsoleDescriptor("Deployment", 
	                	"com.tibco.administrator.consoles.containers.ContainersConsole",
	                	DeploymentAuthorizableProvider.class.getName(),
	                	-1,
	                	null);
		        
		        deploymentContainersDescriptor.addTabDescriptor(
		        		"General",
		        		"com.tibco.administrator.consoles.containers.ContainerDetailGeneralTab");
		        
		        deploymentContainersDescriptor.addTabDescriptor(
		        		"Audit",
		        		"com.tibco.administrator.consoles.containers.ContainerDetailAuditTab");
		        
		        deploymentContainersDescriptor.addTabDescriptor(
		        		"Tracing",
		        		"com.tibco.administrator.consoles.containers.ContainerDetailTracingTab");
		        
		        deploymentContainersDescriptor.addTabDescriptor(
		        		"Access",
		        		"com.tibco.administrator.consoles.authorization.AuthorizationDetailGeneralTab");

		        deploymentContainersDescriptor.addTabDescriptor(
		        		"General", 
		        		"com.tibco.administrator.consoles.machines.MachineDetailGeneralTab");
		        deploymentContainersDescriptor.addTabDescriptor(
		        		"Processes", 
		        		"com.tibco.administrator.consoles.machines.MachineDetailProcessesTab");
		        deploymentContainersDescriptor.addTabDescriptor(
		        		"Monitor", 
		        		"com.tibco.administrator.consoles.machines.MachineDetailMonitoringTab");
		        		                

            }
            catch(PluginException pe)
            {
                // Rethrown as IllegalAccessException to fit the method's throws clause.
                throw new IllegalAccessException(pe.toString());
            }
            catch (IOException ioe)
            {
                throw new IllegalAccessException(ioe.toString());
            }

        }
        
        // Add a couple of tabs to Machines and Service Containers consoles in "Domain Management".
        GroupingConsoleDescriptor domainMgmtModule =
            (GroupingConsoleDescriptor)model.getConsoleDescriptorByName(DOMAIN_MGMT_MODULE_NAME);
        // This block is outside the module-creation guard, so it runs on every call and repairs
        // the Domain Management consoles of older domains.
        if(domainMgmtModule != null)
        {
            // Add the "Monitor" tab to the Machines console if it is missing.
            MutableConsoleDescriptor machineDescriptor =
                (MutableConsoleDescriptor)domainMgmtModule.getConsoleDescriptorByName(MACHINES_CONSOLE_NAME);
            // The Machines console may be missing; the null check keeps this step from failing
            // when it is.
            if(machineDescriptor != null &&
                (machineDescriptor.getTabDescriptorByName("Monitor") == null))
            {
                machineDescriptor.addTabDescriptor("Monitor",
                        "com.tibco.administrator.consoles.machines.MachineDetailMonitoringTab");                
            }
            
            // This looks up Service Containers under Domain Management, which is a different
            // parent from the Service Containers console created under Application Management
            // above.
            MutableConsoleDescriptor containerDescriptor =
                (MutableConsoleDescriptor)domainMgmtModule.getConsoleDescriptorByName(CONTAINERS_CONSOLE_NAME);
            if(containerDescriptor != null)
            {
                if(containerDescriptor.getTabDescriptorByName("Tracing") == null)
                {
                    // Tracing and Audit are both inserted at index 1. When both are missing, Audit
                    // is inserted second and so ends up ahead of Tracing if inserting at an index
                    // moves later tabs back.
                    containerDescriptor.addTabDescriptor("Tracing",
                            "com.tibco.administrator.consoles.containers.ContainerDetailTracingTab", 1);                
                }

                if(containerDescriptor.getTabDescriptorByName("Audit") == null)
                {
                    containerDescriptor.addTabDescriptor("Audit",
                            "com.tibco.administrator.consoles.containers.ContainerDetailAuditTab", 1);                
                }
            }
        }
        
        // Add a default message log file sink to any container configuration
        // of the admin server that is missing one.
        MutableDeploymentConfiguration mutableAdminDCSettings =
            (MutableDeploymentConfiguration)domain.getAdminServerDeploymentConfiguration();
        // Every container configuration of the admin server's deployment configuration is checked;
        // a list with no entries adds nothing.
        List containerConfigs = mutableAdminDCSettings.getContainerConfigurations();
        for(int index = 0; index < containerConfigs.size(); ++index)
        {
            ContainerConfigurationImpl containerConfig =
                (ContainerConfigurationImpl)containerConfigs.get(index);
            if(containerConfig.getFileSink() == null)
            {
                // A file sink child is added with a null name only to configurations that have
                // none, so repeated runs add no extra sinks.
                containerConfig.addChild(MFileSinkConfig.class, null);
            }
        }
    }
    
    /**
     * Registers the user and role synchronizer callbacks by class name; checking for each name
     * first keeps repeated installs from adding duplicates.
     */
    public static void addFtCallbackPlugins(MutableAdministratorModel model)
    {
    	// add the CorpUserSynchronizerCallback plug-in
        if(!model.getTibrvFtMemberCallbackClassNames().contains(
            CorpUserSynchronizerImpl.CorpUserSynchronizerCallback.class.getName()) )
        {
            model.addTibrvFtMemberCallback(CorpUserSynchronizerImpl.CorpUserSynchronizerCallback.class.getName());
        }
        
        // add the CorpRoleSynchronizerCallback plug-in
        if(!model.getTibrvFtMemberCallbackClassNames().contains(
            CorpRoleSynchronizerImpl.CorpRoleSynchronizerCallback.class.getName()) )
        {
            model.addTibrvFtMemberCallback(CorpRoleSynchronizerImpl.CorpRoleSynchronizerCallback.class.getName());
        }
    }


    /**
     * The model is the top of the console tree, so it has no parent console.
     */
    public ConsoleDescriptor getParentConsoleDescriptor()
    {
        return null;
    }


    /**
     * Delegates to ConsoleFactory on this model's domain rather than reading a field.
     */
    public AuthorizationConsole getAuthorizationConsole()
    {
        return ConsoleFactory.getAuthorizationConsole((AdminDomain)getDomain());
    }


    /**
     * Every AdministratorPlugInFile child of the model, which addAdministratorPlugInFile creates
     * with title-and-version keys as names.
     */
    public List getAdministratorPlugInFiles()
    {
        return getChildren(AdministratorPlugInFile.class);
    }

    /**
     * Finds the stored entry that matches a jar by reading the manifest title and version from the
     * jar. A missing manifest or a missing or empty title, specification version or implementation
     * version throws IllegalArgumentException. A jar with no stored entry returns null.
     */
    public AdministratorPlugInFile getAdministratorPlugInFile(File file)
        throws IOException
    {
        // The jar is opened only to read its manifest and is closed in the finally block before
        // any validation, so a validation error does not leave the file open.
        JarFile jarFile = new JarFile(file);
        Manifest manifest;
        try
        {
            manifest = jarFile.getManifest();
        }
        finally
        {
            jarFile.close();
        }
        if(manifest == null)
        {
            throw new IllegalArgumentException(
                "Cannot find manifest of jar file \"" + file.getName() + "\", should be at location " +
                JarFile.MANIFEST_NAME);
        }
        Attributes attrs = manifest.getMainAttributes();
        String specTitle = attrs.getValue(Attributes.Name.SPECIFICATION_TITLE);
        if(specTitle == null || specTitle.length() == 0)
        {
            throw new IllegalArgumentException("Cannot find specification title in manifest of jar file: " +
                file.getName());
        }
        String specVersion = attrs.getValue(Attributes.Name.SPECIFICATION_VERSION);
        if(specVersion == null || specVersion.length() == 0)
        {
            throw new IllegalArgumentException("Cannot find specification version in manifest of jar file: " +
                file.getName());
        }
        // Implementation version is required here as in addAdministratorPlugInFile, even though
        // only title and specification version take part in the lookup.
        String implVersion = attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        if(implVersion == null || implVersion.length() == 0)
        {
            throw new IllegalArgumentException("Cannot find implementation version in manifest of jar file: " +
                file.getName());
        }

        return (AdministratorPlugInFileImpl)getAdministratorPlugInFile(specTitle, specVersion);
    }


    public AdminDomain getAdminDomain()
    {
        return (AdminDomain)getDomain();
    }
    
    
	/**
	 * Scans the file entries in a loop, building each one's key from its stored title and version,
	 * and returns the first that equals the requested key. Different implementation versions of
	 * the same title and specification version therefore share one entry.
	 */
	public AdministratorPlugInFile getAdministratorPlugInFile(String specTitle, String specVersion)
    {
        String plugInKey = getPlugInKey(specTitle, specVersion);

        List children = getAdministratorPlugInFiles();
        for(int index = 0; index < children.size(); ++index)
        {
            AdministratorPlugInFile file = (AdministratorPlugInFile)children.get(index);
            if(getPlugInKey(file.getSpecificationTitle(), file.getSpecificationVersion()).equals(plugInKey))
            {
                return file;
            }
        }

        return null;
    }

    
    /**
     * Package-private so that the entry naming in addAdministratorPlugInFile and the lookups here
     * build the same key.
     */
    static String getPlugInKey(String title, String version)
    {
        return title + RESERVED_SPECIFICATION_TITLE_CHARS + version;
    }


    /**
     * Adds a server deployment plug-in child named by its class and, when a file is given, links
     * it to that plug-in file before instantiating it.
     */
    public void addServerDeploymentPlugIn(String runtimeClassName, AdministratorPlugInFile file)
    throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        ServerDeploymentPlugInImpl plugIn = (ServerDeploymentPlugInImpl)
            addChild(ServerDeploymentPlugInImpl.class, runtimeClassName);
        if(file != null)
        {
            plugIn.setAdministratorPluginFile(file);
        }
        
        // Instantiating at once makes a bad class name surface here as an exception, rather than
        // later in getServerDeploymentPlugIns, where failures are only logged and skipped.
        plugIn.getServerDeploymentPlugIn();
    }


    /**
     * Same as the two-argument form without a file link.
     */
    public void addServerDeploymentPlugIn(String className)
    throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        ServerDeploymentPlugInImpl plugIn = (ServerDeploymentPlugInImpl)
            addChild(ServerDeploymentPlugInImpl.class, className);
        
        plugIn.getServerDeploymentPlugIn();
    }


    /**
     * Returns false when no server deployment child has that name; otherwise marks it for deletion
     * and returns true.
     */
    public boolean removeServerDeploymentPlugInClassName(String className)
    {
        MutableEntity entity = (MutableEntity)getChildByName(ServerDeploymentPlugInImpl.class, className);
        if (entity == null) {
            return false;
        } else {
            entity.markForDeletion();
            return true;
        }
    }


    /*
     * Lists all plug-in classNames
     */
    public List getServerDeploymentPlugInClassNames() 
    {
        List classNames = new ArrayList();
        List plugIns = getChildren(ServerDeploymentPlugInImpl.class);
        for(int i=0;i<plugIns.size();i++){
            ServerDeploymentPlugInImpl plugIn = (ServerDeploymentPlugInImpl)plugIns.get(i);
            classNames.add(plugIn.getName());
        }
        return classNames;
    }
    
    /**
     * Returns the plug-in whose class has this name, or null
     */
    public ServerDeploymentPlugIn getServerDeploymentPlugIn(String className)
    {
    	List<ServerDeploymentPlugIn> plugIns = getServerDeploymentPlugIns();
        for(ServerDeploymentPlugIn plugIn:plugIns){
        	if(plugIn.getClass().getName().equals(className)){
        		return plugIn;
        	}
        }
        return null;
    }

    /*
     * This returns a list of instantiated plug-in objects for 
     * all plugIn classNames.
     *
     */
    public synchronized List getServerDeploymentPlugIns()
    {
    	List plugInObjectList = new ArrayList();
        List plugIns = getChildren(ServerDeploymentPlugInImpl.class);
        for(int i=0; i<plugIns.size(); i++) {
        	ServerDeploymentPlugInImpl plugIn = (ServerDeploymentPlugInImpl)plugIns.get(i);
            try {
            	plugInObjectList.add(plugIn.getServerDeploymentPlugIn());
            }catch(Throwable e){
                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
            }            
        }
        return plugInObjectList;
    }

    /**
     * The home is found by class, so a model has to hold exactly the one that the core install
     * adds.
     */
    public MutableGroupingConsoleDescriptor getApplicationConfigurationConsolesHome() {
    	return (MutableGroupingConsoleDescriptor) getChild(ApplicationConfigurationConsolesHome.class);
    }
    
    /**
     * Forwards to the home with the index and file passed straight through and
     * ConsoleDescriptorImpl fixed as the implementation class.
     */
    public MutableConsoleDescriptor addApplicationConfigurationChildConsoleDescriptor(String name,
        String className, String componentProviderClassName, int index, AdministratorPlugInFile file)
    throws PluginException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        return getApplicationConfigurationConsolesHome().addConsoleDescriptor(
        		name, className, index, componentProviderClassName, ConsoleDescriptorImpl.class.getName(), file);
    }

    /**
     * Searches only the consoles under the configuration home, not the main module tree.
     */
    public ConsoleDescriptor getApplicationConfigurationConsoleDescriptorByName(String name) {
    	return getApplicationConfigurationConsolesHome().getConsoleDescriptorByName(name);
    }
    
    /**
     * getApplicationConfigurationConsoleDescriptors
     * 
     * Wraps each child console so that its identity is keyed on the given parent.
     */

    public List getApplicationConfigurationConsoleDescriptors(ApplicationConfigurationConsoleDescriptor parent)
    {

    	List consoles = new ArrayList();
        
        List oldConsoles = getApplicationConfigurationConsolesHome().getConsoleDescriptors();
     
        for(int index = 0; index < oldConsoles.size(); ++index)
        {
            ConsoleDescriptor child = (ConsoleDescriptor) oldConsoles.get(index);            
            WrapperParentConsoleDescriptor wrapper = new WrapperParentConsoleDescriptor(parent, child, parent);           
            consoles.add(wrapper);
        }
        
        return consoles;
    }

    /**
     * Delegates to the wrapped child for everything except parent, refresh, equality and hashing,
     * which come from the parent or the tree identity.
     */
    class WrapperParentConsoleDescriptor implements ConsoleDescriptor {
    	
    	ConsoleDescriptor mParent;
    	ConsoleDescriptor mChild;
    	Object mTreeIdentity;
    	
    	
    	public WrapperParentConsoleDescriptor(ConsoleDescriptor p, ConsoleDescriptor c, Object id) {
    		super();
    		
    		mParent = p;
    		mChild = c;
    		mTreeIdentity = id;
    	}

		/**
		 * Hashing and equality come from the tree identity alone, so every wrapper built for the
		 * same parent hashes alike whichever child it wraps.
		 */
		public int hashCode() {
			return mTreeIdentity.hashCode();
		}

		/**
		 * Compares the identity with the argument itself, not with that argument's identity, so a
		 * wrapper equals its parent object.
		 */
		public boolean equals(Object obj) {
			return mTreeIdentity.equals(obj);
		}

		public TabDescriptor getTabDescriptorByName(String name) {
			return mChild.getTabDescriptorByName(name);
		}

		public List getTabDescriptors() {
			return mChild.getTabDescriptors();
		}

		public String getName() {
			return mChild.getName();
		}

		public ConsoleDescriptor getParentConsoleDescriptor() {
			return mParent;
		}

		public ClassLoader getClassLoader() {
			return mChild.getClassLoader();
		}

		public Object getComponent() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
			return mChild.getComponent();
		}

		/**
		 * Refresh goes to the parent, not to the child.
		 */
		public boolean refreshDescriptor() {
			return mParent.refreshDescriptor();
		}

		public String getConsoleRuntimeClassName() {
			return mChild.getConsoleRuntimeClassName();
		}

		public AdministratorModel getModel() {
			return mChild.getModel();
		}

		public Authorizable getAuthorizable(ComponentDescriptor componentDescriptor) {
			return mChild.getAuthorizable(componentDescriptor);
		}

		/**
		 * Passes the wrapper, not the child, so the authorizable is resolved for this wrapped
		 * node.
		 */
		public Authorizable getAuthorizable() {
			return mChild.getAuthorizable(this);
		}
		
		/**
		 * The locale is ignored; the text is the wrapped child's toString.
		 */
		public String toString(Locale locale)
        {
               return toString();
        }
		
		public String toString()
        {
               return mChild.toString();
        }
    	
    }
    
    /**
     * Lists the stored class names without instantiating anything.
     */
    public List getInitializationPlugInClassNames()
    {
        List runtimeClassNames = new ArrayList();
        List children = getChildren(InitializationPlugInImpl.class);
        for(int index = 0; index < children.size(); ++index)
        {
            InitializationPlugInImpl plugIn = (InitializationPlugInImpl) children.get(index);
            runtimeClassNames.add(plugIn.getName());

        }
        return runtimeClassNames;
    }


    /**
     * Any Throwable while instantiating is logged at debug level and that plug-in is skipped.
     */
    public List getInitializationPlugIns()
    {
        List plugIns = new ArrayList();
        List children = getChildren(InitializationPlugInImpl.class);
        for(int index = 0; index < children.size(); ++index)
        {
            InitializationPlugInImpl plugIn = (InitializationPlugInImpl) children.get(index);
            try
            {
                plugIns.add(plugIn.getPlugIn());
            }
            catch(Throwable e)
            {
                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
            }
        }
        return plugIns;
    }


    /**
     * Lists the stored class names without instantiating anything.
     */
    public List getResourceFactoryPlugInClassNames()
    {
        List runtimeClassNames = new ArrayList();
        List children = getChildren(ResourceFactoryPlugInImpl.class);
        for(int index = 0; index < children.size(); ++index)
        {
            ResourceFactoryPlugInImpl plugIn = (ResourceFactoryPlugInImpl) children.get(index);
            runtimeClassNames.add(plugIn.getName());
        }
        return runtimeClassNames;
    }


    /**
     * Failures are logged and skipped, as in getInitializationPlugIns.
     */
    public List getResourceFactoryPlugIns()
    {
        List plugIns = new ArrayList();
        List children = getChildren(ResourceFactoryPlugInImpl.class);
        for(int index = 0; index < children.size(); ++index)
        {
            ResourceFactoryPlugInImpl plugIn = (ResourceFactoryPlugInImpl) children.get(index);
            try
            {
                plugIns.add(plugIn.getPlugIn());
            }
            catch(Throwable e)
            {
                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
            }
        }

        return plugIns;
    }


    /**
     * Includes the repository loading plug-in that the core install adds.
     */
    public List getEarLoadingPlugInClassNames()
    {
        List runtimeClassNames = new ArrayList();
        List children = getChildren(EarLoadingPlugInImpl.class);
        for(int index = 0; index < children.size(); ++index)
        {
            EarLoadingPlugInImpl plugIn = (EarLoadingPlugInImpl) children.get(index);
            runtimeClassNames.add(plugIn.getName());
        }
        return runtimeClassNames;
    }


    /**
     * Failures are logged and skipped, as in the other plug-in getters.
     */
    public List getEarLoadingPlugIns()
    {
        List plugIns = new ArrayList();
        List children = getChildren(EarLoadingPlugInImpl.class);
        for(int index = 0; index < children.size(); ++index)
        {
            EarLoadingPlugInImpl plugIn = (EarLoadingPlugInImpl) children.get(index);
            try
            {
                plugIns.add(plugIn.getPlugIn());
            }
            catch(Throwable e)
            {
                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
            }
        }

        return plugIns;
    }
    
    /**
     * Plug-ins that fail to instantiate are logged and left out, so they take no part in
     * executeStreamLoadingPluginIns.
     */
    public List getStreamLoadingPlugIns(){
        List plugIns = new ArrayList();
        List children = getChildren(StreamLoadingPlugInImpl.class);
        for(int index = 0; index < children.size(); ++index)
        {
            StreamLoadingPlugInImpl plugIn = (StreamLoadingPlugInImpl) children.get(index);
            try
            {
                plugIns.add(plugIn.getPlugIn());
            }
            catch(Throwable e)
            {
                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
            }
        }
        return plugIns;

    }
    
    /**
     * Chains the plug-ins in child order, each receiving the stream the previous one returned;
     * with plug-ins A then B the result is B.onLoad(A.onLoad(in)). With no plug-ins the input
     * stream is returned unchanged, and an IOException from any plug-in stops the chain.
     */
    public InputStream executeStreamLoadingPluginIns(InputStream inputStream) throws IOException{
    	List plugIns = getStreamLoadingPlugIns();
    	
    	if(plugIns == null || plugIns.size() == 0){
    		return inputStream;
    	}

    	for(int i=0;i<plugIns.size();i++){
    		StreamLoadingPlugIn plugIn = (StreamLoadingPlugIn)plugIns.get(i);
    		inputStream = plugIn.onLoad(inputStream);
    	}
    	
    	return inputStream;
    }

    /**
     * Only records the class name; unlike the two-argument form it does not instantiate the
     * plug-in.
     */
    public void addResourceFactoryPlugIn(final String aResourceFactoryRuntimeClassName)
    {
        addChild(ResourceFactoryPlugInImpl.class, aResourceFactoryRuntimeClassName);
    }


	/**
	 * A plug-in file may carry only one resource factory class. Adding a different class for a
	 * file that already has one throws IllegalArgumentException before any child is created, while
	 * adding the same class again passes the check.
	 */
	public void addResourceFactoryPlugIn(final String className, AdministratorPlugInFile file)
	throws IllegalArgumentException, PluginException, IOException, ClassNotFoundException, 
	IllegalAccessException, InstantiationException
	{
        if(file != null && file.getResourceFactoryPlugIn() != null)
        {
            if(!file.getResourceFactoryPlugIn().getClass().getName().equals(className))
            {
                throw new IllegalArgumentException(
                    "Plugin file " + file.getSpecificationTitle() + " of version " + file.getSpecificationVersion() +
                    " already has a ResourceFactoryPlugIn " + file.getResourceFactoryPlugIn().getClass().getName() +
                    ". Cannot add new ResourceFactoryPlugIn implementation: " + className);
            }
        }
        
        ResourceFactoryPlugInImpl resFactoryPlugIn = (ResourceFactoryPlugInImpl)
            addChild(ResourceFactoryPlugInImpl.class, className);
        if(file != null)
        {
            resFactoryPlugIn.setAdministratorPluginFile(file);
        }
    }
    
    /**
     * Disables the runtime class name check for children of this model.
     */
    
    protected boolean disableRuntimeClassNameCheck() {
		return true;
	}

    /**
     * Only records the class name; no instantiation takes place.
     */
    public void addEarLoadingPlugIn(final String aEarLoadingPlugInClassName)
    {
        addChild(EarLoadingPlugInImpl.class, aEarLoadingPlugInClassName);
    }


    /**
     * Links the optional file and then instantiates, so a class that cannot be loaded fails here
     * rather than being logged later.
     */
    public void addEarLoadingPlugIn(final String className, AdministratorPlugInFile file)
    throws PluginException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        EarLoadingPlugInImpl loader = (EarLoadingPlugInImpl)
            addChild(EarLoadingPlugInImpl.class, className);
        if(file != null)
        {
            loader.setAdministratorPluginFile(file);
        }
        
        loader.getPlugIn();
    }


    /**
     * Only records the class name; no instantiation takes place.
     */
    public void addInitializationPlugIn(String className)
    {
        addChild(InitializationPlugInImpl.class, className);
    }


	/**
	 * Same pattern as addEarLoadingPlugIn with a file: add the child, link the file, then
	 * instantiate to check it.
	 */
	public void addInitializationPlugIn(String className, AdministratorPlugInFile file)
	throws PluginException, IOException, ClassNotFoundException, 
    IllegalAccessException, InstantiationException
	{
        InitializationPlugInImpl plugIn = (InitializationPlugInImpl)
            addChild(InitializationPlugInImpl.class, className);
        if(file != null) 
        {
            plugIn.setAdministratorPluginFile(file);
        }
        
        plugIn.getPlugIn();
    }
    
    
    /**
     * Runs the file's uninstall hook and then marks the file and everything linked to it for
     * deletion. A PluginException from uninstall aborts the removal; any other failure, including
     * a failed lookup, is logged and the removal goes ahead.
     */
    public void removeAdministratorPlugInFile(
        com.tibco.pof.administrator.model.AdministratorPlugInFile file)
        throws EntityInvalidSyntaxException, ClassNotFoundException, 
        PluginException, InstantiationException, IllegalAccessException
    {
    	// Resolve the actual entity in the administration domain to get its installation plug-in.
    	try
        {
    		// The entry is looked up again by URI in the AdministrationDomain instance, and the
    		// installation plug-in comes from that entry rather than from the argument.
    		AdministratorPlugInFile resolvedFile = (AdministratorPlugInFile)AdministrationDomain.instance().getChildByURI(((Entity)file).getURI());
    		
            InstallationPlugIn plugInInst = resolvedFile.getInstallationPlugin();
            if(plugInInst != null)
            {
                // The installation plug-in may throw to prevent the removal.
            	plugInInst.uninstall((MutableAdminDomain)getDomain(), file);
            }
            
        }
        catch(PluginException pe)
        {
            throw pe;
        }
        catch(Throwable e)
        {
            getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
        }

        MutableAdminDomain domain = (MutableAdminDomain)getDomain();

        // Linked consoles, tabs and plug-ins are marked before the file itself.
        deleteEntriesOfPlugInFile(file);
        
        ((MutableEntity)file).markForDeletion(); 
    }
    
    /**
     * Marks for deletion every console descriptor, tab descriptor and plug-in child whose linked
     * plug-in file equals the given one; entries with no linked file are never touched.
     */
    private void deleteEntriesOfPlugInFile(
        com.tibco.pof.administrator.model.AdministratorPlugInFile file)
    {
        MutableAdminDomain domain = (MutableAdminDomain)getDomain();
        
        // Delete all console descriptors associated with the plugin file
        List allConsoles = ConsoleFactory.getAllConsoleDescriptors((AdminDomain)getDomain());
        for(Iterator itor = allConsoles.iterator(); itor.hasNext();)
        {
            ConsoleDescriptor next = (ConsoleDescriptor)itor.next();
            // Only ConsoleDescriptorImpl instances carry a plug-in file link, so other descriptors
            // are skipped.
            if(!(next instanceof ConsoleDescriptorImpl))
            {
                continue;
            }
            ConsoleDescriptorImpl consoleDescriptor = (ConsoleDescriptorImpl)next;
            com.tibco.pof.administrator.model.AdministratorPlugInFile tempFile =
                consoleDescriptor.getAdministratorPluginFile();
            if(tempFile != null &&
               tempFile.equals(file))
            {
                ((MutableEntity)consoleDescriptor).markForDeletion();
            }
        }
        
        // Delete all tab descriptors associated with the plugin file.
        List allTabs = ConsoleFactory.getAllTabDescriptors((AdminDomain)getDomain());
        for(Iterator itor = allTabs.iterator(); itor.hasNext();)
        {
            TabDescriptorImpl nextTab = (TabDescriptorImpl)itor.next();
            com.tibco.pof.administrator.model.AdministratorPlugInFile tempFile =
                nextTab.getAdministratorPluginFile();
            if(tempFile != null &&
                tempFile.equals(file))
            {
                nextTab.markForDeletion();
            }
        }
        
        // Delete any associated plugins.
        Class[] pluginClasses = {
            InitializationPlugInImpl.class,
            EarLoadingPlugInImpl.class,
            ResourceFactoryPlugInImpl.class };
        for(int index = 0; index < pluginClasses.length; ++index)
        {
            // Plug-in children of the initialization, EAR loading and resource factory classes are
            // walked in turn.
            List allPlugIns = getChildren(pluginClasses[index]);
            for(Iterator itor = allPlugIns.iterator(); itor.hasNext();)
            {
                TabDescriptorImpl next = (TabDescriptorImpl)itor.next();
                com.tibco.pof.administrator.model.AdministratorPlugInFile tempFile =
                    next.getAdministratorPluginFile();
                if(tempFile != null &&
                    tempFile.equals(file))
                {
                    next.markForDeletion();
                }
            }
        }
        
        // Server deployment plug-ins are different...
        List allPlugIns = getChildren(ServerDeploymentPlugInImpl.class);
        for(Iterator itor = allPlugIns.iterator(); itor.hasNext();)
        {
            ServerDeploymentPlugInImpl next = (ServerDeploymentPlugInImpl)itor.next();
            com.tibco.pof.administrator.model.AdministratorPlugInFile tempFile =
                next.getAdministratorPluginFile();
            if(tempFile != null &&
                tempFile.equals(file))
            {
                next.markForDeletion();
            }
        }         
    }

    /**
     * This method adds or updates a PlugInFile object. The logic of this function is:
     * 1. if the plug-in file does not yet exist then create a new one and add it to 
     *    the model.
     *    Setting flag needUpdatePlugin to true
     * 2. if the plug-in file already exists:
     *    (a) if new version number is greater than the old one then we will
     *        overwrite the old contents with the new contents.
     *        Setting flag needUpdatePlugin to true
     *    (b) if the new "Language-Pack-Versions" entry does not match the existing
     *        "Language-Pack-Versions" entry then we will overwrite the old contents
     *        but we will not update the implementation version number.
     *    (c) if the version numbers are the same then overwrite the contents only if
     *        the "Force-Reload" value is set to true
     *    (d) otherwise the file is not loaded
     */
	public AdministratorPlugInFile addAdministratorPlugInFile(
			File inputJar
			) throws IOException, IllegalArgumentException, ClassNotFoundException, 
			InstantiationException, IllegalAccessException, PluginException,
	        EntityInvalidSyntaxException
    {
        // As in getAdministratorPlugInFile, the jar is opened only for its manifest and is closed
        // before validation.
        JarFile jarFile = new JarFile(inputJar);
        Manifest manifest;
        try
        {
            manifest = jarFile.getManifest();
        }
        finally
        {
            jarFile.close();
        }
        if(manifest == null)
        {
            throw new IllegalArgumentException("Cannot find manifest of plug-in file \"" 
                    + inputJar.getName() + "\", should be at location " + JarFile.MANIFEST_NAME);
        }
        
        Attributes attrs = manifest.getMainAttributes();
        String specTitle = attrs.getValue(Attributes.Name.SPECIFICATION_TITLE);
        if(specTitle == null || specTitle.length() == 0)
        {
            throw new IllegalArgumentException("Cannot find specification title in manifest of plug-in file: " + inputJar.getName());
        }
        
        String specVersion = attrs.getValue(Attributes.Name.SPECIFICATION_VERSION);
        if(specVersion == null || specVersion.length() == 0)
        {
            throw new IllegalArgumentException("Cannot find specification version in manifest of plug-in file: " 
                    + inputJar.getName());
        }
        
        String implVersion = attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        if(implVersion == null || implVersion.length() == 0)
        {
            throw new IllegalArgumentException("Cannot find implementation version in manifest of plug-in file: "
                    + inputJar.getName());
        }
        
        // Converts the implementation version string to a long, so the comparisons below are
        // numeric.
        long implVerNum = VersionNumber.getVersionNumber(implVersion);
        
        // A missing Language-Pack-Versions entry counts as an empty string, so a file without one
        // only matches a stored entry that also has none.
        String langPackVersions = attrs.getValue("Language-Pack-Versions");
        if(langPackVersions == null) {
        	langPackVersions = "";
        }
        
        // A missing Force-Reload entry counts as false.
        String forceReload = attrs.getValue("Force-Reload");
        if(forceReload == null) {
        	forceReload = "false";
        }
        
        // Class name of the installation plug-in, if there is one.
        final String installationPluginClassName = 
        	manifest.getMainAttributes().getValue("Installation-Plugin");
        
        // The lookup key is title plus specification version, so a new specification version
        // creates a separate entry instead of replacing the old one.
        AdministratorPlugInFileImpl plugInFile = (AdministratorPlugInFileImpl)getAdministratorPlugInFile(specTitle, specVersion);
        String fromVersionNumber = null;
        
        // Reset here so that a call which leaves the file unchanged reports false even after an
        // earlier call reported true.
        needUpdatePlugin = false;
        if(plugInFile != null)
        {
        	long oldImplVerNum = plugInFile.getImplementationVersionNumber();
        	
        	String oldLangPackVers = plugInFile.getLanguagePackVersions();

            if(oldLangPackVers == null)
            {
            	oldLangPackVers = "";
            }

            // If case (a) or (b) or (c) apply, then we will do a replacement of the existing files and plug-ins.
        	if(( implVerNum > oldImplVerNum ) || 
        	   ( !langPackVersions.equals(oldLangPackVers) ) ||
        	   // case (c)
        	   ((implVerNum == oldImplVerNum) && Boolean.valueOf(forceReload)))
        	{
        		// For example, if only the language packs differ, the contents and language pack
        		// list are replaced while the version, installer class and flag stay unchanged, so
        		// the installer does not run.
        		plugInFile.setInputStream(new FileInputStream(inputJar), inputJar.length());
        		// langPackVersions must be non-null.
        		plugInFile.setLanguagePackVersions(langPackVersions);
        	}
        	
        	// If (a) applies, then we will also be updating the plug-in file.
        	if(implVerNum > oldImplVerNum  )
        	{
        		// For example, a stored 5.1.0 with an incoming 5.2.0 replaces the contents, stores
        		// the new number, records the old one as the from-version and sets the flag, so
        		// the installer runs as an upgrade.
        		plugInFile.setImplementationVersionNumber(implVerNum);
                fromVersionNumber = VersionNumber.getVersionNumber(oldImplVerNum);
                
                plugInFile.setInstallationPluginClassName(installationPluginClassName);
                
                needUpdatePlugin = true;
        	}
        }
        else
        {
            // A new entry is named by the same key the lookup above uses, so the next upload of
            // this title and version finds it.
            plugInFile = (AdministratorPlugInFileImpl)
        	    addChild(AdministratorPlugInFileImpl.class, getPlugInKey(specTitle, specVersion));
            plugInFile.setInputStream(new FileInputStream(inputJar), inputJar.length());
            plugInFile.setImplementationVersionNumber(implVerNum);
            plugInFile.setSpecificationTitle(specTitle);
            plugInFile.setSpecificationVersion(specVersion);
            plugInFile.setInstallationPluginClassName(installationPluginClassName);
            
            needUpdatePlugin = true;
        }

        // If there is an installation plug-in, then we will call it to update.
        if(needUpdatePlugin && installationPluginClassName != null && installationPluginClassName.length() > 0)
        {
        	plugInFile.getInstallationPlugin().install(
        			(MutableAdminDomain)plugInFile.getDomain(), 
                    (com.tibco.pof.administrator.model.AdministratorPlugInFile)plugInFile,
                    fromVersionNumber);
        }        

        // On a first upload this returns the new entry, otherwise the existing one, whether or not
        // it changed.
        return plugInFile;
    }

    
	/**
	 * Only records the class name; no instantiation takes place.
	 */
	public void addTibrvFtMemberCallback(String className) 
	{
		addChild(com.tibco.pof.administrator.model.impl.TibrvFtMemberCallbackImpl.class, className);
	}
	
	/**
	 * Links the optional file and then instantiates, so a bad callback class fails here.
	 */
	public void addTibrvFtMemberCallback(String className, AdministratorPlugInFile file)
	throws PluginException, IOException, ClassNotFoundException, IllegalAccessException, 
    InstantiationException
    {
        TibrvFtMemberCallbackImpl tbCallback = (TibrvFtMemberCallbackImpl)
            addChild(TibrvFtMemberCallbackImpl.class, className);
        if(file != null) 
        {
            tbCallback.setAdministratorPluginFile(file);
        }
        
        tbCallback.getPlugIn();
    }

	
	/**
	 * Used by addFtCallbackPlugins to avoid registering the same callback twice.
	 */
	public List getTibrvFtMemberCallbackClassNames() 
	{
		List cbs = new ArrayList();
		List rtvCallbacks = getChildren(TibrvFtMemberCallbackImpl.class);
		for(int i=0; i<rtvCallbacks.size(); i++){
			TibrvFtMemberCallbackImpl cb = (TibrvFtMemberCallbackImpl)rtvCallbacks.get(i);
			cbs.add(cb.getName());
		}
		return cbs;
	}

	
	/**
	 * Leaves out callbacks whose instantiation throws, which are logged, and callbacks that come
	 * back null.
	 */
	public List getTibrvFtMemberCallbacks() 
	{
		List cbObjects = new ArrayList();
		List rtvCallbacks = getChildren(TibrvFtMemberCallbackImpl.class);
        	for(int i=0; i<rtvCallbacks.size(); i++){
            	TibrvFtMemberCallbackImpl cbImplObj = (TibrvFtMemberCallbackImpl)rtvCallbacks.get(i);
            	try{
            		TibrvFtMemberCallback cb = cbImplObj.getPlugIn();
            		if(cb != null) {
            			cbObjects.add(cb);
            		} 
            	}catch(Throwable e){
            	    getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
            	}
        	}
        return cbObjects;
    }


	/**
	 * Each remove method marks the named child for deletion and does nothing when no child of that
	 * class has that name.
	 */
	public void removeEarLoadingPlugIn(String runtimeClassName)
	{
		removeChildOfClassByName(EarLoadingPlugInImpl.class, runtimeClassName);
	}


	public void removeInitializationPlugIn(String runtimeClassName)
	{
		removeChildOfClassByName(InitializationPlugInImpl.class, runtimeClassName);
    }

	public void removeResourceFactoryPlugIn(String runtimeClassName)
	{
		removeChildOfClassByName(ResourceFactoryPlugInImpl.class, runtimeClassName);
	}

	public void removeServerDeploymentPlugIn(String runtimeClassName)
	{
		removeChildOfClassByName(ServerDeploymentPlugInImpl.class, runtimeClassName);
	}

	public void removeTibrvFtMemberCallback(String runtimeClassName)
	{
		removeChildOfClassByName(TibrvFtMemberCallbackImpl.class, runtimeClassName);
	}
	
	/**
	 * Finds the child by class and name, and marks it for deletion only when it exists.
	 */
	private void removeChildOfClassByName(Class c, String runtimeClassName){
		Entity entity = getChildByName(c, runtimeClassName);
		if (entity != null) {
			((MutableEntity)entity).markForDeletion();
		}
    }
    
    /**
     * Reports the decision of the most recent addAdministratorPlugInFile call; before any call it
     * is false, the field's default.
     */
    public boolean isNeedUpdatePlugin()
    {
        return needUpdatePlugin;
    }
}
