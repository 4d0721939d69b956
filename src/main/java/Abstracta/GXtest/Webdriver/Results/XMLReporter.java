/*
 * Builds the report in memory as a Report root holding one Browser element and a Steps list, and
 * rewrites the target file from the whole document after each report call. Steps appear in the
 * order ReportCommandResult is called, each with child elements named after the Step fields.
 */
package Abstracta.GXtest.Webdriver.Results;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps the report of one run: the browser and every step in order. Nothing closes the reporter,
 * so the whole file is written again after every call.
 */
public class XMLReporter {
    private final File file;
    private final Document document;
    private final Element browser;
    private final Element steps;

    public XMLReporter(String path) {
        // The file is not touched here; the first report call creates or overwrites it.
        file = new File(path);
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // A parser configuration failure is rethrown unchecked, so constructing a reporter
            // declares no exceptions.
            throw new IllegalStateException(e);
        }
        Element report = document.createElement("Report");
        document.appendChild(report);
        browser = document.createElement("Browser");
        report.appendChild(browser);
        steps = document.createElement("Steps");
        report.appendChild(steps);
    }

    /**
     * Calling this again replaces both attributes rather than adding a second Browser element.
     */
    public void ReportBrowserAndVersion(String name, String version) {
        browser.setAttribute("Name", name);
        browser.setAttribute("Version", version);
        write();
    }

    public void ReportCommandResult(Step step) {
        Element element = document.createElement("Step");
        addField(element, "Name", step.Name);
        addField(element, "NameAndParams", step.NameAndParams);
        // A result never set is null and is written as an empty element; no field is ever left
        // out.
        addField(element, "Result", step.Result);
        addField(element, "Screenshot", step.Screenshot);
        addField(element, "Html", step.Html);
        addField(element, "Info", step.Info);
        addField(element, "Obtained", step.Obtained);
        addField(element, "Elapsed", step.Elapsed);
        steps.appendChild(element);
        write();
    }

    /**
     * Every Step field becomes a child element, so the report keeps one fixed shape per step.
     */
    private void addField(Element step, String name, Object value) {
        Element field = document.createElement(name);
        field.setTextContent(value == null ? "" : value.toString());
        step.appendChild(field);
    }

    private void write() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(file));
        } catch (TransformerException e) {
            // A write failure surfaces as an unchecked exception from whichever report call
            // triggered it.
            throw new IllegalStateException("Could not write the report " + file, e);
        }
    }
}
