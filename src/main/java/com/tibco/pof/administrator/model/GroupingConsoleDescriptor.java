package com.tibco.pof.administrator.model;

import java.util.List;

/**
 * See {@link ConsoleDescriptor ConsoleDescriptor} and
 * {@link ComponentDescriptor ComponentDescriptor}
 *
 *
 * @see com.tibco.pof.administrator.model.build.MutableGroupingConsoleDescriptor
 */
public interface GroupingConsoleDescriptor extends ConsoleDescriptor{


    /**
     * Finds a direct child console by its name.
     */
    ConsoleDescriptor getConsoleDescriptorByName(String name);


    /**
     * Holds the child consoles of this grouping console.
     */
    List getConsoleDescriptors();
}
