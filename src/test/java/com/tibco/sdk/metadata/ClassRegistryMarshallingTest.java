/*
 * Writes an XML export holding test classes and sequences, imports it into a local repository and
 * reads it through MClassRegistry, then checks that instances survive the round trip to a bus
 * message tree and to XML text. Further tests cover fixed, interval, char and unsigned byte
 * scalars, operation descriptions, sequence type names, assoc lists, dotted paths, metadata
 * serialization, and associations saved and read back. registry() rewrites and re-imports the same
 * export in the test's temp directory on each call, so each test reads its own repository. check()
 * holds the expected values for the Order built in the first test, which both decoded forms must
 * match.
 */
package com.tibco.sdk.metadata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.sdk.MTree;
import com.tibco.sdk.AETypedData.DataTypes;
import com.tibco.sdk.AETypedData.SequenceType;
import com.tibco.sdk.marshalling.TextBodyMarshaller;
import com.tibco.sdk.properties.RepoPropertiesRegistry;
import com.tibco.testsupport.LocalRepos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Classes read from a repository instance into the class registry, as the adapter's start joins
 * them, and instances of them marshalled to a bus message and to XML text and back.
 */
class ClassRegistryMarshallingTest {

    /**
     * The export holds three classes under class/ae/test: Item, Order (which nests an Item and a
     * Tags sequence), and Task, whose attributes use scalar types and defaults. It also holds two
     * sequences of strings: Tags, unbounded, and Pair, with maxLength 2. Its closing
     * "</dir></dir></repository>" is the anchor the association test replaces to add a directory.
     */
    static final String CLASSES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<repository version=\"1\"><dir name=\"tibco\"><dir name=\"public\">"
            + "<dir name=\"class\"><dir name=\"ae\"><dir name=\"test\">"
            + "<object name=\"Item\">" + attr("name", "string") + attr("qty", "i4") + attr("amount", "any")
            + "</object>"
            + "<object name=\"Order\">" + attr("id", "string") + attr("count", "i4")
            + attr("urgent", "boolean") + attr("price", "r8") + attr("data", "binary")
            + attr("item", "/tibco/public/class/ae/test/Item")
            + attr("tags", "/tibco/public/sequence/ae/test/Tags") + "</object>"
            + "<object name=\"Task\">" + attr("amount", "/tibco/public/scalar/ae/fixed.4.2")
            + attr("wait", "/tibco/public/scalar/ae/interval", "P1D")
            + attr("code", "/tibco/public/scalar/ae/char.10", "a")
            + attr("level", "/tibco/public/scalar/ae/ui1") + "</object>"
            + "</dir></dir></dir>"
            + "<dir name=\"sequence\"><dir name=\"ae\"><dir name=\"test\"><object name=\"Tags\">"
            + "<assoc name=\"elementType\"><string name=\"name\" value=\"/tibco/public/scalar/ae/string\"/></assoc>"
            + "</object><object name=\"Pair\">"
            + "<assoc name=\"elementType\"><string name=\"name\" value=\"/tibco/public/scalar/ae/string\"/></assoc>"
            + "<string name=\"maxLength\" value=\"2\"/></object></dir></dir></dir>"
            + "</dir></dir></repository>";

    /**
     * One attribute entry: its name and, inside attributeType, the full name of its type, which is
     * either a scalar short name or a class or sequence path.
     */
    static String attr(String name, String type) {
        return "<assoc name=\"attribute\"><string name=\"name\" value=\"" + name + "\"/>"
                + "<assoc name=\"attributeType\"><string name=\"name\" value=\"" + type + "\"/></assoc>"
                + "</assoc>";
    }

    /**
     * The same entry plus a default value string that new instances start with, as the Task
     * interval and char tests read.
     */
    static String attr(String name, String type, String dflt) {
        return "<assoc name=\"attribute\"><string name=\"name\" value=\"" + name + "\"/>"
                + "<assoc name=\"attributeType\"><string name=\"name\" value=\"" + type + "\"/></assoc>"
                + "<string name=\"default\" value=\"" + dflt + "\"/></assoc>";
    }

    /**
     * A fresh directory per test, holding the export file and the imported repository.
     */
    @TempDir
    Path dir;

