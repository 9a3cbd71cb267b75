// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.impl;

import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.DeploymentDescriptor;
import com.tibco.archive.ServiceArchive;
import com.tibco.archive.build.MutableServiceArchive;
import com.tibco.archive.helpers.NameValuePairs;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.zipfile.ZipVFileFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A service archive over its files. Its name, version, description, owner, creation date and
 * descriptors are kept in the entry {@link #DESCRIPTORS} of its files, written with Java
 * serialization.
 */
public class ServiceArchiveImpl implements MutableServiceArchive {
    public static final String DESCRIPTORS = "META-INF/descriptors.ser";
    /** The answer of {@link #diffServiceArchiveExtended} when the archive itself changed. */
    public static final String ARCHIVE_CHANGED = "UPDATED_ARCHIVE_DEPLOY_NECESSARY";
    /** The answer of {@link #diffServiceArchiveExtended} when only descriptors changed. */
    public static final String DESCRIPTORS_CHANGED = "UPDATED_DD_DEPLOY_NECESSARY";

    protected String name;
    protected String version;
    protected String description;
    protected String owner;
    protected Date creationDate;
    protected List descriptors = new ArrayList();
    protected VFileFactory vFileFactory;
    protected Map state = new HashMap();
    private ApplicationArchive applicationArchive;

    public ServiceArchiveImpl(String name, VFileFactory vFileFactory) throws ObjectRepoException, IOException {
        this.vFileFactory = vFileFactory;
        VFile stored = vFileFactory == null ? null : vFileFactory.get(DESCRIPTORS);
        if (stored instanceof VFileStream) {
            try (ObjectInputStream in = new ObjectInputStream(((VFileStream) stored).getInputStream())) {
                state = (Map) in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
            version = (String) state.get("version");
            description = (String) state.get("description");
            owner = (String) state.get("owner");
            creationDate = (Date) state.get("creationDate");
            descriptors = new ArrayList((List) state.get("descriptors"));
        }
        this.name = name != null ? name : (String) state.get("name");
    }

    public void setApplicationArchive(ApplicationArchive applicationArchive) {
        this.applicationArchive = applicationArchive;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public VFileFactory getVFileFactory() {
        return vFileFactory;
    }

    public ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ServiceArchiveImpl.class.getClassLoader();
    }

    public List getDeploymentDescriptors() {
        return new ArrayList(descriptors);
    }

    public List getDeploymentDescriptors(String type) {
        List result = new ArrayList();
        for (Object d : descriptors) {
            if (((DeploymentDescriptor) d).getType().equals(type)) {
                result.add(d);
            }
        }
        return result;
    }

    public DeploymentDescriptor getDeploymentDescriptorByName(String type, String name) {
        for (Object d : descriptors) {
            DeploymentDescriptor dd = (DeploymentDescriptor) d;
            if (dd.getType().equals(type) && Objects.equals(dd.getName(), name)) {
                return dd;
            }
        }
        return null;
    }

    public NameValuePairs getServiceInstanceVars(String instanceName) {
        return (NameValuePairs) getDeploymentDescriptorByName(NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE,
                "Runtime Variables");
    }

    public void addDeploymentDescriptor(DeploymentDescriptor descriptor) {
        DeploymentDescriptor old = getDeploymentDescriptorByName(descriptor.getType(), descriptor.getName());
        if (old != null) {
            descriptors.set(descriptors.indexOf(old), descriptor);
        } else {
            descriptors.add(descriptor);
        }
    }

    /** Keeps its own descriptors that the other archive also has, adds the others and drops the rest. */
    public void merge(ServiceArchive other) {
        merge(other, null);
    }

    /**
     * Takes the other archive's descriptors. One that this archive has is kept when it differs from
     * the same descriptor of the base (the user changed it), and replaced otherwise; a null base
     * keeps all of this archive's own.
     */
    protected void merge(ServiceArchive other, ServiceArchive base) {
        List merged = new ArrayList();
        for (Object o : other.getDeploymentDescriptors()) {
            DeploymentDescriptor theirs = (DeploymentDescriptor) o;
            DeploymentDescriptor mine = getDeploymentDescriptorByName(theirs.getType(), theirs.getName());
            DeploymentDescriptor before = base == null ? null
                    : base.getDeploymentDescriptorByName(theirs.getType(), theirs.getName());
            boolean changedByUser = mine != null && (base == null || !sameContent(mine, before));
            merged.add(changedByUser ? mine : copy(theirs));
        }
        descriptors = merged;
    }

    /**
     * {@link #ARCHIVE_CHANGED} when there is no other archive or the version, description or owner
     * differ; else {@link #DESCRIPTORS_CHANGED} when a descriptor was added, removed or (with
     * contents) changed; else "".
     */
    public String diffServiceArchiveExtended(ServiceArchive other, boolean withContents) {
        if (other == null || !Objects.equals(getVersion(), other.getVersion())
                || !Objects.equals(getDescription(), other.getDescription()) || !Objects.equals(getOwner(), other.getOwner())) {
            return ARCHIVE_CHANGED;
        }
        List theirs = other.getDeploymentDescriptors();
        if (theirs.size() != descriptors.size()) {
            return DESCRIPTORS_CHANGED;
        }
        for (Object o : descriptors) {
            DeploymentDescriptor mine = (DeploymentDescriptor) o;
            DeploymentDescriptor before = other.getDeploymentDescriptorByName(mine.getType(), mine.getName());
            if (before == null || withContents && !sameContent(mine, before)) {
                return DESCRIPTORS_CHANGED;
            }
        }
        return "";
    }

    /** Writes this archive's files and its descriptor entry into a new zip factory. */
    protected ZipVFileFactory toZip(List skip) throws ObjectRepoException, IOException {
        ZipVFileFactory zip = new ZipVFileFactory();
        if (vFileFactory != null) {
            for (Iterator it = files(vFileFactory).entrySet().iterator(); it.hasNext();) {
                Map.Entry file = (Map.Entry) it.next();
                if (!skip.contains(file.getKey()) && !DESCRIPTORS.equals(file.getKey())) {
                    ((VFileStream) zip.create((String) file.getKey(), true)).update(new ByteArrayInputStream((byte[]) file.getValue()));
                }
            }
        }
        state.put("name", name);
        state.put("version", version);
        state.put("description", description);
        state.put("owner", owner);
        state.put("creationDate", creationDate);
        state.put("descriptors", new ArrayList(descriptors));
        ((VFileStream) zip.create(DESCRIPTORS, true)).update(new ByteArrayInputStream(serialize(state)));
        return zip;
    }

    /** The stream files of a factory: URI without a leading '/' to content. */
    public static Map files(VFileFactory factory) throws ObjectRepoException, IOException {
        Map files = new HashMap();
        collect(factory.getRootDirectory(), files);
        return files;
    }

    private static void collect(VFile file, Map files) throws ObjectRepoException, IOException {
        if (file instanceof com.tibco.objectrepo.vfile.VFileDirectory) {
            for (Iterator it = ((com.tibco.objectrepo.vfile.VFileDirectory) file).getChildren(); it.hasNext();) {
                collect((VFile) it.next(), files);
            }
        } else if (file instanceof VFileStream) {
            String uri = file.getURI();
            try (InputStream in = ((VFileStream) file).getInputStream()) {
                files.put(uri.startsWith("/") ? uri.substring(1) : uri, in == null ? new byte[0] : in.readAllBytes());
            }
        }
    }

    static byte[] serialize(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    static boolean sameContent(Object a, Object b) {
        return a != null && b != null && Arrays.equals(serialize(a), serialize(b));
    }

    private static DeploymentDescriptor copy(DeploymentDescriptor d) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialize(d)))) {
            return (DeploymentDescriptor) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
