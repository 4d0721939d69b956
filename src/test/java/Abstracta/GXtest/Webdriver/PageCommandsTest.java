/*
 * Exercises the page-level commands of the shared webdriver fixture against local test pages. It
 * covers navigation and history, windows and frames, alerts and basic authentication, element
 * actions and queries by ID, name, CSS, XPath and link text, waits, screenshots, image comparison,
 * PDF text and verifications. Each test calls the fixture in sequence and asserts on page titles,
 * element text or values, files written under the temp directory, or entries in the report text.
 * Order matters within a test, because later calls act on the window, frame, alert or page left by
 * earlier ones.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;

class PageCommandsTest extends BrowserTest {
    @Test
    void navigates() {
        webdriver.start();
        // With the base URL set, the relative name a.html resolves against it, while the next call
        // passes a full URL; history then holds A followed by B.
        webdriver.setBaseURL(url(""));
        webdriver.go("a.html");
        webdriver.go(url("b.html"));
        webdriver.goBack();
        assertEquals("A", webdriver.getTitle());
        webdriver.goForward();
        // Refresh must stay on page B, the page goForward returned to.
        webdriver.refresh();
        assertEquals("B", webdriver.getTitle());
        assertTrue(webdriver.getSource().contains("Page B"));
    }

    @Test
    void switchesAndClosesWindows() {
        open("a.html");
        webdriver.maximize();
        webdriver.setWindowSize(800, 600);
        // scriptEval hands back a string, so the numeric width is compared as "800".
        assertEquals("800", webdriver.scriptEval("return window.outerWidth"));
        webdriver.clickByID("newWindow");
        webdriver.switchWindow("win_ser_1");
        assertEquals("B", webdriver.getTitle());
        webdriver.switchWindow("win_ser_local");
        assertEquals("A", webdriver.getTitle());
        // An empty window name lands on page B here, while "0" below lands on A once win_ser_1 is
        // closed.
        webdriver.switchWindow("");
        assertEquals("B", webdriver.getTitle());
        webdriver.closeWindow("win_ser_1");
        webdriver.switchWindow("0");
        assertEquals("A", webdriver.getTitle());
        // Switching to a window name that matches no open window throws.
        assertThrows(RuntimeException.class, () -> webdriver.switchWindow("win_ser_7"));
        webdriver.clickByID("newWindow");
        // Retargeting the link makes the next click open a leaf window; per the assertions below
        // it is reached as win_ser_2 and the B window opened after it as win_ser_3.
        webdriver.setAttributeByID("newWindow", "href", "leaf.html");
        webdriver.clickByID("newWindow");
        webdriver.closeWindow("win_ser_1");
        webdriver.switchWindow("win_ser_local");
        webdriver.setAttributeByID("newWindow", "href", "b.html");
        webdriver.clickByID("newWindow");
        webdriver.switchWindow("win_ser_3");
        assertEquals("B", webdriver.getTitle());
        webdriver.switchWindow("win_ser_2");
        assertEquals("leaf", webdriver.getTextByID("where"));
    }

    @Test
    void switchesFrames() {
        open("frames.html");
        // "outerFrame" here and "outer" below both reach the frame whose text reads "inner".
        webdriver.switchFrame("outerFrame");
        assertEquals("inner", webdriver.getTextByID("where"));
        // index=0 enters the first child frame; relative=parent and relative=top then climb one
        // level and all the way out.
        webdriver.switchFrame("index=0");
        assertEquals("leaf", webdriver.getTextByID("where"));
        webdriver.switchFrame("relative=parent");
        assertEquals("inner", webdriver.getTextByID("where"));
        webdriver.switchFrame("leaf");
        webdriver.switchFrame("relative=top");
        assertEquals("top", webdriver.getTextByID("where"));
        webdriver.switchFrame("outer");
        assertEquals("inner", webdriver.getTextByID("where"));
    }

    @Test
    void handlesAlerts() {
        open("alerts.html");
        webdriver.clickByID("alert");
        assertEquals("Hi there", webdriver.getAlertText());
        webdriver.alertAccept();
        webdriver.clickByID("confirm");
        // Dismissing the confirm dialog is what makes the page write "no".
        webdriver.alertDismiss();
        assertEquals("no", webdriver.getTextByID("result"));
        webdriver.clickByID("prompt");
        // The prompt's text is typed first and only takes effect once the dialog is accepted.
        webdriver.alertSendKeys("Ann");
        webdriver.alertAccept();
        assertEquals("Ann", webdriver.getTextByID("result"));
    }

    @Test
    void authenticatesOnABasicAuthenticationPage() {
        open("secret");
        // The protected text is absent until credentials are supplied.
        assertFalse(webdriver.appearText("Welcome"));
        webdriver.alertAuth("user", "pass");
        assertEquals("Secret", webdriver.getTitle());
        assertTrue(webdriver.appearText("Welcome"));
    }

    @Test
    void actsOnElementsByLocator() throws IOException {
        // The upload file lives in temp, and setting the base path lets fileUploadByID take just
        // its bare name.
        Files.writeString(temp.resolve("upload.txt"), "data");
        webdriver.setFileUploadBasePath(temp.toString());
        open("form.html");
        webdriver.typeByID("name", "Ann");
        // The braced token is sent as the Enter key rather than as literal characters.
        webdriver.keysByName("nameField", "{ENTER}");
        assertEquals("enter", webdriver.getTextByID("log"));
        webdriver.clickByCSS("button.go");
        assertEquals("clicked", webdriver.getTextByID("log"));
        webdriver.doubleClickByXPath("//button");
        assertEquals("double", webdriver.getTextByID("log"));
        // Moving to another element first gives the move onto the button a fresh mouse-over.
        webdriver.mouseMoveByID("name");
        webdriver.mouseMoveByID("button");
        assertEquals("over", webdriver.getTextByID("log"));
        webdriver.selectByName("color", "Blue");
        assertEquals("Blue", webdriver.getValueByName("color"));
        webdriver.fileUploadByID("file", "upload.txt");
        assertTrue(webdriver.getValueByID("file").endsWith("upload.txt"));
        webdriver.setAttributeByID("name", "title", "tip");
        assertEquals("tip", webdriver.getAttributeByName("nameField", "title"));
        // The markup is rendered, not kept as text, so the element reads "new text".
        webdriver.editContentByID("editable", "new <b>text</b>");
        assertEquals("new text", webdriver.getTextByID("editable"));
        // A non-editable element makes the command throw and leaves its text unchanged.
        assertThrows(RuntimeException.class, () -> webdriver.editContentByID("plain", "x"));
        assertEquals("plain", webdriver.getTextByID("plain"));
        webdriver.submitByID("name");
        assertEquals("B", webdriver.getTitle());
        // Going back returns to the form so its link can be clicked.
        webdriver.goBack();
        webdriver.clickByLinkText("Link to B");
        assertEquals("B", webdriver.getTitle());
    }

    @Test
    void queriesElementsByLocator() {
        open("form.html");
        webdriver.typeByXPath("//input[@id='name']", "Bob");
        assertEquals("Bob", webdriver.getValueByCSS("#name"));
        assertEquals("go", webdriver.getAttributeByID("button", "class"));
        assertEquals("Link to B", webdriver.getTextByXPath("//a"));
        // The field is focused because text was just typed into it.
        assertTrue(webdriver.isElementFocusedByID("name"));
        assertFalse(webdriver.isElementFocusedByCSS("button"));
        assertFalse(webdriver.isElementEnabledByID("off"));
        assertTrue(webdriver.isElementEnabledByName("nameField"));
        assertFalse(webdriver.isElementVisibleByID("hidden"));
        assertTrue(webdriver.isElementVisibleByLinkText("Link to B"));
        // Presence holds for a hidden element, unlike visibility above.
        assertTrue(webdriver.isElementPresentByID("hidden"));
        assertFalse(webdriver.isElementPresentByName("nothing"));
    }

    @Test
    void waitsForElements() {
        open("form.html");
        // Passing false waits for the element to be hidden, which it already is.
        webdriver.waitByCSS("#hidden", false);
        webdriver.clickByID("button");
        assertFalse(webdriver.isElementVisibleByID("late"));
        webdriver.waitByID("late", true);
        assertTrue(webdriver.isElementVisibleByID("late"));
        webdriver.pauseFor(0.2);
        // With a 1-second explicit timeout, waiting for an element that stays hidden fails
        // quickly.
        webdriver.setExplicitWaitTimeout(1);
        assertThrows(RuntimeException.class, () -> webdriver.waitByID("hidden", true));
    }

    @Test
    void takesScreenshots() throws IOException {
        open("tall.html");
        String viewport = temp.resolve("viewport.png").toString();
        String full = temp.resolve("full.png").toString();
        String logo = temp.resolve("logo.png").toString();
        webdriver.takeScreenshot(viewport, 0);
        // The extra true captures the whole page, giving the 3050-pixel height checked below, red
        // at the top and blue near the bottom.
        webdriver.takeScreenshot(full, 0, true);
        assertTrue(report().contains("<Screenshot>" + full + "</Screenshot>"));
        BufferedImage viewportImage = ImageIO.read(new File(viewport));
        BufferedImage fullImage = ImageIO.read(new File(full));
        assertTrue(viewportImage.getHeight() < 3000);
        assertEquals(3050, fullImage.getHeight());
        assertEquals(0xFF0000, fullImage.getRGB(10, 10) & 0xFFFFFF);
        assertEquals(0x0000FF, fullImage.getRGB(10, 3040) & 0xFFFFFF);
        // Element screenshots are found by ID here and by control name LOGO below; the logo image
        // is 50 pixels wide.
        webdriver.takeScreenshotById("vLOGO", logo);
        assertEquals(50, ImageIO.read(new File(logo)).getWidth());
        webdriver.takeScreenshotByControlName("LOGO", logo);
        assertTrue(report().contains("<Screenshot>" + logo + "</Screenshot>"));
        // Saving into a directory that does not exist throws.
        assertThrows(RuntimeException.class, () -> webdriver.takeScreenshot(temp.resolve("no/dir.png").toString(), 0));
    }

    @Test
    void comparesImages() throws IOException {
        Path original = temp.resolve("original.png");
        Path changed = temp.resolve("changed.png");
        // A new 10x10 RGB image is all black; two pixels are turned white for the changed copy.
        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", original.toFile());
        image.setRGB(0, 0, 0xFFFFFF);
        image.setRGB(1, 0, 0xFFFFFF);
        ImageIO.write(image, "png", changed.toFile());
        webdriver.start();
        assertEquals(100, webdriver.compareImage(original.toString(), original.toString()));
        // Two differing pixels out of 100 give a similarity of 98.
        assertEquals(98, webdriver.compareImage(original.toString(), changed.toString()));
        // The difference image is written beside the second file with a _diff suffix; changed
        // pixels are red and matching ones black.
        BufferedImage difference = ImageIO.read(temp.resolve("changed_diff.png").toFile());
        assertEquals(0xFF0000, difference.getRGB(1, 0) & 0xFFFFFF);
        assertEquals(0, difference.getRGB(2, 0) & 0xFFFFFF);
        assertTrue(report().contains("<Screenshot>" + temp.resolve("changed_diff.png") + "</Screenshot>"));
        assertThrows(RuntimeException.class, () -> webdriver.compareImage(original.toString(), "missing.png"));
    }

    @Test
    void readsTextFromPDF() throws IOException {
        Path pdf = temp.resolve("text.pdf");
        // PDFBox builds a one-page PDF with a single line of Helvetica text to extract.
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.newLineAtOffset(50, 700);
                content.showText("Invoice 42");
                content.endText();
            }
            document.save(pdf.toFile());
        }
        webdriver.start();
        // trim lets extra whitespace around the extracted text pass.
        assertEquals("Invoice 42", webdriver.getTextFromPDF(pdf.toString()).trim());
        assertThrows(RuntimeException.class, () -> webdriver.getTextFromPDF(temp.resolve("missing.pdf").toString()));
    }

    @Test
    void verifies() throws IOException {
        open("a.html");
        webdriver.verify(true);
        webdriver.verify(false);
        // The third argument becomes the step's parameter in the report, as the next assertion
        // checks.
        webdriver.verify(false, false, "Total matches");
        assertTrue(report().contains("<NameAndParams>Verify(Total matches)</NameAndParams>"));
        // A true second argument makes this failing verify throw even before stop mode is turned
        // on.
        assertThrows(RuntimeException.class, () -> webdriver.verify(false, true));
        webdriver.setVerifyStopsExecution(true);
        assertThrows(RuntimeException.class, () -> webdriver.verify(false));
        webdriver.verify(true);
        assertEquals(6, report().split("<Name>Verify</Name>").length - 1);
        assertEquals(4, report().split("<Result>ERROR</Result>").length - 1);
    }

    @Test
    void evaluatesScriptsAndFindsText() {
        open("a.html");
        assertEquals("2", webdriver.scriptEval("return 1 + 1"));
        // A script with no return value yields an empty string.
        assertEquals("", webdriver.scriptEval("document.title = 'C'"));
        assertTrue(webdriver.appearText("Hello page A"));
        assertFalse(webdriver.appearText("Page B"));
    }
}
