// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.helpers;

import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.build.MutableApplicationArchive;
import com.tibco.archive.impl.ApplicationArchiveImpl;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.zipfile.ZipVFileFactory;
import com.tibco.util.SingleThreadedByteArrayOutputStream;
import com.tibco.util.plugin.PluginException;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.ZipInputStream;

/** Reads application archives from zip streams or file providers, and makes new ones. */
public final class ApplicationArchiveFactory {
    private ApplicationArchiveFactory() {
    }

    /** Reads an archive (EAR) from a zip stream. */
    public static ApplicationArchive getApplicationArchive(InputStream in)
            throws IOException, ObjectRepoException, PluginException, SAXException, InstantiationException,
            IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException {
        final ZipVFileFactory root = new ZipVFileFactory(new ZipInputStream(in));
        return new ApplicationArchiveImpl(null, new VFileFactoryProvider() {
            public VFileFactory getVFileFactory(String name) throws ObjectRepoException {
                if (name == null) {
                    return root;
                }
                VFile nested = root.get(name);
                return nested instanceof VFileStream
                        ? new ZipVFileFactory(new ZipInputStream(((VFileStream) nested).getInputStream()))
                        : new ZipVFileFactory();
            }
        });
    }

    public static ApplicationArchive getApplicationArchive(VFileFactoryProvider provider)
            throws IOException, ObjectRepoException, PluginException, SAXException, InstantiationException,
            IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException {
        return new ApplicationArchiveImpl(null, provider);
    }

    /** A new, empty archive. */
    public static MutableApplicationArchive newApplicationArchive(String name)
            throws IOException, ObjectRepoException, PluginException, SAXException, InstantiationException,
            IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException {
        return getNewArchive(name, new ZipVFileFactory());
    }

    /** A new archive over the files of a provider; descriptors already there are read. */
    public static MutableApplicationArchive newApplicationArchive(String name, VFileFactoryProvider provider)
            throws IOException, ObjectRepoException, PluginException, SAXException, InstantiationException,
            IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException {
        return new ApplicationArchiveImpl(name, provider);
    }

    private static MutableApplicationArchive getNewArchive(String name, final ZipVFileFactory root)
            throws IOException, ObjectRepoException {
        return new ApplicationArchiveImpl(name, new VFileFactoryProvider() {
            public VFileFactory getVFileFactory(String archiveName) {
                return archiveName == null ? root : new ZipVFileFactory();
            }
        });
    }

    /** Reads a stream to its end into a byte array. */
    public static byte[] getBytes(InputStream in) throws IOException {
        SingleThreadedByteArrayOutputStream out = getOutputStream(in);
        return out.toByteArray();
    }

    /** Reads a stream to its end into a buffer. */
    public static SingleThreadedByteArrayOutputStream getOutputStream(InputStream in) throws IOException {
        SingleThreadedByteArrayOutputStream out = new SingleThreadedByteArrayOutputStream();
        in.transferTo(out);
        return out;
    }

    /** Whether two files have the same content; two missing files are equal. The buffers are reused. */
    public static boolean equals(VFile a, VFile b, byte[] bufferA, byte[] bufferB) throws ObjectRepoException, IOException {
        if (a == null || b == null) {
            return a == b;
        }
        if (!(a instanceof VFileStream) || !(b instanceof VFileStream)) {
            return false;
        }
        try (InputStream inA = ((VFileStream) a).getInputStream(); InputStream inB = ((VFileStream) b).getInputStream()) {
            while (true) {
                int n = inA.readNBytes(bufferA, 0, bufferA.length);
                int m = inB.readNBytes(bufferB, 0, bufferB.length);
                if (n != m) {
                    return false;
                }
                if (n == 0) {
                    return true;
                }
                for (int i = 0; i < n; i++) {
                    if (bufferA[i] != bufferB[i]) {
                        return false;
                    }
                }
            }
        }
    }
}
