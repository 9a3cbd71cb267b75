package com.tibco.sdk.metadata;

import com.tibco.sdk.internal.KeyComparator;

/**
 * Description of an exception thrown by an operation.
 */
public class OperationExceptionDef extends com.tibco.sdk.metadata.MetaBase implements MOperationExceptionDescription, KeyComparator.Keyed {

    /**
     * The description of the operation where this exception is declared
     */
    MOperationDescription declaringOperation;

    /**
     * The name of the exception
     */
    String exceptionName;

    /**
     * The name of the exception class
     */
    String exceptionClassName;

    /**
     * The class of the exception
     */
    MClassDescription exceptionClassDescription;

    /**
     * Takes a resolved exception class, so exceptionClassName stays null.
     */
    OperationExceptionDef(String errorName,
            MOperationDescription owner,
            MClassDescription errorType) {
        declaringOperation = owner;
        this.exceptionClassDescription = errorType;
        exceptionName = errorName;
    }

    /**
     * Takes only a class name, which is resolved on the first call to
     * getExceptionClassDescription.
     */
    OperationExceptionDef(String errorName,
            MOperationDescription owner,
            String errorType) {
        declaringOperation = owner;
        exceptionName = errorName;
        exceptionClassName = errorType;
    }

    @Override
    public String getExceptionName() {
        return exceptionName;
    }

    /**
     * Returns the sort key of this description, the exception name.
     */
    @Override
    public String getKey() {
        return getExceptionName();
    }

    @Override
    public MOperationDescription getDeclaringOperationDescription() {
        return declaringOperation;
    }

    /**
     * Returns the exception class, looking it up by name in the registry on
     * first use.
     */
    @Override
    public MClassDescription getExceptionClassDescription() {
        // An unresolved name leaves the field null, so the lookup is repeated on every call.
        if (exceptionClassDescription == null) {
            // Requires the declaring operation and its declaring class to be set, or this throws
            // NullPointerException.
            MClassRegistry reg =
                    declaringOperation.getDeclaringClassDescription().getClassRegistry();
            exceptionClassDescription =
                    reg.getClassDescription(exceptionClassName);
        }
        return exceptionClassDescription;
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("name=");
        b.append(this.getExceptionName());
        b.append(", class=");
        // The class is omitted from the text when it cannot be resolved.
        if (this.getExceptionClassDescription() != null) {
            b.append(this.getExceptionClassDescription().getClassDescriptionName());
        }
        return b.toString();
    }

    @Override
    public synchronized boolean isOK() {
        // Valid exactly when the exception class resolves.
        if (this.getExceptionClassDescription() != null) {
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean isOK(StringBuffer b) {
        if (isOK()) {
            return true;
        } else {
            b.append("\nError for MDefaultOperationExceptionDescription: "
                    + exceptionName);
            // isOK already tried to resolve the class, so the field is null here only because the
            // lookup failed.
            if (exceptionClassDescription == null) {
                b.append("\nOperation Exception Class is null, its string value is"
                        + exceptionClassName);
            }
        }
        return false;
    }

}//OperationExceptionDef
