/*
 * Models one container process inside a deployment configuration as a storable entity. Its setters
 * change persisted JVM, account, classpath and tracing fields, and the int and boolean setters
 * call markForStorage only when the value actually differs. The deployment configuration that is
 * the entity-store parent is the hub: bindings are found by scanning its service configurations
 * for bindings whose OS process equals this container, and enablement, deployability, status and
 * start/stop all derive from that list. Status is layered: getComponentDeploymentStatus looks at
 * this container alone, computeDeploymentStatus cascades into bindings, and getDeployedStatus
 * walks the active deployment's recorded machine and container statuses.
 */
package com.tibco.pof.admindomain.impl;

import COM.TIBCO.hawk.jshma.plugin.HawkConsoleException;
import COM.TIBCO.hawk.talon.MicroAgentException;

import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.ApplicationDeploymentStatus;
import com.tibco.pof.admindomain.ComponentSoftware;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.ContainerDeploymentStatus;
import com.tibco.pof.admindomain.ContainerRuntimeConfiguration;
import com.tibco.pof.admindomain.ContainerSoftware;
import com.tibco.pof.admindomain.Deployment;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.DeploymentStatus;
import com.tibco.pof.admindomain.MachineDeploymentStatus;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.Product;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.build.MutableContainerConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceContainerBinding;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.TransientEntityReference;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.log.Logger;
import com.tibco.pof.log.LoggerProvider;
import com.tibco.pof.log.MFileSinkConfig;
import com.tibco.pof.log.MSinkConfig;
import com.tibco.pof.template.StringTemplateBuilder;
import com.tibco.pof.template.escape.EscapeHandler;
import com.tibco.pof.template.escape.HawkMicroagentNameEscapeHandler;
import com.tibco.pof.util.ConvertText;
import com.tibco.sdk.tools.MTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts both as the mutable container configuration and as its own DeploymentStatus source. The
 * transient fields are caches, not part of the stored configuration.
 */
