/*
 * Content that can write itself to a character writer or to a byte stream in a chosen encoding,
 * and can report whether it is empty.
 */
package com.tibco.pof.template;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public interface Printable {

    void print(Writer out) throws IOException;
    void print(OutputStream out) throws IOException;
    void print(OutputStream out, String encoding) throws IOException;
    boolean requiresWriter();
    boolean isEmpty();
    
}