    @Test
    void instancesRoundTripThroughBusMessageAndXmlText() throws Exception {
        Path exp = Files.writeString(dir.resolve("classes.exp"), CLASSES);
        // Imports the export and returns a repository URL that RepoPropertiesRegistry opens.
        String url = LocalRepos.imported(dir, "classes", exp.toFile());

        MClassRegistry registry = new MClassRegistry(new RepoPropertiesRegistry(url));
        // Instances come from the registry's data factory, so they are built from the imported
        // class descriptions.
        MDataFactory data = registry.getDataFactory();
        MInstance order = data.newInstance("/tibco/public/class/ae/test/Order");
        order.set("id", "A-1");
        order.set("count", Integer.valueOf(3));
        order.set("urgent", Boolean.TRUE);
        order.set("price", Double.valueOf(2.5));
        // The binary attribute holds a byte array; check() compares the copy element by element.
        order.set("data", new byte[] {1, 2, 3});
        MInstance item = data.newInstance("/tibco/public/class/ae/test/Item");
        item.set("name", "bolt");
        item.set("qty", Integer.valueOf(7));
        // The nested Item and the Tags sequence are set as attribute values, so both decoders must
        // rebuild nested data.
        order.set("item", item);
        MSequence tags = data.newSequence("/tibco/public/sequence/ae/test/Tags");
        tags.append("red");
        tags.append("blue");
        order.set("tags", tags);

        MTree bus = order.serialize(2);
        // serialize(2) gives a tree that newData turns back into an Order, which check() then
        // verifies.
        check((MInstance) data.newData(bus));

        String xml = order.toXML();
        assertTrue(xml.contains("bolt"), xml);
        // An empty tree given the XML as its text body, so newData parses the text rather than
        // tree fields.
        MTree text = new MTree(null, 4);
        text.setTextBody(xml);
        check((MInstance) data.newData(text));
    }

    /**
     * Writes and imports the export afresh under the same names, and returns a registry on the
     * result.
     */
    MClassRegistry registry() throws Exception {
        Path exp = Files.writeString(dir.resolve("classes.exp"), CLASSES);
        return new MClassRegistry(new RepoPropertiesRegistry(LocalRepos.imported(dir, "classes", exp.toFile())));
    }

    @Test
    void negativeFixedValueAtTheDigitLimitIsStored() throws Exception {
        MClassRegistry registry = registry();
        MInstance task = registry.getDataFactory().newInstance("/tibco/public/class/ae/test/Task");
        // -12.25 sits at the digit limit of Task's amount type; after a bus round trip, the copy
        // must hold the same value.
        task.set("amount", new BigDecimal("-12.25"));
        MInstance copy = (MInstance) registry.getDataFactory().newData(task.serialize(2));
        assertEquals(new BigDecimal("-12.25"), copy.get("amount"));
    }

    @Test
    void plainFixedTypeNameGivesTheRegisteredFixedType() throws Exception {
        // parseString("fixed") must give the same registered instance in both DataTypes classes,
        // and the m_fixed primitive description must accept a BigDecimal.
        assertSame(DataTypes.fixed_type, DataTypes.parseString("fixed"));
        assertSame(com.tibco.infra.AETypedData.DataTypes.fixed_type,
                com.tibco.infra.AETypedData.DataTypes.parseString("fixed"));
        assertTrue(MPrimitiveClassDescription.m_fixed.getDataType().isAssignable(new BigDecimal("1.5")));
    }

    @Test
    void dayOnlyIntervalDefaultKeepsItsDay() throws Exception {
        MInstance task = registry().getDataFactory().newInstance("/tibco/public/class/ae/test/Task");
        // Task's wait default is P1D, one day, so the interval is 24 × 60 × 60 × 1000 = 86,400,000
        // ms; the day part must not be dropped.
        assertEquals(24L * 60 * 60 * 1000, ((MInterval) task.get("wait")).getMilliSeconds());
    }

    @Test
    void oneCharacterDefaultOfALongerCharTypeIsSetOnAnotherInstance() throws Exception {
        MDataFactory data = registry().getDataFactory();
        MInstance task = data.newInstance("/tibco/public/class/ae/test/Task");
        MInstance other = data.newInstance("/tibco/public/class/ae/test/Task");
        // Task's code default is the single character "a" of a longer char type; copying it into
        // another instance must be accepted.
        other.set("code", task.get("code"));
        assertEquals("a", other.get("code"));
    }

