/*
 * Base for browser tests. One HTTP server per test class serves pages from
 * src/test/resources/pages plus a Basic-auth page, and each test gets a fresh Webdriver that is
 * configured but not yet started, with its report in the test's temporary folder. Tests call open
 * to start the browser and load a page, and can read the report back as text. tearDown calls
 * silentEnd after every test.
 */
package Abstracta.GXtest.Webdriver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Serves src/test/resources/pages on 127.0.0.1, and /secret behind HTTP Basic authentication
 * (user/pass), and sets up a Webdriver on headless Chromium with its report in a temporary folder.
 */
abstract class BrowserTest {
    /**
     * The fixed window size gives every run the same layout for pages.
     */
    static final String ARGUMENTS = "--headless=new --no-sandbox --disable-gpu --disable-dev-shm-usage --no-first-run"
            + " --disable-background-networking --disable-component-update --disable-sync --window-size=1024,768";
    static HttpServer server;

    @TempDir
    Path temp;
    Path report;
    Webdriver webdriver;

    @BeforeAll
    static void serve() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is joined under the pages folder, so /controls.html maps to
            // src/test/resources/pages/controls.html. A missing file gets a 404 with an empty
            // body.
            Path file = Paths.get("src/test/resources/pages", exchange.getRequestURI().getPath());
            reply(exchange, Files.isRegularFile(file) ? 200 : 404, Files.isRegularFile(file) ? Files.readString(file) : "");
        });
        // As the more specific context, this takes /secret requests. The realm is test, and only
        // user with pass is accepted.
        server.createContext("/secret", exchange -> reply(exchange, 200, "<title>Secret</title>Welcome"))
                .setAuthenticator(new BasicAuthenticator("test") {
                    @Override
                    public boolean checkCredentials(String user, String password) {
                        return "user".equals(user) && "pass".equals(password);
                    }
                });
        server.start();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // The length is the UTF-8 byte count, not the character count, so the header matches the
        // body even for non-ASCII text.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @AfterAll
    static void stopServing() {
        server.stop(0);
    }

    @BeforeEach
    void setUp() {
        // Each test has its own temporary folder, so reports never mix between tests.
        report = temp.resolve("report.xml");
        webdriver = new Webdriver();
        webdriver.setBrowser("chrome");
        webdriver.addCapability("GXtestWebDriversFolderPath", "/usr/bin");
        webdriver.setArguments(ARGUMENTS);
        webdriver.setXmlReporterFilePath(report.toString());
    }

    @AfterEach
    void tearDown() {
        webdriver.silentEnd();
    }

    static String url(String page) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + page;
    }

    /**
     * Because start comes here, settings made before open, such as setFileUploadBasePath in
     * ControlNameTest, are already in place when the browser starts.
     */
    void open(String page) {
        webdriver.start();
        webdriver.go(url(page));
    }

    String report() throws IOException {
        return Files.readString(report);
    }
}
