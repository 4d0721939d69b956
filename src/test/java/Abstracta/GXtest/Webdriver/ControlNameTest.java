/*
 * Checks, on controls.html in a real headless browser, that Webdriver commands find controls by
 * name. The cases cover case-insensitive names, web component prefixes, grid rows, the v and span_
 * renderings, tables and page messages, and the actions run on them. Each test starts the browser
 * through open. Tests that expect a lookup to fail shorten the implicit wait first.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ControlNameTest extends BrowserTest {
    @Test
    void actsOnControlsByName() throws IOException {
        // The upload file is written to the temporary folder, which then becomes the base path, so
        // fileUpload can name it relatively.
        Files.writeString(temp.resolve("upload.txt"), "data");
        webdriver.setFileUploadBasePath(temp.toString());
        open("controls.html");
        webdriver.click("BTNSAVE");
        assertEquals("saved", webdriver.getTextByID("log"));
        webdriver.doubleClick("BTNSAVE");
        assertEquals("twice", webdriver.getTextByID("log"));
        webdriver.dragAndDrop("DRAG", "DROP");
        assertEquals("dropped", webdriver.getTextByID("log"));
        webdriver.sendKeys("NAME", "!");
        assertEquals("Page name!", webdriver.getValue("NAME"));
        // Only keys are given, with no control name; the assertion expects the page to log ctrl+a.
        webdriver.sendKeys("{CTRL}|a");
        assertEquals("ctrl+a", webdriver.getTextByID("log"));
        // W0002.NAME addresses NAME inside component W0002. The value lands in the element with id
        // W0002vNAME: the component prefix, then the v variable prefix.
        webdriver.type("W0002.NAME", "Typed");
        assertEquals("Typed", webdriver.getValueByID("W0002vNAME"));
        // Row 3 reaches the grid element whose id ends in _0003, as vQTY_0003 shows.
        webdriver.type("QTY", 3, "9");
        assertEquals("9", webdriver.getValueByID("vQTY_0003"));
        webdriver.select("COUNTRY", "Chile");
        assertEquals("Chile", webdriver.getValue("COUNTRY"));
        webdriver.select("GENDER", "Female");
        assertEquals("Female", webdriver.getText("GENDER"));
        webdriver.fileUpload("FILE", "upload.txt");
        assertTrue(webdriver.getValue("FILE").endsWith("upload.txt"));
        webdriver.clickHeader("Grid1", "Price");
        assertEquals("sorted", webdriver.getTextByID("log"));
    }

    @Test
    void queriesControlsByName() {
        open("controls.html");
        assertEquals("Paris", webdriver.getText("CITY"));
        assertEquals("Male", webdriver.getText("GENDER"));
        assertTrue(webdriver.isControlPresent("NAME"));
        assertFalse(webdriver.isControlPresent("NOPE"));
        assertTrue(webdriver.isControlVisible("NAME"));
        assertTrue(webdriver.isControlEnabled("NAME"));
        // CODE and CITY are both expected disabled, while NAME is enabled.
        assertFalse(webdriver.isControlEnabled("CODE"));
        assertFalse(webdriver.isControlEnabled("CITY"));
        // Focus is checked before and after the click, so the assertions pass only if the click
        // moves focus.
        assertFalse(webdriver.isControlFocused("NAME"));
        webdriver.click("NAME");
        assertTrue(webdriver.isControlFocused("NAME"));
        assertTrue(webdriver.isItemInList("COUNTRY", "Chile"));
        assertFalse(webdriver.isItemInList("COUNTRY", "Peru"));
    }

    @Test
    void lookupsFollowTheNamingRules() throws IOException {
        open("controls.html");
        assertEquals("6", webdriver.getValue("QTY", 2));
        // Lookup ignores case: qty finds QTY.
        assertTrue(webdriver.isControlPresent("qty", 3));
        // QTY is found only with a row that exists on the page; row 4 and the plain name both
        // miss.
        assertFalse(webdriver.isControlPresent("QTY", 4));
        assertFalse(webdriver.isControlPresent("QTY"));
        assertEquals("Page name", webdriver.getValue("NAME"));
        // The same NAME gives different values on the page and inside W0002, so the component
        // prefix decides which element is read.
        assertEquals("Component name", webdriver.getValue("W0002.NAME"));
        // TOTAL exists on the page but not inside W0002, so the component lookup misses while the
        // plain one reads 99.00.
        assertFalse(webdriver.isControlPresent("W0002.TOTAL"));
        assertEquals("99.00", webdriver.getValue("TOTAL"));
        webdriver.setImplicitWaitTimeout(1);
        assertThrows(RuntimeException.class, () -> webdriver.getValue("NOPE"));
        // The failed lookup is still reported, and its step carries the not-found message.
        assertTrue(report().contains("Control 'NOPE' not found."));
    }

    @Test
    void countsAndChecksTheOrderOfTables() {
        open("controls.html");
        assertEquals(3, webdriver.getRowsCount("Grid1"));
        assertEquals(2, webdriver.getRowsCount("Grid2"));
        assertTrue(webdriver.isTableOrderedBy("Grid1", "Price", true));
        // Each ordering is checked both ways, so a method that always returned the same answer
        // would fail one of them.
        assertFalse(webdriver.isTableOrderedBy("Grid1", "Price", false));
        assertTrue(webdriver.isTableOrderedBy("Grid1", "Name", false));
        assertFalse(webdriver.isTableOrderedBy("Grid1", "Name", true));
        // A column the table lacks throws rather than returning false.
        assertThrows(RuntimeException.class, () -> webdriver.isTableOrderedBy("Grid1", "Total", true));
    }

    @Test
    void tableLookupsFallBack() {
        open("controls.html");
        // W0002.Grid1 is expected to give the same 3 rows as Grid1.
        assertEquals(3, webdriver.getRowsCount("W0002.Grid1"));
        // A grid with no rows counts 0, while an absent grid, Grid4, throws.
        assertEquals(0, webdriver.getRowsCount("Grid3"));
        webdriver.setImplicitWaitTimeout(1);
        assertThrows(RuntimeException.class, () -> webdriver.getRowsCount("Grid4"));
    }

    @Test
    void readsDisplayedMessages() {
        open("controls.html");
        // Messages are expected as a list of their texts, in page order.
        assertEquals(List.of("Name is required", "Price too low"), webdriver.getMessages());
    }
}
