/*
 * Drives one headless Chrome session against example/page.html: the browser, driver folder,
 * command line arguments and report path are set before start, then it types into two fields,
 * checks one value, saves a screenshot and prints what it read. The finally block ends the session
 * even when a command throws, and only after that is the report path printed.
 */
import Abstracta.GXtest.Webdriver.Webdriver;

import java.nio.file.Paths;

/**
 * Fills a small page in headless Chromium and writes the report to target/example-report.xml.
 * Run from the project folder, where modules/ is, as the README shows.
 */
public class Example {
    public static void main(String[] args) {
        Webdriver webdriver = new Webdriver();
        webdriver.setBrowser("chrome");
        webdriver.addCapability("GXtestWebDriversFolderPath", "/usr/bin");
        // The arguments travel as one string split on spaces, so no single argument may itself
        // contain a space.
        webdriver.setArguments("--headless=new --no-sandbox --disable-gpu --disable-dev-shm-usage --no-first-run"
                + " --disable-background-networking --disable-component-update --disable-sync");
        webdriver.setXmlReporterFilePath("target/example-report.xml");
        webdriver.start();
        try {
            webdriver.go(Paths.get("example", "page.html").toUri().toString());
            webdriver.typeByID("email", "ann@example.com");
            webdriver.type("CUSTOMERNAME", "Ann");
            String name = webdriver.getValue("CUSTOMERNAME");
            webdriver.verify("Ann".equals(name), false, "Name typed");
            webdriver.takeScreenshot("target/example.png", 0);
            System.out.println("Title: " + webdriver.getTitle());
            System.out.println("Name: " + name + ", e-mail: " + webdriver.getValueByID("email"));
        } finally {
            webdriver.end();
        }
        System.out.println("Report: " + Paths.get("target", "example-report.xml").toAbsolutePath());
    }
}
