package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MException;
import com.tibco.sdk.internal.KeyComparator;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.sdk.tools.MTrace;

import java.util.Vector;

/**
 * Default implementation of MAssociationDescription.
 *
 */
class Association extends MetaBase implements MAssociationDescription, KeyComparator.Keyed {

    /**
     * The endpoint A.
     */
    MAssociationEndpointDescription endpointA;
    /**
     * The endpoint B.
     */
    MAssociationEndpointDescription endpointB;

    String fullName = null;
    String shortName = null;
    String pathName = null;
    GlobalName associationGlobalName = null;

    /**
     * Constructor
     * @param context MClassRegistry
     * @param name Full name of association
     * @param epA endpoint A
     * @param epB endpoint B
     */
    public Association(
        MClassRegistry context,
        String         name,
        MAssociationEndpointDescription epA,
        MAssociationEndpointDescription epB){

        super(context);
        // The endpoint setters attach each endpoint to its class, so registration happens during
        // construction.
        init(name, epA, epB);
    }

    private void init(
            String      name,
            MAssociationEndpointDescription    epA,
            MAssociationEndpointDescription    epB){

        setEndpointA(epA);
        setEndpointB(epB);
        this.fullName = name;
        // The full name is split at its last separator into a short name and a path.
        shortName = SdkUtil.afterLastSeparator(fullName);
        pathName = SdkUtil.beforeLastSeparator(fullName);
    }

    /**
     * Register the endpoint into related ModeledClassDescription.
     * @param endpoint MAssociationEndpointDescription
     */
    void attachEndpoint(MAssociationEndpointDescription endpoint) throws MException{

        ((ModeledClassDescription)endpoint.getEndpointClass()).registerAssociation(this);
    }

    /**
     * Links the two association endpoints to their class descriptions,
     * so that each ModeledClassDescription knows it is in an association.
     * Errors are ignored.
     */
    public void linkEndpoints() {

        try {
            // Each endpoint is attached on its own, so a failure for A, including a failed cast to
            // ModeledClassDescription, does not prevent attaching B.
            attachEndpoint(getEndpointA());
        } catch (Exception ignore) {

        }
        try {
            attachEndpoint(getEndpointB());
        } catch (Exception ignore) {
            
        }
    }

    /**
     * @return the association global name.
     */
    public GlobalName getAssociationGlobalName() {

        // Built from fullName on first use and cached afterwards.
        if(associationGlobalName == null){
            associationGlobalName = new GlobalName(fullName);
        }
        return associationGlobalName;
    }

    /**
     * @return Returns the association short name.
     */
    public String getAssociationShortName() {

        return shortName;
    }

    public String getAssociationPath() {

        return shortName;
    }

    public String getShortName() {

        return shortName;
    }

    public String getPathName() {

        return pathName;
    }
    /**
     * @return Returns the assocName.
     */
    public String getFullName() {

        return fullName;
    }
    /**
     * @return Returns the endpointA.
     */
    public MAssociationEndpointDescription getEndpointA() {

        return endpointA;
    }
    /**
     * @return Returns the endpointB.
     */
    public MAssociationEndpointDescription getEndpointB() {

        return endpointB;
    }

    /**
     * Implement KeyComparator.Keyed
     */
    public String getKey() {

        // The key is the value of getAssociationPath, which is the short name.
        return getAssociationPath();
    }

    /**
     * Sets the first (or "A") endpoint of this association.
     */
    public void setEndpointA(MAssociationEndpointDescription epa) {

        // The field is assigned before attaching, so the endpoint is kept even if attaching fails.
        // Failures are traced, not thrown.
        endpointA = epa;
        if(epa != null){
            try{
                attachEndpoint(epa);
            } catch(MException ex){
                MTrace.getDefaultTrace().sdkTrace(ex.getMessage());
            }
        }
    }
    /**
     * Sets the first (or "A") endpoint of this association.
     */
    public MAssociationEndpointDescription setEndpointA (
            String endpointName,
            GlobalName endpointFullName,
            int lowMult,
            int highMult,
            int latency,
            boolean indexed,
            Vector arguments
    ) {
        // A null name returns null and leaves endpoint A unchanged.
        if( endpointFullName == null )
            return null;

        return setEndpointA(endpointName, endpointFullName.toString(), lowMult, highMult, latency, indexed, arguments);
    }
    /**
     * Sets the first (or "A") endpoint of this association.
     */
    public MAssociationEndpointDescription setEndpointA (
            String endpointName,
            String endpointFullName,
            int lowMult,
            int highMult,
            int latency,
            boolean indexed,
            Vector arguments
    ) {
        // The context must be an MClassRegistry for the cast to succeed.
        MClassRegistry registry = (MClassRegistry)getContext();
        MAssociationEndpointDescription epa = new DefaultAssociationEndpointDescription(registry,endpointName,endpointFullName,lowMult,highMult,latency,indexed,arguments);
        setEndpointA(epa);
        return epa;
    }
    /**
     * Sets the first (or "A") endpoint of this association.
     */
    public MAssociationEndpointDescription setEndpointA(
            String endpointName,
            MModeledClassDescription endpointTypeA,
            int lowMult,
            int highMult,
            int latency,
            boolean indexed,
            Vector arguments
    ) {
        MClassRegistry registry = (MClassRegistry)getContext();
        MAssociationEndpointDescription epa = new DefaultAssociationEndpointDescription(registry,endpointName,endpointTypeA,lowMult,highMult,latency,indexed,arguments);
        setEndpointA(epa);
        return epa;
    }
    /**
     * Sets the second (or "B") endpoint of this association.
     */
    public void setEndpointB(MAssociationEndpointDescription epb) {

        endpointB = epb;
        if(epb != null){
            try{
                attachEndpoint(epb);
            } catch(MException ex){
                MTrace.getDefaultTrace().sdkTrace(ex.getMessage());
            }
        }
    }

