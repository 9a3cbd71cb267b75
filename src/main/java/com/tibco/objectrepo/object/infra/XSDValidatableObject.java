/*
 * Holds an object's content as one XML node tree in m_data, which beginLoading fills from an input
 * stream and write serialises back out. Before reading the stream, loading parses a schema into
 * the provider, but only when getSchemaLocation returns a location and the provider is a
 * DefaultSchemaProvider; the base getSchemaLocation returns null, so only overriding subclasses
 * reach that step. Validate and each accessor first require m_data to be loaded and throw
 * ErrorCollectionException otherwise. Getters find a node through XMLNodeTools and parse its
 * string value into the requested Java type. Setters replace the typed atomic value of a node that
 * already exists and do nothing when the location matches no node.
 */
package com.tibco.objectrepo.object.infra;

import com.tibco.objectrepo.ErrorCollectionException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.object.ShallowObjectProvider;
import com.tibco.objectrepo.tool.DefaultSchemaProvider;
import com.tibco.objectrepo.tool.XMLNodeTools;
import com.tibco.xml.data.primitive.values.XsBase64Binary;
import com.tibco.xml.data.primitive.values.XsBoolean;
import com.tibco.xml.data.primitive.values.XsByte;
import com.tibco.xml.data.primitive.values.XsDecimal;
import com.tibco.xml.data.primitive.values.XsDouble;
import com.tibco.xml.data.primitive.values.XsFloat;
import com.tibco.xml.data.primitive.values.XsInt;
import com.tibco.xml.data.primitive.values.XsInteger;
import com.tibco.xml.data.primitive.values.XsLong;
import com.tibco.xml.data.primitive.values.XsShort;
import com.tibco.xml.data.primitive.values.XsString;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.schema.channel.SchemaModelProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;

import org.xml.sax.InputSource;

/**
 * An object whose data is an XML node, loaded against an optional schema.
 * @see com.tibco.objectrepo.tool.DefaultSchemaProvider
 *
 */
public class XSDValidatableObject extends GenericObject {

    /**
     * Root of the loaded tree; null until beginLoading succeeds, and the accessor methods below
     * check it before doing anything else.
     */
    protected XiNode m_data = null;
    /**
     * Passed to XMLNodeTools when reading the stream, and also the target of schema parsing when
     * it is a DefaultSchemaProvider; the two-argument constructor leaves it null.
     */
    protected SchemaModelProvider m_schemaModelProvider;

    /**
     * Constructor
     * @param location the location
     * @param commit true if you want to commit on creation, false otherwise
     */
    public XSDValidatableObject(String location, boolean commit) {
        // With no provider, loading hands null to XMLNodeTools and the schema-parsing step never
        // runs.
        super(location, commit);
    }

    /**
     * Constructor
     * @param location the location
     * @param commit true if you want to commit on creation, false otherwise
     * @param smp the schemaModelProvider
     */
    public XSDValidatableObject(String location, boolean commit, SchemaModelProvider smp) {
        super(location, commit);
        m_schemaModelProvider = smp;
    }

    /**
     * Return the schema location or null if no location
     * @return the schema location or null if no location
     */
    protected String getSchemaLocation() {
        // Returning null turns off the schema-parsing step in beginLoading; a subclass overrides
        // this to supply a location.
        return null;
    }

    /**
     * Loading runs in order: the schema is parsed into the provider, then the stream is read
     * against that provider. The method returns null on every successful path.
     */
    protected Collection beginLoading(InputStream input, Iterator theRefs, ShallowObjectProvider parent) throws ErrorCollectionException {

        String schema;
        if ((schema = getSchemaLocation()) != null) {

            // Other provider types are used as given; only this type is asked to parse the
            // location.
            if (m_schemaModelProvider instanceof DefaultSchemaProvider) {

                try {
                    ((DefaultSchemaProvider) m_schemaModelProvider).parse(new InputSource(schema), true);
                }
                catch (Exception ex) {
                    // A parse failure stops loading before the stream is read, so m_data keeps
                    // whatever it held before.
                    throw new ErrorCollectionException(ex);
                }
            }
        }

        try {

            // If we have a parent (and shall assume that we need link information) then lets look for links
            m_data = XMLNodeTools.getDataFrom(input, m_schemaModelProvider, parent, (parent != null));
        }
        catch (ObjectRepoException ex) {
            // m_data is assigned only when getDataFrom returns, so a failed read also leaves the
            // earlier tree in place.
            throw new ErrorCollectionException(ex);
        }

        return null;
    }

