/*
 * Starts the web application's root Spring context and its page dispatcher once for the whole
 * class, wired the way web.xml wires them. It then drives the page services through MockMvc behind
 * a sign-in filter configured for user "risk". The contexts and the JdbcTemplate are shared by
 * every test, and each database test first deletes the rows of its own type ids before inserting
 * what it reads. Other tests call the cross-domain proxy servlet, its validation filter and the
 * application and config-property tags directly against the same servlet context, and check the
 * status or HTML they produce.
 */
package com.ralnoro.commons.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.ralnoro.commons.html.taglib.ApplicationTag;
import com.ralnoro.commons.html.taglib.ConfigPropertyTag;
import com.ralnoro.commons.html.wip.servlet.CASedCrossDomainProxyServlet;
import com.ralnoro.commons.html.wip.servlet.CrossDomainProxyValidationFilter;
import com.ralnoro.svcs.webapp.servlet.http.SignInFilter;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import javax.servlet.ServletContextEvent;
import javax.sql.DataSource;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The HTML commons as web.xml joins them: the root context through its listener (where the page
 * services find the platform's services), the page services at /rest/commons/apps in their servlet
 * context behind the sign-in, and the tag library rendering a page.
 */
public class HtmlCommonsJobsTest {

    private static MockServletContext servletContext;
    private static ContextLoaderListener rootListener;
    private static DispatcherServlet pages;
    private static WebApplicationContext context;
    private static JdbcTemplate jdbc;

    /**
     * Rebuilt in setUp, so each test gets a fresh filter instance and MockMvc.
     */
    private MockMvc mvc;
    private SignInFilter signIn;

    @BeforeClass
    public static void start() throws Exception {
        // Resources resolve against src/main/webapp relative to the working directory, so the test
        // has to run from the server module's folder.
        servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        // The listener reads this parameter to find the XML of the root context, which then
        // becomes the parent of the pages context.
        servletContext.addInitParameter("contextConfigLocation", "/WEB-INF/root-context.xml");
        servletContext.addInitParameter("application-name", "Stress Testing Mid-Tier"); // as web.xml gives it
        rootListener = new ContextLoaderListener();
        // The root context has to exist before the DispatcherServlet initialises, because the
        // servlet looks it up in the servlet context and makes it the parent of its own context.
        // Swapping these steps would leave the page services without the platform beans.
        rootListener.contextInitialized(new ServletContextEvent(servletContext));
        pages = new DispatcherServlet();
        // By Spring's default the servlet name decides which file it loads:
        // "HtmlCommons-servlet.xml" under WEB-INF.
        pages.init(new MockServletConfig(servletContext, "HtmlCommons"));
        context = pages.getWebApplicationContext();
        // Looked up through the pages context, which also sees the beans of its parent root
        // context.
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
    }

    @AfterClass
    public static void stop() {
        // Shuts down in the reverse order of start, with the child context first and then the
        // root.
        pages.destroy();
        rootListener.contextDestroyed(new ServletContextEvent(servletContext));
    }

    @Before
    public void setUp() throws Exception {
        signIn = new SignInFilter();
        MockFilterConfig config = new MockFilterConfig(servletContext, "signIn");
        // The user details test expects this name back as the signed-in user.
        config.addInitParameter("user", "risk");
        signIn.init(config);
        // The shared pages context is reused, so paths are given within the servlet, as
        // /commons/apps/..., without the /rest prefix.
        mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(signIn).build();
    }

    private static JsonNode body(MvcResult result) throws Exception {
        // Parses the response text as a Jackson tree; an empty body fails to parse, so this is
        // used only where JSON is expected.
        return new ObjectMapper().readTree(result.getResponse().getContentAsString());
    }

    @Test
    public void aboutAndSessionAnswer() throws Exception {
        // Release and build date depend on the build, so only their presence is checked; commons
        // release and site name are fixed values.
        JsonNode about = body(mvc.perform(get("/commons/apps/aboutinfo")).andReturn());
        assertEquals("3.0", about.get("commonsRelease").getTextValue());
        assertEquals("local", about.get("siteName").getTextValue());
        assertNotNull(about.get("release").getTextValue());
        assertNotNull(about.get("formattedBuildDate").getTextValue());

        MockHttpSession session = new MockHttpSession();
        // The keep-alive interval reported is this session's own maximum inactive interval in
        // seconds.
        session.setMaxInactiveInterval(1800);
        MvcResult info = mvc.perform(get("/commons/apps/session").session(session).accept(MediaType.APPLICATION_JSON)).andReturn();
        assertEquals(1800, new ObjectMapper().readTree(info.getResponse().getContentAsString()).get("keepAliveInterval").getIntValue());
    }

    @Test
    public void aKeepAliveSoonerThanAThirdOfTheIntervalIsRefused() throws Exception {
        MockHttpSession session = new MockHttpSession();
        session.setMaxInactiveInterval(1800);
        // The first keep-alive is accepted with 204. The immediate second one comes sooner than a
        // third of 1800 s, which is 600 s, and gets 429.
        assertEquals(204, mvc.perform(post("/commons/apps/session/keepAlive").session(session)).andReturn().getResponse().getStatus());
        assertEquals(429, mvc.perform(post("/commons/apps/session/keepAlive").session(session)).andReturn().getResponse().getStatus());
    }

    @Test
    public void theSignedInPersonIsTheUserAndTheApplicationsAreThoseConfigured() throws Exception {
        JsonNode user = body(mvc.perform(get("/commons/apps/userdetails")).andReturn());
        assertEquals("risk", user.get("name").getTextValue());
        // The signed-in user has exactly one email address.
        assertEquals(1, user.get("userEmailAddresses").size());

        JsonNode apps = body(mvc.perform(get("/commons/apps/availableapps")).andReturn());
        // Five applications are configured; the first entry's id and URL come from that
        // configuration.
        assertEquals(5, apps.size());
        assertEquals("SASRiskWorkGroup", apps.get(0).get("appId").getTextValue());
        assertEquals("http://localhost:8080/SASRiskWorkGroup", apps.get(0).get("url").getTextValue());
        // No public type is registered, so the answer is an empty JSON object.
        assertEquals("{}", mvc.perform(get("/commons/apps/publicTypeSupport")).andReturn().getResponse().getContentAsString());
    }

    @Test
    public void contentObjectsAreRenamedAndMovedWhereTheirNameIsFree() throws Exception {
        // Clears rows of the test types 901 and 902 so rows left by an earlier run cannot collide
        // with the inserts.
        jdbc.update("DELETE FROM platform_content WHERE object_type_id IN (901, 902)");
        // Folder f/1 of type 902, report r/1 named Report with no parent, and report r/2 named
        // Other already inside f/1.
        jdbc.update("INSERT INTO platform_content VALUES (902, 'f/1', 'Folder', NULL, NULL), (901, 'r/1', 'Report', NULL, NULL), (901, 'r/2', 'Other', 902, 'f/1')");
        assertTrue(body(mvc.perform(get("/commons/apps/content/lifecycle?typeId=901").accept(MediaType.APPLICATION_JSON)).andReturn())
            .get("operations").toString().contains("RENAME"));

        // The request names the object as r-1 while the row checked is r/1, so the service maps
        // the dash in the id back to a slash.
        assertEquals(204, status(put("/commons/apps/content/lifecycle?typeId=901&objectId=r-1"), "{\"name\":\"Renamed\"}"));
        assertEquals("Renamed", jdbc.queryForObject("SELECT object_nm FROM platform_content WHERE object_id = 'r/1'", String.class));
        // Moving r/1 into f/1 succeeds because no object there is named Renamed yet; r/2 is named
        // Other.
        assertEquals(204, status(put("/commons/apps/content/lifecycle?typeId=901&objectId=r-1"), "{\"parentId\":\"f/1\",\"parentType\":902}"));
        assertEquals("f/1", jdbc.queryForObject("SELECT parent_id FROM platform_content WHERE object_id = 'r/1'", String.class));
        // r/1, now named Renamed, sits in f/1, so renaming its sibling r/2 to the same name
        // answers 409.
        assertEquals(409, status(put("/commons/apps/content/lifecycle?typeId=901&objectId=r-2"), "{\"name\":\"Renamed\"}"));
        // An id that matches no row answers 404.
        assertEquals(404, status(put("/commons/apps/content/lifecycle?typeId=901&objectId=nothing"), "{\"name\":\"x\"}"));
    }

    private int status(MockHttpServletRequestBuilder request, String body) throws Exception {
        // Sends the body as JSON and returns only the status code.
        return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse().getStatus();
    }

    @Test
    public void commentsAddedAreListedAndNotificationsMarkedReadAreRead() throws Exception {
        jdbc.update("DELETE FROM platform_comment WHERE object_type_id = 901");
        jdbc.update("INSERT INTO platform_comment (object_type_id, object_id, author, comment_txt) VALUES (901, 'r1', 'alice', 'Looks right')");
        JsonNode comments = body(mvc.perform(get("/commons/apps/901/r1/comments").accept(MediaType.APPLICATION_JSON)).andReturn());
        assertEquals("Looks right", comments.get("comments").get(0).get("text").getTextValue());

        // Uses INSERT ... RETURNING to get the generated id, so the test database has to support
        // that syntax.
        long id = jdbc.queryForObject("INSERT INTO platform_notification (user_id, message_txt) VALUES ('risk', 'Run done') RETURNING notification_id", Long.class);
        assertEquals(204, mvc.perform(post("/commons/apps/notificationsMarkAsRead/risk/" + id)).andReturn().getResponse().getStatus());
        assertTrue(jdbc.queryForObject("SELECT read_flg FROM platform_notification WHERE notification_id = ?", Boolean.class, id));
        // The id list "id,-1" includes -1, which matches no notification, and the request answers
        // 404 although the first id exists.
        assertEquals(404, mvc.perform(post("/commons/apps/notificationsMarkAsRead/risk/" + id + ",-1")).andReturn().getResponse().getStatus());
    }

    @Test
    public void theCrossDomainProxyForwardsTheRequestWithItsCookie() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer target = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The handler echoes the Cookie header it received, so the response shows what the proxy
        // forwarded.
        target.createContext("/", exchange -> {
            byte[] answer = ("cookie " + exchange.getRequestHeaders().getFirst("Cookie")).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        target.start();
        try {
            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/CASedCrossDomainProxy");
            request.setParameter("sas-commons-destUrl", "http://localhost:" + target.getAddress().getPort() + "/data");
            request.addHeader("Cookie", "JSESSIONID=abc");
            MockHttpServletResponse response = new MockHttpServletResponse();
            CASedCrossDomainProxyServlet proxy = new CASedCrossDomainProxyServlet();
            // Initialised and called directly rather than through MockMvc, so no sign-in filter
            // runs for this request.
            proxy.init(new MockServletConfig(servletContext, "CASedCrossDomainProxy"));
            proxy.service(request, response);
            assertEquals("cookie JSESSIONID=abc", response.getContentAsString());
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            target.stop(0);
        }
    }

    @Test
    public void applicationTagRendersThePageWithItsConfiguration() throws Exception {
        // Bound to the shared servlet context, so the tag sees the same application attributes as
        // the page services.
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
        request.setContextPath("/risk");
        // The tag reads this session interval into the page configuration; the last assertion
        // below checks 1800.
        request.getSession().setMaxInactiveInterval(1800);
        MockPageContext page = new MockPageContext(servletContext, request);
        ApplicationTag tag = new ApplicationTag();
        tag.setPageContext(page);
        tag.setApplicationName("Scenarios");
        tag.setApplicationId("scenario.manager");
        tag.doStartTag();
        ConfigPropertyTag property = new ConfigPropertyTag();
        property.setPageContext(page);
        // Registered with its parent tag, so the property ends up in the application's
        // configuration.
        property.setParent(tag);
        property.setName("sas.example");
        property.setValue("example");
        // Quoting writes the value inside double quotes, as the "sas.example" assertion checks.
        property.setQuote(true);
        property.doStartTag();
        property.doEndTag();
        // as a JSP page renders it, behind the sign-in of web.xml
        signIn.doFilter(request, page.getResponse(), (req, res) -> {
            try {
                tag.doEndTag();
            } catch (javax.servlet.jsp.JspException e) {
                // A FilterChain lambda may throw only IOException and ServletException, so the
                // JspException is wrapped.
                throw new javax.servlet.ServletException(e);
            }
        });

        String html = ((org.springframework.mock.web.MockHttpServletResponse) page.getResponse()).getContentAsString();
        assertTrue(html, html.contains("<title>Scenarios</title>"));
        // The dot of the application id is written as an underscore: scenario.manager becomes
        // scenario_manager.
        assertTrue(html, html.contains("\"sas.appId\": 'scenario_manager'"));
        assertTrue(html, html.contains("\"sas.example\": \"example\""));
        // Resource links carry the request's context path, /risk here.
        assertTrue(html, html.contains("/risk/resources/"));
        assertTrue(html, html.contains("\"sas.sessionMaxInActiveInterval\": 1800"));
    }

    @Test
    public void anApplicationNeedingACapabilityOfTheSignedInUserShowsWithTheUsersCapabilities() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
        MockPageContext page = new MockPageContext(servletContext, request);
        ApplicationTag tag = new ApplicationTag();
        tag.setPageContext(page);
        tag.setApplicationName("Stress");
        tag.setApplicationId("stress.app");
        // The page requires this capability; the output is expected to list it as true for the
        // signed-in user.
        tag.setAuthorizationCapability("ManageStressTesting");
        tag.doStartTag();
        signIn.doFilter(request, page.getResponse(), (req, res) -> {
            try {
                tag.doEndTag();
            } catch (javax.servlet.jsp.JspException e) {
                throw new javax.servlet.ServletException(e);
            }
        });
        String html = ((MockHttpServletResponse) page.getResponse()).getContentAsString();
        assertTrue(html, html.contains("<title>Stress</title>"));
        assertTrue(html, html.contains("\"ManageStressTesting\":true"));
    }

    @Test
    public void aRightToLeftSwitcherPageSaysSoAndKeepsItsApplicationAndHead() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
        MockPageContext page = new MockPageContext(servletContext, request);
        ApplicationTag tag = new ApplicationTag();
        tag.setPageContext(page);
        tag.setApplicationId("scenario.manager");
        tag.setApplicationSwitcherEnabled(true);
        tag.setAppswitcherHeadContent("<meta name=\"y\"/>");
        tag.doStartTag();
        // Added after doStartTag, and it still takes effect when doEndTag writes the page.
        tag.addConfigProperty("rtl", "true");
        tag.doEndTag();
        String html = ((MockHttpServletResponse) page.getResponse()).getContentAsString();
        assertTrue(html, html.contains(" dir=\"rtl\">"));
        // The switcher head content is written on its own line directly before a script tag.
        assertTrue(html, html.contains("\n<meta name=\"y\"/>\n<script"));
        assertTrue(html, html.contains("gotoApp: 'scenario_manager'"));
        // The switcher's gotoApp call is placed inside the head.
        assertTrue(html, html.indexOf("gotoApp") < html.indexOf("</head>"));
    }

    @Test
    public void theCrossDomainProxyPassesTheHostOfTheRegisteredApplicationsAndRefusesOthers() throws Exception {
        CrossDomainProxyValidationFilter filter = new CrossDomainProxyValidationFilter();
        // An empty filter config with no init parameters.
        filter.init(new MockFilterConfig());

        // Host matching ignores case, so both spellings pass.
        for (String host : new String[] {"localhost", "LOCALHOST"}) {
            MockHttpServletRequest known = new MockHttpServletRequest("GET", "/CASedCrossDomainProxy");
            known.setParameter("sas-commons-destUrl", "http://" + host + ":8080/SASRiskWorkGroup/rest/groups");
            MockFilterChain chain = new MockFilterChain();
            filter.doFilter(known, new MockHttpServletResponse(), chain);
            // A passing request reaches the chain as the same object.
            assertEquals(known, chain.getRequest());
        }

        MockHttpServletRequest other = new MockHttpServletRequest("GET", "/CASedCrossDomainProxy");
        other.setParameter("sas-commons-destUrl", "http://elsewhere.example/data");
        MockHttpServletResponse refused = new MockHttpServletResponse();
        // A host that no registered application uses gets 403, and the error message names the
        // refused URL.
        filter.doFilter(other, refused, new MockFilterChain());
        assertEquals(403, refused.getStatus());
        assertTrue(refused.getErrorMessage(), refused.getErrorMessage().contains("http://elsewhere.example/data"));
    }
}
