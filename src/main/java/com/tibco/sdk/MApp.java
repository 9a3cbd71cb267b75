package com.tibco.sdk;

import com.tibco.infra.repository.RepoClient;
import com.tibco.sdk.amx.AmxMessageConverter;
import com.tibco.sdk.amx.AmxRegistry;
import com.tibco.sdk.amx.Envelope;
import com.tibco.sdk.amx.ReplyEvent;
import com.tibco.sdk.amx.ReplySink;
import com.tibco.sdk.amx.RpcSubscriber;
import com.tibco.sdk.events.MAdvisory;
import com.tibco.sdk.events.MAdvisoryListener;
import com.tibco.sdk.events.MEvent;
import com.tibco.sdk.events.MRvSslConnectionSpec;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.hawk.MHawkMethod;
import com.tibco.sdk.hawk.MHawkRegistry;
import com.tibco.sdk.internal.SessionConfig;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.serializer.ConfigDeserializer;
import com.tibco.sdk.tools.MGUID;
import com.tibco.sdk.tools.MTrace;
import com.tibco.tibrv.TibrvQueueGroup;

/**
 * Abstract application base that picks an AdapterBase by app type and forwards nearly every call
 * to it, while subclasses supply onInitialization and onTermination. The constructor also
 * publishes the object as the static instance and, inside a service unit, registers it with
 * AmxRegistry. The usual order is construct, start, dispatch with nextEvent, then stop; stop
 * disposes the impl and clears m_appImpl, so delegating methods must not be called afterwards. A
 * reference count, guarded by the object's lock, is kept for callers to acquire and release.
 */
public abstract class MApp {
	public static final String PROCESS_ID = "application.processid";
	
    public static boolean initialized = false; 
    
    public static boolean keepAlive = false;
    
    static final String CLIENT_VAR_APP_NAME = "AppName";
    static final String CLIENT_VAR_INSTANCE_ID = "InstanceId";
            
	public static final int DEFAULT_APP	= 1;
	public static final int THIN_APP	= 2;
	
	/**
	 * Last MApp constructed; getInstance returns null until a constructor has run, and a later
	 * construction replaces an earlier one.
	 */
	private static MApp instance = null;
	public static MApp getInstance() {
		return instance;
	}
	
	/**
	 * release does not stop at zero, so an unmatched release makes the count negative.
	 */
	private long refCount = 0;
	
	public synchronized void acquire() {
		refCount++;
	}
	
	public synchronized void release() {
		refCount--;
	}
	
	public synchronized long getRefCount() {
		return refCount;
	}
	 
	/**
	 * Requires a live impl; calling it after disposeImpl or for an unrecognised app type
	 * dereferences a null field.
	 */
	public void initImpl() throws MException {
		m_appImpl.openRendezvous();
	}
	
	public void disposeImpl() throws MException {
		// The null check lets disposeImpl run again after stop without error; the field is cleared
		// either way.
		if (m_appImpl != null) {
			m_appImpl.cleanup();
		}
		m_appImpl = null;
	}
	
	static {
		// Read once at class load; any exception, such as a SecurityException, leaves fileEncoding
		// null until setFileEncoding is called. The field declaration below has no initializer, so
		// it does not overwrite this value.
		try {
			fileEncoding = System.getProperty("file.encoding");
		} catch (Exception e) {			
		}
	}
	private static String fileEncoding;

	public static String getFileEncoding() {
		return fileEncoding;
	}

	public static void setFileEncoding(String encoding) {
		fileEncoding = encoding;
	}

	/********************************************************
	 ********************     PROTECTED    ******************
	 ********************************************************/

    protected MApp(MAppProperties props)
    {
     	// Defaults to DEFAULT_APP, which builds an MDefaultAppImpl.
     	this(props, DEFAULT_APP);
    } 
    
    protected MApp(MAppProperties props, int appType)
    {
        // Set before the impl is built, so the impl constructor already sees this object through
        // getInstance.
        instance = this;
      	// An appType other than DEFAULT_APP or THIN_APP leaves m_appImpl null.
      	if (appType == DEFAULT_APP)
      		m_appImpl = new MDefaultAppImpl(this,props);
      	else if(appType == THIN_APP)
      		m_appImpl = new AppStarter(this,props);
     	
      	/*
     	 * Register ourselves with the AmxRegistry if we are a component.
    	 */
        String suName = props.get("serviceUnitName");
    	String compName = props.get("componentname");

    	// Only apps with a serviceUnitName register; the key joins the two names with an
    	// underscore, so serviceUnitName su1 and componentname comp give su1_comp, and a missing
    	// componentname gives su1_null.
    	if (suName != null) {
    		String fullName = suName.concat("_" + compName);
    		AmxRegistry.getInstance().registerApp(fullName, this);
    	}
    } // MApp

	
    protected abstract void onInitialization() throws MException;

    protected abstract void onTermination() throws MException;

	public final void start() throws MException
	{
		this.m_appImpl.start(true);
	}

    public final void start(boolean userThread) throws MException
    {
        this.m_appImpl.start(userThread);
    }
	
    public final void stop() throws MException
    {
        // Terminate runs while the impl is still referenced; disposeImpl then cleans it up and
        // drops it.
        this.m_appImpl.terminate();
        this.disposeImpl();
    }
	
