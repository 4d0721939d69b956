/*
 * Turns a browser choice and a map of string capabilities into a Selenium driver.
 * GetBrowserFromString maps a name to the Browser enum. For a local browser, getDriver builds a
 * driver service, optionally pointed at an executable in a given folder, and options that carry
 * the space-separated arguments and the remaining capabilities. For Remote, it connects to
 * remoteUrl with the options of the browser named by the browserName capability.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import Abstracta.GXtest.Webdriver.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeDriverService;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.GeckoDriverService;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerDriverService;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.service.DriverService;

/**
 * Creates the Selenium driver for a browser, with the caller's capabilities.
 */
public class DriverHelper {
    /**
     * Set by Webdriver.setArguments: browser command line arguments separated by spaces.
     */
    private static final String ARGUMENTS_CAPABILITY = "browserCommandLineArguments";
    /**
     * Read only to choose the remote options; withCapabilities keeps it out of the options
     * themselves.
     */
    private static final String BROWSER_NAME_CAPABILITY = "browserName";

    private final Utils.Browser browser;
    private final Map<String, String> capabilities;
    /**
     * Used only by the Remote browser and parsed when the driver is created, so a bad URL fails
     * then, not in the constructor.
     */
    private final String remoteUrl;

    public DriverHelper(Utils.Browser browser, Map<String, String> capabilities, String remoteUrl) {
        this.browser = browser;
        this.capabilities = capabilities;
        this.remoteUrl = remoteUrl;
    }

    public static Utils.Browser GetBrowserFromString(String browserName) {
        // Matching ignores case. Null or any unlisted name, such as "safari", gives Unknown rather
        // than an error, and getDriver rejects Unknown later.
        switch (browserName == null ? "" : browserName.toLowerCase()) {
            case "chrome":
                return Utils.Browser.Chrome;
            case "firefox":
                return Utils.Browser.Firefox;
            case "ie":
                return Utils.Browser.IE;
            case "edge":
                return Utils.Browser.Edge;
            case "remote":
                return Utils.Browser.Remote;
            default:
                return Utils.Browser.Unknown;
        }
    }

    /**
     * A non-empty driversPath is the folder that holds the driver executable.
     */
    public RemoteWebDriver getDriver(String driversPath) {
        // Each local case pairs a service builder with the executable's base name; service adds
        // the .exe ending on Windows only.
        switch (browser) {
            case Chrome:
                return new ChromeDriver(service(new ChromeDriverService.Builder(), driversPath, "chromedriver"), chromeOptions());
            case Firefox:
                return new FirefoxDriver(service(new GeckoDriverService.Builder(), driversPath, "geckodriver"), firefoxOptions());
            case Edge:
                return new EdgeDriver(service(new EdgeDriverService.Builder(), driversPath, "msedgedriver"), edgeOptions());
            case IE:
                return new InternetExplorerDriver(service(new InternetExplorerDriverService.Builder(), driversPath, "IEDriverServer"), ieOptions());
            case Remote:
                // No local driver service is started here; the server at remoteUrl runs the
                // browser.
                return new RemoteWebDriver(getRemoteUrl(), remoteOptions());
            default:
                // Reached by Unknown, so a misspelt browser name fails only when the driver is
                // requested.
                throw new IllegalArgumentException("Unknown browser " + browser);
        }
    }

    private static <S extends DriverService> S service(DriverService.Builder<S, ?> builder, String driversPath, String executable) {
        if (!Utils.isNullOrEmpty(driversPath)) {
            boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
            // Example: driversPath /usr/bin with chromedriver gives /usr/bin/chromedriver on
            // Linux, and chromedriver.exe in that folder on Windows.
            builder.usingDriverExecutable(new File(driversPath, windows ? executable + ".exe" : executable));
        }
        // With no folder, the builder is left to find the executable by its own default lookup.
        return builder.build();
    }

    /**
     * The remote server's options are picked by the browserName capability, Chrome when none is
     * given.
     */
    private MutableCapabilities remoteOptions() {
        // The name is lowercased, so "Firefox" and "MicrosoftEdge" match. Any unlisted name, such
        // as "safari", falls back to Chrome options.
        String browserName = capabilities.getOrDefault(BROWSER_NAME_CAPABILITY, "chrome").toLowerCase();
        switch (browserName) {
            case "firefox":
                return firefoxOptions();
            case "edge":
            case "microsoftedge":
                return edgeOptions();
            case "ie":
            case "internet explorer":
                return ieOptions();
            default:
                return chromeOptions();
        }
    }

    private URL getRemoteUrl() {
        try {
            return new URL(remoteUrl);
        } catch (MalformedURLException e) {
            // The checked exception is wrapped, so callers of getDriver get an
            // IllegalArgumentException that names the bad URL.
            throw new IllegalArgumentException("Invalid remote web driver URL " + remoteUrl, e);
        }
    }

    private ChromeOptions chromeOptions() {
        ChromeOptions options = new ChromeOptions();
        options.addArguments(arguments());
        return withCapabilities(options);
    }

    private FirefoxOptions firefoxOptions() {
        FirefoxOptions options = new FirefoxOptions();
        options.addArguments(arguments());
        return withCapabilities(options);
    }

    private EdgeOptions edgeOptions() {
        EdgeOptions options = new EdgeOptions();
        options.addArguments(arguments());
        return withCapabilities(options);
    }

    private InternetExplorerOptions ieOptions() {
        InternetExplorerOptions options = new InternetExplorerOptions();
        // Internet Explorer options take command switches rather than arguments, so the same list
        // is passed as an array.
        options.addCommandSwitches(arguments().toArray(new String[0]));
        return withCapabilities(options);
    }

    private List<String> arguments() {
        // Splitting on single spaces leaves empty strings where spaces repeat, and the filter
        // drops them. Example: "--a  --b" gives [--a, --b]; a missing capability splits "" into
        // [""] and ends as an empty list.
        return Arrays.stream(capabilities.getOrDefault(ARGUMENTS_CAPABILITY, "").split(" "))
                .filter(argument -> !argument.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * Every other capability goes in as given; the browser name is the options' own. An alert is
     * left open unless the caller says otherwise, so that the page-ready check after an action
     * does not dismiss it before the alert commands run.
     */
    private <O extends MutableCapabilities> O withCapabilities(O options) {
        // This default is written before the loop, so a caller's value under the same name
        // overwrites it.
        options.setCapability(CapabilityType.UNHANDLED_PROMPT_BEHAVIOUR, UnexpectedAlertBehaviour.IGNORE);
        capabilities.forEach((name, value) -> {
            // Values stay strings, so a capability that a driver reads as a number or boolean
            // reaches it as text.
            if (!ARGUMENTS_CAPABILITY.equals(name) && !BROWSER_NAME_CAPABILITY.equals(name))
                options.setCapability(name, value);
        });
        return options;
    }
}
