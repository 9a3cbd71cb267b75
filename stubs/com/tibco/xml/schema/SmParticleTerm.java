// Stand-in for the maker's schema model: what a particle holds (an element, a wildcard or a model group).
package com.tibco.xml.schema;

public interface SmParticleTerm {
}