    /**
     * Serialises m_data through XMLNodeTools and rethrows its ObjectRepoException as the same
     * exception type the accessors use.
     */
    protected void write(OutputStream output) throws ErrorCollectionException {

        try {

            XMLNodeTools.writeDataTo(m_data, output);

        }
        catch (ObjectRepoException ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    /**
     * Checks only that data has been loaded; this method itself runs no schema check.
     */
    public void validate() throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("No data to validate");
        }
    }

    /**
     * Same lookup as get: XMLNodeTools.get is evaluated against the root node, and any failure is
     * wrapped.
     */
    public Object resolve(String string) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {

            XiNode request = m_data;
            return XMLNodeTools.get(request, string);
        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    /**
     * Add an element with the specified value
     * @param location location of the element in relation to the root element in .NET format
     * @param value the element's value
     * @throws ErrorCollectionException error
     */
    public void add(String location, String value) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {

            XiNode newNdObj = XMLNodeTools.createElement(location, value);

            if (newNdObj == null) {
                // This exception is itself caught by the catch below and wrapped again in a new
                // ErrorCollectionException.
                throw new ErrorCollectionException("Error in creating new Element");
            }

            m_data.appendChild(newNdObj);

        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    /**
     * Get a value
     * @param location the location in .NET format
     * @return the value at the location
     * @throws ErrorCollectionException on exception
     */
    public Object get(String location) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {

            XiNode request = m_data;
            return XMLNodeTools.get(request, location);
        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    /**
     * Retrieves the contents of the object
     * @return the contents of the object as an Iterator
     * @throws ErrorCollectionException on exception
     */
    public Iterator getContents() throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {

            // Yields the root's direct children only, not the deeper descendants.
            return m_data.getChildren();
        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    /**
     * Returns null when no element or attribute matches, whereas the primitive getters throw in
     * that case.
     */
    public String getString(String name) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {

            XiNode element = XMLNodeTools.getElementOrAttribute(m_data, name);
            if (element == null) {
                return null;
            }
            return element.getStringValue();
        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    /**
     * The location must already exist: no node is created here, and a miss returns silently; add
     * is the method that creates elements.
     */
    public void setString(String location, String value) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {

            XiNode existingNdObj = XMLNodeTools.getElementOrAttribute(m_data, location);

            if (existingNdObj == null) {
                return;
            }

            existingNdObj.setAtomicValue(new XsString(value));

        }
        catch (IllegalArgumentException ex) {
            // Only IllegalArgumentException is wrapped here; other runtime exceptions from the
            // lookup pass through unchanged.
            throw new ErrorCollectionException(ex);
        }
    }

    public boolean getBoolean(String location) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {
            // Boolean.valueOf yields true only for "true" in any letter case, so "1", "yes" or ""
            // give false. A missing node causes a NullPointerException, which the catch wraps.
            return Boolean.valueOf(XMLNodeTools.getElementOrAttribute(m_data, location).getStringValue()).booleanValue();
        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public void setBoolean(String location, boolean value) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {
            XiNode existingNdObj = XMLNodeTools.getElementOrAttribute(m_data, location);

            if (existingNdObj == null) {
                return;
            }

            // Stores a typed boolean atomic value in place of the node's previous value.
            existingNdObj.setAtomicValue(new XsBoolean(value));

        }
        catch (IllegalArgumentException ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public int getInt(String location) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {
            // "42" gives 42, while "42.0" or "3000000000" throws NumberFormatException. That
            // exception, like a missing node, is wrapped by the catch.
            return Integer.parseInt(XMLNodeTools.getElementOrAttribute(m_data, location).getStringValue());
        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public void setInt(String location, int value) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {
            XiNode existingNdObj = XMLNodeTools.getElementOrAttribute(m_data, location);

            if (existingNdObj == null) {
                return;
            }

            // Replaces the node's value with a typed int value; like the other setters, a missing
            // location is not an error.
            existingNdObj.setAtomicValue(new XsInt(value));

        }
        catch (IllegalArgumentException ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public short getShort(String location) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {
            // Must fit -32768..32767, so "40000" fails with NumberFormatException and is wrapped.
            return Short.parseShort(XMLNodeTools.getElementOrAttribute(m_data, location).getStringValue());
        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public void setShort(String location, short value) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {

            XiNode existingNdObj = XMLNodeTools.getElementOrAttribute(m_data, location);

            if (existingNdObj == null) {
                return;
            }

            existingNdObj.setAtomicValue(new XsShort(value));

        }
        catch (IllegalArgumentException ex) {
            throw new ErrorCollectionException(ex);
        }

    }

    public byte getByte(String location) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {
            // Must fit -128..127, so "200" fails even though it is a valid integer.
            return Byte.parseByte(XMLNodeTools.getElementOrAttribute(m_data, location).getStringValue());
        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public void setByte(String location, byte value) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {

            XiNode existingNdObj = XMLNodeTools.getElementOrAttribute(m_data, location);

            if (existingNdObj == null) {
                return;
            }

            existingNdObj.setAtomicValue(new XsByte(value));

        }
        catch (IllegalArgumentException ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public long getLong(String location) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {
            // Accepts an optional sign and decimal digits only; "1e3" fails.
            return Long.parseLong(XMLNodeTools.getElementOrAttribute(m_data, location).getStringValue());
        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public void setLong(String location, long value) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {

            XiNode existingNdObj = XMLNodeTools.getElementOrAttribute(m_data, location);

            if (existingNdObj == null) {
                return;
            }

            existingNdObj.setAtomicValue(new XsLong(value));

        }
        catch (IllegalArgumentException ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public double getDouble(String location) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {
            // Double.parseDouble trims surrounding whitespace and accepts exponents, so " 1e3 "
            // gives 1000.0.
            return Double.parseDouble(XMLNodeTools.getElementOrAttribute(m_data, location).getStringValue());
        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public void setDouble(String location, double value) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {
            XiNode existingNdObj = XMLNodeTools.getElementOrAttribute(m_data, location);

            if (existingNdObj == null) {
                return;
            }

            existingNdObj.setAtomicValue(new XsDouble(value));

        }
        catch (IllegalArgumentException ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public float getFloat(String location) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {
            // Out-of-range text does not fail: "3.4e39" parses to Float.POSITIVE_INFINITY.
            return Float.parseFloat(XMLNodeTools.getElementOrAttribute(m_data, location).getStringValue());
        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public void setFloat(String location, float value) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {

            XiNode existingNdObj = XMLNodeTools.getElementOrAttribute(m_data, location);

            if (existingNdObj == null) {
                return;
            }

            existingNdObj.setAtomicValue(new XsFloat(value));

        }
        catch (IllegalArgumentException ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    /**
     * Unlike the other primitive setters, every exception is wrapped here, not only
     * IllegalArgumentException.
     */
    public void setBinary(String location, byte value[]) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {

            XiNode existingNdObj = XMLNodeTools.getElementOrAttribute(m_data, location);

            if (existingNdObj == null) {
                return;
            }

            // The byte array is stored as a base64Binary typed value.
            existingNdObj.setAtomicValue(new XsBase64Binary(value));
        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    /**
     * Returns null for a missing node, like getString; text such as "1.50" keeps its scale of 2.
     */
    public BigDecimal getBigDecimal(String location) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {
            XiNode element = XMLNodeTools.getElementOrAttribute(m_data, location);
            if (element == null) {
                return null;
            }
            return new BigDecimal(element.getStringValue());
        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public void setBigDecimal(String location, BigDecimal value) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {
            XiNode existingNdObj = XMLNodeTools.getElementOrAttribute(m_data, location);

            if (existingNdObj == null) {
                return;
            }

            // Stored as a typed decimal value, so the node keeps the BigDecimal's precision rather
            // than a double approximation.
            existingNdObj.setAtomicValue(new XsDecimal(value));

        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public BigInteger getBigInteger(String location) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {
            XiNode element = XMLNodeTools.getElementOrAttribute(m_data, location);
            if (element == null) {
                return null;
            }
            // Only integer text parses: "12" gives 12, while "12.0" throws and is wrapped.
            return new BigInteger(element.getStringValue());
        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    public void setBigInteger(String location, BigInteger value) throws ErrorCollectionException {

        if (m_data == null) {
            throw new ErrorCollectionException("Data has not been loaded");
        }

        try {
            XiNode existingNdObj = XMLNodeTools.getElementOrAttribute(m_data, location);

            if (existingNdObj == null) {
                return;
            }

            // Stored as a typed integer value, with no range limit like the one XsInt imposes.
            existingNdObj.setAtomicValue(new XsInteger(value));

        }
        catch (Exception ex) {
            throw new ErrorCollectionException(ex);
        }
    }
}