    @Test
    void itemOfAFullBoundedSequenceIsReplaced() throws Exception {
        MSequence pair = registry().getDataFactory().newSequence("/tibco/public/sequence/ae/test/Pair");
        pair.append("red");
        pair.append("blue");
        // Pair is limited to two items; after two appends it is full, and setAt must still replace
        // index 0 instead of being refused as growth.
        pair.setAt(0, "green");
        assertEquals("green", pair.getAt(0));
    }

    @Test
    void operationWithUnresolvedParameterReportsItsReason() throws Exception {
        MModeledClassDescription service = registry().getClassFactory()
                .newClassDescription("/tibco/public/class/ae/test/Service", (MClassDescription) null);
        MOperationDescription op = service.addOperation("lookup", "/tibco/public/scalar/ae/string", false);
        op.addParameter("key", "/tibco/public/class/ae/test/Missing", null, MOperationParameterDescription.DIRECTION_IN);
        StringBuffer reason = new StringBuffer();
        // isOK writes its reason into the buffer, and the reason must name the unresolved class
        // path.
        assertFalse(op.isOK(reason));
        assertTrue(reason.toString().contains("/tibco/public/class/ae/test/Missing"), reason.toString());
    }

    @Test
    void requestClassBuiltWhileAParameterClassIsMissingIsNotKept() throws Exception {
        MClassRegistry registry = registry();
        MModeledClassDescription service = registry.getClassFactory()
                .newClassDescription("/tibco/public/class/ae/test/Service", (MClassDescription) null);
        MOperationDescription op = service.addOperation("lookup", "/tibco/public/scalar/ae/string", false);
        op.addParameter("key", "/tibco/public/class/ae/test/Key", null, MOperationParameterDescription.DIRECTION_IN);
        // While Key is missing, the parameters class cannot be built and null comes back; once Key
        // is defined, asking again must build it with the key attribute, so the earlier failure is
        // not kept.
        assertNull(op.getParametersClassDescription());
        registry.getClassFactory().newClassDescription("/tibco/public/class/ae/test/Key", (MClassDescription) null);
        assertNotNull(((MModeledClassDescription) op.getParametersClassDescription()).getAttribute("key"));
    }

    /**
     * Wraps the XML in an empty tree's text body, as the first test does, and decodes it.
     */
    static MInstance fromXml(MDataFactory data, String xml) throws Exception {
        MTree text = new MTree(null, 4);
        text.setTextBody(xml);
        return (MInstance) data.newData(text);
    }

    @Test
    void aSmallDecimalInAnAnyAttributeKeepsItsValue() throws Exception {
        MDataFactory data = registry().getDataFactory();
        MInstance item = data.newInstance("/tibco/public/class/ae/test/Item");
        // A small decimal in an "any" attribute, whose type comes from the value; compareTo
        // ignores scale, so 0.00000012 and 1.2E-7 both compare as equal.
        item.set("amount", new BigDecimal("0.00000012"));
        BigDecimal bus = (BigDecimal) ((MInstance) data.newData(item.serialize(2))).get("amount");
        assertEquals(0, new BigDecimal("0.00000012").compareTo(bus), bus.toString());
        BigDecimal text = (BigDecimal) fromXml(data, item.toXML()).get("amount");
        assertEquals(0, new BigDecimal("0.00000012").compareTo(text), text.toString());
    }

    @Test
    void xmlTextReadsBooleanWords() throws Exception {
        MDataFactory data = registry().getDataFactory();
        MInstance order = data.newInstance("/tibco/public/class/ae/test/Order");
        order.set("urgent", Boolean.TRUE);
        String xml = order.toXML();
        // The XML writer uses 1 for true; the reader must also accept the words true and false.
        assertTrue(xml.contains("<urgent>1</urgent>"), xml);
        assertEquals(Boolean.TRUE, fromXml(data, xml.replace("<urgent>1</urgent>", "<urgent>true</urgent>")).get("urgent"));
        assertEquals(Boolean.FALSE, fromXml(data, xml.replace("<urgent>1</urgent>", "<urgent>false</urgent>")).get("urgent"));
    }

    @Test
    void xmlTextReadsAnUnsignedByteAboveTheSignedByteRange() throws Exception {
        MDataFactory data = registry().getDataFactory();
        MInstance task = data.newInstance("/tibco/public/class/ae/test/Task");
        // 200 does not fit a signed byte (maximum 127), so the unsigned byte attribute is set as a
        // Short and must read back as 200 from XML.
        task.set("level", Short.valueOf((short) 200));
        assertEquals(Short.valueOf((short) 200), fromXml(data, task.toXML()).get("level"));
    }

