/*
 * Declares the mutating side of an admin domain: it combines the read-only AdminDomain view with
 * MutableDomain and adds operations that create or remove machines, regions, application domains,
 * synchronized files and rulebase templates, trigger client deploys and undeploys, and redeploy
 * applications per user. Only method signatures are declared here, so the behaviour comes from
 * whatever class implements both parent interfaces.
 */
package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.Product;
import com.tibco.pof.admindomain.SynchronizedFile;
import com.tibco.pof.entity.DomainConfig;
import com.tibco.pof.entity.EntityAlreadyExistsException;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntityStoreConfiguration;
import com.tibco.pof.entity.impl.AppDomain;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A mutable admin domain.
 */
public interface MutableAdminDomain extends AdminDomain, MutableDomain 
{	
	public MutableApplicationConfiguration getMutableAdminServerApplicationConfiguration();
	
	/**
	 * These overloads differ only in which of the class and the name the caller supplies.
	 */
	public MutableMachine addMachine( String name );
	public MutableMachine addMachine( Class clazz, String name );
	public MutableMachine addMachine( Class clazz );

	public AppDomain createAppDomain(String name) throws EntityStoreException, IllegalArgumentException,
			EntityAlreadyExistsException;
	public AppDomain createAppDomain(String name, Properties properties) throws EntityStoreException, IllegalArgumentException,
			EntityAlreadyExistsException;
	/**
	 * Returns a DomainConfig rather than an AppDomain. initNewAppDomain accepts that DomainConfig
	 * and returns the AppDomain, so the two calls can run in sequence where creation and
	 * initialization must be separate steps.
	 */
	public DomainConfig createAppDomainWithoutInit( String name, Properties properties) throws EntityStoreException,IllegalArgumentException, EntityAlreadyExistsException;
	public AppDomain initNewAppDomain(DomainConfig domainConfig);
	
	public void deleteAppDomain(String domainName) throws EntityStoreException, EntityNotFoundException;

	public MutableMachine getMutableMachine() throws EntityNotFoundException;	
	@Override
	public MutableEntityStoreConfiguration getMutableEntityStoreConfiguration( );
	public MutableApplicationConfigurationFolder getMutableRootApplicationConfigurationFolder(	);
	public MutableMachine getMutableMachineByName(String name);  
	public MutableMachine getMutableMachineByID(String name);
	public MutableMachine getCurrentMutableMachine();
	
	public MutableRegion addRegion(String name);
	public MutableRegion addRegion(Class clazz, String name);
	
	/**
	 * The overload below differs only by an explicit long resourceSize for the stream content.
	 */
	public SynchronizedFile addSynchronizedFile( Class resourceClass, String file, InputStream resourceContent, Product product ) 
			throws IOException, IllegalArgumentException;
	
	public SynchronizedFile addSynchronizedFile( Class resourceClass, String file, InputStream resourceContent, Product product, long resourceSize ) 
			throws IOException, IllegalArgumentException;

	/**
	 * The raw List parameters give no element type, so callers must pass entries of whatever type
	 * implementations expect.
	 */
	public void deployOnClient(List list);
	public void undeployOnClient(List list);
	

	/**
	 * As with addSynchronizedFile, the second overload adds a long size for the content stream.
	 */
	public MutableRulebaseTemplate addRulebaseTemplate(String rulebaseName, String shortDescription, String resourceKind, InputStream resourceContent );
	public MutableRulebaseTemplate addRulebaseTemplate(String rulebaseName, String shortDescription, String resourceKind, InputStream resourceContent, long resourceSize );
	
	/**
	 * Re-deploy all clients whose last deployed user is in vser list.
	 * 
	 * @param users map of user name and password that need to redeploy.
	 * @param user the current logged in user who perform this action
	 * @param mode upgrade mode.
	 * @return the results of the redeployment.
	 */
	public Collection redeployAllAppsForUsers ( Map users, String user, int mode) 
		throws EntityInvalidSyntaxException;
	
	/**
	 * alternative method just given a single user to redeploy.
	 * 
	 * @param user user name
	 * @param password user password
	 * @see redeployAllAppsForUsers
	 */
	public Collection redeployAllAppsForUsers ( String user, String password) 
		throws EntityInvalidSyntaxException;
	
}