    /**
     * Sets the second (or "B") endpoint of this association.
     */
    public MAssociationEndpointDescription setEndpointB(
            String endpointName,
            GlobalName endpointTypeFullName,
            int lowMult,
            int highMult,
            int latency,
            boolean indexed,
            Vector arguments
    ) {
        // A null name returns null and leaves endpoint B unchanged.
        if( endpointTypeFullName == null )
            return null;

        return setEndpointB(endpointName, endpointTypeFullName.toString(), lowMult, highMult, latency, indexed, arguments);
    }

    /**
     * Sets the second (or "B") endpoint of this association.
     */
    public MAssociationEndpointDescription setEndpointB(
            String endpointName,
            String endpointTypeFullName,
            int lowMult,
            int highMult,
            int latency,
            boolean indexed,
            Vector arguments
    ) {

        MClassRegistry registry = (MClassRegistry)getContext();
        MAssociationEndpointDescription epb = new DefaultAssociationEndpointDescription(registry,endpointName,endpointTypeFullName,lowMult,highMult,latency,indexed,arguments);
        setEndpointB(epb);
        return epb;
    }

    /**
     * Sets the second (or "B") endpoint of this association.
     */
    public MAssociationEndpointDescription setEndpointB(
            String endpointName,
            MModeledClassDescription endpointTypeB,
            int lowMult,
            int highMult,
            int latency,
            boolean indexed,
            Vector arguments
    ) {
        MClassRegistry registry = (MClassRegistry)getContext();
        MAssociationEndpointDescription epb = new DefaultAssociationEndpointDescription(registry,endpointName,endpointTypeB,lowMult,highMult,latency,indexed,arguments);
        setEndpointB(epb);
        return epb;
    }

    /**
     * Return a String representation of this association description.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("name=");
        sb.append(this.getAssociationPath());
        sb.append(", endpoint-A=[");
        if (this.getEndpointA() != null)
            sb.append(this.getEndpointA().toString());
        sb.append("]");
        sb.append(", endpoint-B=[");
        if (this.getEndpointB() != null)
            sb.append(this.getEndpointB().toString());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Return true if the association description is internally
     * consistent and has valid references to endpoint descriptions.
     *
     *@return is true if properly initialized.
     */
    public synchronized boolean isOK() {

        // Requires a name and two endpoints that are both present and report themselves OK.
        return  fullName != null
                && endpointA != null && endpointA.isOK()
                && endpointB != null && endpointB.isOK();
    }

    /**
     * Return true if the association description is internally
     * consistent and has valid references to endpoint descriptions.
     * Otherwise the errors are appended to the given buffer.
     *
     *@return is true if properly initialized.
     */
    public synchronized boolean isOK(StringBuffer buf) {
        if (this.isOK())
            return true;
        else {
            // Messages are appended one after another with no separator between them.
            buf.append("\nError for MDefaultAssociationDescription: ");
            if (fullName == null)
                buf.append("assocName is null");
            if (endpointA == null)
                buf.append("First endpoint is null");
            else if (!endpointA.isOK()) {
                buf.append("First endpoint has error: ");
                endpointA.isOK(buf);
            }

            if (endpointB == null)
                buf.append("Second endpoint is null");
            else if (!endpointB.isOK()) {
                buf.append("Second endpoint has error: ");
                endpointB.isOK(buf);
            }
            return false;
        }
    }
}
