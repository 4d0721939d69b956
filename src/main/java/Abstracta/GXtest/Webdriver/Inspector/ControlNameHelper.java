package Abstracta.GXtest.Webdriver.Inspector;

import Abstracta.GXtest.Webdriver.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.openqa.selenium.json.Json;

/**
 * Builds the scripts that call the page inspector (modules/gxtest_forminspector.js, which must
 * be injected first) and reads what they return.
 */
public class ControlNameHelper {
    public static final String DisplayedMessagesScript = "return window.formInspector.getDisplayedMessages();";

    private static final Pattern WEB_COMPONENT_PREFIX = Pattern.compile("^(w\\d{4})+");
    private static final Pattern ROW_SUFFIX = Pattern.compile("_\\d{4}$");

    public static String getFinderScript(ControlNameFilterObject filter) {
        return inspectorCall("findControls", filter);
    }

    public static String getTableFinderScript(ControlNameFilterObject filter) {
        return inspectorCall("findTables", filter);
    }

    private static String inspectorCall(String function, ControlNameFilterObject filter) {
        Json json = new Json();
        return String.format("return window.formInspector.%s(%s, %d, %s);",
                function, json.toJson(filter.Control), filter.Row, json.toJson(filter.WebComponent));
    }

    /**
     * Reads the list of results a finder script returned; none gives an empty list.
     */
    public static List<InspectorResult> parseResults(Object scriptResult) {
        List<InspectorResult> results = new ArrayList<>();
        if (!(scriptResult instanceof List))
            return results;
        for (Object item : (List<?>) scriptResult) {
            Map<?, ?> values = (Map<?, ?>) item;
            InspectorResult result = new InspectorResult();
            result.Id = String.valueOf(values.get("Id"));
            result.Value = String.valueOf(values.get("Value"));
            result.Rows = ((Number) values.get("Rows")).intValue();
            result.Enabled = Boolean.TRUE.equals(values.get("Enabled"));
            results.add(result);
        }
        return results;
    }

    /**
     * Of several results, prefers one with an id, then the id named as the control itself over
     * its variable (v prefix) and its read-only rendering (span_ prefix), then one outside any web
     * component. Returns null when there are no results.
     */
    public static InspectorResult findBestResult(List<InspectorResult> results, ControlNameFilterObject filter) {
        return results.stream().min(Comparator.comparingInt(result -> rank(result, filter))).orElse(null);
    }

    private static int rank(InspectorResult result, ControlNameFilterObject filter) {
        if (Utils.isNullOrEmpty(result.Id))
            return 10;
        String control = filter.Control.toLowerCase();
        String id = result.Id.toLowerCase();
        if (filter.Row >= 1)
            id = ROW_SUFFIX.matcher(id).replaceFirst("");
        String withoutPrefix = WEB_COMPONENT_PREFIX.matcher(id).replaceFirst("");
        int prefixed = withoutPrefix.equals(id) ? 0 : 1;
        if (withoutPrefix.equals(control))
            return prefixed;
        if (withoutPrefix.equals("v" + control))
            return 2 + prefixed;
        if (withoutPrefix.startsWith("span_"))
            return 4 + prefixed;
        return 6 + prefixed;
    }

    /**
     * Reads the message lines the messages script returned.
     */
    public static ArrayList<String> parseMessages(Object scriptResult) {
        ArrayList<String> messages = new ArrayList<>();
        if (scriptResult instanceof List)
            ((List<?>) scriptResult).forEach(message -> messages.add(String.valueOf(message)));
        return messages;
    }
}
