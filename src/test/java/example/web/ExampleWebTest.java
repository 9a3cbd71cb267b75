/*
 * Starts the example web application once for all tests: it sets the TRA home to a temporary
 * directory, creates domain "dom" with the domain utility, and runs the server on a free local
 * port. Each test makes its own HTTP client with a fresh cookie store, so the session cookie set
 * at login goes with that client's later requests and tests share no session. The tests cover the
 * redirect for visitors who are not logged in, login and logout, the domain's message for a wrong
 * password, and the table and summary on the page. After all tests the server is stopped and
 * PofDomains.forget is called.
 */
package example.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.administrator.domainutility.DomainUtility;
import com.tibco.pof.PofDomains;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example web application in its container on a free port, on a domain made by the domain
 * utility, driven by an HTTP client that keeps cookies as a browser does.
 */
class ExampleWebTest {

    /**
     * Static, because the static BeforeAll method uses it; one directory serves all tests in the
     * class.
     */
    @TempDir
    static Path home;

    static Server server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        PofDomains.traHome(home);
        DomainUtility.create(PofDomains.utility(home, "dom"));
        int port = PofDomains.freePort();
        server = ExampleWeb.start(port);
        base = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        PofDomains.forget();
    }

    static HttpClient browser() {
        // A new CookieManager per client keeps each client's session apart.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    static HttpResponse<String> get(HttpClient c, String path) throws Exception {
        return c.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> login(HttpClient c, String user, String password) throws Exception {
        return c.send(HttpRequest.newBuilder(URI.create(base + "/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("user=" + user + "&password=" + password)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A client that is not logged in, or has logged out, gets a 302 redirect to /login instead of
     * the page.
     */
    static void refused(HttpClient c) throws Exception {
        HttpResponse<String> page = get(c, "/page");
        assertEquals(302, page.statusCode());
        // orElse("") turns a missing Location header into a failed comparison instead of an
        // exception.
        assertEquals("/login", page.headers().firstValue("Location").orElse(""));
    }

    @Test
    void rightPasswordOpensThePageUntilLogout() throws Exception {
        HttpClient c = browser();
        refused(c);
        HttpResponse<String> in = login(c, "admin", "secret");
        // A successful login redirects to /page, and the session cookie it sets opens the page on
        // the next request.
        assertEquals(302, in.statusCode());
        assertEquals("/page", in.headers().firstValue("Location").orElse(""));
        HttpResponse<String> page = get(c, "/page");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("Order of admin"), page.body());
        // Logout answers 200, and the later refused check shows the cookie no longer opens the
        // page.
        assertEquals(200, get(c, "/logout").statusCode());
        refused(c);
    }

    @Test
    void wrongPasswordIsRefusedWithTheDomainsMessage() throws Exception {
        HttpClient c = browser();
        HttpResponse<String> in = login(c, "admin", "wrong");
        // A failed login answers 401 with the domain's message in the body and leaves the client
        // without a session.
        assertEquals(401, in.statusCode());
        assertTrue(in.body().contains("POF-12004: could not authenticate user admin"), in.body());
        refused(c);
    }

    @Test
    void pageShowsValuesAndRowsComputedFromTheItems() throws Exception {
        HttpClient c = browser();
        login(c, "admin", "secret");
        String body = get(c, "/page").body();
        int pieces = 0;
        int total = 0;
        // Each search starts where the previous row was found, so the rows must appear in ITEMS
        // order. at > 0 also fails a row that is missing (-1) or at the very start of the body.
        int at = 0;
        for (ExampleWeb.Item i : ExampleWeb.ITEMS) {
            // The third cell is quantity times price; for example, quantity 3 at price 5 gives 15.
            String row = "<tr><td>" + i.getName() + "</td><td>" + i.getQuantity() + "</td><td>"
                    + i.getQuantity() * i.getPrice() + "</td></tr>";
            at = body.indexOf(row, at);
            assertTrue(at > 0, row + " in order in " + body);
            pieces += i.getQuantity();
            total += i.getQuantity() * i.getPrice();
        }
        // The summary holds the number of items, the sum of quantities and the sum of row totals;
        // for example, rows of 3×5 and 2×10 give "2 items, 5 pieces, total 35".
        assertTrue(body.contains(ExampleWeb.ITEMS.size() + " items, " + pieces + " pieces, total " + total), body);
        // The text "template:" must appear nowhere in the page.
        assertTrue(!body.contains("template:"), body);
    }
}
