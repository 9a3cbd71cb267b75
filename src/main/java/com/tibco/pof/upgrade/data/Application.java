/*
 * Represents an application read from deployment XML and writes it into an admin domain. load
 * hands parsing to DeploymentXMLLoader. storeInPOF creates an application configuration and
 * archive only when there are components, and always loads the monitors onto their machines.
 * addApplicationArchive builds one application archive with one service archive per component;
 * each Component fills its own archive before the whole archive is attached to the active
 * deployment and uploaded. The components and monitors lists are read by these steps and must hold
 * Component and Monitor objects.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.archive.build.MutableApplicationArchive;
import com.tibco.archive.build.MutableServiceArchive;
import com.tibco.archive.helpers.ApplicationArchiveFactory;
import com.tibco.archive.helpers.NameValuePairs;
import com.tibco.archive.impl.ServiceArchiveImpl;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.admindomain.build.MutableApplicationConfiguration;
import com.tibco.pof.admindomain.build.MutableDeploymentConfiguration;
import com.tibco.pof.admindomain.build.MutableMachine;
import com.tibco.pof.admindomain.monitor.build.MutableMonitorConfiguration;
import com.tibco.pof.log.Logger;
import com.tibco.sdk.MTrackingInfo;

import java.io.InputStream;
import java.util.ArrayList;

public class Application {
	
	/**
	 * Mandatory constructor
	 */
	public Application ( String description, String name ) {
		this.description = description;
		this.name = name;		
	}

	public ArrayList getmComponents() {
		return components;
	}

	public void setmComponents(ArrayList components) {
		this.components = components;
	}

	public ArrayList getmMonitors() {
		return monitors;
	}

	public void setmMonitors(ArrayList monitors) {
		this.monitors = monitors;
	}

	public String getmDescription() {
		return description;
	}

	public void setmDescription(String description) {
		this.description = description;
	}

	public String getmName() {
		return name;
	}

	public void setmName(String name) {
		this.name = name;
	}
	
	/**
	 * Generates application record from an XML file
	 */
	public static Application load ( InputStream in ) throws OperationFailedException{
		DeploymentXMLLoader loader = new DeploymentXMLLoader();
		return loader.load( in );
	}
	
	/**
	 * Adds application to POF
	 */
	public void storeInPOF( MutableAdminDomain domain) throws Exception{
		// With no components nothing is created under the application folder, but monitors are
		// still added below.
		if ( components != null && !components.isEmpty()) {
			MutableApplicationConfiguration mac =
            domain.getMutableRootApplicationConfigurationFolder().addApplicationConfiguration(this.name);
			mac.setName(this.name);
			mac.setDescription(this.description);
			addApplicationArchive(mac);
		}
		addMonitors(domain);
	}
	
	// Add monitors
	void addMonitors (MutableAdminDomain domain) throws Exception {
		
		MutableMonitorConfiguration monitor;
		MutableMachine machine;

		ArrayList<Monitor> monitorArray = monitors;
		for( Monitor m : monitorArray ){
			// Monitors are matched to machines by name; an unknown machine is traced, reported on
			// standard output and skipped, so the remaining monitors still load.
			machine = domain.getMutableMachineByName( m.getMachine());
			if ( null == machine ){
				if ( Logger.getLogger().isRoleActive( "trace" )){
					Logger.getLogger().trace( "Unrecognized machine: " + m.getMachine(), (MTrackingInfo)null);
				}
				System.out.println( "Could not load monitor " + m.getName() + " for unrecognized machine: " + m.getMachine() );
				continue;
			}
			// A failure while fetching the existing monitor configuration is treated like having
			// none, so a new one is created with setMonitorConfiguration.
			try {
				monitor = machine.getMutableMonitorConfiguration();
			}catch ( Exception e ) {
				monitor = null;
			}
			if ( null == monitor ){
				monitor = machine.setMonitorConfiguration();
			}
			m.loadPOF( monitor );
		}	
		
	}
	
	/**
	 * Adds one application archive to the active deployment,
	 * with one service archive per component
	 */
	void addApplicationArchive ( MutableApplicationConfiguration mac ) throws Exception {
		MutableServiceArchive sat;
		MutableDeploymentConfiguration deployment;		
		deployment = (MutableDeploymentConfiguration) mac.getActiveDeploymentConfiguration();
		
		ArrayList serviceArchives = new ArrayList();

		// Add single application archive to upload to active deployment
		MutableApplicationArchive aa = ApplicationArchiveFactory.newApplicationArchive( this.name );
		aa.setDescription( this.description );
		// The version is fixed at 1, and the cast that follows requires the factory to return a
		// ServiceArchiveImpl, otherwise ClassCastException is thrown.
		aa.setVersion("1");
		((ServiceArchiveImpl) aa).setApplicationArchive(aa);
		
		NameValuePairs pairs = new NameValuePairs("Global Variables");
		aa.addDeploymentDescriptor(pairs);
		
		// The deployment is given a unique name before the components load, because each
		// Component's loadPof receives this deployment.
		deployment.setUniqueName();
		// Add service archives and components
		ArrayList<Component> compArray = components;
		for( Component comp : compArray) {
			sat = aa.addServiceArchive(comp.getName());
			serviceArchives.add(sat);
		    comp.loadPof( sat , deployment);
		}
		
      // Attaching and uploading come after the loop, so the archive already holds the service
      // archive of every component.
      deployment.setConfiguredApplicationArchive(aa);
		mac.addUploadedApplicationArchive( aa );
      
		// Replaces the application name with the name the configuration reports, which keeps the
		// two in step.
		this.name =  mac.getName();
		
	}
	
	private String name ;
	private String description; 
	private ArrayList components = new ArrayList();
	private ArrayList monitors = new ArrayList();
}
