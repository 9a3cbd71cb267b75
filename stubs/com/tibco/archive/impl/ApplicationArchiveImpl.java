// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.impl;

import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.ServiceArchive;
import com.tibco.archive.build.MutableApplicationArchive;
import com.tibco.archive.build.MutableServiceArchive;
import com.tibco.archive.helpers.VFileFactoryProvider;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.zipfile.ZipVFileFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An application archive over the files its provider gives. Each service archive is a nested zip
 * entry named after the service; the names are kept with the descriptors. The shared archive,
 * external jars and resources are the nested entries "Shared Archive.sar", "lib.zip" and
 * "resources.zip".
 */
public class ApplicationArchiveImpl extends ServiceArchiveImpl implements MutableApplicationArchive {
    private final VFileFactoryProvider provider;
    private final List services = new ArrayList();

    public ApplicationArchiveImpl(String name, VFileFactoryProvider provider) throws ObjectRepoException, IOException {
        super(name, provider.getVFileFactory(null));
        this.provider = provider;
        setApplicationArchive(this);
        List names = (List) state.get("services");
        if (names != null) {
            for (Object serviceName : names) {
                addService(new ServiceArchiveImpl((String) serviceName, provider.getVFileFactory((String) serviceName)));
            }
        }
    }

    private ServiceArchiveImpl addService(ServiceArchiveImpl service) {
        service.setApplicationArchive(this);
        services.add(service);
        return service;
    }

    public List getServiceArchives() {
        return new ArrayList(services);
    }

    public ServiceArchive getServiceArchiveByName(String name) {
        for (Object s : services) {
            if (((ServiceArchive) s).getName().equals(name)) {
                return (ServiceArchive) s;
            }
        }
        return null;
    }

    public MutableServiceArchive addServiceArchive(String name) throws ObjectRepoException, IOException {
        VFileFactory files = provider.getVFileFactory(name);
        return addService(new ServiceArchiveImpl(name, files != null ? files : new ZipVFileFactory()));
    }

    public void removeServiceArchive(ServiceArchive serviceArchive) {
        services.remove(getServiceArchiveByName(serviceArchive.getName()));
    }

    public void merge(ApplicationArchive newArchive, ApplicationArchive previous) {
        super.merge(newArchive, (ServiceArchive) previous);
    }

    public VFileFactory getSharedArchive() throws ObjectRepoException, IOException {
        return getClassLoaderExtensionFile("Shared Archive.sar");
    }

    public VFileFactory getExternalJarFile() throws ObjectRepoException, IOException {
        return getClassLoaderExtensionFile("lib.zip");
    }

    public VFileFactory getExternalResourceFile() throws ObjectRepoException, IOException {
        return getClassLoaderExtensionFile("resources.zip");
    }

    public VFileFactory getClassLoaderExtensionFile(String name) throws ObjectRepoException, IOException {
        if (!(vFileFactory.get(name) instanceof VFileStream)) {
            return null;
        }
        return new ZipVFileFactory(new java.util.zip.ZipInputStream(((VFileStream) vFileFactory.get(name)).getInputStream()));
    }

    public Map diffApplicationArchiveContents(ApplicationArchive other) throws ObjectRepoException, IOException {
        Map result = new LinkedHashMap();
        result.put(getName(), diffFiles(vFileFactory, other == null ? null : other.getVFileFactory(), serviceNames()));
        for (Object s : services) {
            ServiceArchive mine = (ServiceArchive) s;
            ServiceArchive theirs = other == null ? null : other.getServiceArchiveByName(mine.getName());
            result.put(mine.getName(), diffFiles(mine.getVFileFactory(), theirs == null ? null : theirs.getVFileFactory(), List.of()));
        }
        return result;
    }

    private static Map diffFiles(VFileFactory mine, VFileFactory theirs, List skip) throws ObjectRepoException, IOException {
        Map mineFiles = files(mine);
        Map theirFiles = theirs == null ? Map.of() : files(theirs);
        Map diff = new LinkedHashMap();
        for (Iterator it = mineFiles.entrySet().iterator(); it.hasNext();) {
            Map.Entry file = (Map.Entry) it.next();
            byte[] before = (byte[]) theirFiles.get(file.getKey());
            if (!skip.contains(file.getKey()) && (before == null || !Arrays.equals(before, (byte[]) file.getValue()))) {
                diff.put(file.getKey(), new ByteArrayInputStream((byte[]) file.getValue()));
            }
        }
        for (Object uri : theirFiles.keySet()) {
            if (!mineFiles.containsKey(uri) && !skip.contains(uri)) {
                diff.put(uri, null);
            }
        }
        return diff;
    }

    /** As a service archive's, and {@link #ARCHIVE_CHANGED} too when a service changed, was added or removed. */
    public String diffServiceArchiveExtended(ServiceArchive other, boolean withContents) {
        String diff = super.diffServiceArchiveExtended(other, withContents);
        ApplicationArchive otherApp = other instanceof ApplicationArchive ? (ApplicationArchive) other : null;
        if (ARCHIVE_CHANGED.equals(diff) || otherApp == null) {
            return diff;
        }
        if (otherApp.getServiceArchives().size() != services.size()) {
            return ARCHIVE_CHANGED;
        }
        for (Object s : services) {
            ServiceArchive mine = (ServiceArchive) s;
            String serviceDiff = mine.diffServiceArchiveExtended(otherApp.getServiceArchiveByName(mine.getName()), withContents);
            if (ARCHIVE_CHANGED.equals(serviceDiff)) {
                return serviceDiff;
            }
            if (!serviceDiff.isEmpty()) {
                diff = serviceDiff;
            }
        }
        return diff;
    }

    private List serviceNames() {
        List names = new ArrayList();
        for (Object s : services) {
            names.add(((ServiceArchive) s).getName());
        }
        return names;
    }

    public void save(OutputStream out) throws ObjectRepoException, NoSuchMethodException, IOException {
        state.put("services", serviceNames());
        ZipVFileFactory zip = toZip(serviceNames());
        for (Object s : services) {
            ByteArrayOutputStream nested = new ByteArrayOutputStream();
            ((ServiceArchiveImpl) s).toZip(List.of()).save(nested);
            ((VFileStream) zip.create(((ServiceArchive) s).getName(), true)).update(new ByteArrayInputStream(nested.toByteArray()));
        }
        zip.save(out);
    }

    public void destroy() {
        for (Object s : services) {
            if (((ServiceArchive) s).getVFileFactory() != null) {
                ((ServiceArchive) s).getVFileFactory().destroy();
            }
        }
        if (vFileFactory != null) {
            vFileFactory.destroy();
        }
    }
}