    @Test
    void xmlTextReadsATypePrefixDeclaredOnItsOwnElement() throws Exception {
        MDataFactory data = registry().getDataFactory();
        MInstance order = data.newInstance("/tibco/public/class/ae/test/Order");
        MInstance item = data.newInstance("/tibco/public/class/ae/test/Item");
        item.set("name", "bolt");
        order.set("item", item);
        String xml = order.toXML();
        assertTrue(xml.contains("<item>"), xml);
        // Moves xsi:type, together with its own namespace prefix declaration, onto the item
        // element; the reader must resolve a prefix declared on that same element.
        String own = xml.replace("<item>", "<item xmlns:p = \"http://www.tibco.com/xmlns/ae2xsd/2002/05/ae/test\" xsi:type = \"p:Item\">");
        assertEquals("bolt", ((MInstance) fromXml(data, own).get("item")).get("name"));
    }

    @Test
    void textBodyOfAnArrayKeepsEveryElement() throws Exception {
        MDataFactory data = registry().getDataFactory();
        MInstance bolt = data.newInstance("/tibco/public/class/ae/test/Item");
        bolt.set("name", "bolt");
        MInstance nut = data.newInstance("/tibco/public/class/ae/test/Item");
        nut.set("name", "nut");
        // Marshals a two-element array to a text body; both items must be present in it.
        String body = ((MTree) new TextBodyMarshaller().marshalArray(new Object[] {bolt, nut}, 4)).getTextBody();
        assertTrue(body.contains("bolt") && body.contains("nut"), body);
    }

    @Test
    void sequenceTypeNameGivesItsElementTypeAndLimit() throws Exception {
        SequenceType bounded = (SequenceType) DataTypes.parseString("sequence[i4,10]");
        // Inside the brackets come the element type and an optional limit; without a limit,
        // getLength is -1.
        assertEquals(DataTypes.i4_type, bounded.getElementType());
        assertEquals(10, bounded.getLength());
        assertEquals(-1, ((SequenceType) DataTypes.parseString("sequence[string]")).getLength());
    }

    @Test
    void assocListReadsANestedPathThroughASequence() throws Exception {
        MClassRegistry registry = registry();
        MSequence items = (MSequence) registry.getClassFactory().newSequenceDescription(
                "/tibco/public/sequence/ae/test/Items", "/tibco/public/class/ae/test/Item", -1).construct();
        MInstance item = registry.getDataFactory().newInstance("/tibco/public/class/ae/test/Item");
        item.set("name", "bolt");
        items.append(item);
        DefaultAssocList list = new DefaultAssocList(registry);
        list.set("items", items);
        // The path "items[0].name" walks into the sequence by index and then into the attribute.
        assertEquals("bolt", list.get("items[0].name"));
    }

