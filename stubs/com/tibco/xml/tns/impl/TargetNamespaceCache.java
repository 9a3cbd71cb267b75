// Stand-in for the maker's target-namespace cache: schema documents by location, read (with the
// served Xerces loader) when first asked for. An import is read from the cached document of its
// namespace; other references through the entity resolver. Events can be mirrored to other stores.
package com.tibco.xml.tns.impl;

import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.channel.SchemaModelProvider;
import com.tibco.xml.schema.impl.XsdSchema;
import com.tibco.xml.tns.cache.TnsCache;
import com.tibco.xml.tns.cache.TnsDocumentStore;
import com.tibco.xml.tns.parse.TnsDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TargetNamespaceCache implements TnsCache {

    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    /** One cached document: its content, target namespace, references and, once read, its schema. */
    private static final class Entry {
        byte[] content;
        String namespace;
        final Set<String> importedNamespaces = new HashSet<String>();
        final Set<String> referencedLocations = new HashSet<String>();
        TnsDocument document;
        /** Why the content could not be taken, or (readFailure) not be read as a schema. */
        Exception failure;
        Exception readFailure;
    }

    private final String baseURI;
    private final EntityResolver resolver;
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private final Set<String> reading = new HashSet<String>();
    private TnsDocumentStore mirrorDocuments;
    private TnsDocumentStore mirrorFragments;

    public TargetNamespaceCache() {
        this(null, null);
    }

    public TargetNamespaceCache(String baseURI, EntityResolver resolver) {
        this.baseURI = baseURI;
        this.resolver = resolver;
    }

    /** The file types (extensions) whose documents this cache reads. */
    public String[] getInterestingExtensions() {
        return new String[] {"xsd"};
    }

    public void setMirrorDocumentStore(TnsDocumentStore store) {
        mirrorDocuments = store;
    }

    public void setMirrorFragmentStore(TnsDocumentStore store) {
        mirrorFragments = store;
    }

    public void documentAddedOrChanged(InputSource source) {
        add(source, null);
        if (mirrorDocuments != null) {
            mirrorDocuments.documentAddedOrChanged(source);
        }
    }

    public void documentAddedOrChanged(InputSource source, String namespace) {
        add(source, namespace);
        if (mirrorFragments != null) {
            mirrorFragments.documentAddedOrChanged(source, namespace);
        }
    }

    public synchronized void documentRemoved(String uri) {
        entries.remove(uri);
        forgetReadDocuments();
        if (mirrorDocuments != null) {
            mirrorDocuments.documentRemoved(uri);
        }
    }

    /** Reads every document; those that fail are left out (getDocument gives null for them). */
    public synchronized void resolveAndCheck() {
        for (String uri : new ArrayList<String>(entries.keySet())) {
            getDocument(uri);
        }
    }

    public synchronized TnsDocument getDocument(String uri) {
        Entry e = entries.get(uri);
        if (e == null || e.failure != null || e.readFailure != null || !reading.add(uri)) {
            return null;
        }
        try {
            if (e.document == null) {
                InputSource in = new InputSource(uri);
                in.setByteStream(new ByteArrayInputStream(e.content));
                e.document = XsdSchema.load(in, new SchemaModelProvider() {
                    public SmSchema getSchema(String namespace) {
                        Object s = getNamespace(namespace, SmSchema.class);
                        return (SmSchema) s;
                    }
                }, new CacheResolver(), null);
            }
            return e.document;
        } catch (Exception ex) {
            e.readFailure = ex;
            return null;
        } finally {
            reading.remove(uri);
        }
    }

    public synchronized Object getNamespace(String namespace, Class kind) {
        String ns = namespace == null ? "" : namespace;
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (ns.equals(e.getValue().namespace)) {
                TnsDocument doc = getDocument(e.getKey());
                if (kind.isInstance(doc)) {
                    return doc;
                }
            }
        }
        return null;
    }

    public synchronized Iterator getNamespaces(Class kind) {
        List<Object> list = new ArrayList<Object>();
        Set<String> done = new HashSet<String>();
        for (Entry e : new ArrayList<Entry>(entries.values())) {
            if (done.add(e.namespace)) {
                Object doc = getNamespace(e.namespace, kind);
                if (doc != null) {
                    list.add(doc);
                }
            }
        }
        return list.iterator();
    }

    /** The locations of the documents that import or include this one (and, if transitive, those that refer to them). */
    public synchronized Set getDependents(String uri, boolean transitive) {
        Set<String> result = new LinkedHashSet<String>();
        List<String> todo = new ArrayList<String>();
        todo.add(uri);
        while (!todo.isEmpty()) {
            String target = todo.remove(0);
            Entry t = entries.get(target);
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                Entry candidate = e.getValue();
                boolean refers = candidate.referencedLocations.contains(target)
                        || t != null && !t.namespace.equals(candidate.namespace)
                                && candidate.importedNamespaces.contains(t.namespace);
                if (refers && !e.getKey().equals(uri) && result.add(e.getKey()) && transitive) {
                    todo.add(e.getKey());
                }
            }
        }
        return result;
    }

    private synchronized void add(InputSource source, String namespace) {
        String uri = source.getSystemId();
        Entry e = new Entry();
        try {
            e.content = read(source, uri);
            scan(e, uri);
        } catch (Exception ex) {
            e.failure = ex;
            e.namespace = "";
        }
        if (namespace != null) {
            e.namespace = namespace;
        }
        entries.put(uri, e);
        forgetReadDocuments();
    }

    /** A change can alter what every read document imports, so all are read again when asked for. */
    private void forgetReadDocuments() {
        for (Entry e : entries.values()) {
            e.document = null;
            e.readFailure = null;
        }
    }

    private byte[] read(InputSource source, String uri) throws IOException, SAXException {
        InputStream in = source.getByteStream();
        if (in == null && source.getCharacterStream() != null) {
            StringWriter text = new StringWriter();
            source.getCharacterStream().transferTo(text);
            return text.toString().getBytes("UTF-8");
        }
        if (in == null) {
            InputSource resolved = resolver == null ? null : resolver.resolveEntity(null, uri);
            in = resolved != null && resolved.getByteStream() != null ? resolved.getByteStream()
                    : new java.net.URL(uri).openStream();
        }
        try (InputStream content = in) {
            return content.readAllBytes();
        }
    }

    /** Reads the target namespace and the imports and includes of the schema's top level. */
    private void scan(Entry e, String uri) throws Exception {
        XMLInputFactory f = XMLInputFactory.newInstance();
        f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        XMLStreamReader r = f.createXMLStreamReader(new ByteArrayInputStream(e.content));
        int depth = 0;
        e.namespace = "";
        while (r.hasNext()) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
                String name = r.getLocalName();
                if (depth == 1) {
                    String tns = r.getAttributeValue(null, "targetNamespace");
                    e.namespace = tns == null ? "" : tns;
                } else if (depth == 2 && XSD_NS.equals(r.getNamespaceURI())) {
                    String location = r.getAttributeValue(null, "schemaLocation");
                    if (location != null) {
                        e.referencedLocations.add(resolve(uri, location));
                    }
                    if ("import".equals(name)) {
                        String ns = r.getAttributeValue(null, "namespace");
                        e.importedNamespaces.add(ns == null ? "" : ns);
                    }
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
        r.close();
    }

    private String resolve(String base, String location) {
        try {
            return base == null ? location : URI.create(base).resolve(location).toString();
        } catch (IllegalArgumentException ex) {
            return location;
        }
    }

    /** Serves references to cached documents, then asks the resolver given. */
    private final class CacheResolver implements EntityResolver {
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            Entry e = entries.get(systemId);
            if (e == null && baseURI != null && systemId != null && !systemId.startsWith(baseURI)) {
                e = entries.get(resolve(baseURI, systemId));
            }
            if (e != null && e.content != null) {
                InputSource in = new InputSource(systemId);
                in.setByteStream(new ByteArrayInputStream(e.content));
                return in;
            }
            return resolver == null ? null : resolver.resolveEntity(publicId, systemId);
        }
    }
}
