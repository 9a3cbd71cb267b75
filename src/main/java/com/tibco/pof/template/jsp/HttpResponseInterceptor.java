/*
 * Wraps a servlet response so that output written through getWriter goes to a chosen stream or
 * writer instead of the response. The OutputStream constructor redirects both getWriter and
 * getOutputStream. The other two constructors redirect only getWriter, and getOutputStream then
 * falls through to the wrapped response.
 */
package com.tibco.pof.template.jsp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class HttpResponseInterceptor extends HttpServletResponseWrapper {
    PrintWriter m_writer;
    ServletOutputStream m_outputStream = null;

    public HttpResponseInterceptor(HttpServletResponse response, OutputStream out) {
        super(response);
        // The PrintWriter and the servlet stream share one target, so text and bytes written
        // through either end up in the same place; the PrintWriter buffers its text until it is
        // flushed.
        m_writer = new PrintWriter(out);
        m_outputStream = new InsideServletOutputStream(out);
    }

    public HttpResponseInterceptor(HttpServletResponse response, Writer out) {
        super(response);

        // An existing PrintWriter is reused as it is, so writes go straight to it without another
        // layer.
        if (out instanceof PrintWriter)
            m_writer = (PrintWriter)out;
        else
            m_writer = new PrintWriter(out);
    }

    public HttpResponseInterceptor(HttpServletResponse response) throws IOException {
        super(response);
        // The wrapped response's output stream is fetched once, here at construction.
        m_writer = new PrintWriter(response.getOutputStream());
    }

    public PrintWriter getWriter() throws IOException {
        return m_writer;
    }

    public ServletOutputStream getOutputStream() throws IOException {
        if (m_outputStream != null)
            return m_outputStream;

        return super.getOutputStream();
    }

    class InsideServletOutputStream extends ServletOutputStream {
        OutputStream m_outputStream = null;

        InsideServletOutputStream(OutputStream outputStream) {
            m_outputStream = outputStream;
        }



        /**
         * Only the single-byte write is overridden, so bulk writes inherited from OutputStream
         * reach this method one byte at a time.
         */
        public void write(int b) throws IOException {

            m_outputStream.write(b);
        }

    }
}
