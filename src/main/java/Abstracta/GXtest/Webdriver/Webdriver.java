/*
 * Exposes a Selenium RemoteWebDriver as a command API for scripted browser tests. Each command
 * builds a label such as ClickByID(btn), runs its work through execAction or execFunction, and
 * reports the timed outcome as a Step to the XMLReporter, with screenshot and HTML evidence saved
 * according to the configured modes. Configuration setters store values that start() applies when
 * it creates the driver, and end() or silentEnd() quit it. Elements are found either by plain
 * Selenium selectors or by control names, which an injected form-inspector script resolves to
 * element ids, optionally qualified as Component.Control and by grid row. Most actions are
 * followed by polling a page-ready script and refreshing window aliases, and commands share fields
 * such as startTime, which each command sets when it begins and reads when it reports.
 */
package Abstracta.GXtest.Webdriver;

import Abstracta.GXtest.Webdriver.Drivers.DriverHelper;
import Abstracta.GXtest.Webdriver.Inspector.ControlNameFilterObject;
import Abstracta.GXtest.Webdriver.Inspector.ControlNameHelper;
import Abstracta.GXtest.Webdriver.Inspector.InspectorResult;
import Abstracta.GXtest.Webdriver.Results.ResultType;
import Abstracta.GXtest.Webdriver.Results.Step;
import Abstracta.GXtest.Webdriver.Results.XMLReporter;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.HasAuthentication;
import org.openqa.selenium.InvalidArgumentException;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.UsernameAndPassword;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.json.Json;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * One instance drives at most one browser session at a time; start() creates a new driver and
 * clears the window aliases.
 */
public class Webdriver {
    /**
     * The command loops run while retriesMade <= maxRetries; with 0 they make a single pass, and a
     * failure on that first pass is reported and rethrown.
     */
    private final int maxRetries = 0;
    /**
     * Seconds slept between passes of the command loops, converted by Utils.secsToMillis.
     */
    private final int onRetryDelay = 2;
    /**
     * Alias to window handle map kept by updateWindows: win_ser_local for the first window seen,
     * win_ser_N for later ones; switchWindow and closeWindow accept these aliases.
     */
    private final Map<String, String> windows = new HashMap<>();
    /**
     * Ids of frames entered, pushed and popped by switchFrameImpl after each frame switch; its
     * size decides the Firefox parent-frame case.
     */
    private final Stack<String> frames = new Stack<>();
    /**
     * Folder handed to DriverHelper.getDriver at start, set only through the capability name
     * GXtestWebDriversFolderPath.
     */
    private String driversPath = "";
    private String remoteUrl;
    /**
     * Prefix that go() puts in front of any URL that lacks '://'.
     */
    private String baseUrl = "";
    /**
     * Folder that Utils.getFullFilePath combines with file names in the upload commands.
     */
    private String uploadFileBasePath = "";
    /**
     * Seconds; bounds only the explicit waits in waitForElement.
     */
    private int explicitWaitTimeout = 10;
    /**
     * Seconds; applied to the driver's implicit wait and also used as the timeout of the
     * WebDriverWait that wraps each command, so it limits how long a command keeps re-running
     * after an element is not found.
     */
    private int implicitWaitTimeout = 2;
    /**
     * Seconds; the driver's page-load timeout and also the upper bound on waiting for the
     * page-ready script in waitGeneXus.
     */
    private int pageLoadTimeout = 60;
    /**
     * OnError by default; together with the command type and result it decides whether
     * processAndReportCommand saves a screenshot.
     */
    private Utils.CommandsSaveMode screenshotMode = Utils.CommandsSaveMode.OnError;
    private Utils.CommandsSaveMode htmlMode = Utils.CommandsSaveMode.OnError;
    private boolean verifyStopsExecution;
    /**
     * Default for takeScreenshot calls without a fullPage argument and for evidence screenshots.
     */
    private boolean fullPageScreenshot;
    /**
     * Set by start, cleared by end or silentEnd; while true, setBrowser and addCapability refuse
     * changes, and while false commands only log a warning.
     */
    private boolean running = false;
    /**
     * Set at the start of each command and read by processAndReportCommand to compute Elapsed.
     */
    private Instant startTime;
    /**
     * True when the last frame switch ended inside a frame; makes clickElement use a script click
     * on Firefox.
     */
    private boolean iframe = false;
    /**
     * Created by setXmlReporterFilePath; start and each report dereference it, so that setter must
     * run first.
     */
    private XMLReporter _xmlReporter;
    /**
     * Cached text of the form-inspector script; empty means it has not been read yet.
     */
    private String byControlNameJS = "";
    /**
     * Cached page-ready script, read lazily by readWaitGXFunction.
     */
    private String waitGXJS = "";
    /**
     * Extra capabilities passed to DriverHelper at start; destroy replaces the map with an empty
     * one so they do not carry into the next session.
     */
    private Map<String, String> additionalCapabilities = new HashMap<>();

    /**
     * Lookup from a brace token to a Selenium key, used by applyKeys on whole strings.
     */
    private static final Map<String, Keys> KEYS_MAP = buildKeysMap();
    private static Map<String,Keys> buildKeysMap() {
        // Each Keys constant becomes a token of its name in braces, e.g. {ENTER} maps to
        // Keys.ENTER; enum names are unique, so toMap sees no duplicate keys. Lookup is
        // case-sensitive, so {enter} is not a token.
        Map<String,Keys> ret = Arrays.stream(Keys.values()).collect(Collectors.toMap(k -> "{" + k.name() + "}", k -> k));
        // Short aliases for common keys, e.g. {ESC} maps to Keys.ESCAPE just as {ESCAPE} does.
        addKeyMap("BACKSPACE", Keys.BACK_SPACE, ret);
        addKeyMap("BKSP", Keys.BACK_SPACE, ret);
        addKeyMap("BS", Keys.BACK_SPACE, ret);
        addKeyMap("DEL", Keys.DELETE, ret);
        addKeyMap("EQUAL", Keys.EQUALS, ret);
        addKeyMap("ESC", Keys.ESCAPE, ret);
        addKeyMap("INS", Keys.INSERT, ret);
        addKeyMap("PGDN", Keys.PAGE_DOWN, ret);
        addKeyMap("PGUP", Keys.PAGE_UP, ret);
        return ret;
    }

    /**
     * Wraps the id in braces so the aliases use the same token form as the generated names.
     */
    private static void addKeyMap(String id, Keys key, Map<String, Keys> map) {
        map.put("{" + id + "}", key);
    }

    /**
     * Created by start through DriverHelper and null until then, which maximize, setWindowSize and
     * the timeout setters check.
     */
    private RemoteWebDriver driver;

    /**
     * Chosen by setBrowser; selects browser-specific paths such as skipping native typing on IE
     * and script clicks inside Firefox frames.
     */
    private Utils.Browser browser;

    public Webdriver() {

    }

    /**
     * Replaces the reporter; must be called before start, which reports the browser version
     * through it.
     */
    public void setXmlReporterFilePath(String Path) {
        _xmlReporter = new XMLReporter(Path);
        Logger.getLogger().LogDebug("Reporter file path: " + Path);
    }

    public void setFullPageScreenshot(boolean Value) {
        fullPageScreenshot = Value;
        Logger.getLogger().LogInfo("Full page screenshot mode: " + Value);
    }

    /**
     * valueOf is exact and case-sensitive; an unknown or null name is logged as an error and the
     * current mode is kept, and the last line reports whichever mode is in force.
     */
    public void setScreenshotMode(String Mode) {
        Logger.getLogger().LogDebug("Set screenshot mode: " + Mode);
        try {
            screenshotMode = Utils.CommandsSaveMode.valueOf(Mode);
        } catch (Exception e) {
            Logger.getLogger().LogError(String.format("Could not recognize %s as a valid mode. Check the spelling.", Mode));
        }
        Logger.getLogger().LogInfo("Current screenshot mode: " + screenshotMode);
    }

    /**
     * Same rules as setScreenshotMode, applied to the page-source evidence.
     */
    public void setHtmlMode(String Mode) {
        Logger.getLogger().LogDebug("Set HTML mode: " + Mode);
        try {
            htmlMode = Utils.CommandsSaveMode.valueOf(Mode);
        } catch (Exception e) {
            Logger.getLogger().LogError(String.format("Could not recognize %s as a valid mode. Check the spelling.", Mode));
        }
        Logger.getLogger().LogInfo("Current HTML mode: " + htmlMode);
    }

    /**
     * An unrecognized level name is logged and the current level is kept; the final line reports
     * the level in force either way.
     */
    public void setLogLevel(String logLevelName) {
        Logger.getLogger().LogDebug("Set log level: " + logLevelName);
        try {
            Logger.LogLevel lvl = Logger.LogLevel.valueOf(logLevelName);
            Logger.getLogger().setLogLevel(lvl);
        } catch (Exception e) {
            Logger.getLogger().LogError(String.format("Could not recognize %s as a valid log level. Check the spelling.", logLevelName));
        }
        Logger.getLogger().LogInfo("Current log level: " + Logger.getLogger().getLogLevel());
    }

    /**
     * Garbage-collection hook that quits any driver without the page-ready wait; its errors are
     * only logged.
     */
    @Override
    protected void finalize() {
        try {
            this.destroy(true);
        } catch (Exception e) {
            Logger.getLogger().LogError("Destroy Exception: " + e.getMessage());
        }
    }

    public String getBrowser() {
        return this.browser.toString();
    }

    /**
     * Refused with a warning while a test runs. An unknown name is stored as Unknown and then
     * thrown as IllegalArgumentException, so the field is left at Unknown after the throw.
     */
    public void setBrowser(String browser) {
        Logger.getLogger().LogDebug("Set browser: " + browser);
        if (running) {
            Logger.getLogger().LogWarn("A test is already running. Browser not set.");
            return;
        }
        this.browser = DriverHelper.GetBrowserFromString(browser);
        Logger.getLogger().LogInfo("Current browser: " + this.browser.toString());
        if (this.browser == Utils.Browser.Unknown) {
            throw new IllegalArgumentException("Unknown browser " + browser);
        }
    }

    /**
     * Goes through setBrowser with the name remote, so the running check and name validation apply
     * there; the URL is stored even if setBrowser returned early, and DriverHelper receives it at
     * start.
     */
    public void setRemoteWebDriver(String url) {
        this.setBrowser("remote");
        remoteUrl = url;
        Logger.getLogger().LogInfo("Remote web driver set: " + this.remoteUrl);
    }

    public String getBaseURL() {
        return baseUrl;
    }

    /**
     * Plain store; go() concatenates without adding a separator, so the base needs its own
     * trailing slash where one is wanted.
     */
    public void setBaseURL(String url) {
        this.baseUrl = url;
        Logger.getLogger().LogInfo("Base URL set: " + this.baseUrl);
    }

    public void setVerifyStopsExecution(boolean Value) {
        this.verifyStopsExecution = Value;
        Logger.getLogger().LogInfo("Verify stops execution: " + this.verifyStopsExecution);
    }

    /**
     * Only honoured before start. The name GXtestWebDriversFolderPath is diverted to driversPath
     * instead of the capability map, and a repeated name replaces the earlier value.
     */
    public void addCapability(String capabilityName, String capabilityValue) {
        if (!running) {
            if ("GXtestWebDriversFolderPath".equals(capabilityName)) {
                driversPath = capabilityValue;
            } else {
                this.additionalCapabilities.put(capabilityName, capabilityValue);
                Logger.getLogger().LogInfo(String.format("Capability added: %s = %s", capabilityName, capabilityValue));
            }
        } else {
            Logger.getLogger().LogWarn(String.format("Test already running. Capability ignored: %s = %s", capabilityName, capabilityValue));
        }
    }

    /**
     * Null or empty arguments leave any earlier value in place. Unlike addCapability this does not
     * check running, but the map is only read at start.
     */
    public void setArguments(String Arguments) {
        Logger.getLogger().LogDebug(String.format("Browser start arguments: '%s'", Arguments));
        if (!Utils.isNullOrEmpty(Arguments)) {
            additionalCapabilities.put("browserCommandLineArguments", Arguments);
            Logger.getLogger().LogDebug(String.format("Browser start arguments set: '%s'", Arguments));
        }
    }

    /**
     * Requires setBrowser (or setRemoteWebDriver) and setXmlReporterFilePath beforehand. The
     * driver must exist before the timeouts are reapplied, because the timeout setters only push
     * values to a non-null driver; values set before start are stored and applied here.
     */
    public void start() {
        running = true;
        Logger.getLogger().LogInfo(String.format("This test will run in %s browser.", this.browser));
        DriverHelper helper = new DriverHelper(browser, this.additionalCapabilities, remoteUrl);
        driver = helper.getDriver(driversPath);
        // Dereferences _xmlReporter, so a missing setXmlReporterFilePath call fails start at this
        // point.
        _xmlReporter.ReportBrowserAndVersion(this.browser.toString(), this.GetBrowserVersionFromCapabilities());
        Logger.getLogger().LogDebug(driver.getCapabilities().toString());
        Logger.getLogger().LogInfo(this.GetBrowserInfo());
        this.setImplicitWaitTimeout(implicitWaitTimeout);
        Logger.getLogger().LogInfo(String.format("Implicit timeout: %d seconds.", this.implicitWaitTimeout));
        this.setPageLoadTimeout(pageLoadTimeout);
        Logger.getLogger().LogInfo(String.format("Page load timeout: %d seconds.", this.pageLoadTimeout));
        // A new session starts with no aliases; updateWindows fills the map after the next action
        // that waits for the page.
        windows.clear();
    }

