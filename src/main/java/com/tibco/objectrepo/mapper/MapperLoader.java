package com.tibco.objectrepo.mapper;

import com.tibco.objectrepo.util.UniqueTreeSet;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.repo.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that reads mapper.xml files and constructs the contents of
 * the files into Mapper objects.
 */
public class MapperLoader extends DefaultHandler {
	/**
	 * For trace messages.
	 */
	static RepoTraceType trace;

	static {
		trace = new RepoTraceType("MapperLoader");
		RepoTrace.register(trace);
	}

	private Stack elementStack;

	private StringBuffer text;

	private int depth; // depth of current element in DOM tree (doc=0)

	private List mappers;

	private MapperRegistry registry;

	static final String RESOURCE_NAME = "com/tibco/objectrepo/mapper/mapper.xml";

	/**
	 * This shared loader is created when the class loads, which scans the repository jars once;
	 * setMapperClassLoader replaces it for later calls.
	 */
	static MapperClassLoader mClassLoader = new MapperClassLoader(
			MapperLoader.class.getClassLoader());

	public static void setMapperClassLoader(MapperClassLoader classLoader) {
		mClassLoader = classLoader;
	}

	/**
	 * Load all the mapper.xml files it can find into Mappers and sort them (see
	 * MapperComparator for sorting criteria).
	 * 
	 * @throws SAXException
	 */
	public static MapperRegistry.Mapper[] getMapperResources(MapperRegistry reg)
			throws SAXException {
		Enumeration urls = null;

		try {
			// getResources asks the parent first, then findResources; if this call throws, urls
			// stays null and the loop below fails.
			urls = mClassLoader.getResources(MapperLoader.RESOURCE_NAME);
		} catch (IOException ioe) {
			if (trace.on)
				trace.trace("Failed in loading resource "
						+ MapperLoader.RESOURCE_NAME);

			if (MapperClassLoader.mapperAPITrace.on)
				MapperClassLoader.mapperAPITrace.trace("Failed in loading resource "
						+ MapperLoader.RESOURCE_NAME);
		}
		Comparator comparator = new MapperComparator();
		// remove duplicated mapper from uniques
		UniqueTreeSet uniques = new UniqueTreeSet(comparator);

		while (urls.hasMoreElements()) {
			URL url = (URL) urls.nextElement();

			InputStream in = null;
			try {
				in = FileResLoadHelper.getInputStream(url);
				if (MapperLoader.trace.on
						|| MapperClassLoader.mapperAPITrace.on)
					MapperLoader.trace.trace("getting input stream "
							+ url.toString());

				if (MapperClassLoader.mapperAPITrace.on)
					MapperClassLoader.mapperAPITrace.trace("getting input stream "
							+ url.toString());

			} catch (IOException ioe) {
				if (MapperLoader.trace.on
						|| MapperClassLoader.mapperAPITrace.on)
					MapperLoader.trace.trace("Failed in loading mapper from "
							+ url.toString());

				if (MapperClassLoader.mapperAPITrace.on)
					MapperClassLoader.mapperAPITrace.trace("Failed in loading mapper from "
							+ url.toString());
			}
			if (in != null) {
				MapperLoader mapperLoader = new MapperLoader(reg);
				// A new loader is made for each file, because parse state is kept in instance
				// fields.
				uniques.addAll(mapperLoader.load(in));
			}
		}

		MapperRegistry.Mapper[] mm = new MapperRegistry.Mapper[uniques.size()];
		uniques.toArray(mm);

		return mm;
	}

	/**
	 * Creates a loader that obtains its new Mapper objects from the given
	 * MapperRegistry.
	 * 
	 * @param reg
	 *            the MapperRegistry that supplies the Mapper objects.
	 */
	public MapperLoader(MapperRegistry reg) {
		registry = reg;
	}