    @Test
    void assocListReadBackFromAnObjectStreamFindsItsNames() throws Exception {
        // Null registry: the list only stores and reads values by name.
        DefaultAssocList list = new DefaultAssocList(null);
        list.set("host", "a");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round trip through Java serialization; the name must still be found after readObject.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(list);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals("a", ((DefaultAssocList) in.readObject()).get("host"));
        }
    }

    @Test
    void dottedPathComparesWithALongerPath() {
        // endsWith compares from the end: a.b.c ends with b.c but not the reverse, and in equals a
        // wildcard step does not equal a named step.
        assertFalse(new DottedPath("b.c").endsWith(new DottedPath("a.b.c")));
        assertTrue(new DottedPath("a.b.c").endsWith(new DottedPath("b.c")));
        assertFalse(new DottedPath("*.c").equals(new DottedPath("b.c")));
    }

    @Test
    void equalDottedPathsFindEachOtherInASet() {
        // Equal paths, including a wildcard and an index, must hash alike so a HashSet finds one
        // by the other.
        assertTrue(new java.util.HashSet<>(java.util.List.of(new DottedPath("a.*.b[1]"))).contains(new DottedPath("a.*.b[1]")));
    }

    @Test
    void sequenceAndClassDescriptionsAreSerialized() throws Exception {
        Path exp = Files.writeString(dir.resolve("classes.exp"), CLASSES);
        // The client is kept, rather than only the URL, so it can be destroyed once serialization
        // is done.
        RepoClient client = RepoFactory.newClient(LocalRepos.imported(dir, "classes", exp.toFile()) + ":userName=test");
        MClassRegistry registry = new MClassRegistry(new RepoPropertiesRegistry(client));
        // A sequence description and a class description both go to the metadata serializer; the
        // test passes if neither throws.
        registry.getMetaDataSerializer().serialize(registry.getClassDescription("/tibco/public/sequence/ae/test/Pair"));
        registry.getMetaDataSerializer().serialize(registry.getClassDescription("/tibco/public/class/ae/test/Order"));
        client.destroy();
    }

    /**
     * Association OrderItem with two endpoints, order and item, each with multiplicity 0 to 1;
     * only the item endpoint has extended properties (color = blue) and two key fields, name and
     * qty.
     */
    static final String ASSOCIATION = "<dir name=\"association\"><dir name=\"ae\"><dir name=\"test\"><object name=\"OrderItem\">"
            + endpoint("order", "Order", "") + endpoint("item", "Item",
            "<assoc name=\"extendedProperties\"><string name=\"color\" value=\"blue\"/></assoc>"
            + "<string name=\"keyField\" value=\"name\"/><string name=\"keyField\" value=\"qty\"/>")
            + "</object></dir></dir></dir>";

    /**
     * One endpoint entry: role name, class path under class/ae/test, multiplicity bounds, then any
     * extra XML passed in.
     */
    static String endpoint(String role, String cls, String more) {
        return "<assoc name=\"endpoint\"><string name=\"roleName\" value=\"" + role + "\"/>"
                + "<assoc name=\"class\"><string name=\"name\" value=\"/tibco/public/class/ae/test/" + cls + "\"/></assoc>"
                + "<string name=\"minMultiplicity\" value=\"0\"/><string name=\"maxMultiplicity\" value=\"1\"/>" + more + "</assoc>";
    }

    /** The item endpoint of the association, after the registry saved it and another registry read it back. */
    MAssociationEndpointDescription savedItemEndpoint() throws Exception {
        // Inserts the association directory just before the export's closing tags.
        Path exp = Files.writeString(dir.resolve("classes.exp"),
                CLASSES.replace("</dir></dir></repository>", ASSOCIATION + "</dir></dir></repository>"));
        RepoClient client = RepoFactory.newClient(LocalRepos.imported(dir, "classes", exp.toFile()) + ":userName=test");
        MClassRegistry registry = new MClassRegistry(new RepoPropertiesRegistry(client));
        // Loads the association, saves it, then loads it again into a second registry on the same
        // client, so the endpoint it returns comes from the saved form.
        registry.getClassFactory().loadMetadata("/tibco/public/association/ae/test/OrderItem");
        registry.saveMetaDescription((MAssociationDescription) registry.getAssociationDescriptions().nextElement());
        MClassRegistry copy = new MClassRegistry(new RepoPropertiesRegistry(client));
        copy.getClassFactory().loadMetadata("/tibco/public/association/ae/test/OrderItem");
        // Endpoint B is the item endpoint, the second one in the export.
        MAssociationEndpointDescription item = ((MAssociationDescription) copy.getAssociationDescriptions().nextElement()).getEndpointB();
        client.destroy();
        return item;
    }

    @Test
    void associationSavedAndReadBackKeepsItsKeyFields() throws Exception {
        assertNotNull(savedItemEndpoint().getKeyAttribute("qty"));
    }

    @Test
    void associationSavedAndReadBackKeepsItsEndpointProperties() throws Exception {
        assertEquals("blue", savedItemEndpoint().getProperty("color"));
    }

    /**
     * Numbers are compared through Number because the decoded types may differ from the Integer
     * and Double that were set; the nested item and the tags sequence are checked as well.
     */
    static void check(MInstance copy) throws Exception {
        assertEquals("/tibco/public/class/ae/test/Order", copy.getClassDescription().getFullName());
        assertEquals("A-1", copy.get("id"));
        assertEquals(3, ((Number) copy.get("count")).intValue());
        assertEquals(Boolean.TRUE, copy.get("urgent"));
        assertEquals(2.5, ((Number) copy.get("price")).doubleValue());
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) copy.get("data"));
        MInstance item = (MInstance) copy.get("item");
        assertNotNull(item);
        assertEquals("bolt", item.get("name"));
        assertEquals(7, ((Number) item.get("qty")).intValue());
        MSequence tags = (MSequence) copy.get("tags");
        assertEquals(2, tags.itemCount());
        assertEquals("blue", tags.getAt(1));
    }
}
