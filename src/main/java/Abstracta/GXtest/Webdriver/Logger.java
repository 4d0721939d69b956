/*
 * Holds one shared logger whose level filters messages by the enum's declaration order, and prints
 * each kept message as a timestamped line.
 */
package Abstracta.GXtest.Webdriver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes one line a message to standard output, with time and level; lines below the current
 * level are dropped.
 */
public class Logger {
    /**
     * Declaration order is the severity order that log compares: Debug lowest, Error highest.
     */
    public enum LogLevel {Debug, Info, Warn, Error}

    private static final Logger logger = new Logger();
    private LogLevel logLevel = LogLevel.Info;

    public static Logger getLogger() {
        return logger;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public void LogDebug(String message) {
        log(LogLevel.Debug, message);
    }

    public void LogInfo(String message) {
        log(LogLevel.Info, message);
    }

    public void LogWarn(String message) {
        log(LogLevel.Warn, message);
    }

    public void LogError(String message) {
        log(LogLevel.Error, message);
    }

    /**
     * Commands log at Info, so they stop printing once the level is Warn or Error.
     */
    public void LogCommand(String message) {
        log(LogLevel.Info, message);
    }

    private void log(LogLevel level, String message) {
        // Example: at level Warn, Info compares lower and is dropped, while Warn and Error print.
        if (level.compareTo(logLevel) >= 0)
            System.out.println(String.format("%s [%s] %s", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME), level, message));
    }
}
