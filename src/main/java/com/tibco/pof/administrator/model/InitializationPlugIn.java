package com.tibco.pof.administrator.model;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * An initialization plugin will be call exactly once at server startup and
 * upon entering and leaving any hot deployment state for the server members.
 */
public interface InitializationPlugIn {


    /**
     * Called on server startup and on entering a hot deployment state; failures are reported as
     * ServletException.
     */
    void init(ServletConfig config) throws ServletException;


    /**
     * Called on leaving a hot deployment state, pairing each init.
     */
    void destroy();
}
