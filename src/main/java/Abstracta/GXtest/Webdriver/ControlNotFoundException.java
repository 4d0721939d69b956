package Abstracta.GXtest.Webdriver;

/**
 * Thrown when a locator finds no element. It is not a Selenium NotFoundException, so a command
 * that gets it fails at once instead of polling.
 */
public class ControlNotFoundException extends RuntimeException {
    public ControlNotFoundException(String message) {
        super(message);
    }
}
