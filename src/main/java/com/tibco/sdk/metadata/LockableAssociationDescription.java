package com.tibco.sdk.metadata;

import com.tibco.sdk.MRestrictedMethodException;

import java.util.Vector;

/**
 * An association description whose endpoints can be locked. Once
 * <code>lockEndpoints()</code> has been called, the endpoints cannot be set
 * any more.
 */
public class LockableAssociationDescription extends Association {
    /** Indicates whether endpoints can be set */
    boolean modifiable = true;

    /**
     * Endpoints given here go straight to the superclass. The lock does not exist yet, since
     * instances start modifiable.
     */
    public LockableAssociationDescription(MClassRegistry context,
            String associationName,
            MAssociationEndpointDescription endA,
            MAssociationEndpointDescription endB) {
        super(context, associationName, endA, endB);
    }

    /**
     * Locks the endpoints A and B so that they cannot be set any more.
     */
    public void lockEndpoints() {
        // The lock is one-way. Nothing in this class sets modifiable back to true.
        modifiable = false;
    }

    /**
     * Sets endpoint A of this association.
     * <p>
     * If <code>lockEndpoints()</code> has been called on this association,
     * throws <code>MRestrictedMethodException</code>.
     */
    @Override
    public MAssociationEndpointDescription setEndpointA(String className,
            String roleName,
            int multiplicityLower,
            int multiplicityUpper,
            int order,
            boolean isNavigable,
            Vector attributesVector) {
        // All four setter overrides share this guard. A setter overridden without it would let
        // endpoints change after locking.
        if (modifiable == true) {
            return super.setEndpointA(className, roleName,
                    multiplicityLower, multiplicityUpper, order, isNavigable,
                    attributesVector);
        } else {
            // The setters declare no throws clause, so this exception reaches callers unchecked at
            // runtime.
            throw new MRestrictedMethodException("AESDKJ-0492");
        }
    }

    /**
     * Sets endpoint A of this association.
     * <p>
     * If <code>lockEndpoints()</code> has been called on this association,
     * throws <code>MRestrictedMethodException</code>.
     */
    @Override
    public MAssociationEndpointDescription setEndpointA(String roleName,
            MModeledClassDescription endpointDescription,
            int multiplicityLower,
            int multiplicityUpper,
            int order,
            boolean isNavigable,
            Vector attributesVector) {
        if (modifiable == true) {
            return super.setEndpointA(roleName, endpointDescription,
                    multiplicityLower, multiplicityUpper, order, isNavigable,
                    attributesVector);
        } else {
            throw new MRestrictedMethodException("AESDKJ-0492");
        }
    }

    /**
     * Sets endpoint B of this association.
     * <p>
     * If <code>lockEndpoints()</code> has been called on this association,
     * throws <code>MRestrictedMethodException</code>.
     */
    @Override
    public MAssociationEndpointDescription setEndpointB(String className,
            String roleName,
            int multiplicityLower,
            int multiplicityUpper,
            int order,
            boolean isNavigable,
            Vector attributesVector) {
        if (modifiable == true) {
            return super.setEndpointB(className, roleName,
                    multiplicityLower, multiplicityUpper, order, isNavigable,
                    attributesVector);
        } else {
            throw new MRestrictedMethodException("AESDKJ-0492");
        }
    }

    /**
     * Sets endpoint B of this association.
     * <p>
     * If <code>lockEndpoints()</code> has been called on this association,
     * throws <code>MRestrictedMethodException</code>.
     */
    @Override
    public MAssociationEndpointDescription setEndpointB(String roleName,
            MModeledClassDescription endpointDescription,
            int multiplicityLower,
            int multiplicityUpper,
            int order,
            boolean isNavigable,
            Vector attributes) {

        if (modifiable == true) {
            return super.setEndpointB(roleName, endpointDescription,
                    multiplicityLower, multiplicityUpper, order, isNavigable,
                    attributes);
        } else {
            throw new MRestrictedMethodException("AESDKJ-0492");
        }
    }

}
