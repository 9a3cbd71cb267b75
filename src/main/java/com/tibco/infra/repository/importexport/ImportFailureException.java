/*
 * Signals a failed import and tags it with one of the int category codes defined below, plus
 * optional detail. The general constructors take any category and can record the offending node
 * name. The four-argument constructor always uses PARSE and stores the parser's text and position
 * instead. Fields that the chosen constructor does not set stay null or zero.
 */
package com.tibco.infra.repository.importexport;

/**
 * Exception thrown when failing to import.
 */
public class ImportFailureException extends Exception {

    private int failureType;
    private String parseMessage;
    private int parseLineNumber;
    private int parseColumn;
    private int parseOffset;
    private String badNodeName;

    /**
     * The codes are not contiguous: nothing is defined for 2 through 4, and the constructors
     * accept any int without checking it.
     */
    public final static int CANCEL = 0;
    public final static int BAD_PLACEMENT = 1;
    public final static int PARSE = 5;
    public final static int REPOSITORY = 6;
    public final static int INTERNAL = 7;
    public final static int XML_TYPE = 8;

    public ImportFailureException(int failureType) {
        super("Import Failure");
        this.failureType = failureType;
    }

    public ImportFailureException(int failureType, String message) {
        super(message);
        this.failureType = failureType;
    }

    public ImportFailureException(int failureType, String message,
            String badNodeName) {
        super(message);
        this.failureType = failureType;
        this.badNodeName = badNodeName;
    }

    public ImportFailureException(String parseErrorMessage, int parseLineNumber,
            int parseColumn, int parseOffset) {
        // getMessage returns this fixed text, and the parser's own text is read through
        // getParseExceptionMessage.
        super("parse exception");
        failureType = PARSE;
        this.parseMessage = parseErrorMessage;
        this.parseLineNumber = parseLineNumber;
        this.parseColumn = parseColumn;
        this.parseOffset = parseOffset;
    }

    public int getFailureType() {
        return failureType;
    }

    public String getParseExceptionMessage() {
        return parseMessage;
    }

    public int getParseLineNumber() {
        return parseLineNumber;
    }

    public int getParseColumn() {
        return parseColumn;
    }

    /**
     * Gets the name of the node that caused this exception if applicable.
     */
    public String getBadNodeName() {
        return badNodeName;
    }
}