	/**
	 * Actually parse a mapper.xml and return the Mappers read from it.
	 * 
	 * @param in
	 *            the InputStream from a mapper.xml resource.
	 */
	public List load(InputStream in) throws SAXException {
		XMLReader xr = Utilities.getXMLReader();

		xr.setContentHandler(this);
		xr.setErrorHandler(this);
		try {
			xr.parse(new InputSource(in));
			// The stream is closed only when parsing succeeds.
			in.close();
			if (MapperLoader.trace.on || MapperClassLoader.mapperAPITrace.on)
				MapperLoader.trace.trace("parsing input stream successfully");
			if (MapperClassLoader.mapperAPITrace.on)
				MapperClassLoader.mapperAPITrace.trace("parsing input stream successfullly");

		} catch (IOException ioe) {
			if (MapperLoader.trace.on || MapperClassLoader.mapperAPITrace.on)
				MapperLoader.trace.trace("Failed in parsing input stream");

			if (MapperClassLoader.mapperAPITrace.on)
				MapperClassLoader.mapperAPITrace.trace("Failed in parsing input stream");

		}
		// Returns null if parsing failed before startDocument ran.
		return mappers;
	}

	public void startDocument() throws SAXException {
		elementStack = new Stack();
		text = null; // no text chunks encountered, yet
		depth = 0;
		mappers = new ArrayList();
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		depth++;
		text = new StringBuffer(); // start collecting text
		MapperRegistry.Mapper m = null;

		// The document element is depth 1, each mapper element is depth 2, and its fields are
		// depth 3; deeper elements are ignored.
		if (depth == 2) { // only support one level: depth == 2
			m = registry.getInnerMapper();
			elementStack.push(m);
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		MapperRegistry.Mapper m = null;

		if (depth == 3) { // handle elements inside the Mapper
			m = (MapperRegistry.Mapper) elementStack.peek();
			String value;

			if (null != text) {
				value = text.toString();
				if ((value != null) && (value.length() > 0)) {
					// Interning the name makes the == comparisons with the literals below valid.
					Object opt = qName.intern();

					if (opt == "class") {
						m.setCLazz(value);
					} else if (opt == "tag") {
						m.setTag(value);
					} else if (opt == "type") {
						m.setType((null != value) ? value.intern() : null);
					} else if (opt == "matcher") {
						m.setMatcher(value);
					} else if (opt == "matchInit") {
						m.setMatchInit(value);
					} else if (opt == "schema") {
						// Schema is appended rather than set, so repeated schema elements build
						// up.
						m.appendSchema(value);
					} else if (opt == "version") {
						m.setVersion(value);
					} else if (opt == "priority") {
						m.setPriority(value);
					} else if (opt == "cacheLastUsed") {
						// An empty value is skipped above, so this is true only when the text is
						// not "true" in any case mix.
						boolean cacheLastUsed = true;

						if (null != value && value.length() != 0) {
							cacheLastUsed = Boolean.valueOf(value).booleanValue();
						}
						m.setCacheLastUsed(cacheLastUsed);
					} else if (opt == "postProc") {
						m.setPostProc(value);
					}
				}
			}
		} else if (depth == 2) {
			m = (MapperRegistry.Mapper) elementStack.pop();

			if (null == m.getPriority())
				m.setPriority("5");

			mappers.add(m);
		}
		depth--;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (depth == 3) {
			// Only text directly inside a field element is collected; text is reset at every start
			// tag.
			text.append(ch, start, length);
		}
	}

	static class MapperComparator implements Comparator {

		/**
		 * Orders mappers by class, matcher, matchInit, type and version, so
		 * that mappers differing only in version are not considered the same
		 * mapper.
		 */
		public int compare(Object o1, Object o2) {
			if (o1 == o2)
				return 0;

			if (null == o2)
				return -1;

			if (null == o1)
				return 1;

			MapperRegistry.Mapper m1 = (MapperRegistry.Mapper) o1;
			MapperRegistry.Mapper m2 = (MapperRegistry.Mapper) o2;

			// The fields are joined without separators, so different splits of the same text
			// compare equal, and a null field appears as "null".
			String s1 = m1.getClazz() + m1.getMatcher() + m1.getMatchInit()
					+ m1.getType() + m1.getVersion();
			String s2 = m2.getClazz() + m2.getMatcher() + m2.getMatchInit()
					+ m2.getType() + m2.getVersion();

			return s1.compareTo(s2);
		}
	}
}
