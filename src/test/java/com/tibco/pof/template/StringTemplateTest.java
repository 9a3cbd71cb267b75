package com.tibco.pof.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pof.log.MFileSinkConfig;
import com.tibco.pof.template.escape.EscapeHandler;
import com.tibco.pof.template.impl.TemplateBuilder;
import com.tibco.sdk.tools.MTrace;

import java.nio.file.Files;
import java.nio.file.Path;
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
        sink.setRelativeFileName("sink%%MSinkConfig.Attribute(NumFiles)%%.log");
        MTrace trace = new MTrace();
        trace.addMapping("infoRole", sink.getSink(dir.toString()));
        trace.enable("infoRole");
        trace.debug("infoRole", "Test", "hello template", null);
        assertTrue(Files.readString(dir.resolve("sink3.log")).contains("hello template"));
    }

    @Test
    void variablesResolveAndEscape() {
        MFileSinkConfig sink = new MFileSinkConfig();
        sink.setAppendData("a<b & 'c'");
        List handlers = List.of(sink);
        assertEquals("[a&lt;b &amp; &apos;c&apos;]",
                StringTemplateBuilder.toString("[%%MSinkConfig.Attribute(AppendData,XML)%%]", handlers));
        // a variable no handler resolves prints nothing; another namespace is not this entity's
        assertEquals("x=,y=", StringTemplateBuilder.toString("x=%%Unknown%%,y=%%Other.Attribute(AppendData)%%", handlers));
    }

    @Test
    void registeredEscapeHandlers() {
        TemplateBuilder b = StringTemplateBuilder.instance();
        EscapeHandler regexp = b.getEscapeHandler("REGEXP");
        assertEquals("a\\.b\\*\\(c\\)", regexp.escape("a.b*(c)"));
        assertTrue("a.b".matches(regexp.escape("a.b")));
        assertFalse("axb".matches(regexp.escape("a.b")));
        assertFalse(regexp.requiresEscape("plain"));

        EscapeHandler param = b.getEscapeHandler("URL_PARAMETER");
        assertEquals("a+b%26c%3Dd%C3%A9", param.escape("a b&c=d\u00e9"));
        assertTrue(param.requiresEscape("a&b"));
        assertFalse(param.requiresEscape("ab"));

        assertEquals("&lt;a&gt;$$1", b.getEscapeHandler("WAP").escape("<a>$1"));
        assertTrue(b.getEscapeHandler("WAP").requiresEscape("$"));
        assertFalse(b.getEscapeHandler("XML").requiresEscape("$"));
    }
}
