/*
 * Embeds a servlet container that connects the domain's shared-secret HTTP handler to a login
 * servlet, a logout servlet and a filter in front of the page. A login POST calls handler.login
 * and redirects to the page. Each page request passes Verify, which stores the
 * AuthenticationContext as a request attribute that Page reads back for the user name. Page fills
 * a JSP template from ITEMS by adding one iterator row per item and setting the totals. The static
 * parser registration must run before any template is built, so that the iterator tags are parsed.
 */
package example.web;

import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.http.HttpRequestContext;
import com.tibco.pof.authorization.http.HttpSharedSecretCredentialHandler;
import com.tibco.pof.template.JspTemplateBuilder;
import com.tibco.pof.template.Template;
import com.tibco.pof.template.TemplateIterator;
import com.tibco.pof.template.jsp.IteratorParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.ee8.jsp.JettyJspServlet;
import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * An example web application, playing the host of the framework's HTTP authentication and JSP
 * templates in an embedded servlet container on 127.0.0.1. <code>/login</code> logs a user of the
 * installed domain in through the HTTP authentication handler of the domain's administration server
 * deployment; the pages under <code>/page</code> are served only to a session the handler verifies;
 * <code>/logout</code> ends it through the handler. <code>/page</code> renders
 * <code>WEB-INF/page.jsp</code> as a template whose variables and iterator rows are computed from
 * the items the example hands in.
 *
 * <p>Settings: <code>-DTIBCO_TRA_DOMAIN_HOME</code> and <code>-DTIBCO_DOMAIN_NAME</code> (the
 * installed domain), <code>-Dexample.web.port</code> (default 8080).
 */
public class ExampleWeb {

    /**
     * Used both as the resource path read from the context and as the template name given to the
     * builder.
     */
    static final String PAGE = "/WEB-INF/page.jsp";

    static {
        // The builder parses variables only; the iterator tags of the page's tag library are this host's.
        JspTemplateBuilder.instance().addParser(new IteratorParser("<template:iterator", "</template:iterator>"));
    }

    /** A line item of the example's order; the page shows one row per item. */
    public static class Item {
        /**
         * The amount of a row is quantity times price; no total is stored here.
         */
        private final String name;
        private final int quantity;
        private final int price;

        public Item(String name, int quantity, int price) {
            this.name = name;
            this.quantity = quantity;
            this.price = price;
        }

        public String getName() { return name; }
        public int getQuantity() { return quantity; }
        public int getPrice() { return price; }
    }

    /**
     * These give 3 items, 3 + 2 + 10 = 15 pieces and a total of 3*2 + 2*5 + 10*1 = 26.
     */
    static final List<Item> ITEMS = List.of(new Item("apples", 3, 2), new Item("pears", 2, 5),
            new Item("plums", 10, 1));

