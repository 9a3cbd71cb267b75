/*
 * Produces new MGUID values from random UUID strings; the held MApp is never read by the shown
 * methods, so dispose only drops that reference and newGUID keeps working after it.
 */
package com.tibco.sdk.tools;

import com.tibco.sdk.MApp;

import java.util.UUID;

/**
 * Hands out globally unique identifiers for messages and tracking records.
 */
public class MGUIDGenerator {

    private MApp app;

    public MGUIDGenerator() {
        this(null);
    }

    /**
     * The application may be null; it is only held until dispose.
     */
    public MGUIDGenerator(MApp app) {
        this.app = app;
    }

    public MGUID newGUID() {
        return new MGUID(UUID.randomUUID().toString());
    }

    public void dispose() {
        app = null;
    }
}
