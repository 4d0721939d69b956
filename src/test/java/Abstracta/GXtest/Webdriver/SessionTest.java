/*
 * Checks session-wide behaviour of the webdriver fixture: settings applied before start, how the
 * browser and obtained values appear in the report, running through a separately launched
 * chromedriver, reporting a failed command with its evidence, and the modes that decide which
 * steps save screenshot and HTML files. Assertions read the report text, with lastStep and field
 * pulling the final step and one named child out of it.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class SessionTest extends BrowserTest {
    @Test
    void startsReportsTheBrowserAndEnds() throws IOException {
        webdriver.setLogLevel("Warn");
        webdriver.setImplicitWaitTimeout(1);
        webdriver.setPageLoadTimeout(30);
        webdriver.addCapability("pageLoadStrategy", "eager");
        open("a.html");
        assertEquals("A", webdriver.getTitle());
        webdriver.end();
        // The whole report is the failure message, so a mismatch shows what was written.
        assertTrue(report().matches("(?s).*<Browser Name=\"Chrome\" Version=\"\\d+[.\\d]*\"/>.*"), report());
        assertTrue(report().contains("<Obtained>A</Obtained>"));
        webdriver.setLogLevel("Info");
        // An unsupported browser name is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> webdriver.setBrowser("Opera"));
    }

    @Test
    void runsThroughARemoteWebDriverServer() throws Exception {
        int port;
        // Binding port 0 picks a free port, released at once for chromedriver to take.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder("/usr/bin/chromedriver", "--port=" + port).inheritIO().start();
        try {
            // Connects up to 51 times, 100 ms apart, then rethrows the last connection error.
            for (int tries = 0; ; tries++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException notYet) {
                    if (tries == 50)
                        throw notYet;
                    Thread.sleep(100);
                }
            }
            webdriver.setRemoteWebDriver("http://127.0.0.1:" + port);
            open("b.html");
            assertEquals("B", webdriver.getTitle());
            assertTrue(report().contains("<Browser Name=\"Remote\""));
        } finally {
            // Ending quietly and destroying the process in finally stops chromedriver even when an
            // assertion fails.
            webdriver.silentEnd();
            server.destroy();
        }
    }

    @Test
    void aFailedCommandIsReportedWithItsEvidenceThenThrown() throws IOException {
        open("a.html");
        RuntimeException error = assertThrows(RuntimeException.class, () -> webdriver.clickByID("missing"));
        assertEquals("Command ClickById(missing) failed", error.getMessage());
        String step = lastStep();
        assertTrue(step.contains("<Result>ERROR</Result>"));
        assertTrue(step.contains("missing") && step.contains("Page title: A"), step);
        // The Screenshot and Html fields of the failed step hold paths to saved files.
        assertTrue(Files.isRegularFile(Paths.get(field(step, "Screenshot"))));
        assertTrue(Files.readString(Paths.get(field(step, "Html"))).contains("Hello page A"));
    }

    @Test
    void evidenceModesDecideWhichStepsSaveFiles() throws IOException {
        webdriver.setScreenshotMode("OnVerify");
        webdriver.setHtmlMode("Always");
        webdriver.setFullPageScreenshot(true);
        open("a.html");
        webdriver.verify(true);
        assertFalse(field(lastStep(), "Screenshot").isEmpty());
        webdriver.getTitle();
        // Under OnVerify only the verify step gets a screenshot, while Always still saves HTML for
        // getTitle.
        assertTrue(field(lastStep(), "Screenshot").isEmpty());
        assertFalse(field(lastStep(), "Html").isEmpty());

        webdriver.setScreenshotMode("Never");
        webdriver.setHtmlMode("NoSuchMode");
        assertThrows(RuntimeException.class, () -> webdriver.getTextByID("missing"));
        assertTrue(field(lastStep(), "Screenshot").isEmpty());
        // Even with an unrecognised HTML mode, the failing step still has an Html file.
        assertFalse(field(lastStep(), "Html").isEmpty());
    }

    private String lastStep() throws IOException {
        String report = report();
        // Starting at the last <Step> keeps only the final step; with no step, lastIndexOf gives
        // -1 and substring throws.
        return report.substring(report.lastIndexOf("<Step>"));
    }

    private static String field(String step, String name) {
        // Matches either <name>text</name> or a self-closing <name/>; the text cannot contain '<',
        // and the self-closing form returns "".
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">|<" + name + "/>").matcher(step);
        assertTrue(matcher.find(), name);
        return matcher.group(1) == null ? "" : matcher.group(1);
    }
}
