/*
 * Forwards its command-line arguments unchanged to the ListInstances tool in the tools package.
 */
package com.tibco.infra.repository.importexport;

public class ListInstances {

    public static void main(String[] args) throws Exception {

        com.tibco.infra.tools.ListInstances.main(args);

    }
}
