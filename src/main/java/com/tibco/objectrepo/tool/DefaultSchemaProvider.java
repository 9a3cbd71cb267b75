/*
 * Caches parsed schemas and resolves entities while they are parsed. parse hands this object to
 * the schema parser as both schema provider and entity resolver, and a parsed schema added to the
 * cache is keyed by its namespace. Entities are read from the search path when one is set, and
 * otherwise go through the fallback resolver.
 */
package com.tibco.objectrepo.tool;

import com.tibco.objectrepo.util.Logger;
import com.tibco.repo.RepoLog;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.sax.SmartEntityResolver;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.channel.SchemaModelProvider;
import com.tibco.xml.schema.parse.SmParseSupport;
import com.tibco.xml.validation.kernel.DefaultSchemaCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DefaultSchemaProvider implements SchemaModelProvider, EntityResolver {

  public DefaultSchemaProvider() {
    super();
    schemaCache = new DefaultSchemaCache();
    fallbackResolver = new SmartEntityResolver();
  }

  // resolver used when no search path is set
  public DefaultSchemaProvider(EntityResolver fallback) {
    super();
    schemaCache = new DefaultSchemaCache();
    fallbackResolver = fallback;
  }

  @Override
  public SmSchema getSchema(String s) {
    return schemaCache.getSchema(s);
  }

  @Override
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException,
      IOException {
    if (searchPath != null) {
      InputStream in = null;
      try {
        String id = publicId;
        if (id != null) {
          int pos = id.lastIndexOf('/');
          if (pos != -1) {
            id = id.substring(pos + 1);
          }
        }
        in = openStream(searchPath + "/" + id);
      } catch (IOException ioExc) {
        String id = systemId;
        if (id != null) {
          int pos = id.lastIndexOf('/');
          if (pos != -1) {
            id = id.substring(pos + 1);
          }
        }
        in = openStream(searchPath + "/" + id);
      }

      if (in == null) {
        return null;
      }

      return (new InputSource(in));
    } else {
      // With no search path and no fallback resolver, null is returned.
      if (fallbackResolver == null) {
        return null;
      } else {
        return fallbackResolver.resolveEntity(publicId, systemId);
      }
    }
  }

  /**
   * Does the same lookup as getSchema, but a failure is logged and turned into null.
   */
  public SmSchema getDTD(String publicId, String systemId) {
    try {
      return getSchema(publicId, systemId);
    } catch (Exception e) {
      String msg = Logger.getExceptionStackTrace(e);
      if (trace.on) {
        trace.trace(msg);
      }
      RepoLog.error(msg);
    }
    return null;
  }

  /**
   * publicId takes priority, and a cached match is rejected when systemId is given and differs
   * from the schema's location. systemId is looked up only when publicId is null.
   */
  public SmSchema getSchema(String publicId, String systemId) {
    if ((publicId == null) && (systemId == null)) {
      return null;
    }

    SmSchema schema = null;
    if (publicId != null) {
      schema = schemaCache.getSchema(publicId);

      // check systemId
      if (schema != null) {
        if ((systemId != null) && !schema.getLocation().equals(systemId)) {
          schema = null;
        }
      }
    } else {
      schema = schemaCache.getSchema(systemId);
    }

    return schema;
  }

  /**
   * Replaces the cache. A provider given to setSchemaModelProvider was set on the replaced cache
   * and must be set again.
   */
  public void reset() {
    schemaCache = new DefaultSchemaCache();
  }

  /**
   * Any Throwable, including a parse error, is logged and yields null, and nothing is added in
   * that case.
   */
  public SmSchema parse(InputSource source, boolean add) {
    try {
      SmSchema rc = SmParseSupport.parseSchema(source, this, null, this, null,
          "NO_EXTENDED_CHECKS");
      if (add) {
        add(rc);
      }
      return rc;
    } catch (Throwable t) {
      String msg = Logger.getExceptionStackTrace(t);
      if (trace.on) {
        trace.trace(msg);
      }

      RepoLog.error(msg);
    }

    return null;
  }

  /**
   * Returns the schema cached under key without reading source; otherwise it parses like the other
   * overload.
   */
  public SmSchema parse(InputSource source, String key, boolean add) {
    try {
      SmSchema cached = getSchema(key);
      if (cached != null) {
        return cached;
      }

      SmSchema rc = SmParseSupport.parseSchema(source, this, null, this, null,
          "NO_EXTENDED_CHECKS");
      if (add) {
        add(rc);
      }
      return rc;
    } catch (Throwable t) {
      String msg = Logger.getExceptionStackTrace(t);
      if (trace.on) {
        trace.trace(msg);
      }

      RepoLog.error(msg);
    }

    return null;
  }

  /**
   * Schemas are stored under their namespace and the first one for a namespace is kept; a later
   * one with the same namespace, or null, is ignored.
   */
  public void add(SmSchema sm) {
    if (sm == null) {
      return;
    }
    String ns = sm.getNamespace();
    if (schemaCache.getSchema(ns) != null) {
      return;
    }
    schemaCache.putSchema(ns, sm);
  }

  public void setSchemaModelProvider(SchemaModelProvider fallback) {
    schemaCache.setSchemaModelProvider(fallback);
  }

  /**
   * A non-null path switches resolveEntity from the fallback resolver to reading from this path.
   */
  public void setSearchPath(String searchPath)
      throws MalformedURLException {
    this.searchPath = searchPath;
  }

  public String getSearchPath() {
    return searchPath;
  }

  public Iterator getAllSchemas() {
    return schemaCache.getAllSchemas();
  }

  /**
   * Both branches open the URL the same way. A malformed URI throws MalformedURLException, which
   * is an IOException, so resolveEntity falls back to systemId.
   */
  private InputStream openStream(String uri)
      throws IOException {
    if (uri == null) {
      return null;
    }
    if (uri.startsWith("jar:")) {
      URL resource = new URL(uri);
      JarURLConnection connection = (JarURLConnection) resource.
          openConnection();

      return connection.getInputStream();
    } else {
      URL resource = new URL(uri);
      return resource.openConnection().getInputStream();
    }
  }

  private String searchPath = null;

/* Logging */
  static RepoTraceType trace = new RepoTraceType("DefaultSchemaProvider");
  static {
    RepoTrace.register(trace);
  }
  private DefaultSchemaCache schemaCache;
  private EntityResolver fallbackResolver;

}
