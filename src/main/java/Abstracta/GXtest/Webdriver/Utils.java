package Abstracta.GXtest.Webdriver;

import Abstracta.GXtest.Webdriver.Results.ResultType;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Enums and small helpers shared by the commands.
 */
public class Utils {
    public enum Browser {Chrome, Firefox, IE, Edge, Remote, Unknown}

    public enum CommandType {Action, Function, Verify}

    /**
     * When a step saves a screenshot or an HTML file: never, on errors, on errors and every
     * verify, or always.
     */
    public enum CommandsSaveMode {Never, OnError, OnVerify, Always}

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static long secsToMillis(double seconds) {
        return (long) (seconds * 1000);
    }

    public static void checkFileExists(String path) {
        if (path == null || !new File(path).isFile())
            throw new IllegalArgumentException(String.format("File '%s' not found", path));
    }

    public static void checkDirectoryExists(String path) {
        if (path == null || !new File(path).isDirectory())
            throw new IllegalArgumentException(String.format("Directory '%s' not found", path));
    }

    /**
     * A relative file is taken under basePath when one is set; the result is always absolute,
     * as a browser needs it to upload.
     */
    public static String getFullFilePath(String basePath, String fileName) {
        File file = new File(fileName);
        if (!isNullOrEmpty(basePath) && !file.isAbsolute())
            file = new File(basePath, fileName);
        return file.getAbsolutePath();
    }

    /**
     * The value a step obtained, as the report shows it.
     */
    public static String ResultToString(Object result) {
        if (result == null)
            return "";
        if (result instanceof ReturnVals)
            return String.valueOf(((ReturnVals) result).similarity);
        if (result instanceof Collection)
            return ((Collection<?>) result).stream().map(String::valueOf).collect(Collectors.joining(", "));
        return result.toString();
    }

    public static boolean EvidenceMustBeSaved(CommandsSaveMode mode, CommandType commandType, ResultType result) {
        switch (mode) {
            case Always:
                return true;
            case OnVerify:
                return commandType == CommandType.Verify || result == ResultType.ERROR;
            case OnError:
                return result == ResultType.ERROR;
            default:
                return false;
        }
    }

    /**
     * A time stamp that can stand in a file name, down to the millisecond.
     */
    public static String getCurrentTimeStr() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS"));
    }
}
