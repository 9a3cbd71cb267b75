// Stand-in for the maker's schema model: a sequence, choice or all group of particles.
package com.tibco.xml.schema;

import java.util.Iterator;

public interface SmModelGroup extends SmParticleTerm {

    int SEQUENCE = 0;
    int CHOICE = 1;
    int ALL = 2;

    /** SEQUENCE, CHOICE or ALL. */
    int getCompositor();

    /** The group's SmParticles in order. */
    Iterator getParticles();
}