    /** Starts the container on 127.0.0.1 at port (0: any free one); returns it started. */
    public static Server start(int port) throws Exception {
        // The handler is looked up before the server is built, so a domain without one fails here
        // before any port is bound. The one instance is shared by Login, Logout and Verify.
        HttpSharedSecretCredentialHandler handler = (HttpSharedSecretCredentialHandler) AdministrationDomain.instance()
                .getAdminServerDeploymentConfiguration().getAuthenticationHandler(HttpRequestContext.class);

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Binding to the loopback address makes the server reachable only from this machine.
        connector.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port; main reports the real one through
        // getLocalPort.
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        // getResourceAsStream(PAGE) in Page resolves against this base, so the template lives at
        // webroot/WEB-INF/page.jsp beside this class on the classpath.
        context.setBaseResourceAsString(ExampleWeb.class.getResource("webroot/").toExternalForm());
        // An empty URLClassLoader that delegates to the application's loader, giving the context a
        // loader of its own that still resolves the same classes.
        context.setClassLoader(new URLClassLoader(new URL[0], ExampleWeb.class.getClassLoader()));
        context.addServletContainerInitializer(new JettyJasperInitializer());
        ServletHolder jsp = new ServletHolder("jsp", JettyJspServlet.class);
        // Compiled JSP output goes to a fresh temporary directory for each start.
        jsp.setInitParameter("scratchdir", Files.createTempDirectory("example-web").toString());
        context.addServlet(jsp, "*.jsp");

        context.addServlet(new ServletHolder(new Login(handler)), "/login");
        context.addServlet(new ServletHolder(new Logout(handler)), "/logout");
        context.addServlet(new ServletHolder(new Page()), "/page");
        // The path mapping also covers /page itself. Only REQUEST dispatches are filtered, so
        // forwards and includes are not verified again.
        context.addFilter(new FilterHolder(new Verify(handler)), "/page/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        // Starting binds the connector, so the port is known when the method returns.
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // Reads the system property example.web.port and falls back to 8080.
        Server server = start(Integer.getInteger("example.web.port", 8080));
        System.out.println("serving http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/login");
        // Blocks main until the server stops.
        server.join();
    }

    /** GET shows the form; POST logs the user in with the password, or refuses with the domain's message. */
    static class Login extends HttpServlet {
        private final HttpSharedSecretCredentialHandler handler;

        Login(HttpSharedSecretCredentialHandler handler) {
            this.handler = handler;
        }

        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.setContentType("text/html");
            res.getWriter().println("<form method=\"post\" action=\"login\">User <input name=\"user\"> "
                    + "Password <input type=\"password\" name=\"password\"> <input type=\"submit\"></form>");
        }

        protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
            String user = req.getParameter("user");
            String password = req.getParameter("password");
            try {
                // A missing password becomes an empty array; a missing user is passed on as null.
                handler.login(req, res, user, password == null ? new char[0] : password.toCharArray());
            } catch (AuthenticationException e) {
                // A refused login answers 401 with the handler's message, and the early return
                // keeps the redirect from running.
                res.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
                return;
            }
            // The relative "page" resolves against /login, which leads to /page.
            res.sendRedirect("page");
        }
    }

    /** Ends the session the handler keeps. */
    static class Logout extends HttpServlet {
        private final HttpSharedSecretCredentialHandler handler;

        Logout(HttpSharedSecretCredentialHandler handler) {
            this.handler = handler;
        }

        /**
         * Overriding service makes every HTTP method log out.
         */
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            handler.logout(req, res);
            res.setContentType("text/plain");
            res.getWriter().println("logged out");
        }
    }

    /** Lets a request through only when the handler verifies its session; sends others to the login. */
    static class Verify implements Filter {
        private final HttpSharedSecretCredentialHandler handler;

        Verify(HttpSharedSecretCredentialHandler handler) {
            this.handler = handler;
        }

        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;
            // verify returns a context even when the session is not valid, so the decision rests
            // on isAuthenticated.
            AuthenticationContext user = handler.verify(req, res);
            if (!user.isAuthenticated()) {
                res.sendRedirect(req.getContextPath() + "/login");
                return;
            }
            // Page reads the context back under this same class-name key.
            req.setAttribute(AuthenticationContext.class.getName(), user);
            chain.doFilter(request, response);
        }

        public void destroy() {
        }
    }

    /** Renders the page template with the user's name, the totals and one row per item. */
    static class Page extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            String source;
            // The template source is read anew on every request.
            try (InputStream in = getServletContext().getResourceAsStream(PAGE)) {
                source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Template page = JspTemplateBuilder.getTemplate(source, PAGE, req, res, getServletContext());
            page.setVariable("user", ((AuthenticationContext) req.getAttribute(AuthenticationContext.class.getName())).getUserName());
            int pieces = 0;
            int total = 0;
            // Each addIteration gives a row template; the filled rows are collected and handed
            // back to the page through setIterator.
            TemplateIterator rows = page.getIterator("rows");
            List<Template> filled = new ArrayList<>();
            for (Item item : ITEMS) {
                Template row = rows.addIteration();
                row.setVariable("name", item.getName());
                row.setVariable("quantity", item.getQuantity());
                // For apples this is 3 * 2 = 6.
                row.setVariable("amount", item.getQuantity() * item.getPrice());
                filled.add(row);
                pieces += item.getQuantity();
                total += item.getQuantity() * item.getPrice();
            }
            page.setIterator(rows, filled);
            page.setVariable("items", ITEMS.size());
            page.setVariable("pieces", pieces);
            page.setVariable("total", total);
            res.setContentType("text/html");
            // The totals are set before printing, so every variable is filled when the page is
            // written.
            page.print(res.getWriter());
        }
    }
}