    public boolean nextEvent(long timeout) throws MException
    {
    	return this.m_appImpl.dispatchEvents(timeout);
    }
    
	public MGUID newGUID() {
		return m_appImpl.newGUID();
	}

	public MTrace getTrace() {
		return m_appImpl.getTrace();
	}
	
	public MAppProperties getAppParameters() {
		return m_appImpl.getAppProperties();
	}

	public MAdvisory getAdvisory() {
		return m_appImpl.getAdvisory();
	}

	public MAdvisoryListener getAdvisoryListener() {
		return m_appImpl.getAdvisoryListener();
	}

	public void setAdvisoryListener(MAdvisoryListener listener)
	throws MException {
		m_appImpl.setAdvisoryListener(listener);
	}

	public MClassRegistry getClassRegistry() {
		return m_appImpl.getClassRegistry();
	}

	public MHawkRegistry getHawkRegistry() {
		return m_appImpl.getHawkRegistry();
	}

	public MComponentRegistry getComponentRegistry() {
		return m_appImpl.getComponentRegistry();
	}

	public MComponent getComponentByName(String name) {
		return m_appImpl.getComponent(name);
	}

	public MProperties getConfigProperties() {
		return m_appImpl.getProperties();
	}
	
	public MPropertiesRegistry getPropertiesRegistry() {
		return m_appImpl.getPropertiesRegistry();
	}
	
	public void setRvSslSpec(MRvSslConnectionSpec sslSpec) {
		m_appImpl.setSslConnectionSpec(sslSpec);
	}
	public MRvSslConnectionSpec getRvSslSpec(){
		return m_appImpl.getSslConnectionSpec();
	}
	
    public boolean registerHawkRegistry(MHawkRegistry registry) throws MException
    {
        return this.m_appImpl.startHawk(registry);
    }

	public void setupPropertiesRegistry(RepoClient repoClient) throws MException {
		m_appImpl.initProperties(repoClient);
	}

	public void setupClassRegistry(MPropertiesRegistry propertiesRegistry) throws MException {
		m_appImpl.initClassRegistry(propertiesRegistry);
	}
	
	public MHostInfo getHostInfo() {
		return m_appImpl.getHostInfo();
	}

	public void setHostInfo(MHostInfo newInfo) {
		m_appImpl.setHostInfo(newInfo);
	}

	public MAdapterServiceInfo getAdapterServiceInfo() {
		return m_appImpl.getAdapterServiceInfo();
	}

	public void setAdapterServiceInfo(MAdapterServiceInfo newInfo) {
		m_appImpl.setAdapterServiceInfo(newInfo);
	}
		
	public SessionConfig getSettings() {
		return m_appImpl.getAdapterConfig();
	}

	public void setSettings(SessionConfig config) {
		m_appImpl.setAdapterConfig(config);
	}	

	public ConfigDeserializer getSerializer() {
		return m_appImpl.getSerializer();
	}

	public TibrvQueueGroup getQueueGroup() {
		return m_appImpl.getQueueGroup();
	}
	
	public void setSession(MSession session){
		m_appImpl.addSession(session);
	}

	public void setSecondarySession(MSession session){
		m_appImpl.removeSession(session);
	}
	
	public void resetImpl(){
		m_appImpl.ensureSerializer();
    }
	
	public void addMethodToClassMicroAgent (MHawkMethod method) throws MException
	{
		m_appImpl.addHawkMethod(method);
	}

	/* Local Configuration */
	public String[][] getGlobalVariables() throws MException
	{
		// Global variables come from the impl's property table, while getClientVariables below
		// uses its full table and getClientVariable the config properties.
		return m_appImpl.getPropertyTable();
	}
	
	public String getGlobalVariable(String key) throws MException
	{
		return m_appImpl.getProperty(key);
	}
	
	public String[][] getClientVariables()
	{
		return m_appImpl.getAllPropertyTable();
	}
	
	public String getClientVariable(String key) throws MException
	{
		return m_appImpl.getConfigProperty(key);
	}
    public void setActive(boolean active)
    {
       // The active state is stored as the impl's dirty flag, read back by isActive.
       m_appImpl.markDirty(active);
    }
    
	public boolean isActive()
    {
       return m_appImpl.isDirty();
    }
	
	public Envelope fetchConsumerEvent(String subject, Envelope reply, String topic, ReplySink replySink) {
		
		RpcSubscriber amxConsumer = m_appImpl.getComponentRegistry().getAmxConsumer(subject);
		MEvent e = null;
		// Without a consumer for the subject, e stays null and the instanceof check below fails,
		// so the method returns null.
		if (amxConsumer != null) {
			e = amxConsumer.onMessage(reply, topic, replySink);
		}
		// Only a ReplyEvent yields an Envelope; any other event, or a conversion MException, which
		// is printed, ends in null.
		if (e instanceof ReplyEvent) {
			try {
				return AmxMessageConverter.toMessage(((ReplyEvent) e).getReply());
			} catch (MException e1) {
				e1.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Null after disposeImpl or when the constructor got an unrecognised appType.
	 */
	AdapterBase  m_appImpl;

}