    /**
     * destroy(false) waits for the page to settle before quitting; nothing happens if start was
     * never called or end already ran.
     */
    public void end() {
        if (running) {
            destroy(false);
            running = false;
        }
    }

    /**
     * Like end, but skips the page-ready wait and swallows any failure, so running is cleared even
     * when quitting fails.
     */
    public void silentEnd() {
        if (running) {
            try {
                destroy(true);
            } catch (Exception ignored) {
            }
            running = false;
        }
    }

    /**
     * onDispose true skips waitGeneXus, which could block for up to pageLoadTimeout or fail when
     * the browser is already gone.
     */
    private void destroy(boolean onDispose) {
        if (driver != null) {
            if (!onDispose)
                waitGeneXus();
            driver.quit();
        }
        this.additionalCapabilities = new HashMap<>();
    }

    /**
     * The null check lets this run before start without failing; no page-ready wait follows.
     */
    public void maximize() {
        execAction("Maximize()", () -> {
            if (driver != null) {
                driver.manage().window().maximize();
                Logger.getLogger().LogInfo("Browser maximized");
            }
        }, false);
    }

    /**
     * Resize errors are logged inside the action and swallowed, so the command is reported OK even
     * when the size could not be set.
     */
    public void setWindowSize(int Width, int Height) {
        execAction(formatCommand("SetWindowSize", Integer.toString(Width), Integer.toString(Height)), () -> {
            try {
                if (driver != null) {
                    driver.manage().window().setSize(new Dimension(Width, Height));
                    Logger.getLogger().LogInfo(String.format("Browser size set to %dx%d", Width, Height));
                }
            } catch (Exception e) {
                Logger.getLogger().LogError("Set window size failed: " + e.getMessage());
            }
        }, false);
    }

