/*
 * Static converters between MTree and Envelope. Outbound, the envelope is built from the tree and
 * then given the tree's String-valued properties as headers. Inbound, a container-format tree
 * takes over the envelope's body and headers.
 */
package com.tibco.sdk.amx;

import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;

import java.util.Enumeration;

/**
 * Converts between trees and container envelopes: the tree's text body becomes the envelope body,
 * its string properties become headers, and back.
 */
public class AmxMessageConverter {

    public AmxMessageConverter() {
    }

    public static Envelope toMessage(MTree tree) throws MException {
        Envelope envelope = Envelope.fromTree(tree);
        // Only String-valued properties become headers; values of any other type are skipped.
        Enumeration names = tree.newPropertyEnumerator();
        while (names != null && names.hasMoreElements()) {
            Object name = names.nextElement();
            Object value = tree.getJmsPropertyObject(name.toString());
            if (value instanceof String) {
                envelope.setHeader(name.toString(), (String) value);
            }
        }
        return envelope;
    }

    /**
     * The tree is in the container format (5) and holds the body and headers of the envelope.
     */
    public static MTree fromMessage(Envelope envelope) throws MException {
        // Fails with AESDKJ-0523 when there is nothing to convert: no envelope, or an envelope
        // with no body.
        if (envelope == null || envelope.getBody() == null) {
            throw new MException("AESDKJ-0523");
        }
        MTree tree = new MTree(null, 5);
        tree.use_tibamxMsg(envelope);
        return tree;
    }
}
