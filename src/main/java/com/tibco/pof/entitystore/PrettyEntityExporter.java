/*
 * Exports an entity to a DOM tree as nested properties elements and can serialize that tree as
 * indented XML. For a ChildFactory, export has the owning entity store walk the entity and its
 * children; otherwise it visits only the entity. Each visited entity gets an element under the
 * element last recorded for the level above it. mExportedEntities keeps an ID from being written
 * twice.
 */
package com.tibco.pof.entitystore;

import com.tibco.pof.entity.ChildFactory;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityImportExportListener;
import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entitystore.dom.PrettyDomEntityOutputStream;
import com.tibco.pof.log.Logger;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Exports an entity, and for a {@link ChildFactory} its children walked through the entity store,
 * as nested <code>properties</code> elements.
 */
public class PrettyEntityExporter extends EntityExporterImpl {

    /**
     * Maps a walk depth to the element most recently created at that depth; entries persist across
     * export calls and are overwritten as levels are revisited.
     */
    HashMap elementLevels = new HashMap();

    public PrettyEntityExporter() {
        super(null);
    }

    public PrettyEntityExporter(String elementName, Element element) {
        super(elementName, element);
    }

    /**
     * Produces an XML stream with predominant structure of:
     * 
     * <pre>
     * 
     *    &lt;properties&gt;
     *       &lt;properties&gt;
     *       &lt;properties/&gt;
     *    &lt;/properties&gt;
     * </pre>
     */
    public void write(Writer writer) throws TransformerConfigurationException, TransformerException {

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.getOutputProperties();
        StreamResult result = new StreamResult(writer);
        // Serializes the whole owner document of the root element, not just that element, indented
        // and without an XML declaration.
        transformer.transform(new DOMSource(getElement().getOwnerDocument()), result);

    }

    public void export(Entity entity) throws IOException {

        EntityStoreWalk walk = new PrettyExportHelper();

        if (entity instanceof ChildFactory)

            ((AbstractEntityDomain) entity.getDomain()).getEntityStore().executeEntityStoreWalk(
                    walk, (ChildFactory) entity, 0);

        else

            walk.executeEntityStoreWalk(entity, 0);
    }

    /**
     * callback method invoked as we traverse the entity store.
     */
    class PrettyExportHelper implements EntityStoreWalk {

        /**
         * callback method invoked as we traverse the entity store.
         */
        public void executeEntityStoreWalk(Entity child, int level) {

            try {

                // A skipped entity records no element, so its children attach under whatever
                // element is already stored for its level.
                if (mExportedEntities.containsKey(child.getID()))
                    return;

                Element element = createElement("properties");

                // The parent comes from the previous depth: at level 2 it is the element recorded
                // for level 1, and at level 0 nothing is stored under -1, so mElement is used.
                Integer key = new Integer(level - 1);

                Element parent = (Element) elementLevels.get(key);

                if (null == parent)

                    parent = mElement;

                if (element != parent)

                    parent.appendChild(element);

                // Recording the element at its own level makes it the parent for children visited
                // at level + 1.
                elementLevels.put(new Integer(level), element);

                {

                    new PrettyDomEntityOutputStream(element, child).writeEntity();
                }

                if (child instanceof EntityImportExportListener) {

                    ((EntityImportExportListener) child).onExport(PrettyEntityExporter.this);
                }

                // The ID is recorded only after writing succeeds, so an entity whose write throws
                // IOException is only logged at debug level and can be written again if revisited.
                mExportedEntities.put(child.getID(), null);

            } catch (IOException e) {

                ((InternalEntity) child).getLogger().debug("errorRole", "EntityExporter",
                        Logger.getExceptionStackTrace(e), null);
            }

        }
    }
}
