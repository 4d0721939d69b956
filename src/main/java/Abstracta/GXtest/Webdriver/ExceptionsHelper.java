package Abstracta.GXtest.Webdriver;

public class ExceptionsHelper {
    /**
     * The message of the innermost cause.
     */
    public static String getLastExceptionMessage(Throwable exception) {
        Throwable last = exception;
        while (last.getCause() != null)
            last = last.getCause();
        return last.getMessage();
    }

    /**
     * The messages of the exception and its causes, outermost first.
     */
    public static String getExceptionMessagesChain(Throwable exception) {
        StringBuilder chain = new StringBuilder();
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (chain.length() > 0)
                chain.append(" -> ");
            chain.append(current.getMessage());
        }
        return chain.toString();
    }
}
