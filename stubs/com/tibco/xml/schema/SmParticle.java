// Stand-in for the maker's schema model: one entry of a content model with its occurrence bounds.
package com.tibco.xml.schema;

public interface SmParticle {

    SmParticleTerm getTerm();

    int getMinOccurs();

    /** -1 for unbounded. */
    int getMaxOccurs();
}
