/*
 * Callback interface whose single method receives an update message object.
 */
package com.tibco.pof.util;

public interface CollectionUpdateHandler {

    void onUpdate(Object message);
}
