package com.tibco.infra.repository.importexport;

public class StopServer
{
    /**
     * Delegates to the tools StopServer.
     */
    public static void main(String[] args)
    {
		// Passes the arguments to the tools StopServer unchanged.
		com.tibco.infra.tools.StopServer.main( args );
    }
}