    /**
     * The label rounds to whole seconds with %.0f (1.5 shows as PauseFor(2)), while the sleep
     * receives the unrounded value. An interrupt prints its trace and the command still completes.
     */
    public void pauseFor(double seconds) {
        execAction(formatCommand("PauseFor", String.format("%.0f",seconds)),() -> {
            try {
                Thread.sleep(Utils.secsToMillis(seconds));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }, false);
    }

    /**
     * Checks the file first, then extracts text in content-stream order because sorting by
     * position is off. Any failure is rethrown unchecked, which execFunction reports as a failed
     * command.
     */
    private String getTextFromPDFFunction(String pdfPath){
        Utils.checkFileExists(pdfPath);
        try {
            File pdfFile = new File(pdfPath);
            // try-with-resources closes the document even when extraction throws.
            try (PDDocument doc = PDDocument.load(pdfFile)) {
                PDFTextStripper stripper = new PDFTextStripper();
                stripper.setSortByPosition(false);
                return stripper.getText(doc);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * No page-ready wait, since only a local file is read.
     */
    public String getTextFromPDF(String pdfPath){
        return (String) execFunction(formatCommand("GetTextFromPDF",pdfPath), () -> getTextFromPDFFunction(pdfPath),false);
    }

    /**
     * ImageUtils returns a ReturnVals; its similarity is returned, while execFunction records its
     * imgRoute as the step screenshot because the label starts with CompareImage.
     */
    public int compareImage(String originalImagePath, String newImagePath) {
        return ((ReturnVals) execFunction(String.format("CompareImage(%s , %s)", originalImagePath, newImagePath), () -> ImageUtils.compareImages(originalImagePath,newImagePath),false)).similarity;
    }

    /**
     * Each TakeScreenshotBy variant labels itself with the selector first and the path second,
     * which getImagePathFromParams relies on to recover the path for the report.
     */
    public void takeScreenshotById(String id, String imagePath) {
        String command = formatCommand("TakeScreenshotById", id, imagePath);
       execAction(command, () -> takeElementScreenshot(id, "id", imagePath),false);
    }

    public void takeScreenshotByCSS(String css, String imagePath) {
        String command = formatCommand("TakeScreenshotByCSS", css, imagePath);
        execAction(command, () -> takeElementScreenshot(css, "css", imagePath),false);
    }

    public void takeScreenshotByName(String name, String imagePath) {
        String command = formatCommand("TakeScreenshotByName", name, imagePath);
        execAction(command, () -> takeElementScreenshot(name, "name", imagePath),false);
    }

    public void takeScreenshotByLinkText(String linkText, String imagePath) {
        String command = formatCommand("TakeScreenshotByLinkText", linkText, imagePath);
        execAction(command, () -> takeElementScreenshot(linkText, "linkText", imagePath),false);
    }

    public void takeScreenshotByXPath(String xpath, String imagePath) {
        String command = formatCommand("TakeScreenshotByXPath", xpath, imagePath);
        execAction(command, () -> takeElementScreenshot(xpath,"xpath",imagePath),false);
    }

    /**
     * Resolves the control name to its element id through the form inspector, then captures that
     * element by id.
     */
    public void takeScreenshotByControlName(String controlName, String imagePath) {
        String command = formatCommand("TakeScreenshotByControlName", controlName, imagePath);
        execAction(command, () -> {
            String elementId = findControl(controlName).Id;
            takeElementScreenshot(elementId, "id", imagePath);
        },false);
    }

    /**
     * The row sits between name and path, giving three label parameters; getImagePathFromParams
     * counts them to find the path.
     */
    public void takeScreenshotByControlName(String controlName, int row, String imagePath) {
        String command = formatCommand("TakeScreenshotByControlName", controlName, String.valueOf(row), imagePath);
        execAction(command, () -> {
            String elementId = findControl(controlName, row).Id;
            takeElementScreenshot(elementId, "id", imagePath);
        },false);
    }

    /**
     * A non-png name only draws a warning; the capture is still written as PNG under that name.
     * The target directory is checked first, the element is located with getElementBy's scroll
     * fallback, and an existing file is overwritten.
     */
    private void takeElementScreenshot(String selector, String by, String path) {
        if (!path.endsWith(".png"))
            Logger.getLogger().LogWarn("Unsupported image format provided. Only png allowed");

        String absolutePath = new File(path).getAbsolutePath();
        String directory = new File(absolutePath).getParent();
        Utils.checkDirectoryExists(directory);

        WebElement element = getElementBy(by, selector);
        File scrFile = element.getScreenshotAs(OutputType.FILE);
        try {
            Files.copy(scrFile.toPath(), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    /**
     * Uses the instance-wide fullPageScreenshot setting; imageFormat only appears in the label.
     */
    public void takeScreenshot(String filePath, int imageFormat) {
        doActionTakeScreenshot(filePath, this.fullPageScreenshot, formatCommand("TakeScreenshot", filePath, String.valueOf(imageFormat)));
    }

    /**
     * fullPage overrides the instance setting for this call and becomes a third label parameter.
     */
    public void takeScreenshot(String filePath, int imageFormat, boolean fullPage) {
        doActionTakeScreenshot(filePath, fullPage, formatCommand("TakeScreenshot", filePath, String.valueOf(imageFormat),String.valueOf(fullPage)));
    }

    private void doActionTakeScreenshot(String filePath, boolean fullPage, String command) {
        execAction(command, () -> this.privateTakeScreenshot(filePath, fullPage),false);
    }

    /**
     * Shared by the screenshot commands and by evidence capture in processAndReportCommand.
     * Full-page capture uses the Firefox driver's native full-page screenshot when available and
     * otherwise stitches viewport captures; without full, only the current viewport is saved.
     */
    private void privateTakeScreenshot(String imgPath, boolean full) {
        if (!imgPath.endsWith(".png"))
            Logger.getLogger().LogWarn("Unsupported image format provided. Only png allowed");

        String absolutePath = new File(imgPath).getAbsolutePath();
        String directory = new File(absolutePath).getParent();
        Utils.checkDirectoryExists(directory);

        if (full) {
            File scrFile = new File(imgPath);
            try {
                // FIREFOX
                if (driver instanceof FirefoxDriver) {
                    FirefoxDriver fd = (FirefoxDriver) driver;
                    File scrnFile = fd.getFullPageScreenshotAs(OutputType.FILE);
                    try {
                        Files.copy(scrnFile.toPath(), Paths.get(imgPath), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                // OTHER BROWSERS
                else {
                    // Scrolls the page while capturing, so the scroll position changes as a side
                    // effect.
                    BufferedImage image = getEntireScreenshot();
                    ImageIO.write(image, "png", scrFile);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            File scrFile = driver.getScreenshotAs(OutputType.FILE);
            try {
                Files.copy(scrFile.toPath(), Paths.get(imgPath), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        Logger.getLogger().LogInfo(String.format("Screenshot saved successfully to '%s'", imgPath));
    }

    /**
     * Largest of the body and document widths, since which one reflects the full width depends on
     * the page layout; the script yields a whole number that arrives as a Long.
     */
    private int GetWebsiteWidth() {
        return (int) (long) ((Long) driver.executeScript("return Math.max( document.body.scrollWidth, document.body.offsetWidth, document.documentElement.clientWidth, document.documentElement.scrollWidth, document.documentElement.offsetWidth)"));
    }

    /**
     * Covers pages that grow when scrolled: the height is measured, the page scrolled by half of
     * it, the ready wait run, and the height measured again until two readings agree or the cap is
     * reached.
     */
    private int GetWebsiteHeight() {
        int lastHeight = (int) (long) ((Long) driver.executeScript("return Math.max( document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight)"));
        int newHeight = 0;
        // Example: a first reading of 1500 caps the loop at 15000. A first reading of 0 skips the
        // loop, since newHeight also starts at 0, and 0 is returned.
        int maxHeight = 10 * lastHeight;
        while (newHeight != lastHeight && newHeight < maxHeight) {
            lastHeight = (int) (long) ((Long) driver.executeScript("return Math.max( document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight)"));
            // Scrolling by half the current height gives the page a chance to load more before the
            // next reading.
            int scrollHeight = lastHeight / 2;
            driver.executeScript(String.format("window.scrollBy(0, %s)",scrollHeight));
            waitGeneXus();
            newHeight = (int) (long) ((Long) driver.executeScript("return Math.max( document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight)"));
        }
        // Returns the last reading, which equals the one before it unless the cap ended the loop.
        return newHeight;
    }

    /**
     * Reads devicePixelRatio; any failure, including a result that is not a Double, falls back to
     * 1.
     */
    private double getScalingFactor() {
        double scalingFactor;
        try {
            scalingFactor = (Double) driver.executeScript("return window.devicePixelRatio");
        } catch (Exception e) {
            scalingFactor = 1;
        }
        return scalingFactor;
    }

    private BufferedImage getEntireScreenshot() {
        // Scrolls through the page viewport by viewport and stitches the captures into one image
        try {
            double scalingFactor = getScalingFactor();

            int originalWidth = GetWebsiteWidth();
            // Width is scaled by the pixel ratio to match screenshot pixels; the heights below are
            // used as the scripts return them.
            int totalWidth = (int) (originalWidth * scalingFactor);

            int totalHeight = GetWebsiteHeight();

            // Tiles are captured from the top-left, so the scrolling done while measuring is
            // undone first.
            driver.executeScript("window.scrollTo(0, 0)");

            int originalViewportWidth = (int) (long) ((Long) driver.executeScript("return document.body.clientWidth"));
            int viewportWidth = (int) (originalViewportWidth * scalingFactor);
            int viewportHeight = (int) (long) ((Long) driver.executeScript("return window.innerHeight"));
            // If the page fits in one viewport a single capture is returned unchanged.
            if (totalWidth <= viewportWidth && totalHeight <= viewportHeight) {
                File screenshot = driver.getScreenshotAs(OutputType.FILE);
                return ImageIO.read(screenshot);
            }

            List<Rectangle> rectangles = new ArrayList<Rectangle>();

            // Tiles are laid out row by row and the last row and column are cut to what remains.
            // Example: height 2500 with a 1000 viewport gives rows at y 0, 1000 and 2000, the last
            // one 500 high.
            for (int y = 0; y < totalHeight; y += viewportHeight) {
                int newHeight = viewportHeight;
                if (y + viewportHeight > totalHeight) {
                    newHeight = totalHeight - y;
                }
                for (int x = 0; x < totalWidth; x += viewportWidth) {
                    int newWidth = viewportWidth;
                    if ((x + viewportWidth) > totalWidth) {
                        newWidth = totalWidth - x;
                    }

                    // Selenium's Rectangle takes height before width, matching the argument order
                    // here.
                    Rectangle currRect = new Rectangle(x, y, newHeight, newWidth);
                    rectangles.add(currRect);
                }
            }

            BufferedImage stitchedImage = new BufferedImage(totalWidth, totalHeight, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = stitchedImage.getGraphics();

            Rectangle previous = null;
            for (Rectangle rectangle : rectangles) {
                // Scrolling by the difference to the previous tile moves along a row, and back to
                // x 0 at the start of the next row.
                if (previous != null) {
                    int xDiff = rectangle.x - previous.x;
                    int yDiff = rectangle.y - previous.y;
                    driver.executeScript(String.format("window.scrollBy(%d, %d)",xDiff,yDiff));
                }
                File screenshot = driver.getScreenshotAs(OutputType.FILE);
                Image screenshotImage = ImageIO.read(screenshot);
                // The source area sits at the bottom-right of the capture: a full tile uses the
                // whole viewport, while for a cut tile the browser cannot scroll past the page
                // end, so the remaining strip appears at the bottom. Example: the 500-high last
                // tile above is copied from capture rows 500 to 1000.
                Rectangle sourceRectangle = new Rectangle(viewportWidth - rectangle.width, viewportHeight - rectangle.height, rectangle.height, rectangle.width);
                graphics.drawImage(screenshotImage,
                        rectangle.x,
                        rectangle.y,
                        rectangle.x + rectangle.width,
                        rectangle.y + rectangle.height,
                        sourceRectangle.x,
                        sourceRectangle.y,
                        sourceRectangle.x + sourceRectangle.width,
                        sourceRectangle.y + sourceRectangle.height,
                        null);
                previous = rectangle;
            }
            return stitchedImage;
        } catch(Exception e){
            Logger.getLogger().LogError(e.getMessage());
            Logger.getLogger().LogError(e.getStackTrace().toString());
            return null;
        }
    }

    /**
     * Joins arguments with commas and no escaping, e.g. KeysByID with user and abc gives
     * KeysByID(user,abc); getImagePathFromParams later splits this text again.
     */
    private String formatCommand(String commandName, String... args) {
        return commandName + "(" + String.join(",", args) + ")";
    }

    /**
     * Defaults to waiting for the page after the action and refreshing window aliases.
     */
    private void execAction(String actionNameAndParams, Runnable action) {
        execAction(actionNameAndParams, action, true);
    }

    /**
     * Recovers the saved image path from the step label built by formatCommand, so the report
     * points at the file the command wrote and processAndReportCommand does not capture another
     * one. Any parse failure leaves the path empty.
     */
    private String getImagePathFromParams(Step command) {
        String returnPath = "";
        switch (command.Name) {
            case "TakeScreenshot":
                try {
                    // Example: TakeScreenshot(out/a.png,0) splits to out/a.png,0) and then
                    // out/a.png, which getCanonicalPath resolves against the working directory.
                    String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[0];
                    returnPath = new File(maybeRelativePath).getCanonicalPath();
                } catch (Exception e) {
                }
                break;
            case "TakeScreenshotById":
            case "TakeScreenshotByName":
            case "TakeScreenshotByLinkText":
            case "TakeScreenshotByCSS":
            case "TakeScreenshotByXPath":
                try {
                    // Example: TakeScreenshotById(logo,out/a.png) gives logo,out/a.png), its
                    // second piece out/a.png), and then the text before the closing parenthesis.
                    String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[1].split(Pattern.quote(")"))[0];
                    returnPath = new File(maybeRelativePath).getCanonicalPath();
                } catch (Exception e) {
                }
                break;
            case "TakeScreenshotByControlName":
                int parameterCount;
                // Two parameters mean name and path; otherwise a row sits in the middle, so
                // TakeScreenshotByControlName(Grid,3,out/a.png) takes the path from the third
                // piece.
                parameterCount = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(",")).length;
                if (parameterCount == 2) {
                    try {
                        String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[1].split(Pattern.quote(")"))[0];
                        returnPath = new File(maybeRelativePath).getCanonicalPath();
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[2].split(Pattern.quote(")"))[0];
                        returnPath = new File(maybeRelativePath).getCanonicalPath();
                    } catch (Exception e) {
                    }
                }
                break;
        }

        return returnPath;
    }

    /**
     * Runs one action as a reported step. With waitGeneXus set, the page-ready wait and alias
     * refresh run after the action in the same pass; any failure marks the step ERROR, reports it
     * and rethrows it wrapped with the label.
     */
    private void execAction(String actionNameAndParams, Runnable action, boolean waitGeneXus) {
        // Commands still run without start; only a warning is logged.
        if (!running)
            Logger.getLogger().LogWarn("Start command missing.");

        Step commandResult = new Step(actionNameAndParams);

        // Set before the first pass so Elapsed also covers the page-ready wait.
        startTime = Instant.now();

        int retriesMade = 0;
        Logger.getLogger().LogCommand(String.format("%s started", actionNameAndParams));
        while (commandResult.Result != ResultType.OK && retriesMade <= maxRetries) {
            try {
                // WebDriverWait ignores NotFoundException, so a failed element lookup anywhere in
                // the pass, including the page wait, runs the whole action again from its start
                // until it succeeds or implicitWaitTimeout passes; other exceptions end the wait
                // at once. Returning true ends it after one successful pass, so actions must
                // tolerate being repeated.
                new WebDriverWait(driver, Duration.ofSeconds(this.implicitWaitTimeout))
                        .until(t -> {
                            action.run();
                            postActionProcessing(waitGeneXus);
                            commandResult.Result = ResultType.OK;
                            // Screenshot commands record their own file, which also stops
                            // processAndReportCommand from adding an evidence screenshot.
                            if (commandResult.Name.startsWith("TakeScreenshot")) {
                                commandResult.Screenshot = this.getImagePathFromParams(commandResult);
                            }
                            return true;
                        });
            } catch (Exception ex) {
                // With maxRetries at 0 every failure lands here: the step is marked ERROR,
                // reported with evidence, and rethrown wrapped with the label.
                if (retriesMade == 0) {
                    Logger.getLogger().LogError(ex.getMessage());
                    processError(ex, commandResult);
                    processAndReportCommand(commandResult, Utils.CommandType.Action);
                    throw new RuntimeException(String.format("Command %s failed", commandResult.NameAndParams), ex);
                } else {
                    try {
                        Thread.sleep(Utils.secsToMillis(onRetryDelay));
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            retriesMade++;
        }
        // Reached only after success; reports the step with its evidence.
        processAndReportCommand(commandResult, Utils.CommandType.Action);
    }

    /**
     * Window aliases are refreshed only after the page has settled, and only when the command
     * asked for the page wait.
     */
    private void postActionProcessing(boolean waitGeneXus) {
        if (waitGeneXus) {
            waitGeneXus();
            updateWindows();
        }
    }

    /**
     * Keeps the alias map in step with the driver, adding or removing at most one entry per call.
     * The first window is named "win_ser_local", and later ones are named after the map size at
     * insertion, or the next number after it that no live window holds, so the second window
     * becomes "win_ser_1". Errors are swallowed, so this
     * bookkeeping never fails a command.
     */
    private void updateWindows() {
        try {
            Set<String> actualWindows = driver.getWindowHandles();
            int virtualWindows = windows.size();
            // Only sizes are compared, so a closed window replaced by a new one in the same call
            // goes unnoticed until the counts differ.
            if (virtualWindows != actualWindows.size()) {
                if (virtualWindows > actualWindows.size()) {
                    // Remove closed windows
                    for (Map.Entry<String, String> virtualWindow : windows.entrySet()) {
                        if (!actualWindows.contains(virtualWindow.getValue())) {
                            // The break right after remove stops iterating a map that has just
                            // been modified, which would otherwise risk a
                            // ConcurrentModificationException.
                            windows.remove(virtualWindow.getKey());
                            break;
                        }
                    }
                } else {
                    // Add opened windows
                    for (String actualWindow : actualWindows) {
                        if (!windows.containsValue(actualWindow)) {
                            if (windows.size() == 0)
                                windows.put("win_ser_local", actualWindow);
                            else {
                                // Example: with aliases win_ser_local and win_ser_2 left after
                                // win_ser_1 closed, size 2 is already taken, so the new window
                                // becomes win_ser_3.
                                int number = windows.size();
                                while (windows.containsKey("win_ser_" + number))
                                    number++;
                                windows.put("win_ser_" + number, actualWindow);
                            }
                            break;
                        }
                    }
                }
                this.logOpenedWindows();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Debug output of raw handles followed by the alias pairs, for matching one against the other.
     */
    private void logOpenedWindows() {
        for (String window : driver.getWindowHandles()) {
            Logger.getLogger().LogDebug("Driver window -> " + window);
        }
        for (Map.Entry<String, String> virtualWindow : windows.entrySet()) {
            Logger.getLogger().LogDebug(String.format("GXtest window -> %s, %s", virtualWindow.getKey(), virtualWindow.getValue()));
        }
    }

    /**
     * Defaults to waiting for the page before the function runs.
     */
    private Object execFunction(String functionNameAndParams, Supplier<Object> function) {
        return execFunction(functionNameAndParams, function, true);
    }

    /**
     * Like execAction, but the page-ready wait comes before the function and its value is kept and
     * reported. The function also runs inside a WebDriverWait that ignores not-found errors and
     * re-runs it until implicitWaitTimeout passes.
     */
    private Object execFunction(String functionNameAndParams, Supplier<Object> function, boolean waitGeneXus) {
        if (!running)
            Logger.getLogger().LogWarn("Start command missing.");

        Object functionResult = null;
        Step commandResult = new Step(functionNameAndParams);

        if (waitGeneXus)
            this.waitGeneXus();

        startTime = Instant.now();

        Logger.getLogger().LogCommand(String.format("%s started", functionNameAndParams));
        int retriesMade = 0;
        while (commandResult.Result != ResultType.OK && retriesMade <= maxRetries) {
            try {
                // Wrapping in Optional ends the wait on the first pass even when the function
                // returns null or false; a bare null or false would make WebDriverWait keep
                // polling until the timeout.
                functionResult = new WebDriverWait(driver, Duration.ofSeconds(implicitWaitTimeout))
                        .until(t -> Optional.ofNullable(function.get()))
                        .orElse(null);
                commandResult.Result = ResultType.OK;
            } catch (Exception ex) {
                if (retriesMade == 0) {
                    Logger.getLogger().LogError(ex.getMessage());

                    processError(ex, commandResult);
                    processAndReportCommand(commandResult, Utils.CommandType.Function);
                    throw new RuntimeException(String.format("Command %s failed", commandResult.NameAndParams), ex);
                } else {
                    try {
                        Thread.sleep(Utils.secsToMillis(onRetryDelay));
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            retriesMade++;
        }

        // The value as converted by Utils.ResultToString is what the report shows as obtained.
        commandResult.Obtained = Utils.ResultToString(functionResult);

        // CompareImage results carry an image path in imgRoute, recorded as the step screenshot.
        if (commandResult.Name.equals("CompareImage")){
            commandResult.Screenshot = ((ReturnVals) functionResult).imgRoute;
        }

        processAndReportCommand(commandResult, Utils.CommandType.Function);
        return functionResult;
    }

    /**
     * The value is truncated to whole seconds, e.g. 2.9 becomes 2, both for the field and for the
     * driver. Before start only the field changes, and start pushes it to the driver.
     */
    public void setImplicitWaitTimeout(double seconds) {
        implicitWaitTimeout = (int) seconds;
        if (driver != null) {
            driver.manage().timeouts().implicitlyWait(Duration.ofSeconds((long) seconds));
            Logger.getLogger().LogInfo(String.format("Implicit wait timeout set to %d seconds", implicitWaitTimeout));
        }
    }

    /**
     * Only stored; waitForElement reads it each time a wait command runs.
     */
    public void setExplicitWaitTimeout(double seconds) {
        this.explicitWaitTimeout = (int) seconds;
        Logger.getLogger().LogInfo(String.format("Explicit wait timeout set to %d seconds", explicitWaitTimeout));
    }

    /**
     * Truncated like the implicit wait; the stored value also bounds waitGeneXus.
     */
    public void setPageLoadTimeout(double seconds) {
        this.pageLoadTimeout = (int) seconds;
        if (driver != null) {
            driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds((long) seconds));
            Logger.getLogger().LogInfo(String.format("Page load timeout set to %d seconds", pageLoadTimeout));
        }
    }

    /**
     * The path is stored even when it is missing or not a directory; those cases only draw
     * warnings, and null or empty skips the checks.
     */
    public void setFileUploadBasePath(String BasePath) {
        uploadFileBasePath = BasePath;

        if (!Utils.isNullOrEmpty(BasePath)) {
            File directory = new File(BasePath);
            if (!directory.exists()) {
                Logger.getLogger().LogWarn(String.format("Directory '%s' set as base path was not found.", BasePath));
            } else if (!directory.isDirectory()) {
                Logger.getLogger().LogWarn(String.format("Path '%s' is not a directory.", BasePath));
            }
        }

        Logger.getLogger().LogInfo(String.format("File upload base path set to '%s'", uploadFileBasePath));
    }

    /**
     * The full path is built before the action runs and appears in the label; sending a path as
     * keys to a file input is how Selenium uploads a file.
     */
    public void fileUploadByID(String ID, String FileName) {
        String filePath = Utils.getFullFilePath(this.uploadFileBasePath, FileName);
        sendKeysToElement("FileUploadByID", "id", ID, filePath);
    }

    public void fileUploadByName(String Name, String FileName) {
        String filePath = Utils.getFullFilePath(this.uploadFileBasePath, FileName);
        sendKeysToElement("FileUploadByName", "name", Name, filePath);
    }

    public void fileUploadByCSS(String CSS, String FileName) {
        String filePath = Utils.getFullFilePath(this.uploadFileBasePath, FileName);
        sendKeysToElement("FileUploadByCSS", "css", CSS, filePath);
    }

    public void fileUploadByXPath(String XPath, String FileName) {
        String filePath = Utils.getFullFilePath(this.uploadFileBasePath, FileName);
        sendKeysToElement("FileUploadByXPath", "xpath", XPath, filePath);
    }

    /**
     * Waits for the page before reading, as execFunction does by default.
     */
    public String getTitle() {
        return (String) execFunction("GetTitle()", () -> driver.getTitle());
    }

    public String getAttributeByID(String id, String attribute) {
        return getElementAttribute("GetAttributeByID", "id", id, attribute);
    }

    /**
     * A missing attribute gives null, which execFunction returns at once; a missing element keeps
     * being looked up until the command timeout and then fails the command.
     */
    private String getElementAttribute(String actionId, String by, String elementSelector, String attributeName) {
        return (String) execFunction(
                formatCommand(actionId, elementSelector, attributeName),
                () -> driver.findElement(getBy(by, elementSelector)).getAttribute(attributeName)
        );
    }

    public String getAttributeByName(String name, String attribute) {
        return getElementAttribute("GetAttributeByName", "name", name, attribute);
    }

    public String getAttributeByCSS(String css, String attribute) {
        return getElementAttribute("GetAttributeByCSS", "css", css, attribute);
    }

    public String getAttributeByXPath(String xPath, String attribute) {
        return getElementAttribute("GetAttributeByXPath", "xpath", xPath, attribute);
    }

    public String getAttributeByLinkText(String linkText, String attribute) {
        return getElementAttribute("GetAttributeByLinkText", "linktext", linkText, attribute);
    }

    public void setAttributeByID(String id, String attribute, String value) {
        setElementAttribute("SetAttributeByID", "id", id, attribute, value);
    }

    /**
     * Element, name and value travel as script arguments, so they need no escaping inside the
     * script text.
     */
    private void setElementAttribute(String actionId, String by, String elementSelector, String attributeName, String attributeValue) {
        execAction(
                formatCommand(actionId, elementSelector, attributeName, attributeValue),
                () -> driver.executeScript("arguments[0].setAttribute(arguments[1], arguments[2]);",
                        driver.findElement(getBy(by, elementSelector)), attributeName, attributeValue)
        );
    }

    public void setAttributeByName(String name, String attribute, String value) {
        setElementAttribute("SetAttributeByName", "name", name, attribute, value);
    }

    public void setAttributeByCSS(String css, String attribute, String value) {
        setElementAttribute("SetAttributeByCSS", "css", css, attribute, value);
    }

    public void setAttributeByXPath(String xPath, String attribute, String value) {
        setElementAttribute("SetAttributeByXPath", "xpath", xPath, attribute, value);
    }

    public void setAttributeByLinkText(String linkText, String attribute, String value) {
        setElementAttribute("SetAttributeByLinkText", "linktext", linkText, attribute, value);
    }

    public String getTextByID(String id) {
        return getElementText("GetTextByID", "id", id);
    }

    /**
     * Text comes from the innerText property through getAttribute, not from getText.
     */
    private String getElementText(String actionId, String by, String elementSelector) {
        return (String) execFunction(
                formatCommand(actionId, elementSelector),
                () -> driver.findElement(getBy(by, elementSelector)).getAttribute("innerText")
        );
    }

    public String getTextByName(String name) {
        return getElementText("GetTextByName", "name", name);
    }

    public String getTextByCSS(String css) {
        return getElementText("GetTextByCSS", "css", css);
    }

    public String getTextByXPath(String xPath) {
        return getElementText("GetTextByXPath", "xpath", xPath);
    }

    public String getTextByLinkText(String linkText) {
        return getElementText("GetTextByLinkText", "linktext", linkText);
    }

    public String getValueByID(String id) {
        return getElementValue("GetValueByID", "id", id);
    }

    /**
     * Reads the value property, so an input's current content is returned rather than its initial
     * attribute.
     */
    private String getElementValue(String actionId, String by, String elementSelector) {
        return (String) execFunction(
                formatCommand(actionId, elementSelector),
                () -> driver.findElement(getBy(by, elementSelector)).getAttribute("value")
        );
    }

    public String getValueByName(String name) {
        return getElementValue("GetValueByName", "name", name);
    }

    public String getValueByCSS(String css) {
        return getElementValue("GetValueByCSS", "css", css);
    }

    public String getValueByXPath(String xPath) {
        return getElementValue("GetValueByXPath", "xpath", xPath);
    }

    /**
     * Page source as the driver sees it after the ready wait.
     */
    public String getSource() {
        return (String) execFunction("GetSource()", () -> driver.getPageSource());
    }

    /**
     * No page-ready wait before reading, so the open alert is read as is.
     */
    public String getAlertText() {
        return (String) execFunction("GetAlertText()", () -> driver.switchTo().alert().getText(), false);
    }

    /**
     * After the alert closes, the page-ready wait and alias refresh run.
     */
    public void alertAccept() {
        execAction("AlertAccept()", () -> driver.switchTo().alert().accept(), true);
    }

    public void alertDismiss() {
        execAction("AlertDismiss()", () -> driver.switchTo().alert().dismiss(), true);
    }

    /**
     * The whole text is checked against KEYS_MAP, so {ENTER} sends Enter while a{ENTER} is sent
     * literally.
     */
    public void alertSendKeys(String text) {
        execAction(formatCommand("AlertSendKeys", text), () -> driver.switchTo().alert().sendKeys(applyKeys(text)),false);
    }

    /**
     * Replaces only text that is exactly one token; anything else passes through unchanged.
     */
    private String applyKeys(String text) {
        return KEYS_MAP.containsKey(text) ? KEYS_MAP.get(text).toString() : text;
    }

    /**
     * The password is masked as **** in the label and logs. The driver must implement
     * HasAuthentication or the cast fails the command; the refresh requests the page again so the
     * registered credentials are used.
     */
    public void alertAuth(String userName, String password) {
        execAction(formatCommand("AlertAuth", userName, "****"), () -> {
            ((HasAuthentication) driver).register(UsernameAndPassword.of(userName, password));
            driver.navigate().refresh();
        });
    }

    /**
     * No page-ready wait; getWindowHandleFor resolves the id to a handle.
     */
    public void switchWindow(String windowID) {
        execAction(formatCommand("SwitchWindow", windowID), () -> this.driver.switchTo().window(this.getWindowHandleFor(windowID)), false);
    }

    /**
     * Resolution order: null or empty picks the last handle, a number is an index, then a known
     * alias, then win_ser_local as index 0; any other win_ser_ id is rejected, and anything else
     * is used as a raw handle. The handle set is read before updateWindows, so indexes refer to
     * that snapshot.
     */
    private String getWindowHandleFor(String windowID) {
        Set<String> windowHandles = driver.getWindowHandles();
        updateWindows();
        if (windowID == null || windowID.isEmpty()) {
            // Example: with three open windows an empty id selects index 2.
            return getWindowHandleFrom(windowHandles, windowHandles.size() - 1);
        } else {
            try {
                return getWindowHandleFrom(windowHandles, Integer.parseInt(windowID));
            } catch (NumberFormatException e) {
                if (windows.containsKey(windowID)) {
                    return windows.get(windowID);
                } else if (windowID.startsWith("win_ser_")) {
                    if ("win_ser_local".equals(windowID))
                        return getWindowHandleFrom(windowHandles, 0);
                    throw new NoSuchWindowException("Invalid Window ID: " + windowID);
                } else {
                    return windowID;
                }
            }
        }
    }

    /**
     * Walks the set in its iteration order; an out-of-range index, including -1 when no window is
     * open, raises NoSuchWindowException.
     */
    private String getWindowHandleFrom(Collection<String> windowHandles, int index) {
        if (index < 0 || index >= windowHandles.size())
            throw new NoSuchWindowException("Invalid Window ID: " + index);
        return windowHandles.stream().skip(index).findFirst().orElse(null);
    }

    /**
     * An empty id closes the current window without switching. Afterwards the driver has no
     * current window until a switch, and the alias map changes only on a later updateWindows.
     */
    public void closeWindow(String windowID) {
        execAction(formatCommand("CloseWindow", windowID), () -> {
            if (windowID != null && !windowID.isEmpty()) {
                this.driver.switchTo().window(this.getWindowHandleFor(windowID));
            }
            this.driver.close();
        }, false);
    }

    /**
     * An interrupt during the retry pause is printed and the command still reports OK.
     */
    public void switchFrame(String frameID) {
        execAction(formatCommand("SwitchFrame", frameID), () -> {
            try {
                this.switchFrameInternal(frameID);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }, false);
    }

    /**
     * One retry after a one-second pause gives a frame time to appear; a second
     * NoSuchFrameException propagates. Being public, it can also be called directly, without a
     * reported step.
     */
    public void switchFrameInternal(String frameID) throws InterruptedException {
        try {
            switchFrameImpl(frameID);
        } catch (NoSuchFrameException e) {
            Thread.sleep(1000);
            switchFrameImpl(frameID);
        }
    }

    /**
     * Accepted forms: null, empty or relative=top go to the top document; index=N selects by
     * position, e.g. index=0 is the first frame; relative=parent goes up one level; anything else
     * is a frame name or id.
     */
    private void switchFrameImpl(String frame) {
        if (frame == null || frame.isEmpty() || "relative=top".equals(frame)) {
            this.driver.switchTo().defaultContent();
        } else if (frame.startsWith("index=")) {
            // The text after the first = must be an integer, or NumberFormatException fails the
            // command.
            this.driver.switchTo().frame(Integer.parseInt(frame.split("=")[1]));
        } else if ("relative=parent".equals(frame)) {
            // Firefox inside a single iframe goes back to the default content instead of the parent frame
            if (browser == Utils.Browser.Firefox && iframe && frames.size() == 1)
                this.driver.switchTo().defaultContent();
            else
                this.driver.switchTo().parentFrame();
        } else {
            this.driver.switchTo().frame(frame);
        }

        // Save frame info
        String frameId = (String) driver.executeScript("if (self.frameElement == undefined) return null; else return self.frameElement.id;");
        if (frameId != null) {
            iframe = true;
            // Each switch that ends inside a frame pushes its id, including a move up to a parent
            // that is itself a frame; leaving to the top pops one entry.
            frames.push(frameId);
            Logger.getLogger().LogDebug(String.format("Got inside frame %s", frameId));
        } else {
            iframe = false;
            // An empty stack is left alone, so repeated switches to the top log nothing.
            if (frames.size() > 0)
                Logger.getLogger().LogDebug(String.format("Got outside frame %s. Back to default content.", frames.pop()));
        }
    }

    /**
     * visible true waits until the element is displayed, false only until it exists.
     */
    public void waitByID(String id, boolean visible) {
        waitForElement("WaitByID", "id", id, visible, driver::findElement);
    }

    /**
     * Runs an explicit wait of explicitWaitTimeout seconds inside the command's own wait. It
     * ignores stale references and, as a WebDriverWait, not-found errors, so it polls until the
     * element appears, and is displayed when visible is true; its timeout is not ignored by the
     * outer wait and fails the command.
     */
    private void waitForElement(String actionId, String by, String elementSelector, boolean visible, Function<By, WebElement> elementFinder) {
        execAction(
                formatCommand(actionId, elementSelector, String.valueOf(visible)),
                () -> {
                    WebDriverWait defWait = new WebDriverWait(driver, Duration.ofSeconds(this.explicitWaitTimeout));
                    FluentWait<WebDriver> wait = defWait.ignoring(StaleElementReferenceException.class);
                    if (visible)
                        wait.until(t -> elementFinder.apply(getBy(by, elementSelector)).isDisplayed());
                    else
                        wait.until(t -> elementFinder.apply(getBy(by, elementSelector)));
                });
    }

    /**
     * Two phases: up to 1 second for the ready script to report busy, which catches processing
     * that starts just after an action, then up to pageLoadTimeout for it to report ready. A
     * timeout in the second phase is rethrown; other errors, including an unreadable script file,
     * are logged and the wait ends.
     */
    private void waitGeneXus() {
        Logger.getLogger().LogDebug("Waiting page ready start");
        try {
            this.readWaitGXFunction();

            // Wait page to start GX processing
            try {
                // Timing out here is the normal case when the page never became busy.
                new WebDriverWait(driver, Duration.ofSeconds(1)).until(t -> !getGeneXusReady());
            } catch (Exception ignored) {
            }

            // Wait page to finish GX processing
            new WebDriverWait(driver, Duration.ofSeconds(pageLoadTimeout)).until(t -> getGeneXusReady());
        } catch (TimeoutException e) {
            throw new TimeoutException("Exception waiting page ready: " + e.getMessage());
        } catch (Exception e) {
            Logger.getLogger().LogError("WaitGeneXus exception: " + e.getMessage());
        }
        Logger.getLogger().LogDebug("Waiting page ready ended");
    }

    /**
     * Null counts as not ready. A closed window or frame or an open alert counts as ready, since
     * the script cannot run there; other driver errors are rethrown and end the wait, and anything
     * else, such as a non-boolean result, counts as not ready.
     */
    private boolean getGeneXusReady() {
        try {
            Object res = driver.executeScript(this.waitGXJS);
            return res != null && (boolean) res;
        } catch (NoSuchWindowException | NoSuchFrameException | UnhandledAlertException noSuch) {
            return true;
        } catch (WebDriverException webDriverException) {
            Logger.getLogger().LogError("WebDriverException: " + webDriverException.getMessage());
            throw webDriverException;
        } catch (Exception e) {
            Logger.getLogger().LogError("GetGeneXusReady exception: " + e.getClass().getTypeName() + " => " + e.getMessage());
            return false;
        }
    }

    public void waitByName(String name, boolean visible) {
        waitForElement("WaitByName", "name", name, visible, driver::findElement);
    }

    public void waitByCSS(String css, boolean visible) {
        waitForElement("WaitByCSS", "css", css, visible, driver::findElement);
    }

    public void waitByXPath(String xPath, boolean visible) {
        waitForElement("WaitByXPath", "xpath", xPath, visible, driver::findElement);
    }

    public void waitByLinkText(String linkText, boolean visible) {
        waitForElement("WaitByLinkText", "linkText", linkText, visible, driver::findElement);
    }

    /**
     * A non-null result is converted with toString and null becomes an empty string, so a script
     * with no return value gives an empty string. The whole script text appears in the label.
     */
    public String scriptEval(String script) {
        return (String) execFunction(
                formatCommand("ScriptEval", script),
                () -> {
                    Object returned = driver.executeScript(script);
                    return returned != null ? returned.toString() : "";
                }
        );
    }

    /**
     * Any text containing :// is used as given; otherwise baseUrl is prepended with no separator
     * added, so a base ending in /app/ plus home ends in /app/home. The label shows the final URL.
     */
    public void go(String url) {
        String goUrl = url.contains("://") ? url : baseUrl + url;
        execAction(formatCommand("Go", goUrl), () -> driver.navigate().to(goUrl));
    }

    /**
     * Like the other navigation commands, it waits for the page and refreshes window aliases
     * afterwards.
     */
    public void goBack() {
        execAction("GoBack()", () -> driver.navigate().back());
    }

    public void goForward() {
        execAction("GoForward()", () -> driver.navigate().forward());
    }

    public void refresh() {
        execAction("Refresh()", () -> driver.navigate().refresh());
    }

    public void keysByID(String id, String text) {
        sendKeysToElement("KeysByID", "id", id, text);
    }

    /**
     * The text goes through applyKeys, so a lone token such as {TAB} becomes that key.
     */
    private void sendKeysToElement(String actionId, String by, String elementSelector, String text) {
        execElementAction(
                formatCommand(actionId, elementSelector, text),
                by,
                elementSelector,
                e -> e.sendKeys(applyKeys(text))
        );
    }

    /**
     * Locates the element with a short wait that ignores stale references and not-found errors,
     * then applies the action. The lookup is plain findElement, without getElementBy's scroll
     * fallback.
     */
    private void execElementAction(String actionId, String by, String elementSelector, Consumer<WebElement> elementAction) {
        execAction(actionId, () -> {
            FluentWait<WebDriver> wait = new WebDriverWait(driver, Duration.ofSeconds(this.implicitWaitTimeout))
                    .ignoring(StaleElementReferenceException.class);
            WebElement element = wait.until(t -> driver.findElement(getBy(by, elementSelector)));
            elementAction.accept(element);
        });
    }

    /**
     * Case-insensitive, so callers passing linkText reach the linktext branch; any other kind
     * throws IllegalArgumentException.
     */
    private By getBy(String by, String selector) {
        switch (by.toLowerCase()) {
            case "id":
                return By.id(selector);
            case "name":
                return By.name(selector);
            case "css":
                return By.cssSelector(selector);
            case "xpath":
                return By.xpath(selector);
            case "linktext":
                return By.linkText(selector);
            default:
                throw new IllegalArgumentException(String.format("Invalid selector '%s' provided", by));
        }
    }

    public void keysByName(String name, String text) {
        sendKeysToElement("KeysByName", "name", name, text);
    }

    public void keysByCSS(String css, String text) {
        sendKeysToElement("KeysByCSS", "css", css, text);
    }

    public void keysByXPath(String xPath, String text) {
        sendKeysToElement("KeysByXPath", "xpath", xPath, text);
    }

    /**
     * The action delegates to typeToElement, which falls back to setting the value by script.
     */
    public void typeByID(String id, String text) {
        execAction(formatCommand("TypeByID", id, text), () -> typeToElement("id", id, text));
    }

    /**
     * Native typing is tried first except on IE: clear, an empty sendKeys, the page-ready wait,
     * then the text, or for empty text an input event so listeners see the cleared field. The
     * script path runs when native typing was not tried or did not finish, or the value differs
     * from text afterwards; it sets value directly and fires input and change events.
     */
    private void typeToElement(String by, String selector, String text) {
        boolean nativeWayTried = false;
        boolean nativeWayWorked = false;
        WebElement element = null;
        try {
            element = getElementBy(by, selector);
            if (browser != Utils.Browser.IE) {
                nativeWayTried = true;
                element.clear();
                element.sendKeys("");
                waitGeneXus();
                if (!Utils.isNullOrEmpty(text))
                    element.sendKeys(applyKeys(text));
                else
                    driver.executeScript(
                            "var event = document.createEvent('HTMLEvents');" +
                                    "event.initEvent('input', true, true);" +
                                    "arguments[0].dispatchEvent(event);", element
                    );
                nativeWayWorked = true;
            }
        } catch (StaleElementReferenceException stExc) {
            // A stale reference is replaced by a fresh lookup; nativeWayWorked stays false, so the
            // script path sets the value on the new element.
            element = getElementBy(by, selector);
        } catch (Exception exc) {
            Logger.getLogger().LogWarn(String.format("Type failed. %s", exc.getMessage()));
        }

        // Example: if the page reformats a typed 1000 as 1,000, the values differ and the script
        // path writes 1000 and fires the events again.
        if (!nativeWayWorked || !element.getAttribute("value").equals(text)) {
            if (nativeWayTried)
                Logger.getLogger().LogDebug(String.format("(Type) Trying to set %s by JavaScript", text));

            // Focus and select come before the value is replaced, and the ready wait lets any
            // focus handling on the page finish.
            driver.executeScript("arguments[0].focus();", element);
            driver.executeScript("arguments[0].select();", element);
            waitGeneXus();
            driver.executeScript("arguments[0].value = arguments[1];", element, text);
            driver.executeScript(
                    "var event = document.createEvent('HTMLEvents');" +
                            "event.initEvent('input', true, true);" +
                            "arguments[0].dispatchEvent(event);", element
            );
            driver.executeScript(
                    "var event = document.createEvent('HTMLEvents'); " +
                            "event.initEvent('change', true, true); " +
                            "arguments[0].dispatchEvent(event);", element
            );
        }
    }

    public void typeByName(String name, String text) {
        execAction(formatCommand("TypeByName", name, text), () -> typeToElement("name", name, text));
    }

    public void typeByCSS(String css, String text) {
        execAction(formatCommand("TypeByCSS", css, text), () -> typeToElement("css", css, text));
    }

    public void typeByXPath(String xPath, String text) {
        execAction(formatCommand("TypeByXPath", xPath, text), () -> typeToElement("xpath", xPath, text));
    }

    public void clickByID(String id) {
        clickElement("ClickById", "id", id);
    }

    /**
     * Uses getElementBy, so unlike execElementAction it has the scroll fallback and reports lookup
     * failures as ControlNotFoundException.
     */
    private void clickElement(String actionId, String by, String elementSelector) {
        execAction(
                formatCommand(actionId, elementSelector),
                () -> clickElement(getElementBy(by, elementSelector))
        );
    }

    /**
     * In Firefox inside a frame a script click is always used; elsewhere a native click is tried
     * and any WebDriverException, such as another element covering this one, falls back to the
     * script click.
     */
    private void clickElement(WebElement element) {
        if (browser == Utils.Browser.Firefox && iframe) {
            driver.executeScript("arguments[0].click();", element);
        } else {
            try {
                element.click();
            } catch (WebDriverException ignored) {
                driver.executeScript("arguments[0].click();", element);
            }
        }
    }

    /**
     * An empty selector fails at once with a plain RuntimeException. Otherwise a failed lookup
     * triggers a script that scrolls the element into view, then one more lookup, and a found
     * element that is not displayed is scrolled into view too. Lookup failures surface as
     * ControlNotFoundException carrying the selector and cause.
     */
    private WebElement getElementBy(String by, String selector) {
        WebElement element = null;
        if (Utils.isNullOrEmpty(selector)) {
            throw new RuntimeException("Empty selector provided");
        }

        try {
            try {
                element = getElementByPrivate(by, selector);
            } catch (Exception e) {
                String alternativeJSSelector = "";
                try {

                    // The selector is spliced into the script unescaped; if a quote in it breaks
                    // the script, the error is ignored and the second lookup runs anyway.
                    switch (by.toLowerCase()) {
                        case "id":
                            alternativeJSSelector = String.format("getElementById('%s')", selector);
                            break;
                        case "name":
                            alternativeJSSelector = String.format("querySelector(\"[name='%s']\")", selector);
                            break;
                        case "css":
                            alternativeJSSelector = String.format("querySelector(\"%s\")", selector);
                            break;
                        case "xpath":
                            alternativeJSSelector = String.format("evaluate(\"%s\", document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue", selector);
                            break;
                        case "linktext":
                            // On IE the first anchor whose innerText equals the selector is
                            // scrolled directly, so alternativeJSSelector stays empty and the
                            // generic scroll below is skipped.
                            if (this.browser == Utils.Browser.IE) {
                                String clickByLinkTextIE = "var elements = document.getElementsByTagName('a');"
                                        + "for (var i = 0; i < elements.length; i++){" +
                                        "if (elements[i].innerText == \"" + selector + "\")" +
                                        " { elements[i].scrollIntoView(); break;}}";
                                driver.executeScript(clickByLinkTextIE);
                            } else {
                                // This XPath matches a child element of an anchor whose text
                                // equals the selector, not the anchor's own text.
                                alternativeJSSelector = String.format("evaluate('//a/*[text()=\"%s\"]', document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue", selector);
                            }
                    }
                    if (this.browser != Utils.Browser.IE) {
                        driver.executeScript(String.format("document.%s.scrollIntoView()", alternativeJSSelector));
                    }
                } catch (Exception ignored) {
                }
                element = getElementByPrivate(by, selector);
            }
            if (!element.isDisplayed())
                driver.executeScript("arguments[0].scrollIntoView()", element);
            return element;
        } catch (Exception exception) {
            throw new ControlNotFoundException(String.format("Element with %s='%s' not found: %s", by, selector, exception.getMessage()));
        }
    }

    /**
     * Lookup without fallback; shares getBy's case-insensitive kinds but throws a plain
     * RuntimeException for unknown ones.
     */
    private WebElement getElementByPrivate(String by, String selector) {
        switch (by.toLowerCase()) {
            case "id":
                return driver.findElement(By.id(selector));
            case "name":
                return driver.findElement(By.name(selector));
            case "css":
                return driver.findElement(By.cssSelector(selector));
            case "xpath":
                return driver.findElement(By.xpath(selector));
            case "linktext":
                return driver.findElement(By.linkText(selector));
            default:
                throw new RuntimeException(String.format("Invalid selector '%s' provided", by));
        }
    }

    public void clickByName(String name) {
        clickElement("ClickByName", "name", name);
    }

    public void clickByCSS(String css) {
        clickElement("ClickByCSS", "css", css);
    }

    public void clickByXPath(String xPath) {
        clickElement("ClickByXPath", "xpath", xPath);
    }

    public void clickByLinkText(String linkText) {
        clickElement("ClickByLinkText", "linkText", linkText);
    }

    public void doubleClickByID(String id) {
        doubleClickElement("DoubleClickByID", "id", id);
    }

    /**
     * Uses the Actions API so a real double-click input sequence is sent.
     */
    private void doubleClickElement(String actionId, String by, String elementSelector) {
        execElementAction(
                formatCommand(actionId, elementSelector),
                by,
                elementSelector,
                e -> new Actions(driver).doubleClick(e).perform()
        );
    }

    public void doubleClickByName(String name) {
        doubleClickElement("DoubleClickByName", "name", name);
    }

    public void doubleClickByCSS(String css) {
        doubleClickElement("DoubleClickByCSS", "css", css);
    }

    public void doubleClickByXPath(String xPath) {
        doubleClickElement("DoubleClickByXPath", "xpath", xPath);
    }

    public void mouseMoveByID(String id) {
        moveMouseToElement("MouseMoveByID", "id", id);
    }

    /**
     * Moves the pointer over the element through the Actions API.
     */
    private void moveMouseToElement(String actionId, String by, String elementSelector) {
        execElementAction(
                formatCommand(actionId, elementSelector),
                by,
                elementSelector,
                e -> new Actions(driver).moveToElement(e).perform()
        );
    }

    public void mouseMoveByName(String name) {
        moveMouseToElement("MouseMoveByName", "name", name);
    }

    public void mouseMoveByCSS(String css) {
        moveMouseToElement("MouseMoveByCSS", "css", css);
    }

    public void mouseMoveByXPath(String xPath) {
        moveMouseToElement("MouseMoveByXPath", "xpath", xPath);
    }

    public void mouseMoveByLinkText(String linkText) {
        moveMouseToElement("MouseMoveByLinkText", "linktext", linkText);
    }

    public void selectByID(String id, String text) {
        selectElementText("SelectByID", "id", id, text);
    }

    /**
     * Select throws if the element is not a select element; the option must match its visible text
     * exactly.
     */
    private void selectElementText(String actionId, String by, String elementSelector, String text) {
        execElementAction(
                formatCommand(actionId, elementSelector, text),
                by,
                elementSelector,
                e -> new Select(e).selectByVisibleText(text)
        );
    }

    public void selectByName(String name, String text) {
        selectElementText("SelectByName", "name", name, text);
    }

    public void selectByCSS(String css, String text) {
        selectElementText("SelectByCSS", "css", css, text);
    }

    public void selectByXPath(String xPath, String text) {
        selectElementText("SelectByXPath", "xpath", xPath, text);
    }

    public void submitByID(String id) {
        submitElement("SubmitByID", "id", id);
    }

    /**
     * WebElement.submit submits the form that contains the element.
     */
    private void submitElement(String actionId, String by, String elementSelector) {
        execElementAction(
                formatCommand(actionId, elementSelector),
                by,
                elementSelector,
                WebElement::submit
        );
    }

    public void submitByName(String name) {
        submitElement("SubmitByName", "name", name);
    }

    public void submitByCSS(String css) {
        submitElement("SubmitByCSS", "css", css);
    }

    public void submitByXPath(String xPath) {
        submitElement("SubmitByXPath", "xpath", xPath);
    }

    public void submitByLinkText(String linkText) {
        submitElement("SubmitByLinkText", "linktext", linkText);
    }

    public void editContentByID(String id, String text) {
        editElementContent("EditContentByID", "id", id, text);
    }

    /**
     * Only elements with a contenteditable attribute, of any value, are changed. The text is
     * encoded as a JSON string literal, so quotes and line breaks do not end the script string,
     * and assigned to innerHTML, so markup in it is parsed. A non-editable element throws
     * NoSuchElementException, which the command's wait treats as not found and retries until its
     * timeout.
     */
    private void editElementContent(String actionId, String by, String elementSelector, String text) {
        execElementAction(
                formatCommand(actionId, elementSelector, text),
                by,
                elementSelector,
                e -> {
                    String contentEditableAttribute = e.getAttribute("contenteditable");
                    if (contentEditableAttribute != null) {
                        driver.executeScript("arguments[0].innerHTML = " + new Json().toJson(text), e);
                    } else
                        throw new NoSuchElementException(
                                String.format("The element (%s) is not contenteditable element",
                                        elementSelector)
                        );
                }
        );
    }

    public void editContentByName(String name, String text) {
        editElementContent("EditContentByName", "name", name, text);
    }

    public void editContentByCSS(String css, String text) {
        editElementContent("EditContentByCSS", "css", css, text);
    }

    public void editContentByXPath(String xPath, String text) {
        editElementContent("EditContentByXPath", "xpath", xPath, text);
    }

    public void editContentByLinkText(String linkText, String text) {
        editElementContent("EditContentByLinkText", "linktext", linkText, text);
    }

    /**
     * Uses verifyStopsExecution, which is false unless set.
     */
    public void verify(boolean Value) {
        Step command = new Step("Verify");
        verifyInternal(command, Value, this.verifyStopsExecution);
    }

    public void verify(boolean Value, boolean StopExecution) {
        Step command = new Step("Verify");
        this.verifyInternal(command, Value, StopExecution);
    }

    /**
     * Only this overload passes a message to the Step.
     */
    public void verify(boolean Value, boolean StopExecution, String Message) {
        Step command = new Step("Verify", Message);
        this.verifyInternal(command, Value, StopExecution);
    }

    /**
     * A false value marks the step ERROR with the reason and reports it as a Verify step;
     * execution stops only when stopExecution is also set. startTime is not reset here, so Elapsed
     * counts from the start of the previous command.
     */
    private void verifyInternal(Step command, boolean value, boolean stopExecution) throws RuntimeException {
        try {
            if (value) {
                command.Result = ResultType.OK;
            } else {
                processError(String.format("%s failed", command.NameAndParams), command);
            }
        } catch (Exception e) {
            processError(String.format("%s failed: %s", command.NameAndParams, e.getMessage()), command);
        }
        processAndReportCommand(command, Utils.CommandType.Verify);

        if (!value && stopExecution)
            throw new RuntimeException(String.format("%s failed. Test execution stopped.", command.NameAndParams));
    }

    /**
     * Searches the rendered text of body as a case-sensitive substring; a false result returns at
     * once rather than being polled.
     */
    public boolean appearText(String text) {
        return (boolean) execFunction(formatCommand("AppearText", text), () -> driver.findElement(By.tagName("body")).getText().contains(text));
    }

    private boolean isElementFocused(String actionId, String by, String elementSelector) {
        return (boolean) execFunction(
                formatCommand(actionId, elementSelector),
                () -> isElementFocused(driver.findElement(getBy(by, elementSelector)))
        );
    }

    /**
     * Compares the document's active element with the given one through WebElement.equals.
     */
    private boolean isElementFocused(WebElement element) {
        WebElement activeElement = driver.switchTo().activeElement();
        if (activeElement == null)
            return false;

        return activeElement.equals(element);
    }

    public boolean isElementFocusedByID(String ID) {
        return isElementFocused("IsElementFocusedByID", "id", ID);
    }

    public boolean isElementFocusedByName(String Name) {
        return isElementFocused("IsElementFocusedByName", "name", Name);
    }

    public boolean isElementFocusedByCSS(String CSS) {
        return isElementFocused("IsElementFocusedByCSS", "css", CSS);
    }

    public boolean isElementFocusedByXPath(String XPath) {
        return isElementFocused("IsElementFocusedByXPath", "xpath", XPath);
    }

    public boolean isElementFocusedByLinkText(String LinkText) {
        return isElementFocused("IsElementFocusedByLinkText", "linktext", LinkText);
    }

    /**
     * A missing element is not reported as false: the lookup is retried until the command timeout
     * and then fails the command.
     */
    private boolean isElementEnabled(String actionId, String by, String elementSelector) {
        return (boolean) execFunction(
                formatCommand(actionId, elementSelector),
                () -> driver.findElement(getBy(by, elementSelector)).isEnabled()
        );
    }

    public boolean isElementEnabledByID(String ID) {
        return isElementEnabled("IsElementEnabledByID", "id", ID);
    }

    public boolean isElementEnabledByName(String Name) {
        return isElementEnabled("IsElementEnabledByName", "name", Name);
    }

    public boolean isElementEnabledByCSS(String CSS) {
        return isElementEnabled("IsElementEnabledByCSS", "css", CSS);
    }

    public boolean isElementEnabledByXPath(String XPath) {
        return isElementEnabled("IsElementEnabledByXPath", "xpath", XPath);
    }

    public boolean isElementEnabledByLinkText(String LinkText) {
        return isElementEnabled("IsElementEnabledByLinkText", "linktext", LinkText);
    }

    /**
     * Same not-found behaviour as the enabled check; a present but hidden element gives false.
     */
    private boolean isElementVisible(String actionId, String by, String elementSelector) {
        return (boolean) execFunction(
                formatCommand(actionId, elementSelector),
                () -> driver.findElement(getBy(by, elementSelector)).isDisplayed()
        );
    }

    public boolean isElementVisibleByID(String ID) {
        return isElementVisible("IsElementVisibleByID", "id", ID);
    }

    public boolean isElementVisibleByName(String Name) {
        return isElementVisible("IsElementVisibleByName", "name", Name);
    }

    public boolean isElementVisibleByCSS(String CSS) {
        return isElementVisible("IsElementVisibleByCSS", "css", CSS);
    }

    public boolean isElementVisibleByXPath(String XPath) {
        return isElementVisible("IsElementVisibleByXPath", "xpath", XPath);
    }

    public boolean isElementVisibleByLinkText(String LinkText) {
        return isElementVisible("IsElementVisibleByLinkText", "linktext", LinkText);
    }

    /**
     * Unlike the visibility and enabled checks, absence is an answer here rather than a failure.
     */
    private boolean isElementPresent(String actionId, String by, String elementSelector) {
        return (boolean) execFunction(
                formatCommand(actionId, elementSelector),
                () -> isElementPresent(by, elementSelector)
        );
    }

    /**
     * Each lookup failure becomes false, so an absent element returns false after the driver's
     * implicit wait instead of failing the command.
     */
    private boolean isElementPresent(String by, String elementSelector) {
        try {
            return driver.findElement(getBy(by, elementSelector)) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isElementPresentByID(String ID) {
        return isElementPresent("IsElementPresentByID", "id", ID);
    }

    public boolean isElementPresentByName(String Name) {
        return isElementPresent("IsElementPresentByName", "name", Name);
    }

    public boolean isElementPresentByCSS(String CSS) {
        return isElementPresent("IsElementPresentByCSS", "css", CSS);
    }

    public boolean isElementPresentByXPath(String XPath) {
        return isElementPresent("IsElementPresentByXPath", "xpath", XPath);
    }

    public boolean isElementPresentByLinkText(String LinkText) {
        return isElementPresent("IsElementPresentByLinkText", "linktext", LinkText);
    }

    /**
     * Wraps the message in an Exception so both error paths share one handler.
     */
    private void processError(String error, Step command) {
        processError(new Exception(error), command);
    }

    /**
     * Marks the step ERROR and stores the exception chain plus the page title in Info. Reading the
     * title can itself fail, for instance with an alert open; that is logged and the step stays
     * ERROR.
     */
    private void processError(Exception exc, Step command) {
        try {
            command.Result = ResultType.ERROR;
            String pageStr = "Page title: " + driver.getTitle();
            Logger.getLogger().LogError(String.format("Command Failed: %s. ERROR '%s'. %s", command.NameAndParams, ExceptionsHelper.getLastExceptionMessage(exc), pageStr));
            command.Info = ExceptionsHelper.getExceptionMessagesChain(exc) + " - " + pageStr;
        } catch (Exception e) {
            Logger.getLogger().LogError("Error processing command error: " + e.getMessage());
        }
    }

    /**
     * Saves evidence, then times, logs and reports the step. A screenshot is taken only if the
     * step has none yet and screenshotMode asks for one for this command type and result; the HTML
     * source follows htmlMode. Files go to the working directory, named after the command and the
     * time, and failures to save them only warn.
     */
    private void processAndReportCommand(Step command, Utils.CommandType commandType) {
        try {
            String baseFolder = System.getProperty("user.dir");
            if (Utils.isNullOrEmpty(command.Screenshot) && Utils.EvidenceMustBeSaved(this.screenshotMode, commandType, command.Result)) {
                String imageName = String.format("gxtestScreenshot_%s_%s.png", command.Name, Utils.getCurrentTimeStr());
                String imagePath = Paths.get(baseFolder, imageName).toString();
                this.privateTakeScreenshot(imagePath, fullPageScreenshot);
                command.Screenshot = imagePath;
            }
            if (Utils.EvidenceMustBeSaved(this.htmlMode, commandType, command.Result)) {
                String htmlName = String.format("gxtestHtml_%s_%s.html", command.Name, Utils.getCurrentTimeStr());
                String htmlFilePath = Paths.get(baseFolder, htmlName).toAbsolutePath().toString();
                try (PrintWriter out = new PrintWriter(htmlFilePath)) {
                    out.println(driver.getPageSource());
                }
                command.Html = htmlFilePath;
                Logger.getLogger().LogInfo(String.format("Page html source saved at '%s'", command.Html));
            }
        } catch (Exception e) {
            Logger.getLogger().LogWarn(String.format("Couldn't save screenshot/HTML for command %s: %s", command.NameAndParams, e.getMessage()));
        }

        // Measured from startTime, which the command set when it began.
        command.Elapsed = (int) Duration.between(startTime, Instant.now()).toMillis();
        Logger.getLogger().LogCommand(command.ToCustomString(commandType));
        _xmlReporter.ReportCommandResult(command);
    }

    /**
     * Display name plus version; for remote sessions the name comes from the capabilities. Any
     * error gives an empty string.
     */
    private String GetBrowserInfo() {
        try {
            String browserName = "";
            switch (browser) {
                case Chrome:
                    browserName = "Google Chrome";
                    break;
                case Firefox:
                    browserName = "Mozilla Firefox";
                    break;
                case IE:
                    browserName = "Internet Explorer";
                    break;
                case Edge:
                    browserName = "Microsoft Edge";
                    break;
                case Remote:
                    // Remote name can be Firefox, Chrome, IE
                    browserName = driver.getCapabilities().getBrowserName();
                    break;
                default:
                    return "";
            }

            return String.format("%s version: %s", browserName, GetBrowserVersionFromCapabilities());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Prefers the standard browserVersion capability and falls back to the raw name version for
     * Chrome or browserVersion for the others.
     */
    private String GetBrowserVersionFromCapabilities() {
        if (driver.getCapabilities() == null)
            return "";

        if (!Utils.isNullOrEmpty(driver.getCapabilities().getBrowserVersion()))
            return driver.getCapabilities().getBrowserVersion();

        // Fall back to the raw capability names
        if (browser == Utils.Browser.Chrome)
            return driver.getCapabilities().getCapability("version").toString();
        else
            return driver.getCapabilities().getCapability("browserVersion").toString();
    }

    private boolean isWebElementFocused(WebElement element) {
        WebElement activeElement = driver.switchTo().activeElement();
        if (activeElement == null)
            return false;

        return activeElement.equals(element);
    }

    /**
     * Row -1 is what the row-less overloads pass.
     */
    private boolean isControlPresentInternal(String ControlName) {
        return isControlPresentInternal(ControlName, -1);
    }

    /**
     * Any lookup failure means not present, so this returns false at once instead of retrying.
     */
    private boolean isControlPresentInternal(String ControlName, int Row) {
        try {
            return !Utils.isNullOrEmpty(findControl(ControlName, Row).Id);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isControlFocusedInternal(String ControlName) {
        return isControlFocusedInternal(ControlName, -1);
    }

    /**
     * Only a stale reference yields false; a control that cannot be found raises
     * NoSuchElementException, which the command's wait retries until its timeout.
     */
    private boolean isControlFocusedInternal(String ControlName, int Row) {
        try {
            WebElement element = driver.findElement(By.id(findControl(ControlName, Row).Id));
            return isWebElementFocused(element);
        } catch (StaleElementReferenceException e) {
            return false;
        }
    }

    private boolean isControlVisibleInternal(String ControlName) {
        return isControlVisibleInternal(ControlName, -1);
    }

    /**
     * Same failure rules as the focus check: stale gives false, not found fails after the timeout.
     */
    private boolean isControlVisibleInternal(String ControlName, int Row) {
        try {
            return driver.findElement(By.id(findControl(ControlName, Row).Id)).isDisplayed();
        } catch (StaleElementReferenceException e) {
            return false;
        }
    }

    private boolean isControlEnabledInternal(String ControlName) {
        return isControlEnabledInternal(ControlName, -1);
    }

    /**
     * Both the inspector's Enabled flag and the DOM element's enabled state must hold; the element
     * is fetched with getElementBy's scroll fallback.
     */
    private boolean isControlEnabledInternal(String ControlName, int Row) {
        try {
            InspectorResult control = findControl(ControlName, Row);
            return control.Enabled && getElementBy("id", control.Id).isEnabled();
        } catch (StaleElementReferenceException e) {
            return false;
        }
    }

    private void select(WebElement element, String option) {
        new Select(element).selectByVisibleText(option);
    }

    /**
     * Visible text of each option, in page order.
     */
    private List<String> getSelectOptions(WebElement element) {
        List<String> options = new ArrayList<>();
        for (WebElement option : new Select(element).getOptions()) {
            options.add(option.getText());
        }
        return options;
    }

    // Advanced
    public void click(String ControlName) {
        // Resolves the control to an id, then clicks through getElementBy and clickElement, so the
        // scroll and script-click fallbacks apply.
        execAction(formatCommand("Click", ControlName), () -> clickElement(getElementBy("id", findControl(ControlName).Id)));
    }

    public void click(String ControlName, int Row) {
        execAction(formatCommand("Click", ControlName, Integer.toString(Row)), () -> clickElement(getElementBy("id", findControl(ControlName, Row).Id)));
    }

    /**
     * Double-click and drag use plain findElement by id, without the scroll fallback.
     */
    public void doubleClick(String ControlName) {
        execAction(formatCommand("DoubleClick", ControlName), () -> new Actions(driver).doubleClick(driver.findElement(By.id(findControl(ControlName).Id))).perform());
    }

    public void doubleClick(String ControlName, int Row) {
        execAction(formatCommand("DoubleClick", ControlName, Integer.toString(Row)), () -> new Actions(driver).doubleClick(driver.findElement(By.id(findControl(ControlName, Row).Id))).perform());
    }

    public void dragAndDrop(String SourceControl, String TargetControl) {
        execAction(formatCommand("DragAndDrop", SourceControl, TargetControl), () -> new Actions(driver).dragAndDrop(driver.findElement(By.id(findControl(SourceControl).Id)), driver.findElement(By.id(findControl(TargetControl).Id))).perform());
    }

    public void dragAndDrop(String SourceControl, int SourceRow, String TargetControl, int TargetRow) {
        execAction(
                formatCommand("DragAndDrop", SourceControl, Integer.toString(SourceRow), TargetControl, Integer.toString(TargetRow)),
                () -> new Actions(driver).dragAndDrop(
                        driver.findElement(By.id(findControl(SourceControl, SourceRow).Id)),
                        driver.findElement(By.id(findControl(TargetControl, TargetRow).Id))
                ).perform());
    }

    /**
     * Clicks a th inside the table whose text equals Header exactly.
     */
    public void clickHeader(String TableName, String Header) {
        execAction(formatCommand("ClickHeader", TableName, Header), () -> {
            clickElement(getTableHeader(driver.findElement(By.id(findControl(TableName).Id)), Header));
        });
    }

    private WebElement getTableHeader(WebElement table, String columnName) {
        List<WebElement> headers = table.findElements(By.tagName("th"));
        return headers.stream().filter(h -> Objects.equals(h.getText(), columnName)).findAny().orElse(null);
    }

    /**
     * Resolves the control to an id and reuses typeToElement, including its script fallback.
     */
    public void type(String ControlName, String Text) {
        execAction(formatCommand("Type", ControlName, Text), () -> typeToElement("id", findControl(ControlName).Id, Text));
    }

    public void type(String ControlName, int Row, String Text) {
        execAction(formatCommand("Type", ControlName, Integer.toString(Row), Text), () -> typeToElement("id", findControl(ControlName, Row).Id, Text));
    }

    /**
     * With no control, keys go to the focused element or, when they contain a vertical bar, are
     * sent as a modifier combination.
     */
    public void sendKeys(String Keys) {
        execAction(formatCommand("SendKeys", Keys), () -> this.pressKeyInternal(null, Keys));
    }

    public void sendKeys(String ControlName, String Keys) {
        execAction(formatCommand("SendKeys", ControlName, Keys), () -> this.pressKeyInternal(ControlName, Keys));
    }

    public void sendKeys(String ControlName, int Row, String Keys) {
        execAction(formatCommand("SendKeys", ControlName, Integer.toString(Row), Keys), () -> this.pressKeyInternal(ControlName, Row, Keys));
    }

    private void pressKeyInternal(String ControlName, String Keys) {
        this.pressKeyInternal(ControlName, -1, Keys);
    }

    /**
     * With a control name the keys go to that control. Without one, a vertical bar splits a
     * combination whose last part is the key and earlier parts are modifiers; text without a bar
     * goes to the focused element, or through Actions if none is reported.
     */
    private void pressKeyInternal(String ControlName, int Row, String Keys) {
        if (!Utils.isNullOrEmpty(ControlName)) {
            driver.findElement(By.id(findControl(ControlName, Row).Id)).sendKeys(applyKeys(Keys));
        } else {
            Actions keyAction = new Actions(driver);
            // Example: {CTRL}|a holds Control, types a and releases; {ctrl}|{shift}|{END} holds
            // two modifiers around End. Modifier names match in any case, while the last part must
            // be an exact KEYS_MAP token to become a key, and a| splits to one part and sends a.
            if (Keys.contains("|")) {
                String[] keys = Keys.split("\\|");
                Keys key1;
                if (keys.length < 2) {
                    keyAction.sendKeys(applyKeys(keys[0])).build().perform();
                } else if (keys.length == 2) {
                    key1 = this.getSeleniumKey(keys[0]);
                    String key2 = applyKeys(keys[1]);
                    keyAction.keyDown(key1).sendKeys(key2).keyUp(key1).build().perform();
                } else if (keys.length == 3) {
                    key1 = this.getSeleniumKey(keys[0]);
                    Keys key2 = this.getSeleniumKey(keys[1]);
                    String key3 = applyKeys(keys[2]);
                    keyAction.keyDown(key1).keyDown(key2).sendKeys(key3).keyUp(key1).keyUp(key2).build().perform();
                } else if (keys.length == 4) {
                    key1 = this.getSeleniumKey(keys[0]);
                    Keys key2 = this.getSeleniumKey(keys[1]);
                    Keys key3 = this.getSeleniumKey(keys[2]);
                    String key4 = applyKeys(keys[3]);
                    keyAction.keyDown(key1).keyDown(key2).keyDown(key3).sendKeys(key4).keyUp(key1).keyUp(key2).keyUp(key3).build().perform();
                } else {
                    Logger.getLogger().LogError("Five Keys combined are not supported.");
                }
            } else {
                WebElement activeElement = driver.switchTo().activeElement();
                if (activeElement != null) {
                    Logger.getLogger().LogDebug("Focused element: " + activeElement.getAttribute("id"));
                    activeElement.sendKeys(applyKeys(Keys));
                } else
                    keyAction.sendKeys(applyKeys(Keys)).build().perform();
            }
        }
    }

    /**
     * Only these modifier names are accepted, in any letter case; anything else throws
     * InvalidArgumentException.
     */
    private Keys getSeleniumKey(String key) {
        switch (key.toLowerCase()) {
            case "{control}":
            case "{ctrl}":
                return Keys.CONTROL;
            case "{leftcontrol}":
            case "{leftctrl}":
                return Keys.LEFT_CONTROL;
            case "{alt}":
                return Keys.ALT;
            case "{leftalt}":
                return Keys.LEFT_ALT;
            case "{meta}":
                return Keys.META;
            case "{shift}":
                return Keys.SHIFT;
            case "{leftshift}":
                return Keys.LEFT_SHIFT;
            case "{command}":
                return Keys.COMMAND;
            case "{zenkakuhankaku}":
                return Keys.ZENKAKU_HANKAKU;
            default:
                throw new InvalidArgumentException(key + " is not a valid modifier key");
        }
    }

    /**
     * Radio inputs are chosen by clicking the option whose label matches Value; other controls are
     * treated as select elements.
     */
    public void select(String ControlName, String Value) {
        execAction(formatCommand("Select", ControlName, Value), () -> {
            WebElement elem = driver.findElement(By.id(findControl(ControlName).Id));
            if (elementIsRadioButton(elem)) {
                this.selectRadio(ControlName, Value);
            } else {
                this.select(elem, Value);
            }
        });
    }

    private void selectRadio(String ControlName, String Value) {
      this.selectRadio(ControlName, Value, -1);
    }

    private void selectRadio(String ControlName, String Value, int Row) {
        List<InspectorResult> results = findControls(ControlName, Row);
        String optionId = null;
        for (InspectorResult item : results) {
            if (item.Id == null || item.Id.isEmpty()) continue;

            WebElement element = driver.findElement(By.xpath(String.format("//label[@for='%s']", item.Id)));
            if (element.getAttribute("innerText").equals(Value))
                optionId = item.Id;
        }

        if (optionId != null)
            clickElement(driver.findElement(By.id(optionId)));
        else
            throw new RuntimeException(String.format("No radio button option with label '%s' found", Value));
    }

    public void select(String ControlName, int Row, String Value) {
        execAction(formatCommand("Select", ControlName, Integer.toString(Row), Value), () -> {
            WebElement elem = driver.findElement(By.id(findControl(ControlName, Row).Id));
            if (elementIsRadioButton(elem)) {
                this.selectRadio(ControlName, Value, Row);
            } else {
                this.select(elem, Value);
            }
        });
    }

    /**
     * Sends the full file path to the control's element, as file inputs expect.
     */
    public void fileUpload(String ControlName, String FileName) {
        execAction(formatCommand("FileUpload", ControlName, FileName), () -> {
            String filePath = Utils.getFullFilePath(this.uploadFileBasePath, FileName);
            WebElement elem = driver.findElement(By.id(findControl(ControlName).Id));
            elem.sendKeys(filePath);
        });
    }

    public void fileUpload(String ControlName, int Row, String FileName) {
        execAction(formatCommand("FileUpload", ControlName, Integer.toString(Row), FileName), () -> {
            String filePath = Utils.getFullFilePath(this.uploadFileBasePath, FileName);
            WebElement elem = driver.findElement(By.id(findControl(ControlName, Row).Id));
            elem.sendKeys(filePath);
        });
    }

    /**
     * Returns the Value field of the inspector result rather than reading the DOM.
     */
    public String getValue(String ControlName) {
        return (String) execFunction(formatCommand("GetValue", ControlName), () -> findControl(ControlName).Value);
    }

    public String getValue(String ControlName, int Row) {
        return (String) execFunction(formatCommand("GetValue", ControlName, Integer.toString(Row)), () -> findControl(ControlName, Row).Value);
    }

    /**
     * True only for an input whose type is radio, in any case; null or a missing type gives false.
     */
    private boolean elementIsRadioButton(WebElement webElement) {
        if (webElement == null)
            return false;
        String elementType = webElement.getAttribute("type");
        if (elementType == null || elementType.isEmpty())
            return false;
        else return webElement.getTagName().equalsIgnoreCase("input") && elementType.equalsIgnoreCase("radio");
    }

    private List<InspectorResult> findControls(String fullControlName) {
        return this.findControls(fullControlName, -1);
    }

    /**
     * A Component.Control name is split at dots into web component and control, and parts after
     * the second are ignored. The inspector script is injected before each finder run. All matches
     * are returned; none, or any failure, raises NoSuchElementException.
     */
    private List<InspectorResult> findControls(String fullControlName, int row) {
        List<InspectorResult> results;
        try {
            String webComponent = null, control = fullControlName;
            if (fullControlName.contains(".")) {
                String[] parts = fullControlName.split("\\.");
                control = parts[1];
                webComponent = parts[0];
            }
            ControlNameFilterObject filter = new ControlNameFilterObject(control, row, webComponent, false);
            loadJSFormInspectorFunction();
            String script = ControlNameHelper.getFinderScript(filter);
            Object functionResult = driver.executeScript(script);
            results = ControlNameHelper.parseResults(functionResult);
        } catch (Exception e) {
            throw new NoSuchElementException(String.format("Control '%s' not found.\n%s", fullControlName, e));
        }
        if (!results.isEmpty())
            return results;
        throw new NoSuchElementException(String.format("Control '%s' not found.", fullControlName));
    }

    public String getText(String ControlName) {
        return (String) execFunction(formatCommand("GetText", ControlName), () -> getControlText(ControlName, -1));
    }

    public String getText(String ControlName, int Row) {
        return (String) execFunction(formatCommand("GetText", ControlName, Integer.toString(Row)), () -> getControlText(ControlName, Row));
    }

    /**
     * For radio groups the text is the label of the checked option, or an empty string when none
     * is checked; the checked attribute reads true when set. Other controls return innerText,
     * found by a second findControl call.
     */
    private String getControlText(String controlName, int Row) {
        WebElement element = driver.findElement(By.id(findControl(controlName, Row).Id));
        if (elementIsRadioButton(element)) {
            List<InspectorResult> results = findControls(controlName, Row);
            InspectorResult result = null;
            for (InspectorResult item : results) {
                if (item.Id == null || item.Id.isEmpty()) continue;

                String checkedAttr = driver.findElement(By.id(item.Id)).getAttribute("checked");
                if (checkedAttr != null && checkedAttr.equalsIgnoreCase("true")) {
                    result = item;
                    break;
                }
            }

            if (result == null) return "";

            return driver.findElement(By.xpath(String.format("//label[@for='%s']", result.Id))).getAttribute("innerText");
        } else
            return driver.findElement(By.id(findControl(controlName, Row).Id)).getAttribute("innerText");
    }

    public boolean isControlFocused(String ControlName) {
        return (boolean) execFunction(formatCommand("IsControlFocused", ControlName), () -> isControlFocusedInternal(ControlName));
    }

    public boolean isControlVisible(String ControlName) {
        return (boolean) execFunction(formatCommand("IsControlVisible", ControlName), () -> isControlVisibleInternal(ControlName));
    }

    public boolean isControlEnabled(String ControlName) {
        return (boolean) execFunction(formatCommand("IsControlEnabled", ControlName), () -> isControlEnabledInternal(ControlName));
    }

    public boolean isControlPresent(String ControlName) {
        return (boolean) execFunction(formatCommand("IsControlPresent", ControlName), () -> isControlPresentInternal(ControlName));
    }

    public boolean isControlFocused(String ControlName, int Row) {
        return (boolean) execFunction(formatCommand("IsControlFocused", ControlName, Integer.toString(Row)), () -> isControlFocusedInternal(ControlName, Row));
    }

    public boolean isControlVisible(String ControlName, int Row) {
        return (boolean) execFunction(formatCommand("IsControlVisible", ControlName, Integer.toString(Row)), () -> isControlVisibleInternal(ControlName, Row));
    }

    public boolean isControlEnabled(String ControlName, int Row) {
        return (boolean) execFunction(formatCommand("IsControlEnabled", ControlName, Integer.toString(Row)), () -> isControlEnabledInternal(ControlName, Row));
    }

    public boolean isControlPresent(String ControlName, int Row) {
        return (boolean) execFunction(formatCommand("IsControlPresent", ControlName, Integer.toString(Row)), () -> isControlPresentInternal(ControlName, Row));
    }

    /**
     * Rows come from findTable, which adjusts the count for smart tables.
     */
    public int getRowsCount(String TableName) {
        return (int) execFunction(formatCommand("GetRowsCount", TableName), () -> findTable(TableName).Rows);
    }

    /**
     * Exact match against the options' visible text.
     */
    public boolean isItemInList(String ControlName, String Item) {
        return (boolean) execFunction(formatCommand("IsItemInList", ControlName, Item), () -> getSelectOptions(driver.findElement(By.id(findControl(ControlName).Id))).contains(Item));
    }

    public boolean isItemInList(String ControlName, int Row, String Item) {
        return (boolean) execFunction(formatCommand("IsItemInList", ControlName, Integer.toString(Row), Item), () -> getSelectOptions(driver.findElement(By.id(findControl(ControlName, Row).Id))).contains(Item));
    }

    public boolean isTableOrderedBy(String TableName, String ColumnName, boolean Ascendant) {
        return (boolean) execFunction(formatCommand("IsTableOrderedBy", TableName, ColumnName, Boolean.toString(Ascendant)), () -> isTableOrderedByInternal(TableName, ColumnName, Ascendant));
    }

    /**
     * Collects the text of the matching column from direct tbody rows and compares it with a copy
     * sorted as strings, reversed for descending. Comparison is lexicographic: 10 sorts before 9,
     * so a column reading 10 then 9 counts as ascending, and an empty column counts as ordered
     * either way.
     */
    private boolean isTableOrderedByInternal(String TableName, String ColumnName, boolean Ascendant) throws NoSuchElementException {
        WebElement table = driver.findElement(By.id(findTable(TableName).Id));
        List<WebElement> headers = table.findElements(By.tagName("th"));
        WebElement header = headers.stream().filter(h -> Objects.equals(h.getText(), ColumnName)).findAny().orElse(null);
        if (header != null) {
            // XPath td positions start at 1, hence the +1 on the zero-based header index.
            int columnNumber = headers.indexOf(header) + 1;
            List<WebElement> columnElements = table.findElements(By.xpath(String.format("./tbody/tr/td[%s]", columnNumber)));
            List<String> columnValues = new ArrayList<>();
            columnElements.forEach((cell) -> {
                columnValues.add(cell.getText());
            });
            List<String> sortedList = new ArrayList<>(columnValues);
            Collections.sort(sortedList);
            if (!Ascendant)
                Collections.reverse(sortedList);
            return sortedList.equals(columnValues);
        } else {
            throw new NoSuchElementException(String.format("Table %s has no column with name '%s'", TableName, ColumnName));
        }
    }

    /**
     * The inspector script is injected before the command starts, so a read failure throws without
     * a reported step.
     */
    public ArrayList<String> getMessages() {
        this.loadJSFormInspectorFunction();
        return (ArrayList<String>) execFunction("GetMessages()", () -> ControlNameHelper.parseMessages(driver.executeScript(ControlNameHelper.DisplayedMessagesScript)));
    }

    private InspectorResult findControl(String fullControlName) {
        return this.findControl(fullControlName, -1);
    }

    /**
     * Same name parsing and script run as findControls, but ControlNameHelper.findBestResult picks
     * one result for the filter; no pick means not found.
     */
    private InspectorResult findControl(String fullControlName, int row) {
        InspectorResult result;
        try {
            String webComponent = null, control = fullControlName;
            if (fullControlName.contains(".")) {
                String[] parts = fullControlName.split("\\.");
                control = parts[1];
                webComponent = parts[0];
            }

            ControlNameFilterObject filter = new ControlNameFilterObject(control, row, webComponent, false);

            loadJSFormInspectorFunction();
            String script = ControlNameHelper.getFinderScript(filter);
            Object functionResult = driver.executeScript(script);

            List<InspectorResult> results = ControlNameHelper.parseResults(functionResult);
            result = ControlNameHelper.findBestResult(results, filter);
        } catch (Exception e) {
            throw new NoSuchElementException(String.format("Control '%s' not found.\n%s", fullControlName, e));
        }
        if (result != null)
            return result;
        throw new NoSuchElementException(String.format("Control '%s' not found.", fullControlName));
    }

    private InspectorResult findTable(String controlName) {
        return this.findTable(controlName, -1);
    }

    /**
     * Tries the table finder script first. With no match it retries without the web component,
     * restoring the filter afterwards so the pick still uses it, or, with no component given, runs
     * the general control finder. The chosen result's Rows is then adjusted by table type.
     */
    private InspectorResult findTable(String fullTableControlName, int row) {
        InspectorResult result;
        try {
            String webComponent = null, table = fullTableControlName;
            if (fullTableControlName.contains(".")) {
                String[] parts = fullTableControlName.split("\\.");
                table = parts[1];
                webComponent = parts[0];
            }

            ControlNameFilterObject filter = new ControlNameFilterObject(table, row, webComponent, true);
            loadJSFormInspectorFunction();
            String script = ControlNameHelper.getTableFinderScript(filter);
            Object functionResult = driver.executeScript(script);
            List<InspectorResult> results = ControlNameHelper.parseResults(functionResult);
            result = ControlNameHelper.findBestResult(results, filter);
            if (result == null) {
                if (!Utils.isNullOrEmpty(filter.WebComponent)) {
                    filter.WebComponent = null;
                    script = ControlNameHelper.getTableFinderScript(filter);
                    functionResult = driver.executeScript(script);
                    results = ControlNameHelper.parseResults(functionResult);
                    filter.WebComponent = webComponent;
                } else {
                    script = ControlNameHelper.getFinderScript(filter);
                    functionResult = driver.executeScript(script);
                    results = ControlNameHelper.parseResults(functionResult);
                }
                result = ControlNameHelper.findBestResult(results, filter);
            }

            if (result != null) {
                WebElement grid = driver.findElement(By.id(result.Id));
                if (isSmartTable(grid)) {
                    String gridStyle = grid.getAttribute("style");
                    if (gridStyle.contains("grid-template-rows:")) {
                        // Smart tables count rows from the grid-template-rows track list:
                        // grid-template-rows: 40px 40px 40px; gives 3. If the inspector had
                        // counted 9 cells, 9 % 3 is 0 and no warning is logged.
                        int rowsCount = gridStyle.split("grid-template-rows:")[1].split(";")[0].trim().split(" ").length;
                        if ((result.Rows % rowsCount) != 0)
                            Logger.getLogger().LogWarn(String.format("SmartTable rows count might not be accurate. Found %d cells and %d rows.", result.Rows, rowsCount));
                        result.Rows = rowsCount;
                    }
                } else if (isCanvasTable(grid)) {
                    Logger.getLogger().LogWarn("Canvas tables are not supported to get rows count. Returned cells count instead.");
                }
                // A negative count becomes 0 for a table that was found.
                if (!Utils.isNullOrEmpty(result.Id) && (result.Rows < 0))
                    result.Rows = 0;
            }
        } catch (Exception e) {
            throw new NoSuchElementException(String.format("Table '%s' not found.\n%s", fullTableControlName, e));
        }
        if (result != null)
            return result;
        throw new NoSuchElementException(String.format("Table '%s' not found.", fullTableControlName));
    }

    /**
     * Presence of the attribute is enough; its value is not read.
     */
    private boolean isSmartTable(WebElement grid) {
        return grid.getAttribute("data-gx-smarttable") != null;
    }

    private boolean isCanvasTable(WebElement grid) {
        return grid.getAttribute("data-gx-canvas") != null;
    }

    /**
     * The script text is read once from modules/gxtest_forminspector.js, relative to the working
     * directory, and cached. It is injected on every call because navigation drops it from the
     * page. If reading fails, the error is thrown and the read is tried again on the next call.
     */
    private void loadJSFormInspectorFunction() {
        try {
            if (Utils.isNullOrEmpty(byControlNameJS))
                byControlNameJS = new String(Files.readAllBytes(Paths.get("modules", "gxtest_forminspector.js")));
            driver.executeScript(byControlNameJS);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Only reads and caches the script; getGeneXusReady sends it on each poll. An IOException is
     * rethrown unchecked, and waitGeneXus logs it and stops waiting.
     */
    private void readWaitGXFunction() {
        try {
            if (Utils.isNullOrEmpty(this.waitGXJS))
                this.waitGXJS = new String(Files.readAllBytes(Paths.get("modules", "gxtest_waiter.js")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
