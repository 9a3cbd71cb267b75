/*
 * Exercises string templates in several ways. Variables written %%...%% are resolved by callback
 * handlers, such as the log sink configuration, and escape handlers are looked up by name from the
 * builder. It also covers printable byte arrays, future strings that block readers until set,
 * nested templates, and iterators. A nested template that is printed inside an outer one is shown
 * to use the outer's callback handlers and runtime exception handler.
 */
package com.tibco.pof.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pof.log.MFileSinkConfig;
import com.tibco.pof.template.escape.EscapeHandler;
import com.tibco.pof.template.impl.TemplateBuilder;
import com.tibco.pof.template.string.IteratorParser;
import com.tibco.pof.template.string.VariableParser;
import com.tibco.sdk.tools.MTrace;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Template variables resolved against an entity, with the escape handlers the builder registers,
 * as the log sink configuration uses them for its file name.
 */
class StringTemplateTest {

    @TempDir
    Path dir;

    @Test
    void logSinkFileNameComesFromTemplate() throws Exception {
        MFileSinkConfig sink = new MFileSinkConfig();
        sink.setNumFiles(3);
        // The variable reads this sink's NumFiles attribute, set to 3 above, so the file name
        // becomes sink3.log.
        sink.setRelativeFileName("sink%%MSinkConfig.Attribute(NumFiles)%%.log");
        MTrace trace = new MTrace();
        // The sink built for the temporary directory is mapped to the role infoRole, and enabling
        // that role sends the debug line into the file.
        trace.addMapping("infoRole", sink.getSink(dir.toString()));
        trace.enable("infoRole");
        trace.debug("infoRole", "Test", "hello template", null);
        assertTrue(Files.readString(dir.resolve("sink3.log")).contains("hello template"));
    }

    @Test
    void variablesResolveAndEscape() {
        MFileSinkConfig sink = new MFileSinkConfig();
        sink.setAppendData("a<b & 'c'");
        // The sink is the only callback handler, and its MSinkConfig namespace resolves the
        // Attribute variables.
        List handlers = List.of(sink);
        // The second argument of Attribute names the XML escape handler, so the <, & and single
        // quotes in the value become entities.
        assertEquals("[a&lt;b &amp; &apos;c&apos;]",
                StringTemplateBuilder.toString("[%%MSinkConfig.Attribute(AppendData,XML)%%]", handlers));
        // a variable no handler resolves prints nothing; another namespace is not this entity's
        assertEquals("x=,y=", StringTemplateBuilder.toString("x=%%Unknown%%,y=%%Other.Attribute(AppendData)%%", handlers));
    }

    @Test
    void registeredEscapeHandlers() {
        TemplateBuilder b = StringTemplateBuilder.instance();
        // REGEXP escaping puts a backslash before . * ( and ), so the result matches only the
        // literal text; plain letters need no escaping.
        EscapeHandler regexp = b.getEscapeHandler("REGEXP");
        assertEquals("a\\.b\\*\\(c\\)", regexp.escape("a.b*(c)"));
        assertTrue("a.b".matches(regexp.escape("a.b")));
        assertFalse("axb".matches(regexp.escape("a.b")));
        assertFalse(regexp.requiresEscape("plain"));

        EscapeHandler param = b.getEscapeHandler("URL_PARAMETER");
        // URL parameter escaping writes a space as + and writes & and = as percent codes. The
        // accented letter becomes its two UTF-8 bytes.
        assertEquals("a+b%26c%3Dd%C3%A9", param.escape("a b&c=d\u00e9"));
        assertTrue(param.requiresEscape("a&b"));
        assertFalse(param.requiresEscape("ab"));

        // The WAP handler escapes angle brackets as XML does and also doubles the dollar sign,
        // which the XML handler leaves alone.
        assertEquals("&lt;a&gt;$$1", b.getEscapeHandler("WAP").escape("<a>$1"));
        assertTrue(b.getEscapeHandler("WAP").requiresEscape("$"));
        assertFalse(b.getEscapeHandler("XML").requiresEscape("$"));
    }