public class ContainerConfigurationImpl extends OSProcessImpl
        implements MutableContainerConfiguration, DeploymentStatus {
    /**
     * Sink name that getFileSink prefers over any other file sink child.
     */
    static final String TRACING_SINK_ENTITY_NAME = "tracing";
    /**
     * Startup type, "automatic" until setStartupType changes it.
     */
    protected String _activation = "automatic";
    /**
     * Set by markForDeletion for a deployed container. While true, onStore skips every integrity
     * check and getComponentDeploymentStatus reports DEPLOYABLE_DELETE for enabled containers.
     */
    protected boolean mMarkedForDeletion = false;
    protected boolean mCreateNTService = false;
    /**
     * Remembers the runtime configuration that getLoggerProvider found with a configured logger,
     * so later calls skip the lookup chain.
     */
    private transient TransientEntityReference runtimeConfigurationRef = new TransientEntityReference();
    protected String mLogonAsWindowsAccount = null;


    /**
     * Stored inverted: isTraceFileEnabled returns its negation, so the default true means trace
     * files are off.
     */
    protected boolean mTracingDisabled = true;
    /**
     * Filled once by getBeans and then reused as is; later changes to the container software are
     * not reflected in it.
     */
    private transient List beans = null;
    /**
     * Result of getApplicationInfo, computed on first call and reused afterwards.
     */
    private transient String cachedApplicationInfo = null;

    protected String mOwner = null;
    protected String mLogin = null;
    /**
     * Holds the password in the form produced by ConvertText.convertTo; getPassword converts it
     * back.
     */
    protected String mPassword = null;
    /**
     * JVM sizing and thread-count defaults, kept until the matching setters replace them.
     */
    protected int mInitialJVMHeapSize = 32;
    protected int mMaximumJVMHeapSize = 256;
    protected int mJVMThreadStackSize = 256;
    protected int mThreadCount = 8;
    /**
     * Both reset-failure settings start at 0 until set.
     */
    protected int mResetFailureCount;
    protected int mResetFailureInterval;
    protected String mJVMType;

    protected boolean mStartOnBoot;


    /**
     * Class path fragments; both stay null until set.
     */
    protected String mPrependToClassPath;
    protected String mAppendToClassPath;


    /**
     * the name this container configuration was last deployed with.
     */
    protected String mLastDeployedName = null;
    /**
     * set to true together with {@link #mMarkedForDeletion} when this container is already deployed, so that it
     * is only flagged for deletion on the next revision instead of being deleted right away.
     */
    protected boolean mAlreadyMarkedForDeletion = false;


    /**
     * deployment status recorded by {@link #setLastDeploymentStatus(Map)}; 0 means none has been recorded
     */
    protected int mLastDeploymentStatus = 0;


    /**
     * Compares before assigning, so storage is marked only on a real change. The other primitive
     * setters below follow the same order.
     */
    @Override
	public void setCreateNTService(boolean value) {
        if (mCreateNTService != value) {
            markForStorage();
        }
        mCreateNTService = value;
    }

    @Override
	public boolean getCreateNTService() {
        return mCreateNTService;
    }

    @Override
	public int getJVMThreadStackSize() {
        return mJVMThreadStackSize;
    }

    @Override
	public int getThreadCount() {
        return mThreadCount;
    }

    @Override
	public void setJVMThreadStackSize(int stackSize) {
        if (mJVMThreadStackSize != stackSize) {
            markForStorage();
        }
        mJVMThreadStackSize = stackSize;
    }

    @Override
	public void setThreadCount(int threadCount) {
        if (mThreadCount != threadCount) {
            markForStorage();
        }
        mThreadCount = threadCount;
    }

    @Override
	public int getInitialJVMHeapSize() {
        return mInitialJVMHeapSize;
    }

    @Override
	public void setInitialJVMHeapSize(int value) {
        if (mInitialJVMHeapSize != value) {
            markForStorage();
        }
        mInitialJVMHeapSize = value;
    }

    @Override
	public int getMaximumJVMHeapSize() {
        return mMaximumJVMHeapSize;
    }

    @Override
	public void setMaximumJVMHeapSize(int value) {
        if (mMaximumJVMHeapSize != value) {
            markForStorage();
        }
        mMaximumJVMHeapSize = value;
    }

    /**
     * Gets the type of entity that this class represents
     * @return target entity as a Class object
     */
    @Override
	public final Class getEntityType() {
        // Declared final, so every subclass also reports OSProcess as its entity type.
        return OSProcess.class;
    }

    @Override
	public String getStartupType() {
        return _activation;
    }

    @Override
	public void setStartupType(String value) {
        // The old value is passed to maybeMarkForStorage before it is overwritten. The string
        // setters below use the same order.
        maybeMarkForStorage(_activation, value);
        _activation = value;
    }

    @Override
	public void setOwner(final String newOwnerId) {
        maybeMarkForStorage(mOwner, newOwnerId);
        mOwner = newOwnerId;
    }

    @Override
	public void setLogin(final String login) {
        maybeMarkForStorage(mLogin, login);
        mLogin = login;
    }

    /**
     * A null or empty array clears the password, marking storage only if one was set. Otherwise
     * the new value is compared with the converted-back current one: an equal value returns
     * without touching storage, and a different one is converted and stored.
     */
    @Override
	public void setPassword(final char[] password) {
        if (password != null && password.length != 0) {
            try {
                if (mPassword == null) {
                    markForStorage();
                }
                else {
                    if (Arrays.equals(ConvertText.convertFrom(mPassword), password)) {
                        return;
                    }
                }
                mPassword = ConvertText.convertTo(password);
                this.markForStorage();
            }
            catch (Exception e) {
                getLogger().debug("errorRole", getLogCategory(),
                        Logger.getExceptionStackTrace(e), null);
                mPassword = new String(password);
            }
        }
        else {
            if (mPassword != null) {
                markForStorage();
            }
            mPassword = null;
        }
    }

    /**
     * Checks are tried in order and the first match wins. For example, a disabled container whose
     * deployed copy reports STATUS_SUCCESS yields DEPLOYABLE_DISABLED_DELETE, while one with no
     * deployed copy yields DISABLED.
     */
    @Override
	public int getComponentDeploymentStatus() {
        if (!isEnabled()) {
            ContainerConfiguration depCC = getDeployedContainerConfiguration();
            if (depCC != null && depCC.getDeployedStatus() == STATUS_SUCCESS) {
                return DEPLOYABLE_DISABLED_DELETE;
            }
            return DISABLED;
        }

        // Checked after enablement, so a disabled container reports a disabled state even when
        // flagged for deletion.
        if (isMarkedForDeletionOnNextRevision()) {
            // this is not a real deployment state. It is just an indication on next revision the container will be deleted
            return DEPLOYABLE_DELETE;
        }

        // isDeployable also returns false for a missing container software. Here the same case is
        // reported as a delete.
        ContainerSoftware cs = getContainerSoftware();
        if (cs == null) {
            //see #isDeployable. Regardless, this is not a legal state
            return DEPLOYABLE_DELETE;
        }


        // Only software that cannot run empty needs bindings. With no bindings at all the result
        // is NEEDS_BINDING; with bindings but none deployable it is NEEDS_CONFIGURATION.
        if (!cs.getSupportsEmptyContainer()) {
            if (getServiceContainerBindings().size() == 0) {
                return NEEDS_BINDING;
            }

            if (getDeployableServiceContainerBindings().size() == 0) {
                return NEEDS_CONFIGURATION;
            }
        }

        ContainerConfiguration depCC = getDeployedContainerConfiguration();
        // Both a deployed copy and a deployed application are required. Otherwise control falls
        // through to DEPLOYABLE_NEW.
        if (depCC != null && getDeploymentConfiguration().getApplicationConfiguration().isDeployed()) {
            //look for differences before deferring to SCBs' statuses
            if (diff(depCC)) {
                return DEPLOYABLE_CONFIG_UPDATE;
            }
            // When the deployed copy did not succeed, the bindings are scanned for a deployed
            // service configuration in one of the listed states. If every binding lacks a service
            // configuration or a deployed copy, the flag stays false and the last deploy is
            // reported as failed.
            if (getDeployedContainerConfiguration() != null && getDeployedContainerConfiguration().getDeployedStatus() != STATUS_SUCCESS) {
                boolean foundDeployableSC = false;
                for (Iterator iter = getServiceContainerBindings().iterator(); iter.hasNext();) {
                    ServiceContainerBinding scb = (ServiceContainerBinding) iter.next();
                    ServiceConfiguration sc = scb.getServiceConfiguration();
                    if (sc == null) {
                        continue;
                    }
                    ServiceConfiguration dsc = sc.getDeployedServiceConfiguration();
                    if (dsc == null) {
                        continue;
                    }
                    int dsStatus = dsc.getDeployedStatus();
                    if (dsStatus == STATUS_DEPLOYING || dsStatus == STATUS_UNDEPLOYING || dsStatus == STATUS_SUCCESS || dsStatus == STATUS_UNDEPLOYED
                            || dsStatus == STATUS_NOT_DEPLOYED) {
                        //at least one deployed service configuration was found in one of these states
                        foundDeployableSC = true;
                        break;
                    }
                }
                if (!foundDeployableSC) {
                    return DEPLOYABLE_NEW_LAST_DEPLOY_FAILED;
                }
                return IN_SYNC;
            }
            return IN_SYNC;
        }

        return DEPLOYABLE_NEW;
    }

    /**
     * A recorded status of 0 means none was recorded, so the live status is computed instead.
     */
    @Override
	public int getLastDeploymentStatus() {
        return (mLastDeploymentStatus == 0) ? getDeploymentStatus() : mLastDeploymentStatus;
    }


    /**
     * Computes the status with the recorded binding statuses taken into account. The field is
     * stored and marked for storage only when the result differs from the current one.
     */
    @Override
	public void setLastDeploymentStatus(Map lastServiceConfigurationStatuses) {
        int status = computeDeploymentStatus(lastServiceConfigurationStatuses);
        if (status != mLastDeploymentStatus) {
            mLastDeploymentStatus = status;
            markForStorage();
        }
    }


    /**
     * A map entry keyed by the deployable object itself wins. A missing map, a missing key or a
     * null value falls back to that object's live component status.
     */
    private int resolveComponentDeploymentStatus(DeploymentStatus deployableObj, Map lastServiceConfigurationStatuses) {
        Integer integer = null;
        if (lastServiceConfigurationStatuses != null && (integer = (Integer) lastServiceConfigurationStatuses.get(deployableObj)) != null) {
            return integer.intValue();
        }
        else {
            return deployableObj.getComponentDeploymentStatus();
        }
    }


    @Override
	public int getDeploymentStatus() {
        return computeDeploymentStatus(null);
    }

    /**
     * Computes the deployment status of this container, using the recorded statuses of the given map where present
     * and cascading one level into the service container bindings while the container status is 7.
     * @param lastServiceConfigurationStatuses recorded statuses keyed by deployable object, may be null
     * @return the computed deployment status
     */
    private int computeDeploymentStatus(Map lastServiceConfigurationStatuses) {
        // The container's own status comes first; the bindings are consulted only when it is
        // IN_SYNC.
        int status = resolveComponentDeploymentStatus(this, lastServiceConfigurationStatuses);
        try {
            if (status == IN_SYNC) {
                // The loop stops at the first binding that is not in sync, and that binding's
                // status becomes the result. For example, with bindings A in sync and B needing a
                // config update, B's status is returned and any later bindings are not checked.
                for (Iterator iter = getServiceContainerBindings().iterator();
                        status == IN_SYNC && iter.hasNext();) {
                    ServiceContainerBinding curScb = (ServiceContainerBinding) iter.next();
                    // A binding present in the map contributes its recorded last status; any other
                    // binding contributes its live status.
                    if (lastServiceConfigurationStatuses != null && lastServiceConfigurationStatuses.containsKey(curScb)) {
                        status = curScb.getLastDeploymentStatus();
                    }
                    else {
                        status = curScb.getDeploymentStatus();
                    }
                }
            }
        }
        finally {
            // Sits in finally, so the debug line is written even when a binding lookup throws. The
            // role check avoids building the message when debug logging is off.
            if (getLogger().isRoleActive("debugRole")) {
                getLogger().debug("debugRole", getLogCategory(),
                        "App " + getDeploymentConfiguration().getApplicationConfiguration().getDeploymentName() +
                        " container " + this + " has deployment status " + getDisplayableDeploymentStatus(status, Locale.getDefault()), null
                );
            }

        }
        return status;
    }

    /**
     * Builds a new list on each call by scanning every binding of every service configuration of
     * the parent. The result follows service-configuration order, and it is empty when there is no
     * parent.
     */
    @Override
	public List getServiceContainerBindings() {
        List res = new ArrayList();
        if (getDeploymentConfiguration() == null) {
            return res;
        }
        for (Iterator iter = getDeploymentConfiguration().getServiceConfigurations().iterator();
                iter.hasNext();) {
            ServiceConfiguration sc = (ServiceConfiguration) iter.next();
            for (Iterator scbIter = sc.getServiceContainerBindings().iterator();
                    scbIter.hasNext();) {
                ServiceContainerBinding scb = (ServiceContainerBinding) scbIter.next();
                // Bindings are matched by equality of their OS process with this container.
                if (this.equals(scb.getOSProcess())) {
                    res.add(scb);
                }
            }
        }
        return res;
    }

    @Override
	public DeploymentConfiguration getDeploymentConfiguration() {
        // The cast assumes the store parent is a DeploymentConfiguration, which onStore checks
        // before storing.
        return (DeploymentConfiguration) this.getEntityStoreParent();
    }


    @Override
	public void setName(String name) {
        // The name is escaped for use as a microagent name before the superclass stores it.
        super.setName(new HawkMicroagentNameEscapeHandler().escape(name));
    }

    /**
     * Callback function called just before this entity is committed/stored.
     * Performs integrity check to ensure that this entity has a parent container.
     *
     * @param context the context of the commit operation
     * @throws EntityInvalidSyntaxException
     * @throws EntityLockedException
     */
    @Override
	public void onStore(Entity context)
            throws EntityInvalidSyntaxException, EntityLockedException {
        // A container flagged for deletion also skips the superclass onStore checks.
        if (isMarkedForDeletionOnNextRevision()) {
            //no integrity checks for a container that is marked for deletion
            return;
        }
        super.onStore(context);
        // A missing parent and a parent of the wrong type both raise POF-12035. The arguments are
        // the expected types and, for the second case, the actual parent type.
        if (getEntityStoreParent() == null) {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12035",
                    new String[] {OSProcess.class.getName(), DeploymentConfiguration.class.getName(), EntityDomain.class.getName()});
        }
        if (getEntityStoreParent().getEntityType() != DeploymentConfiguration.class) {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12035",
                    new String[] {OSProcess.class.getName(), DeploymentConfiguration.class.getName(), getEntityStoreParent().getEntityType().getName()});
        }
        ContainerSoftware cs = getContainerSoftware();
        if (cs == null) {
            // Unlike the other checks, a missing container software raises an unchecked exception.
            throw new IllegalArgumentException("Please specify a ContainerSoftware implementation for Container " + toStringInstance());
        }
        for (Iterator iter = getDeploymentConfiguration().getContainerConfigurations().iterator();
                iter.hasNext();) {
            ContainerConfiguration curEntry = (ContainerConfiguration) iter.next();
            // Names must be unique among the sibling containers of the same deployment
            // configuration. The equals test keeps this container from matching itself.
            if (curEntry.getName().equals(getName()) && !curEntry.equals(this)) {
                throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12080", new String[] {getName()});
            }
        }
        final EscapeHandler microagentNameEscapeHandler = new HawkMicroagentNameEscapeHandler();

        // When the software supports remote management, names that would need escaping are
        // rejected with the same code as duplicates. Names starting with the fixed prefix are
        // exempt.
        if (cs.isRemoteMgmtSupported() && !getName().startsWith("TIBCO Administrator")
                && microagentNameEscapeHandler.requiresEscape(getName()))
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12080",
                    new String[] {getName()});

    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * callback invoked by the entity store layer when this entity is removed. Marks the service container
     * bindings of this container for deletion.
     *
     * @param context the context of the erase operation
     * @throws EntityInvalidSyntaxException
     * @throws EntityLockedException
     */
    @Override
	public void onRemove(Entity context) throws EntityInvalidSyntaxException, EntityLockedException {
        // The superclass removal runs first, then every binding currently attached to this
        // container is marked for deletion.
        super.onRemove(context);
        for (Iterator iter = getServiceContainerBindings().iterator();
                iter.hasNext();) {
            MutableServiceContainerBinding scb = (MutableServiceContainerBinding) iter.next();
            scb.markForDeletion();
        }
    }

    /**
     * Returns the first binding, in binding order, whose product has the given type. Bindings
     * without a product are skipped, and the method throws rather than returning null when nothing
     * matches.
     */
    @Override
	public ServiceContainerBinding getServiceContainerBindingByProduct(String productType) throws EntityNotFoundException {
        List serviceContainerBindings = getServiceContainerBindings();
        for (int i = 0; i < serviceContainerBindings.size(); i++) {
            ServiceContainerBinding currentServiceContainerBinding = (ServiceContainerBinding) serviceContainerBindings.get(
                    i);
            final Product prod = currentServiceContainerBinding.getProduct();
            if (prod != null && prod.getType().equals(productType)) {
                return currentServiceContainerBinding;
            }
        }
        throw new EntityNotFoundException(getDomain().getDefaultAuthenticationContext().getLocale(),
                "Could not find ServiceContainerBinding with type of Product \"" + productType + " associated with Container " + getName());
    }

    @Override
	public ContainerSoftware getContainerSoftware() {
        // The reference is looked up under the ComponentSoftware type and cast to
        // ContainerSoftware.
        return (ContainerSoftware) getReference(ComponentSoftware.class);
    }


    @Override
	public void setContainerSoftware(ContainerSoftware containerSoftware) {
        setReference(containerSoftware);
    }


    @Override
	public InstrumentCollection getInstrumentCollection() {
        return getDomain().getInstrumentCollection();
    }

    @Override
	public boolean isMarkedForDeletionOnNextRevision() {
        return mMarkedForDeletion;
    }

    @Override
	public boolean isConfigurationNeeded() {
        return false;
    }

    @Override
	public LoggerProvider getLoggerProvider() {

        // The cached runtime configuration is tried first.
        LoggerProvider crConfig = (LoggerProvider) this.runtimeConfigurationRef.getEntity();
        if (crConfig == null) {
            crConfig = this.getContainerRuntimeConfiguration();
            // A runtime configuration without a configured logger is not cached. A new default
            // provider is returned instead, so the lookup repeats on the next call.
            if (crConfig == null || !crConfig.isLoggerConfigured()) {
                return new DefaultLoggerProvider();
            }
            this.runtimeConfigurationRef.setEntity((ContainerRuntimeConfiguration) crConfig);
            return crConfig;
        }
        else {
            return crConfig;
        }
    }

    /**
     * Falls back to the global logger and always reports itself as configured.
     */
    private class DefaultLoggerProvider implements LoggerProvider {

        /* (non-Javadoc)
         * @see com.tibco.pof.log.LoggerProvider#getLogger()
         */
        @Override
		public MTrace getLogger() {
            return Logger.getLogger();
        }

        /* (non-Javadoc)
         * @see com.tibco.pof.log.LoggerProvider#isLoggerConfigured()
         */
        @Override
		public boolean isLoggerConfigured() {
            return true;
        }
    }

    @Override
	public String getApplicationInfo() {
        if (this.cachedApplicationInfo == null) {
            // The template fields are filled from the bean list that getBeans builds. The result
            // is cached for this object's lifetime.
            this.cachedApplicationInfo = StringTemplateBuilder.toString(
                    "%%AdminDomain.Attribute(Name)%%=>%%Machine.Attribute(Name)%%=>%%ContainerConfiguration.Attribute(Name)%%=>%%ServiceConfiguration.Attribute(Name)%%",
                    getBeans());
        }
        return this.cachedApplicationInfo;
    }

    @Override
	public String getOwner() {
        return mOwner;
    }

    @Override
	public String getLogin() {
        return mLogin;
    }

    @Override
	public char[] getPassword() {
        // Converts the stored form back to characters. If the conversion throws, the stored
        // string's characters are returned as they are.
        try {
            return (ConvertText.convertFrom(mPassword));
        }
        catch (Exception ex) {
            getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(ex), null);
            return mPassword.toCharArray();
        }
    }

    public boolean emptyContainerSupported() {
        // Reports false when no container software is set.
        ContainerSoftware cs = getContainerSoftware();
        return (cs != null && cs.getSupportsEmptyContainer());
    }


    @Override
	public ContainerRuntimeConfiguration getContainerRuntimeConfiguration() {
        // Follows deployment configuration, then application configuration, then active
        // deployment, then the runtime configuration for this container. Any missing link yields
        // null.
        DeploymentConfiguration dc = this.getDeploymentConfiguration();
        if (dc == null) {
            return null;
        }

        ApplicationConfiguration ac = dc.getApplicationConfiguration();
        if (ac == null) {
            return null;
        }

        Deployment deploymentRevision = ac.getActiveDeployment();
        if (deploymentRevision != null) {
            return deploymentRevision.getContainerRuntimeConfiguration(this);
        }

        return null;
    }


    @Override
    public List getBeans() {
        // Built on first use in the fixed order domain, machine, product, feature, container
        // software, this. It requires container software with a feature and a product, since each
        // step dereferences the one before.
        if (this.beans == null) {
            List list = new ArrayList();
            list.add(getDomain());
            list.add(getContainerSoftware().getFeature().getProduct().getMachine());
            list.add(getContainerSoftware().getFeature().getProduct());
            list.add(getContainerSoftware().getFeature());
            list.add(getContainerSoftware());
            list.add(this);
            this.beans = list;
            return this.beans;
        }
        else {
            return this.beans;
        }
    }

    @Override
	public int getResetFailureCount() {
        return this.mResetFailureCount;
    }

    @Override
	public void setResetFailureCount(final int resetFailureCount) {
        if (mResetFailureCount != resetFailureCount) {
            this.markForStorage();
        }
        mResetFailureCount = resetFailureCount;
    }

    @Override
	public int getResetFailureInterval() {
        return this.mResetFailureInterval;
    }

    @Override
	public void setResetFailureInterval(final int resetFailureInterval) {
        if (mResetFailureInterval != resetFailureInterval) {
            this.markForStorage();
        }
        mResetFailureInterval = resetFailureInterval;
    }

    @Override
	public String getJVMType() {
        return this.mJVMType;
    }


    @Override
	public void setLogonAsWindowsAccount(String account) {
        maybeMarkForStorage(mLogonAsWindowsAccount, account);
        mLogonAsWindowsAccount = account;
    }

    @Override
	public String[] getWindowsAccounts() {
        return new String[] {"Sample account-TBC"};
    }

    @Override
	public String getLogonAsWindowsAccount() {
        return mLogonAsWindowsAccount;
    }

    @Override
	public String[] getJVMTypes() {
        return new String[] {"Classic"};
    }

    @Override
	public void setJVMType(String jvmType) {
        maybeMarkForStorage(mJVMType, jvmType);
        mJVMType = jvmType;
    }

    @Override
	public boolean getStartOnBoot() {
        return mStartOnBoot;
    }

    @Override
	public Collection getServiceConfigurations() {
        // The map's key set removes duplicate service configurations reached through several
        // bindings. Its order is not the binding order.
        Map resultMap = new HashMap();
        for (Iterator iter = getServiceContainerBindings().iterator();
                iter.hasNext();) {
            ServiceContainerBinding element = (ServiceContainerBinding) iter.next();
            final ServiceConfiguration serviceConfiguration = element.getServiceConfiguration();
            resultMap.put(serviceConfiguration, null);
        }
        return resultMap.keySet();
    }


    @Override
	public MFileSinkConfig getFileSink() {
        // Searches only the MSinkConfig children of this entity.
        return getFileSink(getChildren(MSinkConfig.class));
    }

    /**
     * The file sink among the given sink children that is named as the tracing sink, else the first
     * file sink (such as the unnamed one the administrator model adds), and null when there is none.
     */
    static MFileSinkConfig getFileSink(Collection sinks) {
        MFileSinkConfig first = null;
        // For example, with children [console sink, file sink "a", file sink "tracing"] the last
        // one is returned; without "tracing", sink "a" is returned. Entries that are not file
        // sinks are skipped.
        for (Iterator iter = sinks.iterator();
                iter.hasNext();) {
            Object next = iter.next();
            if (!(next instanceof MFileSinkConfig)) {
                continue;
            }
            MFileSinkConfig entry = (MFileSinkConfig) next;
            if (TRACING_SINK_ENTITY_NAME.equals(entry.getName())) {
                return entry;
            }
            if (first == null) {
                first = entry;
            }
        }
        return first;
    }


    @Override
	public boolean isTraceFileEnabled() {
        return !mTracingDisabled;
    }

    @Override
	public void setTraceFileEnabled(final boolean isTraceFileEnabled) {
        // The disabled flag equals the requested enabled value exactly when the setting changes.
        // For example, disabled true and enabled true means tracing is turned on, so storage is
        // marked.
        if (mTracingDisabled == isTraceFileEnabled) {
            this.markForStorage();
        }
        mTracingDisabled = !isTraceFileEnabled;
    }

    @Override
	public boolean isEnabled() {
        // The container is enabled when it has no bindings or when at least one bound service
        // configuration is enabled.
        Iterator scbIter = getServiceContainerBindings().iterator();
        if (!scbIter.hasNext()) {
            //degenerate container with no service configurations attached. Assume user knows what it's doing
            return true;
        }
        while (scbIter.hasNext()) {
            ServiceContainerBinding curSCB = (ServiceContainerBinding) scbIter.next();
            ServiceConfiguration sc = curSCB.getServiceConfiguration();
            if (sc.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    @Override
	public void setStartOnBoot(boolean startOnBoot) {
        if (mStartOnBoot != startOnBoot) {
            this.markForStorage();
        }
        mStartOnBoot = startOnBoot;
    }


    @Override
	public String getPrependToClassPath() {
        return mPrependToClassPath;
    }


    @Override
	public void setPrependToClassPath(String prependToClassPath) {
        maybeMarkForStorage(mPrependToClassPath, prependToClassPath);
        mPrependToClassPath = prependToClassPath;
    }


    @Override
	public String getAppendToClassPath() {
        return mAppendToClassPath;
    }


    @Override
	public void setAppendToClassPath(String appendToClassPath) {
        maybeMarkForStorage(mAppendToClassPath, appendToClassPath);
        mAppendToClassPath = appendToClassPath;
    }


    @Override
	public List getDeployableServiceContainerBindings() {
        // A binding is deployable when its service configuration needs no configuration, is
        // enabled and is not flagged for deletion.
        List res = new ArrayList();
        for (Iterator iter = getServiceContainerBindings().iterator();
                iter.hasNext();) {
            ServiceContainerBinding element = (ServiceContainerBinding) iter.next();
            ServiceConfiguration sc = element.getServiceConfiguration();
            if (!sc.isConfigurationNeeded() && sc.isEnabled() &&
                    !sc.isMarkedForDeletionOnNextRevision()) {
                res.add(element);
            }
        }
        return res;
    }


    /**
     * Repeats the early checks of getComponentDeploymentStatus as a yes/no. Software that supports
     * empty containers is deployable even without deployable bindings.
     */
    @Override
	public boolean isDeployable() {
        if (isConfigurationNeeded() || !isEnabled() ||
                isMarkedForDeletionOnNextRevision()) {
            return false;
        }
        ContainerSoftware cs = getContainerSoftware();
        if (cs == null) {
            return false;
        }
        if (!cs.getSupportsEmptyContainer()) {
            if (getDeployableServiceContainerBindings().size() == 0) {
                return false;
            }
        }
        return true;
    }


    /**
     * A looser test than isDeployable that ignores the software and the bindings.
     */
    @Override
	public boolean couldBeDeployable() {
        if (!isEnabled() || isMarkedForDeletionOnNextRevision()) {
            return false;
        }
        return true;
    }

    @Override
	public ContainerConfiguration getDeployedContainerConfiguration() {
        // The deployed copy is reached through the active deployment's runtime configuration, so
        // it is null until something is deployed.
        ContainerRuntimeConfiguration crc = this.getContainerRuntimeConfiguration();
        if (crc == null) {
            return null;
        }
        return crc.getContainerConfiguration();
    }


    /**
     * Reads the active deployment's recorded statuses, falling back to STATUS_NOT_DEPLOYED when
     * any link of the chain is missing.
     */
    @Override
	public int getDeployedStatus() {
        if (!isEnabled()) {
            return STATUS_DISABLED;
        }

        ApplicationConfiguration ac = getDeploymentConfiguration().getApplicationConfiguration();
        if (null == ac) {
            return STATUS_NOT_DEPLOYED;
        }
        Deployment dr = ac.getActiveDeployment();

        if (dr == null) {
            return STATUS_NOT_DEPLOYED;
        }
        ApplicationDeploymentStatus ads = dr.getActiveApplicationDeploymentStatus();
        if (ads == null) {
            return STATUS_NOT_DEPLOYED;
        }

        boolean foundMds;
        foundMds = false;
        for (Iterator mdsIter = ads.getMachineDeploymentStatuses().iterator();
                mdsIter.hasNext();) {
            MachineDeploymentStatus mds = (MachineDeploymentStatus) mdsIter.next();
            // Any machine not yet called makes the whole result in progress, either undeploying or
            // deploying depending on the undeploy flag, before later machines are examined.
            if (!mds.hasBeenCalled()) {
                if (ads.getIsUndeploy()) {
                    return STATUS_UNDEPLOYING;
                }
                else {
                    return STATUS_DEPLOYING;
                }
            }
            for (Iterator cdsIter = mds.getContainerDeploymentStatuses().iterator();
                    cdsIter.hasNext();) {
                ContainerDeploymentStatus cds = (ContainerDeploymentStatus) cdsIter.next();
                // For this container's entry the checks run in order: container called, container
                // succeeded, bindings called, bindings succeeded. The first failing check decides
                // the status.
                if (cds.getOSProcess() != null && cds.getOSProcess().equals(this)) {
                    if (!cds.hasBeenCalled()) {
                        return STATUS_CONTAINER_NOT_CALLED;
                    }
                    if (!cds.hasCompletedSuccessfully()) {
                        return STATUS_CONTAINER_FAILURE;
                    }
                    if (!cds.haveChildrenBeenCalled()) {
                        return STATUS_BINDING_NOT_CALLED;
                    }
                    if (!cds.haveChildrenCompletedSuccessfully()) {
                        return STATUS_BINDING_FAILURE;
                    }
                    // The scan continues after a passing entry, so a later failing entry for this
                    // container on another machine still returns its failure.
                    foundMds = true;
                }
            }
        }
        // No entry for this container on any machine means it was not part of the deployment.
        if (!foundMds) {
            return STATUS_NOT_DEPLOYED;
        }
        return STATUS_SUCCESS;
    }


    @Override
	public String getDisplayableDeploymentStatus(int status, Locale locale) {
        return AbstractPlugInStatus.getDeploymentStatusText(status, locale);
    }


    @Override
	public String getDisplayableDeployedStatus(int status, Locale locale) {
        return AbstractPlugInStatus.getDeployedStatusText(status, locale);
    }


    /**
     * Uses the parent deployment configuration's name and requires the parent to be set.
     */
    protected String getDeploymentName() {
        return this.getDeploymentConfiguration().getName();
    }

    /**
     * A cascading call sets the flag and clears the already-flagged marker, so the no-argument
     * call below goes straight to the superclass deletion. For example, a deployed container is
     * flagged by markForDeletion(), ignored by a second markForDeletion(), and deleted by
     * markForDeletion(true).
     */
    @Override
	public void markForDeletion(boolean cascade) {
        if (cascade) {
            this.mMarkedForDeletion = true;
            this.mAlreadyMarkedForDeletion = false;
        }
        this.markForDeletion();
    }


    @Override
	public void markForDeletion() {
        // A container that was never deployed, or one flagged through a cascade, is deleted at
        // once through the superclass.
        if (mMarkedForDeletion || getDeployedContainerConfiguration() == null) {
            if (!mAlreadyMarkedForDeletion) {
                super.markForDeletion();
            }
            return;
        }
        // a deployed container is only flagged here and deleted on the next revision
        mMarkedForDeletion = true;
        // Setting the already-flagged marker makes repeated non-cascading calls do nothing.
        mAlreadyMarkedForDeletion = true;
        markForStorage();
    }

    @Override
	public boolean isAbleToBeStopped() {
        // Containers whose software supports multiple bindings do not answer this question.
        if (getContainerSoftware().getSupportsMultipleBindings()) {
            throw new UnsupportedOperationException();
        }

        // A never-deployed container cannot be stopped. Otherwise the answer comes from the first
        // binding only, and false is returned when there are no bindings.
        if (getLastDeploymentStatus() == DEPLOYABLE_NEW) {
            return false;
        }
        List list = getServiceContainerBindings();
        if (list.size() > 0) {
            ServiceContainerBinding scb = (ServiceContainerBinding) list.get(0);
            return scb.isAbleToBeStopped();
        }
        return false;
    }

    @Override
	public void stop() throws MicroAgentException, HawkConsoleException {
        // Stops the bindings in binding order. An exception from one binding leaves the remaining
        // bindings untouched.
        for (Iterator iterator = getServiceContainerBindings().iterator(); iterator.hasNext();) {
            ServiceContainerBinding scb = (ServiceContainerBinding) iterator.next();
            scb.stop();
        }
    }


    @Override
	public void stop(int forceType) throws MicroAgentException, HawkConsoleException {
        // Passes the same force type to every binding, in binding order.
        for (Iterator iterator = getServiceContainerBindings().iterator(); iterator.hasNext();) {
            ServiceContainerBinding scb = (ServiceContainerBinding) iterator.next();
            scb.stop(forceType);
        }
    }


    @Override
	public void start() throws MicroAgentException, HawkConsoleException {
        // Starts the bindings in binding order; an exception stops the loop.
        for (Iterator iterator = getServiceContainerBindings().iterator(); iterator.hasNext();) {
            ServiceContainerBinding scb = (ServiceContainerBinding) iterator.next();
            scb.start();
        }
    }

    @Override
	public int getRunningState() throws MicroAgentException, HawkConsoleException {
        throw new UnsupportedOperationException();
    }


    @Override
	public boolean isStoppable() throws MicroAgentException, HawkConsoleException {
        // True as soon as any one binding can be stopped.
        for (Iterator iterator = getServiceContainerBindings().iterator(); iterator.hasNext();) {
            ServiceContainerBinding scb = (ServiceContainerBinding) iterator.next();
            if (scb.isStoppable()) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void setUniqueName(Collection c) {
        super.setUniqueName(c);
    }

    @Override
	public void setLastDeployedName(String lastDeployedName) {
        maybeMarkForStorage(mLastDeployedName, lastDeployedName);
        mLastDeployedName = lastDeployedName;
    }

    @Override
	public String getLastDeployedName() {
        return mLastDeployedName;
    }


    @Override
	protected String[] skipFieldsForDiff() {
        // Copies the superclass list and appends one name, so diff ignores the recorded deployment
        // status. For example, two inherited names become a three-element array with
        // mLastDeploymentStatus last.
        String[] superFields = super.skipFieldsForDiff();
        String[] newSkippedFields = new String[superFields.length + 1];
        System.arraycopy(superFields, 0, newSkippedFields, 0, superFields.length);
        newSkippedFields[newSkippedFields.length - 1] = "mLastDeploymentStatus";
        return newSkippedFields;
    }
}
