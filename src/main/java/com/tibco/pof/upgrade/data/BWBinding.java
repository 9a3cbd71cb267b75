/*
 * Holds the settings of one engine binding of a component on a machine: thread count, log limits,
 * checkpoint storage, fault-tolerance options and a list of BWProcess entries. Values come from
 * the constructors and setters, or from a repository Assoc in processAssoc, which also resolves
 * the process models into BWProcess objects. toXML writes the settings out as a bwbinding element.
 * loadPof first runs the superclass loadPof, then pushes the settings into the admin-domain model:
 * checkpoint and process descriptors go to the archive, engine and log settings to the container's
 * first service binding, and fault-tolerance settings to the service configuration.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.archive.build.MutableServiceArchive;
import com.tibco.archive.helpers.SupportsFaultTolerance;
import com.tibco.dd.bw.BwBPConfiguration;
import com.tibco.dd.bw.BwBPConfigurations;
import com.tibco.dd.bw.BwCheckpoint;
import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.mapper.MapperContext;
import com.tibco.pof.admindomain.build.MutableContainerConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceContainerBinding;
import com.tibco.pof.admindomain.impl.ServiceContainerBindingImpl;
import com.tibco.pof.log.MFileSinkConfig;
import com.tibco.pof.rendezvous.impl.FaultToleranceConfigImpl;
import com.tibco.security.AXSecurityException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BWBinding extends MachineBinding {
	  public BWBinding(String name, String machine, Component component)
	  {
		      super(name, machine, component);
	  }

	  /**
	   * Passes null for machine and component, so the binding starts without either; every numeric
	   * and boolean setting keeps its default of 0 or false.
	   */
	  protected BWBinding(String name)
	  {
		      super(name,null, null);
	  }

	  /**
	   * Stores each setting as given, with no parsing; a later processAssoc uses these values as
	   * fallbacks for keys missing from the Assoc.
	   */
	  public BWBinding(String name, String machine, Component component,int activationDelay, int activationInterval, boolean copyConfFromMaster, boolean faultTolerant, int ftHBInterval, String ftWeight, boolean isMaster, String logJDBCConnection, 
		                                   String masterFTName, int maxLogFileCnt, int maxLogFileSize, int memberWeight, int threadCount, boolean verboseTraceOnStartup){
		      super(name, machine, component);
		      this.activationDelay = activationDelay;
		      this.activationInterval = activationInterval;
		      this.copyConfFromMaster = copyConfFromMaster;
		      this.faultTolerant = faultTolerant;
		      this.ftHBInterval = ftHBInterval;
		      this.ftWeight = ftWeight;
		      this.isMaster = isMaster;
		      this.logJDBCConnection = logJDBCConnection;
		      this.masterFTName = masterFTName;
		      this.maxLogFileCnt = maxLogFileCnt;
		      this.maxLogFileSize = maxLogFileSize;
		      this.memberWeight = memberWeight;
		      this.threadCount = threadCount;
		      this.verboseTraceOnStartup = verboseTraceOnStartup;
	  }
	  
	  /**
	   * Returns defaultValue only when the key is absent; a present but non-numeric value such as
	   * "ten" makes Integer.parseInt throw NumberFormatException.
	   */
	  private int readInt(Assoc assoc, String key, int defaultValue)
	  {
		      String value = (String)assoc.get(key);
		      if (null == value)
		    	  return defaultValue;
		      return Integer.parseInt(value);
	  }
	    
	  /**
	   * An absent key yields defaultValue; any present value other than "true" in some letter
	   * case, such as "yes", reads as false.
	   */
	  private boolean readBoolean(Assoc assoc, String key, boolean defaultValue){
		      String value = (String)assoc.get(key);
		      if (null == value)
		    	  return defaultValue;
		      return Boolean.valueOf(value).booleanValue();
	  }

	  /**
	   * Numeric and boolean keys missing from the Assoc keep the current field value, but ftWeight
	   * and logJDBCConnection have no fallback and become null when their key is absent.
	   */
	  public void processAssoc(Assoc assoc, MapperContext context)
	  {
		      super.processAssoc(assoc, context);
		      this.threadCount = readInt(assoc, "threadCount", this.threadCount);
		      this.faultTolerant = readBoolean(assoc, "isFT", this.faultTolerant);
		      this.activationInterval = readInt(assoc, "ftActivationInterval", this.activationInterval);
		      this.memberWeight = readInt(assoc, "ftMemberWeight", this.memberWeight);
		      this.isMaster = readBoolean(assoc, "isFTMasterConf", this.isMaster);
		      // For a master the stored masterFTName is left untouched.
		      if (!this.isMaster){
		    	  this.masterFTName = ((String)assoc.get("masterFTNameString"));
		      }
		      // isMaster has to be read before this line because it picks the key: true reads
		      // ftMemberRankingPrimary, false reads ftMemberRankingSecondary.
		      this.ftWeight = ((String)assoc.get(this.isMaster ? "ftMemberRankingPrimary" : "ftMemberRankingSecondary"));
		      this.activationDelay = readInt(assoc, "ftActivationDelay", this.activationDelay);
		      this.ftHBInterval = readInt(assoc, "ftHeartBeatInterval", this.ftHBInterval);
		      this.copyConfFromMaster = readBoolean(assoc, "copyConfFromMaster", this.copyConfFromMaster);
		      this.logJDBCConnection = ((String)assoc.get("checkPointRecoveryJDBCString"));
		      this.maxLogFileSize = readInt(assoc, "logMaxSize", this.maxLogFileSize);
		      this.maxLogFileCnt = readInt(assoc, "logMaxNum", this.maxLogFileCnt);		    
		      this.verboseTraceOnStartup = readBoolean(assoc,"traceStartup",this.verboseTraceOnStartup);
		      // The processModels entry is a global name that the context resolves to an Assoc of
		      // model references. Each resolved model becomes a BWProcess appended to the existing
		      // list, so calling processAssoc twice adds the processes twice.
		      Iterator iterator = resolveProcessModels(context.get((GlobalName)assoc.get("processModels")), context);
		      while (iterator.hasNext())
		      {
		    	  Assoc processAssoc = (Assoc) iterator.next();
		    	  BWProcess process = new BWProcess(processAssoc);
		    	  this.processes.add(process);
		      }
	  }

	  /**
	   * Returns the live list, not a copy, so additions made through it change what toXML and
	   * loadPof see.
	   */
	  public ArrayList getProcesses()
	  {
		      return this.processes;
	  }

	  /**
	   * Stores the given list itself; toXML and loadPof cast each element to BWProcess.
	   */
	  public void setProcesses(ArrayList processes){
		      this.processes = processes;
	  }

	  /**
	   * A null process is ignored rather than added.
	   */
	  public void addProcess(BWProcess process)
	  {
		      if (null != process)
		    	  this.processes.add(process);
	  }

	  public int getActivationDelay()
	  {
		      return this.activationDelay;
	  }

	  public void setActivationDelay(int activationDelay){
		      this.activationDelay = activationDelay;
	  }

	  public int getActivationInterval(){
		      return this.activationInterval;
	  }

	  public void setActivationInterval(int activationInterval){
		      this.activationInterval = activationInterval;
	  }

	  public boolean isCopyConfFromMaster()
	  {
		      return this.copyConfFromMaster;
	  }

	  public void setCopyConfFromMaster(boolean copyConfFromMaster){
		      this.copyConfFromMaster = copyConfFromMaster;
	  }

	  public boolean isFaultTolerant()
	  {
		      return this.faultTolerant;
	  }

	  public void setFaultTolerant(boolean faultTolerant){
		      this.faultTolerant = faultTolerant;
	  }

	  public int getFtHBInterval()
	  {
		      return this.ftHBInterval;
	  }

	  public void setFtHBInterval(int ftHBInterval){
		      this.ftHBInterval = ftHBInterval;
	  }

	  public String getFtWeight()
	  {
		      return this.ftWeight;
	  }

	  public void setFtWeight(String ftWeight){
		      this.ftWeight = ftWeight;
	  }

	  public boolean isMaster()
	  {
		      return this.isMaster;
	  }

	  public void setMaster(boolean isMaster){
		      this.isMaster = isMaster;
	  }


	  public String getLogJDBCConnection()
	  {
		      return this.logJDBCConnection;
	  }

	  public void setLogJDBCConnection(String logJDBCConnection){
		      this.logJDBCConnection = logJDBCConnection;
	  }

	  public String getMasterFTName()
	  {
		      return this.masterFTName;
	  }

	  public void setMasterFTName(String masterFTName){
		      this.masterFTName = masterFTName;
	  }

	  public int getMaxLogFileCnt()
	  {
		      return this.maxLogFileCnt;
	  }

	  public void setMaxLogFileCnt(int maxLogFileCnt){
		      this.maxLogFileCnt = maxLogFileCnt;
	  }

	  public int getMaxLogFileSize()
	  {
		      return this.maxLogFileSize;
	  }

	  public void setMaxLogFileSize(int maxLogFileSize){
		      this.maxLogFileSize = maxLogFileSize;
	  }

	  public int getMemberWeight()
	  {
		      return this.memberWeight;
	  }

	  public void setMemberWeight(int memberWeight){
		      this.memberWeight = memberWeight;
	  }

	  public int getThreadCount()
	  {
		      return this.threadCount;
	  }

	  public void setThreadCount(int threadCount){
		      this.threadCount = threadCount;
	  }

	  public boolean isVerboseTraceOnStartup()
	  {
		      return this.verboseTraceOnStartup;
	  }

	  public void setVerboseTraceOnStartup(boolean verboseTraceOnStartup){
		      this.verboseTraceOnStartup = verboseTraceOnStartup;
	  }

	  /**
	   * Writes the name attribute, then the superclass XML, then the settings, then one nested
	   * bwprocess element per process. Values are concatenated as they are, so a null string field
	   * prints as the text null.
	   */
	  public String toXML(){
		      StringBuffer buffer = new StringBuffer();
		      buffer.append("<bwbinding name=\"" + this.name + "\">\n");
		      buffer.append(super.getXML());
		      buffer.append("  <threadCount>" + this.threadCount+ "</threadCount>\n");
		      buffer.append("  <verboseTraceOnStartup>" + this.verboseTraceOnStartup + "</verboseTraceOnStartup>\n");
		      buffer.append("  <maxLogFileSize>" + this.maxLogFileSize + "</maxLogFileSize>\n");
		      buffer.append("  <maxLogFileCnt>" + this.maxLogFileCnt + "</maxLogFileCnt>\n");
		      // checkPointRecoveryStorage is true only when a non-empty connection name exists,
		      // and only then is that name written; null and "" both give value false with no
		      // logJDBCConnection element.
		      if ((null != this.logJDBCConnection) && (!this.logJDBCConnection.equals(""))){
		    	  buffer.append("  <logJDBCConnection>" + this.logJDBCConnection + "</logJDBCConnection>\n");
		    	  buffer.append("  <checkPointRecoveryStorage value=\"true\"/>\n");
		      }
		      else{
		    	  buffer.append("  <checkPointRecoveryStorage value=\"false\"/>\n");
		      }
		      buffer.append("  <faultTolerant>" + this.faultTolerant + "</faultTolerant>\n");
		      buffer.append("  <isMaster>" + this.isMaster + "</isMaster>\n");
		      // The master name and copy flag are written only for a secondary, matching
		      // processAssoc, which reads masterFTNameString only when isMaster is false.
		      if (!this.isMaster){
		    	  buffer.append("   <masterFTName>" + this.masterFTName + "</masterFTName>\n");
		    	  buffer.append("   <copyConfFromMaster>" + this.copyConfFromMaster + "</copyConfFromMaster>\n");
		      }
		      buffer.append("  <ftWeight>" + this.ftWeight + "</ftWeight>\n");
		      buffer.append("  <ftHBInterval>" + this.ftHBInterval + "</ftHBInterval>\n");
		      buffer.append("  <activationInterval>" + this.activationInterval + "</activationInterval>\n");
		      buffer.append("  <activationDelay>" + this.activationDelay+ "</activationDelay>\n");
		      buffer.append("  <memberWeight>" + this.memberWeight + "</memberWeight>\n");
		      for (BWProcess p : (ArrayList<BWProcess>) processes)
		    	  buffer.append(p.toXML());
		      buffer.append("</bwbinding>\n");
		      return buffer.toString();
	  }

	  /**
	   * After a null archive, the checkpoint step's failure is swallowed and the method ends in
	   * NotFoundException. A container with no service bindings also ends in NotFoundException.
	   */
	  public void loadPof(MutableContainerConfiguration containerConfiguration,  MutableServiceConfiguration serviceConfiguration, List containerConfigurations,  MutableServiceArchive archive)
	    	throws AXSecurityException, NotFoundException{
		      super.loadPof(containerConfiguration, serviceConfiguration, containerConfigurations, archive);
		      serviceConfiguration.setIsFT(isFaultTolerant());
		      boolean hasProcessConfigurations;
		      try{
			              BwCheckpoint bwCheckpoint = new BwCheckpoint();

			              String jndiName = getLogJDBCConnection();

			              // A non-empty JNDI name points the checkpoint at that shared resource;
			              // null or "" turns shared-resource storage off.
			              if ((jndiName != null) && (!jndiName.equals("")))
			              {
				                bwCheckpoint.setSelectedSharedResourceName(jndiName);
				                bwCheckpoint.setUseSharedResource(true);
			              } else{
				                bwCheckpoint.setUseSharedResource(false);
			              }
			              // The checkpoint descriptor is added only when none with the same type
			              // and name exists in the archive yet.
			              if (null == archive.getDeploymentDescriptorByName(bwCheckpoint.getType(), bwCheckpoint.getName()))
				                archive.addDeploymentDescriptor(bwCheckpoint);
		      }catch(Exception e){
			    	  // checkpoint setup failures are ignored
		      }
		      if (null == archive){
		    	  hasProcessConfigurations = false;
		      } else {
			              // Process configurations are added only while the archive has no
			              // descriptor of the BwBPConfigurations type. Component.loadPof passes
			              // the same archive to each of its bindings, so the first binding to get
			              // here defines them and later ones leave them alone.
			              List descriptors = archive.getDeploymentDescriptors(BwBPConfigurations.DEPLOYMENT_DESCRIPTOR_TYPE);
			              hasProcessConfigurations = (null == descriptors) || (descriptors.isEmpty()) ? false : true;
		      }
		      if ((null != archive) && (!hasProcessConfigurations))
		      {
			              BwBPConfigurations confs = new BwBPConfigurations();
			              for (BWProcess p : (ArrayList<BWProcess>) processes)
			              {
			            	  				BwBPConfiguration bwConf = new BwBPConfiguration();
			            	  				// Activation depends only on a positive job limit:
			            	  				// maxJobs 5 gives true, maxJobs 0 gives false, while
			            	  				// every process is enabled regardless.
			            	  				bwConf.setActivation(p.getMaxJobs() > 0);
			            	  				bwConf.setEnabled(true);
			                                bwConf.setMaxJobs(p.getMaxJobs());
			                                bwConf.setProcessDefinitionName(p.getUrl());
			                                bwConf.setProcessDefinitionStarterName(p.getStarter());
			                                confs.addBwBPConfiguration(bwConf);
			              }
			              archive.addDeploymentDescriptor(confs);
			              // Added in the same branch as the process configurations, so it too is
			              // added once per archive.
			              archive.addDeploymentDescriptor(new SupportsFaultTolerance());
		      }
		      
		      if (null == archive)
		    	  throw new NotFoundException("Could not find service archive for binding: " + getName());
		      
		      List bindings = containerConfiguration.getServiceContainerBindings();
		      if ((null != bindings) && (!bindings.isEmpty()))
		      {
			              // Only the first service container binding is configured; any others in
			              // the list keep their settings.
			              MutableServiceContainerBinding binding = (MutableServiceContainerBinding)bindings.get(0);

			              binding.setThreadCount(this.threadCount);
			              binding.setTraceFileEnabled(this.verboseTraceOnStartup);
			              if (null != this.ftWeight)
			              {
				                // ftWeight has to hold integer text such as "50"; text like "high"
				                // makes parseInt throw NumberFormatException out of loadPof.
				                binding.setWeight(Integer.parseInt(this.ftWeight));
			              }
			              // The sink is touched only if a limit is positive, and each limit is set
			              // only when nonzero. With maxLogFileSize 0 and maxLogFileCnt 5, only
			              // setNumFiles(5) runs and the size limit stays as it was.
			              if ((this.maxLogFileSize > 0) || (this.maxLogFileCnt > 0))
			              {
				                MFileSinkConfig mFileSinkConfig = binding.getFileSink();
				                if (null == mFileSinkConfig)
					                  mFileSinkConfig = (MFileSinkConfig)((ServiceContainerBindingImpl)binding).addMSinkConfig(MFileSinkConfig.class, getName());
				                if (0 != this.maxLogFileSize)
					                  mFileSinkConfig.setFileSizeLimit(this.maxLogFileSize);
				                if (0 != this.maxLogFileCnt)
					                  mFileSinkConfig.setNumFiles(this.maxLogFileCnt);
			              }
			              // Fault-tolerance settings are created only when the service
			              // configuration has none, so among several fault-tolerant bindings of
			              // one service the first one processed sets the intervals and weight.
			              if ((isFaultTolerant()) && (serviceConfiguration.getFaultToleranceConfig() == null))
			              {
				                FaultToleranceConfigImpl ftConfig = (FaultToleranceConfigImpl)serviceConfiguration.addFaultToleranceConfig(FaultToleranceConfigImpl.class);
					            ftConfig.setActivationInterval(this.activationInterval);
					            ftConfig.setHeartbeatInterval(this.ftHBInterval);
					            // The weight goes in as the raw string here, unlike the parsed
					            // integer given to the container binding.
					            ftConfig.setWeight(this.ftWeight);
			              } 
		      } else{
		    	  throw new NotFoundException("Expected binding is missing for container: " + containerConfiguration.getName());
		      }
	  }
	  /**
	   * Walks the Assoc by position and resolves only entries whose type is a global name. Other
	   * entry types, and names the context cannot resolve, are skipped, so the iterator can yield
	   * fewer models than processModels has entries.
	   */
	  private static Iterator resolveProcessModels(Assoc processModels, MapperContext context){
		      ArrayList models = new ArrayList();
		      for (int i = 0; i < processModels.size(); i++)
		      {
		    	  AssocPair pair = processModels.getNth(i);
		    	  if (pair.getType().equals(AssocPair.globalNameName))
		    	  {
		    		  Assoc model = context.get((GlobalName)pair.getValue());
		    		  if (null != model)
		    			  models.add(model);
			              }
		      }
		      return models.iterator();
	  }

	  ArrayList processes = new ArrayList();
	  int threadCount;
	  boolean verboseTraceOnStartup;
	  int maxLogFileSize;
	  int maxLogFileCnt;
	  /**
	   * Name of the checkpoint JDBC shared resource; null or empty turns off shared-resource
	   * checkpoint storage in both toXML and loadPof.
	   */
	  String logJDBCConnection=null;
	  boolean faultTolerant;
	  boolean isMaster;
	  String masterFTName=null;
	  String ftWeight;
	  int ftHBInterval;
	  int activationInterval;
	  int activationDelay;
	  int memberWeight;
	  boolean copyConfFromMaster;

}
