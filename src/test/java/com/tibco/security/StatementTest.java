/*
 * Builds statement buffers with StatementPriv.toBuffer and checks that
 * ContextFactory.create().newStatement decodes them into the matching statement kind, reading the
 * principal, times, expiry, properties and extra info. Signed data uses the length-prefixed layout
 * that uscData writes, or a serialized TibrvMsg under the TS1.0 prefix. Corrupted, truncated or
 * unrecognized buffers must give a null principal, a null statement, or a SecRTException with code
 * FAILURE.
 */
package com.tibco.security;

import static org.junit.jupiter.api.Assertions.*;

import com.tibco.tibrv.TibrvMsg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class StatementTest {

    private static final String USC = "TS USC 4.0";

    /** Signed data of the length-prefixed form: name, start and end dates, each followed by two separator bytes. */
    private static byte[] uscData(String name, Date start, Date end) {
        // FULL date and time in US locale, a text form with second precision; tests that compare
        // dates truncate them to whole seconds so they survive this text.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.US);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String field : new String[] {name, df.format(start), df.format(end)}) {
            byte[] b = field.getBytes(StandardCharsets.UTF_8);
            // out.write keeps only the low byte, so these four writes give the length big-endian:
            // "alice" becomes 00 00 00 05.
            out.write(b.length >>> 24); out.write(b.length >>> 16); out.write(b.length >>> 8); out.write(b.length);
            out.write(b, 0, b.length);
            out.write(0); out.write(0);
        }
        return out.toByteArray();
    }

    private static byte[] authenticationBuffer(String prefix, byte[] data, Date start, Date end) {
        // Only the prefix, data and dates vary here; the remaining arguments are held fixed for an
        // authentication statement.
        return new StatementPriv(prefix, data, null, 0, start, end, 1, null, null).toBuffer();
    }

    @Test
    void newStatementDecodesWhatToBufferWrote() {
        // Truncated to whole seconds, since the milliseconds are lost in the formatted date text
        // and the assertEquals on the time stamp would fail otherwise.
        Date start = new Date(System.currentTimeMillis() / 1000 * 1000);
        Date end = new Date(start.getTime() + 3600_000);
        byte[] buffer = authenticationBuffer(USC, uscData("alice", start, end), start, end);

        Statement s = ContextFactory.create().newStatement(buffer);

        SignedAuthenticationStatement sas = assertInstanceOf(SignedAuthenticationStatement.class, s);
        assertEquals("alice", sas.getPrincipalName());
        assertEquals(start, sas.getTimeStamp());
        assertEquals(end, sas.getExpiration());
        assertEquals(Context.SUCCESS, sas.verify());
        // Writing the decoded statement out again gives back the same bytes.
        assertArrayEquals(buffer, sas.toBuffer());
        assertEquals(buffer.length, sas.bufLength());
    }

    @Test
    void tamperedDataFailsItsChecksumAndYieldsNoPrincipal() {
        Date now = new Date();
        byte[] buffer = authenticationBuffer(USC, uscData("alice", now, now), now, now);
        // With the 10-character USC prefix, the index is 10 + 1 + 2 + 16 + 4 = 33.
        buffer[USC.length() + 1 + 2 + 16 + 4] ^= 1; // first byte of the name
        AuthenticationStatement s = (AuthenticationStatement) ContextFactory.create().newStatement(buffer);
        assertNull(s.getPrincipalName());
    }

    @Test
    void malformedSignedDataIsAFailure() {
        Date now = new Date();
        byte[] data = uscData("alice", now, now);
        // 12 bytes holds the name's 4-byte length, "alice", the two separator bytes, and only the
        // first byte of the start date's length.
        byte[] truncated = java.util.Arrays.copyOf(data, 12);
        SecRTException e = assertThrows(SecRTException.class,
            () -> ContextFactory.create().newStatement(authenticationBuffer(USC, truncated, now, now)));
        assertEquals(Context.FAILURE, e.mErrorCode);
    }

    @Test
    void expiredStatementVerifiesAsExpired() {
        // Starts two hours ago and ends one hour ago, so verify reports STATEMENT_EXPIRED.
        Date start = new Date(System.currentTimeMillis() / 1000 * 1000 - 7200_000);
        Date end = new Date(start.getTime() + 3600_000);
        SignedAuthenticationStatement s = (SignedAuthenticationStatement)
            ContextFactory.create().newStatement(authenticationBuffer(USC, uscData("bob", start, end), start, end));
        assertEquals(Context.STATEMENT_EXPIRED, s.verify());
    }

    @Test
    void busMessageStatementReadsItsFieldsFromTheMessage() throws Exception {
        TibrvMsg m = new TibrvMsg();
        m.add("name", "carol");
        m.add("timestamp", 1000L);
        m.add("expires", 2000L);
        // Under the TS1.0 prefix the data is a serialized bus message, and the dates are passed as
        // null so the statement reads its times from the message fields.
        Statement s = ContextFactory.create().newStatement(authenticationBuffer("TS1.0", m.getAsBytes(), null, null));
        SignedAuthenticationStatement sas = (SignedAuthenticationStatement) s;
        assertEquals("carol", sas.getPrincipalName());
        // The message holds 2000, and the expiration is 2,000,000 ms, so the field is read in
        // seconds.
        assertEquals(new Date(2000_000L), sas.getExpiration());
    }

    @Test
    void authorizationAndEncryptedKindsAndBadBuffers() {
        Date now = new Date();
        // Same data as the authentication case with the fourth argument 1, decoded as an
        // AuthorizationStatement.
        byte[] authz = new StatementPriv(USC, uscData("dave", now, now), null, 1, now, now, 1, null, null).toBuffer();
        Statement s = ContextFactory.create().newStatement(authz);
        assertEquals("dave", assertInstanceOf(AuthorizationStatement.class, s).getPrincipalName());

        byte[] encrypted = new StatementPriv("E1", new byte[] {1, 2, 3}, null, 0, null, null, 2, null, null).toBuffer();
        assertInstanceOf(EncryptedAuthenticationStatement.class, ContextFactory.create().newStatement(encrypted));

        // Text without a terminator and the four-byte buffer are both rejected with null rather
        // than an exception.
        assertNull(ContextFactory.create().newStatement("no terminator".getBytes(StandardCharsets.US_ASCII)));
        assertNull(ContextFactory.create().newStatement(new byte[] {'P', 0, 0, 1}));
    }

    @Test
    void signedPropertiesAreReadUpToTheirTerminatorAndTheNextSectionFollows() {
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(uscData("alice", now, now));
        // After the signed fields come three length-prefixed fields, Properties, role and admin,
        // with no separator bytes between them.
        for (String field : new String[] {"Properties", "role", "admin"}) {
            byte[] b = field.getBytes(StandardCharsets.UTF_8);
            out.write(0); out.write(0); out.write(0); out.write(b.length);
            out.writeBytes(b);
        }
        // A single zero byte ends the properties section, and 0xFF 0xFF comes before the next
        // section.
        out.write(0);
        out.write(0xFF); out.write(0xFF);
        for (String field : new String[] {"extraInfo", "xyz"}) {
            byte[] b = field.getBytes(StandardCharsets.UTF_8);
            out.write(0); out.write(0); out.write(0); out.write(b.length);
            out.writeBytes(b);
        }
        // Two zero bytes end the buffer after the extraInfo section.
        out.write(0); out.write(0);

        SignedAuthenticationStatement sas = (SignedAuthenticationStatement)
            ContextFactory.create().newStatement(authenticationBuffer(USC, out.toByteArray(), now, now));

        assertEquals("admin", sas.getProperties()[0].get("role"));
        assertEquals("xyz", new String(sas.getExtraInfo(), StandardCharsets.UTF_8));
    }
}
