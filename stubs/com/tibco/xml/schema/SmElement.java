// Stand-in for the maker's schema model: an element declaration.
package com.tibco.xml.schema;

public interface SmElement extends SmDataComponent {
}
