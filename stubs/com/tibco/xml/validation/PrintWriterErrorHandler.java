// Stand-in for the maker's error handler that prints each validation message with its place.
package com.tibco.xml.validation;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class PrintWriterErrorHandler implements ErrorHandler {

    private final PrintWriter out;
    private final boolean detailedReport;

    public PrintWriterErrorHandler(PrintStream out) {
        this(out, false);
    }

    public PrintWriterErrorHandler(PrintStream out, boolean detailedReport) {
        this(new PrintWriter((OutputStream) out, true), detailedReport);
    }

    public PrintWriterErrorHandler(PrintWriter out) {
        this(out, false);
    }

    /** A detailed report adds the public id and the column to each message. */
    public PrintWriterErrorHandler(PrintWriter out, boolean detailedReport) {
        this.out = out;
        this.detailedReport = detailedReport;
    }

    public void warning(SAXParseException e) throws SAXException {
        print("Warning", e);
    }

    public void error(SAXParseException e) throws SAXException {
        print("Error", e);
    }

    public void fatalError(SAXParseException e) throws SAXException {
        print("Fatal error", e);
    }

    private void print(String kind, SAXParseException e) {
        StringBuilder sb = new StringBuilder(kind).append(": ");
        if (e.getSystemId() != null) {
            sb.append(e.getSystemId()).append(':');
        }
        if (detailedReport && e.getPublicId() != null) {
            sb.append(" (").append(e.getPublicId()).append(") ");
        }
        sb.append("line ").append(e.getLineNumber());
        if (detailedReport) {
            sb.append(", column ").append(e.getColumnNumber());
        }
        sb.append(": ").append(e.getMessage());
        out.println(sb);
        out.flush();
    }
}
