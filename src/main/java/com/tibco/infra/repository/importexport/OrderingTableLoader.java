/*
 * Builds, from an XML schema, a table mapping each element's interned name to the ordered names of
 * its content model's particles. walkSchema hands each element to walkElement, which passes its
 * type to walkType; walkType collects particle names through getModelContentList and
 * extractModelContent. The static compositor field is shared state: getModelContentList sets it,
 * extraction may replace it, and walkType reads it right after. Because of this, calls that
 * overlap on it interfere.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.xml.schema.SmDataComponent;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmParticleTerm;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmSupport;
import com.tibco.xml.schema.SmType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Utility to facilitate schema driven import from XML
 */

public class OrderingTableLoader {

    /**
     * Compositor of the last model group examined; walkType records the name order only when it is
     * 0.
     */
    private static int compositor = 0;

    /**
     * Returns all element ContentModels in a schema
     * Key: is Element name
     * Value: is ContentModel - sequence as String array
     */
    public static HashMap walkSchema(SmSchema schema) {
        HashMap table = new HashMap();
        Iterator all = SmSupport.getAllElements(schema);
        while (all.hasNext()) {
            SmElement element = (SmElement)all.next();
            walkElement(table, element);
        }
        return table;
    }

    public static void walkElement(HashMap table, SmElement element) {
        SmType type = element.getType();
        if( type != null) {
            walkType( table, type, element.getName());
        }
    }

    public static void walkType( HashMap table, SmType type, String name) {
        name = name.intern();
        SmModelGroup model = type.getContentModel();
        if( model != null) {
            List elements = getModelContentList(model);
            // An array is stored only when the compositor is 0 and there are at least two names.
            // Example: compositor 0 with particles a, b, c stores ["a","b","c"]; one particle
            // stores null.
            if (compositor==0 && elements != null && elements.size() > 1) {
                String[] contentModel = new String[elements.size()];
                elements.toArray( contentModel);
                table.put( name, contentModel);
            } else {
                // The name is still added with a null value; types without a content model get no
                // entry.
                table.put( name, null);
            }
        }
    }

    public static List getModelContentList( SmModelGroup model) {
        List contentModel = new ArrayList();
        compositor = model.getCompositor();
        extractModelContent( model, contentModel);
        return contentModel;
    }

    public static void extractModelContent( SmModelGroup model, List contentModel) {
        Iterator particles = model.getParticles();
        while (particles.hasNext()) {
            SmParticle particle = (SmParticle)particles.next();
            SmParticleTerm term = particle.getTerm();
            if( term instanceof SmDataComponent) {
                SmDataComponent component = (SmDataComponent)term;
                contentModel.add(getName(component));
            } else if( term instanceof SmModelGroup) {
                extractModelContent( (SmModelGroup)term, contentModel);
                // When a nested group is the last particle, its compositor replaces the outer one,
                // so walkType sees the trailing group's value.
                if( !particles.hasNext()) {
                    compositor = ((SmModelGroup)term).getCompositor();
                }
            }
        }
    }

    public static String getName( SmDataComponent component) {
        String name = null;
        if( component == null) {
            name = "<none>";
        } else if ( (name=component.getName()) == null) {
            name = "*";
        } else {
           name = name.intern();
        }
        return name;
    }
}