    @Test
    void byteArrayPrintsBytesSetAfterAnEarlierPrint() throws Exception {
        // Printing once before setByteArray checks that a later print writes the new bytes and not
        // the result of the earlier print.
        PrintableByteArray bytes = new PrintableByteArray("old".getBytes(StandardCharsets.UTF_8), "UTF-8");
        bytes.print(new StringWriter());
        bytes.setByteArray("new".getBytes(StandardCharsets.UTF_8), "UTF-8");
        StringWriter w = new StringWriter();
        bytes.print(w);
        assertEquals("new", w.toString());
    }

    @Test
    void everyWaitingReaderWakesWhenTheStringIsSet() throws Exception {
        FuturePrintableString future = new FuturePrintableString();
        // Each reader calls toString, which blocks until a string is set.
        Thread[] readers = {new Thread(future::toString), new Thread(future::toString)};
        for (Thread t : readers) {
            t.setDaemon(true);
            t.start();
        }
        for (Thread t : readers) {
            // Waits until both readers are actually blocked, so setString comes after both are
            // waiting and must wake all of them, not just one.
            while (t.getState() != Thread.State.WAITING) {
                Thread.sleep(1);
            }
        }
        future.setString("ready");
        for (Thread t : readers) {
            // join gives up after five seconds, so a reader still alive then was never woken.
            t.join(5000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    void nestedTemplateFallsBackToOuterHandlersWhenPrintedToAStream() throws Exception {
        MFileSinkConfig sink = new MFileSinkConfig();
        sink.setNumFiles(3);
        Template outer = StringTemplateBuilder.getTemplate("[%%inner%%]");
        outer.registerCallbackHandler(sink);
        // The inner template has no handler of its own. Printed to a byte stream, its variable is
        // still resolved through the sink registered on the outer template, which gives [3].
        outer.setVariable("inner", StringTemplateBuilder.getTemplate("%%MSinkConfig.Attribute(NumFiles)%%"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        outer.print(out, "UTF-8");
        assertEquals("[3]", out.toString("UTF-8"));
    }

    @Test
    void outerRuntimeExceptionHandlerHandlesNestedTemplateFailure() throws Exception {
        Template inner = StringTemplateBuilder.getTemplate("%%x%%!");
        // This handler throws for every variable, so printing the inner template raises
        // IllegalStateException.
        inner.registerCallbackHandler(new TemplateCallbackHandler() {
            public Printable handle(TemplateVariable variable) {
                throw new IllegalStateException("no value");
            }

            public List handle(TemplateIterator iterator) {
                return null;
            }
        });
        Template outer = StringTemplateBuilder.getTemplate("[%%inner%%]");
        outer.setVariable("inner", inner);
        List<RuntimeException> handled = new ArrayList<>();
        outer.registerRuntimeExceptionHandler((ex, t, e) -> handled.add(ex));
        // The outer's runtime exception handler receives that single failure. The failed variable
        // prints nothing, and the rest of both templates still prints.
        assertEquals("[!]", outer.toString());
        assertEquals(1, handled.size());
    }

    @Test
    void nestedIteratorOfARepeatedIteratorPrintsInEachPlace() throws Exception {
        StringTemplateBuilder builder = new StringTemplateBuilder();
        // Iterators are written <it:name>...</it:name> and variables %%name%%, in this builder
        // only.
        builder.addParser(new IteratorParser("<it:", ">", "</it:", ">"));
        builder.addParser(new VariableParser("%%", "%%"));
        // The template uses the row iterator in two places with different bodies, and both places
        // must print the same iteration data.
        Template t = builder.getParsedTemplate(
                "<it:row>(<it:cell>%%c%%</it:cell>)</it:row>|<it:row>[<it:cell>%%c%%</it:cell>]</it:row>").getTemplate();
        TemplateIterator rows = t.getIterator("row");
        Template row = rows.addIteration();
        TemplateIterator cells = row.getIterator("cell");
        Template cell = cells.addIteration();
        cell.setVariable("c", "x");
        // setIterator binds the iterations to each iterator, so one row holding one cell with c=x
        // prints (x) in the first place and [x] in the second.
        row.setIterator(cells, List.of(cell));
        t.setIterator(rows, List.of(row));
        assertEquals("(x)|[x]", t.toString());
    }
}
